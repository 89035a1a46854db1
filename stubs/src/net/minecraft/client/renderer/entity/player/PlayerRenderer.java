/*
 * Stand-in for Minecraft 1.21.1's PlayerRenderer: the wide or slim player model with the armour,
 * held-item and cape layers, drawn 15/16 of full size; also the first-person arms.
 */
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
        // Only the armour, held-item and cape layers are added here; Minecraft's player renderer
        // also adds arrow, head, elytra, parrot and other layers.
        addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
            new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), context.getModelManager()));
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        addLayer(new CapeLayer(this));
    }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light) {
        // Only crouching reaches the model here; Minecraft's setModelProperties also sets each
        // part's visibility and the arm poses.
        model.crouching = player.isCrouching();
        super.render(player, entityYaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    @Override
    protected void scale(AbstractClientPlayer player, PoseStack poseStack, float partialTick) {
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
    }

    public void renderRightHand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(poseStack, buffers, light, player, model.rightArm, model.rightSleeve);
    }

    public void renderLeftHand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(poseStack, buffers, light, player, model.leftArm, model.leftSleeve);
    }

    /** The arm at rest, pointing down, and its sleeve. */
    private void renderHand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            ModelPart arm, ModelPart sleeve) {
        ResourceLocation skin = player.getSkin().texture();
        // Minecraft first runs setModelProperties and zeroes swimAmount here too; this stub does
        // neither.
        model.attackTime = 0.0F;
        model.crouching = false;
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.xRot = 0.0F;
        arm.render(poseStack, buffers.getBuffer(RenderType.entitySolid(skin)), light, OverlayTexture.NO_OVERLAY);
        sleeve.xRot = 0.0F;
        sleeve.render(poseStack, buffers.getBuffer(RenderType.entityTranslucent(skin)), light, OverlayTexture.NO_OVERLAY);
    }
}
