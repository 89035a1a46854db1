/*
 * Stand-in for Minecraft 1.21.1's Block: a block type with its properties, a default state, an
 * outline shape and a collision shape (both in block space), and its tags.
 */
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    /** Tags this block is in */
    public final Set<TagKey<Block>> tags = new HashSet<>();
    private final VoxelShape shape;
    private final boolean collides;
    private final BlockState defaultState;

    /** A block of the given shape, solid to walk on when collides, with these properties (first value as default) */
    public Block(VoxelShape shape, boolean collides, Property<?>... properties) {
        this.shape = shape;
        this.collides = collides;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().get(0));
        defaultState = new BlockState(this, values);
    }

    /** A full solid block */
    public Block() {this(Shapes.block(), true);}

    /** A box given in sixteenths of a block */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.box(x0 / 16, y0 / 16, z0 / 16, x1 / 16, y1 / 16, z1 / 16);
    }

    /** A slab of the given thickness (sixteenths) against one side of the block */
    protected static VoxelShape panel(Direction side, double thick) {
        double t = thick / 16, x0 = 0, y0 = 0, z0 = 0, x1 = 1, y1 = 1, z1 = 1;
        switch (side) {
            case DOWN -> y1 = t;
            case UP -> y0 = 1 - t;
            case NORTH -> z1 = t;
            case SOUTH -> z0 = 1 - t;
            case WEST -> x1 = t;
            case EAST -> x0 = 1 - t;
        }
        return Shapes.box(x0, y0, z0, x1, y1, z1);
    }

    /**
     * A small box fixed to the floor, the ceiling, or the wall behind it (away from facing):
     * halfWidth across the facing, halfLength along it (up and down on a wall), depth out from the
     * surface; all in sixteenths.
     */
    protected static VoxelShape attached(AttachFace face, Direction facing, double halfWidth, double halfLength, double depth) {
        boolean alongX = facing.getAxis() == Direction.Axis.X;
        double hx = alongX ? halfLength : halfWidth, hz = alongX ? halfWidth : halfLength;
        if (face == AttachFace.FLOOR) return box(8 - hx, 0, 8 - hz, 8 + hx, depth, 8 + hz);
        if (face == AttachFace.CEILING) return box(8 - hx, 16 - depth, 8 - hz, 8 + hx, 16, 8 + hz);
        double w = halfWidth, y0 = 8 - halfLength, y1 = 8 + halfLength;
        return switch (facing) {
            case NORTH -> box(8 - w, y0, 16 - depth, 8 + w, y1, 16);
            case SOUTH -> box(8 - w, y0, 0, 8 + w, y1, depth);
            case WEST -> box(16 - depth, y0, 8 - w, 16, y1, 8 + w);
            default -> box(0, y0, 8 - w, depth, y1, 8 + w);
        };
    }

    public final BlockState defaultBlockState() {return defaultState;}

    public boolean isAir() {return false;}

    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {return shape;}

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return collides ? getShape(state, level, pos) : Shapes.empty();
    }

    /** Full solid cubes conduct redstone */
    public boolean isRedstoneConductor(BlockState state, BlockGetter level, BlockPos pos) {
        var boxes = getCollisionShape(state, level, pos).toAabbs();
        return boxes.size() == 1 && boxes.get(0).getXsize() == 1 && boxes.get(0).getYsize() == 1 && boxes.get(0).getZsize() == 1;
    }

    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {return null;}

    @Override public String toString() {return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";}
}
