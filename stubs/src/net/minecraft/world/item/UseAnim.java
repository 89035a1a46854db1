/*
 * Stand-in for Minecraft 1.21.1's UseAnim: how a body shows an item being used.
 */
package net.minecraft.world.item;

public enum UseAnim {NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH}
