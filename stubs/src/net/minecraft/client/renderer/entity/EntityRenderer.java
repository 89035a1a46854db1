/*
 * Stand-in for Minecraft 1.21.1's EntityRenderer: draws one kind of entity with its texture.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light);

    public abstract ResourceLocation getTextureLocation(T entity);
}
