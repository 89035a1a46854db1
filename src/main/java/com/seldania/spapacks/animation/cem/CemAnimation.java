/*
 * One loaded jem: its assignments compiled in file order over one frozen Symbols table, and what
 * each slot is bound to before the assignments run: an input, a channel of a vanilla part or of
 * the root, a model part's rest value, or nothing (var.*, varb.* and unknown names), which keeps
 * the slot's last value. Immutable and shared by every player; the per-player slot arrays live in
 * CemPose and CemFace.
 */
package com.seldania.spapacks.animation.cem;

import java.util.List;

/** A compiled CEM player animation. */
public final class CemAnimation {
    /** Channels of a part: rx ry rz (radians), tx ty tz (pixels), sx sy sz, then visible. */
    static final List<String> CHANNELS = List.of("rx", "ry", "rz", "tx", "ty", "tz", "sx", "sy", "sz", "visible");
    /** The six vanilla parts in VanillaAnimation's order, then the root that moves the whole body. */
    static final List<String> ROWS = List.of("body", "head", "right_arm", "left_arm", "right_leg", "left_leg", "root");
    /**
     * Binding codes: NONE keeps the slot, below ROW is an input index, ROW + row * 10 + channel a
     * row's channel and REST a model part's rest value.
     */
    static final int NONE = -1, ROW = 1000, REST = 2000;

    private final Symbols symbols;
    /** Assignment i writes exprs[i] into slot targets[i]. */
    private final int[] targets;
    private final MolangExpr[] exprs;
    private final int[] bind;
    private final float[] rest;
    private final boolean[] assigned;
    private final boolean locomotion, face;

    CemAnimation(Symbols symbols, int[] targets, MolangExpr[] exprs, int[] bind, float[] rest,
            boolean locomotion, boolean face) {
        this.symbols = symbols;
        this.targets = targets;
        this.exprs = exprs;
        this.bind = bind;
        this.rest = rest;
        this.locomotion = locomotion;
        this.face = face;
        assigned = new boolean[symbols.size()];
        for (int t : targets) assigned[t] = true;
    }

    /** Whether it assigns a channel of one of the six vanilla parts. */
    public boolean drivesLocomotion() {
        return locomotion;
    }

    /** Whether it assigns a channel of a part mounted on the head that is not a vanilla part. */
    public boolean drivesFace() {
        return face;
    }

    /** How many assignments run per sample. */
    public int assignments() {
        return targets.length;
    }

    /** The slot an assigned "part.channel" is written to, or -1 when nothing assigns it. */
    public int assignedSlot(String name) {
        int slot = symbols.find(name);
        return slot >= 0 && assigned[slot] ? slot : -1;
    }

    int size() {
        return symbols.size();
    }

    /** Whether a slot is an assigned channel of a model part, as the face overlay draws them. */
    boolean drawn(int slot) {
        return assigned[slot] && bind[slot] == REST;
    }

    /**
     * One sample over v. Row channels read rows (the six parts) and root, translations relative to
     * defaults (the parts' rest x, y, z; the root's rest is 0); a null row reads the rest pose, 0
     * and scale 1, and takes nothing back. Rest parts restart from their rest values, the
     * assignments run in order, and assigned row channels are written back, adding the default.
     */
    void run(float[] v, CemInput in, float ticks, float frame, float[][] rows, float[][] defaults, float[] root) {
        for (int s = 0; s < v.length; s++) {
            int b = bind[s];
            if (b >= REST) {
                v[s] = rest[s];
            } else if (b >= ROW) {
                int r = (b - ROW) / 10, c = (b - ROW) % 10;
                float[] row = r == 6 ? root : rows == null ? null : rows[r];
                v[s] = c == 9 ? 1 : row == null ? (c >= 6 ? 1 : 0) : row[c] - offset(r, c, defaults);
            } else if (b >= 0) {
                v[s] = in.get(b, ticks, frame);
            }
        }
        for (int i = 0; i < targets.length; i++) v[targets[i]] = exprs[i].eval(v);
        for (int s = 0; s < v.length; s++) {
            int b = bind[s] - ROW;
            if (!assigned[s] || b < 0 || b >= REST - ROW || b % 10 == 9) continue;
            float[] row = b / 10 == 6 ? root : rows == null ? null : rows[b / 10];
            if (row != null) row[b % 10] = v[s] + offset(b / 10, b % 10, defaults);
        }
    }

    private static float offset(int r, int c, float[][] defaults) {
        return c >= 3 && c < 6 && r < 6 && defaults != null ? defaults[r][c - 3] : 0;
    }
}
