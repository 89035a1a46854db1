/*
 * A mutable record of one clip read: the clip name, the time or phase, mirroring and weight. It is
 * filled through set() and printed compactly by toString().
 */
package com.seldania.spapacks.anim.graph;

import java.util.Locale;

/**
 * One clip's worth of output: which one, where in it, and how much it counts for.
 */
public final class Sample {
    public String clip;
    public double time;
    /**
     * Whether {@link #time} is a cycle phase rather than seconds.
     */
    public boolean phased;
    public boolean mirror;
    public float weight;

    Sample set(String clip, double time, boolean phased, boolean mirror, float weight) {
        this.clip = clip;
        this.time = time;
        this.phased = phased;
        this.mirror = mirror;
        this.weight = weight;
        return this;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s@%.3f%s%s×%.2f", clip, time, phased ? "c" : "s", mirror ? "(m)" : "", weight);
    }
}
