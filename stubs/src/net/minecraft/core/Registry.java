/*
 * Stand-in for Minecraft 1.21.1's built-in registries: ids to values both ways; an unknown id or
 * value gives the default entry when one is named.
 */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final ResourceLocation defaultId;

    public Registry(ResourceLocation defaultId) {this.defaultId = defaultId;}

    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public T get(ResourceLocation id) {
        T v = byId.get(id);
        return v != null || defaultId == null ? v : byId.get(defaultId);
    }
}
