/*
 * At the end of each PlayerRenderer constructor, builds a RigPlayerModel from the baked wide or
 * slim player layer. It also builds a HumanoidArmorLayer whose inner and outer armor models are
 * RigArmorModels. These then become the renderer's model and its armor layer, and any failure is
 * reported to SafeMode.
 */
package com.seldania.spapacks.mixin;

import com.seldania.spapacks.client.RigArmorModel;
import com.seldania.spapacks.client.RigPlayerModel;
import com.seldania.spapacks.client.SafeMode;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Swaps the renderer's model and armor layer for rig-driven ones. */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererMixin extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	/**
	 * This constructor is required by extending LivingEntityRenderer, which gives the mixin the
	 * inherited model and layers fields.
	 */
	protected PlayerRendererMixin(EntityRendererProvider.Context ctx, PlayerModel<AbstractClientPlayer> model,
			float shadow) {
		super(ctx, model, shadow);
	}

	/**
	 * At TAIL vanilla has already added its own layers, so the armor layer can be found and
	 * replaced.
	 */
	@Inject(method = "<init>", at = @At("TAIL"))
	private void smoothPlayerAnimations$installModel(EntityRendererProvider.Context ctx, boolean slim, CallbackInfo ci) {
		try {
			spaPacks$install(ctx, slim);
		} catch (Throwable t) {
			SafeMode.fail("installing the player model", t);
		}
	}

	private void spaPacks$install(EntityRendererProvider.Context ctx, boolean slim) {
		RigPlayerModel rig = new RigPlayerModel(ctx.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim);

		HumanoidArmorLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>, RigArmorModel> armor =
				new HumanoidArmorLayer<>(this,
						new RigArmorModel(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR), 0.5F),
						new RigArmorModel(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR), 1.0F),
						ctx.getModelManager());

		// replace the existing armor layer in place rather than adding a second one
		int at = -1;
		// Only the first HumanoidArmorLayer is taken; for layers [A, armor, B], at becomes 1 and
		// the new layer keeps that slot.
		for (int i = 0; i < this.layers.size(); i++) {
			if (this.layers.get(i) instanceof HumanoidArmorLayer) {
				at = i;
				break;
			}
		}

		// Nothing is assigned until the models and the layer are built, so a failure while
		// building leaves the renderer vanilla.
		this.model = rig;
		if (at < 0) {
			this.addLayer(armor);
		} else {
			this.layers.set(at, armor);
		}
	}

}
