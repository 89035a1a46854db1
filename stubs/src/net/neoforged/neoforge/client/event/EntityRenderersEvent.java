/*
 * Stand-in for NeoForge's EntityRenderersEvent, posted on the mod bus. AddLayers hands out the
 * player renderer of each skin model so mods can add layers to them.
 */
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins;

        public AddLayers(Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins) {this.skins = skins;}

        public Set<PlayerSkin.Model> getSkins() {return skins.keySet();}

        public EntityRenderer<? extends Player> getSkin(PlayerSkin.Model skin) {return skins.get(skin);}
    }
}
