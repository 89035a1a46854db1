/*
 * Lists every player quantity an animation expression can read. Each is exposed under "q." plus
 * its lowercase name, such as q.swing_progress. COUNT gives the number of signals, for sizing
 * arrays indexed by ordinal.
 */
package com.seldania.spapacks.anim.signal;

import java.util.Locale;

/**
 * Everything an expression may ask about the player.
 */
public enum Signal {
    TIME,
    DT,

    SPEED,
    FORWARD,
    SIDE,
    VERTICAL,
    RECENT_SPEED,
    TURN,
    DISTANCE,
    LOOK_YAW,
    LOOK_PITCH,

    ON_GROUND,
    MOVING,
    MOVING_BACKWARD,
    SPRINTING,
    RUNNING,
    SNEAKING,
    CRAWLING,
    SLOWED,
    SPRINT_STOPPING,

    SWIMMING, IN_WATER, SUBMERGED, CLIMBING, GLIDING, FLYING, RIDING, VEHICLE,
    BOAT_DRIVER, PADDLING, PADDLE_TURN, PADDLE_PHASE,
    SLEEPING,
    SLOW_FALLING,
    CLING_GRACE,

    BOUNCING,
    BOUNCE_CONTACT,

    AIR_TIME,
    FALL_DISTANCE,
    DESCENDING,
    DESCENT_TIME,

    JUMPED,
    SLOW_JUMP,
    JUMP_LEFT,
    STEPPED_OFF,
    FALL_HIGH,
    LEFT_FOOT_LEAD,
    JUMP_START,

    LANDED,
    LAND_SPEED,


    SWING_START,
    USE_START,
    USE_STOP,
    RELEASED,

    HANDS_SWAPPED,
    ITEM_DRAWN,
    HURT,



    SWINGING,
    SWING_PROGRESS,
    SWING_OFFHAND,
    SWING_SWORD,
    SWING_INDEX,
    HOLD_SWORD,
    USING,
    USE_ACTION,
    USE_TIME,
    USE_OFFHAND,
    CROSSBOW_CHARGED,
    CROSSBOW_OFFHAND,

    RELEASE_LEFT,
    RELEASE_KIND,
    HOLD_MAIN_LEFT,
    HOLD_BOTH,
    HOLDING,
    LANTERN_RIGHT, LANTERN_LEFT,
    LANTERN_PITCH, LANTERN_ROLL,

    AFK,
    FIDGET,
    FIDGET_PICK,
    AFK_ITEM,

    BC_ATTACKING, BC_ARMS,

    EXTERNAL_BODY,
    CARRYING,

    CEM_FULL,


    STATE_TIME,
    ENV_TIME;

    /**
     * The name an expression reads, like {@code q.on_ground}.
     */
    public final String key = "q." + name().toLowerCase(Locale.ROOT);

    /**
     * This value changes whenever a constant is added or removed, so anything indexed by ordinal
     * must be sized from it rather than from a fixed number.
     */
    public static final int COUNT = values().length;
}
