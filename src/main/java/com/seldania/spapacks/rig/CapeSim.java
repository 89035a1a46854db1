/*
 * Simulates a hanging chain of knots, position-based: `now` holds positions and `before` each
 * knot's position one solver step earlier, so their difference is its velocity. step splits the
 * time into solver steps. Each step carries the knots with the body, adds gravity and air drag,
 * moves the anchor, runs the shape() constraint passes, and can lay the chain against a Collider.
 * Each correction is written back into `before` so that only the intended share of it turns into
 * motion. The drawn directions ease toward the chain and feed shown(). The scratch vectors u, v
 * and w are shared by every method, and bend and lift overwrite v, so no caller may keep a value
 * in v across them.
 */
package com.seldania.spapacks.rig;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A single cape's physics: a chain of points hung from an anchor, pushed
 * about by gravity and air, and laid against a body.
 * The chain is held by a series of segments of fixed length, kept within
 * limits on how far each may bend from the one above it and how far it may
 * lift from hanging straight.
 * A turning or sliding body carries the cape with it.
 */
public final class CapeSim {

    /** The length of one tick, in seconds. */
    public static final float TICK = 0.05F;

    /** Fraction of each step's positional correction fed back into the next
     *  step's motion. */
    private static final float DAMP = 0.8F;

    /** Speed, per second, past which the air resistance on a knot grows with
     *  its speed. */
    private static final float QUICK = 160.0F;

    /**
     * How a cape is built and how it should hang.
     */
    public record Params(
            /** Width of the sheet. */
            float width,
            /** Length of the chain from the anchor to the hem. */
            float height,
            /** Number of segments. */
            int segments,
            /** Air drag on a knot's whole velocity. */
            float drag,
            /** Air drag on a knot's velocity across the sheet; at least drag. */
            float lift,
            /** Constraint passes per step. */
            int iterations,
            /** Largest fold between neighbouring segments, degrees. */
            float maxBend,
            /** Largest angle a segment may lift from hanging straight, degrees. */
            float maxLift,
            /** How far sideways the hem may sit from the anchor; less further up
             *  the chain. */
            float sway,
            /** Rate, per second, at which motion relative to the carried body
             *  is damped. */
            float damping,
            /** Strength of the pull smoothing kinks out of the chain. */
            float stiffness,
            /** How long the drawn direction takes to follow the chain at the
             *  hem, in seconds, or 0 to draw the chain as simulated. */
            float smoothing,
            /** Solver steps per tick. */
            int substeps) {

        /**
         * Clamps every setting into a usable range. For example, segments 100 becomes 64, and a
         * lift below drag is raised to drag, so the extra drag across the sheet in step never
         * comes out negative.
         */
        public Params {
            width = Math.max(0.01F, width);
            height = Math.max(0.01F, height);
            segments = Math.max(2, Math.min(64, segments));
            drag = Math.max(0F, drag);
            lift = Math.max(drag, lift);
            iterations = Math.max(1, Math.min(64, iterations));
            maxBend = Math.max(1F, Math.min(180F, maxBend));
            maxLift = Math.max(1F, Math.min(180F, maxLift));
            sway = Math.max(0F, sway);
            damping = Math.max(0F, damping);
            stiffness = Math.max(0F, Math.min(1F, stiffness));
            smoothing = Math.max(0F, Math.min(1F, smoothing));
            substeps = Math.max(1, Math.min(32, substeps));
        }

        /**
         * The fixed rest length of every segment. For example, height 1.6 with 16 segments gives
         * 0.1.
         */
        public float segment() {
            return height / segments;
        }
    }

    /** The body's shape. Each call hands back the least z the fabric may reach
     *  at {@code x} over the span of y from {@code lowY} to {@code highY}, for
     *  a sheet {@code halfWidth} to each side, or NaN where the body sets no
     *  bound. */
    public interface Collider {
        /**
         * lay calls this once per segment in each pass, with the segment's lower knot x and the y
         * span from its upper knot to its lower one.
         */
        float least(float x, float lowY, float highY, float halfWidth);
    }

    /**
     * ALONG (+y) is the direction the chain hangs straight, and lift is measured from it. ACROSS
     * (+x) is the sheet's width axis, used for normals and as a fallback axis in bend.
     */
    private static final Vector3f ALONG = new Vector3f(0, 1, 0);
    private static final Vector3f ACROSS = new Vector3f(1, 0, 0);

    /** How hard each knot is pulled back sideways toward the anchor's x, per
     *  block off it. */
    private static final float SIDE_SPRING = 30.0F;

    /** The distance off that line at which the spring's strength has doubled;
     *  it keeps stiffening beyond. */
    private static final float SIDE_SOFT = 1.5F;

    /** How quickly sideways motion relative to the carried body is damped,
     *  per second. */
    private static final float SIDE_DAMPING = 4.0F;

    private final Params params;
    /**
     * Knot count, one more than segments. Knot 0 is the anchor, and every position array stores x,
     * y and z for each knot in turn.
     */
    private final int count;

    /** Knot positions, and where they were at the start of the last step. */
    private final float[] now;
    /**
     * Copied from now at the start of each step and used only by shown to interpolate.
     */
    private final float[] prev;

    /** Each knot's position a solver step earlier, which carries its
     *  velocity. */
    private final float[] before;

    /** Knot positions before a correction, to measure what it moved. */
    private final float[] moved;

    /** Knot positions before a solver step's carry. */
    private final float[] swept;

    /** Per-knot sheet normals, for the air drag. */
    private final float[] normals;

    /** The least height each knot must reach while laid, and the body's bound
     *  on it. */
    private final float[] need, bound;

    /** Scratch for the stiffness correction. */
    private final float[] kinked;

    /** The bound held for each knot, easing back down over bodyHold. */
    private final float[] held;

    /** Seconds over which a held bound eases back down, or 0 for no holding. */
    private float bodyHold;

    /** This step's share of that easing, or -1 when held bounds are left as
     *  they are. */
    private float holdDecay = -1F;

    /** Caps the body's bound at this much per block of chain past the anchor,
     *  or 0 for no cap. */
    private float bodyReach;

    /** The drawn direction of each segment. */
    private final float[] drawn;

    /** The anchor the cape is hung from, as of the last step. */
    private final float[] anchor = new float[3];

    /**
     * False until the first hang. Until then step places the chain instead of simulating.
     */
    private boolean placed;

    /** The length of the last solver step. */
    private float lastStep = TICK;

    /** Scratch, so a step allocates nothing. */
    private final Vector3f v = new Vector3f(), u = new Vector3f(), w = new Vector3f();
    /**
     * turn holds the body's whole rotation for the step, and turnPart the share of it applied per
     * solver step.
     */
    private final Quaternionf turn = new Quaternionf(), turnPart = new Quaternionf();
    private final Vector3f move = new Vector3f();
    private final Matrix4f piece = new Matrix4f();

    /**
     * Allocates every per-knot buffer once, so step and shape never allocate. The chain stays
     * unplaced until hang or the first step.
     */
    public CapeSim(Params params) {
        this.params = params;
        this.count = params.segments() + 1;
        this.now = new float[count * 3];
        this.prev = new float[count * 3];
        this.before = new float[count * 3];
        this.moved = new float[count * 3];
        this.swept = new float[count * 3];
        this.normals = new float[count * 3];
        this.need = new float[count];
        this.bound = new float[count];
        this.kinked = new float[count * 3];
        this.drawn = new float[count * 3];
        this.held = new float[count];
    }

    public Params params() {
        return params;
    }

    /** The direction across the sheet. */
    public Vector3f across() {
        // The fixed +x axis that computeNormals crosses with the chain tangent.
        return ACROSS;
    }

    /** The simulated knot positions, x, y and z for each knot. */
    public float[] points() {
        // The live array, rewritten in place by every step, hang and lay on it.
        return now;
    }

    public boolean placed() {
        return placed;
    }

    /**
     * Hangs the cape straight from {@code anchor} along {@code down}, or
     * along the chain's own axis without one, and resets its motion.
     */
    public void hang(float[] anchor, Vector3f down) {
        // Picks the hanging direction. A null or near-zero down gives ALONG. Otherwise any
        // negative z is dropped. For example, down (0, 0, -9.8) loses its whole length that way
        // and falls back to ALONG.
        u.set(ALONG);
        if (down != null && down.lengthSquared() > 1e-12F) {
            u.set(down).normalize();
            // Never hang toward negative z.
            if (u.z < 0F) {
                u.z = 0F;
                if (u.lengthSquared() < 1e-12F) {
                    u.set(ALONG);
                }
                u.normalize();
            }
        }
        // The anchor is copied, so later changes to the caller's array don't move the stored one.
        System.arraycopy(anchor, 0, this.anchor, 0, 3);
        float l = params.segment();
        // Knot i is placed i segment lengths along u, giving a straight chain.
        for (int i = 0; i < count; i++) {
            now[i * 3] = anchor[0] + u.x * l * i;
            now[i * 3 + 1] = anchor[1] + u.y * l * i;
            now[i * 3 + 2] = anchor[2] + u.z * l * i;
        }
        // The constraint passes bring the straight chain within the sway, bend and lift limits. A
        // chain hung along gravity may lean past maxLift from ALONG, for example.
        for (int k = 0; k < params.iterations(); k++) {
            shape();
        }
        // before and prev equal now, so the chain starts with no velocity and shown has no jump to
        // interpolate.
        System.arraycopy(now, 0, before, 0, now.length);
        System.arraycopy(now, 0, prev, 0, now.length);
        dirs(drawn);
        // Clears every held bound to the lowest float, so no bound from before the reset lingers.
        Arrays.fill(held, -Float.MAX_VALUE);
        computeNormals();
        // Set to the nominal solver step, so a following tick-long step gets a rescale of exactly
        // 1.
        lastStep = TICK / params.substeps();
        placed = true;
    }

    /** Sets how far, per block of chain, the body's bound may reach past the
     *  anchor, or 0 for no cap. */
    public void bodyReach(float slope) {
        bodyReach = Math.max(0F, slope);
    }

    /** Sets how long a raised bound is held, in seconds, or 0 for no
     *  holding. */
    public void bodyHold(float seconds) {
        bodyHold = Math.max(0F, seconds);
    }

    /**
     * Advances the simulation by one tick.
     *
     * @param change  what the body moved this tick; the cape is carried with it
     * @param anchor  where the cape is hung now
     * @param gravity the acceleration pulling the knots; see {@link #hang}
     * @param air     how strongly the air drags on the cape
     * @param body    the shape to lay the cape against, or null for none
     */
    public void tick(Matrix4f change, float[] anchor, Vector3f gravity, float air, Collider body) {
        // A fixed TICK-long step.
        step(change, TICK, anchor, gravity, air, body);
    }

    /** As {@link #tick}, over a step of any length {@code dt}. */
    public void step(Matrix4f change, float dt, float[] anchor, Vector3f gravity, float air, Collider body) {
        // The first call only places the chain, using gravity as the hanging direction.
        if (!placed) {
            hang(anchor, gravity);
            return;
        }
        Vector3f moveAll = change.getTranslation(move);
        // A move of four cape lengths or more in one step is not carried: the
        // cape is hung afresh.
        if (!(moveAll.lengthSquared() < params.height() * params.height() * 16F)) {
            hang(anchor, gravity);
            return;
        }
        // Nothing to do for a step of no length.
        if (!(dt > 0F)) {
            return;
        }
        // prev is saved once per call, before any solver step, so shown interpolates across the
        // whole call.
        System.arraycopy(now, 0, prev, 0, now.length);
        // Solver steps no longer than a tick's substep.
        int steps = Math.max(1, (int) Math.ceil(dt / (TICK / params.substeps()) - 0.001F));
        float h = dt / steps;
        // Velocities carried from the last step are scaled to this step's
        // length.
        float rescale = h / lastStep;
        lastStep = h;
        // The body's movement split into equal parts, one per solver step.
        Quaternionf whole = change.getNormalizedRotation(turn);
        // Each piece is a 1/steps share of the translation and a rotation slerped 1/steps of the
        // way from identity to the whole rotation. It is applied once per solver step.
        Matrix4f piece = this.piece.translation(
                moveAll.x / steps, moveAll.y / steps, moveAll.z / steps)
                .rotate(turnPart.identity().slerp(whole, 1F / steps));
        // The stored anchor from the end of the last call. It is copied because this.anchor is
        // overwritten only after the loop.
        float[] from = {this.anchor[0], this.anchor[1], this.anchor[2]};
        // Per-step drag fractions before the speed factor. lift being at least drag keeps
        // acrossBase at least alongBase.
        float alongBase = params.drag() * air * h;
        float acrossBase = params.lift() * air * h;
        // The distance per step past which the air resistance grows with speed.
        float quick = QUICK * h;
        // Share of a knot's motion relative to the carried body damped away
        // each step.
        float settle = 1F - (float) Math.exp(-params.damping() * h);
        float sideSettle = 1F - (float) Math.exp(-SIDE_DAMPING * h);
        // Spring strength and gravity are turned into displacement per step by multiplying by h
        // squared, as position-based integration needs.
        float sideSpring = SIDE_SPRING * h * h;
        float ax = gravity.x * h * h, ay = gravity.y * h * h, az = gravity.z * h * h;
        for (int s = 1; s <= steps; s++) {
            // swept keeps each knot's pre-carry position, for the damping below and for the
            // push-out check after lay.
            System.arraycopy(now, 0, swept, 0, now.length);
            // Knot 0 is carried too. It is overwritten after this loop, but its carried x is what
            // the side spring below measures from.
            carry(piece, now);
            // The knots' previous positions are carried too, so the carry
            // itself adds no velocity.
            carry(piece, before);
            // Drawn directions turn with the body. transformDirection ignores the translation, and
            // index 0 is skipped because knot 0 has no segment.
            for (int i = 3; i < drawn.length; i += 3) {
                piece.transformDirection(drawn[i], drawn[i + 1], drawn[i + 2], v);
                drawn[i] = v.x;
                drawn[i + 1] = v.y;
                drawn[i + 2] = v.z;
            }
            for (int i = 3; i < now.length; i += 3) {
                float x = now[i], y = now[i + 1], z = now[i + 2];
                float vx = (x - before[i]) * rescale;
                float vy = (y - before[i + 1]) * rescale;
                float vz = (z - before[i + 2]) * rescale;
                // Damp the motion relative to where the body carried the knot.
                vx -= (vx + x - swept[i]) * settle;
                vy -= (vy + y - swept[i + 1]) * settle;
                vz -= (vz + z - swept[i + 2]) * settle;
                // Sideways: damped further, and sprung back toward the
                // anchor's x, harder the further off it is.
                vx -= (vx + x - swept[i]) * sideSettle;
                // Distance off the anchor's x in units of SIDE_SOFT. The spring is scaled by 1 +
                // out squared: 1.5 off gives 2 times, 3 off gives 5 times.
                float out = (x - now[0]) / SIDE_SOFT;
                vx -= (x - now[0]) * sideSpring * (1F + out * out);
                float nx = normals[i], ny = normals[i + 1], nz = normals[i + 2];
                float speed = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
                float more = speed > quick ? speed / quick : 1F;
                // Drag on the whole velocity, and extra drag on the part
                // across the sheet.
                float alongDrag = Math.min(1F, alongBase * more);
                // The extra drag across the sheet beyond the drag on the whole velocity. Example:
                // alongDrag 0.1 and acrossDrag 0.2 keep 0.9 of the velocity along the sheet and
                // 0.7 of the part along the normal. When both caps reach 1, the extra is 0.
                float acrossDrag = Math.min(1F, acrossBase * more) - alongDrag;
                float vn = (vx * nx + vy * ny + vz * nz) * acrossDrag;
                now[i] = x + vx * (1F - alongDrag) - nx * vn + ax;
                now[i + 1] = y + vy * (1F - alongDrag) - ny * vn + ay;
                now[i + 2] = z + vz * (1F - alongDrag) - nz * vn + az;
                // before takes the position before integration, so now minus before becomes this
                // step's velocity.
                before[i] = x;
                before[i + 1] = y;
                before[i + 2] = z;
            }
            // The anchor moves along its way from the last step's place to
            // this one, in step with the body.
            float t = (float) s / steps;
            for (int k = 0; k < 3; k++) {
                now[k] = from[k] + (anchor[k] - from[k]) * t;
                before[k] = now[k];
            }
            // Snapshot taken so the constraints' total correction can be measured.
            System.arraycopy(now, 0, moved, 0, now.length);
            for (int k = 0; k < params.iterations(); k++) {
                shape();
            }
            // Part of the constraints' correction is kept as motion for the
            // next step.
            for (int i = 3; i < now.length; i++) {
                // Left alone, position-based integration would turn the whole correction into
                // velocity. Adding 0.8 of it to before keeps only 0.2 as motion: a 0.1 correction
                // adds 0.02. The loop starts at index 3, so the anchor is untouched.
                before[i] += (now[i] - moved[i]) * DAMP;
            }
            if (body != null) {
                System.arraycopy(now, 0, moved, 0, now.length);
                // holdDecay is set only around this call, so held bounds ease only during step. A
                // direct call to lay still applies held but never updates it. For example,
                // bodyHold 0.5 with h 0.0125 gives about 0.0247.
                holdDecay = bodyHold > 0F ? 1F - (float) Math.exp(-h / bodyHold) : -1F;
                lay(now, body);
                holdDecay = -1F;
                for (int i = 3; i < now.length; i += 3) {
                    float px = now[i] - moved[i];
                    float py = now[i + 1] - moved[i + 1];
                    float pz = now[i + 2] - moved[i + 2];
                    // The push out of the body adds no velocity of its own.
                    before[i] += px;
                    before[i + 1] += py;
                    before[i + 2] += pz;
                    float push = (float) Math.sqrt(px * px + py * py + pz * pz);
                    if (push > 1e-5F) {
                        // Any motion back into the body, relative to where the
                        // body carried the knot, is removed.
                        piece.transformPosition(swept[i], swept[i + 1], swept[i + 2], v);
                        float in = ((now[i] - before[i] + v.x - swept[i]) * px
                                + (now[i + 1] - before[i + 1] + v.y - swept[i + 1]) * py
                                + (now[i + 2] - before[i + 2] + v.z - swept[i + 2]) * pz) / push;
                        if (in < 0F) {
                            before[i] += px / push * in;
                            before[i + 1] += py / push * in;
                            before[i + 2] += pz / push * in;
                        }
                    }
                }
            }
            // The normals for the next step's drag.
            computeNormals();
            rescale = 1F;
        }
        // Stored here, after all solver steps, so from stays fixed while they run.
        System.arraycopy(anchor, 0, this.anchor, 0, 3);
        float smoothing = params.smoothing();
        for (int i = 1; i < count; i++) {
            // Each drawn segment eases toward the chain's direction, slower
            // further down toward the hem.
            float tau = smoothing * i / (count - 1);
            float k = tau <= 0F ? 1F : 1F - (float) Math.exp(-dt / tau);
            int p = i * 3, q = p - 3;
            u.set(now[p] - now[q], now[p + 1] - now[q + 1], now[p + 2] - now[q + 2]);
            // A collapsed segment has no direction, so its drawn direction is left as it was.
            if (u.lengthSquared() < 1e-12F) {
                continue;
            }
            u.normalize();
            w.set(drawn[p], drawn[p + 1], drawn[p + 2]).lerp(u, k);
            // Easing between nearly opposite directions can cancel to almost nothing. The chain's
            // direction is used instead.
            if (w.lengthSquared() < 1e-8F) {
                w.set(u);
            }
            w.normalize();
            drawn[p] = w.x;
            drawn[p + 1] = w.y;
            drawn[p + 2] = w.z;
        }
        // Any non-finite coordinate resets the cape by re-hanging it.
        for (float f : now) {
            if (!Float.isFinite(f)) {
                hang(anchor, gravity);
                return;
            }
        }
    }

    /**
     * Writes the cape's knots for drawing, hung from {@code anchor}, at a
     * point between the start and end of the last step.
     *
     * @param t 0 at the start of the last step, 1 at its end
     */
    public void shown(float t, float[] anchor, float[] out) {
        // out must hold at least as many values as points(). Its first knot is always the anchor
        // passed in, not the simulated one.
        out[0] = anchor[0];
        out[1] = anchor[1];
        out[2] = anchor[2];
        if (params.smoothing() > 0F) {
            // The drawn cape is built out from the anchor along the drawn
            // directions.
            float l = params.segment();
            // This path rebuilds each knot from the previous one plus its drawn direction times
            // the segment length, so t is unused and every segment has exactly its rest length.
            for (int i = 3; i < now.length; i++) {
                out[i] = out[i - 3] + drawn[i] * l;
            }
        } else {
            // Interpolates between the positions at the start and end of the last step, with t
            // clamped to the range 0 to 1.
            t = Math.max(0F, Math.min(1F, t));
            for (int i = 3; i < now.length; i += 1) {
                out[i] = prev[i] + (now[i] - prev[i]) * t;
            }
        }
        // With no need array, down only re-lays the segments at their rest length within the bend
        // and lift limits. It applies no sway or anchor-height limit.
        down(out, null);
    }

    /** Lays a pose of the chain against the collider, keeping each knot
     *  above the body's bound, in two passes. */
    public void lay(float[] points, Collider collider) {
        float l = params.segment();
        float half = params.width() / 2F;
        // The most height one segment may shed going up the chain. For example, l 0.1 with maxBend
        // 30 gives 0.05.
        float slope = l * (float) Math.sin(Math.toRadians(params.maxBend()));
        // The first pass moves the knots and so changes the spans the collider is asked about. The
        // second pass queries again with the new pose.
        for (int pass = 0; pass < 2; pass++) {
            // Each knot's bound, as the collider gives it for its segment.
            for (int i = 1; i < count; i++) {
                int p = i * 3, q = p - 3;
                float least = collider.least(points[p],
                        Math.min(points[q + 1], points[p + 1]),
                        Math.max(points[q + 1], points[p + 1]), half);
                // NaN means no bound, stored as the lowest float so every max ignores it.
                bound[i] = Float.isNaN(least) ? -Float.MAX_VALUE : least;
                if (bodyReach > 0F) {
                    // Caps the bound at a height rising linearly from the anchor's z: bodyReach
                    // times the chain length down to knot i.
                    bound[i] = Math.min(bound[i], points[2] + bodyReach * i * l);
                }
                if (bodyHold > 0F) {
                    // A raised bound is held, easing back down over bodyHold.
                    float target = Math.max(bound[i], points[2]);
                    if (pass == 0 && holdDecay >= 0F) {
                        // Only the first pass inside step updates held. A higher target is taken
                        // at once, and a lower one is approached by holdDecay. For example, held
                        // 1, target 0 and decay 0.1 give 0.9.
                        held[i] = Math.max(target, held[i] + (target - held[i]) * holdDecay);
                    }
                    bound[i] = Math.max(bound[i], held[i]);
                }
            }
            // From the hem up, the least height each knot must reach: a bound
            // further down carries upward, dropping by slope per segment, but
            // never below the line from the anchor to any higher bound below.
            float top = points[2], below = -Float.MAX_VALUE;
            for (int i = count - 1; i >= 1; i--) {
                if (below != -Float.MAX_VALUE) {
                    float line = top;
                    for (int j = i + 1; j < count; j++) {
                        if (bound[j] > top) {
                            // The height at knot i of the straight line from the anchor at index 0
                            // to bound j at index j. For example, with top 0 and a bound of 0.4 at
                            // knot 8, knot 4 needs 0.2.
                            line = Math.max(line, top + (bound[j] - top) * i / j);
                        }
                    }
                    below = Math.min(below - slope, line);
                }
                // A knot never needs less than its own bound.
                below = Math.max(bound[i], below);
                need[i] = below;
            }
            // down lays the chain from the anchor, raising each knot to its need as it goes, so
            // later knots follow the moved ones.
            down(points, need);
        }
    }

    /** Lays the chain out from the anchor, segment by segment, within the bend
     *  and lift limits, raising each knot to {@code need} where given. */
    private void down(float[] points, float[] need) {
        float l = params.segment();
        // Cosines of the limits, compared against dot products of unit directions.
        float cos = (float) Math.cos(Math.toRadians(params.maxBend()));
        float liftCos = (float) Math.cos(Math.toRadians(params.maxLift()));
        // w starts as ALONG, the fallback for a collapsed first segment. It then holds each laid
        // segment's direction for the next bend test.
        w.set(ALONG);
        for (int i = 1; i < count; i++) {
            int p = i * 3, q = p - 3;
            u.set(points[p] - points[q], points[p + 1] - points[q + 1], points[p + 2] - points[q + 2]);
            if (u.lengthSquared() < 1e-12F) {
                u.set(w);
            }
            u.normalize();
            // The first segment has no segment above it, so only the lift limit applies to it.
            if (i > 1) {
                bend(u, w, cos);
            }
            lift(u, liftCos);
            // The raise happens after bend and lift, so meeting the need overrides those limits.
            if (need != null && points[q + 2] + u.z * l < need[i]) {
                // Raise the segment just enough to reach the needed height,
                // keeping as much of its sideways lean as still fits.
                float back = Math.min(1F, (need[i] - points[q + 2]) / l);
                float rest = 1F - back * back;
                float side = Math.max(-1F, Math.min(1F, u.x));
                if (side * side > rest) {
                    side = Math.copySign((float) Math.sqrt(rest), side);
                }
                u.set(side, Math.copySign((float) Math.sqrt(Math.max(0F, rest - side * side)), u.y), back);
            }
            // Knot i is set exactly one segment length from knot i-1.
            points[p] = points[q] + u.x * l;
            points[p + 1] = points[q + 1] + u.y * l;
            points[p + 2] = points[q + 2] + u.z * l;
            w.set(u);
        }
    }

    /** Interpolates between two transforms: the translation linearly and the
     *  rotation by slerp, taking the scale of {@code to}. */
    public static Matrix4f blend(Matrix4f from, Matrix4f to, float t, Matrix4f out) {
        // Static and touches no simulation state. Unlike step, it allocates new quaternions and
        // vectors on every call.
        Quaternionf fromTurn = from.getUnnormalizedRotation(new Quaternionf()).normalize();
        Quaternionf toTurn = to.getUnnormalizedRotation(new Quaternionf()).normalize();
        Vector3f scale = to.getScale(new Vector3f());
        Vector3f place = from.getTranslation(new Vector3f())
                .lerp(to.getTranslation(new Vector3f()), t);
        return out.translationRotateScale(place, fromTurn.slerp(toTurn, t), scale);
    }

    /** Takes the segment directions of a pose of the chain as the drawn
     *  ones. */
    public void keep(float[] points) {
        // Collapsed segments keep their previous drawn direction.
        for (int i = 1; i < count; i++) {
            int p = i * 3, q = p - 3;
            v.set(points[p] - points[q], points[p + 1] - points[q + 1], points[p + 2] - points[q + 2]);
            if (v.lengthSquared() > 1e-12F) {
                v.normalize();
                drawn[p] = v.x;
                drawn[p + 1] = v.y;
                drawn[p + 2] = v.z;
            }
        }
    }

    /** Fills out with each segment's direction as the chain lies. */
    private void dirs(float[] out) {
        // Used by hang. A collapsed segment gets ALONG instead.
        for (int i = 1; i < count; i++) {
            int p = i * 3, q = p - 3;
            v.set(now[p] - now[q], now[p + 1] - now[q + 1], now[p + 2] - now[q + 2]);
            if (v.lengthSquared() < 1e-12F) {
                v.set(ALONG);
            } else {
                v.normalize();
            }
            out[p] = v.x;
            out[p + 1] = v.y;
            out[p + 2] = v.z;
        }
    }

    /** Moves each point in {@code set} by {@code change}. */
    private void carry(Matrix4f change, float[] set) {
        // The full transform, translation included, is applied to every point, knot 0 included.
        for (int i = 0; i < set.length; i += 3) {
            change.transformPosition(set[i], set[i + 1], set[i + 2], v);
            set[i] = v.x;
            set[i + 1] = v.y;
            set[i + 2] = v.z;
        }
    }

    /**
     * One constraint pass over now: optional smoothing, then length restoring, then the sway,
     * bend, lift and anchor-height limits, in that order. hang and step each call it iterations
     * times.
     */
    private void shape() {
        float l = params.segment();
        float cos = (float) Math.cos(Math.toRadians(params.maxBend()));
        float liftCos = (float) Math.cos(Math.toRadians(params.maxLift()));
        float kink = params.stiffness();
        if (kink > 0F) {
            // Each knot is moved against the chain's fourth difference, which
            // smooths out kinks; past the hem the chain is extended straight.
            int n = count - 1;
            for (int i = 1; i <= n; i++) {
                for (int k = 0; k < 3; k++) {
                    float c = now[i * 3 + k];
                    float a1 = now[(i - 1) * 3 + k];
                    float a2 = i >= 2 ? now[(i - 2) * 3 + k] : 2F * a1 - c;
                    float b1 = i + 1 <= n ? now[(i + 1) * 3 + k] : 2F * c - a1;
                    float b2 = i + 2 <= n ? now[(i + 2) * 3 + k] : 2F * b1 - c;
                    // Uses the fourth-difference weights 1, -4, 6, -4, 1, divided by 16 and scaled
                    // by stiffness. A lone knot pushed d off a straight line moves back by 6d/16
                    // times stiffness. Every value is computed before any is applied, so the
                    // result doesn't depend on order.
                    kinked[i * 3 + k] = -(a2 - 4F * a1 + 6F * c - 4F * b1 + b2) / 16F * kink;
                }
            }
            for (int i = 3; i < now.length; i++) {
                now[i] += kinked[i];
            }
        }
        // Restore segment lengths, down the chain and back up.
        for (int i = 1; i < count; i++) {
            relax(i, l);
        }

        for (int i = count - 1; i >= 1; i--) {
            relax(i, l);
        }

        // Keep each segment within the sway, bend and lift limits, and no
        // lower than the anchor.
        for (int i = 1; i < count; i++) {
            int p = i * 3, q = p - 3;
            // The allowed distance off the anchor's x grows with the square of the knot's share of
            // the chain. For example, sway 0.4 allows 0.1 at the middle knot.
            float reach = params.sway() * ((float) i / (count - 1)) * ((float) i / (count - 1));
            float side = now[p] - now[0];
            if (Math.abs(side) > reach) {
                now[p] -= side - Math.copySign(reach, side);
            }
            u.set(now[p] - now[q], now[p + 1] - now[q + 1], now[p + 2] - now[q + 2]);
            if (u.lengthSquared() < 1e-12F) {
                u.set(ALONG);
            }
            u.normalize();
            if (i > 1) {
                int r = q - 3;
                // The segment above has already been corrected in this loop, so each knot is
                // limited against its final neighbour.
                w.set(now[q] - now[r], now[q + 1] - now[r + 1], now[q + 2] - now[r + 2]).normalize();
                bend(u, w, cos);
            }
            lift(u, liftCos);
            float z = now[q + 2] + u.z * l;
            // If the segment would end below the anchor's height, its z share is set so it ends
            // exactly at that height. The horizontal share is rescaled to keep it a unit
            // direction. A segment with no horizontal share is laid along +y.
            if (z < now[2]) {
                float back = Math.min(1F, (now[2] - now[q + 2]) / l);
                float rest = (float) Math.sqrt(Math.max(0F, 1F - back * back));
                float flat = (float) Math.sqrt(u.x * u.x + u.y * u.y);
                if (flat < 1e-6F) {
                    u.set(0F, rest, back);
                } else {
                    u.set(u.x / flat * rest, u.y / flat * rest, back);
                }
            }
            now[p] = now[q] + u.x * l;
            now[p + 1] = now[q + 1] + u.y * l;
            now[p + 2] = now[q + 2] + u.z * l;
        }
    }

    /**
     * Example: a length of 0.12 against a rest length of 0.1 gives k = 1/6. Each end moves 0.01
     * toward the other, or knot 1 moves the whole 0.02 when the other end is the anchor.
     */
    private void relax(int i, float l) {
        // Restores the length of segment i in full, splitting the move between
        // its ends, except that the anchor never moves.
        int p = i * 3, q = p - 3;
        float dx = now[p] - now[q];
        float dy = now[p + 1] - now[q + 1];
        float dz = now[p + 2] - now[q + 2];
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-6F) {
            return;
        }
        float k = (len - l) / len;
        float top = i == 1 ? 0F : 0.5F;
        now[q] += dx * k * top;
        now[q + 1] += dy * k * top;
        now[q + 2] += dz * k * top;
        now[p] -= dx * k * (1F - top);
        now[p + 1] -= dy * k * (1F - top);
        now[p + 2] -= dz * k * (1F - top);
    }

    /** Keeps direction {@code u} within the lift limit of hanging straight
     *  along {@code ALONG}. */
    private void lift(Vector3f u, float liftCos) {
        // hang is the cosine of the angle from ALONG, compared against the limit's cosine.
        float hang = u.dot(ALONG);
        if (hang >= liftCos) {
            return;
        }
        // The limit is taken toward positive z.
        v.set(u).sub(ALONG.x * hang, ALONG.y * hang, ALONG.z * hang);
        if (v.z < 0F) {
            v.z = -v.z;
        }
        if (v.lengthSquared() < 1e-12F) {
            v.set(0F, 0F, 1F);
        }
        v.normalize();
        float sin = (float) Math.sqrt(Math.max(0F, 1F - liftCos * liftCos));
        // The result lies exactly at the lift limit, on the side of v.
        u.set(ALONG).mul(liftCos).add(v.x * sin, v.y * sin, v.z * sin);
    }

    /** Keeps direction {@code u} within the bend limit of direction
     *  {@code w}. */
    private void bend(Vector3f u, Vector3f w, float cos) {
        // Like lift, but measured from the segment above: a direction past the limit is set
        // exactly at maxBend from w.
        float dot = u.dot(w);
        if (dot >= cos) {
            return;
        }
        v.set(u).sub(w.x * dot, w.y * dot, w.z * dot);
        if (v.lengthSquared() < 1e-12F) {
            // A u opposite to w gives no off-axis part. ACROSS crossed with w supplies a
            // perpendicular one.
            v.set(ACROSS).cross(w);
        }
        v.normalize();
        float sin = (float) Math.sqrt(Math.max(0F, 1F - cos * cos));
        u.set(w).mul(cos).add(v.x * sin, v.y * sin, v.z * sin);
    }

    /** Recomputes each knot's sheet normal, from the direction across the
     *  sheet and the chain's direction at the knot. */
    private void computeNormals() {
        for (int i = 0; i < count; i++) {
            // Uses a central difference inside the chain and a one-sided one at the anchor and the
            // hem.
            int a = Math.max(0, i - 1) * 3, b = Math.min(count - 1, i + 1) * 3;
            u.set(now[b] - now[a], now[b + 1] - now[a + 1], now[b + 2] - now[a + 2]);
            // For a chain hanging along +y the normal comes out +z. A tangent along ACROSS, or
            // none at all, falls back to +z as well.
            v.set(ACROSS).cross(u);
            float len = v.length();
            if (len > 1e-6F) {
                normals[i * 3] = v.x / len;
                normals[i * 3 + 1] = v.y / len;
                normals[i * 3 + 2] = v.z / len;
            } else {
                normals[i * 3] = 0;
                normals[i * 3 + 1] = 0;
                normals[i * 3 + 2] = 1;
            }
        }
    }
}
