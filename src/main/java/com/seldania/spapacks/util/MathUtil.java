/*
 * Scalar helpers shared by the Minecraft-free packages (anim, animation, rig).
 */
package com.seldania.spapacks.util;

public final class MathUtil {
    private static final float PI = (float) Math.PI;

    private MathUtil() {}

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static float clamp01(float v) {
        return clamp(v, 0F, 1F);
    }

    /** Clamps to [0, 1] first, then eases with 3t^2 - 2t^3. */
    public static float smoothstep01(float t) {
        return smoothstep(clamp01(t));
    }

    /** The same curve for an argument already in [0, 1]. */
    public static float smoothstep(float t) {
        return t * t * (3F - 2F * t);
    }

    /** Wraps to [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360F;
        if (d >= 180F) {
            d -= 360F;
        }
        if (d < -180F) {
            d += 360F;
        }
        return d;
    }

    /** Wraps to [-pi, pi). */
    public static float wrapRadians(float radians) {
        float r = radians % (2F * PI);
        if (r >= PI) {
            r -= 2F * PI;
        }
        if (r < -PI) {
            r += 2F * PI;
        }
        return r;
    }

    /** Steps toward target by at most maxStep, never past it. */
    public static float approach(float current, float target, float maxStep) {
        return current < target ? Math.min(target, current + maxStep) : Math.max(target, current - maxStep);
    }
}
