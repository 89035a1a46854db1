/*
 * Adjusts vanilla's held-item layer at three points inside renderArmWithItem. The rig's item
 * offset is applied before the first mulPose, and its item turn just before renderItem. The
 * renderItem call itself is wrapped, so the main hand's item is drawn whole, through ItemDissolve,
 * or not at all. The offset and turn act only when the parent model is a RigPlayerModel, while the
 * draw-in depends on the player alone.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.ItemDissolve;
import com.seldania.spapacks.client.PlayerAnimations;
import com.seldania.spapacks.client.RigPlayerModel;
import com.seldania.spapacks.client.SafeMode;
import com.seldania.spapacks.client.VanillaTransforms;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Held items ride the rig's arm: offset and turned by the rig's item transform, and the main
 *  hand's item drawn in gradually. */
@Mixin(ItemInHandLayer.class)
abstract class HeldItemFeatureRendererMixin {

	/** The parent model as the rig, or null when it is some other model. */
	private RigPlayerModel spaPacks$rig() {
		// Returns null when the renderer's model is some other model, which makes the offset and
		// turn hooks do nothing.
		return ((RenderLayer) (Object) this).getParentModel() instanceof RigPlayerModel rig ? rig : null;
	}

	/** How much of the item is shown; only the main hand's item is drawn in over time. */
	private static float spaPacks$reveal(AbstractClientPlayer player, HumanoidArm arm) {
		// A non-player holder or the off hand always shows fully; for example, a right-handed
		// player's left arm gets 1.0F.
		if (player == null || arm != player.getMainArm()) {
			return 1.0F;
		}
		return PlayerAnimations.itemReveal(player);
	}

	/** Before the first rotation of the item. */
	@Inject(method = "renderArmWithItem", at = @At(value = "INVOKE",
			target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lorg/joml/Quaternionf;)V", ordinal = 0))
	private void spaPacks$itemOffset(LivingEntity entity, ItemStack stack, ItemDisplayContext mode,
			HumanoidArm arm, PoseStack matrices, MultiBufferSource buffers, int light, CallbackInfo ci) {
		try {
			RigPlayerModel rig = spaPacks$rig();
			if (rig != null) {
				// rig.item(arm) picks this arm's item transform, applied here before any of
				// vanilla's rotations of the item.
				VanillaTransforms.itemOffset(matrices, rig.item(arm));
			}
		} catch (Throwable t) {
			SafeMode.fail("the held item's transform", t);
		}
	}

	/** Right before the item renders. */
	@Inject(method = "renderArmWithItem", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
	private void spaPacks$itemTurn(LivingEntity entity, ItemStack stack, ItemDisplayContext mode,
			HumanoidArm arm, PoseStack matrices, MultiBufferSource buffers, int light, CallbackInfo ci) {
		try {
			RigPlayerModel rig = spaPacks$rig();
			if (rig != null) {
				// The turn is applied after vanilla's own rotations and translations, immediately
				// before the item is drawn.
				VanillaTransforms.itemTurn(matrices, rig.item(arm));
			}
		} catch (Throwable t) {
			SafeMode.fail("the held item's transform", t);
		}
	}

	/** Draws the item whole once fully revealed, through ItemDissolve while partly revealed, and
	 *  not at all before that. */
	@WrapOperation(method = "renderArmWithItem", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
	private void spaPacks$dissolve(ItemInHandRenderer renderer, LivingEntity entity, ItemStack stack,
			ItemDisplayContext mode, boolean leftHanded, PoseStack matrices, MultiBufferSource buffers,
			int light, Operation<Void> original, @Local(argsOnly = true) HumanoidArm arm) {
		float reveal;
		try {
			// A non-player entity gives null here, which spaPacks$reveal turns into 1.0F.
			reveal = spaPacks$reveal(entity instanceof AbstractClientPlayer player ? player : null, arm);
		} catch (Throwable t) {
			SafeMode.fail("the held item's draw-in", t);
			// A failed lookup falls back to drawing the item whole.
			reveal = 1.0F;
		}
		// Example: a reveal of 1.0F, or safe mode, draws as vanilla would; 0.4F goes through
		// ItemDissolve; 0.0F draws nothing.
		if (reveal >= 1.0F || SafeMode.off()) {
			original.call(renderer, entity, stack, mode, leftHanded, matrices, buffers, light);
			return;
		}
		// nothing revealed yet: nothing is drawn
		if (!(reveal > 0.0F)) {
			// The check is written as !(reveal > 0), so a NaN reveal also counts as nothing shown.
			return;
		}
		try {
			// ItemDissolve gets the buffers, the current pose matrix and the fraction, and it
			// draws the item by calling the wrapped renderItem with its own buffer source in place
			// of the original.
			ItemDissolve.draw(buffers, matrices.last().pose(), reveal,
					source -> original.call(renderer, entity, stack, mode, leftHanded, matrices, source, light));
		} catch (Throwable t) {
			// The original call is not retried after a failure here.
			SafeMode.fail("the held item's draw-in", t);
		}
	}

}
