/*
 * Holds one frame's output: a float per Signal indexed by ordinal, an optional clip name per
 * ClipSignal, and an ExternalVars reference. Booleans are stored as 1 or 0, and is tests for
 * nonzero.
 */
package com.seldania.spapacks.anim.signal;

import java.util.Arrays;

/**
 * One frame's signal values and chosen override clips, indexed without allocation.
 */
public final class Signals {

    private final float[] values = new float[Signal.COUNT];
    private final String[] clips = new String[ClipSignal.COUNT];
    private ExternalVars external;

    public float get(Signal signal) { return values[signal.ordinal()]; }

    public boolean is(Signal signal) { return values[signal.ordinal()] != 0F; }

    public void set(Signal signal, float value) { values[signal.ordinal()] = value; }

    public void set(Signal signal, double value) { values[signal.ordinal()] = (float) value; }

    public void set(Signal signal, boolean value) { values[signal.ordinal()] = value ? 1F : 0F; }

    public String clip(ClipSignal signal) { return clips[signal.ordinal()]; }

    public void clip(ClipSignal signal, String clip) { clips[signal.ordinal()] = clip; }

    public ExternalVars external() { return external; }

    public void external(ExternalVars external) { this.external = external; }

    /**
     * slots must hold at least Signal.COUNT entries.
     */
    public void copyTo(float[] slots) {
        System.arraycopy(values, 0, slots, 0, Signal.COUNT);
    }

    /**
     * The external reference is left in place.
     */
    public void clear() {
        Arrays.fill(values, 0F);
        Arrays.fill(clips, null);
    }
}
