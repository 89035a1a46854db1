/*
 * Keeps two hand reaches, one per arm, each running its own timeline: `start` and `release`
 * rewrite a hand's age so its weight carries on smoothly, and `apply` advances the ages, then
 * edits the pose. Each frame, `apply` turns every target into the rig's frame and tilts the two
 * spine controls toward far targets. After that it solves each arm with `LimbIk.hinge` and blends
 * the result over the clip's arm by the hand's weight. Targets, ages and the scratch vectors are
 * per-instance state, so one instance serves one rig at a time.
 */
package com.seldania.spapacks.animation;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.rig.LiveRig;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Hands reaching for points near the body. Each hand eases in, holds and eases out,
 * bending the arm toward an elbow hint, while the torso leans toward targets that are
 * further than an arm's length away.
 */
public final class HandReach {
    /** Divisor taking model-space targets into the rig's units. */
    private static final float SCALE = 0.9375F;
    // Upper and lower arm controls, per arm.
    private static final int[][] ARMS = {{Pose.RIGHT_ARM, Pose.RIGHT_ARM_LOWER}, {Pose.LEFT_ARM, Pose.LEFT_ARM_LOWER}};
    /** Elbow hint direction per arm, in the rig's frame. */
    private static final float[][] ELBOWS = {
            { 0.55F, -0.35F, -0.75F },
            {-0.55F, -0.35F, -0.75F }};
    // Ease-in, hold and ease-out durations, in seconds.
    private static final double IN = 0.12;
    /**
     * The phases run back to back, so a hand is busy for IN + HOLD + OUT = 0.58 s; once its age
     * passes that, `apply` sets it back to idle.
     */
    private static final double HOLD = 0.16;
    private static final double OUT = 0.30;
    // Two-bone solver for the arms, also used to tilt the spine.
    private final LimbIk ik;
    /**
     * Per arm: -1 means idle, otherwise the seconds since the ease-in began.
     */
    private final double[] age = { -1, -1 };
    private final Vector3f[] targets = { new Vector3f(), new Vector3f() };
    private final Vector3f spot = new Vector3f();
    private final Vector3f elbow = new Vector3f();
    /**
     * Seven floats per control entry, copied whole so a partial weight can blend back to the
     * clip's arm.
     */
    private final float[] clipUpper = new float[7];
    private final float[] clipLower = new float[7];
    /** Greatest torso lean toward the hands. */
    private static final float LEAN = (float) Math.toRadians(22.0);
    /** Shoulder-to-target distance where leaning begins, and the span over which it reaches full. */
    private static final float REACH = 0.55F;
    private static final float SPAN = 0.6F;
    private static final int[] SPINE = {Pose.TORSO_MID, Pose.TORSO_UPPER};
    private final LiveRig rig;
    private final Matrix4f m = new Matrix4f();
    private final Vector3f shoulder = new Vector3f();
    private final Vector3f chest = new Vector3f();
    private final Vector3f lean = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f tilted = new Vector3f();
    /**
     * Each arm's target in the rig's units and frame, rebuilt on every `apply`, with the weight
     * sampled for that frame.
     */
    private final Vector3f[] spots = { new Vector3f(), new Vector3f() };
    private final float[] w = new float[2];

    public HandReach(LiveRig rig) {
        this.rig = rig;
        // Both bone lengths are the rest-pose distance between controls 3 and 4, so the solver
        // treats the arm as two equal bones.
        float[][] rest = Pose.create();
        Vector3f shoulder = rig.controlMatrix(rest, Pose.RIGHT_ARM, new Matrix4f()).getTranslation(new Vector3f());
        Vector3f wrist = rig.controlMatrix(rest, Pose.RIGHT_ARM_LOWER, new Matrix4f()).getTranslation(new Vector3f());
        float reach = shoulder.distance(wrist);
        ik = new LimbIk(rig, reach, reach);
    }

    /** Sends a hand reaching; a hand already moving resumes the ease-in at its current weight. */
    public void start(int arm) {
        double a = age[arm];
        // A new hand starts at age 0; a busy one maps its current weight back onto the ease-in,
        // e.g. weight 0.5 mid-ease-out gives risen(0.5) = 0.5, so the age becomes 0.06 and
        // `weight(0.06)` is still 0.5.
        age[arm] = a < 0 ? 0 : IN * risen(weight(a));
    }

    /** Sends a hand home; it eases down from its current weight, only if it has not begun returning. */
    public void release(int arm) {
        double a = age[arm];
        if (a >= 0 && a < IN + HOLD) {
            // E.g. during the hold the weight is 1, risen(0) = 0 and the age jumps to 0.28, the
            // start of the ease-out; at weight 0.5 mid-ease-in it becomes 0.28 + 0.30 * 0.5 =
            // 0.43, where the ease-out weight is also 0.5.
            age[arm] = IN + HOLD + OUT * risen(1 - weight(a));
        }
    }

    /** Sets where this hand reaches, in model space relative to the body. */
    public void target(int arm, float dx, float dy, float dz) {
        targets[arm].set(dx, dy, dz);
    }

    /** Is this hand taken. */
    public boolean reaching(int arm) {
        return age[arm] >= 0;
    }

    /** How committed this hand is, 0..1 — rides the same curve the hand itself follows. */
    public float weight(int arm) {
        double a = age[arm];
        return a < 0 ? 0 : weight(a);
    }

    /** Send the reaching hands, and curve the torso toward them. */
    public void apply(float[][] pose, double dt, float bodyYaw) {
        double yaw = Math.toRadians(bodyYaw);
        // The body's forward and right as world unit vectors, on the ground plane.
        float fx = (float) -Math.sin(yaw), fz = (float) Math.cos(yaw);
        float rx = (float) -Math.cos(yaw), rz = (float) -Math.sin(yaw);
        boolean any = false;
        for (int i = 0; i < 2; i++) {
            if (age[i] < 0) {
                w[i] = 0;
                continue;
            }
            // The weight is read before the age advances, so a hand that finishes this frame still
            // applies its last nonzero weight once.
            w[i] = weight(age[i]);
            // A negative dt never moves a hand backward.
            age[i] += Math.max(0, dt);
            if (age[i] >= IN + HOLD + OUT) {
                age[i] = -1;
            }
            // The target in the rig's units, turned to face the body.
            Vector3f t = targets[i];
            // Projects the target onto the body's right and forward and takes model y as the rig's
            // up; at yaw 0, target (0, 0.5, 1) becomes (0, 1.0667, 0.5333).
            spots[i].set((t.x * rx + t.z * rz) / SCALE,
                    (t.x * fx + t.z * fz) / SCALE,
                    t.y / SCALE);
            // Only hands with a positive weight count, so a hand at the very start of its ease-in
            // doesn't trigger the lean.
            any |= w[i] > 0;
        }
        if (!any) {
            return;
        }

        // Curve the body: each arm leans the torso toward what it has to touch, weighted
        // by how far out the hand is — an arm-length reach is no lean, a stretch is a bow.
        rig.controlMatrix(pose, Pose.TORSO_UPPER, m).getTranslation(chest);
        lean.zero();
        for (int i = 0; i < 2; i++) {
            if (w[i] <= 0) {
                continue;
            }
            rig.controlMatrix(pose, ARMS[i][0], m).getTranslation(shoulder);
            // E.g. a target 0.85 from the shoulder gives (0.85 - 0.55) / 0.6 = 0.5, so the lean is
            // half; 0.55 or closer gives none, 1.15 or further gives full.
            float stretch = Math.max(0, Math.min(1, (shoulder.distance(spots[i]) - REACH) / SPAN));
            // Only the horizontal direction from the chest matters; a target straight above or
            // below the chest adds nothing.
            spot.set(spots[i]).sub(chest).setComponent(2, 0);
            if (spot.lengthSquared() > 1e-8f) {
                lean.fma(w[i] * stretch, spot.normalize());
            }
        }
        // With two hands the summed lean can exceed length 1; it is clamped, so the bow never
        // passes LEAN.
        float bend = Math.min(1, lean.length()) * LEAN;
        if (bend > 1e-4f) {
            lean.normalize();
            for (int part : SPINE) {
                up.set(0, 0, 1);
                // The axis (-lean.y, lean.x, 0) is horizontal and perpendicular to the lean, so z
                // tips toward it. Each spine control takes half, for at most 22 degrees in total.
                tilted.set(0, 0, 1).rotateAxis(bend * 0.5f, -lean.y, lean.x, 0);
                ik.turn(pose, part, up, tilted);
            }
        }

        // Bend and point the arms, blended in by each hand's weight.
        for (int i = 0; i < 2; i++) {
            float a = w[i];
            if (a <= 0) {
                continue;
            }
            int upper = ARMS[i][0], lower = ARMS[i][1];
            // Keep the clip's arm pose to blend back toward when the weight is partial.
            System.arraycopy(pose[upper], 0, clipUpper, 0, 7);
            System.arraycopy(pose[lower], 0, clipLower, 0, 7);
            float[] e = ELBOWS[i];
            // The arms are solved after the spine tilt, so `hinge` reads the shoulder from the
            // tilted pose.
            ik.hinge(pose, upper, lower, spots[i], 1, elbow.set(e[0], e[1], e[2]));
            if (a < 1) {
                // Below full weight the solved arm is mixed back toward the clip's copy taken
                // before the solve.
                Poses.blendBone(clipUpper, pose[upper], a, pose[upper]);
                Poses.blendBone(clipLower, pose[lower], a, pose[lower]);
            }
        }
    }

    /** The ease-in, hold and ease-out weight, for an age in seconds. */
    private static float weight(double age) {
        if (age < IN) {
            return smooth(age / IN);
        }
        // E.g. age 0.06 gives smooth(0.5) = 0.5; 0.2 is in the hold, giving 1; 0.43 gives 1 -
        // smooth(0.5) = 0.5.
        return age < IN + HOLD ? 1 : 1 - smooth((age - IN - HOLD) / OUT);
    }

    private static float smooth(double x) {
        double k = Math.max(0.0, Math.min(1.0, x));
        // Smoothstep on the clamped input: 0 and 1 at the ends, with zero slope there.
        return (float) (k * k * (3 - 2 * k));
    }

    /** Inverse of {@link #smooth}: the fraction at which the ease reaches {@code w}. */
    private static double risen(float w) {
        double v = Math.max(0.0, Math.min(1.0, w));
        // The closed-form inverse of 3k^2 - 2k^3: w = 0 gives 0, w = 0.5 gives 0.5, w = 1 gives 1.
        return 0.5 - Math.sin(Math.asin(1 - 2 * v) / 3);
    }
}
