/*
 * Chooses one child by testing conditions in array order against e.slots and stores the chosen
 * index in its one state slot in e.nodes. It routes enter, update, rate, gather and onceSeconds to
 * that child only. When the choice changes during update, the new child is entered and a blend of
 * this node's transition is requested.
 */
package com.seldania.spapacks.anim.graph;

/**
 * The first match wins; a clause with no {@code when} matches anything. Unless latched, the choice is re-evaluated every update, and the
 * node remembers which one it holds.
 */
final class SelectMotion extends Motion {
    /**
     * Parallel to motions. A null entry always matches, so clauses after it are never chosen.
     */
    final Expr[] when;
    final Motion[] motions;
    final boolean latch;
    /**
     * Seconds to blend when this node's choice changes.
     */
    final double transition;

    SelectMotion(int id, Expr[] when, Motion[] motions, boolean latch, double transition) {
        super(id);
        this.when = when;
        this.motions = motions;
        this.latch = latch;
        this.transition = transition;
    }

    @Override
    int stateSize() {
        return 1;
    }

    private int choose(Eval e) {
        for (int i = 0; i < motions.length; i++) {
            if (when[i] == null || when[i].test(e.slots)) {
                return i;
            }
        }
        return -1;
    }

    private Motion current(Eval e) {
        // The index is stored as a double, hence the cast.
        int i = (int) e.nodes[id][0];
        // -1: no clause matched.
        return i < 0 ? null : motions[i];
    }

    @Override
    void enter(Eval e) {
        int i = choose(e);
        e.nodes[id][0] = i;
        if (i >= 0) {
            motions[i].enter(e);
        }
    }

    @Override
    void update(Eval e) {
        if (!latch) {
            int i = choose(e);
            // Switching to -1 still requests the transition, and the child chosen before gets no
            // call when it is left.
            if (i != (int) e.nodes[id][0]) {
                e.nodes[id][0] = i;
                if (i >= 0) {
                    motions[i].enter(e);
                }
                e.requestTransition(transition);
            }
        }
        // Read after any switch, so a newly entered child is also updated in the same tick.
        Motion m = current(e);
        if (m != null) {
            m.update(e);
        }
    }

    @Override
    void rate(Eval e, float weight, double[] acc) {
        Motion m = current(e);
        if (m != null) {
            m.rate(e, weight, acc);
        }
    }

    @Override
    void gather(Eval e, float weight) {
        Motion m = current(e);
        if (m != null) {
            m.gather(e, weight);
        }
    }

    @Override
    Motion[] children() {
        return motions;
    }

    @Override
    double onceSeconds(Eval e) {
        Motion m = current(e);
        return m == null ? 0 : m.onceSeconds(e);
    }
}
