/*
 * Stand-in for Better Combat's AttackAnimationStack, which its mixin keeps on each client player
 * (AbstractClientPlayer.attackAnimation): the attack animation playing, counted in the player's
 * ticks from its start, active until its length is reached.
 */
package net.bettercombat.client.animation;

import net.minecraft.client.player.AbstractClientPlayer;

public final class AttackAnimationStack {
    /** One attack animation, as long as its length in ticks */
    public record Attack(String name, int length) {}

    private final AbstractClientPlayer player;
    private Attack attack;
    private int start;

    private AttackAnimationStack(AbstractClientPlayer player) {this.player = player;}

    public static AttackAnimationStack of(AbstractClientPlayer player) {
        if (player.attackAnimation instanceof AttackAnimationStack stack) return stack;
        AttackAnimationStack made = new AttackAnimationStack(player);
        player.attackAnimation = made;
        return made;
    }

    public void play(Attack next) {
        attack = next;
        start = player.tickCount;
    }

    public boolean isActive() {return attack != null && getAnimationTicks() < attack.length();}

    public float getAnimationTicks() {return player.tickCount - start;}

    public Attack getCurrentAnimationInstance() {return isActive() ? attack : null;}
}
