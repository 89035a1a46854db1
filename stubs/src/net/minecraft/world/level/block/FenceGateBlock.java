/*
 * Stand-in for Minecraft 1.21.1's FenceGateBlock: a gate across the middle of the block; 1.5 high to collide with
 * when closed, nothing when open.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceGateBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /**
     * This stub has no in_wall or powered property, so its shape never drops beside a wall as
     * Minecraft's does.
     */
    public FenceGateBlock() {super(Shapes.block(), true, FACING, OPEN);}

    private static VoxelShape gate(BlockState state, double height) {
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? box(0, 0, 6, 16, height, 10) : box(6, 0, 0, 10, height, 16);
    }

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {return gate(state, 16);}

    @Override public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(OPEN) ? Shapes.empty() : gate(state, 24);
    }
}
