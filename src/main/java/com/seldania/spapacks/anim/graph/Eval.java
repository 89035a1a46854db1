/*
 * Per-tick inputs and outputs for evaluating one entity: slot values, the time step, clip lookups,
 * the output plan and per-node state arrays indexed by motion id.
 */
package com.seldania.spapacks.anim.graph;

import com.seldania.spapacks.anim.signal.Signals;

/** Per-entity mutable evaluation state, internal to the evaluator. */
final class Eval {
    float[] slots;
    double dt, time, phase, stateTime;
    ClipInfo info;
    Plan plan;
    Signals signals;
    double[][] nodes;
    double transition; // longest transition requested, seconds
    double facing;

    /** Scratch target weights {@code [forward, back, right, left]} used by {@link DirectionMotion}. */
    final double[] direction = new double[4];

    void requestTransition(double seconds) {
        // Several requests keep only the longest.
        transition = Math.max(transition, seconds);
    }

    /** Critically damped spring: s[i] is the value, s[i + 1] its velocity. */
    static void spring(double[] s, int i, double target, double halflife, double dt) {
        // A non-positive halflife snaps to the target and clears the velocity.
        if (halflife <= 0) {
            s[i] = target;
            s[i + 1] = 0;
            return;
        }
        double y = 2.77258872224 / (halflife + 1.0e-5) / 2.0;
        double j0 = s[i] - target;
        double j1 = s[i + 1] + j0 * y;
        double eydt = Math.exp(-y * dt);
        s[i] = eydt * (j0 + j1 * dt) + target;
        // This still reads the old velocity, because only s[i] has been overwritten so far.
        s[i + 1] = eydt * (s[i + 1] - j1 * y * dt);
    }
}
