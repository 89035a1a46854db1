/*
 * Holds the compiled settings for the procedural pass: the chest share, spine split and look
 * limits, the lean gains, limits and half-life, the conditions that turn lean and lanterns on, and
 * the flight settings. All fields are final and set once by the package-private constructor. The
 * constructor stores the spineSplit array and the Flight object as given, without copying them.
 */
package com.seldania.spapacks.anim.graph;

/**
 * The procedural part of the compose — look, lean, lantern and flight — kept as data.
 */
public final class Procedural {

    public final float chestShare;

    public final float[] spineSplit;
    public final float maxYaw;
    public final float maxPitch;

    final Expr leanWhen;
    final double leanForward;
    final double leanMaxForward;
    final double leanBank;
    final double leanMaxBank;
    final double leanHalflife;
    final Expr lanternWhen;

    final Flight flight;

    /**
     * Flight settings, with their defaults.
     */
    static final class Flight {
        Expr when;
        /**
         * Only these three have defaults. The remaining flight doubles stay 0 and when stays null
         * unless they are set, and all of the fields stay mutable after the object is passed in.
         */
        double reference = 11;
        double maxTurn = 300;
        double halflife = 0.2;
        double lean, brake, bank;
        double turnBank;
        double armsTrail, armsBrake, armsSide, armsTurnSwing, armsTurnOut;
        double legsTrail, legsSide, legsTurn;
    }

    Procedural(
            float chestShare, float[] spineSplit, float maxYaw, float maxPitch,
            Expr leanWhen, double leanForward, double leanMaxForward, double leanBank,
            double leanMaxBank, double leanHalflife, Expr lanternWhen, Flight flight
    ) {
        this.flight = flight;
        this.spineSplit = spineSplit;
        this.lanternWhen = lanternWhen;
        this.chestShare = chestShare;
        this.maxYaw = maxYaw;
        this.maxPitch = maxPitch;
        this.leanWhen = leanWhen;
        this.leanForward = leanForward;
        this.leanMaxForward = leanMaxForward;
        this.leanBank = leanBank;
        this.leanMaxBank = leanMaxBank;
        this.leanHalflife = leanHalflife;
    }
}
