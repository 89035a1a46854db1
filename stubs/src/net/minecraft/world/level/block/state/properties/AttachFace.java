/*
 * Stand-in for Minecraft 1.21.1's AttachFace: the face a lever or button is fixed to (the default,
 * wall, first).
 */
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {WALL, FLOOR, CEILING}
