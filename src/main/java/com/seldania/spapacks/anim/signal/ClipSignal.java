/*
 * Nine one-shot clip triggers, each with a lowercase key, which byKey resolves by exact match and
 * returns null for anything unknown.
 */
package com.seldania.spapacks.anim.signal;

import java.util.Locale;

/**
 * A one-shot clip trigger, looked up by its lowercase key.
 */
public enum ClipSignal {
    SWING,
    USE,
    RELEASE,
    HOLD_MAIN,
    HOLD_OFF,
    HOLD_BOTH,
    IDLE_INTRO,
    IDLE_LOOP,
    DRAW;

    public static final int COUNT = values().length;

    /** The lowercase name, as matched by {@link #byKey}. */
    public final String key = name().toLowerCase(Locale.ROOT);

    /** The signal with this key, or {@code null}. */
    public static ClipSignal byKey(String key) {
        // Linear scan where the keys are unique because enum names are, so the first match is the
        // only one.
        for (ClipSignal c : values()) if (c.key.equals(key)) return c;
        return null;
    }
}
