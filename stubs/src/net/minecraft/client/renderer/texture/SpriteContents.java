/*
 * Stand-in for Minecraft 1.21.1's SpriteContents: one sprite's image; frames of an animated
 * sprite are stacked downwards, each as tall as the frame height given.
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

    /** Whether the texel at (x, y) of a frame has zero alpha. */
    public boolean isTransparent(int frame, int x, int y) {
        int perRow = image.getWidth() / width;
        int fx = frame % perRow * width;
        int fy = frame / perRow * height;
        return (image.getPixelRGBA(fx + x, fy + y) >>> 24) == 0;
    }
}
