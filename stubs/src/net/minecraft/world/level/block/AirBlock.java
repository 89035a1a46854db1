/*
 * Stand-in for Minecraft 1.21.1's AirBlock: no shape, no collision.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class AirBlock extends Block {
    public AirBlock() {super(Shapes.empty(), false);}

    @Override public boolean isAir() {return true;}
}
