/*
 * Stand-in for Minecraft 1.21.1's IoSupplier: opens something, possibly failing with IOException.
 */
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
