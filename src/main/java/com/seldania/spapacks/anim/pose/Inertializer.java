/*
 * Smooths a switch between poses. begin records the pose on screen and the pose before it, and the
 * next sample call fits, for every bone, decaying curves for the rotation and translation offset
 * from the new target. Later samples add those offsets back onto the target until the duration
 * runs out. Rotation offsets are kept as rotation vectors (axis times angle in radians), so each
 * component gets its own scalar curve. The q, p and v fields are scratch objects shared by start
 * and sample.
 */
package com.seldania.spapacks.anim.pose;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Blends from a previously displayed pose into a new target pose by fitting a
 * per-bone quintic offset curve that starts at the displayed offset and
 * velocity and decays to zero within the given duration.
 */
public final class Inertializer {
    /**
     * Caps on the starting angular and linear speeds. They limit the whole vector's length, so its
     * direction is kept.
     */
    private static final float MAX_TURN = 9F;        // rad/s
    private static final float MAX_SHIFT = 2.5F;     // translation units/s

    private final float[][] from;
    private final float[][] previous;
    private final float[][][] curve; // per bone: rotX,Y,Z, shiftX,Y,Z; each 6 coefficients + end time
    private final Quaternionf q = new Quaternionf(), p = new Quaternionf();
    private final Vector3f v = new Vector3f();
    /**
     * Seconds between previous and from, and seconds since the curves were fitted.
     */
    private double previousDt, elapsed;
    /**
     * pending delays fitting until the first sample, because the target pose is only known then.
     * active stays true until elapsed reaches the duration or reset is called.
     */
    private boolean pending, active;

    public Inertializer(int bones) {
        from = Poses.create(bones);
        previous = Poses.create(bones);
        curve = new float[bones][6][7];
    }

    public boolean active() {
        return active;
    }

    public void reset() {
        active = pending = false;
    }

    public void begin(float[][] displayed, float[][] previous, double previousDt) {
        Poses.copy(displayed, from);
        Poses.copy(previous, this.previous);
        this.previousDt = previousDt;
        pending = active = true;
    }

    public void sample(double dt, double duration, float[][] target, float[][] out) {
        if (!active) {
            Poses.copy(target, out);
            return;
        }
        if (pending) {
            pending = false;
            elapsed = 0D;
            // Duration is clamped to at least a millisecond, so fit never divides by zero.
            start(Math.max(0.001, duration), target);
        }
        // Time advances before the curves are read, so the first frame already shows the offset
        // one dt step in.
        elapsed += dt;
        if (elapsed >= duration) {
            active = false;
            Poses.copy(target, out);
            return;
        }
        float t = (float) elapsed;
        for (int b = 0; b < target.length; b++) {
            float[][] c = curve[b];
            v.set(value(c[0], t), value(c[1], t), value(c[2], t));
            float n = v.length();
            // The curve values form a rotation vector whose length is the angle. Below 1e-6 the
            // axis cannot be normalized, so no rotation offset is applied.
            if (n > 1.0e-6F) q.rotationAxis(n, v.x / n, v.y / n, v.z / n);
            else q.identity();
            // The offset is applied before the target rotation, matching start, which measured it
            // as from times the inverse of target.
            q.mul(Poses.rotation(target[b], p)).normalize();
            out[b][0] = target[b][0] + value(c[3], t);
            out[b][1] = target[b][1] + value(c[4], t);
            out[b][2] = target[b][2] + value(c[5], t);
            Poses.setRotation(out[b], q);
            // Scale is never blended. It is taken straight from the target when both bones carry
            // it.
            if (out[b].length >= Poses.SCALED && target[b].length >= Poses.SCALED) {
                out[b][7] = target[b][7];
                out[b][8] = target[b][8];
                out[b][9] = target[b][9];
            }
        }
    }

    private void start(double duration, float[][] target) {
        // A near-zero previous step gives a zero start velocity instead of a huge one.
        float inverseDt = previousDt > 1.0e-4D ? (float) (1D / previousDt) : 0F;
        for (int b = 0; b < target.length; b++) {
            float[] f = from[b];
            float[] pr = previous[b];
            // Rotation offsets: preserve source angle and source angular velocity.
            Poses.rotation(target[b], p).conjugate();
            Poses.rotation(f, q).mul(p);
            // rotationVector writes into v, so all three components are read here before v is
            // reused for the velocity below.
            float ox = rotationVector(q, v).x;
            float oy = v.y;
            float oz = v.z;
            Poses.rotation(pr, p).conjugate();
            Poses.rotation(f, q).mul(p);
            // The rotation from previous to from, divided by the step, gives the angular velocity
            // in rad/s.
            rotationVector(q, v).mul(inverseDt);
            if (v.length() > MAX_TURN) v.normalize(MAX_TURN);

            float[][] c = curve[b];
            fit(c[0], ox, v.x, duration);
            fit(c[1], oy, v.y, duration);
            fit(c[2], oz, v.z, duration);

            // Translation velocity uses the same finite difference. Example: moving 0.05 units
            // over a 0.02 s step gives 2.5 units/s, exactly MAX_SHIFT.
            v.set(f[0] - pr[0], f[1] - pr[1], f[2] - pr[2]).mul(inverseDt);
            if (v.length() > MAX_SHIFT) v.normalize(MAX_SHIFT);
            fit(c[3], f[0] - target[b][0], v.x, duration);
            fit(c[4], f[1] - target[b][1], v.y, duration);
            fit(c[5], f[2] - target[b][2], v.z, duration);
        }
    }

    /**
     * Fits x(t) = c0 t^5 + c1 t^4 + c2 t^3 + c3 t^2 + c4 t + c5. The curve starts at x0, v0 and
     * acceleration a0, and has zero value, velocity and acceleration at t1. c[6] stores t1 so
     * value can return 0 after it.
     */
    private static void fit(float[] c, float x0, float v0, double duration) {
        double t1 = duration;
        // When the velocity already points toward the target, shorten the
        // window so the curve does not overshoot.
        if (x0 * v0 < 0F) t1 = Math.min(t1, -5D * x0 / v0);
        // Example: x0 = 0.5 and v0 = -5 limit t1 to 0.5 s. The 0.001 floor keeps the powers of t1
        // below from reaching zero.
        t1 = Math.max(t1, 0.001D);
        // The starting acceleration is derived from x0 and v0, not measured.
        double a0 = (-8D * v0 * t1 - 20D * x0) / (t1 * t1);
        c[0] = (float) (-(a0 * t1 * t1 + 6D * v0 * t1 + 12D * x0) / (2D * Math.pow(t1, 5D)));
        c[1] = (float) ((3D * a0 * t1 * t1 + 16D * v0 * t1 + 30D * x0) / (2D * Math.pow(t1, 4D)));
        c[2] = (float) (-(3D * a0 * t1 * t1 + 12D * v0 * t1 + 20D * x0) / (2D * Math.pow(t1, 3D)));
        c[3] = (float) (a0 / 2D);
        c[4] = v0;
        c[5] = x0;
        c[6] = (float) t1;
    }

    private static float value(float[] c, float t) {
        // Past the curve's own end time, which fit may have made shorter than the duration, the
        // offset is exactly zero. Otherwise the quintic is evaluated in Horner form.
        if (t >= c[6]) return 0F;
        return ((((c[0] * t + c[1]) * t + c[2]) * t + c[3]) * t + c[4]) * t + c[5];
    }

    private static Vector3f rotationVector(Quaternionf q, Vector3f out) {
        // q and -q are the same rotation. Forcing w >= 0 picks an angle in [0, pi], and it changes
        // the caller's quaternion in place.
        if (q.w < 0F) q.set(-q.x, -q.y, -q.z, -q.w);
        double s = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        // For tiny angles, angle / s tends to 2, so 2 * xyz is used instead of dividing by almost
        // zero.
        if (s < 1.0e-7D) return out.set(2F * q.x, 2F * q.y, 2F * q.z);
        float angle = (float) (2D * Math.atan2(s, q.w));
        float k = (float) (angle / s);
        return out.set(q.x * k, q.y * k, q.z * k);
    }
}
