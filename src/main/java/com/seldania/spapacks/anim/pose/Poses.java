/*
 * Works on poses stored as one float array per bone: indices 0-2 hold translation, 3-6 a
 * quaternion as x, y, z, w, and, in 10-float bones, 7-9 hold scale. The helpers create identity
 * poses, copy poses, blend two poses with an optional per-bone mask, layer an additive delta on a
 * base, and mirror a pose through a skeleton's mirror map. When bone lengths differ, only the
 * shared part is copied, and scale is touched only when every array involved holds it.
 */
package com.seldania.spapacks.anim.pose;

import java.util.Arrays;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** Static pose construction, blending, additive and mirroring helpers. */
public final class Poses {
    /**
     * Bone length when scale is stored. Unscaled bones have 7 floats.
     */
    public static final int SCALED = 10;

    private Poses() {
    }

    public static float[][] create(int bones) {
        return create(bones, false);
    }

    public static float[][] create(int bones, boolean scaled) {
        float[][] pose = new float[bones][scaled ? SCALED : 7];
        reset(pose);
        return pose;
    }

    public static void reset(float[][] pose) {
        for (float[] b : pose) resetBone(b);
    }

    /**
     * Identity: zero translation, quaternion (0, 0, 0, 1) and scale 1.
     */
    public static void resetBone(float[] b) {
        Arrays.fill(b, 0F);
        b[6] = 1F;
        if (b.length >= SCALED) b[7] = b[8] = b[9] = 1F;
    }

    public static Quaternionf rotation(float[] b, Quaternionf out) {
        return out.set(b[3], b[4], b[5], b[6]);
    }

    public static void setRotation(float[] b, Quaternionfc q) {
        b[3] = q.x();
        b[4] = q.y();
        b[5] = q.z();
        b[6] = q.w();
    }

    /**
     * q and m are scratch objects owned by the caller. The stored quaternion is normalized first,
     * and the bone itself is not changed.
     */
    public static Vector3f eulerZYX(float[] b, Quaternionf q, Matrix3f m, Vector3f out) {
        return m.set(q.set(b[3], b[4], b[5], b[6]).normalize()).getEulerAnglesZYX(out);
    }

    /**
     * Copies as many bones as from holds, so to needs at least that many. For each bone, only the
     * shorter of the two lengths is copied.
     */
    public static void copy(float[][] from, float[][] to) {
        for (int i = 0; i < from.length; i++) {
            System.arraycopy(from[i], 0, to[i], 0, Math.min(from[i].length, to[i].length));
        }
    }

    public static void blend(float[][] a, float[][] b, float t, float[][] out) {
        for (int i = 0; i < a.length; i++) blendBone(a[i], b[i], t, out[i]);
    }

    public static void blend(float[][] a, float[][] b, float t, float[] mask, float[][] out) {
        for (int i = 0; i < a.length; i++) {
            // Mask weights scale t per bone. A weight of zero or less copies a unchanged, and that
            // copy is skipped when out is a.
            float w = mask == null ? t : t * mask[i];
            if (w <= 0F) {
                if (out != a) System.arraycopy(a[i], 0, out[i], 0, Math.min(a[i].length, out[i].length));
            } else blendBone(a[i], b[i], w, out[i]);
        }
    }

    public static void blendBone(float[] a, float[] b, float t, float[] out) {
        // t at or above 1 copies b exactly and skips the slerp.
        if (t >= 1F) {
            System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
            return;
        }
        // Scale is blended linearly only when all three bones carry it; otherwise out's scale is
        // left as it is.
        if (out.length >= SCALED && a.length >= SCALED && b.length >= SCALED) {
            for (int i = 7; i < SCALED; i++) out[i] = a[i] + (b[i] - a[i]) * t;
        }
        float ax = a[3], ay = a[4], az = a[5], aw = a[6];
        float bx = b[3], by = b[4], bz = b[5], bw = b[6];
        float dot = ax * bx + ay * by + az * bz + aw * bw;
        // Flipping b onto a's hemisphere makes the blend take the shorter arc.
        if (dot < 0F) {
            bx = -bx; by = -by; bz = -bz; bw = -bw; dot = -dot;
        }
        double inv, via;
        // Near-parallel quaternions make sin(theta) tiny, so a normalized linear blend is used
        // instead. The result is renormalized either way.
        if (dot < 0.9995F) {
            double theta = Math.acos(Math.min(1F, dot));
            double sin = Math.sin(theta);
            inv = Math.sin((1D - t) * theta) / sin;
            via = Math.sin(t * theta) / sin;
        } else {
            inv = 1D - t;
            via = t;
        }
        // Rotation values are held in locals, and each other element is read at the same index it
        // is written, so out may be the same array as a or b.
        for (int i = 0; i < 3; i++) out[i] = a[i] + (b[i] - a[i]) * t;
        double x = ax * inv + bx * via;
        double y = ay * inv + by * via;
        double z = az * inv + bz * via;
        double w = aw * inv + bw * via;
        double n = 1D / Math.sqrt(x * x + y * y + z * z + w * w);
        out[3] = (float) (x * n);
        out[4] = (float) (y * n);
        out[5] = (float) (z * n);
        out[6] = (float) (w * n);
    }

    /**
     * Layers delta on base with weight w = t * mask[i]. Translation is added scaled by w. Scale is
     * treated as a ratio around 1: a delta scale of 1.2 at w = 0.5 turns a base of 1 into 1 + 0.2
     * * 0.5 = 1.1. Rotation goes through addRotation.
     */
    public static void add(float[][] base, float[][] delta, float t, float[] mask, float[][] out) {
        for (int i = 0; i < base.length; i++) {
            float w = mask == null ? t : t * mask[i];
            float[] b = base[i], d = delta[i], o = out[i];
            if (w <= 0F) {
                if (o != b) System.arraycopy(b, 0, o, 0, Math.min(b.length, o.length));
                continue;
            }
            if (o.length >= SCALED && b.length >= SCALED && d.length >= SCALED) {
                for (int s = 7; s < SCALED; s++) o[s] = b[s] + (d[s] - 1F) * w;
            }
            o[0] = b[0] + d[0] * w;
            o[1] = b[1] + d[1] * w;
            o[2] = b[2] + d[2] * w;
            addRotation(b, d, w, o);
        }
    }

    /**
     * For w below 1, raises the delta rotation to the power w, then applies it after base as base
     * times delta. A w of 1 or more uses the full delta. The result is not renormalized.
     */
    public static void addRotation(float[] base, float[] delta, float w, float[] out) {
        float dx = delta[3], dy = delta[4], dz = delta[5], dw = delta[6];
        if (w < 1F) {
            if (dw < 0F) { dx = -dx; dy = -dy; dz = -dz; dw = -dw; }
            // With dw >= 0, theta = acos(dw) is the half-angle, and scaling it by w scales the
            // turn. Example: a 90 degree delta has theta = pi/4, and w = 0.5 gives pi/8, a 45
            // degree turn.
            double theta = Math.acos(Math.min(1F, dw));
            double sin = Math.sin(theta);
            if (sin > 1.0e-6D) {
                double k = Math.sin(w * theta) / sin;
                dx = (float) (dx * k); dy = (float) (dy * k);
                dz = (float) (dz * k); dw = (float) Math.cos(w * theta);
            } else {
                dx = dy = dz = 0F;
                dw = 1F;
            }
        }
        float bx = base[3], by = base[4], bz = base[5], bw = base[6];
        // The Hamilton product base * delta, written out directly. Both inputs are held in locals
        // first, so out may be the same array as base.
        out[3] = bw * dx + bx * dw + by * dz - bz * dy;
        out[4] = bw * dy - bx * dz + by * dw + bz * dx;
        out[5] = bw * dz + bx * dy - by * dx + bz * dw;
        out[6] = bw * dw - bx * dx - by * dy - bz * dz;
    }

    /**
     * Mirrors across the plane x = 0. Bone b takes the pose of its mirror partner, with x
     * translation negated and the quaternion's y and z negated.
     */
    public static void mirror(Skeleton skeleton, float[][] source, float[][] out, float[][] scratch) {
        float[][] src = source;
        // Each output bone reads another bone's input, so in-place mirroring first copies into
        // scratch, which must match the shape of source.
        if (source == out) { copy(source, scratch); src = scratch; }
        for (int b = 0; b < src.length; b++) {
            float[] s = src[skeleton.mirror(b)], o = out[b];
            o[0] = -s[0]; o[1] = s[1]; o[2] = s[2];
            o[3] = s[3]; o[4] = -s[4]; o[5] = -s[5]; o[6] = s[6];
            if (o.length >= SCALED && s.length >= SCALED) { o[7] = s[7]; o[8] = s[8]; o[9] = s[9]; }
        }
    }
}
