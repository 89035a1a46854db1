/*
 * Stand-in for Minecraft 1.21.1's NativeImage: a decoded image held in memory, pixels packed as
 * the game packs them (alpha in the top byte, then blue, green, red).
 */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (any format javax.imageio reads). */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("not an image");
        }
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight());
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                int argb = image.getRGB(x, y);
                out.pixels[y * out.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
            }
        }
        return out;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    /**
     * Returns the packed pixel with no format check; the game's getPixelRGBA throws unless the
     * image is RGBA, while images in this stub carry no format.
     */
    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    @Override
    public void close() {
        pixels = null;
    }
}
