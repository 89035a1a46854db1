/*
 * Contract for clips a LibraryBackend plays: length, wrapping or holding at the ends, stride,
 * additive layering, a per-bone channel mask, and lay, which writes the pose at a given time.
 */
package com.seldania.spapacks.anim.play;

/** A runtime clip a {@link LibraryBackend} can play. */
public interface PlayableClip {
    double seconds();

    boolean loops();

    /** Whether the clip holds at its ends instead of wrapping. */
    default boolean holds() {
        return false;
    }

    /** Distance the clip advances per cycle (0 by default). */
    default double stride() {
        return 0;
    }

    /** Whether this clip's bones are layered as deltas over the pose below. */
    default boolean additive() {
        return false;
    }

    /** Channel mask for one bone (0 = not animated). */
    int keyed(int bone);

    void lay(double time, boolean phased, float[][] pose);
}
