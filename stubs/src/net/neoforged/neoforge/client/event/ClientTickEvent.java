/*
 * Stand-in for NeoForge's ClientTickEvent, posted on the game bus at the start of every client
 * tick (Pre).
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {}
}
