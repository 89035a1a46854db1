/*
 * Serves the bent skeleton. Clips come from ClipLibrary through LibraryBackend, plus a synthetic
 * clip that rebuilds arm rotations from the vanilla pose handed in through vanilla(). followHips
 * blends the hips with a HipRule and pulls the leg bones toward the layered clip, split by the
 * lower share. The quaternions, the controls pose, the PartRetarget and the HipRule are
 * per-instance scratch reused across calls, so one instance serves one caller at a time.
 */
package com.seldania.spapacks.anim.play;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.anim.pose.Skeleton;
import com.seldania.spapacks.animation.Clip;
import com.seldania.spapacks.animation.ClipLibrary;
import com.seldania.spapacks.animation.HipRule;
import com.seldania.spapacks.animation.PartRetarget;
import com.seldania.spapacks.animation.Pose;

import java.util.Arrays;

import org.joml.Quaternionf;

/**
 * The bent substrate: clips from {@link ClipLibrary}, on the bent skeleton.
 */
public final class BentBackend extends LibraryBackend {

    /**
     * A synthetic clip name: samples the arms from the vanilla pose handed to {@link #vanilla(float[][])}.
     */
    public static final String VANILLA_ARMS = "@vanilla_arms";

    /**
     * The vocabulary this backend's clips were authored in.
     */
    public static final Skeleton SKELETON = Skeleton.builder(Clip.BONE_NAMES)
            .pair("right_arm", "left_arm")
            .pair("right_arm_lower", "left_arm_lower")
            .pair("right_leg", "left_leg")
            .pair("right_leg_lower", "left_leg_lower")
            .pair("right_item", "left_item")
            .region("head", "head")
            .region("arms", "right_arm", "right_arm_lower", "left_arm", "left_arm_lower", "right_item", "left_item")
            .region("right_arm", "right_arm", "right_arm_lower", "right_item")
            .region("left_arm", "left_arm", "left_arm_lower", "left_item")
            .region("arms_head", "head", "right_arm", "right_arm_lower", "left_arm", "left_arm_lower", "right_item", "left_item")
            .region("spine", "torso_mid", "torso_upper")
            .region("upper", "torso_mid", "torso_upper", "head", "right_arm", "right_arm_lower", "left_arm", "left_arm_lower", "right_item", "left_item")
            .region("legs", "right_leg", "right_leg_lower", "left_leg", "left_leg_lower")
            .region("lower", "body", "torso", "right_leg", "right_leg_lower", "left_leg", "left_leg_lower")
            .build();

    /**
     * Workspace for the vanilla-arms sample.
     */
    private final float[][] controls = Pose.create();
    private final PartRetarget parts = new PartRetarget(com.seldania.spapacks.rig.Skeleton.CHAIN);
    private final Quaternionf body = new Quaternionf();
    private final Quaternionf chest = new Quaternionf();
    private final Quaternionf turn = new Quaternionf();
    private final Quaternionf q = new Quaternionf();
    private final HipRule hips = new HipRule();
    /**
     * LEG_BONES drive the leg pull in followHips, and ARM_BONES are the bones whose rotations
     * vanillaArms writes back.
     */
    private static final int[] LEG_BONES = {Pose.RIGHT_LEG, Pose.RIGHT_LEG_LOWER, Pose.LEFT_LEG, Pose.LEFT_LEG_LOWER};

    private static final int[] ARM_BONES = {Pose.RIGHT_ARM, Pose.RIGHT_ARM_LOWER, Pose.LEFT_ARM, Pose.LEFT_ARM_LOWER};

    /**
     * The vanilla pose for this frame, read when a clip names {@link #VANILLA_ARMS}.
     */
    private float[][] vanilla;

    public BentBackend() {
        super(SKELETON);
    }

    @Override
    public String id() {
        return "bent";
    }

    @Override
    public Skeleton skeleton() {
        return SKELETON;
    }

    /**
     * Hand over this frame's vanilla pose for {@link #VANILLA_ARMS} to read.
     */
    public void vanilla(float[][] parts) {
        // Stored by reference. The arrays are read at sample time, so they must still hold this
        // frame's values then.
        vanilla = parts;
    }

    @Override
    PlayableClip clip(String name) {
        return ClipLibrary.get(name);
    }

    @Override
    public int keyed(String clip, int bone, boolean mirror) {
        if (VANILLA_ARMS.equals(clip)) {
            // The vanilla arms key rotation on the arm bones and the item bones, nothing else.
            int source = mirror ? SKELETON.mirror(bone) : bone;
            // The bone is swapped for its mirror pair before the range test, matching how
            // LibraryBackend.keyed handles mirroring.
            return (source >= Pose.RIGHT_ARM && source <= Pose.LEFT_ARM_LOWER) || source >= Clip.RIGHT_ITEM ? ROTATION : 0;
        }
        return super.keyed(clip, bone, mirror);
    }

    @Override
    public void rest(float[][] pose) {
        Poses.reset(pose);
    }

    @Override
    public void followHips(float[][] pose, float[][] below, float[][] clip, String clipName, boolean mirror, float weight, float lower) {
        if (Arrays.equals(pose[0], below[0]) && Arrays.equals(pose[1], below[1])) {
            return; // nothing moved the first two bones
        }
        // Example: weight 0.8 with lower 0.25 gives the hip rule 0.6 and the legs a pull of 0.2.
        // With lower 0, everything goes to the hips and the method returns before the leg loop.
        hips.follow(pose, below, weight * (1F - lower));
        float take = weight * lower;
        if (take <= 0F) {
            return;
        }
        // Pull the legs toward the clip, only on the channels the clip keys.
        for (int b : LEG_BONES) {
            int keyed = keyed(clipName, b, mirror);
            float[] o = pose[b];
            float[] d = clip[b];
            // Translation is elements 0 to 2 and is blended linearly. The rotation is read and
            // written through Poses, slerped, then normalized.
            if ((keyed & TRANSLATION) != 0) {
                for (int k = 0; k < 3; k++) {
                    o[k] += (d[k] - o[k]) * take;
                }
            }
            if ((keyed & ROTATION) != 0) {
                Poses.rotation(o, q).slerp(Poses.rotation(d, turn), take).normalize();
                Poses.setRotation(o, q);
            }
        }
    }

    @Override
    public double hipTurn(float[][] below, float[][] pose) {
        return hips.heading(below, pose);
    }

    @Override
    public boolean overrideTranslation() {
        return true;
    }

    @Override
    public void sample(String clip, double time, boolean phased, boolean mirror, float[][] out) {
        // The synthetic clip bypasses the library, so time, phased and mirror are ignored for it.
        if (VANILLA_ARMS.equals(clip)) {
            vanillaArms(out);
            return;
        }
        layNamed(clip, time, phased, mirror, out);
    }

    /**
     * Set the arms from the vanilla pose, relative to the body and the chest of the pose already laid, and zero the item bones.
     */
    private void vanillaArms(float[][] out) {
        float[][] v = vanilla;
        // Without a vanilla pose, the arms are left as already laid.
        if (v == null) {
            return;
        }

        // Copies the first 13 bones, 7 floats each, so the retarget works from the pose already
        // laid without writing into out.
        for (int i = 0; i < Pose.CONTROLS; i++) {
            System.arraycopy(out[i], 0, controls[i], 0, 7);
        }

        float[] b = v[0];
        // body becomes the inverse of the vanilla part 0 rotation built from elements 3 to 5, and
        // chest becomes the turn of control 12.
        PartRetarget.toRig(b[3], b[4], b[5], body).conjugate();
        parts.turn(controls, Pose.TORSO_UPPER, chest);
        for (int p = 2; p <= 3; p++) {
            float[] a = v[p];
            // For vanilla parts 2 and 3, turn is chest times the inverted body times the part's
            // own rotation, and it orients that part's control.
            turn.set(chest).mul(body).mul(PartRetarget.toRig(a[3], a[4], a[5], q));
            int control = PartRetarget.CONTROL[p];
            parts.orient(controls, control, turn);
            // The lower arm is reset to identity.
            float[] lower = controls[control + 1];
            lower[5] = lower[4] = lower[3] = 0F;
            lower[6] = 1F;
        }
        // Only rotation elements 3 to 6 are copied back, so the arms keep their translation from
        // out.
        for (int c : ARM_BONES) {
            System.arraycopy(controls[c], 3, out[c], 3, 4);
        }
        // Bones 13 and 14 get zero translation and identity rotation, whatever the pose held there
        // before.
        for (int item = Clip.RIGHT_ITEM; item <= Clip.LEFT_ITEM; item++) {
            float[] o = out[item];
            o[2] = o[1] = o[0] = 0F;
            o[5] = o[4] = o[3] = 0F;
            o[6] = 1F;
        }
    }
}
