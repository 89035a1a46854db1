/*
 * Wraps the Elytra Slot layer's render in a pose-stack push at its head and a pop at its return,
 * with a BackFollow tilt applied in between. The elytra drawn by that layer therefore moves with
 * the wearer's back, and the caller's stack ends at the depth it started.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.BackFollow;
import com.seldania.spapacks.client.SafeMode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Makes the elytra worn from the Elytra Slot follow the back, the same as the one on the back.
 *  The matrices are pushed and moved around the whole render call. */
@Pseudo
@Mixin(targets = "com/illusivesoulworks/elytraslot/client/ElytraSlotLayer", remap = false)
abstract class ElytraSlotMixin {

	@Inject(method = "render", at = @At("HEAD"), require = 0, remap = false)
	private void spaPacks$followBack(PoseStack matrices, MultiBufferSource buffers, int light,
			LivingEntity entity, float limbAngle, float limbDistance, float tickDelta, float age,
			float headYaw, float headPitch, CallbackInfo ci) {
		// the pop is paired by position below, so it runs even when the tilt itself fails
		matrices.pushPose();
		try {
			// The layer's parent model is read through the RenderLayer cast and handed to
			// BackFollow with the entity.
			BackFollow.apply(matrices, entity, ((RenderLayer) (Object) this).getParentModel());
		} catch (Throwable t) {
			SafeMode.fail("an accessory elytra layer", t);
		}
	}

	@Inject(method = "render", at = @At("RETURN"), require = 0, remap = false)
	private void spaPacks$followBackEnd(PoseStack matrices, MultiBufferSource buffers, int light,
			LivingEntity entity, float limbAngle, float limbDistance, float tickDelta, float age,
			float headYaw, float headPitch, CallbackInfo ci) {
		// Runs before each return of render, undoing the push made at its head.
		matrices.popPose();
	}

}
