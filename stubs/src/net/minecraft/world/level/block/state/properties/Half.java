/*
 * Stand-in for Minecraft 1.21.1's Half: the half a trap door or stair sits in.
 */
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM;

    @Override public String toString() {return name().toLowerCase(java.util.Locale.ROOT);}
}
