/*
 * Keeps the loaded vanilla clips in one static ClipStore; set replaces the contents wholesale,
 * while get and size read them by id and count.
 */
package com.seldania.spapacks.animation.vanilla;

import com.seldania.spapacks.animation.ClipStore;

import java.util.Map;

/**
 * The loaded vanilla-mode clips, looked up by id.
 */
public final class VanillaClipLibrary {

    private static final ClipStore<VanillaClip> CLIPS = new ClipStore<>();

    private VanillaClipLibrary() {
    }

    public static void set(Map<String, VanillaClip> loaded) {
        CLIPS.set(loaded);
    }

    public static VanillaClip get(String id) {
        return CLIPS.get(id);
    }

    public static int size() {
        return CLIPS.size();
    }
}
