/*
 * Stand-in for Cloth Config's TextListEntry: a line of text with no value; it saves nothing.
 */
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

public class TextListEntry extends AbstractConfigListEntry<Object> {
    public TextListEntry(Component text) {super(text, null);}

    @Override public String getValueText() {return null;}
}
