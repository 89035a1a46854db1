/*
 * Answers two ground questions for the animation layer, whether slime is underfoot and how far
 * down ground lies; NONE is the neutral answer when nothing is probed.
 */
package com.seldania.spapacks.anim.signal;

/** What surrounds the player, as the animation layer needs it: the ground below. */
public interface WorldProbe {

    /** Nothing probed: ground a full probe away and no slime. */
    WorldProbe NONE = new WorldProbe() {
        @Override public boolean slimeBelow() { return false; }
        // Returning max reports that no ground was found within the scan.
        @Override public int clearBelow(int max) { return max; }
    };

    /** Whether the block being stood on (just below the feet) is a slime block. */
    boolean slimeBelow();

    /** Distance in whole blocks from the feet to the first ground below, scanned down
     *  at most {@code max} blocks; {@code max} if none is found. */
    int clearBelow(int max);
}
