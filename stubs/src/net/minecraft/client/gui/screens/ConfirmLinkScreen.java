/*
 * Stand-in for Minecraft 1.21.1's ConfirmLinkScreen: asks before opening a web link. Links the
 * user accepts are recorded in OPENED instead of opening a browser.
 */
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    /** Links opened so far */
    public static final List<String> OPENED = new ArrayList<>();
    public final String url;
    public final boolean trusted;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"), Component.literal(url),
                Component.translatable("chat.link.open"), Component.translatable("gui.cancel"));
        this.url = url;
        this.trusted = trusted;
    }

    /** Opens the question over the game; yes opens the link; either answer returns to lastScreen */
    public static void confirmLinkNow(Screen lastScreen, String url, boolean trusted) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new ConfirmLinkScreen(accepted -> {
            if (accepted) OPENED.add(url);
            minecraft.setScreen(lastScreen);
        }, url, trusted));
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri, boolean trusted) {confirmLinkNow(lastScreen, uri.toString(), trusted);}

    public static void confirmLinkNow(Screen lastScreen, String url) {confirmLinkNow(lastScreen, url, true);}
}
