/*
 * Adjusts a sampled pose each frame so both feet meet uneven ground. apply eases a grounded weight
 * and per-leg ground offsets, then lowers the root by the deepest negative offset. It lifts any
 * leg that must climb above that lowered root and sends each leg to the LimbIk two-bone solve
 * through reach. Ground heights are divided by SCALE going into pose units and multiplied coming
 * out. All vectors and quaternions are per-instance scratch, so one instance serves one solve at a
 * time.
 */
package com.seldania.spapacks.animation;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.rig.LiveRig;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Feet vs. ground. Each frame it probes the ground under each foot, eases a per-foot
 * offset toward it, lowers the root by the deepest sag, lifts each leg that must rise
 * over that drop, and re-solves each leg with the two-bone solve onto its grounded
 * target.
 */
public final class FootIk {

    /** Scale between the pose's units and the probe's frame. */
    private static final float SCALE = 15.0F / 16.0F;

    /** Probe reach down and up. */
    public static final float REACH_DOWN = 0.55F;
    public static final float REACH_UP = 0.55F;

    /** Half-life of the per-foot offset smoothing. */
    private static final double FOOT_HALFLIFE = 0.05;
    /** Half-life of the how-much-IK-applies blend. */
    private static final double WEIGHT_HALFLIFE = 0.08;
    /** No bend swings a knee past this. */
    private static final float MOST_SWING = (float) Math.toRadians(130);

    /** The two control index pairs: (thigh, shin). */
    private static final int[][] LEGS = {{Pose.RIGHT_LEG, Pose.RIGHT_LEG_LOWER}, {Pose.LEFT_LEG, Pose.LEFT_LEG_LOWER}};

    private final LiveRig rig;
    /** Hip-to-knee distance on the rest pose. */
    private final float thigh;
    /** The knee control's rest z, used as the shin length when placing the foot. */
    private final float shin;

    /** Per-leg ground offset, slewed toward the wanted value at FOOT_HALFLIFE. */
    private final float[] offset = new float[2];
    /** The ease that carries the IK in and out with grounding (see WEIGHT_HALFLIFE). */
    private float weight;
    /** The drop this last applied. */
    private float hipDrop;

    /**
     * Soles are measured at the start of apply, before the root drops; their z is the base of each
     * leg's target.
     */
    private final Vector3f[] soles = {new Vector3f(), new Vector3f()}; // sole, by leg
    private final Vector3f hip = new Vector3f();
    private final Vector3f knee = new Vector3f();
    private final Vector3f foot = new Vector3f();
    private final Vector3f target = new Vector3f();
    private final Vector3f now = new Vector3f();
    private final Vector3f axis = new Vector3f();
    private final Vector3f cross = new Vector3f();
    private final Vector3f shinDir = new Vector3f();
    private final Matrix4f matrix = new Matrix4f();
    private final Quaternionf frame = new Quaternionf();
    private final Quaternionf turn = new Quaternionf();
    private final Quaternionf local = new Quaternionf();
    private final Quaternionf inverse = new Quaternionf();
    private final Quaternionf shinWorld = new Quaternionf();

    public FootIk(LiveRig rig) {
        this.rig = rig;
        // Leg lengths are measured once on the rest pose from controls 7 and 8, then shared with
        // LimbIk.
        float[][] rest = Pose.create();
        Vector3f a = rig.controlMatrix(rest, Pose.RIGHT_LEG, new Matrix4f()).getTranslation(new Vector3f());
        Vector3f b = rig.controlMatrix(rest, Pose.RIGHT_LEG_LOWER, new Matrix4f()).getTranslation(new Vector3f());
        this.thigh = a.distance(b);
        this.shin = b.z;
        this.limb = new LimbIk(rig, thigh, shin);
    }

    /** The drop this last frame applied (zero or negative). */
    public float hipDrop() {
        return hipDrop;
    }

    /** The IK's current blend in [0, 1]. */
    public float weight() {
        return weight;
    }

    /**
     * Ground the two feet in {@code pose} (in place). {@code bodyYaw} steers the
     * forward/right vectors (degrees); {@code dt} is the frame step; {@code grounded}
     * drives the blend.
     */
    public void apply(float[][] pose, double dt, boolean grounded, float bodyYaw, Ground ground) {
        // Half-life ease: dt = 0.08 gives ease 0.5, so the weight closes half its gap to 1 when
        // grounded or to 0 otherwise; dt <= 0 freezes it.
        double ease = dt <= 0 ? 0 : 1.0 - Math.pow(0.5, dt / WEIGHT_HALFLIFE);
        weight += (float) (((grounded ? 1.0 : 0.0) - weight) * ease);
        // Recomputed below when the IK applies; otherwise left zero.
        hipDrop = 0;
        // Same form for the foot offsets: dt = 0.05 moves each offset halfway to its wanted value.
        double footEase = dt <= 0 ? 0 : 1.0 - Math.pow(0.5, dt / FOOT_HALFLIFE);

        double yaw = Math.toRadians(bodyYaw);
        // At yaw 0, forward is (0, 1) and right (-1, 0) in world x, z; at yaw 90, forward is (-1,
        // 0) and right (0, -1).
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);   // pose +y on the ground
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);  // pose +x on the ground

        for (int i = 0; i < 2; i++) {
            rig.controlPoint(pose, LEGS[i][1], shin, soles[i]);
            float wanted = 0f;
            if (grounded) {
                Vector3f s = soles[i];
                // Only the sole's x and y are turned into a world offset; NaN means no ground and
                // leaves wanted at 0, and anything else is clamped to [-REACH_DOWN, REACH_UP].
                float g = ground.below(SCALE * (s.x * rx + s.y * fx), SCALE * (s.x * rz + s.y * fz));
                if (!Float.isNaN(g)) wanted = Math.max(-REACH_DOWN, Math.min(REACH_UP, g));
            }
            offset[i] += (float) ((wanted - offset[i]) * footEase);
        }
        // Nearly ungrounded, or both feet level: the pose stays as sampled and hipDrop stays 0.
        if (weight < 1.0E-3F
                || (Math.abs(offset[0]) < 1.0E-4F && Math.abs(offset[1]) < 1.0E-4F)) {
            return;
        }

        // Drop the whole body by the deepest sag; each leg then lifts over that drop.
        float drop = Math.min(0, Math.min(offset[0], offset[1])) * weight / SCALE;
        // Example, weight 1, offsets -0.3 and 0.1: drop = -0.3 / 0.9375 = -0.32 pose units and
        // hipDrop = -0.3; leg 0 gets rise 0 and leg 1 about 0.107 + 0.32 = 0.427. Positive offsets
        // never raise the root.
        hipDrop = drop * SCALE;
        if (drop < 0) {
            // Root is control 0.
            rig.controlMatrix(pose, Pose.BODY, matrix).getTranslation(origin);
            // Lowers only along pose z; origin is shared scratch, read here before any lift reuses
            // it.
            origin.z += drop;
            rig.placeControl(pose, Pose.BODY, origin);
        }

        for (int i = 0; i < 2; i++) {
            float floor = offset[i] * weight / SCALE;
            float rise = floor - drop;
            if (rise > 1.0E-5F) lift(pose, LEGS[i][0], LEGS[i][1], rise);
            // Aim the foot at its sole height raised by this leg's floor offset.
            rig.controlPoint(pose, LEGS[i][1], shin, foot);
            // x and y come from the foot after any lift; z is the start-of-frame sole plus this
            // leg's floor.
            target.set(foot.x, foot.y, soles[i].z + floor);
            reach(pose, LEGS[i][0], LEGS[i][1]);
        }
    }

    /** Bend the thigh about its local x axis so the knee rises by {@code rise},
     *  keeping the shin's world rotation. */
    private void lift(float[][] pose, int upper, int lower, float rise) {
        rig.controlMatrix(pose, upper, matrix).getTranslation(hip);
        rig.controlMatrix(pose, lower, matrix).getTranslation(knee);
        rig.controlPoint(pose, lower, shin, foot);

        Vector3f t = now.set(knee).sub(hip);          // hip → current knee
        shinDir.set(foot).sub(knee);                  // knee → foot (before the hip moves)

        // The thigh's local x axis in world space.
        rig.controlFrame(pose, upper, frame, origin);
        Poses.rotation(pose[upper], local);
        frame.mul(local, turn).transform(axis.set(1, 0, 0)).normalize();

        // Turning t about axis by d keeps c fixed and changes knee z by m cos(d - psi) - a, where
        // a and b are the z parts of t's in-plane component and of axis × t; a gain of rise needs
        // d = psi ± acos((rise + a) / m).
        float at = axis.dot(t);
        float c = axis.z * at;
        float a = (t.z - c);
        float b = axis.cross(t, cross).z;
        float m = (float) Math.sqrt(a * a + b * b);
        if (m < 1.0E-6F) return;                      // leg straight along the axis

        float psi = (float) Math.atan2(b, a);
        // An unreachable rise clamps v to 1, making spread 0 and d = psi, the turn that raises the
        // knee most.
        float v = Math.min(1.0F, (rise + a) / m);
        float spread = (float) Math.acos(Math.max(-1.0F, v));
        float d;
        if (b >= -1.0E-6F) {
            d = psi - spread;
        } else {
            // Otherwise take the larger of psi + spread and the shin's signed angle from the thigh
            // about axis, capped at 0.
            d = Math.max(psi + spread, Math.min(0f, signedAngle(t, shinDir, axis)));
        }
        d = Math.min(d, MOST_SWING);
        if (Math.abs(d) < 1.0E-6F) return;

        // Save the shin's world rotation, turn the thigh, then restore the shin.
        rig.controlFrame(pose, lower, frame, origin);
        Poses.rotation(pose[lower], local);
        frame.mul(local, shinWorld);
        Poses.rotation(pose[upper], local);
        Poses.setRotation(pose[upper], local.rotateX(d).normalize());

        // The shin's parent frame is read again after the thigh turns; setting local to its
        // inverse times shinWorld keeps the shin's world rotation, so it swings with the knee
        // without tilting.
        rig.controlFrame(pose, lower, frame, origin);
        Poses.setRotation(pose[lower], frame.conjugate(inverse).mul(shinWorld, local).normalize());
    }

    /** Signed angle about {@code axis} from {@code from} to {@code to}, both projected
     *  onto the plane perpendicular to it. */
    private static float signedAngle(Vector3f from, Vector3f to, Vector3f axis) {
        // sin is the projected cross product along axis and cos the projected dot product, so
        // atan2 returns the angle in (-pi, pi].
        float fa = from.dot(axis), ta = to.dot(axis);
        float fx = from.x - axis.x * fa, fy = from.y - axis.y * fa, fz = from.z - axis.z * fa;
        float tx = to.x - axis.x * ta, ty = to.y - axis.y * ta, tz = to.z - axis.z * ta;
        float cx = fy * tz - fz * ty, cy = fz * tx - fx * tz, cz = fx * ty - fy * tx;
        float sin = cx * axis.x + cy * axis.y + cz * axis.z;
        float cos = fx * tx + fy * ty + fz * tz;
        return (float) Math.atan2(sin, cos);
    }

    /** The forward hint handed to the two-bone solve. */
    private static final Vector3f FORWARD = new Vector3f(0, 1, 0);

    private void reach(float[][] pose, int upper, int lower) {
        limb.reach(pose, upper, lower, target, true, FORWARD);
    }

    /** The two-bone solve for the legs. */
    private final LimbIk limb;

    /** Reusable scratch for the root location and control frames. */
    private final Vector3f origin = new Vector3f();

    /** Resolves the ground height below a point; NaN when there is none within reach. */
    public interface Ground {
        /**
         * apply passes world x and z offsets from the body in probe units, clamps the result to
         * the reach limits and treats NaN as level ground.
         */
        float below(double x, double z);
    }
}
