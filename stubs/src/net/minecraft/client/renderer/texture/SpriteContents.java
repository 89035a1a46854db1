/*
 * Stand-in for Minecraft 1.21.1's SpriteContents: one sprite's image and frame size; only the first
 * frame, at the image's top left, is read.
 */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SpriteContents {
    private final NativeImage image;
    private final int width;
    private final int height;

    public SpriteContents(NativeImage image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Whether the texel at (x, y) of the first frame has zero alpha (every frame reads as the first). */
    public boolean isTransparent(int frame, int x, int y) {
        return (image.getPixelRGBA(x, y) >>> 24) == 0;
    }
}
