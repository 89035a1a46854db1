/*
 * Calls GeoArmorBend.cubes with the bone at the head of every GeoBone.getCubes call, leaving the
 * returned cubes unchanged. With @Pseudo and require = 0, nothing fails when GeckoLib is absent.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.GeoArmorBend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tells GeoArmorBend whenever a bone's cubes are read. */
@Pseudo
@Mixin(targets = "software/bernie/geckolib/cache/object/GeoBone", remap = false)
abstract class GeoBoneMixin {

	@Inject(method = "getCubes", at = @At("HEAD"), require = 0, remap = false)
	private void spaPacks$cubesRead(CallbackInfoReturnable<?> cir) {
		GeoArmorBend.cubes(this);
	}

}
