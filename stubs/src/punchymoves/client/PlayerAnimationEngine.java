/*
 * Stand-in for Punchy Moves' animation engine, with the members spa_packs hooks. Each client tick
 * it eases its own crouch amount toward the player's crouch, turns the body in place toward the
 * head and leans the player model's root into the walk.
 */
package punchymoves.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchymoves.client.render.PlayerModelRoot;

public final class PlayerAnimationEngine {
    /** Its crouch amount last tick and this tick, 0 standing to 1 crouched */
    private static float crouchO, crouch;

    private PlayerAnimationEngine() {}

    public static void tick(AbstractClientPlayer player) {
        crouchO = crouch;
        crouch += ((player.isCrouching() ? 1.0F : 0.0F) - crouch) * 0.5F;
        prepareStationaryTurning(player);
        if (Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof LivingEntityRenderer<?, ?> r
                && r.getModel() instanceof PlayerModel<?> model) {
            PlayerModelRoot.root(model).xRot = (float) player.getDeltaMovement().horizontalDistance() * 0.5F;
        }
    }

    public static float crouchRenderAmount(float partialTick) {
        return Mth.lerp(partialTick, crouchO, crouch);
    }

    public static boolean hasCustomSwimming() {
        return true;
    }

    public static boolean hasCustomElytra() {
        return true;
    }

    public static boolean isCustomSwimmingActive(AbstractClientPlayer player) {
        return hasCustomSwimming() && player.isSwimming();
    }

    public static boolean isCustomElytraActive(AbstractClientPlayer player) {
        return hasCustomElytra() && player.isFallFlying();
    }

    /** Standing still, the body turns halfway toward the head once it looks over 50 degrees aside. */
    public static void prepareStationaryTurning(AbstractClientPlayer player) {
        if (player.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4 && Math.abs(Mth.wrapDegrees(player.getYRot() - player.yBodyRot)) > 50.0F) {
            player.yBodyRot = Mth.rotLerp(0.5F, player.yBodyRot, player.getYRot());
        }
    }

    public static ItemStack delayedHandSwapVisual(AbstractClientPlayer player, HumanoidArm arm) {
        return ItemStack.EMPTY;
    }
}
