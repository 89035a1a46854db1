/*
 * Stand-in for Minecraft 1.21.1's AbstractTexture: a texture the texture manager holds.
 */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
