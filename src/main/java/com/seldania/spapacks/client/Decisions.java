/*
 * Keeps one player's animation state between ticks and frames. tick runs once per game tick to
 * capture input into the SignalTracker. update runs per render frame: it folds the tracker into
 * Signals, steps a GraphInstance bound to the currently loaded AnimGraph, and keeps the resulting
 * Plan that the renderer reads along with the external vars and the item reveal. A second update
 * for the same time reuses the plan and only re-applies head look. The local player's instance is
 * also published statically for the debug HUD.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.anim.graph.AnimGraph;
import com.seldania.spapacks.anim.graph.ClipInfo;
import com.seldania.spapacks.anim.graph.GraphInstance;
import com.seldania.spapacks.anim.graph.Plan;
import com.seldania.spapacks.anim.graph.Sample;
import com.seldania.spapacks.anim.signal.ClipSignal;
import com.seldania.spapacks.anim.signal.ExternalVars;
import com.seldania.spapacks.anim.signal.Signal;
import com.seldania.spapacks.anim.signal.SignalTracker;
import com.seldania.spapacks.anim.signal.Signals;
import com.seldania.spapacks.anim.signal.TickInput;
import com.seldania.spapacks.platform.Game;
import com.seldania.spapacks.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * One player's animation pipeline state: input capture, signals, the graph and the plan,
 * plus the outputs the renderer reads (plan, external vars, item reveal, facing) and the
 * debug HUD view.
 */
final class Decisions {

    /** Input capture and signal tracking. */
    private final TickInput tick = new TickInput();
    private final SignalTracker tracker = new SignalTracker();
    private final Signals signals = new Signals();
    /**
     * Package-visible so the renderer can read the vars written during update.
     */
    final ExternalVars external = new ExternalVars();
    private final SignalCapture.Probe probe = new SignalCapture.Probe();

    /**
     * Rebuilt whenever SpaResources returns a different graph object, compared by identity.
     */
    private GraphInstance graph;
    private Plan plan;
    /**
     * NaN never equals any time, so the first update always decides, and its gap is NaN.
     */
    private double lastTime = Double.NaN;
    /**
     * Stays NaN until an item-drawn signal, and while NaN itemReveal returns 1, the whole item.
     */
    private double drawnAt = Double.NaN;
    private String drawClip;

    /** Samples the player's input for one game tick. */
    void tick(LivingEntity player) {
        SignalCapture.tick(player, tick);
        tracker.tick(tick, probe.at(player));
    }

    /** How much of the held item to draw while the draw clip reveals it. */
    float itemReveal() {
        // A switched-off draw clip is checked first, so the item then shows whole at once.
        if (drawClip != null && AnimationToggles.drawOff(drawClip)) return 1f;   // forced off
        // Example: drawn at 10.00 s with the last frame at 10.25 s gives ItemDissolve.reveal(clip,
        // 0.25); the age is measured against the last decided frame, not the current time.
        return Double.isNaN(drawnAt) || drawClip == null ? 1f
                : ItemDissolve.reveal(drawClip, lastTime - drawnAt);
    }

    Plan plan() { return plan; }

    /** The body facing, in radians, handed to the graph. */
    void facing(double radians) { facing = radians; }
    /**
     * Set by the caller before update, which passes it to the graph every decided frame.
     */
    private double facing;

    /** Run the pipeline for one player at one point in time. */
    Plan update(LivingEntity player, double time, float headYaw, float headPitch, ClipInfo clips) {
        AnimGraph current = SpaResources.graph();
        // Without a loaded graph nothing is decided, and lastTime and the plan keep their old
        // values.
        if (current == null) {
            return null;
        }
        if (graph == null || graph.graph() != current) {   // first use, or a new graph
            graph = new GraphInstance(current);
        }
        // Example: a second call at the same time with head yaw 190 wraps to -170 and is scaled by
        // lookKeep, so head look follows the newest head angles without re-running the graph.
        if (time == lastTime && plan != null) {     // already decided this moment: re-apply the head
            plan.lookYaw = Mth.wrapDegrees(headYaw) * plan.lookKeep;
            plan.lookPitch = headPitch * plan.lookKeep;
            return plan;
        }
        // NaN on the first frame, which keeps logFrame's gap > 0.12 test false.
        double gap = time - lastTime;
        lastTime = time;
        tracker.frame(time, Mth.wrapDegrees(headYaw), headPitch, signals);
        SignalCapture.clips(player, signals);
        // The draw clip is recorded when the signal fires, and the reveal is timed from this
        // moment.
        if (signals.is(Signal.ITEM_DRAWN)) {
            drawnAt = time;
            drawClip = signals.clip(ClipSignal.DRAW);
        }
        graph.setFacing(facing);
        // Switched-off animations are skipped.
        graph.setSkip(AnimationToggles::skipped);
        // The vars are cleared before Signals writes this frame's values into them.
        external.beginFrame();
        signals.external(external);
        // When the caller gives no clip info, every clip resolves to itself, lasts one second and
        // loops.
        plan = graph.update(signals, clips == null ? ANY_CLIP : clips);
        AnimationToggles.apply(plan);
        // Only the local player's decision is shown and logged.
        if (player == Minecraft.getInstance().player) {
            // Overwritten every time the local player is decided, so the HUD always reads the
            // newest instance.
            shown = this;
            if (DEBUG) logFrame(time, gap);
        }
        return plan;
    }

    /** Debug logging and the HUD overlay; enabled with {@code -Dspa.debug} (any value but false). */
    private static final boolean DEBUG = !"false".equals(System.getProperty("spa.debug", "false"));
    /**
     * The last environment/state pair logged, so a state line is printed only when it changes.
     */
    private String logged;

    private void logFrame(double time, double gap) {
        // Frames more than 0.12 s apart are logged as a gap.
        if (gap > 0.12) {
            SpaPacks.LOGGER.info(String.format(Locale.ROOT,
                    "[spa-debug] %.2f gap of %.2f s since the last frame", time, gap));
        }
        if (signals.is(Signal.JUMP_START) || signals.is(Signal.LANDED)) {
            SpaPacks.LOGGER.info(String.format(Locale.ROOT,
                    "[spa-debug] %.2f event %s ground=%s vy=%.2f air=%.2f", time,
                    signals.is(Signal.JUMP_START) ? "jump" : "land",
                    signals.is(Signal.ON_GROUND), signals.get(Signal.VERTICAL),
                    signals.get(Signal.AIR_TIME)));
        }
        String now = plan.environment + "/" + plan.state;
        if (!now.equals(logged)) {
            SpaPacks.LOGGER.info(String.format(Locale.ROOT,
                    "[spa-debug] %.2f %s base=%s actions=%s speed=%.2f vy=%.2f",
                    time, now, plan.base, plan.layers, signals.get(Signal.SPEED),
                    signals.get(Signal.VERTICAL)));
            logged = now;
        }
    }

    // --- the HUD view of the local player's decision ---
    private static Decisions shown;

    /** Registers the debug HUD overlay. */
    static void install() {
        // Registered as a HUD callback that runs every rendered frame but returns at once unless
        // the debug conditions hold.
        Platform.onHud((context, delta) -> {
            Minecraft client = Minecraft.getInstance();
            // Only with -Dspa.debug and the debug screen open.
            if (!DEBUG || client.player == null || !Game.debugScreen(client)) {
                return;
            }
            // Decide now so the overlay shows the current frame.
            float yaw = Mth.wrapDegrees(client.player.getViewYRot(delta)
                    - Mth.rotLerp(delta, client.player.yBodyRotO, client.player.yBodyRot));
            // Time in seconds at 20 ticks per second: tick 100 with delta 0.5 gives 5.025 s.
            PlayerAnimations.decide(client.player, (client.player.tickCount + delta) / 20.0,
                    yaw, client.player.getViewXRot(delta));
            Decisions d = shown;
            // Nothing is drawn until the local player has been decided with a loaded graph.
            if (d == null || d.plan == null) {
                return;
            }
            List<String> lines = new ArrayList<>();
            Plan p = d.plan;
            lines.add("SPA " + p.environment + " / " + p.state + (p.cem ? " (cem)" : ""));
            StringBuilder base = new StringBuilder("base:");
            for (Sample s : p.base) {
                base.append(String.format(Locale.ROOT, " %s %.0f%%", s.clip, s.weight * 100));
            }
            lines.add(base.toString());
            Signals s = d.signals;
            lines.add(String.format(Locale.ROOT,
                    "speed %.2f (peak %.2f) fwd %.2f side %.2f vy %.2f ground %s air %.2f sprint %s run %s",
                    s.get(Signal.SPEED), s.get(Signal.RECENT_SPEED), s.get(Signal.FORWARD), s.get(Signal.SIDE),
                    s.get(Signal.VERTICAL), s.is(Signal.ON_GROUND), s.get(Signal.AIR_TIME),
                    s.is(Signal.SPRINTING), s.is(Signal.RUNNING)));
            for (Plan.Layer l : p.layers) {
                lines.add(String.format(Locale.ROOT, "%s: %s %.0f%%%s",
                        l.action, l.sample.clip, l.weight * 100, l.sample.mirror ? " (mirror)" : ""));
            }
            // Each line takes 12 px, and the block ends 64 px above the bottom: four lines on a
            // 480 px screen start at 480 - 64 - 48 = 368.
            int y = context.height() - 64 - 12 * lines.size();
            for (String line : lines) {
                int width = client.font.width(line);
                // The background box is the centred text width plus 2 px on each side.
                context.fill((context.width() - width) / 2 - 2, y - 1,
                        (context.width() + width) / 2 + 2, y + 10, 0x90000000);
                context.text(client.font, line, (context.width() - width) / 2, y, 0xFFFFE080);
                y += 12;
            }
        });
    }

    /**
     * A fallback clip source that treats every name as a known one-second looping clip.
     */
    private static final ClipInfo ANY_CLIP = new ClipInfo() {
        @Override
        public String resolve(String name) {
            return name;
        }

        @Override
        public double seconds(String name) {
            return 1.0;
        }

        @Override
        public boolean loops(String name) {
            return true;
        }
    };
}
