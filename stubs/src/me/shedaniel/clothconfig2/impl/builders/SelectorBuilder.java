/*
 * Stand-in for Cloth Config's SelectorBuilder: builds a choice among fixed values, each shown
 * through the name provider.
 */
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.SelectionListEntry;

import net.minecraft.network.chat.Component;

public class SelectorBuilder<T> extends FieldBuilder<T, SelectionListEntry<T>, SelectorBuilder<T>> {
    public SelectorBuilder(Component name, T[] values, T value) {super(new SelectionListEntry<>(name, values, value));}

    public SelectorBuilder<T> setNameProvider(Function<T, Component> nameProvider) {
        entry.setNameProvider(nameProvider);
        return this;
    }
}
