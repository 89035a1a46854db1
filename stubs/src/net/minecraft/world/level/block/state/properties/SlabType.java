/*
 * Stand-in for Minecraft 1.21.1's SlabType: the half a slab fills.
 */
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP, BOTTOM, DOUBLE;

    @Override public String toString() {return name().toLowerCase(java.util.Locale.ROOT);}
}
