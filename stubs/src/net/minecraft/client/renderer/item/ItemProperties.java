/*
 * Stand-in for Minecraft 1.21.1's ItemProperties: item model properties registered per item and
 * name, looked up for a stack.
 */
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ClampedItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
        return property;
    }

    /** The property registered for the stack's item under that name, or null. */
    public static ClampedItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        Map<ResourceLocation, ClampedItemPropertyFunction> forItem = PROPERTIES.get(stack.getItem());
        return forItem == null ? null : forItem.get(name);
    }
}
