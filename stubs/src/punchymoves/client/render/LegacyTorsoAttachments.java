/*
 * Stand-in for Punchy Moves' torso attachments: the elytra and the cape are drawn moved with the
 * body part; the cape sits a pixel further out over a chestplate and swings out when crouching.
 */
package punchymoves.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;

public final class LegacyTorsoAttachments {
    private LegacyTorsoAttachments() {}

    public static void body(PoseStack matrices, ModelPart body, Runnable draw) {
        matrices.pushPose();
        body.translateAndRotate(matrices);
        draw.run();
        matrices.popPose();
    }

    public static void cape(PoseStack matrices, ModelPart body, ModelPart cape, boolean crouching, boolean chest, Runnable draw) {
        matrices.pushPose();
        body.translateAndRotate(matrices);
        matrices.translate(0.0F, 0.0F, chest ? 0.0625F : 0.0F);
        if (crouching) matrices.mulPose(Axis.XP.rotation(0.4F));
        draw.run();
        matrices.popPose();
    }
}
