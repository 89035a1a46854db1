/*
 * Derives translations for limb helper bones from each limb root's rotation. For each root b it
 * reads the quaternion in rotations[b] and the translation in states[b]. It writes states[b+1] and
 * states[b+3] through states[b+10], and leaves states[b+2] untouched. states[b] must already hold
 * the root translation, because the corner positions add it in.
 */
package com.seldania.spapacks.rig;

final class JointDrivers {
    /**
     * Bone indices of the four limb roots; each root's helpers are the ten bones that follow it.
     */
    private static final int[] LIMBS = {30, 42, 3, 15};
    private static final double[] HALF_WIDTH = {1.5D / 16.0D, 1.5D / 16.0D, 2.0D / 16.0D, 2.0D / 16.0D};
    private static final double HALF_DEPTH = 2.0D / 16.0D;
    private static final double[] CORNER_X = {1.0D, -1.0D, 1.0D, -1.0D};
    private static final double[] CORNER_Z = {1.0D, 1.0D, -1.0D, -1.0D};
    private static final double CORNER_LIMIT = 0.1235D;
    private static final double SLACK = 0.0005D;
    private static final double MIN_SPREAD = 0.1464466094D;
    private static final float SNAP = 0.0001F;

    private JointDrivers() { }

    /**
     * Rounds to float, then snaps values in [0, SNAP] to exactly 0 and values within SNAP below 1
     * to exactly 1: 0.00005 becomes 0 and 0.99995 becomes 1, while -0.00005 is kept as it is.
     */
    private static double curve(double raw) {
        float value = (float) raw;
        if (value >= 0.0F && value <= SNAP) return 0.0D;
        if (value <= 1.0F && 1.0F - value <= SNAP) return 1.0D;
        return value;
    }

    static void evaluate(float[][] rotations, float[][] states) {
        for (var i = 0; i < LIMBS.length; i++) limb(rotations, states, LIMBS[i], HALF_WIDTH[i]);
    }

    private static void limb(float[][] rotations, float[][] states, int b, double halfWidth) {
        var x = rotations[b][0];
        var y = rotations[b][1];
        var z = rotations[b][2];
        var w = rotations[b][3];
        var t = states[b];
        var raw = 1.0D - x * x - z * z;
        // Flooring raw at MIN_SPREAD keeps every division by spread bounded, so a rotation with
        // x*x + z*z near 1 never divides by zero.
        var spread = Math.max(raw, MIN_SPREAD);
        // Halves of the rotation matrix's off-diagonal entries, rRC at row R and column C.
        var r01 = x * y - w * z;
        var r10 = x * y + w * z;
        var r21 = y * z + w * x;
        var r12 = y * z - w * x;
        var r02 = x * z + w * y;
        var r20 = x * z - w * y;

        var length = halfWidth * Math.abs(r01) + HALF_DEPTH * Math.abs(r21);
        // extra is how far the width-weighted tilt, divided by spread, exceeds CORNER_LIMIT; it
        // stays zero until that limit is passed.
        var extra = curve(Math.max(length / spread - CORNER_LIMIT, 0.0D));
        states[b + 1][0] = (float) curve(extra * 2.0D * r10);
        states[b + 1][1] = (float) curve(extra * (2.0D - 2.0D * (x * x + z * z)));
        states[b + 1][2] = (float) curve(extra * 2.0D * r12);

        for (var i = 0; i < 4; i++) {
            var px = CORNER_X[i] * halfWidth;
            var pz = CORNER_Z[i] * HALF_DEPTH;
            var cross = -(px * r01 + pz * r21) / spread;
            var vertical = curve(cross + extra);
            // Only the y component of corner bones b+3..b+6 is written, limited to plus or minus
            // CORNER_LIMIT.
            states[b + 3 + i][1] = (float) curve(Math.min(Math.max(vertical, -CORNER_LIMIT), CORNER_LIMIT));

            var scaleU = -(px * r10 + pz * r12) / spread;
            var hinge = curve(Math.min(Math.max(scaleU - extra, -CORNER_LIMIT), CORNER_LIMIT));
            var excess = extra + hinge + SLACK;
            var out = states[b + 7 + i];
            out[0] = (float) curve(excess * 2.0D * r01 + (1.0D - 2.0D * (y * y + z * z)) * px + 2.0D * r02 * pz - px + t[0]);
            out[1] = (float) curve(extra + excess * (1.0D - 2.0D * (x * x + z * z)) + 2.0D * r10 * px + 2.0D * r12 * pz - SLACK + t[1]);
            out[2] = (float) curve(excess * 2.0D * r21 + 2.0D * r20 * px + (1.0D - 2.0D * (x * x + y * y)) * pz - pz + t[2]);
        }
    }
}
