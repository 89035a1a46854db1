/*
 * Holds four static registries. The shared code fills them through the public on* methods, and the
 * loader entry reads them through the package-private tick, hud and make methods and the RELOADS
 * list. Tick, hud and layer calls catch any Throwable and report it to SafeMode.fail with a label,
 * so the remaining listeners still run. Reload listeners are wrapped in SafeMode.run instead.
 * Listeners run in registration order. Adding to an ArrayList while its event iterates it throws
 * ConcurrentModificationException, so registration has to finish before those events fire.
 */
package com.seldania.spapacks.platform;

import com.seldania.spapacks.client.SafeMode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The loader hooks the shared code registers through; each listener runs
 * guarded by SafeMode.
 */
public final class Platform {
    /** A registered resource-reload listener */
    public record Reload(ResourceLocation id, Consumer<ResourceManager> listener) {}
    /**
     * The drawing surface a hud listener draws on
     */
    public interface Canvas {
        int width();
        int height();
        /**
         * fill takes corner coordinates from x0,y0 to x1,y1 and a packed ARGB color, forwarded
         * unchanged to GuiGraphics.fill.
         */
        void fill(int x0, int y0, int x1, int y1, int color);
        void text(Font font, String text, int x, int y, int color);
    }

    /**
     * A hud listener, drawn each frame on a Canvas wrapping the GuiGraphics.
     */
    public interface Hud {void draw(Canvas canvas, float partialTick);}

    /**
     * A player render layer factory, called once per player renderer.
     */
    public interface PlayerLayer {
        RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> create(PlayerRenderer renderer);
    }

    /**
     * Lists keep registration order. They are package-private so NeoForgeEntry can iterate RELOADS
     * and PLAYER_LAYERS directly.
     */
    static final List<Consumer<Minecraft>> TICKS = new ArrayList<>();
    static final List<Reload> RELOADS = new ArrayList<>();
    static final List<Hud> HUDS = new ArrayList<>();
    static final List<PlayerLayer> PLAYER_LAYERS = new ArrayList<>();

    private Platform() {}

    public static void onClientTick(Consumer<Minecraft> listener) {TICKS.add(listener);}

    public static void onResourceReload(ResourceLocation id, Consumer<ResourceManager> listener) {
        // The listener is wrapped when it is registered, so the stored consumer already runs it
        // through SafeMode.run. The label is "resource reload " followed by the id.
        RELOADS.add(new Reload(id, m -> SafeMode.run("resource reload " + id, () -> listener.accept(m))));
    }

    public static void onHud(Hud listener) {HUDS.add(listener);}

    public static void onPlayerLayer(PlayerLayer layer) {PLAYER_LAYERS.add(layer);}

    static void tick(Minecraft client) {
        for (Consumer<Minecraft> t : TICKS) {
            // Each tick listener has its own try, so one that throws is reported and the next
            // still runs in the same tick.
            try {
                t.accept(client);
            } catch (Throwable e) {
                SafeMode.fail("client tick", e);
            }
        }
        /* safe mode ticks after the listeners, outside their guard */
        SafeMode.tick(client);
    }

    /**
     * Returns the factory's layer, or null after reporting to SafeMode.fail when the factory
     * throws. Callers must skip a null rather than add it.
     */
    static RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> make(PlayerLayer layer, PlayerRenderer renderer) {
        try {
            return layer.create(renderer);
        } catch (Throwable e) {
            SafeMode.fail("player layer", e);
            return null;
        }
    }

    /**
     * Extracts the partial tick from the DeltaTracker with true, the same call Game.partialTick
     * makes, then continues as the float overload.
     */
    static void hud(GuiGraphics graphics, DeltaTracker delta) {hud(graphics, delta.getGameTimeDeltaPartialTick(true));}

    static void hud(GuiGraphics graphics, float partialTick) {
        // A new anonymous Canvas is built each frame and forwards every call to that frame's
        // GuiGraphics. width and height are the scaled GUI size, not the window's pixel size.
        hud(new Canvas() {
            @Override public int width() {return graphics.guiWidth();}
            @Override public int height() {return graphics.guiHeight();}
            @Override public void fill(int x0, int y0, int x1, int y1, int color) {graphics.fill(x0, y0, x1, y1, color);}
            @Override public void text(Font font, String text, int x, int y, int color) {graphics.drawString(font, text, x, y, color);}
        }, partialTick);
    }

    /**
     * Private, so outside callers must pass a GuiGraphics. Each Hud runs in its own try, so one
     * failing listener leaves the others drawn.
     */
    private static void hud(Canvas canvas, float partialTick) {
        for (Hud h : HUDS) {
            try {
                h.draw(canvas, partialTick);
            } catch (Throwable e) {
                SafeMode.fail("hud", e);
            }
        }
    }

    /**
     * ModList.get() holds the loader's loaded mods; the check matches by mod id.
     */
    public static boolean isModLoaded(String id) {return ModList.get().isLoaded(id);}

    /**
     * FMLPaths.CONFIGDIR resolves to the game's config directory.
     */
    public static Path configDir() {return FMLPaths.CONFIGDIR.get();}

    public static String clothConfigId() {return "cloth_config";}
}
