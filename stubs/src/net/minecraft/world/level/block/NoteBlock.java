/*
 * Stand-in for Minecraft 1.21.1's NoteBlock: a full block.
 */
package net.minecraft.world.level.block;

public class NoteBlock extends Block {}
