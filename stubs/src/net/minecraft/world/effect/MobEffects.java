/*
 * Stand-in for Minecraft 1.21.1's MobEffects: effect holders (LivingEntity.effects holds the active ones).
 */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> SPEED = Holder.direct(new MobEffect("speed"));
    public static final Holder<MobEffect> SLOW_FALLING = Holder.direct(new MobEffect("slow_falling"));
    public static final Holder<MobEffect> LEVITATION = Holder.direct(new MobEffect("levitation"));

    private MobEffects() {}
}
