/*
 * Stand-in for Minecraft 1.21.1's BlockState: a block with one value per property. States are
 * values: setValue gives another state, and equal blocks with equal values are equal.
 */
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    /** A state over values, a map the caller hands over (it is not copied) */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() {return owner;}

    public boolean is(Block block) {return owner == block;}

    public boolean is(TagKey<Block> tag) {return owner.tags.contains(tag);}

    public boolean isAir() {return owner.isAir();}

    public Map<Property<?>, Comparable<?>> getValues() {return values;}

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    /**
     * Each call here builds a new state, and equals compares states by block and values. Minecraft
     * instead looks up one of the block's prebuilt states, so there each state is unique and
     * compared by identity.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(owner, copy);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {return owner.getShape(this, level, pos);}

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {return owner.getCollisionShape(this, level, pos);}

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {return owner.isRedstoneConductor(this, level, pos);}

    public MenuProvider getMenuProvider(Level level, BlockPos pos) {return owner.getMenuProvider(this, level, pos);}

    @Override public boolean equals(Object o) {return o instanceof BlockState s && owner == s.owner && values.equals(s.values);}

    @Override public int hashCode() {return owner.hashCode() * 31 + values.hashCode();}

    @Override public String toString() {
        return owner + (values.isEmpty() ? "" : values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + valueName(e.getKey(), e.getValue())).collect(Collectors.joining(",", "[", "]")));
    }

    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName(property.getValueClass().cast(value));
    }
}
