/*
 * Stand-in for Minecraft 1.21.1's TextureManager: textures by id; every id reads as a SimpleTexture
 * for its file (the runner stitches no atlas).
 */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    public AbstractTexture getTexture(ResourceLocation id) {
        return new SimpleTexture();
    }
}
