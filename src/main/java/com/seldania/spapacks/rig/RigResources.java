/*
 * Opens a rig asset from the classpath as a UTF-8 reader, failing with a NullPointerException
 * naming the resource when it is absent; callers must close the reader.
 */
package com.seldania.spapacks.rig;

final class RigResources {
    private RigResources() { }

    static java.io.Reader open(String name) {
        var stream = java.util.Objects.requireNonNull(
                RigResources.class.getResourceAsStream("/assets/spa_packs/rig/" + name),
                "Missing resource " + name);
        return new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8);
    }
}
