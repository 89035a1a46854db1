/*
 * Stand-in for Minecraft 1.21.1's ItemTags: the tool tags the mod sorts swings by.
 */
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> SWORDS = bind("swords");
    public static final TagKey<Item> PICKAXES = bind("pickaxes");
    public static final TagKey<Item> AXES = bind("axes");
    public static final TagKey<Item> SHOVELS = bind("shovels");
    public static final TagKey<Item> HOES = bind("hoes");

    private ItemTags() {}

    private static TagKey<Item> bind(String name) {return TagKey.create(ResourceLocation.withDefaultNamespace(name));}
}
