/*
 * Stand-in for Cloth Config's BooleanToggleBuilder: builds an on/off toggle.
 */
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;

import net.minecraft.network.chat.Component;

public class BooleanToggleBuilder extends FieldBuilder<Boolean, BooleanListEntry, BooleanToggleBuilder> {
    public BooleanToggleBuilder(Component name, boolean value) {super(new BooleanListEntry(name, value));}
}
