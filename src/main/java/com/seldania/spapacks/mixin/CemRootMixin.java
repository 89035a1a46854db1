/*
 * Applies the CEM side's root to the player's pose stack in LivingEntityRenderer.render, right
 * after setupAnim has posed the model: that is after the renderer's flip, 0.9375 scale and 1.501
 * lowering, and before the model and its layers draw. The graph's root (RigPlayerModel.cemRoot)
 * goes first, then the jem's own root (cemPackRoot); both are null unless the CEM side posed the
 * frame.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.RigPlayerModel;
import com.seldania.spapacks.client.SafeMode;
import com.seldania.spapacks.client.VanillaTransforms;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Moves the whole player by the CEM roots. */
@Mixin(LivingEntityRenderer.class)
abstract class CemRootMixin {

	@Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
			at = @At(value = "INVOKE", shift = At.Shift.AFTER,
					target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V"))
	private void spaPacks$cemRoot(LivingEntity entity, float yaw, float partialTick, PoseStack matrices,
			MultiBufferSource buffers, int light, CallbackInfo ci) {
		if (((LivingEntityRenderer<?, ?>) (Object) this).getModel() instanceof RigPlayerModel rig) {
			SafeMode.run("the CEM root", () -> {
				VanillaTransforms.applyRoot(matrices, rig.cemRoot());
				VanillaTransforms.applyPart(matrices, rig.cemPackRoot());
			});
		}
	}

}
