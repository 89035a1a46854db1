/*
 * Stand-in for Minecraft 1.21.1's TrapDoorBlock: a 3/16 hatch; closed it lies at the bottom or top of the block
 * (HALF), open it stands on the side away from its facing.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;

    public TrapDoorBlock() {super(Shapes.block(), true, FACING, OPEN, HALF);}

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.getValue(OPEN)) return panel(state.getValue(FACING).getOpposite(), 3);
        return panel(state.getValue(HALF) == Half.TOP ? Direction.UP : Direction.DOWN, 3);
    }
}
