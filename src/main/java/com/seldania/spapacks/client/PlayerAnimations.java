/*
 * Keeps one lazily built state bundle per client player and routes each tick's and frame's work
 * through it. A client tick prunes departed players and advances each one's decisions and hand
 * reach. decide then turns the player's input into a Plan, and one of two samplers poses the model
 * from it: the bent rig, or the CEM layer when cemSide() is true. Config switches are read on
 * every call, so toggling one takes effect on the next tick or frame.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.anim.graph.AnimGraph;
import com.seldania.spapacks.anim.graph.Plan;
import com.seldania.spapacks.anim.signal.ExternalVars;
import com.seldania.spapacks.animation.PlayerAnimation;
import com.seldania.spapacks.animation.VanillaAnimation;
import com.seldania.spapacks.animation.cem.CemAnimation;
import com.seldania.spapacks.animation.cem.CemInput;
import com.seldania.spapacks.animation.external.ExternalPose;
import com.seldania.spapacks.platform.Game;
import com.seldania.spapacks.platform.Platform;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-player animation state. A {@link Plan} is decided per frame and sampled by one of two
 * layers chosen by the {@code cemEnabled} config: the bent rig ({@link PlayerAnimation}) or
 * the CEM layer over vanilla's model ({@link VanillaAnimation}).
 */
public final class PlayerAnimations {
    /** Keyed by identity. */
    private static final Map<AbstractClientPlayer, Tracked> PLAYERS = new IdentityHashMap<>();

    private PlayerAnimations() {
    }

    /** Loads the config, installs the client pieces and registers the per-tick update. */
    public static void install() {
        // The config loads before anything else, so every config read that follows sees the file's
        // settings and not the defaults.
        ModConfig.load();
        SpaResources.install();
        CemContent.install();
        FaceOverlayLayer.install();
        Decisions.install();
        EmfShield.install();
        LanternModel.install();
        Platform.onClientTick(PlayerAnimations::tick);
    }

    private static void tick(Minecraft client) {
        // With no world loaded, every player's state is dropped at once.
        if (client.level == null) {
            PLAYERS.clear();
            return;
        }
        // This also drops players whose level is no longer the client's, so state from a previous
        // world is not reused.
        PLAYERS.keySet().removeIf(player -> player.isRemoved() || player.level() != client.level);
        for (AbstractClientPlayer player : client.level.players()) {
            // Every player in the world gets state on its first tick, even when no layer is
            // rendering it.
            Tracked state = tracked(player);
            state.decisions.tick(player);
            state.reach.tick(client, player);
        }
    }

    /** Which layer renders; the CEM layer and the bent rig are exclusive. */
    public static boolean cemSide() {
        return ModConfig.on() && ModConfig.get().cemEnabled;
    }

    /** Can the engine own this player's model this frame? */
    public static boolean supported(AbstractClientPlayer player) {
        // Checked on every call, so a player who enters lava or a bed stops being supported at
        // once.
        return ModConfig.on()
                && !cemSide() // the CEM layer owns motion here
                && SpaResources.ready()
                // Poses the rig leaves to vanilla.
                && !player.isInLava()
                && !player.isSleeping();
    }

    private static Tracked tracked(AbstractClientPlayer player) {
        return PLAYERS.computeIfAbsent(player, o -> new Tracked());
    }

    /** The bent rig's sampler: feet, hand reach, then the pose. */
    public static void sample(AbstractClientPlayer player, double time, float[][] vanilla,
            ExternalPose external, float[][] parts, Quaternionf[] items, Vector3f[] swing) {
        Tracked tracked = tracked(player);
        // The ground query runs first; its result, together with the same FootGround, then drives
        // the rig's feet.
        boolean grounded = tracked.ground.at(player);
        // Body yaw is interpolated by the partial tick. For example, 170 to -170 at partial 0.5
        // gives 180, because rotLerp takes the short way around.
        tracked.rig().feet(grounded,
                Mth.rotLerp(Game.partialTick(), player.yBodyRotO, player.yBodyRot),
                // Foot IK off: the rig gets no ground.
                ModConfig.get().footIk ? tracked.ground : null);
        // The hand reach yields while climbing and to poses other mods drive.
        boolean arms = ModConfig.get().handReach && !player.onClimbable()
                && !ExternalCapture.carrying(player)
                && !ExternalCapture.parCoolAnimating(player)
                && !ExternalCapture.betterCombatAttacking(player);
        float partial = Game.partialTick();
        // The reach is framed on the rig's reach object before sample below runs, using the player
        // position interpolated by the same partial tick.
        tracked.reach.frame(tracked.rig().reach(), arms,
                Mth.lerp(partial, player.xo, player.getX()),
                Mth.lerp(partial, player.yo, player.getY()),
                Mth.lerp(partial, player.zo, player.getZ()));
        // Uses the plan left by the latest decide call; no new plan is made here.
        tracked.rig().sample(time, tracked.decisions.plan(), SpaResources.graph(),
                vanilla, external, parts, items, swing);
    }

    /**
     * The CEM layer's sampler over vanilla's model. {@code baseOnly} samples without the CEM
     * animation and without the plan.
     */
    public static void sampleVanilla(AbstractClientPlayer player, double time, float partial,
            float rawYaw, float rawPitch, float[][] vanilla, float[][] defaults, ExternalPose external,
            float[][] parts, float[] root, float[][] items, float[] packRoot, boolean baseOnly) {
        Tracked tracked = tracked(player);
        // With baseOnly, or with no CEM animation for the player's slim flag, animation is null
        // and the capture below is skipped, so the input keeps its last values.
        CemAnimation animation = baseOnly ? null : CemContent.animation(Game.slim(player));
        if (animation != null) {
            CemBinding.capture(player, partial, rawYaw, rawPitch, tracked.yaw, tracked.input);
        }
        tracked.vanilla().sample(time, baseOnly ? null : tracked.decisions.plan(),
                SpaResources.graph(), animation, tracked.input, vanilla, defaults, external,
                parts, root, items, packRoot);
    }

    /** How far the bent rig's pelvis drops this frame; 0 for untracked or unsupported players. */
    public static float hipDrop(AbstractClientPlayer player) {
        Tracked tracked = PLAYERS.get(player);
        // Uses get and not tracked, so asking never creates state; a rig that was never built also
        // gives 0.
        return tracked != null && tracked.rig != null && supported(player) ? tracked.rig.hipDrop() : 0;
    }

    /** Intentionally empty. */
    public static void suspend(AbstractClientPlayer player) {
    }

    static Plan plan(AbstractClientPlayer player) {
        Tracked tracked = PLAYERS.get(player);
        // Null until the player first gets state, and again after the player is pruned.
        return tracked == null ? null : tracked.decisions.plan();
    }

    static RigPlayerModel.Pool frames(AbstractClientPlayer player) {
        return tracked(player).frames;
    }

    /** The frame an extracted state filed for the player and not posed yet, else {@code fallback}. */
    static RigPlayerModel.Frame pending(AbstractClientPlayer player, RigPlayerModel.Frame fallback) {
        // Uses get: a player with a filed frame is tracked already, and asking creates no state.
        Tracked tracked = PLAYERS.get(player);
        return tracked == null ? fallback : tracked.frames.pending(fallback);
    }

    public static ExternalVars external(AbstractClientPlayer player) {
        return tracked(player).decisions.external;
    }

    /** Whether the bent rig layer is active. */
    public static boolean bentRigEnabled() {
        return ModConfig.on() && !cemSide();
    }

    public static float itemReveal(AbstractClientPlayer player) {
        // Returns full reveal, 1, when the mod is off, when Punchy Moves drives the CEM base, or
        // when the player has no state yet.
        Tracked tracked = ModConfig.on() && !PunchyMoves.drives() ? PLAYERS.get(player) : null;
        return tracked == null ? 1F : tracked.decisions.itemReveal();
    }

    /** Per-frame decision for the live player, with the active layer's clips. */
    static void decide(AbstractClientPlayer player, double time, float yaw, float pitch) {
        Tracked tracked = tracked(player);
        AnimGraph graph = SpaResources.graph();
        // On the rig side, asking for hipTurn builds the rig if it does not exist yet; the CEM
        // side never touches the rig.
        double hipTurn = cemSide() ? 0.0 : tracked.rig().hipTurn(); // no hip turn on the CEM layer
        tracked.decisions.facing(hipTurn);
        // The clips come from whichever layer is active, so switching layers changes the clip set
        // on the next frame; with no graph loaded, the decisions get null.
        Plan plan = tracked.decisions.update(player, time, yaw, pitch, graph == null ? null
                : cemSide() ? tracked.vanilla().clips(graph) : tracked.rig().clips(graph));
        // Lantern physics off: drop the sway from the plan.
        if (plan != null && !ModConfig.get().lanternPhysics) {
            // Zeroed after update, so the rest of the plan is left as is and the setting can
            // change on any frame.
            plan.lanternPitch = 0;
            plan.lanternRoll = 0;
        }
    }

    private static final class Tracked {
        final Decisions decisions = new Decisions();
        /** Created on first use, so each player only builds the layer it samples. */
        private PlayerAnimation rig;
        private VanillaAnimation vanilla;
        final CemInput input = new CemInput();
        final CemBinding.TickYaw yaw = new CemBinding.TickYaw();
        final RigPlayerModel.Pool frames = new RigPlayerModel.Pool();
        /** Feeds the rig's foot IK. */
        final FootGround ground = new FootGround();
        final BlockReach reach = new BlockReach();

        VanillaAnimation vanilla() {
            if (vanilla == null) vanilla = new VanillaAnimation();
            return vanilla;
        }

        PlayerAnimation rig() {
            if (rig == null) rig = new PlayerAnimation();
            return rig;
        }
    }
}
