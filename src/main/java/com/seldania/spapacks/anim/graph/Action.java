/*
 * Holds one parsed action's settings: its slot, priority, the expressions that gate and shape it,
 * and how it chooses a clip. The evaluator in this package reads the fields directly. wanted()
 * picks the clip name for the current slot values, and playsOn() limits the action to its listed
 * backends through Environment.playsOn.
 */
package com.seldania.spapacks.anim.graph;

import com.seldania.spapacks.anim.signal.ClipSignal;
import com.seldania.spapacks.anim.signal.Signals;

final class Action {
    final String id;
    final String slot;
    final int priority;

    final Expr when;
    final Expr trigger;
    final Expr yield;
    final String clip;
    final ClipSignal clipSignal;
    final Expr pick;
    final String[] choices;
    final String[] backends;

    final double blendOut;
    final String mask;
    final String override;
    final boolean additive;
    final Expr mirror;
    final boolean loop;
    final Expr speed;
    final double fadeIn, fadeOut;
    final double duration;
    final Expr aim;
    final Expr lower;
    /** Only set when there are choices to chain through. */
    final boolean chain;
    final Expr strength;
    final Expr rearm;
    final boolean exclusive;

    Action(String id, String slot, int priority, Expr when, Expr trigger, Expr yield, String clip,
           ClipSignal clipSignal, Expr pick, String[] choices, String[] backends, String mask, String override, boolean additive, Expr mirror, boolean loop, Expr speed,
           double fadeIn, double fadeOut, double blendOut, double duration, Expr aim, Expr lower, boolean chain, Expr strength, Expr rearm, boolean exclusive) {
        this.rearm = rearm;
        this.exclusive = exclusive;
        this.lower = lower;
        // Requiring a non-null, non-empty choices array means a true chain always has at least one
        // choice to index.
        this.chain = chain && choices != null && choices.length > 0;
        this.strength = strength;
        this.duration = duration;
        this.aim = aim;
        this.id = id;
        this.slot = slot;
        this.priority = priority;
        this.when = when;
        this.trigger = trigger;
        this.yield = yield;
        this.clip = clip;
        this.clipSignal = clipSignal;
        this.pick = pick;
        this.choices = choices;
        this.backends = backends;
        this.blendOut = blendOut;
        this.mask = mask;
        this.override = override;
        this.additive = additive;
        this.mirror = mirror;
        this.loop = loop;
        this.speed = speed;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
    }

    boolean playsOn(String backend) {
        // An empty backends array means the action plays on every backend.
        return Environment.playsOn(backends, backend);
    }

    String wanted(float[] slots, Signals signals) {
        // Precedence is clip signal first, then pick over choices, then the fixed clip, which may
        // itself be null.
        if (clipSignal != null) return signals.clip(clipSignal);
        if (pick != null) {
            // The pick value is floored and wrapped with floorMod, so with 3 choices 4.7 gives
            // index 1 and -0.2 gives index 2; choices must be non-empty whenever pick is set,
            // since floorMod by zero throws.
            int i = (int) Math.floor(pick.eval(slots));
            return choices[Math.floorMod(i, choices.length)];
        }
        return clip;
    }
}
