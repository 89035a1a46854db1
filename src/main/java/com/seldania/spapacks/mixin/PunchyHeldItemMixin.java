/*
 * Cancels the target's static apply method at its head whenever PunchyMoves.stepsAside() returns
 * true, so none of its body runs for that call. When it returns false, the method runs as usual.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.PunchyMoves;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Punchy's held-item animation while a pose steps aside. Not applied
 * at all if the target method is missing.
 */
@Pseudo
@Mixin(targets = "punchymoves/client/render/HeldItemAnimation", remap = false)
abstract class PunchyHeldItemMixin {

    /**
     * The handler takes only the CallbackInfo, so it matches apply whatever that method's
     * parameters are. It is static because Mixin requires a handler to match the static-ness of
     * its target.
     */
    @Inject(method = "apply", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void spaPacks$heldItem(CallbackInfo ci) {
        if (PunchyMoves.stepsAside()) {
            ci.cancel();
        }
    }
}
