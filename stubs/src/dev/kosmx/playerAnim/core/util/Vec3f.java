/*
 * Stand-in for playerAnimator's Vec3f: three floats.
 */
package dev.kosmx.playerAnim.core.util;

/**
 * Holds only the three values and their getters; playerAnimator's Vec3f also has vector arithmetic
 * that this stub lacks.
 */
public final class Vec3f {
    private final float x, y, z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Float getX() {return x;}

    public Float getY() {return y;}

    public Float getZ() {return z;}
}
