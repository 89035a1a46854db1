/*
 * Converts between JOML matrices and a 12-float row-major 3x4 affine layout. Entries 3, 7 and 11
 * hold translation, and the bottom row is taken as 0, 0, 0, 1.
 */
package com.seldania.spapacks.rig;

public final class Palette {
    private Palette() { }

    public static org.joml.Matrix4f toMatrix(float[] data, org.joml.Matrix4f out) {
        return out.set(
                data[0], data[4], data[8], 0.0F,
                data[1], data[5], data[9], 0.0F,
                data[2], data[6], data[10], 0.0F,
                data[3], data[7], data[11], 1.0F);
    }

    public static void fromMatrix(org.joml.Matrix4fc matrix, float[] out) {
        for (var row = 0; row < 3; row++) {
            for (var column = 0; column < 4; column++) out[row * 4 + column] = matrix.get(column, row);
        }
    }

    /**
     * Applies one palette row to the point (x, y, z, 1).
     */
    public static float transform(float[] data, int row, float x, float y, float z) {
        var i = row * 4;
        return data[i] * x + data[i + 1] * y + data[i + 2] * z + data[i + 3];
    }
}
