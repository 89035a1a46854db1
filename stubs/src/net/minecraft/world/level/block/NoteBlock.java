/*
 * Stand-in for Minecraft 1.21.1's NoteBlock: a full block.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class NoteBlock extends Block {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public NoteBlock() {super(Shapes.block(), true, POWERED);}
}
