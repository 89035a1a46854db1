/*
 * Adds a player render layer that draws the cem face overlay attached to the head bone. render
 * first builds a Face by running the visibility checks, the per-frame bake and the skin lookup,
 * and only then draws it under the head's pose. It draws once with the skin, and once more at full
 * light when an emissive texture exists. Both stages report failures to SafeMode instead of
 * throwing, so a broken overlay does not stop the rest of the player's render.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.platform.Game;
import com.seldania.spapacks.platform.Platform;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws {@link FaceOverlay}'s baked overlay inside the player's head bone.
 */
final class FaceOverlayLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** Full brightness for the emissive pass. */
    private static final int EMISSIVE_LIGHT = 0xF000F0;

    private FaceOverlayLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> context) {
        super(context);
    }

    /** The baked face and the textures it renders with. */
    private record Face(float[] verts, ResourceLocation base, ResourceLocation emissive) {}

    /**
     * Registers through the platform hook, which receives the constructor as the layer factory.
     */
    static void install() {
        Platform.onPlayerLayer(FaceOverlayLayer::new);
    }

    @Override
    public void render(PoseStack matrices, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbAngle, float limbDistance,
                       float tickDelta, float age, float headYaw, float headPitch) {
        // The parent model is cast to HumanoidModel for its head part; faceOf additionally
        // requires a RigPlayerModel.
        draw(face((HumanoidModel<?>) getParentModel(), player, tickDelta, headYaw, headPitch),
                (HumanoidModel<?>) getParentModel(), matrices, buffers, light);
    }

    /** Any failure is reported to {@link SafeMode} and draws nothing. */
    private static Face face(HumanoidModel<?> model, AbstractClientPlayer player, float tickDelta,
                             float headYaw, float headPitch) {
        try {
            return faceOf(model, player, tickDelta, headYaw, headPitch);
        } catch (Throwable e) {
            SafeMode.fail("the face overlay", e);
            return null;
        }
    }

    private static Face faceOf(HumanoidModel<?> model, AbstractClientPlayer player, float tickDelta,
                               float headYaw, float headPitch) {
        if (player == null || !(model instanceof RigPlayerModel rig)) return null;
        // No face on an invisible player or a hidden head.
        if (!rig.drawsFace() || player.isInvisible() || !model.head.visible) return null;
        // Figura may hide the vanilla head.
        if (FiguraCompat.hidesVanillaHead(player)) return null;
        float[] verts = FaceOverlay.bake(player, tickDelta, headYaw, headPitch);
        if (verts == null) return null;
        // ETF may swap the skin for a variant and add an emissive texture.
        EtfFaceCompat.Skin skin = EtfFaceCompat.resolve(player, Game.skinTexture(player));
        return new Face(verts, skin.base(), skin.emissive());
    }

    private static void draw(Face face, HumanoidModel<?> model, PoseStack matrices,
                             MultiBufferSource buffers, int light) {
        if (face == null) return;
        // popPose in finally keeps the pose stack balanced even when drawing fails.
        matrices.pushPose();
        try {
            // Applies the head bone's current pose, so the baked model-space vertices move with
            // the head.
            model.head.translateAndRotate(matrices);
            var entry = matrices.last();
            FaceOverlay.emit(buffers.getBuffer(RenderType.entityTranslucent(face.base)),
                    entry, face.verts, light);
            if (face.emissive != null) {
                // The emissive pass reuses the same vertices with a second texture, at 0xF000F0
                // light instead of the caller's.
                FaceOverlay.emit(buffers.getBuffer(RenderType.entityTranslucent(face.emissive)),
                        entry, face.verts, EMISSIVE_LIGHT);
            }
        } catch (Throwable e) {
            SafeMode.fail("the face overlay", e);
        } finally {
            matrices.popPose();
        }
    }
}
