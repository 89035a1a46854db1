/*
 * Collects what one state evaluation produces for a tick: base samples to average, layers to stamp
 * in order, a blend time, and the look, lean, flight and lantern values. Samples and layers come
 * from private pools whose counters clear() rewinds, so once the pools have grown, their objects
 * are reused rather than reallocated. newLayer() both takes a pooled layer and appends it to
 * layers, while newSample() only hands one out, and the caller adds it where it belongs.
 * vanillaPart() combines the toggles into the share of each part left to the vanilla model.
 */
package com.seldania.spapacks.anim.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A state's output: the weighted base samples, the layers stamped over them, and the procedural values that go with them.
 *
 * <div>One object reused every tick: {@link #clear()} resets it, and the samples and layers come from pools, so a quiet tick allocates
 * nothing.</div>
 */
public final class Plan {

    /**
     * Samples averaged into the base pose. The samples are pooled.
     */
    public final List<Sample> base = new ArrayList<>();

    /**
     * Stamps over the base, in the order motions were gathered.
     */
    public final List<Layer> layers = new ArrayList<>();

    /**
     * Seconds to blend into this plan; 0 for none.
     */
    public double transition;

    public float lookYaw;

    public float lookPitch;

    /**
     * Starts at 1, while the look angles start at 0. clear() resets none of the look, lean, flight
     * or lantern values, so each keeps whatever was last written to it.
     */
    public float lookKeep = 1F;

    public float leanForward, leanBank;

    /**
     * Each holds two floats and only giveBaseToVanilla() zeroes them. The arrays themselves are
     * final, so callers write into them rather than replacing them.
     */
    public final float[] flyArmBack = new float[2];
    public final float[] flyArmLeft = new float[2];
    public final float[] flyLegBack = new float[2];
    public final float[] flyLegLeft = new float[2];
    public float flyForward, flyBank;

    public String environment;

    /**
     * The state behind {@link #base}.
     */
    public String state;

    /**
     * -1 when unset.
     */
    public int motion = -1;

    public boolean cem;

    public boolean lanternRight, lanternLeft;

    public float lanternPitch, lanternRoll;

    /**
     * Pooled objects are never removed. The used counters mark how many have been handed out since
     * the last clear(), and a reused object keeps its previous field values until the caller sets
     * them.
     */
    private final List<Sample> samplePool = new ArrayList<>();
    private final List<Layer> layerPool = new ArrayList<>();
    private int samplesUsed, layersUsed;

    /**
     * Whether the base pose has been handed to the vanilla model; parts marked in {@link #kept} are exempt.
     */
    public boolean baseOff;

    /**
     * Per-part share handed to the vanilla model by actions.
     */
    public final float[] actionOff = new float[6];

    /**
     * Parts exempt from {@link #baseOff}.
     */
    public final boolean[] kept = new boolean[6];

    /**
     * How much of the given part the vanilla model drives: the action's share, or all of it when the base is handed over and the part
     * isn't kept.
     */
    public float vanillaPart(int part) {
        // Example: with actionOff[part] = 0.4 and baseOff set, an unkept part gives 1 and a kept
        // part gives 0.4. part must be 0 to 5.
        return Math.max(actionOff[part], baseOff && !kept[part] ? 1F : 0F);
    }

    /**
     * Give the base pose to the vanilla model, dropping the base samples and the lean and flight values.
     */
    public void giveBaseToVanilla() {
        baseOff = true;
        // Layers, the look and lantern values and kept are left as they are.
        base.clear();
        leanForward = leanBank = 0;
        flyForward = flyBank = 0;
        Arrays.fill(flyArmBack, 0);
        Arrays.fill(flyArmLeft, 0);
        Arrays.fill(flyLegBack, 0);
        Arrays.fill(flyLegLeft, 0);
    }

    /**
     * Reset {@link #baseOff}, {@link #actionOff} and {@link #kept}.
     */
    public void clearToggles() {
        baseOff = false;
        Arrays.fill(actionOff, 0);
        Arrays.fill(kept, false);
    }

    /**
     * Rewinds both pools without shrinking them, so the next newSample() and newLayer() hand back
     * the first pooled objects again.
     */
    void clear() {
        base.clear();
        layers.clear();
        clearToggles();
        transition = 0;
        samplesUsed = layersUsed = 0;
    }

    Sample newSample() {
        if (samplesUsed == samplePool.size()) {
            samplePool.add(new Sample());
        }
        return samplePool.get(samplesUsed++);
    }

    Layer newLayer() {
        if (layersUsed == layerPool.size()) {
            layerPool.add(new Layer());
        }
        Layer l = layerPool.get(layersUsed++);
        layers.add(l);
        return l;
    }

    @Override
    public String toString() {
        return environment + "/" + state + " " + base + (transition > 0 ? " \u27ff" + transition : "") + " " + layers;
    }

    /**
     * One stamp over the base; its clip, time and phase live in {@link #sample}.
     */
    public static final class Layer {
        /**
         * Owned by this layer rather than drawn from the sample pool, so a reused layer carries
         * its previous sample values.
         */
        public final Sample sample = new Sample();
        /**
         * A state id, or &#64;vanilla_arms.
         */
        public String action;
        /**
         * The slots it takes.
         */
        public String mask;
        public String override;
        public boolean additive;
        public float weight, aim, lower;
        public boolean exclusive;

        @Override
        public String toString() {
            return action + "[" + sample + (additive ? " +" : " =") + mask + " ×" + String.format(Locale.ROOT, "%.2f", weight) + "]";
        }
    }
}
