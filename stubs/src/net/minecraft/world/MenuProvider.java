/*
 * Stand-in for Minecraft 1.21.1's MenuProvider: something that opens a menu, known by its title.
 */
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface MenuProvider {
    Component getDisplayName();
}
