/*
 * Holds a compiled pack's tables (environments, slot names, per-slot action lists, node state
 * sizes and procedural settings) for the evaluator in this package to read directly. Outside code
 * gets the clip names, the external names and name resolution. resolve() maps a requested clip
 * name to one the backend has: it applies the backend's alias rules once, then follows its
 * fallback rules.
 */
package com.seldania.spapacks.anim.graph;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class AnimGraph {
    final int slotCount;
    final float[] variables;
    final Environment[] environments;
    final int defaultEnvironment;
    final String[] slots;
    final Action[][] actions;
    final int nodeCount;
    final int[] nodeSizes;
    final Procedural procedural;
    private final Map<String, List<String[]>> fallbacks;
    private final Map<String, List<String[]>> aliases;
    private final List<String> clipNames;
    final String[] externalNames;
    final int[] externalSlots;

    AnimGraph(int slotCount, float[] variables, Environment[] environments, int defaultEnvironment,
              String[] slots, Action[][] actions, int nodeCount, int[] nodeSizes,
              Procedural procedural, Map<String, List<String[]>> fallbacks,
              Map<String, List<String[]>> aliases, List<String> clipNames,
              String[] externalNames, int[] externalSlots) {
        this.externalNames = externalNames;
        this.externalSlots = externalSlots;
        this.aliases = aliases;
        this.clipNames = clipNames;
        this.slotCount = slotCount;
        this.variables = variables;
        this.environments = environments;
        this.defaultEnvironment = defaultEnvironment;
        this.slots = slots;
        this.actions = actions;
        this.nodeCount = nodeCount;
        this.nodeSizes = nodeSizes;
        this.procedural = procedural;
        this.fallbacks = fallbacks;
    }

    public List<String> clipNames() {
        return clipNames;
    }

    /** The external {@code x.*} names this pack reads. */
    public List<String> externalNames() {
        // List.of copies the array into an unmodifiable list, so callers cannot change
        // externalNames through it; it throws if any element is null.
        return List.of(externalNames);
    }

    public Procedural procedural() {
        return procedural;
    }

    /**
     * Applies the first matching alias for the backend, then walks the fallback chain (up to 8
     * steps) until {@code exists} accepts a name. {@code @...} refs always resolve.
     */
    public String resolve(String backend, String name, Predicate<String> exists) {
        String current = name;
        // Only the first matching alias applies, and its result is never aliased again; a backend
        // with no rules gets an empty list.
        for (var rule : aliases.getOrDefault(backend, List.of())) {
            if (current != null && matches(rule[0], current)) {
                current = rule[1];
                break;
            }
        }
        // Each step either accepts the current name or replaces it with the first matching
        // fallback target. For example, with fallbacks "walk_*" to "walk" and "walk" to "idle",
        // and only "idle" present, "walk_fast" becomes "walk", then "idle", and is accepted on the
        // third step. The cap of 8 ends cycles such as a to b to a with null.
        for (int depth = 0; depth < 8 && current != null; depth++) {
            if (current.startsWith("@") || exists.test(current)) return current;
            String next = null;
            for (var rule : fallbacks.getOrDefault(backend, List.of())) {
                if (matches(rule[0], current)) {
                    next = rule[1];
                    break;
                }
            }
            current = next;
        }
        return null;
    }

    /**
     * Only the first * acts as a wildcard; any later * stays in the tail and is matched literally.
     */
    static boolean matches(String pattern, String name) {
        int star = pattern.indexOf('*');
        if (star < 0) return pattern.equals(name);
        String head = pattern.substring(0, star);
        String tail = pattern.substring(star + 1);
        // The length check stops head and tail from overlapping: "ab*ba" does not match "aba",
        // although that name starts with "ab" and ends with "ba".
        return name.length() >= head.length() + tail.length()
                && name.startsWith(head) && name.endsWith(tail);
    }
}
