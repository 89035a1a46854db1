/*
 * Stand-in for Minecraft 1.21.1's ResourceManagerReloadListener: a reload listener that does all
 * its work on the game executor with the new manager.
 */
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, Executor background, Executor game) {
        return barrier.wait(Boolean.TRUE).thenRunAsync(() -> onResourceManagerReload(manager), game);
    }
}
