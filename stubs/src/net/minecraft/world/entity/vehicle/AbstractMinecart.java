/*
 * Stand-in for Minecraft 1.21.1's AbstractMinecart, as a plain rideable entity.
 */
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class AbstractMinecart extends Entity {
    public AbstractMinecart(Level level) {super(level, 0.7f);}
}
