/*
 * One player's run of a CemAnimation over the vanilla parts. The slot array, and with it every
 * var.*, lasts as long as this instance, so values carry from frame to frame. The root restarts
 * from rest on every sample before the animation moves it.
 */
package com.seldania.spapacks.animation.cem;

import java.util.Arrays;

/** Samples a CEM animation into the six vanilla part rows and a root. */
public final class CemPose {
    private final CemAnimation animation;
    private final float[] slots;
    /** rx, ry, rz, tx, ty, tz, sx, sy, sz of the root, like a part row. */
    private final float[] root = {0, 0, 0, 0, 0, 0, 1, 1, 1};
    private double last = Double.NaN;

    public CemPose(CemAnimation animation) {
        this.animation = animation;
        this.slots = new float[animation.size()];
    }

    public boolean plays(CemAnimation animation) {
        return this.animation == animation;
    }

    /**
     * parts: six rows of rx, ry, rz, tx, ty, tz, sx, sy, sz, read as the incoming pose and written
     * with the animated one; defaults: the parts' rest x, y, z. Time is in seconds.
     */
    public void sample(CemInput input, double seconds, float[][] parts, float[][] defaults) {
        float frame = Double.isNaN(last) ? 0 : (float) (seconds - last);
        last = seconds;
        Arrays.fill(root, 0, 6, 0);
        Arrays.fill(root, 6, 9, 1);
        animation.run(slots, input, (float) (seconds * 20), frame, parts, defaults, root);
    }

    /** The root as the last sample left it, in the parts' layout; rest is 0,0,0,0,0,0,1,1,1. */
    public float[] root() {
        return root;
    }
}
