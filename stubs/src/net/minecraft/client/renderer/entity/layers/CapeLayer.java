/*
 * Stand-in for Minecraft 1.21.1's CapeLayer: a player with a cape texture who is not invisible
 * gets the model's cloak, hung 2 pixels behind the back and swung back, up and sideways by the
 * player's motion relative to the body's facing.
 */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class CapeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public CapeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limbAngle, float limbDistance, float partialTick, float age, float headYaw, float headPitch) {
        // Unlike the game, neither the player's cape setting nor a worn elytra is checked; only
        // invisibility and a missing cape texture skip it.
        if (player.isInvisible()) return;
        ResourceLocation cape = player.getSkin().capeTexture();
        if (cape == null) return;
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.0F, 0.125F);
        double yaw = Math.toRadians(Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot));
        // The game swings the cape by its lagging cloak position and adds a walking bob; this uses
        // the current velocity, so there is no lag.
        Vec3 motion = player.getDeltaMovement();
        float back = (float) Mth.clamp((motion.x * -Math.sin(yaw) + motion.z * Math.cos(yaw)) * 100.0, 0.0, 150.0);
        float side = (float) Mth.clamp((motion.x * Math.cos(yaw) + motion.z * Math.sin(yaw)) * 100.0, -20.0, 20.0);
        float lift = (float) Mth.clamp(-motion.y * 10.0, -6.0, 32.0);
        if (player.isCrouching()) back += 25.0F;
        poseStack.mulPose(Axis.XP.rotationDegrees(6.0F + back / 2.0F + lift));
        poseStack.mulPose(Axis.ZP.rotationDegrees(side / 2.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - side / 2.0F));
        getParentModel().renderCloak(poseStack, buffers.getBuffer(RenderType.entitySolid(cape)), light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
