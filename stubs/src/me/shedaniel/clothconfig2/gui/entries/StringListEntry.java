/*
 * Stand-in for Cloth Config's StringListEntry: a text field.
 */
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

public class StringListEntry extends AbstractConfigListEntry<String> {
    public StringListEntry(Component name, String value) {super(name, value);}
}
