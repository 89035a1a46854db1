/*
 * Holds numeric values by dotted lowercase name, as levels in one map and as queued fires in two
 * sets. A level stays until it is set to zero or cleared. A fire waits in fired until beginFrame
 * moves it into showing, where it reads as 1 for exactly one frame. beginFrame must run once per
 * frame for fires to appear and then expire.
 */
package com.seldania.spapacks.anim.signal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Named values set from outside.
 *
 * <p>Two kinds. A <em>level</em> is set and stays until set again or cleared. A <em>fire</em>
 * reads as {@code 1} for one frame and then goes away.
 */
public final class ExternalVars {

    /**
     * Dot-separated segments of lowercase letters, digits and underscores, with no empty segment,
     * so no leading, trailing or doubled dots.
     */
    private static final Pattern NAME =
            Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_]+)*");

    private final Map<String, Float> values = new HashMap<>();
    private final Set<String> fired = new HashSet<>();
    private final Set<String> showing = new HashSet<>();

    /** Returns the name if it is lowercase words joined by dots, otherwise throws. */
    public static String check(String name) {
        if (name == null || !NAME.matcher(name).matches())
            throw new IllegalArgumentException("external name \"" + name
                    + "\": lowercase words joined by dots, like combat.combo");
        return name;
    }

    /** Sets a level. Zero removes it. */
    public void set(String name, float value) {
        // Storing zero would equal absence anyway, since get returns 0 for a missing name.
        if (value == 0f) values.remove(check(name)); else values.put(check(name), value);
    }

    /** The level, {@code 1} for one frame after a {@link #fire}. */
    public float get(String name) {
        // The name is not checked here, but a name failing check can never be stored, so it reads
        // as 0.
        if (showing.contains(name)) return 1f;
        Float v = values.get(name);
        return v == null ? 0f : v;
    }

    /** Raises it for the next frame only. */
    public void fire(String name) {
        fired.add(check(name));
    }

    /** Drops every value under a namespace, pending fires included. */
    public void clear(String prefix) {
        check(prefix);
        String dotted = prefix + ".";
        // The name itself and everything below it, but not names that merely start with the same letters.
        values.keySet().removeIf(n -> n.equals(prefix) || n.startsWith(dotted));
        // Names already moved into showing stay, so a cleared fire still reads 1 until the next
        // beginFrame.
        fired.removeIf(n -> n.equals(prefix) || n.startsWith(dotted));
    }

    /** Makes the names fired since the last call read as {@code 1} until the next call. */
    public void beginFrame() {
        showing.clear();
        showing.addAll(fired);
        fired.clear();
    }
}
