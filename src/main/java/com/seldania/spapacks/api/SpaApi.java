/*
 * Exposes a static facade through which other code drives a player's animation signals, asks about
 * the bent rig, looks up clip lengths and resolves rig anchors to world space. The signal and
 * anchor calls first check for the client main thread, then forward to the player's external
 * signal set from PlayerAnimations or to AnchorTracker. The rig and clip queries forward without
 * that check. Beyond constants taken from Anchors at class initialisation, nothing is stored here.
 */
package com.seldania.spapacks.api;

import com.seldania.spapacks.anim.signal.ExternalVars;
import com.seldania.spapacks.animation.Clip;
import com.seldania.spapacks.animation.ClipLibrary;
import com.seldania.spapacks.client.AnchorTracker;
import com.seldania.spapacks.client.PlayerAnimations;
import com.seldania.spapacks.rig.Anchors;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * The mod's public surface for other mods.
 *
 * <p>The signal and anchor calls are client-side and must be called on the main (client) thread;
 * they throw {@link IllegalStateException} otherwise.
 *
 * @see com.seldania.spapacks.anim.signal.ExternalVars
 */
public final class SpaApi {
    /** Version of this API surface. */
    public static final int VERSION = 2;

    /**
     * No instances are made; every member is static.
     */
    private SpaApi() {}

    /** Throws unless called on the client main thread. */
    private static void onMainThread() {
        // The check runs before any signal state is touched, so a call from another thread changes
        // nothing and only throws.
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("SpaApi is client-side and main-thread only; called from "
                    + Thread.currentThread().getName());
        }
    }

    /** Sets a continuous signal to a value. */
    public static void set(AbstractClientPlayer player, String name, float value) {
        onMainThread();
        PlayerAnimations.external(player).set(name, value);
    }

    /** Reads a signal. */
    public static float get(AbstractClientPlayer player, String name) {
        onMainThread();
        // Only the read passes the name through ExternalVars.check; set, fire and clear hand the
        // raw name on to the signal set.
        return PlayerAnimations.external(player).get(ExternalVars.check(name));
    }

    /** Fires a one-shot trigger. */
    public static void fire(AbstractClientPlayer player, String name) {
        onMainThread();
        PlayerAnimations.external(player).fire(name);
    }

    /** Drops the signals under {@code prefix}. */
    public static void clear(AbstractClientPlayer player, String prefix) {
        onMainThread();
        PlayerAnimations.external(player).clear(prefix);
    }

    /** Whether the bent rig is in use at all. */
    public static boolean bentRigEnabled() {
        // Unlike the signal calls, this and the two queries below skip the thread check.
        return PlayerAnimations.bentRigEnabled();
    }

    /** Whether {@code player} is drawn on the bent rig. */
    public static boolean onBentRig(AbstractClientPlayer player) {
        return PlayerAnimations.supported(player);
    }

    /** Length of a clip in seconds, or -1 when there is no such clip. */
    public static double clipSeconds(String clip) {
        // A null from the library becomes -1, so a caller can test for a missing clip without
        // handling null.
        Clip c = ClipLibrary.get(clip);
        return c == null ? -1 : c.seconds();
    }

    /** The anchor ids; unknown ids return false from {@link #anchor}. */
    public static final List<String> ANCHORS = Anchors.IDS;

    /** Default item tip and grip. */
    public static final float[] ITEM_TIP = Anchors.tip();
    /**
     * These arrays are handed out directly as public fields, so writes by a caller reach every
     * other reader of the field.
     */
    public static final float[] ITEM_GRIP = Anchors.grip();

    /**
     * Writes the anchor's world position and its 3x3 rotation (row-major, columns normalized)
     * as of the player's last drawn frame. Returns false for an unknown anchor or when the
     * player has not been drawn recently.
     */
    public static boolean anchor(AbstractClientPlayer player, String anchor, double[] position, float[] rotation) {
        // On success, position needs room for 3 doubles and rotation for 9 floats. On failure,
        // neither array is written.
        onMainThread();
        return AnchorTracker.anchor(player, anchor, position, rotation);
    }
}
