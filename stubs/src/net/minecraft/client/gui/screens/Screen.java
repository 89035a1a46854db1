/*
 * Stand-in for Minecraft 1.21.1's Screen: a titled GUI screen, given the game when opened.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;

    protected Screen(Component title) {this.title = title;}

    public final void init(Minecraft minecraft) {this.minecraft = minecraft;}

    public void onClose() {minecraft.setScreen(null);}

    @Override public String toString() {return getClass().getSimpleName() + "[" + title.getString() + "]";}
}
