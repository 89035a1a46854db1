/*
 * Stand-in for Minecraft 1.21.1's ItemStack: one item (no counts or data components).
 */
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {this.item = item;}

    /**
     * Emptiness ignores count here, unlike Minecraft, where a zero count also empties.
     */
    public boolean isEmpty() {return item == null || item == Items.AIR;}

    public Item getItem() {return isEmpty() ? Items.AIR : item;}

    public boolean is(Item other) {return getItem() == other;}

    public boolean is(TagKey<Item> tag) {return getItem().tags.contains(tag);}

    public UseAnim getUseAnimation() {return getItem().getUseAnimation(this);}

    public int getUseDuration(LivingEntity entity) {return getItem().getUseDuration(this, entity);}
}
