/*
 * Stand-in for Minecraft 1.21.1's player Inventory: 36 main slots (0 to 8 the hotbar) and the
 * selected hotbar slot, whose stack is the main hand.
 */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public int selected;

    public ItemStack getSelected() {return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;}
}
