/*
 * Stand-in for Minecraft 1.21.1's Screen: a titled GUI screen, laid out by init at the GUI size.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;

    protected Screen(Component title) {this.title = title;}

    public Component getTitle() {return title;}

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}

    public void tick() {}

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public void removed() {}

    public void onClose() {minecraft.setScreen(null);}

    @Override public String toString() {return getClass().getSimpleName() + "[" + title.getString() + "]";}
}
