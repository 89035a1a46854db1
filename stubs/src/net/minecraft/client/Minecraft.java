/*
 * Stand-in for Minecraft 1.21.1's Minecraft client: the singleton a runner creates (the last one
 * constructed is the instance) and whose public state it sets: player, level, screen, hit result,
 * partial tick (timer), debug screen, and the action reloadResourcePacks runs.
 */
package net.minecraft.client;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public Font font = new Font();
    public final Options options = new Options();
    public GameRenderer gameRenderer = new GameRenderer();
    private final TextureManager textureManager = new TextureManager();
    public EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public ResourceManager resourceManager;
    public final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    /** Scaled GUI size the HUD is laid out in */
    public int guiWidth = 427, guiHeight = 240;
    /** What reloadResourcePacks does; the runner sets it to rerun the reload listeners */
    public Runnable reloadAction = () -> {};
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Thread gameThread = Thread.currentThread();

    public Minecraft() {instance = this;}

    public static Minecraft getInstance() {return instance;}

    public boolean isSameThread() {return Thread.currentThread() == gameThread;}

    /** Opens the new screen in place of the open one */
    public void setScreen(Screen next) {screen = next;}

    public DeltaTracker getTimer() {return timer;}

    public DebugScreenOverlay getDebugOverlay() {return debugOverlay;}

    public Entity getCameraEntity() {return player;}

    public boolean isPaused() {return false;}

    public CompletableFuture<Void> reloadResourcePacks() {
        reloadAction.run();
        return CompletableFuture.completedFuture(null);
    }

    public TextureManager getTextureManager() {return textureManager;}

    public ResourceManager getResourceManager() {return resourceManager;}

    public EntityRenderDispatcher getEntityRenderDispatcher() {return entityRenderDispatcher;}
}
