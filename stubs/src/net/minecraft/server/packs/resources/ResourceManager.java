/*
 * Stand-in for Minecraft 1.21.1's ResourceManager (with ResourceProvider folded in): resources
 * of all enabled packs by id. Stacks list packs from lowest to highest priority; a single
 * resource is the highest pack's.
 */
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    List<Resource> getResourceStack(ResourceLocation id);

    /** Every file under assets/NAMESPACE/path whose id passes the filter, all packs' copies */
    Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);

    default InputStream open(ResourceLocation id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
