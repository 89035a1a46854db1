/*
 * Stand-in for Minecraft 1.21.1's GuiGraphics: a GUI canvas of a given scaled size that records
 * every fill and string drawn on it, in order, for the runner to print.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public record Fill(int x0, int y0, int x1, int y1, int color) {}

    public record Text(String text, int x, int y, int color) {}

    private final int width, height;
    /** Everything drawn, each a Fill or a Text */
    public final List<Object> drawn = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {return width;}

    public int guiHeight() {return height;}

    public void fill(int x0, int y0, int x1, int y1, int color) {drawn.add(new Fill(x0, y0, x1, y1, color));}

    /** Records the text; returns the x just after it */
    public int drawString(Font font, String text, int x, int y, int color) {
        drawn.add(new Text(text, x, y, color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {return drawString(font, text.getString(), x, y, color);}

    /** The strings drawn, in order */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Object o : drawn) if (o instanceof Text t) out.add(t.text());
        return out;
    }
}
