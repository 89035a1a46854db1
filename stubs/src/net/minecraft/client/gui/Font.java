/*
 * Stand-in for Minecraft 1.21.1's Font: text measured at 6 units per character.
 */
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {return text.length() * 6;}
}
