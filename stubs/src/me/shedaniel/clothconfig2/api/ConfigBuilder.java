/*
 * Stand-in for Cloth Config's ConfigBuilder: collects the parent screen, title, saving runnable and
 * categories (one per distinct name, in first-use order), and builds the screen.
 */
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigBuilder {
    private Screen parent;
    private Component title;
    private Runnable savingRunnable;
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();

    public static ConfigBuilder create() {return new ConfigBuilder();}

    public ConfigBuilder setParentScreen(Screen parent) {
        this.parent = parent;
        return this;
    }

    public ConfigBuilder setTitle(Component title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    public ConfigEntryBuilder entryBuilder() {return new ConfigEntryBuilder();}

    public ConfigCategory getOrCreateCategory(Component name) {
        return categories.computeIfAbsent(name.getString(), k -> new ConfigCategory(name));
    }

    /**
     * With no categories this stub still builds a screen that lists nothing, whereas Cloth
     * Config's build throws when no category has been created.
     */
    public Screen build() {return new ClothConfigScreen(parent, title, new ArrayList<>(categories.values()), savingRunnable);}
}
