package com.seldania.spapacks.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Targets both Elytra Trinket renderer variants: pw.lakuna and its net.regexion fork. */
@Pseudo
@Mixin(targets = {
		"pw/lakuna/elytra_trinket/ElytraTrinketFeatureRenderer",
		"net/regexion/elytra_trinket_updated/ElytraTrinketFeatureRenderer"
}, remap = false)
abstract class ElytraTrinketMixin {

}
