/*
 * Hands the cape layer's pose to CapeCloth at the head of CapeLayer.render, before the layer's own
 * transforms, so the cloth that RigPlayerModel.renderCloak draws starts from the player's body.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.CapeCloth;
import com.seldania.spapacks.client.SafeMode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.CapeLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records the player and pose the cape cloth is drawn for. */
@Mixin(CapeLayer.class)
abstract class CapeLayerMixin {

	@Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/client/player/AbstractClientPlayer;FFFFFF)V",
			at = @At("HEAD"))
	private void spaPacks$layer(PoseStack matrices, MultiBufferSource buffers, int light,
			AbstractClientPlayer player, float limbAngle, float limbDistance, float tickDelta, float age,
			float headYaw, float headPitch, CallbackInfo ci) {
		SafeMode.run("the cape layer", () -> CapeCloth.layer(player, matrices));
	}

}
