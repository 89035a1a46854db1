/*
 * Stand-in for Minecraft 1.21.1's ConfirmScreen: a question with a yes and a no button. A runner
 * reads the texts and presses a button with the callback (true for yes).
 */
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    public final BooleanConsumer callback;
    public final Component message;
    public final Component yesButton, noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }
}
