/*
 * Stand-in for Minecraft 1.21.1's Mth: the float and double math helpers the mod calls.
 */
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) {return (int) Math.floor(v);}

    public static double clamp(double v, double min, double max) {return v < min ? min : Math.min(v, max);}

    public static float lerp(float t, float a, float b) {return a + t * (b - a);}

    public static double lerp(double t, double a, double b) {return a + t * (b - a);}

    public static float clampedLerp(float a, float b, float t) {return t < 0 ? a : t > 1 ? b : lerp(t, a, b);}

    /** Degrees folded into [-180, 180) */
    public static float wrapDegrees(float d) {
        float r = d % 360f;
        if (r >= 180f) r -= 360f;
        if (r < -180f) r += 360f;
        return r;
    }

    /** Lerps angles the short way round */
    public static float rotLerp(float t, float a, float b) {return a + t * wrapDegrees(b - a);}
}
