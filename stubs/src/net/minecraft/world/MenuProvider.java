/*
 * Stand-in for Minecraft 1.21.1's MenuProvider: something that opens a menu.
 */
package net.minecraft.world;

public interface MenuProvider {}
