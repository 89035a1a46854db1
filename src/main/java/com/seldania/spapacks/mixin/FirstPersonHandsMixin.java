/*
 * Runs RigBend::end through SafeMode.run at the head of GameRenderer.renderItemInHand, so any
 * active bending is ended before the first-person hands are drawn.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.RigBend;
import com.seldania.spapacks.client.SafeMode;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Ends any rig bending before the first-person hands are drawn, so they are drawn unbent. */
@Mixin(GameRenderer.class)
abstract class FirstPersonHandsMixin {

	@Inject(method = "renderItemInHand", at = @At("HEAD"))
	private void spaPacks$noBending(CallbackInfo ci) {
		// The call to RigBend.end happens inside SafeMode.run.
		SafeMode.run("first-person hands", RigBend::end);
	}

}
