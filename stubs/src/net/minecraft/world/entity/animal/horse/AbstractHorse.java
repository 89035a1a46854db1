/*
 * Stand-in for Minecraft 1.21.1's AbstractHorse, as a plain rideable animal.
 */
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class AbstractHorse extends LivingEntity {
    public AbstractHorse(Level level) {super(level, 1.6f);}
}
