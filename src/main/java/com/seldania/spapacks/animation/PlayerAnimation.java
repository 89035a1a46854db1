/*
 * Drives one frame of a custom rig. sample steps a clock and plays the current plan through a
 * PlanPlayer into thirteen controls. It then layers lean, limb and look turns, foot IK, hand reach
 * and an optional hook over those controls. Finally it rebases the controls from the chain rig
 * onto the bind rig and solves them, mixed with any external pose, into the caller's palette. The
 * controls, the measured pose and the part weights are reused every frame. feet must be called
 * before sample for its ground and heading to count, and clips swaps in a new player whenever a
 * different graph arrives.
 */
package com.seldania.spapacks.animation;

import com.seldania.spapacks.anim.graph.AnimGraph;
import com.seldania.spapacks.anim.graph.ClipInfo;
import com.seldania.spapacks.anim.graph.Plan;
import com.seldania.spapacks.anim.play.BentBackend;
import com.seldania.spapacks.anim.play.PlanPlayer;
import com.seldania.spapacks.animation.external.ExternalBlend;
import com.seldania.spapacks.animation.external.ExternalPose;
import com.seldania.spapacks.rig.LiveRig;
import com.seldania.spapacks.rig.Skeleton;
import com.seldania.spapacks.util.FrameClock;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The player pose of custom-rig packs: a clip plan is played out over the
 * controls, which are then rebased onto the bind rig, blended with any external
 * pose and solved into the palette.
 */
public final class PlayerAnimation {

    /**
     * Shared by every PlanPlayer that clips builds; sample hands it the vanilla pose just before
     * each play.
     */
    private final BentBackend backend = new BentBackend();
    /**
     * Null until the first clips call; hipTurn reads zero until then.
     */
    private PlanPlayer player;

    private final Look look = new Look();

    /**
     * The rig the controls are posed on; feet and reach are built over this same instance, so they
     * move the bones that sample later rebases.
     */
    private final LiveRig chain = new LiveRig(Skeleton.CHAIN);

    private final LiveRig bind = new LiveRig(Skeleton.ALEX);
    private final ExternalBlend external = new ExternalBlend();
    /**
     * One weight per vanilla part, refilled from the plan at the end of every sample and all zero
     * when no plan is given.
     */
    private final float[] vanillaParts = new float[6];
    /**
     * The working pose: reset, or overwritten from the played pose, and then edited in place by
     * each layer.
     */
    private final float[][] controls = Pose.create();
    /**
     * Receives the controls as measured against the bind rig; the external blend reads it.
     */
    private final float[][] measured = Pose.create();
    /** A frame stall is not a leap to catch up across. */
    private static final double MAX_STEP = 0.25;
    /**
     * Gives each sample the time since the last one, bounded by MAX_STEP.
     */
    private final FrameClock clock = new FrameClock();
    private final FootIk feet = new FootIk(chain);
    /** Whether the player is on the ground. */
    private boolean grounded;
    /** The body's heading. */
    private float bodyYaw;
    /** The ground under the feet, or null when the feet are left where the animation plays them. */
    private FootIk.Ground ground;
    /** Hand reach, applied after the feet. */
    private final HandReach reach = new HandReach(chain);

    /**
     * One more thing a rig's own code moves. Run last, over the finished controls.
     */
    public interface Extra {
        /**
         * Controls arrive after look, feet and reach, and edits made here carry straight into the
         * rebase; dt is the same bounded step the other layers got.
         */
        void apply(float[][] controls, double dt);
    }

    private Extra extra;
    /**
     * Passing null removes the hook.
     */
    public void extra(Extra extra) { this.extra = extra; }

    /**
     * The skeleton the rig walks, so a pack's own code can read the bones it is animating.
     */
    public LiveRig chain() { return chain; }

    /**
     * How far the hips drop to take the feet to the ground; zero when there is no ground.
     */
    public float hipDrop() { return ground == null ? 0 : feet.hipDrop(); }

    /**
     * The hand reach of this rig.
     */
    public HandReach reach() { return reach; }

    /**
     * Where the body stands and the ground under its feet, used by the next sample.
     */
    public void feet(boolean grounded, float bodyYaw, FootIk.Ground ground) {
        // Stored only; nothing moves until the next sample reads all three. A null ground skips
        // the foot pass and makes hipDrop read zero.
        this.grounded = grounded;
        this.bodyYaw = bodyYaw;
        this.ground = ground;
    }

    /**
     * The player's hip turn, or zero when nothing has played yet.
     */
    public double hipTurn() { return player == null ? 0 : player.hipTurn(); }

    /**
     * The clip info of a graph, making a new player whenever the graph changes.
     */
    public ClipInfo clips(AnimGraph graph) {
        // Graphs are compared by reference, so a different graph object, even an equal one, brings
        // a fresh PlanPlayer over the same backend.
        if (player == null || player.graph() != graph) player = new PlanPlayer(backend, graph);
        return player;
    }

    /**
     * Advances the rig to {@code time}, writing the solved palette and the two
     * held-item rotations, without item offsets.
     */
    public void sample(
            double time,
            Plan plan,
            AnimGraph graph,
            float[][] vanilla,
            ExternalPose external,
            float[][] parts,
            Quaternionf[] items
    ) {
        // With no offsets array, only the two item rotations are written.
        sample(time, plan, graph, vanilla, external, parts, items, null);
    }

    public void sample(
            double time,
            Plan plan,
            AnimGraph graph,
            float[][] vanilla,
            ExternalPose external,
            float[][] parts,
            Quaternionf[] items,
            Vector3f[] offsets
    ) {
        // dt feeds the player, feet, reach and hook; time itself goes only to the external blend.
        double dt = clock.step(time, MAX_STEP);

        // Items are reset first so that without a plan they stay at identity.
        items[0].identity();
        items[1].identity();
        if (offsets != null) {
            offsets[0].zero();
            offsets[1].zero();
        }

        if (plan == null || graph == null) {
            // With nothing to play, the controls go back to rest and every layer, the hook
            // included, is skipped; the rebase and solve below still run.
            Pose.reset(controls);
        } else {
            // Makes sure player matches graph before it is used.
            clips(graph);
            backend.vanilla(vanilla);
            float[][] pose = player.play(plan, dt);
            // Only the first CONTROLS entries are copied, seven floats each: translation in 0 to 2
            // and a quaternion in 3 to 6, as the item reads below show.
            for (int c = 0; c < Pose.CONTROLS; c++) {
                System.arraycopy(pose[c], 0, controls[c], 0, 7);
            }
            // The held-item bones follow the controls.
            float[] r = pose[Clip.RIGHT_ITEM];
            // pose[13] and pose[14] sit past the thirteen controls, so the played pose carries at
            // least fifteen entries; each quaternion is normalized before use.
            float[] l = pose[Clip.LEFT_ITEM];
            items[0].set(r[3], r[4], r[5], r[6]).normalize();
            items[1].set(l[3], l[4], l[5], l[6]).normalize();
            if (offsets != null) {
                offsets[0].set(r[0], r[1], r[2]);
                offsets[1].set(l[0], l[1], l[2]);
            }
            // Fly values are added onto the lean, so both apply at once; leanForward 10 with
            // flyForward 5 leans by 15.
            look.lean(controls, plan.leanForward + plan.flyForward, plan.leanBank + plan.flyBank);
            look.limbs(controls, plan.flyArmBack, plan.flyArmLeft, plan.flyLegBack, plan.flyLegLeft);
            look.apply(controls, plan.lookYaw, plan.lookPitch, graph.procedural());
            // The feet before the reach.
            if (ground != null) feet.apply(controls, dt, grounded, bodyYaw, ground);
            // Runs whether or not there is ground, using the heading last given to feet.
            reach.apply(controls, dt, bodyYaw);
            if (extra != null) extra.apply(controls, dt);
        }

        // The settled controls, measured against the bind rig.
        chain.rebasePose(controls, bind, measured);

        // How much of each part the plan hands back to the vanilla pose.
        boolean restBase = plan != null && plan.baseOff;
        // Weights follow the plan; with no plan every weight is zero, so nothing is handed back.
        for (int p = 0; p < vanillaParts.length; p++) {
            vanillaParts[p] = plan == null ? 0 : plan.vanillaPart(p);
        }
        // The external blend works from the measured pose, these weights and restBase, and the
        // bind rig solves what it returns into parts.
        bind.solve(
                this.external.apply(time, external, measured, vanillaParts, restBase),
                parts
        );
    }
}
