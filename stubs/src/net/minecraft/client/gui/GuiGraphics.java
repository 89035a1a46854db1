/*
 * Stand-in for Minecraft 1.21.1's GuiGraphics: a GUI canvas of a given scaled size that records
 * the strings drawn on it, in order, for the runner to print (fills are not kept).
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    private final int width, height;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {return width;}

    public int guiHeight() {return height;}

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    /** Records the text; returns the x just after it */
    public int drawString(Font font, String text, int x, int y, int color) {
        texts.add(text);
        return x + font.width(text);
    }

    /** The strings drawn, in order */
    public List<String> texts() {return texts;}
}
