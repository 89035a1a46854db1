/*
 * Forwards every call unchanged to target. target must be assigned before the first call, since
 * each method dereferences it.
 */
package com.seldania.spapacks.anim.graph;

/**
 * A reference to a named motion, resolved into {@link #target}. Carries nothing of its own: every call is forwarded to the target.
 */
final class RefMotion extends Motion {
    final String ref;
    Motion target;

    RefMotion(int id, String ref) {
        super(id);
        this.ref = ref;
    }

    @Override
    Motion target() {
        // Delegates to target.target() rather than returning target, so chained references
        // collapse to whatever the last target reports.
        return target.target();
    }

    @Override
    void enter(Eval e) {
        target.enter(e);
    }

    @Override
    void update(Eval e) {
        target.update(e);
    }

    @Override
    void rate(Eval e, float weight, double[] acc) {
        target.rate(e, weight, acc);
    }

    @Override
    void gather(Eval e, float weight) {
        target.gather(e, weight);
    }

    @Override
    double onceSeconds(Eval e) {
        return target.onceSeconds(e);
    }

    @Override
    boolean available(Eval e) {
        return target.available(e);
    }
}
