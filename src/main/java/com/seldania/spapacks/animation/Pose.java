/*
 * Names the index of each of the thirteen pose controls and wraps the shared Poses helpers at that
 * count, so every pose made here has one entry per control. CONTROL_NAMES gives each index its
 * name.
 */
package com.seldania.spapacks.animation;

import com.seldania.spapacks.anim.pose.Poses;

/**
 * The poses plans produce and the rig consumes: thirteen controls, each a
 * translation plus a rotation.
 */
public final class Pose {
    public static final int BODY = 0;

    public static final int TORSO = 1;
    public static final int HEAD = 2;

    public static final int RIGHT_ARM = 3;
    public static final int RIGHT_ARM_LOWER = 4;
    public static final int LEFT_ARM = 5;
    public static final int LEFT_ARM_LOWER = 6;

    public static final int RIGHT_LEG = 7;
    public static final int RIGHT_LEG_LOWER = 8;
    public static final int LEFT_LEG = 9;
    public static final int LEFT_LEG_LOWER = 10;

    public static final int TORSO_MID = 11;

    public static final int TORSO_UPPER = 12;

    /**
     * Count of the indices above, 0 through 12; PlayerAnimation copies exactly this many controls
     * from a played pose.
     */
    public static final int CONTROLS = 13;

    /**
     * Ordered to match the index constants, so CONTROL_NAMES[HEAD] is "head"; a new control needs
     * an entry here at its index.
     */
    public static final String[] CONTROL_NAMES = {
            "body",
            "torso", "head",
            "right_arm", "right_arm_lower", "left_arm", "left_arm_lower",
            "right_leg", "right_leg_lower", "left_leg", "left_leg_lower",
            "torso_mid", "torso_upper"
    };

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private Pose() {}

    public static float[][] create() {
        return Poses.create(CONTROLS);
    }

    public static void reset(float[][] pose) {
        Poses.reset(pose);
    }

    public static void copy(float[][] from, float[][] to) {
        Poses.copy(from, to);
    }
}
