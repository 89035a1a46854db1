/*
 * Stand-in for Cloth Config's config screen. A runner reads it as text lines (categories, then
 * their entries with values, hidden ones marked), sets an entry's value by its shown name, and
 * saves: every entry's save consumer in order, then the saving runnable, then closes back to the
 * screen it was opened over (none: the game).
 */
package me.shedaniel.clothconfig2.gui;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClothConfigScreen extends Screen {
    private final Screen parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    public ClothConfigScreen(Screen parent, Component title, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (ConfigCategory c : categories) {
            out.add("[" + c.getCategoryKey().getString() + "]");
            for (AbstractConfigListEntry<?> e : c.getEntries()) e.list(out, "  ");
        }
        return out;
    }

    /** The top-level entry, in any category, whose name reads as {@code name}, shown ones first. */
    public AbstractConfigListEntry<?> entry(String name) {
        List<AbstractConfigListEntry<?>> all = new ArrayList<>();
        for (ConfigCategory c : categories) all.addAll(c.getEntries());
        return AbstractConfigListEntry.find(all, name);
    }

    public void set(String name, Object value) {entry(name).set(value);}

    public void save() {
        for (ConfigCategory c : categories) for (AbstractConfigListEntry<?> e : c.getEntries()) e.save();
        if (savingRunnable != null) savingRunnable.run();
        Minecraft.getInstance().setScreen(parent);
    }
}
