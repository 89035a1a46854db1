/*
 * Adapts the vanilla humanoid rig to the player. It defines the skeleton with mirror pairs and
 * named regions, and keeps two rest poses fed from model parts, one vanilla and one CEM. It serves
 * three special clips that replay those poses and sends every other name to the clip library. Call
 * vanilla() before cem() within a frame, because vanilla() overwrites the CEM pose with a copy of
 * itself. Aiming adds clamped look angles to the arms' Euler angles.
 */
package com.seldania.spapacks.anim.play;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.anim.pose.Skeleton;
import com.seldania.spapacks.animation.vanilla.VanillaClip;
import com.seldania.spapacks.animation.vanilla.VanillaClipLibrary;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Backend for the vanilla humanoid rig, with the vanilla and CEM model poses as rests. */
public final class VanillaBackend extends LibraryBackend {
    /** Clips that play the CEM or vanilla model pose. */
    public static final String CEM = "@cem";
    public static final String VANILLA = "@vanilla";
    /** Just the rotations of the two arms from the vanilla model pose. */
    public static final String VANILLA_ARMS = "@vanilla_arms";

    /** Bone indices of the arms. */
    public static final int RIGHT_ARM = 3;
    public static final int LEFT_ARM = 4;

    /** Clamps on the aim pitch and yaw, in radians. */
    private static final float AIM_PITCH_MAX = 1.13f;
    private static final float AIM_YAW_MAX = 0.87f;
    /** The support arm's share of the yaw. */
    private static final float SUPPORT_YAW_GAIN = 0.35f;

    // Bone indices of the vanilla humanoid rig.
    public static final int BODY = 0, TORSO = 1, LEFT_ITEM = 8, RIGHT_ITEM = 7;
    /** Model part index → bone. */
    public static final int[] PART_BONE = {TORSO, 2, 3, 4, 5, 6};

    /**
     * sample copies 10 floats per bone, so poses of this skeleton must carry translation, rotation
     * and scale.
     */
    public static final Skeleton SKELETON = Skeleton.builder(VanillaClip.BONES)
        .scaled()
        .pair("right_arm", "left_arm")
        .pair("right_leg", "left_leg")
        .pair("right_item", "left_item")
        .region("head", "head")
        .region("arms", "right_arm", "left_arm", "right_item", "left_item")
        .region("right_arm", "right_arm", "right_item")
        .region("left_arm", "left_arm", "left_item")
        .region("spine", "torso")
        .region("upper", "body", "torso", "head", "right_arm", "left_arm", "right_leg", "left_leg", "right_item", "left_item")
        .region("legs", "right_leg", "left_leg")
        .region("lower", "body", "right_leg", "left_leg")
        .build();

    private final float[][] vanilla = SKELETON.newPose();
    private final float[][] cem = SKELETON.newPose();
    /**
     * Scratch objects shared by rotation and addAngles, reused to avoid allocating on every call.
     */
    private final Quaternionf q = new Quaternionf();
    private final Matrix3f matrix = new Matrix3f();
    private final Vector3f angles = new Vector3f();
    /** Whether rests are the CEM set instead of the vanilla one. */
    private boolean cemBase;

    public VanillaBackend() {
        super(SKELETON);
    }

    @Override
    public String id() {
        return "vanilla";
    }

    @Override
    public Skeleton skeleton() {
        return SKELETON;
    }

    /** Feeds the vanilla model's parts: positions relative to {@code defaults} (y flipped) and
     *  rotations from the part angles. The CEM pose starts as a copy. */
    public void vanilla(float[][] parts, float[][] defaults) {
        Poses.reset(vanilla);
        for (int p = 0; p < PART_BONE.length; p++) {
            float[] v = parts[p];
            float[] o = vanilla[PART_BONE[p]];
            o[0] = v[0] - defaults[p][0];
            // y is flipped: a part at 5 with a default of 3 gives -2.
            o[1] = -(v[1] - defaults[p][1]);
            o[2] = v[2] - defaults[p][2];
            rotation(v[3], v[4], v[5], o);
        }
        // Until cem() is called, the CEM rest equals the vanilla one.
        Poses.copy(vanilla, cem);
    }

    /** Feeds the CEM model's values: angles in [0-2], positions in [3-5] relative to
     *  {@code defaults} (y flipped), scale in [6-8]. */
    public void cem(float[][] values, float[][] defaults) {
        // Bones outside PART_BONE stay at the reset values.
        Poses.reset(cem);
        for (int p = 0; p < PART_BONE.length; p++) {
            float[] v = values[p];
            float[] o = cem[PART_BONE[p]];
            o[0] = v[3] - defaults[p][0];
            o[1] = -(v[4] - defaults[p][1]);
            o[2] = v[5] - defaults[p][2];
            rotation(v[0], v[1], v[2], o);
            // Scale goes into slots 7-9.
            o[7] = v[6];
            o[8] = v[7];
            o[9] = v[8];
        }
    }

    /** Which set the rest resolves to. */
    public void cemBase(boolean on) {
        cemBase = on;
    }

    /** Stores part angles as a ZYX rotation. */
    private void rotation(float pitch, float yaw, float roll, float[] o) {
        // JOML takes the angles in Z, Y, X order, so roll is about z, yaw about y and pitch about
        // x.
        q.rotationZYX(roll, yaw, pitch);
        Poses.setRotation(o, q);
    }

    /**
     * Turns the arms toward the look direction, clamped in pitch and yaw. The support arm takes
     * only a share of the yaw; mirrored, the arms swap roles.
     */
    @Override
    public void aim(float[][] pose, float weight, boolean mirror, float[] mask, float lookYaw, float lookPitch) {
        // The angle is clamped first and then scaled by weight. For example, a 90 degree look
        // pitch is about 1.57 rad, which is clamped to 1.13; with weight 0.5 this gives 0.565.
        float pitch = Math.max(-AIM_PITCH_MAX, Math.min(AIM_PITCH_MAX, (float) Math.toRadians(lookPitch))) * weight;
        float yaw = Math.max(-AIM_YAW_MAX, Math.min(AIM_YAW_MAX, (float) Math.toRadians(lookYaw))) * weight;
        // A null mask applies the full aim to both arms.
        float right = mask == null ? 1f : mask[RIGHT_ARM];
        float left = mask == null ? 1f : mask[LEFT_ARM];
        if (!mirror) {
            // The right arm takes pitch on x and yaw on y. The left arm's x takes 0.35 of the yaw
            // and its y takes the negated pitch.
            addAngles(pose[RIGHT_ARM], pitch * right, yaw * right, 0f);
            addAngles(pose[LEFT_ARM], yaw * SUPPORT_YAW_GAIN * left, -pitch * left, 0f);
        } else {
            // Mirrored, the left arm leads and the right takes the negated share of the yaw.
            addAngles(pose[RIGHT_ARM], -yaw * SUPPORT_YAW_GAIN * right, pitch * right, 0f);
            addAngles(pose[LEFT_ARM], pitch * left, yaw * left, 0f);
        }
    }

    public void addAngles(float[] b, float dx, float dy, float dz) {
        // Reads the bone's current ZYX angles, adds the offsets and rebuilds the rotation.
        Poses.eulerZYX(b, q, matrix, angles);
        rotation(angles.x + dx, angles.y + dy, angles.z + dz, b);
    }

    @Override
    PlayableClip clip(String name) {
        return VanillaClipLibrary.get(name);
    }

    /** The model poses key all channels of the part bones; the arms clip only the arm rotations. */
    @Override
    public int keyed(String clip, int bone, boolean mirror) {
        // Bones 1-6 report 7, meaning all three channels; the body and item bones report 0.
        if (CEM.equals(clip) || VANILLA.equals(clip)) return bone >= 1 && bone < 7 ? 7 : 0;
        // 2 means rotation only.
        if (VANILLA_ARMS.equals(clip)) return bone == RIGHT_ARM || bone == LEFT_ARM ? ROTATION : 0;
        return super.keyed(clip, bone, mirror);
    }

    /** The vanilla or CEM rest, per the current set. */
    @Override
    public void rest(float[][] out) {
        Poses.copy(cemBase ? cem : vanilla, out);
    }

    @Override
    public void sample(String clip, double time, boolean phased, boolean mirror, float[][] out) {
        if (CEM.equals(clip) || VANILLA.equals(clip)) {
            float[][] from = CEM.equals(clip) ? cem : vanilla;
            for (int b : PART_BONE) System.arraycopy(from[b], 0, out[b], 0, Poses.SCALED);
            return;
        }
        if (VANILLA_ARMS.equals(clip)) {
            // Only the arm rotations.
            System.arraycopy(vanilla[RIGHT_ARM], 3, out[RIGHT_ARM], 3, 4);
            System.arraycopy(vanilla[LEFT_ARM], 3, out[LEFT_ARM], 3, 4);
            return;
        }
        // Any other name is handed to layNamed.
        layNamed(clip, time, phased, mirror, out);
    }
}
