/*
 * Stand-in for Minecraft 1.21.1's RemotePlayer: another player seen by this client.
 */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, String name) {super(level, name);}
}
