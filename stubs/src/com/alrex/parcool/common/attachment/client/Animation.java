/*
 * Stand-in for ParCool's client Animation attachment: the animator of the action a player is
 * doing (vault, roll, wall run...), for as long as the action lasts.
 */
package com.alrex.parcool.common.attachment.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;

public final class Animation {
    private static final Map<Player, Animation> PLAYERS = new WeakHashMap<>();
    private String animator;

    public static Animation get(Player player) {
        return PLAYERS.computeIfAbsent(player, p -> new Animation());
    }

    public void setAnimator(String action) {animator = action;}

    public void removeAnimator() {animator = null;}

    public boolean hasAnimator() {return animator != null;}
}
