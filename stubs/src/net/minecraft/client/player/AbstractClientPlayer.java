/*
 * Stand-in for Minecraft 1.21.1's AbstractClientPlayer: a player on the client, with its skin
 * (the default wide skin until the runner sets one).
 */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public PlayerSkin skin = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"),
            null, PlayerSkin.Model.WIDE);
    /** Better Combat's mixin adds this field: its attack animation stack (set by its stand-in) */
    public Object attackAnimation;

    protected AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    public PlayerSkin getSkin() {return skin;}
}
