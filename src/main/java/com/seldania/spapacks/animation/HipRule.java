/*
 * Carries one pose's legs along when another pose moves or turns the pelvis, and spreads spine
 * twists. `follow` works in order. It first pulls the root and pelvis toward `below`'s heights,
 * then builds the pelvis transform from `below` to `pose`, moves each hip point by it and copies
 * `below`'s leg bones into `pose`. Last, it re-places the legs at the carried hips and turns them
 * by the pelvis's heading change. The quaternion, vector and matrix fields are shared scratch, so
 * an instance must not be used from two threads at once.
 */
package com.seldania.spapacks.animation;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.rig.LiveRig;
import com.seldania.spapacks.rig.Skeleton;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The pelvis rule: the legs hang from the pelvis, so when a pose moves or turns the
 * pelvis the legs are carried along rigidly, and spine twists are spread over the
 * spine controls.
 */
public final class HipRule {
    /** Share of a spine twist taken by the lower spine control; the upper takes the rest. */
    private static final float WAIST = 0.4f;
    /** The upper leg controls, and every leg bone the pelvis carries. */
    private static final int[] LEGS = { Pose.RIGHT_LEG, Pose.LEFT_LEG };
    /**
     * Controls 8 and 10 are copied from `below` but are never placed, so they move only with their
     * upper leg.
     */
    private static final int[] LEG_BONES = { Pose.RIGHT_LEG, Pose.RIGHT_LEG_LOWER, Pose.LEFT_LEG, Pose.LEFT_LEG_LOWER };
    // Scratch objects reused across calls.
    private final LiveRig rig = new LiveRig(Skeleton.CHAIN);
    private final Quaternionf frame = new Quaternionf();
    private final Quaternionf q = new Quaternionf();
    private final Quaternionf swing = new Quaternionf();
    private final Quaternionf twist = new Quaternionf();
    private final Quaternionf part = new Quaternionf();
    private final Quaternionf share = new Quaternionf();
    private final Vector3f origin = new Vector3f();
    private final Matrix4f pelvis = new Matrix4f();
    private final Matrix4f m = new Matrix4f();
    private final Vector3f[] hip = { new Vector3f(), new Vector3f() };
    /**
     * A whole pose used as scratch; `height` only reads and writes the row of the control it
     * adjusts.
     */
    private final float[][] held = Pose.create();

    /**
     * Hang {@code below}'s legs from {@code pose}'s pelvis. {@code give} (0..1) blends the
     * root, pelvis and leg controls toward the heights {@code below} has (see {@link #height}).
     */
    public void follow(float[][] pose, float[][] below, float give) {
        // Root and pelvis are adjusted first, so the pelvis transform below measures the adjusted
        // pelvis.
        height(pose, below, Pose.BODY, give);
        height(pose, below, Pose.TORSO, give);
        double heading = heading(below, pose);
        // One transform carries each hip by the pelvis's movement from below to pose;
        // the leg bones are then copied from below.
        rig.controlMatrix(pose, Pose.TORSO, pelvis).mul(rig.controlMatrix(below, Pose.TORSO, m).invert());
        for (int i = 0; i < LEGS.length; i++) {
            rig.controlMatrix(below, LEGS[i], m).getTranslation(hip[i]);
            pelvis.transformPosition(hip[i]);
        }
        for (int b : LEG_BONES) {
            // The hips are read from `below` before this copy, so the copy can't disturb them.
            System.arraycopy(below[b], 0, pose[b], 0, 7);
        }
        // Place each leg at its carried hip and turn it by the pelvis's heading change.
        for (int i = 0; i < LEGS.length; i++) {
            rig.placeControl(pose, LEGS[i], hip[i]);
            rig.preserveControlRotation(below, pose, LEGS[i], 1, heading);
            height(pose, below, LEGS[i], give);
        }
    }

    /** The pelvis heading of {@code pose} relative to {@code below}, wrapped to
     *  {@code [-PI, PI]}. */
    public double heading(float[][] below, float[][] pose) {
        double d = rig.controlHeading(pose, Pose.TORSO) - rig.controlHeading(below, Pose.TORSO);
        // Wraps to the nearest equivalent angle, e.g. a difference of 3π/2 becomes -π/2, so the
        // legs turn the short way.
        return Math.IEEEremainder(d, 2 * Math.PI);
    }

    /** Blend a control's position toward the one that keeps {@code below}'s height,
     *  by {@code give} (at most 1). */
    private void height(float[][] pose, float[][] below, int control, float give) {
        if (give <= 0) {
            return;
        }
        System.arraycopy(pose[control], 0, held[control], 0, 7);
        rig.preserveControlHeight(below, pose, control);
        float[] v = pose[control];
        float[] h = held[control];
        for (int k = 0; k < 3; k++) {
            // Blends only the three position floats, e.g. give 0.25 with x held at 0 and adjusted
            // to 0.4 gives 0.1; a give above 1 acts as 1.
            v[k] = h[k] + (v[k] - h[k]) * Math.min(1, give);
        }
    }

    /** Turn one control by a rig-space quaternion. */
    public void turn(float[][] pose, int control, Quaternionf turn) {
        rig.controlFrame(pose, control, frame, origin);
        float[] v = pose[control];
        // conj(frame) * turn * frame carries the rig-space turn into the control's own rotation,
        // applied before its current one.
        q.set(frame).conjugate().mul(turn).mul(frame).mul(Poses.rotation(v, part)).normalize();
        Poses.setRotation(v, q);
    }

    /** Split a rig-space turn into swing and twist (see {@link #split}) and spin only the
     *  twist through the spine. */
    public void turnPelvis(float[][] pose, Quaternionf turn) {
        split(turn, swing, twist);
        twistSpine(pose, twist);
    }

    /** Spread a rig-space twist over the two spine controls: {@link #WAIST} on the lower,
     *  the rest on the upper. */
    public void twistSpine(float[][] pose, Quaternionf twist) {
        // A twist within about 0.03 degrees of identity is skipped.
        if (Math.abs(twist.w) > 0.9999999f) {
            return;
        }
        // Each slerp starts from identity, e.g. a 50-degree twist gives 20 degrees on control 11
        // and 30 degrees on control 12.
        turn(pose, Pose.TORSO_MID, share.identity().slerp(twist, WAIST));
        turn(pose, Pose.TORSO_UPPER, share.identity().slerp(twist, 1 - WAIST));
    }

    /** Swing-twist decomposition about z: {@code twist} is the rotation about z and
     *  {@code swing} the remainder, so that {@code q = swing * twist}. */
    public static void split(Quaternionf q, Quaternionf swing, Quaternionf twist) {
        float len = (float) Math.sqrt(q.z * q.z + q.w * q.w);
        // z and w both near zero mean a half turn about an axis in the xy plane, which has no
        // defined twist, so the whole rotation counts as swing.
        if (len < 1e-6f) {
            twist.identity();
        } else {
            twist.set(0, 0, q.z / len, q.w / len);
        }
        // swing = q * conj(twist); this is why swing * twist gives back q.
        swing.set(twist).conjugate().premul(q).normalize();
    }
}
