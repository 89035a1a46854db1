/*
 * Stand-in for Minecraft 1.21.1's LivingEntityRenderer: turns to the body's yaw, flips into model
 * space, poses the model from the entity, draws it with the entity's texture and then every layer.
 * With a recording buffer source the model and each layer are drawn under their own section.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import standin.render.RecordingBuffers;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    /**
     * The shadow radius is dropped here, while the game's renderer keeps it for drawing the
     * shadow.
     */
    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.pushPose();
        // The game reads the interpolated attack animation, whose swing length changes with haste
        // or mining fatigue; this stub always assumes 6 ticks, e.g. swingTime 3 at partialTick 0.5
        // gives 0.583.
        model.attackTime = entity.swinging ? (entity.swingTime + partialTick) / 6.0F : 0.0F;
        model.riding = entity.isPassenger();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.wrapDegrees(entity.getViewYRot(partialTick) - bodyYaw);
        float headPitch = entity.getViewXRot(partialTick);
        float age = entity.tickCount + partialTick;
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTick);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        float limbDistance = Math.min(entity.walkAnimation.speed(partialTick), 1.0F);
        float limbAngle = entity.walkAnimation.position(partialTick);
        model.setupAnim(entity, limbAngle, limbDistance, age, headYaw, headPitch);
        // Unlike the game, an invisible entity is skipped outright rather than drawn translucent
        // for viewers who may see it, and the overlay is never the red hurt tint.
        if (!entity.isInvisible()) {
            RecordingBuffers.section(buffers, "model");
            model.renderToBuffer(poseStack, buffers.getBuffer(model.renderType(getTextureLocation(entity))), light,
                OverlayTexture.NO_OVERLAY, -1);
        }
        for (RenderLayer<T, M> layer : layers) {
            RecordingBuffers.section(buffers, "layer " + layer.getClass().getSimpleName());
            layer.render(poseStack, buffers, light, entity, limbAngle, limbDistance, partialTick, age, headYaw, headPitch);
        }
        poseStack.popPose();
    }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {
    }
}
