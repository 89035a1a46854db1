/*
 * Runs one animation graph for a single entity, one frame per update call, and fills a reused Plan
 * with the result. Each frame copies the signals and external variables into the shared slots
 * array. It then picks the highest-priority environment whose rule holds and the first eligible
 * state in it, with a debounce between states of one group, and lets that state's motion add base
 * samples whose weights are then normalized. Each action slot runs its own current and fading
 * players and emits layers, after which the procedural lean, flight and lantern values are set.
 * Finally, exclusive layers scale down look and procedural output, and the state and environment
 * clocks advance by dt.
 */
package com.seldania.spapacks.anim.graph;

import com.seldania.spapacks.anim.signal.ExternalVars;
import com.seldania.spapacks.anim.signal.Signal;
import com.seldania.spapacks.anim.signal.Signals;
import com.seldania.spapacks.util.MathUtil;

import java.util.Arrays;
import java.util.BitSet;
import java.util.function.BiPredicate;

/**
 * Per-entity execution of one compiled {@link AnimGraph}.
 *
 * <p>It keeps the state machine (environment + state selection, debounce),
 * the motion evaluation, the per-slot action players and the procedural
 * lean, flight and lantern values. The returned {@link Plan} is reused
 * every frame.
 */
public final class GraphInstance
{

    /** Signal values, graph variables and external variables. */
    private final float[] slots;
    /**
     * Scratch context handed to motions; it shares the slots array and the plan, and update
     * refreshes its time, clip info and signals before any motion or state call.
     */
    private final Eval e = new Eval();
    private final Plan plan = new Plan();

    // motion and procedural scratch
    private final double[] acc = new double[2];
    /**
     * Three springs of the speed-based lean start at indices 0, 2 and 4, so each spring uses a
     * pair of entries; lean[1], the second entry of the first pair, drives the forward lean.
     */
    private final double[] lean = new double[6];
    /**
     * Same pair layout for flight: forward at 0, side at 2, turn at 4; fly[1] feeds the brake
     * term.
     */
    private final double[] fly = new double[6];
    /**
     * False until the first procedural call, which seeds the speed spring with the current speed.
     */
    private boolean leanStarted;

    // environment / state machine
    private int env = -1;
    /**
     * Seconds since the current environment was entered; reset to 0 on each environment change.
     */
    private double envTime;
    /**
     * Current state, or null when the environment has no states.
     */
    private State state;
    private double stateTime;
    /**
     * Motion phase carried across frames; it advances from the motion's rate and survives switches
     * to the same motion or within one group.
     */
    private double phase;
    /**
     * Candidate waiting out its debounce inside the current group; pendingTime counts the seconds
     * it has waited.
     */
    private State pending;
    private double pendingTime;
    /**
     * Per environment and state: true once an untilEnd state has played to its end, which blocks
     * it in eligible until its rule lapses.
     */
    private final boolean[][] consumed;

    // timed action-layer players
    private final SlotRun[] runs;
    /**
     * Per slot and action: seconds since the action last fired; positive infinity means never
     * fired or yielded.
     */
    private final double[][] sinceTrigger;

    /** Optional veto of environments and states by id. */
    private BiPredicate<String, String> skip;

    public GraphInstance(AnimGraph graph)
    {
        this.graph = graph;
        this.slots = new float[graph.slotCount];
        // Graph variables start at index Signal.COUNT, past the built-in signal slots, so two
        // variables fill Signal.COUNT and Signal.COUNT + 1.
        System.arraycopy(graph.variables, 0, slots, Signal.COUNT,
                         graph.variables.length);

        e.slots = slots;
        e.plan = plan;
        // One scratch array per graph node, with the length the graph gives for that node.
        e.nodes = new double[graph.nodeCount][];
        for (int i = 0; i < graph.nodeCount; i++)
        {
            e.nodes[i] = new double[graph.nodeSizes[i]];
        }

        consumed = new boolean[graph.environments.length][];
        for (int i = 0; i < graph.environments.length; i++)
        {
            consumed[i] = new boolean[graph.environments[i].states.length];
        }
        // graph.actions is indexed by slot in step with graph.slots, with one player pair per
        // slot.
        runs = new SlotRun[graph.slots.length];
        sinceTrigger = new double[graph.slots.length][];
        for (int i = 0; i < runs.length; i++)
        {
            runs[i] = new SlotRun();
            sinceTrigger[i] = new double[graph.actions[i].length];
            // Infinity so no action counts as recently triggered before its first press.
            Arrays.fill(sinceTrigger[i], Double.POSITIVE_INFINITY);
        }
    }

    public AnimGraph graph()
    {
        return graph;
    }

    /** Sets the environment/state veto. */
    public void setSkip(BiPredicate<String, String> skip)
    {
        this.skip = skip;
    }

    private boolean skipped(String environment, String state)
    {
        // A null veto skips nothing; environments are tested with a null state.
        return skip != null && skip.test(environment, state);
    }

    public void setFacing(double radians)
    {
        e.facing = radians;
    }

    /** Evaluates one frame. The returned {@link Plan} is valid until the next call. */
    public Plan update(Signals signals, ClipInfo info)
    {
        // Slots are refilled every frame: signals first, then each external variable into its
        // assigned slot, or 0 when the signals carry no external set.
        signals.copyTo(slots);
        ExternalVars ext = signals.external();
        for (int i = 0; i < graph.externalSlots.length; i++)
        {
            slots[graph.externalSlots[i]] = ext == null
                                            ? 0.0f
                                            : ext.get(graph.externalNames[i]);
        }
        double dt = slots[Signal.DT.ordinal()];
        // These clocks hold the time before this frame's dt, which is added at the end; a change
        // of environment or state below resets them to 0.
        slots[Signal.STATE_TIME.ordinal()] = (float) stateTime;
        slots[Signal.ENV_TIME.ordinal()] = (float) envTime;
        // Cleared before selection, because enter raises plan.transition while environments and
        // states are chosen.
        plan.clear();

        e.dt = dt;
        e.time = slots[Signal.TIME.ordinal()];
        e.info = info;
        e.signals = signals;
        // Motions may raise e.transition; it is merged into plan.transition after the motion has
        // run.
        e.transition = 0;

        // Environment comes first: a change enters a state of the new environment, which
        // chooseState checks again in the same frame.
        chooseEnvironment();
        chooseState(dt);

        Environment env = graph.environments[this.env];
        plan.environment = env.id;
        // A state's own cem rule replaces the environment's; with no state, the environment's rule
        // decides.
        plan.cem = (state == null || state.cem == null ? env.cem : state.cem).test(slots);
        plan.state = state == null ? null : state.id;
        plan.motion = state == null ? -1 : state.motion.target().id;
        if (state != null)
        {
            e.phase = phase;
            e.stateTime = stateTime;
            state.motion.update(e);
            // acc collects the motion's rate at weight 1, and the phase moves by dt times
            // acc[0]/acc[1]; acc = {2, 4} at dt 0.05 adds 0.025.
            acc[0] = acc[1] = 0;
            state.motion.rate(e, 1, acc);
            state.motion.gather(e, 1);
            // A near-zero denominator leaves the phase where it is instead of dividing by it.
            if (acc[1] > 1.0e-6)
            {
                phase += dt * acc[0] / acc[1];
            }
            normalize(plan);
        }

        plan.transition = Math.max(plan.transition, e.transition);

        // Slots run in order, and each appends its fading layer before its current one.
        for (int i = 0; i < runs.length; i++)
        {
            runSlot(i, signals, info, dt);
        }

        procedural(dt);

        // Exclusive layers scale down look and procedural lean/flight by the
        // strongest exclusive layer's weight.
        plan.lookYaw = slots[Signal.LOOK_YAW.ordinal()];
        plan.lookPitch = slots[Signal.LOOK_PITCH.ordinal()];
        plan.lookKeep = 1;
        // Largest weight among exclusive layers; keep is 1 minus it, so an exclusive layer at 0.3
        // leaves 0.7 of look, lean and flight, and one at full weight removes them.
        float takeover = 0;
        for (Plan.Layer l : plan.layers)
        {
            if (l.exclusive)
            {
                takeover = Math.max(takeover, l.weight);
            }
        }
        if (takeover > 0)
        {
            // Layer weight includes strength, which may exceed 1; the clamp keeps keep at 0 or
            // above.
            float keep = 1 - Math.min(1, takeover);
            plan.lookKeep = keep;
            plan.lookYaw *= keep;
            plan.lookPitch *= keep;
            plan.leanForward *= keep;
            plan.leanBank *= keep;
            plan.flyForward *= keep;
            plan.flyBank *= keep;
            for (int s = 0; s < 2; s++)
            {
                plan.flyArmBack[s] *= keep;
                plan.flyArmLeft[s] *= keep;
                plan.flyLegBack[s] *= keep;
                plan.flyLegLeft[s] *= keep;
            }
        }

        stateTime += dt;
        envTime += dt;
        return plan;
    }

    private void procedural(double dt)
    {
        Procedural p = graph.procedural;
        float speed = slots[Signal.SPEED.ordinal()];
        // Springs smooth every lean value toward its target with p.leanHalflife.
        if (!leanStarted)
        {
            lean[0] = speed; // no phantom surge on the first frame
            leanStarted = true;
        }
        // lean
        Eval.spring(lean, 0, speed, p.leanHalflife, dt);
        // When leanWhen fails, both targets are 0, so the lean decays through the springs instead
        // of jumping.
        boolean on = p.leanWhen.test(slots);
        double forward = on
                         ? MathUtil.clamp(lean[1] * p.leanForward, -p.leanMaxForward, p.leanMaxForward)
                         : 0;
        // Bank grows with speed times the turn converted from degrees to radians, clamped to plus
        // or minus leanMaxBank.
        double bank = on
                      ? MathUtil.clamp(speed * Math.toRadians(slots[Signal.TURN.ordinal()]) * p.leanBank,
                                       -p.leanMaxBank, p.leanMaxBank)
                      : 0;
        Eval.spring(lean, 2, forward, p.leanHalflife, dt);
        Eval.spring(lean, 4, bank, p.leanHalflife, dt);
        plan.leanForward = (float) lean[2];
        plan.leanBank = (float) lean[4];

        // flight
        flight(p.flight, dt);

        // lanterns
        boolean lantern = p.lanternWhen.test(slots);
        // Each lantern needs both the graph rule and its own signal; pitch and roll pass through
        // unchanged.
        plan.lanternRight = lantern && slots[Signal.LANTERN_RIGHT.ordinal()] != 0;
        plan.lanternLeft = lantern && slots[Signal.LANTERN_LEFT.ordinal()] != 0;
        plan.lanternPitch = slots[Signal.LANTERN_PITCH.ordinal()];
        plan.lanternRoll = slots[Signal.LANTERN_ROLL.ordinal()];
    }

    private void flight(Procedural.Flight f, double dt)
    {
        boolean on = f.when.test(slots);
        double ref = Math.max(0.1, f.reference);
        // Velocities are divided by f.reference, at least 0.1, and clamped to ±1.5; forward 4 with
        // reference 2 gives 2, clamped to 1.5.
        double forward = on ? MathUtil.clamp(slots[Signal.FORWARD.ordinal()] / ref, -1.5, 1.5) : 0;
        double side = on ? MathUtil.clamp(slots[Signal.SIDE.ordinal()] / ref, -1.5, 1.5) : 0;
        // Turn is divided by maxTurn, at least 1, and clamped to ±1.
        double turn = on
                      ? MathUtil.clamp(slots[Signal.TURN.ordinal()] / Math.max(1.0, f.maxTurn), -1, 1)
                      : 0;
        Eval.spring(fly, 0, forward, f.halflife, dt);
        Eval.spring(fly, 2, side, f.halflife, dt);
        Eval.spring(fly, 4, turn, f.halflife, dt);
        double fwd = fly[0];
        double sd = fly[2];
        double tn = fly[4];
        // Brake is nonzero only when fly[1] runs against the sign of the forward value, and it
        // fades as that value nears 0: fwd 0.5 with fly[1] −1 gives 0.5 × min(1, 2) = 0.5.
        double brake = MathUtil.clamp(-fly[1] * Math.signum(fwd) / 2, 0, 1)
                       * Math.min(1, Math.abs(fwd) * 4);

        plan.flyForward = (float) (f.lean * fwd - f.brake * brake);
        plan.flyBank = (float) (f.bank * sd + f.turnBank * tn);
        for (int s = 0; s < 2; s++)
        {
            // s 0 takes toRight +1 and s 1 takes −1, so every turn term swaps sign between the two
            // limbs.
            double toRight = s == 0 ? 1 : -1;
            plan.flyArmBack[s] = (float) (f.armsTrail * fwd - f.armsBrake * brake
                                          + f.armsTurnSwing * tn * toRight);
            // Using |tn| means a turn either way moves both arms by the same amount with opposite
            // signs.
            plan.flyArmLeft[s] = (float) (f.armsTurnOut * Math.abs(tn) * toRight + f.armsSide * sd);
            plan.flyLegBack[s] = (float) (f.legsTrail * fwd);
            plan.flyLegLeft[s] = (float) (f.legsSide * sd + f.legsTurn * tn);
        }
    }

    // ---- state machine ------------------------------------------------------

    private void chooseEnvironment()
    {
        Environment[] envs = graph.environments;
        // Only strictly higher priority wins, so among equals the earlier environment stays; if
        // none qualifies, the default index is used.
        int best = graph.defaultEnvironment;
        int bestPriority = Integer.MIN_VALUE;
        String backend = e.info.backendId();
        for (int i = 0; i < envs.length; i++)
        {
            if (envs[i].priority > bestPriority
                && Environment.playsOn(envs[i].backends, backend)
                && envs[i].when.test(slots)
                && !skipped(envs[i].id, null))
            {
                best = i;
                bestPriority = envs[i].priority;
            }
        }
        if (best != env)
        {
            // On the very first frame env is −1, so a state is always entered here, with no
            // transition.
            boolean first = env < 0;
            // env must be set before eligible, which reads consumed for this.env.
            env = best;
            envTime = 0;
            slots[Signal.ENV_TIME.ordinal()] = 0;
            // Entering an environment clears its spent one-shots.
            Arrays.fill(consumed[best], false);
            State s = eligible(graph.environments[best]);
            boolean same = sameMotion(s, state);
            // The same motion target means no blend time, and the phase carries over.
            enter(s, first || same ? 0 : graph.environments[best].transition, same);
        }
    }

    /** First state whose rule holds and whose finished one-shot is not spent. */
    private State eligible(Environment env)
    {
        // States are tried in order and their rules re-evaluated on every call, so a spent flag
        // clears on the first frame its state's rule fails.
        boolean[] used = consumed[this.env];
        for (int i = 0; i < env.states.length; i++)
        {
            State s = env.states[i];
            boolean holds = Environment.playsOn(s.backends, e.info.backendId())
                            && s.when.test(slots) && s.motion.available(e)
                            && !skipped(env.id, s.id);
            if (used[i] && !holds)
            {
                used[i] = false; // the rule lapsed, so the state may play again
            }
            if (holds && !used[i])
            {
                return s;
            }
        }
        // nothing eligible: fall back to the last state
        return env.states.length == 0 ? null : env.states[env.states.length - 1];
    }

    private void chooseState(double dt)
    {
        Environment env = graph.environments[this.env];
        // An untilEnd state counts as spent once its time reaches the motion's single-pass length
        // minus endLead; eligible then passes over it.
        if (state != null && state.untilEnd)
        {
            e.stateTime = stateTime;
            double end = state.motion.onceSeconds(e);
            if (stateTime >= end - state.endLead)
            {
                consumed[this.env][indexOf(env, state)] = true;
            }
        }

        State best = eligible(env);
        if (best == state)
        {
            // Staying in the same state drops any pending switch.
            pending = null;
            return;
        }
        // Debounce applies only between states of the same non-null group, and it is skipped once
        // the current state has played out.
        boolean playedOut = state != null && consumed[this.env][indexOf(env, state)];
        if (best != null && state != null && best.group != null
            && best.group.equals(state.group) && !playedOut)
        {
            if (pending != best)
            {
                pending = best;
                pendingTime = 0;
            }
            // Waiting time grows only while the same candidate stays best: debounce 0.25 at dt 0.1
            // switches on the third frame (0.1, 0.2, then about 0.3).
            pendingTime += dt;
            if (pendingTime < best.debounce)
            {
                return;
            }
        }
        // A NaN transition on the state means the environment's transition is used.
        double transition = best == null || Double.isNaN(best.transition)
                            ? env.transition
                            : best.transition;
        boolean same = sameMotion(best, state);
        // Group members keep the phase, so a switch stays in step; the blend time still applies
        // unless the motion is the same.
        boolean keepPhase = same
                            || (best != null && state != null && best.group != null
                                && best.group.equals(state.group));
        enter(best, same ? 0 : transition, keepPhase);
    }

    private static boolean sameMotion(State a, State b)
    {
        // True only for two distinct non-null states that drive the same motion target; a state
        // compared with itself gives false.
        return a != null && b != null && a != b
               && a.motion.target() == b.motion.target();
    }

    private void enter(State s, double transition, boolean keepPhase)
    {
        // Computed against the old state before it is replaced.
        boolean continues = sameMotion(s, state);
        state = s;
        pending = null;
        // A continuing motion keeps stateTime and is not entered again.
        if (!continues)
        {
            stateTime = 0;
            slots[Signal.STATE_TIME.ordinal()] = 0;
        }
        if (!keepPhase)
        {
            phase = 0; // the new motion starts at its own beginning
        }

        if (s != null && !continues)
        {
            e.stateTime = 0;
            e.phase = phase;
            s.motion.enter(e);
        }
        // Several entries in one frame keep the longest transition.
        plan.transition = Math.max(plan.transition, transition);
    }

    private int indexOf(Environment env, State s)
    {
        // Returns 0 when s is not in env, so such a state sets the first state's flag.
        for (int i = 0; i < env.states.length; i++)
        {
            if (env.states[i] == s)
            {
                return i;
            }
        }
        return 0;
    }

    private static void normalize(Plan plan)
    {
        // Weights 0.2 and 0.6 become 0.25 and 0.75; a total at or below 1e-6 leaves them
        // unchanged.
        float sum = 0;
        for (Sample s : plan.base)
        {
            sum += s.weight;
        }
        if (sum > 1.0e-6f)
        {
            for (Sample s : plan.base)
            {
                s.weight /= sum;
            }
        }
    }

    // ---- timed action layers ------------------------------------------------

    private static final class Playing
    {
        /**
         * time is in animator seconds, weight is the linear fade from 0 to 1, lower is the
         * smoothed lower-body split, and strength scales the layer weight.
         */
        Action action;
        String clip;
        double time;
        boolean mirror;
        float weight;
        float lower;
        float strength = 1;
        /** End time of the current take, or NaN when the clip has none. */
        double until = Double.NaN;
        /** Re-armed takes since the clip started. */
        int take;
        /**
         * Set when rearm held during the current take; used up when the take ends, to add one more
         * take.
         */
        boolean armed;

        /**
         * Copies the playback fields but not until, take or armed; retire sets until itself.
         */
        void takeOver(Playing from)
        {
            action = from.action;
            clip = from.clip;
            time = from.time;
            mirror = from.mirror;
            weight = from.weight;
            lower = from.lower;
            strength = from.strength;
        }
    }

    /**
     * Per slot: the current player, the one fading out, and the chain bookkeeping.
     */
    private static final class SlotRun
    {
        final Playing now = new Playing();
        final Playing fading = new Playing();
        /** A chain handoff: the fading player holds until the new one is fully in. */
        boolean handoff;

        /** Chain trigger state of the previous frame, per action: a new press needs a release first. */
        final BitSet held = new BitSet();
        /** Step of the current or last chain action. */
        int chainStep;
        Action chainAction;
        /**
         * Negative infinity means no chain has ended, which keeps the window check false.
         */
        double chainEnd = Double.NEGATIVE_INFINITY;
    }

    /**
     * The window, in animator seconds, in which a press after a chain action
     * ended continues from its step.
     */
    private static final double CHAIN_WINDOW = 1.0;

    // Re-arm counts only once the clip has run this long (animator seconds);
    // the lower-body split eases with this time constant.
    private static final double REARM_AFTER = 0.075;
    /**
     * At dt 0.05 the split closes about 39% of its gap per frame (1 − e^−0.5).
     */
    private static final double LOWER_SMOOTH = 0.1;

    /**
     * Duration 0, a 2-second clip and speed 0.5 give 4 seconds; the 0.001 floor also applies to
     * zero or negative speeds.
     */
    private double length(Action a, String clip, ClipInfo info)
    {
        // Fixed duration, else the clip's length at its playback speed.
        return a.duration > 0 ? a.duration
                : info.seconds(clip) / Math.max(0.001f, a.speed.eval(slots));
    }

    private void runSlot(int slot, Signals signals, ClipInfo info, double dt)
    {
        // Chooses the first active action in array order but still walks every action, so trigger
        // timers and the held flags stay current; then it starts, keeps or retires the current
        // player and emits the layers.
        SlotRun run = runs[slot];
        Playing now = run.now;
        Playing fading = run.fading;
        Action[] actions = graph.actions[slot];
        double[] since = sinceTrigger[slot];

        Action best = null;
        String bestClip = null;
        boolean restart = false;
        int bestStep = 0;
        for (int i = 0; i < actions.length; i++)
        {
            Action a = actions[i];
            // Raw trigger; chains only accept it as a fresh press.
            boolean fired = a.trigger != null && a.trigger.test(slots);
            // chained: this chain action is the one playing now.
            boolean chained = a.chain && a == now.action;
            // A fresh press past the running link's blend-out point advances
            // the chain.
            boolean advance = false;
            if (a.chain && fired)
            {
                // advance needs a fresh press on the running link after its blend-out point; fired
                // is then true only for a fresh press on a chain that is not running, so holding
                // the trigger never retriggers.
                advance = chained && !run.held.get(i) && now.clip != null
                          && since[i] >= length(a, now.clip, info) - a.blendOut;
                fired = !chained && !run.held.get(i);
            }
            if (a.chain)
            {
                // Records this frame's raw trigger so the next frame can tell a fresh press.
                run.held.set(i, a.trigger != null && a.trigger.test(slots));
            }
            since[i] = fired ? 0.0 : since[i] + dt;
            // A yielding action's timer goes to infinity, and the action is skipped this frame.
            if (a.yield.test(slots))
            {
                since[i] = Double.POSITIVE_INFINITY;
                continue;
            }
            // Once a winner is found, later actions only update their timers.
            if (best != null || !a.playsOn(info.backendId()))
            {
                continue;
            }

            // Chain step: keep the running link, continue after the last one
            // when pressed within CHAIN_WINDOW, else start over.
            int step = !a.chain ? 0
                       : chained ? run.chainStep
                       : run.chainAction == a
                         && e.time - run.chainEnd < CHAIN_WINDOW
                         ? run.chainStep + 1 : 0;
            // Chains pick their clip by step, wrapping with floorMod: 3 choices and step 4 give
            // choice 1. A running action with a pick keeps its clip until it fires again;
            // otherwise the wanted clip is resolved anew each frame.
            String clip = a.chain ? info.resolve(a.choices[Math.floorMod(step, a.choices.length)])
                          : a == now.action && !fired && a.pick != null
                            ? now.clip : info.resolve(a.wanted(slots, signals));
            // An action with no resolvable clip is passed over, and a later one may win.
            if (clip == null)
            {
                continue;
            }
            double length = length(a, clip, info);
            // Active by when, or by trigger: a chain that is not running needs this frame's fresh
            // press, and anything else stays active until blendOut before its length.
            boolean active = (a.when != null && a.when.test(slots))
                             || (a.trigger != null
                                 && (a.chain && !chained ? fired
                                                         : since[i] < length - a.blendOut));
            // A running chain link stays active while its re-arm condition holds.
            if (chained && !active && a.rearm != null && a.rearm.test(slots))
            {
                // A running link held by its rearm condition keeps its slot even past its
                // blend-out point.
                active = true;
            }
            if (advance)
            {
                // Advancing moves to the next link, restarts its timer and counts as a fresh fire.
                step++;
                clip = info.resolve(a.choices[Math.floorMod(step, a.choices.length)]);
                since[i] = 0;
                active = clip != null;
                fired = true;
            }
            if (active)
            {
                best = a;
                bestClip = clip;
                restart = fired;
                bestStep = step;
            }
        }

        // Leaving a running chain remembers it and when it ended: a press soon
        // enough continues from the link after it.
        if (now.action != null && now.action.chain && (best != now.action || restart))
        {
            // Also taken when the same chain restarts, so chainEnd marks every link change.
            run.chainAction = now.action;
            run.chainEnd = e.time;
        }
        if (best == null)
        {
            retire(run, info);
        }
        else if (best != now.action || !bestClip.equals(now.clip) || restart)
        {
            // Consecutive links of one chain hand off to each other.
            boolean handoff = best.chain
                              && (best == now.action
                                  || (now.action == null && fading.action == best));
            // Picking the same action again without a handoff keeps its weight, so it does not
            // fade in from 0 again.
            float carried = best == now.action && !handoff ? now.weight : 0;
            retire(run, info);
            // Only a handoff with a fading link left holds that link back.
            run.handoff = handoff && fading.action != null;
            now.action = best;
            now.clip = bestClip;
            now.time = 0;
            now.mirror = best.mirror.test(slots);
            now.weight = carried;
            // retire leaves now.lower untouched, so a carried weight keeps the previous split.
            now.lower = carried > 0 ? now.lower : MathUtil.clamp01(best.lower.eval(slots));
            now.strength = Math.max(0, best.strength.eval(slots));
            now.take = 0;
            now.armed = false;
            now.until = Double.NaN;
            if (best.chain)
            {
                run.chainAction = best;
                run.chainStep = bestStep;
            }
        }

        if (fading.action != null)
        {
            // During a handoff the old link holds until the new one is fully in.
            if (!run.handoff || now.action == null || now.weight >= 1)
            {
                // fadeOut 0.25 at dt 0.05 removes 0.2 per frame, so the player is gone after 5
                // frames; the 0.001 floor turns a zero fade into a cut.
                fading.weight -= (float) (dt / Math.max(0.001, fading.action.fadeOut));
            }
            // Fading time advances before its layer is built, unlike the current player.
            fading.time += dt * fading.action.speed.eval(slots);
            if (fading.weight <= 0)
            {
                fading.action = null;
            }
            else
            {
                layer(fading);
            }
        }
        if (now.action != null)
        {
            // fadeIn 0.2 at dt 0.05 reaches full weight in 4 frames.
            now.weight = Math.min(1, now.weight
                                     + (float) (dt / Math.max(0.001, now.action.fadeIn)));
            float lower = MathUtil.clamp01(now.action.lower.eval(slots));
            now.lower += (lower - now.lower) * (float) (1 - Math.exp(-dt / LOWER_SMOOTH));
            // until is refreshed before layer, which holds the clip at its length once time passes
            // it.
            now.until = rearmedTake(now, info);
            layer(now);
            // Time advances after the layer, so the layer shows the time at the start of this
            // frame.
            now.time += dt * now.action.speed.eval(slots);
        }
    }

    /**
     * Moves the current player, if it still has weight, into the fading one
     * and clears the current player.
     */
    private void retire(SlotRun run, ClipInfo info)
    {
        Playing now = run.now;
        Playing fading = run.fading;
        // Read before the current player is cleared; a player with weight replaces whatever was
        // fading, and one without weight is simply dropped.
        double held = now.until;
        if (now.action != null && now.weight > 0)
        {
            fading.takeOver(now);
            // A take end already tracked by rearm is kept; otherwise the end of the take in
            // progress is computed from the clip.
            fading.until = !Double.isNaN(held) ? held : until(fading.action, fading.clip,
                                                              fading.time, info);
        }
        now.action = null;
        now.clip = null;
        now.until = Double.NaN;
    }

    /**
     * The end of a looping action's take: {@code Double.NaN} unless the action
     * loops a clip that neither loops nor holds by itself; otherwise the first
     * multiple of the clip's length at or after {@code time}.
     */
    private static double until(Action a, String clip, double time, ClipInfo info)
    {
        if (a == null || !a.loop || clip == null || info.loops(clip) || info.holds(clip))
        {
            return Double.NaN;
        }
        double length = info.seconds(clip);
        // The 1e-6 keeps an exact boundary on itself: time 2 with length 1 gives 2, and time 2.5
        // gives 3.
        return length > 0 ? Math.ceil(time / length - 1.0e-6) * length : Double.NaN;
    }

    /**
     * Extends a looping action with a {@code rearm} condition by one take each
     * time the condition holds during a take; once the takes are played out,
     * the condition restarts the clip.
     *
     * @return the end of the current take, or {@code Double.NaN} when it has none.
     */
    private double rearmedTake(Playing p, ClipInfo info)
    {
        Action a = p.action;
        if (a.rearm == null || !a.loop || info.loops(p.clip) || info.holds(p.clip))
        {
            return Double.NaN;
        }
        double length = info.seconds(p.clip);
        if (length <= 0)
        {
            return Double.NaN;
        }
        // Take n ends at (n + 1) lengths: with length 2, take 0 ends at 2; rearm holding at time 1
        // arms it, and at time 2 the take becomes 1 and the end 4.
        double end = (p.take + 1) * length;
        // REARM_AFTER ignores the condition just after the clip starts.
        if (p.time > REARM_AFTER && a.rearm.test(slots))
        {
            // Holding rearm after the takes ran out jumps back to time 0 and the first take.
            if (p.time >= end)
            {
                p.time = 0; // played out: restart from the first take
                p.take = 0;
                end = length;
            }
            else
            {
                p.armed = true;
            }
        }
        if (p.time >= end && p.armed)
        {
            p.take++;
            p.armed = false;
            end += length;
        }
        return end;
    }

    private void layer(Playing p)
    {
        Action a = p.action;
        Plan.Layer l = plan.newLayer();
        double length = e.info.seconds(p.clip);
        // A one-shot clamps to its length; a loop past its take end holds the last frame; a
        // holding clip or unknown length uses raw time; anything else wraps by the clip length.
        double t = !a.loop ? Math.min(p.time, length)
                           : p.time >= p.until ? length
                           : length <= 0 || e.info.holds(p.clip) ? p.time
                           : (p.time % length);
        l.sample.set(p.clip, t, false, p.mirror, 1);
        l.action = a.id;
        l.mask = a.mask;
        l.override = a.override;
        l.additive = a.additive;
        l.aim = Math.max(0, Math.min(1, a.aim.eval(slots)));
        l.lower = p.lower;
        l.exclusive = a.exclusive;
        // The linear fade is eased through smoothstep01 before strength scales it.
        l.weight = MathUtil.smoothstep01(p.weight) * p.strength;
    }

    /**
     * Assigned first in the constructor; every buffer size comes from it.
     */
    private final AnimGraph graph;
}
