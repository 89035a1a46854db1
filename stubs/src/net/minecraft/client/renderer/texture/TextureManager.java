/*
 * Stand-in for Minecraft 1.21.1's TextureManager: textures by id; an id never registered gets a
 * SimpleTexture for its file, as the game loads it on first use.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        byPath.put(id, texture);
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        return byPath.computeIfAbsent(id, SimpleTexture::new);
    }

    public void release(ResourceLocation id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) texture.close();
    }
}
