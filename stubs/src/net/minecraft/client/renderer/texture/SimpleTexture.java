/*
 * Stand-in for Minecraft 1.21.1's SimpleTexture: a texture read from one resource file.
 */
package net.minecraft.client.renderer.texture;

public class SimpleTexture extends AbstractTexture {
}
