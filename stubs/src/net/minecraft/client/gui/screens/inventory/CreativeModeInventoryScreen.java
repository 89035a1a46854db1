/*
 * Stand-in for Minecraft 1.21.1's CreativeModeInventoryScreen.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class CreativeModeInventoryScreen extends Screen {
    /**
     * Ignores player, which the game's screen builds its menu from.
     */
    public CreativeModeInventoryScreen(LocalPlayer player) {super(Component.empty());}
}
