/*
 * Stand-in for Minecraft 1.21.1's Half: the half a trap door or stair sits in (the default, bottom, first).
 */
package net.minecraft.world.level.block.state.properties;

public enum Half {BOTTOM, TOP}
