/*
 * Stand-in for Minecraft 1.21.1's CrossbowItem: loaded over 25 ticks (plus 3); no stack is charged.
 */
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem() {super(UseAnim.CROSSBOW, 28);}

    public static boolean isCharged(ItemStack stack) {return false;}
}
