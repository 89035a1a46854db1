/*
 * Cancels or overrides several Punchy Moves animation-engine methods whenever
 * PunchyMoves.stepsAside() is true; when it is false, each method runs as its own code does. All
 * hooks are static, sit at each method's head, and use @Pseudo with require = 0, so nothing fails
 * without that mod.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.PunchyMoves;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Turns off parts of Punchy Moves' animation engine whenever PunchyMoves says it steps aside. */
@Pseudo
@Mixin(targets = "punchymoves/client/PlayerAnimationEngine", remap = false)
abstract class PunchyEngineMixin {

	/** Its crouch amount is reported as NaN. */
	@Inject(method = "crouchRenderAmount", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private static void spaPacks$crouch(CallbackInfoReturnable<Float> cir) {
		// stepsAside is asked on every call rather than once.
		if (PunchyMoves.stepsAside()) {
			cir.setReturnValue(Float.NaN);
		}
	}

	/** Its custom swimming and elytra poses are reported as inactive. */
	@Inject(method = {"isCustomSwimmingActive", "isCustomElytraActive", "hasCustomSwimming", "hasCustomElytra"},
			at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private static void spaPacks$wholeBodyTurn(CallbackInfoReturnable<Boolean> cir) {
		// One injector covers four methods, and under require = 0 any of them that is missing is
		// simply skipped.
		if (PunchyMoves.stepsAside()) {
			cir.setReturnValue(false);
		}
	}

	/** Its turning in place is skipped. */
	@Inject(method = "prepareStationaryTurning", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private static void spaPacks$turnInPlace(CallbackInfo ci) {
		if (PunchyMoves.stepsAside()) {
			// Cancelling at the head skips the whole method body.
			ci.cancel();
		}
	}

	/** Its delayed hand swap is skipped: each arm shows the item it really holds. */
	@Inject(method = "delayedHandSwapVisual", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private static void spaPacks$handSwap(AbstractClientPlayer player, HumanoidArm arm,
			CallbackInfoReturnable<ItemStack> cir) {
		if (PunchyMoves.stepsAside()) {
			// Example: for a left-handed player and arm LEFT, the main-hand item is returned; for
			// arm RIGHT, the off-hand item.
			cir.setReturnValue(arm == player.getMainArm() ? player.getMainHandItem() : player.getOffhandItem());
		}
	}

}
