/*
 * Keeps a spring-smoothed driver value and its velocity as node state. enter snaps the value to
 * the driver, and update springs it toward the driver each tick. Each child then gets the parent
 * weight times a piecewise-linear weight read from the smoothed value.
 */
package com.seldania.spapacks.anim.graph;

/** Linear blend between children placed at points {@code at}, driven by a spring-smoothed value. */
final class BlendMotion extends WeightedMotion {
    final Expr by;
    final double halflife;
    final double[] at;

    BlendMotion(int id, Expr by, double halflife, double[] at, Motion[] motions) {
        super(id, motions);
        this.by = by;
        this.halflife = halflife;
        this.at = at;
    }

    @Override
    int stateSize() {
        return 2;
    }

    @Override
    void enter(Eval e) {
        e.nodes[id][0] = by.eval(e.slots);
        e.nodes[id][1] = 0.0;
        enterChildren(e);
    }

    @Override
    void update(Eval e) {
        Eval.spring(e.nodes[id], 0, by.eval(e.slots), halflife, e.dt);
        updateChildren(e);
    }

    /**
     * at must be sorted ascending and non-empty; values past either end go wholly to the end
     * child. Example: at = {0, 1, 3} and x = 2 give t = 0.5 between children 1 and 2, so the
     * weights are 0, 0.5 and 0.5.
     */
    private float weight(Eval e, int i) {
        double x = e.nodes[id][0];
        int n = at.length;
        if (x <= at[0]) return i == 0 ? 1f : 0f;
        if (x >= at[n - 1]) return i == n - 1 ? 1f : 0f;
        for (int j = 0; j < n - 1; j++) {
            if (x <= at[j + 1]) {
                double t = (x - at[j]) / (at[j + 1] - at[j]);
                return i == j ? (float) (1 - t) : i == j + 1 ? (float) t : 0f;
            }
        }
        return 0f;
    }

    @Override
    float childWeight(Eval e, float weight, int i) {
        return weight * weight(e, i);
    }

    @Override
    double onceSeconds(Eval e) {
        double s = 0;
        // Takes the longest child length whatever the children's current weights.
        for (Motion m : motions) s = Math.max(s, m.onceSeconds(e));
        return s;
    }
}
