/*
 * Stand-in for Minecraft 1.21.1's ItemStack: an item and a count (no data components; a crossbow's
 * charge is the one piece of stack data kept).
 */
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    boolean charged;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(Item item) {this(item, 1);}

    public boolean isEmpty() {return item == null || item == Items.AIR || count <= 0;}

    public Item getItem() {return isEmpty() ? Items.AIR : item;}

    public boolean is(Item other) {return getItem() == other;}

    public boolean is(TagKey<Item> tag) {return getItem().tags.contains(tag);}

    public UseAnim getUseAnimation() {return getItem().getUseAnimation(this);}

    public int getUseDuration(LivingEntity entity) {return getItem().getUseDuration(this, entity);}

    public int getCount() {return isEmpty() ? 0 : count;}

    public void setCount(int count) {this.count = count;}

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.charged = charged;
        return c;
    }

    @Override public String toString() {return getCount() + " " + getItem();}
}
