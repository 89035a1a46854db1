/*
 * Stand-in for Cloth Config's ConfigEntryBuilder: starts the builder of each kind of entry.
 */
package me.shedaniel.clothconfig2.api;

import me.shedaniel.clothconfig2.impl.builders.BooleanToggleBuilder;
import me.shedaniel.clothconfig2.impl.builders.SelectorBuilder;
import me.shedaniel.clothconfig2.impl.builders.StringFieldBuilder;
import me.shedaniel.clothconfig2.impl.builders.TextDescriptionBuilder;

import net.minecraft.network.chat.Component;

public class ConfigEntryBuilder {
    public BooleanToggleBuilder startBooleanToggle(Component name, boolean value) {return new BooleanToggleBuilder(name, value);}

    public TextDescriptionBuilder startTextDescription(Component text) {return new TextDescriptionBuilder(text);}

    public StringFieldBuilder startStrField(Component name, String value) {return new StringFieldBuilder(name, value);}

    public <T> SelectorBuilder<T> startSelector(Component name, T[] selections, T value) {
        return new SelectorBuilder<>(name, selections, value);
    }

    /**
     * Always the default key here, unlike Cloth Config, which returns the key last set with
     * setResetButtonKey.
     */
    public Component getResetButtonKey() {return Component.translatable("text.cloth-config.reset_value");}
}
