/*
 * Stand-in for Minecraft 1.21.1's AttachFace: the face a lever or button is fixed to.
 */
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    FLOOR, WALL, CEILING;

    @Override public String toString() {return name().toLowerCase(java.util.Locale.ROOT);}
}
