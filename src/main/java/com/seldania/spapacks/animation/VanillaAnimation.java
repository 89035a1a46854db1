/*
 * Poses a vanilla rig's six parts each frame. sample copies the incoming parts and builds a base
 * pose from the given vanilla parts or the incoming ones. An optional CEM animation samples over
 * that base, then the plan, or the rest pose, plays through a PlanPlayer on a VanillaBackend, and
 * the bones are written back into parts, root and the two item bones. Three weights then fade over
 * time (an exclusive external pose, the CEM root and per-part hand-backs), and each part is
 * blended toward an external value or its incoming state. Fade weights, the CEM pose and the
 * player persist between calls, so each call continues the fades of the last.
 */
package com.seldania.spapacks.animation;

import com.seldania.spapacks.anim.graph.AnimGraph;
import com.seldania.spapacks.anim.graph.ClipInfo;
import com.seldania.spapacks.anim.graph.Plan;
import com.seldania.spapacks.anim.play.PlanPlayer;
import com.seldania.spapacks.anim.play.VanillaBackend;
import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.animation.cem.CemAnimation;
import com.seldania.spapacks.animation.cem.CemInput;
import com.seldania.spapacks.animation.cem.CemPose;
import com.seldania.spapacks.animation.external.ExternalPose;
import com.seldania.spapacks.util.FrameClock;
import com.seldania.spapacks.util.MathUtil;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The player pose of vanilla-rig packs: the model parts as they come in, played
 * over by a clip plan or a CEM animation, then written back as part angles,
 * translations and scales.
 */
public final class VanillaAnimation {
    /** Seconds the exclusive and per-part weights take to fade fully. */
    private static final double FADE = 0.15;
    /** A frame stall is not a leap to catch up across. */
    private static final double MAX_STEP = 0.25;

    /**
     * Given the base pose, defaults, any CEM result and the cemBase flag before every play, and
     * used for the rest pose when nothing plays.
     */
    private final VanillaBackend backend = new VanillaBackend();
    private PlanPlayer player;
    /**
     * The CEM pose is held for as long as the same animation keeps playing.
     */
    private CemPose cem;
    /**
     * The base pose repacked in parts order for the CEM animation to sample into.
     */
    private final float[][] pack = new float[6][9];
    /**
     * The parts as they stood on entry, kept because parts is overwritten before the final blend
     * reads them.
     */
    private final float[][] incoming = new float[6][9];
    private final float[] euler = new float[3];

    /** Each part's pose played over, as [tx, ty, tz, rx, ry, rz]. */
    private final float[][] own = new float[6][6];
    /**
     * Scratch shared by euler, attached and turnTo; each call overwrites what the last one left.
     */
    private final Matrix3f matrix = new Matrix3f();
    private final Quaternionf q = new Quaternionf();
    private final Vector3f angles = new Vector3f();
    private final FrameClock clock = new FrameClock();

    /** Faded weight of an exclusive external pose. */
    private float exclusive;
    /** Faded per-part weight handing a part back to the incoming or external pose. */
    private final float[] vanillaParts = new float[6];

    /** Faded weight of the CEM root. */
    private float packRootWeight;
    /**
     * Receives the CEM root when the caller passes no array of its own.
     */
    private final float[] packRootScratch = new float[9];

    // Scratch for carrying an external body's attached parts onto this rig.
    private final float[][] ours = new float[6][9];
    /**
     * attached returns this array, so its contents last only until the next part is attached.
     */
    private final float[] attachedValue = new float[6];
    private final Quaternionf bodyVanilla = new Quaternionf();
    private final Quaternionf bodyDrawn = new Quaternionf();
    private final Quaternionf bodyOurs = new Quaternionf();
    private final Quaternionf bodyFinal = new Quaternionf();
    private final Quaternionf partTurn = new Quaternionf();
    private final Vector3f offset = new Vector3f();
    private final Quaternionf mixFrom = new Quaternionf();
    private final Quaternionf mixTo = new Quaternionf();
    private final float[] turned = new float[3];

    /**
     * The clip info of a graph, making a new player whenever the graph changes.
     */
    public ClipInfo clips(AnimGraph graph) {
        if (player == null || player.graph() != graph) player = new PlanPlayer(backend, graph);
        return player;
    }

    /**
     * @param parts this rig's parts, packed [rx, ry, rz, tx, ty, tz, sx, sy, sz];
     *              read as the incoming pose and written with the result
     * @param root  receives the root bone
     * @param items receive the two held-item bones
     *
     * An external body's parts ride in {@code external} and, weighted per part,
     * replace this pose's.
     */
    public void sample(
            double time,
            Plan plan,
            AnimGraph graph,
            CemAnimation animation,
            CemInput input,
            float[][] vanilla,
            float[][] defaults,
            ExternalPose external,
            float[][] parts,
            float[] root,
            float[][] items
    ) {
        sample(time, plan, graph, animation, input, vanilla, defaults, external, parts, root, items, packRootScratch);
    }

    public void sample(
            double time,
            Plan plan,
            AnimGraph graph,
            CemAnimation animation,
            CemInput input,
            float[][] vanilla,
            float[][] defaults,
            ExternalPose external,
            float[][] parts,
            float[] root,
            float[][] items,
            float[] packRoot
    ) {
        // The step drives the plan and every fade; time goes to the CEM sample.
        double step = clock.step(time, MAX_STEP);

        // Keep the incoming parts to blend back to.
        for (int p = 0; p < 6; p++) {
            System.arraycopy(parts[p], 0, incoming[p], 0, 9);
        }

        // The pose this plays out over: the given vanilla parts, or else the
        // incoming ones, as translation then wrapped angles.
        float[][] own = this.own;
        // Parts put rotation first and own puts translation first, so incoming [rx, ry, rz, tx,
        // ty, tz, ...] lands as [tx, ty, tz, rx, ry, rz]; vanilla entries are already in own's
        // order and are read straight across.
        for (int p = 0; p < 6; p++) {
            float[] from = vanilla != null ? vanilla[p] : null;
            float[] in = parts[p];
            float[] dst = own[p];
            dst[0] = from != null ? from[0] : in[3];
            dst[1] = from != null ? from[1] : in[4];
            dst[2] = from != null ? from[2] : in[5];
            // Only the angles are wrapped; translations pass unchanged.
            dst[3] = MathUtil.wrapRadians(from != null ? from[3] : in[0]);
            dst[4] = MathUtil.wrapRadians(from != null ? from[4] : in[1]);
            dst[5] = MathUtil.wrapRadians(from != null ? from[5] : in[2]);
        }
        backend.vanilla(own, defaults);

        // A CEM animation samples into a packed copy of that pose, with unit scale.
        if (animation != null) {
            // The CEM pose is rebuilt only when missing or when a different animation arrives.
            if (cem == null || !cem.plays(animation)) cem = new CemPose(animation);
            for (int p = 0; p < 6; p++) {
                float[] dst = pack[p];
                dst[0] = own[p][3];
                dst[1] = own[p][4];
                dst[2] = own[p][5];
                dst[3] = own[p][0];
                dst[4] = own[p][1];
                dst[5] = own[p][2];
                // Scale is set to one for every part, whatever the incoming scale was.
                dst[6] = dst[7] = dst[8] = 1;
            }
            cem.sample(input, time, pack, defaults);
            backend.cem(pack, defaults);
        } else {
            // Dropping the pose makes the next animation start fresh and sends the CEM root weight
            // toward zero.
            cem = null;
        }

        // Whether the CEM animation is the base the plan plays over.
        boolean cemBase = animation != null
            && (plan == null || plan.cem || plan.baseOff);
        // An animation with no plan is always the base; with a plan, it is the base only if the
        // plan asks for the CEM or turns its base off.
        backend.cemBase(cemBase);

        // Play the plan, or take the rest pose when nothing plays.
        final float[][] pose;
        if (plan != null && graph != null) {
            clips(graph);
            // The player is told to keep to the CEM when it is the base or when the plan asks for
            // it.
            pose = player.play(plan, step, cemBase || plan.cem);
            procedural(plan, pose);
        } else {
            // A fresh pose each time this branch runs, set to the backend's rest.
            pose = VanillaBackend.SKELETON.newPose();
            backend.rest(pose);
        }

        // Write each part's bone back as angles, translation off its default, and scale.
        for (int p = 0; p < 6; p++) {
            // PART_BONE maps each of the six parts to its bone in the played pose.
            float[] bone = pose[VanillaBackend.PART_BONE[p]];
            float[] dst = parts[p];
            euler(bone, euler);
            dst[0] = euler[0];
            dst[1] = euler[1];
            dst[2] = euler[2];
            dst[3] = defaults[p][0] + bone[0];
            // The y translation is subtracted while x and z add: a bone y of 0.5 over a default of
            // 2 writes 1.5.
            dst[4] = defaults[p][1] - bone[1];
            dst[5] = defaults[p][2] + bone[2];
            dst[6] = bone[7];
            dst[7] = bone[8];
            dst[8] = bone[9];
        }
        // The root and the two held-item bones.
        System.arraycopy(pose[VanillaBackend.BODY], 0, root, 0, Poses.SCALED);
        // Root is bone 0 and the items are bones 7 and 8, ten floats each, so root and both items
        // must hold at least ten.
        System.arraycopy(pose[VanillaBackend.RIGHT_ITEM], 0, items[0], 0, Poses.SCALED);
        System.arraycopy(pose[VanillaBackend.LEFT_ITEM], 0, items[1], 0, Poses.SCALED);

        // An exclusive external pose fades the root and held items to identity.
        boolean whole = external != null && external.exclusive;
        // The share of a full fade this step covers: a 0.05-second step gives 1/3, so three such
        // steps span FADE.
        float rate = (float) (step / FADE);
        exclusive = MathUtil.approach(exclusive, whole ? 1 : 0, rate);
        if (exclusive > 0) {
            // At exclusive 1 the root and items become exactly identity; in between they are mixed
            // toward it.
            Poses.blendBone(root, IDENTITY, exclusive, root);
            for (float[] item : items) Poses.blendBone(item, IDENTITY, exclusive, item);
        }

        // The CEM root, faded in while the CEM is the base.
        packRootWeight = MathUtil.approach(packRootWeight, cemBase && cem != null ? 1 : 0, rate);
        // An exclusive pose hides the CEM root too: a root weight of 1 under exclusive 0.25 shows
        // 0.75.
        float shown = packRootWeight * (1 - exclusive);
        float[] from = cem != null ? cem.root() : null;
        for (int c = 0; c < 9; c++) {
            float rest = c >= 6 ? 1 : 0;
            // Scales (indices 6 to 8) rest at one and the others at zero, so a CEM scale of 2
            // shown at 0.75 gives 1.75; with no CEM the root is rest.
            packRoot[c] = from == null ? rest : rest + (from[c] - rest) * shown;
        }

        // This rig's own parts, before any external blending.
        for (int p = 0; p < 6; p++) System.arraycopy(parts[p], 0, ours[p], 0, 9);

        // Blend each part toward the external pose, or back to the incoming one,
        // by the strongest of its weights.
        for (int p = 0; p < 6; p++) {
            float[] dst = parts[p];
            float owned = external == null ? 0 : external.weight[p];
            // The per-part target comes from actionOff when the CEM is the base and from the
            // plan's vanilla part otherwise; it is zero with no plan.
            float off = plan == null ? 0 : cemBase ? plan.actionOff[p] : plan.vanillaPart(p);
            vanillaParts[p] = MathUtil.approach(vanillaParts[p], off, rate);
            // Owned 0.3, exclusive 0 and a faded weight of 0.6 blend by 0.6.
            float w = Math.max(Math.max(owned, exclusive), vanillaParts[p]);
            // A zero weight leaves the played part as written.
            if (w <= 0) continue;

            // Parts the external pose owns take its value, others fall back to the incoming part.
            // Part 0 is blended first in this loop, so the parts[0] handed to attached is the
            // already blended body.
            float[] theirs = owned > 0 ? external.value[p] : null;
            // A part other than the body is carried onto this rig's body.
            if (theirs != null && p != 0) theirs = attached(p, external, parts[0], Math.max(exclusive, vanillaParts[p]));
            float[] in = incoming[p];
            // External values are ordered translation first and incoming ones rotation first,
            // hence the crossed indices.
            float rx = theirs != null ? theirs[3] : in[0];
            float ry = theirs != null ? theirs[4] : in[1];
            float rz = theirs != null ? theirs[5] : in[2];
            float tx = theirs != null ? theirs[0] : in[3];
            float ty = theirs != null ? theirs[1] : in[4];
            float tz = theirs != null ? theirs[2] : in[5];
            // Angles blend through a slerp, translation and scale linearly.
            turnTo(dst, rx, ry, rz, w);
            dst[3] += (tx - dst[3]) * w;
            dst[4] += (ty - dst[4]) * w;
            dst[5] += (tz - dst[5]) * w;
            // Scale is pulled toward one, not toward an incoming scale.
            dst[6] += (1 - dst[6]) * w;
            dst[7] += (1 - dst[7]) * w;
            dst[8] += (1 - dst[8]) * w;
        }
    }

    /**
     * The one bone of a single-bone pose from Poses.create, used as the fade target for the root
     * and items.
     */
    private static final float[] IDENTITY = Poses.create(1, true)[0];

    /** The item's offset along the arm chain, turned by the swing. */
    private static final float CHAIN_Y = 0.1829407F;
    private static final float CHAIN_Z = 0.0996111F;
    /** The euler angles of a bone. */
    public void angles(float[] bone, float[] out) { euler(bone, out); }

    /**
     * An external body's part carried onto this rig's body: positioned off this
     * body with the external part's displacement, turned by the difference of the
     * two bodies, and moved toward the external value by {@code drawn}.
     */
    private float[] attached(int p, ExternalPose external, float[] body, float drawn) {
        // v and n are the external part's value and vanilla pose; bv, bn and bw are the same for
        // the external body with its weight. ours holds this rig's parts as written back, before
        // any blending.
        float[] v = external.value[p];
        float[] n = external.vanilla[p];
        float[] ours = this.ours[p];
        float[] ourBody = this.ours[0];
        float[] bv = external.value[0];
        float[] bn = external.vanilla[0];
        float bw = external.weight[0];

        // Parts 4 and 5 do not turn with the body.
        boolean turns = p != 4 && p != 5;
        float[] out = this.attachedValue;
        // bodyDrawn is the external body turned from its vanilla rotation toward its value by bw;
        // bodyOurs and bodyFinal are this rig's body before and after blending. For parts 4 and 5
        // all three are identity, so the offset and turn pass unrotated.
        if (turns) {
            bodyVanilla.rotationZYX(bn[5], bn[4], bn[3]);
            // partTurn holds the external body's value rotation here and is reused for the part's
            // own rotation below.
            partTurn.rotationZYX(bv[5], bv[4], bv[3]);
            bodyVanilla.slerp(partTurn, bw, bodyDrawn);
            bodyOurs.rotationZYX(ourBody[2], ourBody[1], ourBody[0]);
            bodyFinal.rotationZYX(body[2], body[1], body[0]);
        } else {
            bodyDrawn.identity();
            bodyOurs.identity();
            bodyFinal.identity();
        }

        // Its offset from our body, carried into the final body's frame.
        bodyOurs.conjugate().transform(
                offset.set(ours[3] - ourBody[3], ours[4] - ourBody[4], ours[5] - ourBody[5])
        );
        // bodyOurs was conjugated in place above, so the offset was first taken out of our body's
        // frame and is now put into the final body's.
        bodyFinal.transform(offset);
        // The external part's displacement is added and the external body's displacement, at
        // weight bw, taken off: body 0, offset 1, part displacement 0.5 and body displacement 0.2
        // at bw 1 give 1.3.
        out[0] = body[3] + offset.x + (v[0] - n[0]) - (bv[0] - bn[0]) * bw;
        out[1] = body[4] + offset.y + (v[1] - n[1]) - (bv[1] - bn[1]) * bw;
        out[2] = body[5] + offset.z + (v[2] - n[2]) - (bv[2] - bn[2]) * bw;

        // The part's turn, moved from the drawn external body onto the final one.
        q.set(bodyDrawn).conjugate().premul(bodyFinal).mul(partTurn.rotationZYX(v[5], v[4], v[3]));
        // q is bodyFinal times the inverse of bodyDrawn times the part's rotation, so the part
        // keeps its turn relative to the drawn body.
        this.matrix.set(q.normalize()).getEulerAnglesZYX(this.angles);
        out[3] = this.angles.x;
        out[4] = this.angles.y;
        out[5] = this.angles.z;

        // drawn pulls both position and angles toward the raw external value; at 1 the result
        // equals it.
        if (drawn > 0) {
            for (int i = 0; i < 3; i++) {
                out[i] += (v[i] - out[i]) * drawn;
            }
            float[] turned = this.turned;
            turned[0] = out[3];
            turned[1] = out[4];
            turned[2] = out[5];
            turnTo(turned, v[3], v[4], v[5], drawn);
            out[3] = turned[0];
            out[4] = turned[1];
            out[5] = turned[2];
        }
        return out;
    }

    /**
     * Turns the euler angles partway toward x, y, z by t, through a slerp.
     */
    private void turnTo(float[] angles, float x, float y, float z, float t) {
        // A full step copies the target exactly, skipping the slerp.
        if (t >= 1) {
            angles[0] = x;
            angles[1] = y;
            angles[2] = z;
            return;
        }
        // The arrays hold x, y, z while rotationZYX takes z, y, x, hence the reversed arguments;
        // the slerp writes into mixFrom.
        mixFrom.rotationZYX(angles[2], angles[1], angles[0]).slerp(mixTo.rotationZYX(z, y, x), t);
        this.matrix.set(mixFrom.normalize()).getEulerAnglesZYX(this.angles);
        angles[0] = this.angles.x;
        angles[1] = this.angles.y;
        angles[2] = this.angles.z;
    }

    private void procedural(Plan plan, float[][] pose) {
        // The bank rolls the root unless the CEM plays.
        if (plan.leanBank != 0 && !plan.cem) {
            // Bank is given in degrees and only turns the root's z angle.
            backend.addAngles(pose[VanillaBackend.BODY], 0, 0, (float) Math.toRadians(plan.leanBank));
        }

        float pitch = (float) Math.toRadians(plan.lanternPitch);
        float roll = (float) Math.toRadians(plan.lanternRoll);
        // Item bone 7 takes the roll as given and bone 8 takes it negated.
        if (plan.lanternRight) swing(pose[VanillaBackend.RIGHT_ITEM], pitch, roll);
        if (plan.lanternLeft) swing(pose[VanillaBackend.LEFT_ITEM], pitch, -roll);
    }

    /** The pitch the held item rests at. */
    private static final float REST_PITCH = (float) Math.toRadians(70);
    /** The chain point at rest, which the swung point is measured against. */
    private static final float REST_CHAIN_Y = 0.15617323F;
    private static final float REST_CHAIN_Z = -0.13783903F;

    private void swing(float[] item, float pitch, float roll) {
        // With no swing the item is left untouched, translation included.
        if (pitch == 0 && roll == 0) return;

        backend.addAngles(item, pitch, 0, roll);

        // Turn the chain point by the total pitch.
        float angle = -(REST_PITCH + pitch);
        // The chain point is turned in the y-z plane by the rest pitch plus the swing.
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float y = CHAIN_Y * cos - CHAIN_Z * sin;
        float z = CHAIN_Y * sin + CHAIN_Z * cos;
        // Then by the roll.
        float rc = (float) Math.cos(-roll);
        float rs = (float) Math.sin(-roll);
        // The roll turns only the z coordinate, moving part of it into x; a roll of zero gives rx
        // 0 and rz equal to z.
        float rx = -rs * z;
        float rz = rc * z;

        // Shift the item by how far the point moved, in pixels.
        item[0] -= 16.0f * rx;
        item[1] += 16.0f * (REST_CHAIN_Z - rz);
        item[2] -= 16.0f * (REST_CHAIN_Y - y);
    }

    /**
     * Poses.eulerZYX fills angles using q and matrix as scratch, so this overwrites both.
     */
    private void euler(float[] bone, float[] out) {
        Poses.eulerZYX(bone, q, matrix, angles);
        out[0] = angles.x;
        out[1] = angles.y;
        out[2] = angles.z;
    }
}
