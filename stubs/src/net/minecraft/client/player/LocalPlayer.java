/*
 * Stand-in for Minecraft 1.21.1's LocalPlayer: the client's own player, with its movement input.
 * Its view uses this frame's rotation; chat shown to it is kept in chat (overlay messages are not
 * kept).
 */
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    /** Chat lines shown to this player, in order */
    public final List<Component> chat = new ArrayList<>();

    public LocalPlayer(ClientLevel level, String name) {super(level, name);}

    @Override public float getViewYRot(float partialTick) {return isPassenger() ? super.getViewYRot(partialTick) : getYRot();}

    @Override public void displayClientMessage(Component message, boolean overlay) {
        if (!overlay) chat.add(message);
    }
}
