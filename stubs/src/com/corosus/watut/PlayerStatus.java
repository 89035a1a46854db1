/*
 * Stand-in for WATUT's PlayerStatus: the screen a player has open, whether it is idle, and the
 * lerp into a new status over LERP ticks.
 */
package com.corosus.watut;

import net.minecraft.world.entity.player.Player;

public final class PlayerStatus {
    public enum PlayerGuiState {NONE, CHAT_OPEN, INVENTORY, ESCAPE}

    private static final int LERP = 10;
    private final Player player;
    private PlayerGuiState gui = PlayerGuiState.NONE;
    private boolean idle;
    private int changed = Integer.MIN_VALUE / 2;

    PlayerStatus(Player player) {this.player = player;}

    public void set(PlayerGuiState gui, boolean idle) {
        this.gui = gui;
        this.idle = idle;
        changed = player.tickCount;
    }

    float eased() {return Math.min(1.0F, (player.tickCount - changed) / (float) LERP);}

    public boolean isLerping() {return eased() < 1.0F;}

    public PlayerGuiState getPlayerGuiState() {return gui;}

    public boolean isIdle() {return idle;}
}
