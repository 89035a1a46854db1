/*
 * Stand-in for Minecraft 1.21.1's ConfirmLinkScreen: asks before opening a web link. No browser
 * is opened; either answer returns to the screen before.
 */
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"), Component.literal(url),
                Component.translatable("chat.link.open"), Component.translatable("gui.cancel"));
    }

    /** Opens the question over the game; either answer returns to lastScreen */
    public static void confirmLinkNow(Screen lastScreen, URI uri, boolean trusted) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new ConfirmLinkScreen(accepted -> minecraft.setScreen(lastScreen), uri.toString(), trusted));
    }
}
