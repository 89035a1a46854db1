/*
 * Stand-in for Minecraft 1.21.1's PreparableReloadListener: a listener run on each resource
 * reload (the profiler arguments are left out). A runner can pass CompletableFuture::completedFuture
 * as the barrier and Runnable::run as both executors, then join the result.
 */
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, Executor background, Executor game);

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
