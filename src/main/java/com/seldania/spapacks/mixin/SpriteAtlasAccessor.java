/*
 * A TextureAtlas cast to this interface returns its texturesByName field. That map takes each
 * sprite's ResourceLocation to its TextureAtlasSprite, so callers can look sprites up by id.
 */
package com.seldania.spapacks.mixin;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reaches an atlas's stitched sprite map */
@Mixin(TextureAtlas.class)
public interface SpriteAtlasAccessor {
    @Accessor("texturesByName")
    Map<ResourceLocation, TextureAtlasSprite> spaPacks$sprites();
}
