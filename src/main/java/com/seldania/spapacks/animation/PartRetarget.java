/*
 * Turns per-part angles and pixel offsets into rig control edits. The constructor records each of
 * the 13 controls' frames in the pose from `Pose.create()` as rest. `orient` writes a control's
 * rotation so the control lies at `turn` from rest, and `turn` reads that value back. `translate`
 * turns a pixel offset into the control's frame and adds it to the position. `toRig` and `toModel`
 * build the quaternions callers pass in.
 */
package com.seldania.spapacks.animation;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.rig.LiveRig;
import com.seldania.spapacks.rig.Skeleton;
import com.seldania.spapacks.util.MathUtil;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Retargets part-based rotations and offsets onto the rig's controls, measured from
 * each control's rest frame in the identity pose.
 */
public final class PartRetarget {
    /**
     * Part indexes for `PIVOT` and `CONTROL`.
     */
    public static final int BODY = 0, HEAD = 1, RIGHT_ARM = 2, LEFT_ARM = 3, RIGHT_LEG = 4, LEFT_LEG = 5,
            PARTS = 6;
    /** Pivot per part, in pixels. */
    public static final float[][] PIVOT = {
        {  0f,  0f,  0f }, {  0f,  0f,  0f },            // body, head
        { -5f,  2f,  0f }, {  5f,  2f,  0f },            // arms
        { -1.9f, 12f, 0f }, {  1.9f, 12f, 0f }           // legs
    };
    /** The rig control for each part, and the spine controls, root first, with their
     *  shares in {@link #SPINE_SHARE}. */
    public static final int[] CONTROL = { Pose.TORSO, Pose.HEAD, Pose.RIGHT_ARM, Pose.LEFT_ARM, Pose.RIGHT_LEG, Pose.LEFT_LEG };
    public static final int[] SPINE = { Pose.TORSO, Pose.TORSO_MID, Pose.TORSO_UPPER };
    public static final float[] SPINE_SHARE = { 0.35f, 0.70f, 1.00f };
    private static final float MAX_OFFSET = 48f;
    private final LiveRig rig;
    /**
     * Rest frames for all 13 controls, indexed by control number.
     */
    private final Quaternionf[] rest = new Quaternionf[Pose.CONTROLS];
    private final Quaternionf frame = new Quaternionf();
    private final Quaternionf q = new Quaternionf();
    private final Quaternionf current = new Quaternionf();
    private final Vector3f origin = new Vector3f();
    private final Vector3f d = new Vector3f();

    public PartRetarget() {
        this(Skeleton.ALEX);
    }

    public PartRetarget(Skeleton skeleton) {
        rig = new LiveRig(skeleton);
        float[][] identity = Pose.create();
        // Each control's rest frame, read from the identity pose.
        for (int c = 0; c < Pose.CONTROLS; c++) {
            rest[c] = new Quaternionf();
            rig.controlFrame(identity, c, rest[c], origin);
        }
    }

    public void frame(float[][] pose, int control, Quaternionf rotation, Vector3f origin) {
        rig.controlFrame(pose, control, rotation, origin);
    }

    /**
     * Orient a control: {@code turn} is a rig-space rotation measured from the
     * control's rest frame.
     */
    public void orient(float[][] pose, int control, Quaternionf turn) {
        orient(pose, control, turn, 1);
    }

    /** The same, slerped from the current rotation by {@code weight}. */
    public void orient(float[][] pose, int control, Quaternionf turn, float weight) {
        rig.controlFrame(pose, control, frame, origin);
        // q = conj(frame) * turn * rest, so the control ends up at `turn` from its rest frame;
        // `frame` is conjugated in place, as it is scratch.
        frame.conjugate().mul(turn, q).mul(rest[control]).normalize();
        float[] c = pose[control];
        if (weight < 1) {
            // A weight below 1 slerps from the current rotation toward q; a weight of 0 keeps the
            // current rotation.
            Poses.rotation(c, current).slerp(q, weight);
            q.set(current);
        }
        Poses.setRotation(c, q);
    }

    /** The rig-space turn the pose holds on {@code control}, measured from rest. */
    public Quaternionf turn(float[][] pose, int control, Quaternionf out) {
        rig.controlFrame(pose, control, frame, origin);
        float[] c = pose[control];
        // frame * rotation * conj(rest): the inverse of `orient` while the frame is unchanged, so
        // the turn it reads back is the one last written.
        return Poses.rotation(c, out).premul(frame).mul(current.set(rest[control]).conjugate()).normalize();
    }

    /** Offset a control by pixels, each clamped to {@link #MAX_OFFSET} and scaled by
     *  1/16, with axes negated and y and z swapped, in the control's own frame. */
    public void translate(float[][] pose, int control, float x, float y, float z) {
        rig.controlFrame(pose, control, frame, origin);
        // Clamped to ±48 pixels, i.e. ±3 units; e.g. x = 64 gives -3 on the first axis, while y
        // feeds the third and z the second.
        d.set(-limit(x) / 16, -limit(z) / 16, -limit(y) / 16);
        frame.conjugate().transform(d);
        float[] c = pose[control];
        c[0] += d.x;
        c[1] += d.y;
        c[2] += d.z;
    }

    /**
     * Euler angles to a rig-space rotation: composed in ZYX order, then the axes
     * remapped with y and z swapped and x, y and z negated.
     */
    public static Quaternionf toRig(float rx, float ry, float rz, Quaternionf out) {
        out.rotationZYX(rz, ry, rx);
        // Swapping y and z while negating all three keeps handedness, so this is a proper change
        // of axes and the result is still a rotation.
        return out.set(-out.x, -out.z, -out.y, out.w);
    }

    /** Euler angles to a model-space rotation, composed in ZYX order. */
    public static Quaternionf toModel(float rx, float ry, float rz, Quaternionf out) {
        return out.rotationZYX(rz, ry, rx);
    }

    private static float limit(float pixels) {
        // Bounds a pixel offset to ±48 before it is scaled.
        return MathUtil.clamp(pixels, -MAX_OFFSET, MAX_OFFSET);
    }
}
