/*
 * Base for nodes that blend all their children. Subclasses define childWeight, and rate and gather
 * pass each present child the weight it returns, skipping null entries.
 */
package com.seldania.spapacks.anim.graph;

/**
 * A node whose children each contribute under a weight of their own.
 */
abstract class WeightedMotion extends Motion {
    final Motion[] motions;

    WeightedMotion(int id, Motion[] motions) {
        super(id);
        this.motions = motions;
    }

    /**
     * Called once per child in rate and again in gather, so it is evaluated separately for each
     * pass.
     */
    abstract float childWeight(Eval e, float weight, int child);

    /**
     * Enter every present child.
     */
    void enterChildren(Eval e) {
        for (Motion m : motions) {
            if (m != null) {
                m.enter(e);
            }
        }
    }

    /**
     * Like enterChildren, this updates every present child whatever its weight.
     */
    void updateChildren(Eval e) {
        for (Motion m : motions) {
            if (m != null) {
                m.update(e);
            }
        }
    }

    @Override
    final void rate(Eval e, float weight, double[] acc) {
        for (int i = 0; i < motions.length; i++) {
            if (motions[i] != null) {
                motions[i].rate(e, childWeight(e, weight, i), acc);
            }
        }
    }

    @Override
    final void gather(Eval e, float weight) {
        for (int i = 0; i < motions.length; i++) {
            if (motions[i] != null) {
                motions[i].gather(e, childWeight(e, weight, i));
            }
        }
    }

    @Override
    final Motion[] children() {
        return motions;
    }
}
