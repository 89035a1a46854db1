/*
 * A leaf motion that samples one clip, named literally or by a clip signal and resolved through
 * ClipInfo. rate() adds its weighted playback rate into acc, but only for SYNC clips. gather()
 * appends a weighted sample to the plan, with a time that depends on the Time mode. onceSeconds()
 * reports the play length of ONCE clips. It keeps no per-node state, so enter and update do
 * nothing.
 */
package com.seldania.spapacks.anim.graph;

import com.seldania.spapacks.anim.signal.ClipSignal;
import com.seldania.spapacks.anim.signal.Signal;

final class ClipMotion extends Motion {
    final String name;          // literal clip name (fallbacks handled by ClipInfo.resolve)
    final ClipSignal signal;
    final Time time;
    final double perBlock, perSecond, stride;
    final Expr phase, speed, mirror;

    enum Time {SYNC, FREE, ONCE, PHASE }

    ClipMotion(int id, String name, ClipSignal signal, Time time, double perBlock, double perSecond, double stride, Expr phase, Expr speed, Expr mirror) {
        super(id);
        this.signal = signal;
        this.stride = stride;
        this.name = name;
        this.time = time;
        this.perBlock = perBlock;
        this.perSecond = perSecond;
        this.phase = phase;
        this.speed = speed;
        this.mirror = mirror;
    }

    private String clip(Eval e) {
        // With a signal set but no Signals on the Eval, resolve is given null.
        return e.info.resolve(signal == null ? name : e.signals == null ? null : e.signals.clip(signal));
    }

    @Override
    void enter(Eval e) {
    }

    @Override
    void update(Eval e) {
    }

    @Override
    void rate(Eval e, float weight, double[] acc) {
        // acc[0] sums weight times rate and acc[1] sums weight across all SYNC clips that add to
        // it.
        if (time != Time.SYNC || weight <= 0f) return;
        float speed = this.speed.eval(e.slots);
        double rate;
        // Rate sources in order: perBlock times the speed signal, then perSecond times the speed
        // expression, then the clip's own length.
        if (perBlock > 0) {
            rate = perBlock * e.slots[Signal.SPEED.ordinal()];
        } else if (perSecond > 0) {
            rate = perSecond * speed;
        } else {
            // The clip's own stride wins; this motion's stride is the fallback.
            String clip = clip(e);
            double seconds = clip == null ? 0 : e.info.seconds(clip);
            if (seconds <= 0) return;
            // Example: a 2 s clip at speed 1 gives 0.5 per second; with stride 4 and a speed
            // signal of 6 that becomes 0.5 * 6 / 4 = 0.75.
            rate = speed / seconds;
            double stride = e.info.stride(clip);
            // The negated test also treats a NaN stride as missing.
            if (!(stride > 0)) stride = this.stride;
            if (stride > 0) rate *= e.slots[Signal.SPEED.ordinal()] / stride;
        }
        acc[0] += weight * rate;
        acc[1] += weight;
    }

    @Override
    void gather(Eval e, float weight) {
        // Near-zero weights add no sample to the plan.
        if (weight <= 0.0001f) return;
        String clip = clip(e);
        if (clip == null) return;
        boolean mirror = this.mirror.test(e.slots);
        var s = e.plan.newSample();
        switch (time) {
            // SYNC plays at the shared e.phase and PHASE at its own expression, both looping; FREE
            // and ONCE use the time since the state was entered, scaled by speed, and ONCE is
            // clamped to the clip length.
            case SYNC -> s.set(clip, e.phase, true, mirror, weight);
            case FREE -> s.set(clip, e.stateTime * speed.eval(e.slots), false, mirror, weight);
            case ONCE -> s.set(clip, Math.min(e.stateTime * speed.eval(e.slots), e.info.seconds(clip)), false, mirror, weight);
            case PHASE -> s.set(clip, phase.eval(e.slots), true, mirror, weight);
        }
        e.plan.base.add(s);
    }

    @Override
    boolean available(Eval e) {
        return clip(e) != null;
    }

    @Override
    double onceSeconds(Eval e) {
        if (time != Time.ONCE) return 0;
        String clip = clip(e);
        float speed = this.speed.eval(e.slots);
        // Example: a 3 s clip at speed 1.5 lasts 2 s; a null clip or a non-positive speed gives 0.
        return clip == null || speed <= 0f ? 0 : e.info.seconds(clip) / speed;
    }
}
