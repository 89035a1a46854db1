/*
 * Simulates a held lantern as two independent damped pendulums, pitch forward and back and roll
 * across the body, advanced once per tick. tick derives velocity and acceleration from position
 * changes and rotates them into the body's frame. It mixes them with turning into a clamped drive
 * per axis and feeds that drive to swing. The first tick after construction or reset, and any step
 * longer than 4 units, only records a starting point.
 */
package com.seldania.spapacks.anim.signal;

import com.seldania.spapacks.util.MathUtil;

/**
 * A spring-damped swing of a held lantern, driven by the holder's movement and turning.
 * {@link #pitchNow}/{@link #rollNow} are the current angles, the {@code Prev} fields the ones from
 * the tick before.
 */
final class LanternSwing {

    /** Pull back toward hanging straight. */
    private static final float RESTORING_FORCE = 0.035f;
    /** Share of angular speed lost per tick. */
    private static final float DAMPING = 0.08f;
    /** Drive from acceleration. */
    private static final float ACCEL_GAIN = 0.35f;
    /** Drive from speed. */
    private static final float SPEED_GAIN = 0.008f;

    /** Drive from vertical speed change. */
    private static final float VERTICAL_GAIN = 0.1f;
    /** Drive from turning, per degree. */
    private static final float TURN_GAIN = 0.006f;
    /** Largest drive per tick on either axis. */
    private static final float MAX_DRIVE = 0.09f;
    /** Largest angular speed per tick. */
    private static final float MAX_ANGULAR_SPEED = 0.12f;
    /** Largest swing angle, 50 degrees. */
    private static final float MAX_ANGLE = (float) Math.toRadians(50);


    /** A squared step longer than this is treated as a jump elsewhere, not movement. */
    private static final double MAX_STEP_SQ = 4.0 * 4.0;

    /** Angle and angular speed, forward/back and across the body. */
    private final float[] pitch = new float[2];
    private final float[] roll = new float[2];
    float pitchPrev, pitchNow, rollPrev, rollNow;

    private boolean started;
    private double prevX, prevY, prevZ;
    private double prevVx, prevVy, prevVz;
    private float prevYaw;

    /**
     * Advances the swing by one tick from the holder's position and body yaw.
     */
    void tick(double x, double y, double z, float bodyYaw) {

        if (!started) {
            start(x, y, z, bodyYaw);
            return;
        }

        double vx = x - prevX, vy = y - prevY, vz = z - prevZ;
        if (vx * vx + vy * vy + vz * vz > MAX_STEP_SQ) {
            // Teleported: start over instead of reading the jump as movement.
            start(x, y, z, bodyYaw);
            return;
        }

        double ax = vx - prevVx, ay = vy - prevVy, az = vz - prevVz;

        // Velocity and acceleration in the body's frame.
        double yawR = Math.toRadians(bodyYaw);
        double s = Math.sin(yawR), c = Math.cos(yawR);
        // At yaw 0 (sin 0, cos 1), forward velocity is vz and sideways is vx, while at yaw 90
        // forward becomes -vx and sideways vz.
        double fwdVel = vx * -s + vz * c, sideVel = vx * c + vz * s;
        double fwdAcc = ax * -s + az * c, sideAcc = ax * c + az * s;

        float yawRate = MathUtil.wrapDegrees(bodyYaw - prevYaw);

        // Upward acceleration pushes the pitch drive negative and downward acceleration pushes it
        // positive.
        float forward = (float) (fwdAcc * ACCEL_GAIN + fwdVel * SPEED_GAIN - ay * VERTICAL_GAIN);


        // The roll drive opposes sideways motion and turning, so the lantern lags behind the way
        // the body moves or turns.
        float side = (float) (-sideAcc * ACCEL_GAIN - sideVel * SPEED_GAIN) - yawRate * TURN_GAIN;

        // The old angles are saved before stepping, so the Prev and Now fields always bracket the
        // latest tick.
        pitchPrev = pitchNow;
        rollPrev = rollNow;

        // A drive of 0.2 is cut to MAX_DRIVE, 0.09, before it reaches the pendulum.
        pitchNow = swing(pitch, MathUtil.clamp(forward, -MAX_DRIVE, MAX_DRIVE));
        rollNow = swing(roll, MathUtil.clamp(side, -MAX_DRIVE, MAX_DRIVE));

        prevX = x;
        prevY = y;
        prevZ = z;
        prevVx = vx;
        prevVy = vy;
        prevVz = vz;
        prevYaw = bodyYaw;
    }

    /** Brings the lantern to rest; the next tick starts over. */
    void reset() {
        started = false;
        pitch[0] = pitch[1] = 0f;
        roll[0] = roll[1] = 0f;
        pitchPrev = pitchNow = 0f;
        rollPrev = rollNow = 0f;
    }

    private void start(double x, double y, double z, float bodyYaw) {
        // reset also zeroes the shown angles, so a teleport snaps the lantern straight instead of
        // leaving it tilted.
        reset();
        started = true;
        prevX = x;
        prevY = y;
        prevZ = z;
        prevVx = prevVy = prevVz = 0.0;
        prevYaw = bodyYaw;
    }

    /** Steps one axis ({@code x[0]} angle, {@code x[1]} angular speed) and returns the new angle. */
    private static float swing(float[] x, float drive) {
        // Speed is updated first from the drive, a sine restoring pull and proportional damping,
        // and then the angle moves by the new speed. From rest at angle 0.5 with no drive, v =
        // -0.035 × sin 0.5 ≈ -0.0168.
        float v = x[1] + drive - RESTORING_FORCE * (float) Math.sin(x[0]) - DAMPING * x[1];
        v = MathUtil.clamp(v, -MAX_ANGULAR_SPEED, MAX_ANGULAR_SPEED);
        float a = x[0] + v;

        // At the limit the angle is pinned and only speed heading back toward the centre is kept,
        // so the swing neither passes the limit nor sticks outward.
        if (a > MAX_ANGLE) {
            a = MAX_ANGLE;
            v = Math.min(v, 0f);
        } else if (a < -MAX_ANGLE) {
            a = -MAX_ANGLE;
            v = Math.max(v, 0f);
        }
        x[0] = a;
        x[1] = v;
        return a;
    }
}
