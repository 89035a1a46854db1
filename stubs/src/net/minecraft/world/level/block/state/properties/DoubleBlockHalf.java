/*
 * Stand-in for Minecraft 1.21.1's DoubleBlockHalf: a tall block's half (the default, lower, first).
 */
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {LOWER, UPPER}
