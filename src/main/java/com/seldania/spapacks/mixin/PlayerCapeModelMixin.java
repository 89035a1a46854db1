/*
 * Applies an empty mixin to PlayerModel, adding no fields or injections.
 */
package com.seldania.spapacks.mixin;

import net.minecraft.client.model.PlayerModel;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(PlayerModel.class)
abstract class PlayerCapeModelMixin {

}
