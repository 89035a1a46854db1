/*
 * Stand-in for Minecraft 1.21.1's TagKey: a tag's id. Membership is kept on the tagged value
 * (see Item.tags).
 */
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceLocation location) {return new TagKey<>(location);}
}
