/*
 * Plain mutable record of one tick of player state, filled by the caller and read by
 * SignalTracker.tick; it holds no logic.
 */
package com.seldania.spapacks.anim.signal;

/**
 * Input to {@link SignalTracker}. Positions are meaningful on any tracked avatar; inputs that only
 * the owning client can sense are read only when {@link #local} is set.
 *
 * <p>Deliberately not Minecraft-typed, so the tracker stays engine-free; the client fills it in.
 */
public final class TickInput {

    /** This instance belongs to the player being controlled on this client. */
    public boolean local;

    /**
     * Position in blocks; the tracker takes its change between ticks and zeroes moves of more than
     * 8 blocks.
     */
    public double x, y, z;

    /** Vertical velocity, blocks/tick. Read only for the local player. */
    public double velocityY;

    /**
     * Degrees; converted with Math.toRadians for the facing projection.
     */
    public float bodyYaw;
    public float limbSwing;
    public boolean onGround;
    /** On top of a slime block. */
    public boolean onSlime;

    /** Actually pressing a WASD key; read only for the local player. */
    public boolean movementKeys;
    /**
     * Read only for the local player; remote jumps are inferred from position.
     */
    public boolean jumpKey;
    public boolean sneaking;
    public boolean sprinting;
    public boolean crawling;
    public boolean swimming;
    public boolean inWater;
    /** Head is under water. */
    public boolean submerged;
    public boolean climbing;
    public boolean gliding;
    public boolean flying;
    public boolean sleeping;
    public boolean slowFalling;
    public float fallDistance;
    /**
     * 0 = on foot, 1 = a boat, other values are other vehicles.
     */
    public int vehicle;
    public boolean boatDriver;
    public boolean leftOar;
    public boolean rightOar;
    /** Oar sweep phase. */
    public double paddlePhase;
    /**
     * A rise from one tick to the next raises the hurt event.
     */
    public int hurtTime;

    public boolean swinging;
    /**
     * Counts up during a swing; a drop while swinging is read as a new swing, and 6 gives full
     * swing progress.
     */
    public int swingTicks;
    public boolean swingOffhand;
    public boolean swingSword;
    public boolean holdSword;
    /** A use-item animation is running (eating, drawing a bow, ...). */
    public boolean using;
    /** {@link UseAction} while {@link #using}. */
    public int useAction;
    public boolean useOffhand;
    /**
     * Reported as use time after dividing by 20.
     */
    public int useTicks;
    public boolean crossbowChargedMain;
    public boolean crossbowChargedOff;
    /** Held item per hand, for telling a weapon swap from a fresh draw. */
    public String mainItem = "";

    public String offItem = "";
    /**
     * A slot change alone also counts as drawing an item.
     */
    public int mainSlot = -1;
    /** Main/off hand holds a lantern. */
    public boolean lanternMain;

    public boolean lanternOff;
    /**
     * Decides which side a release or a lantern is on.
     */
    public boolean mainArmLeft;
    /** External combat animation is mid-attack. */
    public boolean bcAttacking;
    /** External combat animation is driving the arms. */
    public boolean bcArms;
    /** External combat animation is playing. */
    public boolean bcPlaying;
    /** Body is animated by another mod. */
    public boolean externalBody;
    /** Carrying a block or item. */
    public boolean carrying;
}
