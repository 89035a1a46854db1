/*
 * Stand-in for Cloth Config's AbstractConfigListEntry: one line of a config screen, holding its
 * name, current value, display requirement and save consumer. save hands the current value to the
 * save consumer; list writes the entry as text lines for a runner.
 */
package me.shedaniel.clothconfig2.api;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public abstract class AbstractConfigListEntry<T> implements ValueHolder<T> {
    private final Component fieldName;
    private T value;
    private Consumer<T> saveConsumer;
    private Requirement displayRequirement;

    protected AbstractConfigListEntry(Component fieldName, T value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public Component getFieldName() {return fieldName;}

    @Override public T getValue() {return value;}

    public void setValue(T value) {this.value = value;}

    /** Sets the value from an object the runner holds; subclasses may convert it. */
    @SuppressWarnings("unchecked")
    public void set(Object value) {setValue((T) value);}

    public void setSaveConsumer(Consumer<T> saveConsumer) {this.saveConsumer = saveConsumer;}

    public void setDisplayRequirement(Requirement displayRequirement) {this.displayRequirement = displayRequirement;}

    public boolean isDisplayed() {return displayRequirement == null || displayRequirement.check();}

    public void save() {
        if (saveConsumer != null) saveConsumer.accept(getValue());
    }

    /** The value as the screen shows it, or null for an entry that shows none. */
    public String getValueText() {return String.valueOf(getValue());}

    /** Adds this entry's line: "(hidden) " when its requirement fails, then "name = value" (or just "name"). */
    public void list(List<String> out, String indent) {
        String value = getValueText();
        out.add(indent + (isDisplayed() ? "" : "(hidden) ") + fieldName.getString() + (value == null ? "" : " = " + value));
    }

    /** The entry whose name reads as {@code name}: the first shown one, else the first hidden one. */
    public static AbstractConfigListEntry<?> find(List<? extends AbstractConfigListEntry<?>> entries, String name) {
        AbstractConfigListEntry<?> hidden = null;
        for (AbstractConfigListEntry<?> e : entries) {
            if (!e.getFieldName().getString().equals(name)) continue;
            if (e.isDisplayed()) return e;
            if (hidden == null) hidden = e;
        }
        if (hidden == null) throw new IllegalArgumentException("no config entry named " + name);
        return hidden;
    }
}
