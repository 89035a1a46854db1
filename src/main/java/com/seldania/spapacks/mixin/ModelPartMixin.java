/*
 * Gives every ModelPart a slot for the RigRoots.Drawn model it belongs to, read and set through
 * RigRoots.Holder. It also intercepts the part's render at its head: RigRoots.draw is tried first,
 * then RigBend.render, and vanilla drawing is cancelled as soon as either reports that it drew the
 * part.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.RigBend;
import com.seldania.spapacks.client.RigRoots;
import com.seldania.spapacks.client.SafeMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the rig draw a model part itself, and remembers per part which drawn model it belongs to. */
@Mixin(value = ModelPart.class, priority = 500)
abstract class ModelPartMixin implements RigRoots.Holder {

	/**
	 * This stays null until spaPacks$setDrawn is called for this part.
	 */
	@Unique
	private RigRoots.Drawn spaPacks$drawn;

	@Override
	public RigRoots.Drawn spaPacks$drawn() {
		return spaPacks$drawn;
	}

	@Override
	public void spaPacks$setDrawn(RigRoots.Drawn model) {
		spaPacks$drawn = model;
	}

	@Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
			at = @At("HEAD"), cancellable = true)
	private void spaPacks$bend(PoseStack matrices, VertexConsumer vertices, int light, int overlay,
			int color, CallbackInfo ci) {
		// in safe mode the part renders as vanilla would
		if (SafeMode.off()) {
			return;
		}
		try {
			// Because || short-circuits, RigBend.render is tried only when RigRoots.draw returned
			// false.
			ModelPart part = (ModelPart) (Object) this;
			// vanilla's own drawing is skipped once the rig has drawn the part
			if (RigRoots.draw(part, matrices, vertices, light, overlay, color)
					|| RigBend.render(part, matrices, vertices, light, overlay, color)) {
				ci.cancel();
			}
		} catch (Throwable t) {
			// On failure ci is not cancelled, so vanilla draws the part.
			SafeMode.fail("drawing a model part", t);
		}
	}

}
