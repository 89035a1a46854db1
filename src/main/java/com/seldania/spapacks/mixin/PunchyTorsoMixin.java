/*
 * Two head injections go into the target's static body and cape methods. When
 * PunchyMoves.backIsOurs() is true, each cancels the original and runs the Runnable draw that the
 * target was handed. The part is then drawn without the target's own elytra or cape handling. When
 * it is false, both methods run unchanged.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.PunchyMoves;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the back is ours, Punchy's torso handling of the elytra and cape is
 * skipped and the plain draw runs instead. Not applied at all if the target
 * methods are missing.
 */
@Pseudo
@Mixin(targets = "punchymoves/client/render/LegacyTorsoAttachments", remap = false)
abstract class PunchyTorsoMixin {

    @Inject(method = "body", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void spaPacks$elytra(PoseStack matrices, ModelPart body, Runnable draw,
            CallbackInfo ci) {
        if (PunchyMoves.backIsOurs()) {
            // Cancelling alone would skip the draw as well, so draw.run() follows. cancel() only
            // marks the callback, and the original returns once the handler finishes, so the draw
            // still happens inside this call.
            ci.cancel();
            draw.run();
        }
    }

    @Inject(method = "cape", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void spaPacks$cape(PoseStack matrices, ModelPart body, ModelPart cape,
            boolean crouching, boolean chest, Runnable draw, CallbackInfo ci) {
        if (PunchyMoves.backIsOurs()) {
            ci.cancel();
            draw.run();
        }
    }
}
