/*
 * Stand-in for Punchy Moves' render state tracker: its body rotation blend turns the drawn body
 * back by the part of this tick's body turn not yet reached.
 */
package punchymoves.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class PlayerRenderStateTracker {
    private PlayerRenderStateTracker() {}

    public static void applyBodyRotationBlend(PoseStack poseStack, LivingEntity entity, float partialTick) {
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO) * (1.0F - partialTick)));
    }
}
