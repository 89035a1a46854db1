/*
 * Stand-in for Minecraft 1.21.1's CrossbowItem: loaded over 25 ticks (plus 3), and charged or not.
 */
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem() {super(UseAnim.CROSSBOW, 28);}

    public static boolean isCharged(ItemStack stack) {return stack.charged;}

    public static void setCharged(ItemStack stack, boolean charged) {stack.charged = charged;}
}
