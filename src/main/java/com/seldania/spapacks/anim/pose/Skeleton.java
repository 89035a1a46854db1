/*
 * Describes a fixed set of named bones: which bone mirrors which, whether poses carry scale, and
 * named per-bone weight arrays in the form Poses.blend and Poses.add take as their mask. A Builder
 * collects names, pairs and regions. build adds a default "full" region and precomputes each
 * region's mirrored weights.
 */
package com.seldania.spapacks.anim.pose;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Bone layout, mirror map and optional per-bone region weights. */
public final class Skeleton {
    private final String[] names;
    private final int[] mirror;
    private boolean scaled;
    private final Map<String, float[]> regions = new HashMap<>();
    private final Map<String, float[]> mirroredRegions = new HashMap<>();

    private Skeleton(String[] names, int[] mirror) {
        this.names = names;
        this.mirror = mirror;
    }

    public int bones() {
        return names.length;
    }

    public String name(int bone) {
        return names[bone];
    }

    /**
     * Linear search that returns -1 for an unknown name.
     */
    public int index(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return i;
        }
        return -1;
    }

    public boolean scaled() {
        return scaled;
    }

    /**
     * Unpaired bones map to themselves.
     */
    public int mirror(int bone) {
        return mirror[bone];
    }

    /**
     * A null name returns null, which blend and add treat as no mask. Unknown names also return
     * null.
     */
    public float[] region(String name) {
        return name == null ? null : regions.get(name);
    }

    public float[] region(String name, boolean mirrored) {
        return name == null ? null : (mirrored ? mirroredRegions : regions).get(name);
    }

    public float[][] newPose() {
        return Poses.create(names.length, scaled);
    }

    public static Builder builder(String... names) {
        return new Builder(names);
    }

    public static final class Builder {
        private final String[] names;
        private final int[] mirror;
        private final Map<String, float[]> regions = new HashMap<>();
        private boolean scaled;

        private Builder(String[] names) {
            // Names are cloned so later changes to the caller's array do not reach the skeleton.
            // mirror starts as the identity map.
            this.names = names.clone();
            this.mirror = new int[names.length];
            for (int i = 0; i < names.length; i++) mirror[i] = i;
        }

        public Builder scaled() {
            scaled = true;
            return this;
        }

        /**
         * Links the two bones both ways. An unknown name throws IllegalArgumentException.
         */
        public Builder pair(String a, String b) {
            int i = find(a), j = find(b);
            mirror[i] = j;
            mirror[j] = i;
            return this;
        }

        /** Region entries accept either {@code bone} or {@code bone:weight}. */
        public Builder region(String name, String... bones) {
            // Bones not listed keep weight 0. A weight after the colon goes through
            // Float.parseFloat, so "spine:0.5" gives 0.5 and a malformed number throws
            // NumberFormatException. Reusing a region name replaces the earlier region.
            float[] w = new float[names.length];
            for (String spec : bones) {
                int colon = spec.indexOf(':');
                String bone = colon < 0 ? spec : spec.substring(0, colon);
                w[find(bone)] = colon < 0 ? 1F : Float.parseFloat(spec.substring(colon + 1));
            }
            regions.put(name, w);
            return this;
        }

        public Skeleton build() {
            Skeleton s = new Skeleton(names, mirror);
            s.scaled = scaled;
            s.regions.putAll(regions);
            float[] all = new float[names.length];
            Arrays.fill(all, 1F);
            // "full" (all ones) is added only when no region of that name was given.
            s.regions.putIfAbsent("full", all);
            for (Map.Entry<String, float[]> e : s.regions.entrySet()) {
                float[] w = e.getValue();
                float[] m = new float[w.length];
                // The mirrored weight for bone i is its partner's weight. Example: with L paired
                // to R, a region weighting L at 0.5 mirrors to R at 0.5.
                for (int i = 0; i < w.length; i++) m[i] = w[mirror[i]];
                s.mirroredRegions.put(e.getKey(), m);
            }
            return s;
        }

        private int find(String name) {
            for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return i;
            throw new IllegalArgumentException("No bone " + name);
        }
    }
}
