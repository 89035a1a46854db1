/*
 * Stand-in for Minecraft 1.21.1's EquipmentSlot: the hands and the armour slots.
 */
package net.minecraft.world.entity;

public enum EquipmentSlot {MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD}
