/*
 * Stand-in for Cloth Config's TextDescriptionBuilder: builds a line of text with no value.
 */
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.gui.entries.TextListEntry;

import net.minecraft.network.chat.Component;

public class TextDescriptionBuilder extends FieldBuilder<Object, TextListEntry, TextDescriptionBuilder> {
    public TextDescriptionBuilder(Component text) {super(new TextListEntry(text));}
}
