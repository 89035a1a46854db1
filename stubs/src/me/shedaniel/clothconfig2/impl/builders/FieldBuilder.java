/*
 * Stand-in for Cloth Config's FieldBuilder: the shared setters of the entry builders. Each setter
 * writes straight into the entry being built, and build returns it. The screen here draws no reset
 * button and no tooltips, so the default value and the tooltip are kept nowhere.
 */
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.Requirement;

import net.minecraft.network.chat.Component;

public abstract class FieldBuilder<T, A extends AbstractConfigListEntry<T>, SELF extends FieldBuilder<T, A, SELF>> {
    protected final A entry;

    protected FieldBuilder(A entry) {this.entry = entry;}

    @SuppressWarnings("unchecked")
    private SELF self() {return (SELF) this;}

    public SELF setDefaultValue(T value) {return self();}

    public SELF setTooltip(Component... tooltip) {return self();}

    public SELF setSaveConsumer(Consumer<T> saveConsumer) {
        entry.setSaveConsumer(saveConsumer);
        return self();
    }

    public SELF setDisplayRequirement(Requirement requirement) {
        entry.setDisplayRequirement(requirement);
        return self();
    }

    public A build() {return entry;}
}
