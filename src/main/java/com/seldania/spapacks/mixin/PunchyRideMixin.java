/*
 * One handler is injected at the head of both isTracking and isRower across the two target
 * classes. When PunchyMoves.stepsAside() is true, setting false as the return value also cancels
 * the original body. Otherwise both methods run unchanged.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.PunchyMoves;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes Punchy's rider tracking and rowing pose report false while a pose
 * steps aside. Not applied at all if the target methods are missing.
 */
@Pseudo
@Mixin(targets = {"punchymoves/client/animation/PassengerRideDynamics",
        "punchymoves/client/render/BoatRowingPose"}, remap = false)
abstract class PunchyRideMixin {

    // Taking only the CallbackInfoReturnable lets the same handler fit both methods whatever their
    // parameters are. The Boolean type parameter has to agree with their boolean return.
    @Inject(method = {"isTracking", "isRower"}, at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private static void spaPacks$ride(CallbackInfoReturnable<Boolean> cir) {
        if (PunchyMoves.stepsAside()) {
            cir.setReturnValue(false);
        }
    }
}
