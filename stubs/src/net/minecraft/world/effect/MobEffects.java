/*
 * Stand-in for Minecraft 1.21.1's MobEffects: effect holders (LivingEntity.effects holds the active ones).
 */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> SLOW_FALLING = Holder.direct(new MobEffect("slow_falling"));

    private MobEffects() {}
}
