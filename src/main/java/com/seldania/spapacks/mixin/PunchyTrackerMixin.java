/*
 * Cancels the target's static applyBodyRotationBlend at its head while PunchyMoves.stepsAside() is
 * true, so the blend is left out for that call. When it is false, the original method runs.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.PunchyMoves;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Punchy's body rotation blend while a pose steps aside. Not applied
 * at all if the target method is missing.
 */
@Pseudo
@Mixin(targets = "punchymoves/client/render/PlayerRenderStateTracker", remap = false)
abstract class PunchyTrackerMixin {

    /**
     * cancellable = true is what permits ci.cancel(). Cancelling a callback that is not
     * cancellable throws at runtime.
     */
    @Inject(method = "applyBodyRotationBlend", at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private static void spaPacks$bodyTurn(CallbackInfo ci) {
        if (PunchyMoves.stepsAside()) {
            ci.cancel();
        }
    }
}
