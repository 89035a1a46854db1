/*
 * Base of the motion tree nodes that GraphLoader builds. id indexes the loader's state-size table,
 * which reads stateSize after the node is built. The defaults describe a node with no state, no
 * children and itself as its target.
 */
package com.seldania.spapacks.anim.graph;

/**
 * A node of the motion tree.
 */
abstract class Motion {
	final int id;

	Motion(int id) {
		this.id = id;
	}

	/** Size of this node's state; zero by default. */
	int stateSize() {
		return 0;
	}

	abstract void enter(Eval e);

	abstract void update(Eval e);

	abstract void rate(Eval e, float weight, double[] acc);

	abstract void gather(Eval e, float weight);

	abstract double onceSeconds(Eval e);

	/** The node a reference stands for; itself by default. */
	Motion target() {
		return this;
	}

	/** Child nodes; none by default. */
	Motion[] children() {
		return NONE;
	}

	/** Whether any child node is available. */
	boolean available(Eval e) {
		// Null children are skipped, and a node with no children is unavailable unless it
		// overrides this method.
		for (Motion child : children()) {
			if (child != null && child.available(e)) return true;
		}
		return false;
	}

	private static final Motion[] NONE = new Motion[0];
}
