/*
 * Stand-in for Cloth Config's BooleanListEntry: an on/off toggle.
 */
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

public class BooleanListEntry extends AbstractConfigListEntry<Boolean> {
    public BooleanListEntry(Component name, boolean value) {super(name, value);}
}
