/*
 * Stand-in for Minecraft 1.21.1's ArmorItem: an armour piece for one slot.
 */
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Type type) {}

    public enum Type {HELMET, CHESTPLATE, LEGGINGS, BOOTS}
}
