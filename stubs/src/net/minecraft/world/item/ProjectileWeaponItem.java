/*
 * Stand-in for Minecraft 1.21.1's ProjectileWeaponItem: bows and crossbows.
 */
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(UseAnim useAnim, int useDuration) {super(useAnim, useDuration);}
}
