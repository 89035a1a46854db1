/*
 * Stand-in for Minecraft 1.21.1's BellBlock: a bell hanging in a floor frame (one plain box).
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class BellBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public BellBlock() {super(box(4, 4, 4, 12, 16, 12), true, FACING);}
}
