/*
 * Stand-in for Minecraft 1.21.1's SlabBlock: a half block, bottom, top or double.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;

    /**
     * Unlike Minecraft's slab, this stub has no waterlogged property; its states carry only the
     * type.
     */
    public SlabBlock() {super(Shapes.block(), true, TYPE);}

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (state.getValue(TYPE)) {
            case BOTTOM -> box(0, 0, 0, 16, 8, 16);
            case TOP -> box(0, 8, 0, 16, 16, 16);
            case DOUBLE -> Shapes.block();
        };
    }
}
