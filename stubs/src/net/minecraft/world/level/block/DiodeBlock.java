/*
 * Stand-in for Minecraft 1.21.1's DiodeBlock: the base of repeaters and comparators, a 2/16 plate.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class DiodeBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected DiodeBlock() {super(box(0, 0, 0, 16, 2, 16), true, FACING);}
}
