/*
 * Stand-in for Minecraft 1.21.1's TextureManager: textures by id; each id gets a SimpleTexture for
 * its file on first use, as the game loads it.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation id) {
        return byPath.computeIfAbsent(id, SimpleTexture::new);
    }
}
