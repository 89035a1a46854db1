/*
 * Maps clip ids to clips through an immutable map that set replaces in one volatile write, so a
 * reader sees either the whole old table or the whole new one.
 */
package com.seldania.spapacks.animation;

import java.util.Map;

/**
 * A clip-id-to-clip table: a volatile reference swapped wholesale on reload, bare names
 * mapped into the {@code spa_packs} namespace.
 */
public final class ClipStore<T> {

    /** The namespace a bare clip name resolves into. */
    public static final String NAMESPACE = "spa_packs";

    /** Immutable snapshot swapped wholesale, so a reload never tears a lookup. */
    private volatile Map<String, T> clips = Map.of();

    /** Replaces the whole library (namespace:path → clip). */
    public void set(Map<String, T> loaded) {
        // Map.copyOf yields an immutable map and throws on null keys or values, so later changes
        // to the caller's map never show here.
        clips = Map.copyOf(loaded);
    }

    /**
     * The clip with this id, or null when none was loaded. A bare name gets
     * {@link #NAMESPACE NAMESPACE}, so {@code right_swing} looks up
     * {@code spa_packs:right_swing}.
     */
    public T get(String id) {
        if (id == null) return null;
        return clips.get(id.indexOf(':') < 0 ? NAMESPACE + ":" + id : id);
    }

    /** Number of loaded clips. */
    public int size() {
        return clips.size();
    }
}
