/*
 * Defines what the blender above asks of one entity's clip set: existence, length, looping,
 * holding, stride, additivity and per-bone channel keys, plus hooks for aiming, hip following and
 * rest. Poses are per-bone float arrays, and sample lays a single clip onto a pose the caller
 * supplies. The defaults let a backend that only lists, times, rests and samples clips be
 * complete.
 */
package com.seldania.spapacks.anim.play;

import com.seldania.spapacks.anim.pose.Skeleton;

/**
 * One entity's substrate: which clips exist, what bones they were authored against, and how to read one at a time.
 *
 * Sampling is one clip at a time, not a blend; the blending is done above.
 */
public interface Backend {

    /**
     * Bit flags combined with |. For example, TRANSLATION | ROTATION is 3, and all three together
     * are 7.
     */
    int TRANSLATION = 1;
    int ROTATION = 2;
    int SCALE = 4;

    /**
     * This backend's id.
     */
    String id();

    /**
     * The bone vocabulary this backend's clips were authored in.
     */
    Skeleton skeleton();

    /**
     * Whether the clip exists in this backend.
     */
    boolean has(String clip);

    /**
     * A clip's length in seconds.
     */
    double seconds(String clip);

    /**
     * Whether the clip cycles.
     */
    boolean loops(String clip);

    /**
     * Whether the clip ends with a frame worth holding.
     */
    default boolean holds(String clip) {
        return false;
    }

    /**
     * The clip's stride, 0 where none is known.
     */
    default double stride(String clip) {
        return 0;
    }

    /**
     * Whether the clip adds onto poses under it rather than replacing them.
     */
    default boolean additive(String clip) {
        return false;
    }

    /**
     * Which channels ({@link #TRANSLATION}, {@link #ROTATION}, {@link #SCALE}) the clip keys for {@code bone}. Default: all of them.
     */
    default int keyed(String clip, int bone, boolean mirror) {
        return TRANSLATION | ROTATION | SCALE;
    }

    /**
     * Aim the pose toward the look direction. Does nothing by default.
     */
    default void aim(float[][] pose, float weight, boolean mirror, float[] mask, float lookYaw, float lookPitch) {
    }

    /**
     * Carry the hips and legs of a layered clip over the pose below it. Does nothing by default.
     */
    default void followHips(float[][] pose, float[][] below, float[][] clip, String clipName, boolean mirror, float weight, float lower) {
    }

    /**
     * By default, no hip turn is reported between the pose below and the pose over it.
     */
    default double hipTurn(float[][] below, float[][] pose) {
        return 0;
    }

    /**
     * Whether this backend writes pose translation.
     */
    default boolean overrideTranslation() {
        return false;
    }

    /**
     * Reset to the substrate's rest pose.
     */
    void rest(float[][] pose);

    /**
     * Lay a clip into a pose.
     */
    void sample(String clip, double time, boolean phased, boolean mirror, float[][] pose);
}
