/*
 * Stand-in for Punchy Moves' held-item animation: the held item is tipped forward with the swing.
 */
package punchymoves.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.world.entity.LivingEntity;

public final class HeldItemAnimation {
    private HeldItemAnimation() {}

    public static void apply(PoseStack poseStack, LivingEntity entity, float partialTick) {
        poseStack.mulPose(Axis.XP.rotation(-entity.getAttackAnim(partialTick) * 0.6F));
    }
}
