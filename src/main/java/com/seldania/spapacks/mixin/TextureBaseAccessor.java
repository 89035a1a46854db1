/*
 * An EmptyTextureStateShard cast to this interface invokes its cutoutTexture method and yields an
 * Optional texture id. Chained with RenderLayerAccessor and RenderPhasesAccessor, this leads from
 * a composite RenderType to its texture id.
 */
package com.seldania.spapacks.mixin;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Reaches a texture phase's texture id
@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface TextureBaseAccessor {
    @Invoker("cutoutTexture")
    Optional<ResourceLocation> spaPacks$id();
}
