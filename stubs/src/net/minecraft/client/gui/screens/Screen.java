/*
 * Stand-in for Minecraft 1.21.1's Screen: a titled GUI screen.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(Component title) {this.title = title;}

    @Override public String toString() {return getClass().getSimpleName() + "[" + title.getString() + "]";}
}
