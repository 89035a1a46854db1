/*
 * Stand-in for NeoForge's RegisterClientReloadListenersEvent, posted on the mod bus: keeps the
 * registered reload listeners in order for the runner to call on each resource reload.
 */
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {listeners.add(listener);}

    /** Stand-in only: the listeners registered so far. */
    public List<PreparableReloadListener> getListeners() {return listeners;}
}
