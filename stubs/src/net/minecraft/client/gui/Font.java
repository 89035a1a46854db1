/*
 * Stand-in for Minecraft 1.21.1's Font: text measured at 6 units per character, 9 per line.
 */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {return text.length() * 6;}

    public int width(Component text) {return width(text.getString());}
}
