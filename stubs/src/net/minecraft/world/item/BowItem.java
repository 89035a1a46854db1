/*
 * Stand-in for Minecraft 1.21.1's BowItem: drawn for as long as it is used.
 */
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem() {super(UseAnim.BOW, 72000);}
}
