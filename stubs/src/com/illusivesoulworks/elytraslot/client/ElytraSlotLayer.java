/*
 * Stand-in for Elytra Slot's render layer: draws the elytra worn in the elytra slot (here every
 * player's slot holds one) on the wearer's back, its two wings hung 2 pixels behind the body as
 * vanilla's elytra layer hangs them.
 */
package com.illusivesoulworks.elytraslot.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ElytraSlotLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/elytra.png");
    private final ModelPart leftWing = wing(false);
    private final ModelPart rightWing = wing(true);

    public ElytraSlotLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /** A 10x20x2 wing hinged 5 pixels out from the spine, tilted back and out by 15 degrees. */
    private static ModelPart wing(boolean right) {
        ModelPart wing = new ModelPart(List.of(new ModelPart.Cube(22, 0, right ? 0 : -10, 0, 0, 10, 20, 2, 1.0F, right, 64, 32)), Map.of());
        wing.setPos(right ? -5 : 5, 0, 0);
        wing.setRotation(0.2617994F, 0, right ? 0.2617994F : -0.2617994F);
        return wing;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbAngle,
            float limbDistance, float partialTick, float age, float headYaw, float headPitch) {
        if (entity.isInvisible()) return;
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.0F, 0.125F);
        VertexConsumer buffer = buffers.getBuffer(RenderType.armorCutoutNoCull(TEXTURE));
        leftWing.render(poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        rightWing.render(poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
