/*
 * Holds one frame of source pose data for ExternalBlend: six parts, each with six-entry rows, plus
 * per-part weights, bends and a whole-body flag. The reset methods change only the request fields
 * and model, leaving the other rows as they were.
 */
package com.seldania.spapacks.animation.external;

import java.util.Arrays;

/** Per-part snapshot of the source pose: weight, target, and the vanilla base to blend from. */
public final class ExternalPose {
    /**
     * Each part's blend weight: 1 fully covers it, 0 leaves it to vanilla.
     * Fractional values blend the external pose with vanilla for that part.
     */
    public final float[] weight = new float[6];
    /**
     * Target row per part, read when its weight is above zero, with position in entries 0 to 2 and
     * angles in 3 to 5.
     */
    public final float[][] value = new float[6][6];
    /**
     * Vanilla row per part, used as the blend base and as the held value for unweighted parts
     * under a whole-body pose.
     */
    public final float[][] vanilla = new float[6][6];
    /** The bend per part as [axis, angle]; zero when the part has no bend. */
    public final float[][] bend = new float[6][2];
    /**
     * True for a whole-body animation, which takes over every part. Partial animations leave
     * this false and keep each part blended with the vanilla underneath.
     */
    public boolean exclusive;
    /** The standing reference pose per part, blended into the vanilla base as a whole-body pose takes over. */
    public final float[][] standing = new float[6][6];
    /** The values used for a part driven through the per-part vanilla weights. */
    public final float[][] model = new float[6][6];

    /** Clears the snapshot and copies the vanilla values into {@link #model}. */
    public void vanillaOnly() {
        // Clearing first zeroes every weight, so afterwards parts can only be driven through
        // per-part vanilla weights, using model.
        clear();
        for (int p = 0; p < 6; p++) {
            System.arraycopy(vanilla[p], 0, model[p], 0, 6);
        }
    }

    /** Resets weights, the exclusive flag and bends. */
    public void clear() {
        Arrays.fill(weight, 0f);
        exclusive = false;
        // The value, vanilla, standing and model rows are left untouched.
        for (float[] pair : bend) { pair[0] = 0f; pair[1] = 0f; }
    }

    /** True if any part is weighted. */
    public boolean active() {
        // Ignores the exclusive flag, so an exclusive snapshot whose weights are all zero reports
        // inactive.
        for (float partWeight : weight) if (partWeight > 0f) return true;
        return false;
    }
}
