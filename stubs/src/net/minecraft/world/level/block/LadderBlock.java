/*
 * Stand-in for Minecraft 1.21.1's LadderBlock: a 3/16 ladder on the side away from its facing.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LadderBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Unlike Minecraft's ladder, this stub has no waterlogged property.
     */
    public LadderBlock() {super(Shapes.block(), true, FACING);}

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return panel(state.getValue(FACING).getOpposite(), 3);
    }
}
