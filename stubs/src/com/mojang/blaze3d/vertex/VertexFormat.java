/*
 * Stand-in for Minecraft 1.21.1's VertexFormat: only the primitive modes a render type names.
 */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        LINES(2),
        TRIANGLES(3),
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
