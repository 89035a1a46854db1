/*
 * Stand-in for Minecraft 1.21.1's ButtonBlock: a button on a floor, wall or ceiling; it has no collision.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ButtonBlock extends Block {
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * This stub's button has no powered property, so its shape never thins when pressed, as
     * Minecraft's does.
     */
    public ButtonBlock() {super(Shapes.block(), false, FACE, FACING);}

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return attached(state.getValue(FACE), state.getValue(FACING), 3, 2, 2);
    }
}
