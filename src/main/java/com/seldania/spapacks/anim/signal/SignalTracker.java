/*
 * Turns per-tick player snapshots into a flat set of animation signals. tick runs once per client
 * tick with a TickInput and a WorldProbe. It takes the position change since the previous tick to
 * get speeds and direction, and updates jump, fall and slime-bounce state; hands, idle and lantern
 * then update their own state from the same input. frame runs per render frame and writes the
 * latest tick's values into a Signals object, blending the lantern angles by time since the last
 * tick. Event flags are latched with |= until a frame reads them, then cleared, and are dropped if
 * more than five ticks pass unread.
 */
package com.seldania.spapacks.anim.signal;

import com.seldania.spapacks.util.MathUtil;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Random;

/**
 * The per-player signal tracker. Fed one {@link TickInput} per client tick, it derives movement
 * rates, jump and fall state, hand-action edges and idle state. {@link #frame} then writes every
 * signal for the render frame.
 */
public final class SignalTracker {

    /**
     * Horizontal blocks per tick above which a remote player counts as moving; local players use
     * key state instead.
     */
    private static final float WALK_THRESHOLD = 0.018F;

    /**
     * A window peak strictly between IDLE_SPEED_MAX and NORMAL_WALK_SPEED (blocks per tick) marks
     * terrain slowing.
     */
    private static final float IDLE_SPEED_MAX = 0.05F;

    private static final float NORMAL_WALK_SPEED = 0.17F;

    /**
     * Window peak in blocks per tick needed, together with a sprint buffer above 2, for running.
     */
    private static final float RUN_SPEED = 0.24F;

    /**
     * Ticks of horizontal movement kept in the ring buffer whose maximum gives recentSpeed and
     * feeds the running and slowed checks.
     */
    private static final int SPEED_WINDOW = 8;

    /**
     * clingGrace holds while leftClingTicks is 0 through 4, so for four ticks after leaving water
     * or a climbable.
     */
    private static final int CLING_EXIT_GRACE_TICKS = 4;

    /**
     * Downward speed beyond this starts descending and upward speed beyond it stops it; in between
     * the previous state holds, which avoids flicker near the apex.
     */
    private static final double DESCENT_EPS = 0.05;

    /**
     * Upward per-tick position change that lets a remote player's liftoff count as a jump, since
     * its jump key is not known.
     */
    private static final double REMOTE_JUMP_MIN_VELOCITY = 0.37;

    /**
     * Descending airborne ticks before the single ground scan that decides fallHigh.
     */
    private static final int FALL_CHECK_TICKS = 10;

    private static final int FALLING_SCAN_BLOCKS = 6;

    private static final int FALLING_MIN_HEIGHT = 3;

    /**
     * Rise above liftoff, in blocks, beyond which a slime liftoff that was not yet a bounce is
     * promoted to one.
     */
    private static final double SLIME_FLAT_MAX_RISE = 2.0;

    /**
     * Ticks after the last bouncing tick during which landing on slime still sets bounceContact.
     */
    private static final int BOUNCE_CONTACT_GRACE = 3;

    /**
     * A bow needs at least 3 and a trident at least 10 charge ticks for letting go to raise the
     * released event.
     */
    private static final int BOW_MIN_CHARGE = 3;

    private static final int TRIDENT_MIN_CHARGE = 10;

    /**
     * swingTicks value at which swing progress reaches 1.
     */
    private static final int SWING_TICKS = 6;

    /**
     * Squared per-tick displacement beyond which the move is zeroed, so an 8+ block warp gives no
     * speed or fall spike.
     */
    private static final double TELEPORT_SQ = 8.0 * 8.0;

    /**
     * Ring buffer of horizontal per-tick distances; speedIndex is the slot written next and wraps
     * at SPEED_WINDOW.
     */
    private final float[] speedWindow = new float[SPEED_WINDOW];
    private int speedIndex;

    private boolean hasLast;
    private double lastX, lastY, lastZ;
    private float lastYaw;
    private boolean lastOnGround = true;

    /** Consecutive airborne ticks; resets on landing. */
    private int airborneTicks;
    /**
     * Starts high so clingGrace stays off until the player has actually been in water or climbing.
     */
    private int leftClingTicks = 99;

    /**
     * sprintBuffer counts up to 8 while sprinting and moving and down to 0 otherwise;
     * recentlyRunning counts 6 ticks down after the last running tick so a stop soon after running
     * can raise sprintStopping.
     */
    private int sprintBuffer;
    private int recentlyRunning;
    private boolean sprintStopping;
    private boolean groundSprinting;

    /**
     * hadJump and groundTicks let repeated jumps alternate feet: a jump within 4 ground ticks of
     * the last landing flips jumpFootLeft instead of following the stride.
     */
    private boolean hadJump;
    private int groundTicks;
    private boolean jumpFootLeft;
    private boolean slowJump;
    private boolean jumpedThisAir;
    private boolean steppedOffThisAir;

    private boolean descending;
    private int descentTicks;
    private boolean fallChecked;
    private boolean fallHigh;

    /**
     * liftoffY and peakRise measure height gained since leaving the ground, used to promote flat
     * slime liftoffs to bounces.
     */
    private double liftoffY;
    private double peakRise;
    private boolean slimeGround;
    private boolean slimeBounce;
    /**
     * Ticks since the last bouncing tick; starts above the grace so no bounce contact is reported
     * at first.
     */
    private int sinceBounce = 99;

    /**
     * Previous-tick hand state, compared with the new TickInput to detect swing, use, release,
     * swap and draw edges.
     */
    private int lastUseAction;
    private boolean lastUseOffhand;
    private int chargeTicks;
    private boolean lastChargedMain;
    private boolean lastChargedOff;
    private String lastMainItem = "";
    private String lastOffItem = "";
    private int lastMainSlot = -1;
    /**
     * False until the first hands update, so the item held at start is not reported as drawn.
     */
    private boolean handsSeen;
    private boolean lastSwinging;
    private int lastSwingTicks;
    private boolean lastUsing;
    private int lastHurtTime;

    /**
     * Per-tick values that frame copies out; speeds and turn are per-tick values scaled by 20.
     */
    private float speed, forward, side, vertical, recentSpeed, turn;
    private boolean onGround, moving, backward, running, slowed;
    private boolean leftFootLead, clingGrace, bouncing, bounceContact, steppedOff;
    private float landSpeed, peakFall;
    /**
     * Latest input, so frame can pass raw fields through; a default TickInput lets frame run
     * before the first tick.
     */
    private TickInput last = new TickInput();
    /**
     * These and the flags below are events: set in tick or hands, cleared by clearEvents.
     */
    private boolean jumpStart, landed;

    private boolean swingStart, bcSwing;
    private int swingIndex;
    /**
     * Ticks since the last counted sword swing; starts large so the first sword swing gets index
     * 0.
     */
    private int sinceSword = (1 << 30) - 1;
    /**
     * A sword swing within 40 ticks of the previous one alternates swingIndex between 0 and 1; a
     * later one restarts at 0.
     */
    private static final int COMBO_TICKS = 40;
    private boolean useStart, useStop, released, releaseLeft;
    private int releaseKind;
    private boolean swapped, drawn, hurt;

    /**
     * Ticks since frame last read the events; once it passes STALE, tick clears them so an old
     * event is not shown late.
     */
    private int unread;
    private static final int STALE = 5;

    /**
     * Render time of the previous frame; NaN until the first frame, which therefore gets a dt of
     * 0.
     */
    private double time = Double.NaN;
    /**
     * distance accumulates speed times dt across frames; tickSeen is the frame time at which the
     * latest tick was first seen.
     */
    private double distance;
    private boolean ticked;
    private double tickSeen;

    /**
     * Still ticks needed before afk, drawn uniformly from 60 to 100 inclusive each time idling
     * restarts.
     */
    private static final int AFK_MIN = 60, AFK_MAX = 100;
    private static final int FIDGET_WINDOW = 1200;
    private final Random random;
    private int idleTicks, afkAt;
    private boolean afk;
    private String afkItem = "";
    private int windowTick;
    /**
     * Ascending tick offsets within the current window at which a fidget starts.
     */
    private final ArrayDeque<Integer> fidgetAt = new ArrayDeque<>();
    private boolean fidget, fidgetNext;
    private float fidgetPick;

    private final LanternSwing lantern = new LanternSwing();
    private boolean lanternRight;
    private boolean lanternLeft;

    public SignalTracker() {
        this(new Random());
    }

    /**
     * This Random drives the afk delay, the fidget schedule and fidgetPick, so a seeded one makes
     * them repeatable.
     */
    public SignalTracker(Random random) {
        this.random = random;
        this.afkAt = AFK_MIN + random.nextInt(AFK_MAX - AFK_MIN + 1);
    }

    /**
     * Call once per tick before that tick's frame. The last* fields are written only at the end,
     * so every check here compares against the previous tick, and hands, idle and lantern see
     * onGround after the slime adjustment.
     */
    public void tick(TickInput in, WorldProbe world) {
        // The sixth tick in a row without a frame drops pending events.
        if (++unread > STALE) {
            clearEvents();
        }
        last = in;

        // The first tick has no previous position, so all deltas are 0.
        double dx = hasLast ? in.x - lastX : 0;
        double dz = hasLast ? in.z - lastZ : 0;
        double dy = hasLast ? in.y - lastY : 0;
        if (dx * dx + dy * dy + dz * dz > TELEPORT_SQ) {
            dx = 0;
            dz = 0;
            dy = 0;
        }
        // Only the local player has a reported velocity; remote players use the position change.
        double vy = in.local ? in.velocityY : dy;

        float moveLength = (float) Math.sqrt(dx * dx + dz * dz);
        airborneTicks = in.onGround ? 0 : airborneTicks + 1;
        // On the first airborne tick ground is kept if vertical speed is at most 0.12 blocks per
        // tick, so a one-tick ground flicker does not count as leaving the ground.
        onGround = in.onGround || (airborneTicks < 2 && Math.abs(vy) <= 0.12);
        leftClingTicks = (in.inWater || in.climbing) ? 0 : leftClingTicks + 1;
        clingGrace = leftClingTicks <= CLING_EXIT_GRACE_TICKS;

        // E.g. a largest recent step of 0.25 blocks gives recentSpeed 5.
        speedWindow[speedIndex] = moveLength;
        speedIndex = (speedIndex + 1) % SPEED_WINDOW;
        float peak = 0;
        for (float v : speedWindow) {
            peak = Math.max(peak, v);
        }
        recentSpeed = peak * 20F;

        speed = moveLength * 20F;
        // Projects the move onto the facing (-sin yaw, cos yaw) and the perpendicular (cos yaw,
        // sin yaw); e.g. yaw 0 and dz 0.2 give forward 4 and side 0.
        double yaw = Math.toRadians(in.bodyYaw);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        forward = (float) ((dx * fx + dz * fz) * 20);
        side = (float) ((dx * Math.cos(yaw) + dz * Math.sin(yaw)) * 20);
        vertical = (float) (vy * 20);
        // turn is the negated yaw change scaled by 20, and 0 on the first tick.
        float yawStep = hasLast ? MathUtil.wrapDegrees(in.bodyYaw - lastYaw) : 0F;
        turn = -yawStep * 20F;
        moving = in.local ? in.movementKeys : moveLength > WALK_THRESHOLD;

        // Remote jumps are inferred from a ground-to-air change with an upward step of at least
        // 0.37 blocks.
        boolean jumpKey = in.local ? in.jumpKey : (!onGround && lastOnGround && vy >= REMOTE_JUMP_MIN_VELOCITY);
        // Backward means the forward part is below -0.3 of the horizontal distance, more than
        // about 107 degrees off the facing.
        backward = moving && dx * fx + dz * fz < -0.3 * moveLength;

        leftFootLead = Math.sin(in.limbSwing * 0.6662F) >= 0.0;

        // E.g. a peak of 0.1 is in the band; a local player also needs movement keys held, so
        // being pushed slowly does not count.
        boolean slowBand = peak > IDLE_SPEED_MAX && peak < NORMAL_WALK_SPEED;
        boolean terrainSlowed = slowBand && (!in.local || moving);
        slowed = in.using || terrainSlowed;

        // At least three consecutive sprinting and moving ticks are needed before running can be
        // set.
        sprintBuffer = in.sprinting && moving ? Math.min(sprintBuffer + 1, 8) : Math.max(sprintBuffer - 1, 0);
        running = peak >= RUN_SPEED && sprintBuffer > 2;
        if (running) {
            recentlyRunning = 6;
        } else if (recentlyRunning > 0) {
            recentlyRunning--;
        }
        // Stopping on the ground within 6 ticks of running sets sprintStopping; it holds until
        // moving again or leaving the ground, and zeroing recentlyRunning keeps it from
        // retriggering.
        if (recentlyRunning > 0 && !moving && onGround) {
            sprintStopping = true;
            recentlyRunning = 0;
        } else if (moving || !onGround) {
            sprintStopping = false;
        }
        // Holds the sprint flag from the last ground tick, so a jump's slowness reflects the
        // run-up rather than air input.
        if (onGround) {
            groundSprinting = in.sprinting;
        }

        // Liftoff upward with jump input is a jump; liftoff without upward speed is stepping off.
        // Upward liftoff without jump input sets neither. A slime hop held as grounded does not
        // lift off again.
        boolean leftGround = !onGround && lastOnGround && !slimeGround;
        if (leftGround && vy > 0 && jumpKey) {
            jumpedThisAir = true;
            slowJump = !groundSprinting || slowed;
            // E.g. landing and jumping again within 4 ground ticks flips the foot; otherwise the
            // jump foot is opposite the current lead foot.
            jumpFootLeft = hadJump && groundTicks <= 4 ? !jumpFootLeft : !leftFootLead;
            hadJump = true;
            jumpStart = true;
        } else if (leftGround && vy <= 0) {
            steppedOffThisAir = true;
        }
        // Support or any non-jump movement mode ends jump and step-off state.
        if (onGround || in.flying || in.gliding || in.inWater || in.climbing || in.vehicle != 0) {
            jumpedThisAir = false;
            slowJump = false;
            steppedOffThisAir = false;
        }

        if (onGround) {
            if (!lastOnGround) {
                landed = true;
                // landSpeed is the largest downward vertical speed seen in the air, including the
                // landing tick's own.
                landSpeed = Math.max(peakFall, Math.max(0, -vertical));
            }
            peakFall = 0;
            slowJump = false;
            jumpedThisAir = false;
            groundTicks++;
            descending = false;
            descentTicks = 0;
        } else {
            groundTicks = 0;
            peakFall = Math.max(peakFall, -vertical);
            if (vy < -DESCENT_EPS) {
                descending = true;
            } else if (vy > DESCENT_EPS) {
                descending = false;
            }
            descentTicks = descending ? descentTicks + 1 : 0;
        }
        if (leftGround) {
            liftoffY = in.y;
            peakRise = 0;
            // Slime is checked only on liftoff without jump input; a launch faster than sqrt(0.32)
            // blocks per tick is a bounce at once.
            boolean slime = !jumpKey && world.slimeBelow();
            slimeGround = slime;
            slimeBounce = slime && vy > Math.sqrt(0.32);
        }
        if (onGround || in.flying || in.inWater || in.climbing) {
            slimeGround = false;
            slimeBounce = false;
        }
        if (onGround) {
            fallChecked = false;
            fallHigh = false;
        } else {
            peakRise = Math.max(peakRise, in.y - liftoffY);
            if (!fallChecked && descending && descentTicks >= FALL_CHECK_TICKS) {
                // Runs once per airborne spell after 10 descending ticks; fallHigh if
                // clearBelow(6) reports at least 3.
                fallHigh = world.clearBelow(FALLING_SCAN_BLOCKS) >= FALLING_MIN_HEIGHT;
                fallChecked = true;
            }
        }
        if (slimeGround && !slimeBounce && peakRise > SLIME_FLAT_MAX_RISE) {
            slimeBounce = true;
        }
        boolean slimeAir = !onGround && slimeGround;
        bouncing = slimeAir && slimeBounce;
        // Landing on slime within 3 ticks of a bouncing tick is a bounce contact.
        bounceContact = onGround && in.onSlime && sinceBounce <= BOUNCE_CONTACT_GRACE;
        sinceBounce = bouncing ? 0 : sinceBounce + 1;
        // A slime liftoff that is not a bounce is reported as grounded to the checks that follow
        // and to frame, so a small slime hop is not animated as a jump.
        if (slimeAir && !slimeBounce) {
            onGround = true;
        }
        // Stepped-off stays set only while falling or level, and ends on rising.
        steppedOff = !onGround && steppedOffThisAir && vy <= 0;

        hands(in);
        idle(in);
        lantern(in);

        ticked = true;

        // A rising hurtTime raises the hurt event.
        hurt |= in.hurtTime > lastHurtTime;
        lastHurtTime = in.hurtTime;
        lastX = in.x;
        lastY = in.y;
        lastZ = in.z;
        lastYaw = in.bodyYaw;
        lastOnGround = onGround;
        hasLast = true;
    }

    /**
     * Detects hand events from the change since the previous tick; each is ORed in so it stays
     * until frame clears it.
     */
    private void hands(TickInput in) {
        // A swing starts when swinging begins or when swingTicks drops, which means a new swing
        // restarted the count.
        boolean started = in.swinging && (!lastSwinging || in.swingTicks < lastSwingTicks);
        swingStart |= started;
        boolean bc = in.bcAttacking || in.bcPlaying;
        // Fixed from the bc flags at swing start, it can then only turn on during the swing and
        // clears when swinging stops.
        bcSwing = in.swinging && (started ? bc : bcSwing || bc);
        lastSwinging = in.swinging;
        lastSwingTicks = in.swinging ? in.swingTicks : 0;
        sinceSword++;
        if (started && in.swingSword && !bcSwing) {
            swingIndex = sinceSword < COMBO_TICKS ? 1 - swingIndex : 0;
            sinceSword = 0;
        }
        useStart |= in.using && !lastUsing;
        useStop |= !in.using && lastUsing;
        // lastUseAction and chargeTicks still hold the previous tick's values here, so they
        // describe the use that just ended.
        if (!in.using && lastUsing) {
            boolean bow = lastUseAction == UseAction.BOW;
            boolean trident = lastUseAction == UseAction.SPEAR;
            if ((bow && chargeTicks >= BOW_MIN_CHARGE) || (trident && chargeTicks >= TRIDENT_MIN_CHARGE)) {
                released = true;
                // Offhand use with a right main arm, or main-hand use with a left main arm,
                // releases from the left.
                releaseLeft = lastUseOffhand != in.mainArmLeft;
                releaseKind = lastUseAction;
            }
        }
        // A crossbow counts as fired when its charged flag clears while the same item stays in
        // that hand, so switching away does not count.
        boolean firedMain = lastChargedMain && !in.crossbowChargedMain
                && Objects.equals(in.mainItem, lastMainItem);
        boolean firedOff = lastChargedOff && !in.crossbowChargedOff
                && Objects.equals(in.offItem, lastOffItem);
        if (firedMain || firedOff) {
            released = true;
            releaseLeft = firedOff != in.mainArmLeft;
            releaseKind = UseAction.CROSSBOW;
        }
        if (in.using) {
            // Charge restarts at 1 when the action or hand changes mid-use.
            chargeTicks = in.useAction == lastUseAction && in.useOffhand == lastUseOffhand ? chargeTicks + 1 : 1;
        } else {
            chargeTicks = 0;
        }
        // A swap is the two hands exchanging differing items while not using; it is excluded from
        // drawn.
        boolean swap = Objects.equals(in.mainItem, lastOffItem)
                && Objects.equals(in.offItem, lastMainItem)
                && !Objects.equals(lastMainItem, lastOffItem)
                && !in.using;
        swapped |= swap;
        // A new main-hand item or a slot change counts as drawing, unless the hand is empty.
        boolean otherItem = !Objects.equals(in.mainItem, lastMainItem) || in.mainSlot != lastMainSlot;
        drawn |= handsSeen && otherItem && !in.mainItem.isEmpty() && !swap;
        handsSeen = true;
        lastMainSlot = in.mainSlot;
        lastUseAction = in.using ? in.useAction : UseAction.NONE;
        lastUseOffhand = in.useOffhand;
        lastUsing = in.using;
        lastChargedMain = in.crossbowChargedMain;
        lastChargedOff = in.crossbowChargedOff;
        lastMainItem = in.mainItem;
        lastOffItem = in.offItem;
    }

    /**
     * Counts still ticks toward afk, then schedules fidgets in windows while afk.
     */
    private void idle(TickInput in) {
        boolean still = onGround && !moving && !in.flying && !in.sneaking && !in.crawling
                && in.vehicle == 0 && !in.inWater && !in.climbing && !in.gliding
                && !in.sleeping && !in.swinging && !in.using && !in.crossbowChargedMain
                && !in.crossbowChargedOff && !in.bcAttacking && !in.externalBody
                && !in.carrying;
        // Any activity, or a different held item while afk, restarts the countdown with a new
        // random delay.
        if (!still || (afk && !Objects.equals(in.mainItem, afkItem))) {
            idleTicks = 0;
            afk = false;
            fidget = false;
            fidgetNext = false;
            fidgetAt.clear();
            afkAt = AFK_MIN + random.nextInt(AFK_MAX - AFK_MIN + 1);
            return;
        }
        if (!afk) {
            if (++idleTicks >= afkAt) {
                afk = true;
                afkItem = in.mainItem;
                planFidgets();
            }
            return;
        }

        // Every scheduled point starts a new fidget with a fresh pick; a running one is switched
        // off for one tick first so the new one is a distinct start.
        if (fidgetNext) {
            fidgetNext = false;
            fidget = true;
            fidgetPick = random.nextFloat();
        }
        windowTick++;
        if (!fidgetAt.isEmpty() && windowTick >= fidgetAt.peekFirst()) {
            fidgetAt.pollFirst();
            if (fidget) {
                fidget = false;
                fidgetNext = true;
            } else {
                fidget = true;
                fidgetPick = random.nextFloat();
            }
        }
        // After 1200 ticks a new window is planned and windowTick restarts.
        if (windowTick >= FIDGET_WINDOW) {
            planFidgets();
        }
    }

    /**
     * Splits the window into 2 or 3 parts with one random point each, kept away from part edges;
     * e.g. count 2 gives parts of 600, margin 60, points in 60..539 and 660..1139.
     */
    private void planFidgets() {
        windowTick = 0;
        fidgetAt.clear();
        int count = 2 + random.nextInt(2);
        int part = FIDGET_WINDOW / count;
        int margin = Math.min(60, part / 4);
        for (int i = 0; i < count; i++) {
            int span = part - 2 * margin;
            fidgetAt.add(i * part + margin + (span > 0 ? random.nextInt(span) : 0));
        }
    }

    /**
     * Maps main and offhand to right and left by arm side; the swing restarts when no lantern is
     * held, bc or external animation takes over, or either side changes.
     */
    private void lantern(TickInput in) {
        boolean right = in.mainArmLeft ? in.lanternOff : in.lanternMain;
        boolean left = in.mainArmLeft ? in.lanternMain : in.lanternOff;
        if (!(right || left) || in.bcAttacking || in.externalBody
                || right != lanternRight || left != lanternLeft) {
            lantern.reset();
        }
        lanternRight = right;
        lanternLeft = left;
        if (right || left) {
            lantern.tick(in.x, in.y, in.z, in.bodyYaw);
        }
    }

    /**
     * dt is clamped to 0..0.1, so a backwards or stalled clock adds no or bounded distance.
     */
    public void frame(double time, float lookYaw, float lookPitch, Signals out) {
        double dt = Double.isNaN(this.time) ? 0 : Math.max(0, Math.min(0.1, time - this.time));
        this.time = time;
        distance += speed * dt;
        TickInput in = last;
        // The first frame after a tick records its time; alpha then rises 0 to 1 over 0.05 time
        // units and holds, blending the lantern angles from previous to current.
        if (ticked) {
            ticked = false;
            tickSeen = time;
        }
        float alpha = (float) Math.max(0, Math.min(1, (time - tickSeen) * 20));

        out.set(Signal.TIME, time);
        out.set(Signal.DT, dt);
        out.set(Signal.SPEED, speed);
        out.set(Signal.FORWARD, forward);
        out.set(Signal.SIDE, side);
        out.set(Signal.VERTICAL, vertical);
        out.set(Signal.RECENT_SPEED, recentSpeed);
        out.set(Signal.TURN, turn);
        out.set(Signal.DISTANCE, distance);
        out.set(Signal.LOOK_YAW, lookYaw);
        out.set(Signal.LOOK_PITCH, lookPitch);
        out.set(Signal.ON_GROUND, onGround);
        out.set(Signal.MOVING, moving);
        out.set(Signal.MOVING_BACKWARD, backward);
        out.set(Signal.SPRINTING, in.sprinting);
        out.set(Signal.RUNNING, running);
        out.set(Signal.SNEAKING, in.sneaking);
        out.set(Signal.CRAWLING, in.crawling);
        out.set(Signal.SLOWED, slowed);
        out.set(Signal.SPRINT_STOPPING, sprintStopping);
        out.set(Signal.SWIMMING, in.swimming);
        out.set(Signal.IN_WATER, in.inWater);
        out.set(Signal.SUBMERGED, in.submerged);
        out.set(Signal.CLIMBING, in.climbing);
        out.set(Signal.GLIDING, in.gliding);
        out.set(Signal.FLYING, in.flying);
        out.set(Signal.RIDING, in.vehicle != 0);
        out.set(Signal.VEHICLE, in.vehicle);
        out.set(Signal.BOAT_DRIVER, in.vehicle == 1 && in.boatDriver);
        out.set(Signal.PADDLING, in.boatDriver && (in.leftOar || in.rightOar));
        out.set(Signal.PADDLE_TURN, in.leftOar == in.rightOar ? 0F : (in.leftOar ? -1F : 1F));
        out.set(Signal.PADDLE_PHASE, in.paddlePhase);
        out.set(Signal.SLEEPING, in.sleeping);
        out.set(Signal.SLOW_FALLING, in.slowFalling);
        out.set(Signal.CLING_GRACE, clingGrace);
        out.set(Signal.BOUNCING, bouncing);
        out.set(Signal.BOUNCE_CONTACT, bounceContact);
        // Air time is 0 whenever ground is reported, including a held slime hop.
        out.set(Signal.AIR_TIME, onGround ? 0 : airborneTicks / 20.0);
        out.set(Signal.FALL_DISTANCE, in.fallDistance);
        out.set(Signal.DESCENDING, descending);
        out.set(Signal.DESCENT_TIME, descentTicks / 20.0);
        out.set(Signal.JUMPED, jumpedThisAir);
        out.set(Signal.SLOW_JUMP, slowJump);
        out.set(Signal.JUMP_LEFT, jumpFootLeft);
        out.set(Signal.STEPPED_OFF, steppedOff);
        out.set(Signal.FALL_HIGH, fallHigh);
        out.set(Signal.LEFT_FOOT_LEAD, leftFootLead);
        out.set(Signal.JUMP_START, jumpStart);
        out.set(Signal.LANDED, landed);
        out.set(Signal.LAND_SPEED, landSpeed);
        out.set(Signal.SWING_START, swingStart);
        out.set(Signal.USE_START, useStart);
        out.set(Signal.USE_STOP, useStop);
        out.set(Signal.RELEASED, released);
        out.set(Signal.RELEASE_LEFT, releaseLeft);
        out.set(Signal.RELEASE_KIND, releaseKind);
        out.set(Signal.HANDS_SWAPPED, swapped);
        out.set(Signal.ITEM_DRAWN, drawn);
        out.set(Signal.HURT, hurt);
        out.set(Signal.SWINGING, in.swinging);
        // E.g. swingTicks 3 gives progress 0.5.
        out.set(Signal.SWING_PROGRESS, in.swinging ? Math.min(1F, in.swingTicks / (float) SWING_TICKS) : 0F);
        out.set(Signal.SWING_OFFHAND, in.swingOffhand);
        out.set(Signal.SWING_SWORD, in.swingSword);
        out.set(Signal.SWING_INDEX, swingIndex);
        out.set(Signal.HOLD_SWORD, in.holdSword);
        out.set(Signal.USING, in.using);
        out.set(Signal.USE_ACTION, in.using ? in.useAction : UseAction.NONE);
        out.set(Signal.USE_TIME, in.using ? in.useTicks / 20.0 : 0);
        out.set(Signal.USE_OFFHAND, in.useOffhand);
        out.set(Signal.CROSSBOW_CHARGED, in.crossbowChargedMain || in.crossbowChargedOff);
        // Offhand is reported only when the main hand is not charged.
        out.set(Signal.CROSSBOW_OFFHAND, !in.crossbowChargedMain && in.crossbowChargedOff);
        out.set(Signal.HOLD_MAIN_LEFT, in.mainArmLeft);
        out.set(Signal.LANTERN_RIGHT, lanternRight);
        out.set(Signal.LANTERN_LEFT, lanternLeft);
        out.set(Signal.LANTERN_PITCH, Math.toDegrees(
                lantern.pitchPrev + (lantern.pitchNow - lantern.pitchPrev) * alpha));
        out.set(Signal.LANTERN_ROLL, Math.toDegrees(
                lantern.rollPrev + (lantern.rollNow - lantern.rollPrev) * alpha));
        out.set(Signal.AFK, afk);
        out.set(Signal.FIDGET, afk && fidget);
        out.set(Signal.FIDGET_PICK, fidgetPick);
        out.set(Signal.BC_ATTACKING, in.bcAttacking);
        out.set(Signal.BC_ARMS, in.bcArms || in.bcAttacking || bcSwing);
        out.set(Signal.EXTERNAL_BODY, in.externalBody);
        out.set(Signal.CARRYING, in.carrying);

        // Clearing after writing shows each event in at most one frame; unread restarts the
        // staleness count.
        clearEvents();
        unread = 0;
    }

    /**
     * Resets only the event flags; latched values like releaseKind or swingIndex keep their last
     * value.
     */
    private void clearEvents() {
        useStop = false;
        useStart = false;
        swingStart = false;
        landed = false;
        jumpStart = false;
        hurt = false;
        drawn = false;
        swapped = false;
        released = false;
    }
}
