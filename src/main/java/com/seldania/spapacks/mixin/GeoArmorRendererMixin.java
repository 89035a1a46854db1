/*
 * Feeds GeckoLib's armor renderer to GeoArmorBend at four points: the pose stack at the head of
 * preRender, the wearer's model before and after applyBaseTransformations, and the vertex consumer
 * at the head of actuallyRender. Each hook reports its own errors to SafeMode. Because the class
 * is @Pseudo and uses require = 0, nothing fails when GeckoLib is absent.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.GeoArmorBend;
import com.seldania.spapacks.client.SafeMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands GeckoLib armor's root matrices, base transformations and vertices to GeoArmorBend, so
 *  the plates follow the bent player. */
@Pseudo
@Mixin(targets = "software/bernie/geckolib/renderer/GeoArmorRenderer", remap = false)
abstract class GeoArmorRendererMixin {

	@ModifyVariable(method = "preRender", at = @At("HEAD"), argsOnly = true, require = 0, remap = false)
	private PoseStack spaPacks$armorRoot(PoseStack matrices) {
		try {
			GeoArmorBend.root(matrices);
		} catch (Throwable t) {
			SafeMode.fail("GeckoLib armor", t);
		}
		// The same stack is returned, so preRender gets its argument unchanged and GeoArmorBend
		// only sees it.
		return matrices;
	}

	@Inject(method = "applyBaseTransformations", at = @At("HEAD"), require = 0, remap = false)
	private void spaPacks$restBase(HumanoidModel<?> base, CallbackInfo ci) {
		try {
			// Runs before the wearer's pose is copied onto the armor, and passes the renderer
			// itself as well.
			GeoArmorBend.base(this, base);
		} catch (Throwable t) {
			SafeMode.fail("GeckoLib armor", t);
		}
	}

	/** Right after the base transformations have been applied from the wearer's model. */
	@Inject(method = "applyBaseTransformations", at = @At("RETURN"), require = 0, remap = false)
	private void spaPacks$posedBase(HumanoidModel<?> base, CallbackInfo ci) {
		try {
			GeoArmorBend.based(base);
		} catch (Throwable t) {
			SafeMode.fail("GeckoLib armor", t);
		}
	}

	@ModifyVariable(method = "actuallyRender", at = @At("HEAD"), argsOnly = true, require = 0, remap = false)
	private VertexConsumer spaPacks$bentVertices(VertexConsumer vertices) {
		try {
			// actuallyRender draws into whatever consumer GeoArmorBend returns.
			return GeoArmorBend.vertices(this, vertices);
		} catch (Throwable t) {
			SafeMode.fail("GeckoLib armor", t);
			return vertices;
		}
	}

}
