/*
 * Layers an externally supplied pose onto the live skeleton pose across six body parts, fading
 * each part's influence in and out over time. Each apply call advances the fade weights, picks
 * which source row each part follows, and refreshes a vanilla base that can lean toward a standing
 * reference. It then copies the input into a reused output pose, drives the body and spine, and
 * hangs the remaining parts from the anchor joints the body has already driven. Per-part value,
 * base and bend arrays persist between calls, so a part that is fading out keeps blending from the
 * last values it saw.
 */
package com.seldania.spapacks.animation.external;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.animation.PartRetarget;
import com.seldania.spapacks.animation.Pose;
import com.seldania.spapacks.util.FrameClock;
import com.seldania.spapacks.util.MathUtil;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drives the skeleton from an external pose, blending each part from its vanilla base toward the
 * external value by that part's faded weight.
 *
 * <p>Each body part is an independent slot with its own weight, source, and value. When none is
 * active the input pose is returned untouched.
 */
public final class ExternalBlend {

    /** Seconds a weight takes to fade fully in or out. */
    private static final double FADE = 0.15;

    /** Largest time step taken from the clock in one call. */
    private static final double MAX_STEP = 0.25;

    /**
     * Resting pose that the live pose is eased toward while a whole-body pose takes over.
     */
    private static final float[][] REST = Pose.create();
    /**
     * Lower joint (elbow or knee) driven after each part, indexed by part; -1 means the part has
     * none, so parts 0 and 1 skip the bend.
     */
    private static final int[] LOWER = {-1, -1, Pose.RIGHT_ARM_LOWER, Pose.LEFT_ARM_LOWER, Pose.RIGHT_LEG_LOWER, Pose.LEFT_LEG_LOWER};
    private static final float BODY_LENGTH = 12.0f;
    /**
     * Share of the body turn each spine joint receives, one entry per entry of PartRetarget.SPINE,
     * so SPINE must not be longer than this array.
     */
    private static final float[] SPINE_SHARE = {0.0f, 0.55f, 1.0f};

    private final PartRetarget parts = new PartRetarget();
    /**
     * Faded weight per part, moved toward the requested weight each call; a part is drawn only
     * while its entry is above zero.
     */
    private final float[] shown = new float[6];
    /**
     * Per-part target row, with position in entries 0 to 2 and the angles passed to toRig and
     * toModel in 3 to 5. Rows keep their last contents when a part stops being fed, so a fading
     * part blends from what it last followed.
     */
    private final float[][] value = new float[6][6];
    private final float[][] vanilla = new float[6][6];
    private final float[][] bend = new float[6][2];
    private final float[][] out = Pose.create();
    private final Quaternionf bodyValue = new Quaternionf();
    private final Quaternionf bodyVanilla = new Quaternionf();
    private final Quaternionf bodyFrame = new Quaternionf();
    private final Quaternionf parent = new Quaternionf();
    private final Quaternionf turn = new Quaternionf();
    private final Quaternionf scratch = new Quaternionf();
    private final Quaternionf waist = new Quaternionf();
    private final Quaternionf[] legTurn = {new Quaternionf(), new Quaternionf()};
    private final Vector3f valueAnchor = new Vector3f();
    private final Vector3f vanillaAnchor = new Vector3f();

    private final FrameClock clock = new FrameClock();
    /**
     * Faded weight of the whole-body flag; above zero it marks unweighted parts as held and eases
     * the base toward REST.
     */
    private float exclusive;
    /** Faded weight of the caller's rest-base request; also pulls the base toward the standing reference. */
    private float restBase;
    /**
     * Buffer holding the blend of the live pose and REST; it becomes the input pose while
     * exclusive is above zero.
     */
    private final float[][] base = Pose.create();

    public boolean active() {
        // The faded weights decide activity, not the current request, so blending continues after
        // the source goes away until every fade reaches zero.
        if (exclusive > 0.0f || restBase > 0.0f) return true;
        for (float shownWeight : shown) {
            if (shownWeight > 0.0f) return true;
        }
        return false;
    }

    /** Folds each part's weight-blend into {@code pose}, without per-part vanilla weights. */
    public float[][] apply(double time, ExternalPose in, float[][] pose) {
        return apply(time, in, pose, null, false);
    }

    /**
     * Fades each part toward its source and drives the skeleton. {@code vanillaParts} gives
     * per-part weights for which the part is driven from the source's model values.
     * {@code exclusiveRest} fades in the standing reference as the base.
     */
    public float[][] apply(double time, ExternalPose in, float[][] pose, float[] vanillaParts, boolean exclusiveRest) {
        // The fade amount for this call is the clock step in seconds divided by FADE, so a 0.05 s
        // step gives a rate of about 0.33; the step is limited to MAX_STEP.
        float rate = (float) (clock.step(time, MAX_STEP) / FADE);
        boolean whole = in != null && in.exclusive;
        exclusive = MathUtil.approach(exclusive, whole ? 1.0f : 0.0f, rate);
        restBase = MathUtil.approach(restBase, (in != null && exclusiveRest) ? 1.0f : 0.0f, rate);
        // Stays true through the whole-body fade-out, so unweighted parts keep holding their
        // vanilla values until exclusive reaches zero.
        boolean underWhole = in != null && exclusive > 0.0f;
        // Blend the vanilla base toward the standing reference by however strongly a whole-body
        // pose or rest base is taking over.
        float standing = Math.max(exclusive, restBase);

        for (int p = 0; p < 6; p++) {
            float target = in == null ? 0.0f : in.weight[p];
            float vanillaPart = in != null && vanillaParts != null ? vanillaParts[p] : 0.0f;
            // Source precedence per part is the external value, then the vanilla hold under a
            // whole-body pose, then the model values; a part matching none keeps the previous
            // call's row and bend.
            if (target > 0.0f) {
                System.arraycopy(in.value[p], 0, value[p], 0, 6);
                bend[p][0] = in.bend[p][0];
                bend[p][1] = in.bend[p][1];
            } else if (underWhole) {
                // Not weighted but under a whole-body pose: hold the part at its vanilla value.
                System.arraycopy(in.vanilla[p], 0, value[p], 0, 6);
                bend[p][0] = 0;
                bend[p][1] = 0;
            } else if (vanillaPart > 0.0f) {
                // Vanilla-gated: drive the part from the source's model values.
                System.arraycopy(in.model[p], 0, value[p], 0, 6);
                bend[p][0] = 0;
                bend[p][1] = 0;
            }
            // Keep the base current whenever it is about to be read.
            if (target > 0.0f || underWhole || vanillaPart > 0.0f) {
                for (int i = 0; i < 6; i++) {
                    // Worked example: a vanilla value of 10, a standing reference of 20 and a
                    // standing weight of 0.5 give a base of 15.
                    vanilla[p][i] = in.vanilla[p][i]
                            + (in.standing[p][i] - in.vanilla[p][i]) * standing;
                }
            }
            // A whole-body request drives every part fully, and a vanilla-parts weight can raise
            // the target but never lower it.
            if (whole) target = 1.0f;
            target = Math.max(target, vanillaPart);
            shown[p] = MathUtil.approach(shown[p], target, rate);
        }

        // Returns the caller's own array unchanged, so callers cannot assume they always receive
        // the reused output buffer.
        if (!active()) return pose;

        if (exclusive > 0.0f) {
            // As a whole-body pose takes over, ease the base from the live pose toward the
            // resting pose.
            Poses.blend(pose, REST, exclusive, base);
            pose = base;
        }
        // Later steps edit only out, leaving the input pose and base unchanged; the returned out
        // array is overwritten on the next call.
        Pose.copy(pose, out);
        // The body must run first because the attached parts read their anchor joints and
        // bodyFrame after the body has driven them.
        body();
        // Parts 1 to 3 hang from joint 12 and undo the whole body frame; parts 4 and 5 hang from
        // joint 1 with a share of zero, so nothing is undone.
        attached(PartRetarget.HEAD, Pose.TORSO_UPPER, 1.0f);
        attached(PartRetarget.RIGHT_ARM, Pose.TORSO_UPPER, 1.0f);
        attached(PartRetarget.LEFT_ARM, Pose.TORSO_UPPER, 1.0f);
        attached(PartRetarget.RIGHT_LEG, Pose.TORSO, SPINE_SHARE[0]);
        attached(PartRetarget.LEFT_LEG, Pose.TORSO, SPINE_SHARE[0]);
        return out;
    }

    private void body() {
        int body = PartRetarget.BODY;
        float[] valueRow = value[body];
        float[] vanillaRow = vanilla[body];
        float weightValue = shown[body];
        PartRetarget.toRig(vanillaRow[3], vanillaRow[4], vanillaRow[5], bodyVanilla);
        PartRetarget.toRig(valueRow[3], valueRow[4], valueRow[5], bodyValue);
        // Computed before the zero-weight return so attached parts always see a current frame; at
        // weight zero it equals the vanilla body turn.
        bodyFrame.set(bodyVanilla).slerp(bodyValue, weightValue);
        if (weightValue <= 0.0f) return;

        // Shift the body by the difference between where the value and vanilla poses put its top end.
        PartRetarget.toModel(valueRow[3], valueRow[4], valueRow[5], scratch)
                .transform(valueAnchor.set(0.0f, BODY_LENGTH, 0.0f)).add(valueRow[0], valueRow[1], valueRow[2]);
        PartRetarget.toModel(vanillaRow[3], vanillaRow[4], vanillaRow[5], scratch)
                .transform(vanillaAnchor.set(0.0f, BODY_LENGTH, 0.0f)).add(vanillaRow[0], vanillaRow[1], vanillaRow[2]);
        // The shift is the gap between the two top ends scaled by the weight: identical value and
        // vanilla rows give no shift, and half weight moves the body half the gap.
        valueAnchor.sub(vanillaAnchor).mul(weightValue);
        parts.translate(out, body, valueAnchor.x, valueAnchor.y, valueAnchor.z);
        // Capture the legs' turns before the spine is reoriented, and restore them afterwards.
        parts.turn(out, Pose.RIGHT_LEG, legTurn[0]);
        parts.turn(out, Pose.LEFT_LEG, legTurn[1]);
        waistBend(bend[body][0], bend[body][1], waist);
        for (int i = 0; i < PartRetarget.SPINE.length; i++) {
            // Lend the body turn to the spine in steps, adding the waist bend above the first section.
            turn.identity().slerp(bodyValue, SPINE_SHARE[i]);
            // The waist fraction is i times 0.5, so the first section gets none of the bend and
            // the third gets all of it; turn is built from bodyValue, and orient applies the fade
            // through weightValue.
            if (i > 0) turn.mul(scratch.identity().slerp(waist, i * 0.5f));
            parts.orient(out, PartRetarget.SPINE[i], turn, weightValue);
        }
        parts.orient(out, Pose.RIGHT_LEG, legTurn[0], weightValue);
        parts.orient(out, Pose.LEFT_LEG, legTurn[1], weightValue);
    }

    private void attached(int p, int anchor, float bodyShare) {
        float weightValue = shown[p];
        if (weightValue <= 0.0f) return;
        float[] valueRow = value[p];
        float[] vanillaRow = vanilla[p];
        int control = PartRetarget.CONTROL[p];

        // Hang the part from the driven frame of its anchor joint, undoing the given share of the
        // body's turn so it is not counted twice.
        parts.turn(out, anchor, parent);
        // Conjugating the partial body frame cancels that much of the body turn already inherited
        // through the anchor; a share of 0 leaves scratch as identity.
        scratch.identity().slerp(bodyFrame, bodyShare).conjugate();
        turn.set(parent).mul(scratch).mul(PartRetarget.toRig(valueRow[3], valueRow[4], valueRow[5], scratch));
        parts.orient(out, control, turn, weightValue);

        // Move the part by its own offset from vanilla, less the body's weighted offset.
        float[] bodyValueRow = value[0];
        float[] bodyVanillaRow = vanilla[0];
        float bodyWeight = shown[0];
        // Example: a part x offset of 2 from vanilla and a body x offset of 1 at body weight 0.5
        // give (2 - 0.5) times the part weight.
        parts.translate(out, control,
                (valueRow[0] - vanillaRow[0]
                        - (bodyValueRow[0] - bodyVanillaRow[0]) * bodyWeight) * weightValue,
                (valueRow[1] - vanillaRow[1]
                        - (bodyValueRow[1] - bodyVanillaRow[1]) * bodyWeight) * weightValue,
                (valueRow[2] - vanillaRow[2]
                        - (bodyValueRow[2] - bodyVanillaRow[2]) * bodyWeight) * weightValue);
        // The elbow or knee bends on top of the part's own turn.
        int lower = LOWER[p];
        if (lower >= 0) {
            limbBend(bend[p][0], bend[p][1], scratch);
            // turn is multiplied in place because its unbent value is no longer needed once the
            // part itself has been oriented.
            parts.orient(out, lower, turn.mul(scratch), weightValue);
        }
    }

    /** The limb bend as a rotation of {@code value} about {@code (cos axis, 0, sin axis)}. */
    static Quaternionf limbBend(float axis, float value, Quaternionf out) {
        // The axis lies in the XZ plane and has unit length for any input angle.
        return modelAxisAngle((float) Math.cos(axis), 0.0f, (float) Math.sin(axis), value, out);
    }

    /**
     * The waist bend in the model frame; the Z sign is opposite to {@link #limbBend}, so the
     * rotation is about {@code (cos axis, 0, -sin axis)}.
     */
    static Quaternionf waistBend(float axis, float value, Quaternionf out) {
        return modelAxisAngle((float) Math.cos(axis), 0.0f, -(float) Math.sin(axis), value, out);
    }

    /**
     * Builds the turn in the model frame and carries it back to the rig frame; near-zero angles
     * give identity.
     */
    private static Quaternionf modelAxisAngle(float x, float y, float z, float angle, Quaternionf out) {
        // Angles under 0.0001 radians count as no bend and give identity.
        if (Math.abs(angle) < 0.0001f) return out.identity();
        out.rotationAxis(angle, x, y, z);
        // Swapping y and z and negating all three vector parts maps the model axis (x, y, z) to
        // (-x, -z, -y) at the same angle; for example, an axis angle of 0 turns the model axis (1,
        // 0, 0) into (-1, 0, 0).
        return out.set(-out.x, -out.z, -out.y, out.w);
    }
}
