/*
 * Stand-in for Minecraft 1.21.1's VertexFormat: only the primitive mode the render types use.
 */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        QUADS
    }
}
