/*
 * Inserts a BackFollow tilt into Immersive Armors' CapePiece.render right after its first
 * pushPose. The cape is then drawn on matrices moved with the wearer's back, and the piece's own
 * later pop removes the tilt.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.BackFollow;
import com.seldania.spapacks.client.SafeMode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Makes Immersive Armors' worn cape follow the back, right after the piece pushes its matrices. */
@Pseudo
@Mixin(targets = "immersive_armors/client/render/entity/piece/CapePiece", remap = false)
abstract class ImmersiveCapeMixin {

	@Inject(method = "render",
			at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V", shift = At.Shift.AFTER, ordinal = 0, remap = true),
			require = 0, remap = false)
	private void spaPacks$followBack(PoseStack matrices, MultiBufferSource buffers, int light,
			LivingEntity entity, ItemStack stack, float tickDelta, EquipmentSlot slot,
			HumanoidModel<?> model, CallbackInfo ci) {
		try {
			BackFollow.apply(matrices, entity, model);
		} catch (Throwable t) {
			SafeMode.fail("an Immersive Armors cape", t);
		}
	}

}
