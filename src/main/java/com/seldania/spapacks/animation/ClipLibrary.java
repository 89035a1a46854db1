/*
 * Gives the program one shared table of parsed clips; every method forwards to a single static
 * ClipStore, so id resolution and reload swapping follow its rules.
 */
package com.seldania.spapacks.animation;

import java.util.Map;

/** The clips the loaded packs carry, keyed by clip id, replaced wholesale on reload. */
public final class ClipLibrary {

    private static final ClipStore<Clip> CLIPS = new ClipStore<>();

    private ClipLibrary() {}

    /** Replaces the library with a freshly parsed set of clips (namespace:path → clip). */
    public static void set(Map<String, Clip> loaded) {
        CLIPS.set(loaded);
    }

    /**
     * The clip with this id, or null when none was loaded. A bare name gets the
     * {@code spa_packs:} namespace.
     */
    public static Clip get(String id) {
        return CLIPS.get(id);
    }

    /**
     * Counts the clips in the current snapshot.
     */
    public static int size() {
        return CLIPS.size();
    }
}
