/*
 * Stand-in for Cloth Config's NestedListListEntry: a list whose rows are entries made by the
 * caller's cell factory, from each starting value and with null for a row added later. Its value
 * is the list of the rows' values; saving saves every row first, then hands that list to the save
 * consumer.
 */
package me.shedaniel.clothconfig2.gui.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

public class NestedListListEntry<T, INNER extends AbstractConfigListEntry<T>> extends AbstractConfigListEntry<List<T>> {
    private final List<INNER> rows = new ArrayList<>();
    private final boolean insertInFront;
    private final BiFunction<T, NestedListListEntry<T, INNER>, INNER> createNewCell;

    public NestedListListEntry(Component fieldName, List<T> value, boolean defaultExpanded,
                               Supplier<Optional<Component[]>> tooltipSupplier, Consumer<List<T>> saveConsumer,
                               Supplier<List<T>> defaultValue, Component resetButtonKey, boolean deleteButtonEnabled,
                               boolean insertInFront, BiFunction<T, NestedListListEntry<T, INNER>, INNER> createNewCell) {
        super(fieldName, null);
        this.insertInFront = insertInFront;
        this.createNewCell = createNewCell;
        setSaveConsumer(saveConsumer);
        setValue(value);
    }

    @Override public List<T> getValue() {
        List<T> out = new ArrayList<>();
        for (INNER row : rows) out.add(row.getValue());
        return out;
    }

    /** Replaces the rows with new cells made from {@code value}. */
    @Override public void setValue(List<T> value) {
        rows.clear();
        for (T v : value) rows.add(createNewCell.apply(v, this));
    }

    public List<INNER> getRows() {return rows;}

    /** Adds a row as the add button does, at the front or the end. */
    public INNER addRow() {
        INNER row = createNewCell.apply(null, this);
        rows.add(insertInFront ? 0 : rows.size(), row);
        return row;
    }

    @Override public void save() {
        for (INNER row : rows) row.save();
        super.save();
    }

    @Override public String getValueText() {return rows.size() + " rows";}

    @Override public void list(List<String> out, String indent) {
        super.list(out, indent);
        for (INNER row : rows) row.list(out, indent + "  ");
    }
}
