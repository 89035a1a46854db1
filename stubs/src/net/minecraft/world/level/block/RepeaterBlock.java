/*
 * Stand-in for Minecraft 1.21.1's RepeaterBlock: a redstone repeater.
 */
package net.minecraft.world.level.block;

public class RepeaterBlock extends DiodeBlock {}
