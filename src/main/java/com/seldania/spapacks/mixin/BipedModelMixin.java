/*
 * Hooks the end of every humanoid model's setupAnim so that, once vanilla has finished posing, a
 * RigPlayerModel records that pose through captureVanilla, and any error is reported to SafeMode
 * instead of breaking the render.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.RigPlayerModel;
import com.seldania.spapacks.client.SafeMode;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the rig capture vanilla's pose right after vanilla has posed the model. */
@Mixin(value = HumanoidModel.class, priority = 500)
public abstract class BipedModelMixin {

	/**
	 * At RETURN this runs after vanilla has set every part's rotation, so captureVanilla sees the
	 * finished pose.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
	private void smoothPlayerAnimations$vanillaPose(LivingEntity entity, float limbAngle, float limbDistance,
			float age, float headYaw, float headPitch, CallbackInfo ci) {
		try {
			// only the rig's own model captures; other humanoid models are left alone
			if ((Object) this instanceof RigPlayerModel model) {
				model.captureVanilla();
			}
		} catch (Throwable t) {
			SafeMode.fail("posing a humanoid model", t);
		}
	}

}
