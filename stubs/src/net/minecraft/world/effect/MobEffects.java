/*
 * Stand-in for Minecraft 1.21.1's MobEffects: effect holders (no entity has an effect here).
 */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> SLOW_FALLING = new Holder<>() {};

    private MobEffects() {}
}
