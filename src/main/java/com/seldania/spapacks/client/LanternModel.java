/*
 * Registers a client item property under the spa_packs namespace that reads 1 for every lantern
 * and soul lantern stack.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.platform.Game;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/// Registers the `lantern_animation` item property, always 1, on both
/// lanterns.
public final class LanternModel {
    public static final ResourceLocation ID =
        Game.id("spa_packs", "lantern_animation");

    private LanternModel() {
    }

    static void install() {
        for (Item lantern : new Item[] { Items.LANTERN, Items.SOUL_LANTERN }) {
            // The lambda ignores all four arguments, so the value never depends on stack, world,
            // entity or seed.
            ItemProperties.register(lantern, ID,
                (stack, world, entity, seed) -> 1.0F);
        }
    }
}
