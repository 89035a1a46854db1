/*
 * Stand-in for Minecraft 1.21.1's CraftingTableBlock: a full block that offers the crafting menu.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class CraftingTableBlock extends Block {
    @Override public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return new MenuProvider() {};
    }
}
