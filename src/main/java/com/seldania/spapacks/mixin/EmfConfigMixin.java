/*
 * Answers EMF's isModelDisabled with true for the player, slim player, cape and elytra ids while
 * ModConfig reports the mod enabled. Any other id, and every id while the mod is off, falls
 * through to EMF's own answer.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.ModConfig;
import com.seldania.spapacks.client.SafeMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps EMF off the player, cape and elytra models while the mod is enabled, whatever EMF's
 *  own settings say. */
@Pseudo
@Mixin(targets = "traben/entity_model_features/config/EMFConfig", remap = false)
abstract class EmfConfigMixin {

	@Inject(method = "isModelDisabled", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private void spaPacks$keepPlayerOff(String id, CallbackInfoReturnable<Boolean> cir) {
		try {
			// With the mod off the callback is left untouched, so EMF decides.
			if (!ModConfig.get().enabled) {
				return;
			}
			if ("player".equals(id) || "player_slim".equals(id) || "player_cape".equals(id)
					|| "elytra".equals(id)) {
				cir.setReturnValue(true);
			}
		} catch (Throwable t) {
			// On failure no return value has been set, and EMF's own answer is used.
			SafeMode.fail("keeping EMF off the player", t);
		}
	}

}
