/*
 * Turns a Plan into one pose per frame. The plan's base samples are blended into a single pose and
 * passed through an inertializer that eases changes between motions. Each weighted layer is then
 * applied over the shown pose within its bone mask, followed by optional aiming and hip following.
 * The player keeps the previous two shown poses and the last frame time so a transition can start
 * from the current movement. It also freezes a pose at every motion change and serves it as the
 * snapshot clip. Calls must come once per frame in order, and the returned array is reused on
 * every call.
 */
package com.seldania.spapacks.anim.play;

import com.seldania.spapacks.anim.graph.AnimGraph;
import com.seldania.spapacks.anim.graph.ClipInfo;
import com.seldania.spapacks.anim.graph.Plan;
import com.seldania.spapacks.anim.graph.Sample;
import com.seldania.spapacks.anim.pose.Inertializer;
import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.anim.pose.Skeleton;

import java.util.List;

/** Plays a {@link Plan}: base blend, transition inertialiser, layered blend + override + add. */
public final class PlanPlayer implements ClipInfo {
    private final Backend backend;
    private final AnimGraph graph;
    private final Skeleton skeleton;
    private final Inertializer inertializer;
    /**
     * shown is the output and is overwritten on every call; last and beforeLast hold the two
     * previous shown poses for the inertializer; below and locomotion keep poses from before a
     * layer and before all layers.
     */
    private final float[][] base, tmp, shown, last, beforeLast, below, locomotion;
    private double hipTurn;
    private final float[][] snapshot;
    /**
     * Starts at MIN_VALUE so the first play call counts as a motion change for any other motion
     * id.
     */
    private int snapshotMotion = Integer.MIN_VALUE;
    /**
     * Scratch bones of 7 floats: translation in 0-2 and rotation in 3-6, used when a layer
     * overrides a rotation.
     */
    private final float[] from = new float[7], to = new float[7];
    private float[] mask;
    /**
     * transition persists across frames, so an eased transition keeps running until a later plan
     * starts a new one.
     */
    private double lastDt, transition;
    private boolean started;

    public PlanPlayer(Backend backend, AnimGraph graph) {
        this.backend = backend;
        this.graph = graph;
        this.skeleton = backend.skeleton();
        this.inertializer = new Inertializer(skeleton.bones());
        this.base = skeleton.newPose();
        this.tmp = skeleton.newPose();
        this.shown = skeleton.newPose();
        this.last = skeleton.newPose();
        this.beforeLast = skeleton.newPose();
        this.below = skeleton.newPose();
        this.locomotion = skeleton.newPose();
        this.snapshot = skeleton.newPose();
    }

    /** A frozen copy of the pose at the motion change. */
    public static final String SNAPSHOT = "@snapshot";

    private void sample(Sample s, float[][] out) {
        // The snapshot clip is never sent to the backend; it copies the frozen pose instead.
        if (SNAPSHOT.equals(s.clip)) Poses.copy(snapshot, out);
        else backend.sample(s.clip, s.time, s.phased, s.mirror, out);
    }

    public Backend backend() { return backend; }
    /**
     * Names starting with "@" are special clips and pass through unresolved; null stays null.
     */
    @Override public String resolve(String name) { return name == null ? null : name.startsWith("@") ? name : graph.resolve(backend.id(), name, backend::has); }
    @Override public double seconds(String resolved) { return backend.seconds(resolved); }
    @Override public boolean loops(String resolved) { return backend.loops(resolved); }
    @Override public boolean holds(String resolved) { return backend.holds(resolved); }
    @Override public String backendId() { return backend.id(); }
    @Override public double stride(String resolved) { return backend.stride(resolved); }

    public AnimGraph graph() { return graph; }

    /** Plays one frame and returns the final pose. */
    public float[][] play(Plan plan, double dt) {
        return play(plan, dt, false);
    }

    /** Plays one frame and returns the final pose. Set {@code restIsBase} when the rest pose
     *  already is the base; the plan's base clips are then skipped. */
    public float[][] play(Plan plan, double dt, boolean restIsBase) {
        if (plan.motion != snapshotMotion) {
            snapshotMotion = plan.motion;
            // The last shown pose is frozen; before the first frame there is none, so the rest pose is used.
            if (started) Poses.copy(last, snapshot);
            else backend.rest(snapshot);
        }
        backend.rest(base);
        float total = 0f;
        // Keeps a running weighted average: each new sample is blended in at weight/total. With
        // weights 1, 1, 2 the second goes in at 1/2 and the third at 2/4, which leaves shares of
        // 0.25, 0.25 and 0.5.
        for (Sample s : restIsBase ? List.<Sample>of() : plan.base) {
            if (total <= 0f) {
                sample(s, base);
                total = s.weight;
                continue;
            }
            // tmp is reset to rest so bones the clip does not write keep rest values instead of
            // values from the previous sample.
            backend.rest(tmp);
            sample(s, tmp);
            total += s.weight;
            Poses.blend(base, tmp, s.weight / total, base);
        }
        // No transition on the first frame, because there are no previous poses to ease from.
        if (plan.transition > 0 && started) {
            inertializer.begin(last, beforeLast, lastDt);
            transition = plan.transition;
        }
        inertializer.sample(dt, transition, base, shown);
        // Order matters: last must move to beforeLast before shown overwrites it.
        Poses.copy(last, beforeLast);
        Poses.copy(shown, last);
        lastDt = dt;
        started = true;

        // The pose before any layer (base + eased transition) — the basis for the hip turn.
        Poses.copy(shown, locomotion);
        for (Plan.Layer l : plan.layers) {
            if (l.weight <= 0f) continue;
            layer(l);
            // Aim after the layer, relative to the pose the layer left.
            if (l.aim > 0f) {
                float[] region = skeleton.region(l.mask, l.sample.mirror);
                backend.aim(shown, l.weight * l.aim, l.sample.mirror, region, plan.lookYaw, plan.lookPitch);
            }
        }
        // Without layers nothing turns the hips, so the value is 0 and the backend is not asked.
        hipTurn = plan.layers.isEmpty() ? 0 : backend.hipTurn(locomotion, shown);
        return shown;
    }

    /** The hip turn the layers put on the pose in the last frame, as computed by the backend. */
    public double hipTurn() { return hipTurn; }

    private void layer(Plan.Layer l) {
        Sample s = l.sample;
        float[] mask = skeleton.region(l.mask, s.mirror);
        // A layer whose mask region cannot be found is skipped entirely.
        if (mask == null) return;
        // A lower-body weight raises the mask over the lower region as well.
        float[] lower = l.lower > 0f ? skeleton.region("lower", false) : null;
        if (lower != null) {
            if (this.mask == null || this.mask.length != mask.length) this.mask = new float[mask.length];
            // Each bone takes the larger of its mask and the scaled lower mask. For example, mask
            // 0.2 with lower 1 and l.lower 0.5 gives 0.5.
            for (int b = 0; b < mask.length; b++) this.mask[b] = Math.max(mask[b], lower[b] * l.lower);
            mask = this.mask;
        }
        // Keeps the pose from before this layer for followHips.
        Poses.copy(shown, below);
        Poses.reset(tmp);
        sample(s, tmp);
        if (l.additive || backend.additive(s.clip)) {
            Poses.add(shown, tmp, l.weight, mask, shown);
            return;
        }
        float[] override = l.override == null ? null : skeleton.region(l.override, s.mirror);
        for (int b = 0; b < shown.length; b++) {
            float w = l.weight * mask[b];
            // keyed is a bit set: 1 is translation, 2 is rotation and 4 is scale. A zero weight
            // skips the backend query; the snapshot keys all three.
            int keyed = w <= 0f ? 0 : SNAPSHOT.equals(s.clip)
                    ? Backend.TRANSLATION | Backend.ROTATION | Backend.SCALE : backend.keyed(s.clip, b, s.mirror);
            if (keyed == 0) continue;
            float[] o = shown[b], d = tmp[b];
            boolean overrides = override != null && override[b] > 0f;
            // Translation channel.
            if ((keyed & Backend.TRANSLATION) != 0) {
                boolean replace = overrides && backend.overrideTranslation();
                // Override moves toward the clip value, while the default adds the clip value as
                // an offset. For example, o=1, d=3 and w=0.5 gives 2 with override and 2.5
                // without.
                for (int k = 0; k < 3; k++) o[k] += (replace ? d[k] - o[k] : d[k]) * w;
            }
            // Rotation channel.
            if ((keyed & Backend.ROTATION) != 0) {
                if (overrides) {
                    // Builds a target with the current translation and the clip's rotation, blends
                    // the bone, and then copies back only the rotation.
                    System.arraycopy(o, 0, from, 0, 7);
                    System.arraycopy(o, 0, to, 0, 3);
                    System.arraycopy(d, 3, to, 3, 4);
                    Poses.blendBone(from, to, w, from);
                    System.arraycopy(from, 3, o, 3, 4);
                } else {
                    Poses.addRotation(o, d, w, o);
                }
            }
            // Scale channel.
            if ((keyed & Backend.SCALE) != 0 && o.length >= Poses.SCALED && d.length >= Poses.SCALED) {
                // Override interpolates; otherwise the clip's deviation from 1 is added. For
                // example, o=2, d=1.2 and w=0.5 gives 1.6 with override and 2.1 without.
                for (int k = 7; k < Poses.SCALED; k++) o[k] = overrides ? o[k] + (d[k] - o[k]) * w : o[k] + (d[k] - 1f) * w;
            }
        }
        backend.followHips(shown, below, tmp, s.clip, s.mirror, l.weight, l.lower);
    }
}
