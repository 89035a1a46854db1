/*
 * Stand-in for Minecraft 1.21.1's ItemInHandRenderer: draws a held item in plain form, a flat
 * 8x8-pixel square with the item's texture (textures/item/<id>.png) on its front and back, centred
 * on the current pose.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private static final float HALF = 0.25F;
    private static final float DEPTH = 0.5F / 16.0F;

    /**
     * Unlike the game, which draws the item's baked model with the display transform for the
     * context, this draws one textured square per side and ignores the entity, context and
     * leftHand arguments.
     */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        VertexConsumer out = buffers.getBuffer(RenderType.itemEntityTranslucentCull(
            ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png")));
        PoseStack.Pose pose = poseStack.last();
        float[][] corners = {{-HALF, -HALF, 0, 1}, {HALF, -HALF, 1, 1}, {HALF, HALF, 1, 0}, {-HALF, HALF, 0, 0}};
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 4; i++) {
                float[] c = corners[side < 0 ? i : 3 - i];
                out.addVertex(pose.pose(), c[0], c[1], side * DEPTH).setColor(-1).setUv(c[2], c[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 0.0F, side);
            }
        }
    }
}
