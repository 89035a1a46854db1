/*
 * Turns successive timestamps in seconds into frame deltas; last starts as NaN, so the first call
 * has no previous time.
 */
package com.seldania.spapacks.util;

/** Animation-frame clock safe for initial zero timestamps and already-sampled frames. */
public final class FrameClock {
    private double last = Double.NaN;

    public double step(double nowSeconds, double maximumSeconds) {
        double dt = Double.isNaN(last) ? 0 : Math.max(0, Math.min(maximumSeconds, nowSeconds - last));
        last = nowSeconds;
        return dt;
    }

    /**
     * Uses the fallback on the first call and for zero, backward or too-long gaps.
     */
    public double stepOr(double nowSeconds, double maximumSeconds, double fallbackSeconds) {
        double dt = Double.isNaN(last) ? fallbackSeconds : nowSeconds - last;
        if (dt <= 0 || dt > maximumSeconds) dt = fallbackSeconds;
        last = nowSeconds;
        return dt;
    }

    public boolean same(double nowSeconds) { return nowSeconds == last; }
    public double last() { return last; }
}
