/*
 * The per-player values a jem's expressions read, filled by CemBinding once per render. NAMES
 * gives the CEM variable name of each value in the order of get(); booleans read as 1 or 0, and
 * the last two names are the sample's time in ticks and the seconds since the previous sample.
 */
package com.seldania.spapacks.animation.cem;

import java.util.List;

/** The CEM animation inputs of one player. */
public final class CemInput {
    /** CEM variable names, indexed like {@link #get}. */
    static final List<String> NAMES = List.of("limb_swing", "limb_speed", "age", "head_yaw", "head_pitch",
            "rot_y", "pos_y", "velocity_y", "move_forward", "move_strafing", "distance", "hurt_time", "id",
            "fluid_depth", "is_hurt", "is_on_ground", "is_in_water", "is_in_lava", "is_sprinting", "is_sneaking",
            "is_swimming", "is_crawling", "is_climbing", "is_gliding", "is_flying", "is_riding", "is_jumping",
            "is_using_item", "is_blocking", "is_right_handed", "is_holding_item_right", "is_holding_item_left",
            "is_in_gui", "is_paused", "time", "frame_time");

    /** Angles in degrees, age in ticks, positions and distance in blocks. */
    public float limbSwing, limbSpeed, age, headYaw, headPitch, yaw, posY, velocityY, moveForward, moveStrafing,
            distance;
    public int hurtTime, id, fluidDepth;
    public boolean onGround, inWater, inLava, sprinting, sneaking, swimming, crawling, climbing, gliding, flying,
            riding, jumping, usingItem, blocking, rightHanded, holdingRight, holdingLeft, inGui, paused;

    /** The value named NAMES.get(i); rot_y is the body yaw in radians, as CEM gives it. */
    float get(int i, float ticks, float frame) {
        return switch (i) {
            case 0 -> limbSwing;
            case 1 -> limbSpeed;
            case 2 -> age;
            case 3 -> headYaw;
            case 4 -> headPitch;
            case 5 -> (float) Math.toRadians(yaw);
            case 6 -> posY;
            case 7 -> velocityY;
            case 8 -> moveForward;
            case 9 -> moveStrafing;
            case 10 -> distance;
            case 11 -> hurtTime;
            case 12 -> id;
            case 13 -> fluidDepth;
            case 14 -> flag(hurtTime > 0);
            case 15 -> flag(onGround);
            case 16 -> flag(inWater);
            case 17 -> flag(inLava);
            case 18 -> flag(sprinting);
            case 19 -> flag(sneaking);
            case 20 -> flag(swimming);
            case 21 -> flag(crawling);
            case 22 -> flag(climbing);
            case 23 -> flag(gliding);
            case 24 -> flag(flying);
            case 25 -> flag(riding);
            case 26 -> flag(jumping);
            case 27 -> flag(usingItem);
            case 28 -> flag(blocking);
            case 29 -> flag(rightHanded);
            case 30 -> flag(holdingRight);
            case 31 -> flag(holdingLeft);
            case 32 -> flag(inGui);
            case 33 -> flag(paused);
            case 34 -> ticks;
            default -> frame;
        };
    }

    private static float flag(boolean value) {
        return value ? 1f : 0f;
    }
}
