/*
 * Stand-in for Minecraft 1.21.1's Mth: the float and double math helpers the mod calls.
 */
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2;
    public static final float TWO_PI = PI * 2;
    public static final float DEG_TO_RAD = PI / 180;
    public static final float RAD_TO_DEG = 180 / PI;

    private Mth() {}

    public static float sin(float a) {return (float) Math.sin(a);}

    public static float cos(float a) {return (float) Math.cos(a);}

    public static float sqrt(float a) {return (float) Math.sqrt(a);}

    public static float abs(float v) {return Math.abs(v);}

    public static int floor(float v) {return (int) Math.floor(v);}

    public static int floor(double v) {return (int) Math.floor(v);}

    public static int clamp(int v, int min, int max) {return Math.min(Math.max(v, min), max);}

    public static float clamp(float v, float min, float max) {return v < min ? min : Math.min(v, max);}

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

    public static double wrapDegrees(double d) {
        double r = d % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }

    /** Lerps angles the short way round */
    public static float rotLerp(float t, float a, float b) {return a + t * wrapDegrees(b - a);}
}
