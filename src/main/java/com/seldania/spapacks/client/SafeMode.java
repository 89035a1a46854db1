/*
 * Turns the mod off for the rest of the session on its first recorded throw, so players draw as
 * vanilla. The mod logs that throw once and tells the player once in chat on a later tick. fail
 * and run record throws, off is checked by draw and pose paths, and tick delivers the message once
 * a player exists.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.platform.Game;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * When something on this mod's path throws, the mod turns itself off —
 * players are drawn as vanilla — and the player is told once in chat.
 *
 * <p>"Off" is a volatile flag, not a config switch: it lasts until the game
 * restarts.</p>
 */
public final class SafeMode {

    /**
     * volatile so that a switch made on one thread is seen by off() on any other.
     */
    private static volatile boolean off;

    /** Where the first throw happened, for the chat line. */
    private static String where;

    /**
     * Set before the chat call, so the message is sent at most once even if sending it throws.
     */
    private static boolean told;

    private SafeMode() {}

    /** Whether the mod has turned itself off. */
    public static boolean off() {
        return off;
    }

    /**
     * Logs a throw and switches the mod off. Only the first throw is logged.
     */
    public static void fail(String where, Throwable error) {
        // OutOfMemoryError is rethrown before anything else, even when the mod is already off.
        if (error instanceof OutOfMemoryError oom) {
            // Out of memory is not recoverable; let it propagate.
            throw oom;
        }
        // Later throws return here without logging and without replacing where.
        if (SafeMode.off) {
            return;
        }
        SafeMode.off = true;
        // Kept for the chat message that tick sends later.
        SafeMode.where = where;
        SpaPacks.LOGGER.error("SmoothPlayerAnimations failed in {} and turned itself off until the game restarts; players are drawn as vanilla. Please report this log: https://bugs.example/SmoothPlayerAnimations/issues", where, error);
        // A throw while ending the bend is swallowed so that fail itself never throws, apart from
        // OutOfMemoryError.
        try {
            RigBend.end();
        } catch (Throwable ignored) {
            // Clearing the bend is best effort.
        }
    }

    /** Runs a hook, turning the mod off if it throws. */
    public static void run(String where, Runnable body) {
        // Any Throwable from body goes to fail, so run returns normally except on
        // OutOfMemoryError.
        try {
            body.run();
        } catch (Throwable t) {
            fail(where, t);
        }
    }

    /** Tells the player once, after the mod has turned off. */
    public static void tick(Minecraft client) {
        // Waits until the mod is off and a player exists; after one message it never sends again.
        if (!off || told || client.player == null) {
            return;
        }
        told = true;
        Game.chat(client.player,
            Component.translatable("spa_packs.safe_mode", where).withStyle(ChatFormatting.RED));
    }
}
