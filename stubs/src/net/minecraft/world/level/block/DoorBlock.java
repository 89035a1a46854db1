/*
 * Stand-in for Minecraft 1.21.1's DoorBlock: a two-high door. Closed, its 3/16 panel lies on the side away from
 * its facing; open, on its hinge side.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /**
     * Unlike Minecraft's door, this stub has no powered property, so its states carry only facing,
     * open, hinge and half.
     */
    public DoorBlock() {super(Shapes.block(), true, FACING, OPEN, HINGE, HALF);}

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        Direction side = !state.getValue(OPEN) ? facing.getOpposite()
                : state.getValue(HINGE) == DoorHingeSide.RIGHT ? facing.getClockWise() : facing.getCounterClockWise();
        return panel(side, 3);
    }
}
