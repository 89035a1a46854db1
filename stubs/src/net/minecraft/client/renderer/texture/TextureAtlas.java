/*
 * Stand-in for Minecraft 1.21.1's TextureAtlas: sprites stitched into one texture, filed by name
 * (read by the mod's accessor; the runner stitches none).
 */
package net.minecraft.client.renderer.texture;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    private Map<ResourceLocation, TextureAtlasSprite> texturesByName = Map.of();
}
