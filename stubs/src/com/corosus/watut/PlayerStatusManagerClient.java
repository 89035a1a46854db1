/*
 * Stand-in for WATUT's client status manager: each player's status by UUID. Its mixin on the model
 * poses a player with a status (the stand-in poses through PlayerModel.POSERS): arms out as if
 * typing while a screen is open, the head dropped while idle, eased in over the status's lerp.
 */
package com.corosus.watut;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class PlayerStatusManagerClient {
    private final Map<UUID, PlayerStatus> statuses = new HashMap<>();

    PlayerStatusManagerClient() {
        PlayerModel.POSERS.add(this::pose);
    }

    public PlayerStatus getStatus(UUID id) {return statuses.get(id);}

    public PlayerStatus statusOf(Player player) {
        return statuses.computeIfAbsent(player.getUUID(), id -> new PlayerStatus(player));
    }

    private void pose(HumanoidModel<?> model, LivingEntity entity) {
        PlayerStatus s = statuses.get(entity.getUUID());
        if (s == null) return;
        float in = s.eased();
        if (s.getPlayerGuiState() != PlayerStatus.PlayerGuiState.NONE) {
            model.rightArm.xRot += (-0.9F - model.rightArm.xRot) * in;
            model.leftArm.xRot += (-0.9F - model.leftArm.xRot) * in;
        }
        if (s.isIdle()) model.head.xRot += (0.6F - model.head.xRot) * in;
    }
}
