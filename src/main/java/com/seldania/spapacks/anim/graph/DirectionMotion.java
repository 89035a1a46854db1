/*
 * Node state holds the current four quadrant weights. enter sets them straight to the target, and
 * update eases them toward it at rate. Each child receives the parent weight times its quadrant's
 * weight.
 */
package com.seldania.spapacks.anim.graph;

/** Weights from a movement direction over four quadrants (forward, back, right, left); a
 * missing motion's weight is folded into forward. */
final class DirectionMotion extends WeightedMotion {
    final Expr x, y; // lateral +right, forward +front
    final double rate; // exponential approach rate, 1/s

    DirectionMotion(int id, Expr x, Expr y, double rate, Motion[] motions) {
        super(id, motions);
        this.x = x;
        this.y = y;
        this.rate = rate;
    }

    @Override
    int stateSize() {
        return 4; // forward, back, right, left
    }

    private boolean target(Eval e, double[] want) {
        double side = x.eval(e.slots);
        double forward = y.eval(e.slots);
        if (e.facing != 0.0) { // rotate the input by the facing angle
            double c = Math.cos(e.facing), s = Math.sin(e.facing);
            double f = forward * c - side * s;
            side = side * c + forward * s;
            forward = f;
        }
        // Dividing by the L1 length makes the weights sum to 1: side 0.5 and forward 1.5 give
        // total 2, so forward gets 0.75 and right 0.25.
        double total = Math.abs(side) + Math.abs(forward);
        // Below 0.3 the input counts as stationary: update keeps the previous weights and enter
        // falls back to all-forward.
        if (total < 0.3) return false;
        want[0] = Math.max(0, forward) / total;
        want[1] = Math.max(0, -forward) / total;
        want[2] = Math.max(0, side) / total;
        want[3] = Math.max(0, -side) / total;
        // Index 0 receives the folded weight and is never folded itself.
        for (int i = 1; i < 4; i++) { // no motion for quadrant -> its weight joins forward
            if (motions[i] == null) {
                want[0] += want[i];
                want[i] = 0;
            }
        }
        return true;
    }

    @Override
    void enter(Eval e) {
        double[] s = e.nodes[id];
        // target writes straight into the state, so a moving start has no easing.
        if (!target(e, s)) { // stationary starts all-forward
            s[0] = 1;
            s[3] = 0;
            s[2] = 0;
            s[1] = 0;
        }
        enterChildren(e);
    }

    @Override
    void update(Eval e) {
        double[] s = e.nodes[id];
        // The shared scratch array avoids allocating each tick; its values are only read within
        // this call.
        double[] want = e.direction;
        if (target(e, want)) {
            // Stepping by k = 1 - exp(-rate * dt) gives the same result for one long step as for
            // several short ones. With rate 10 and dt 0.05, k is about 0.39, so each weight closes
            // 39% of its gap.
            double k = 1 - Math.exp(-rate * e.dt);
            for (int i = 0; i < 4; i++) s[i] += (want[i] - s[i]) * k;
        }
        updateChildren(e);
    }

    @Override
    float childWeight(Eval e, float weight, int i) {
        return (float) (weight * e.nodes[id][i]);
    }

    @Override
    double onceSeconds(Eval e) {
        return 0;
    }
}
