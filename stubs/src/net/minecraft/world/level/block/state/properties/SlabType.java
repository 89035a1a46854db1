/*
 * Stand-in for Minecraft 1.21.1's SlabType: the half a slab fills (the default, bottom, first).
 */
package net.minecraft.world.level.block.state.properties;

public enum SlabType {BOTTOM, TOP, DOUBLE}
