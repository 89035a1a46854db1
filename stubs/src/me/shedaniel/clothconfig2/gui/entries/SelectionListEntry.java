/*
 * Stand-in for Cloth Config's SelectionListEntry: one of a fixed array of values, shown through
 * its name provider. set takes a value's shown name.
 */
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

public class SelectionListEntry<T> extends AbstractConfigListEntry<T> {
    private final T[] values;
    private Function<T, Component> nameProvider = v -> Component.literal(String.valueOf(v));

    public SelectionListEntry(Component name, T[] values, T value) {
        super(name, value);
        this.values = values;
    }

    public void setNameProvider(Function<T, Component> nameProvider) {this.nameProvider = nameProvider;}

    @Override public String getValueText() {return nameProvider.apply(getValue()).getString();}

    @Override public void set(Object value) {
        for (T v : values) {
            if (nameProvider.apply(v).getString().equals(value)) {
                setValue(v);
                return;
            }
        }
        throw new IllegalArgumentException(value + " is not a choice of " + getFieldName().getString());
    }
}
