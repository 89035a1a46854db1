/*
 * Hands out dense integer slots in first-seen order, keeping the name-to-slot map and the
 * slot-to-name list in step so lookups work in both directions. slot() may allocate until freeze()
 * is called, and find() never allocates. Freezing cannot be undone.
 */
package com.seldania.spapacks.animation.cem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Mutable registry that maps every name used by Molang expressions to a slot in one flat
 * {@code float[]} environment, so expressions read state with a plain array index.
 * Call {@link #freeze()} once parsing is done; afterwards an unknown name throws rather than
 * allocating a slot. */
public final class Symbols {
    private final Map<String, Integer> slots = new HashMap<>();
    private final List<String> names = new ArrayList<>();
    private boolean frozen;

    /** The slot for a name, assigning a new one if the name is first seen. Throws once frozen. */
    public int slot(String name) {
        Integer slot = slots.get(name);
        if (slot == null) {
            if (frozen) {
                throw new IllegalStateException("Symbol table is frozen; unknown name " + name);
            }
            // Slots are numbered from 0 in first-seen order, so registering a, b, a yields 0, 1,
            // 0, names.get(1) is b, and size() is 2.
            slot = slots.size();
            slots.put(name, slot);
            names.add(name);
        }
        return slot;
    }

    /** The slot for a name, or {@code -1} if it was never registered (never throws). */
    public int find(String name) {
        Integer slot = slots.get(name);
        return slot == null ? -1 : slot;
    }

    /** The name registered at a slot index. */
    public String nameOf(int slot) {
        // An index that was never assigned throws IndexOutOfBoundsException from the list.
        return names.get(slot);
    }

    /** How many slots exist. */
    public int size() {
        return slots.size();
    }

    /** Stop accepting new names; any unseen name from here on throws. */
    public void freeze() {
        this.frozen = true;
    }
}
