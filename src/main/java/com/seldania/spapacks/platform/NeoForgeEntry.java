/*
 * Client-only NeoForge entry point. The constructor runs SpaPacks.init() first, then wires game
 * events to the lists in Platform. Client ticks and GUI renders forward to Platform's tick and
 * hud, resource reloads to the RELOADS entries, and the AddLayers event builds each registered
 * PlayerLayer for every player renderer. The lists are read only inside these listeners, when
 * their events fire, so registrations made during init() are in place before they are read.
 */
package com.seldania.spapacks.platform;

import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.client.ConfigScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "spa_packs", dist = Dist.CLIENT)
public final class NeoForgeEntry {
    public NeoForgeEntry(IEventBus modBus, ModContainer container) {
        SpaPacks.init();

        // Pre fires at the start of every client tick. The Minecraft instance is fetched on each
        // call rather than captured.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> Platform.tick(Minecraft.getInstance()));

        modBus.addListener((RegisterClientReloadListenersEvent e) -> {
            for (Platform.Reload r : Platform.RELOADS) {
                // Each Platform.Reload becomes its own listener. The cast turns the lambda into
                // ResourceManagerReloadListener, whose single reload method receives the manager
                // and passes it to the stored consumer.
                e.registerReloadListener((ResourceManagerReloadListener) m -> r.listener().accept(m));
            }
        });

        // Post fires after the vanilla GUI has drawn each frame, so hud listeners draw on top.
        // Platform.hud has overloads for a DeltaTracker and for a float, and the one matching
        // getPartialTick's type is chosen.
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) -> Platform.hud(e.getGuiGraphics(), e.getPartialTick()));

        /* adds the registered player layers to every player skin renderer */
        modBus.addListener((EntityRenderersEvent.AddLayers e) -> {
            // getSkins lists each player skin model, and each has its own renderer. Every layer
            // factory therefore runs once per model, and each renderer gets its own layer
            // instance.
            for (PlayerSkin.Model skin : e.getSkins()) {
                EntityRenderer<? extends Player> renderer = e.getSkin(skin);
                if (renderer instanceof PlayerRenderer playerRenderer) {
                    for (Platform.PlayerLayer layer : Platform.PLAYER_LAYERS) {
                        RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> made =
                                Platform.make(layer, playerRenderer);
                        // A renderer that is not a PlayerRenderer is skipped. A factory that
                        // throws makes Platform.make return null, and nothing is added to that
                        // renderer.
                        if (made != null) playerRenderer.addLayer(made);
                    }
                }
            }
        });

        // The config screen factory is registered only when the mod with id clothConfigId() is
        // loaded; otherwise the mod offers no config screen. The factory ignores the mod argument
        // and builds the screen over parent.
        if (Platform.isModLoaded(Platform.clothConfigId())) {
            /* the config screen needs Cloth Config */
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (mod, parent) -> ConfigScreen.create(parent));
        }
    }
}
