/*
 * Stand-in for Cloth Config's StringFieldBuilder: builds a text field.
 */
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.gui.entries.StringListEntry;

import net.minecraft.network.chat.Component;

public class StringFieldBuilder extends FieldBuilder<String, StringListEntry, StringFieldBuilder> {
    public StringFieldBuilder(Component name, String value) {super(new StringListEntry(name, value));}
}
