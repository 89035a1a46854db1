/*
 * Stand-in for Minecraft 1.21.1's SimpleTexture: a texture read from one resource file.
 */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }
}
