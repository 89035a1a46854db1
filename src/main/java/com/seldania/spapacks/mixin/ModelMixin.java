/*
 * Applies an empty mixin to Model, adding no fields or injections.
 */
package com.seldania.spapacks.mixin;

import net.minecraft.client.model.Model;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Model.class)
abstract class ModelMixin {

}
