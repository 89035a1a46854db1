/*
 * Stand-in for Minecraft 1.21.1's EnderChestBlock: a chest-sized box.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class EnderChestBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Lacks Minecraft's waterlogged property.
     */
    public EnderChestBlock() {super(box(1, 0, 1, 15, 14, 15), true, FACING);}
}
