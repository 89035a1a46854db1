/*
 * Backend lookups about clips. resolve turns a requested name into the backend's name or null, and
 * the other methods take that resolved name.
 */
package com.seldania.spapacks.anim.graph;

public interface ClipInfo {
    default String backendId() {
        return "";
    }

    String resolve(String name); // resolved name or null

    double seconds(String resolved); // play length in seconds

    boolean loops(String resolved);

    default boolean holds(String resolved) {
        return false;
    }

    /** Ground stride of the clip in blocks, or 0 for none. */
    default double stride(String resolved) {
        return 0.0;
    }
}
