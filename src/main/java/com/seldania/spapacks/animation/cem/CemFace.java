/*
 * One player's run of a CemAnimation for the face overlay. The vanilla parts and the root read
 * their rest pose; model parts read their rest values, and var.* carry from frame to frame.
 * sample reports whether any assigned model part channel moved since the last sample.
 */
package com.seldania.spapacks.animation.cem;

/** Samples a CEM animation's face parts for FaceOverlay. */
public final class CemFace {
    private final CemAnimation animation;
    private final float[] slots;
    /** The slots as the previous sample left them. */
    private final float[] last;
    private float ticks = Float.NaN;

    public CemFace(CemAnimation animation) {
        this.animation = animation;
        this.slots = new float[animation.size()];
        this.last = new float[slots.length];
    }

    public boolean plays(CemAnimation animation) {
        return this.animation == animation;
    }

    /** Time is in ticks; true on the first call and whenever an assigned model part channel changed. */
    public boolean sample(CemInput input, float ticks) {
        boolean changed = Float.isNaN(this.ticks);
        animation.run(slots, input, ticks, changed ? 0 : (ticks - this.ticks) / 20f, null, null, null);
        this.ticks = ticks;
        for (int s = 0; s < slots.length; s++) {
            if (animation.drawn(s) && Float.compare(slots[s], last[s]) != 0) changed = true;
            last[s] = slots[s];
        }
        return changed;
    }

    /** A slot's value (pixels, radians, scale, or visible as 0/1), or fallback for slot -1. */
    public float value(int slot, float fallback) {
        return slot < 0 ? fallback : slots[slot];
    }
}
