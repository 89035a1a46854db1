/*
 * Stand-in for Cloth Config's MultiElementListEntry: a titled group of entries standing for one
 * object. Saving saves each inner entry, which is how edits reach the object.
 */
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

public class MultiElementListEntry<T> extends AbstractConfigListEntry<T> {
    private final List<AbstractConfigListEntry<?>> entries;

    public MultiElementListEntry(Component categoryName, T object, List<AbstractConfigListEntry<?>> entries,
                                 boolean defaultExpanded) {
        super(categoryName, object);
        this.entries = entries;
    }

    public AbstractConfigListEntry<?> entry(String name) {return find(entries, name);}

    @Override public void save() {
        for (AbstractConfigListEntry<?> e : entries) e.save();
    }

    @Override public void list(List<String> out, String indent) {
        out.add(indent + getFieldName().getString());
        for (AbstractConfigListEntry<?> e : entries) e.list(out, indent + "  ");
    }
}
