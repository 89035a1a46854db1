/*
 * Solves two-bone limbs whose bone lengths are fixed at construction. It reads joint positions
 * from the rig's controls and writes the answers back as control rotations. `reach` aims the upper
 * control at a law-of-cosines joint position, then re-reads the pose and aims the lower control at
 * the target. `hinge` instead builds a single frame-mapping turn and writes absolute rotations to
 * both controls. `turn` is the shared step that makes a rig-space rotation local to a control. All
 * vectors and quaternions are instance scratch, so calls must not overlap.
 */
package com.seldania.spapacks.animation;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.rig.LiveRig;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Two-bone limb solving in the rig's frame: end points are read from the rig's
 * controls, and turns are written back as control rotations.
 */
final class LimbIk {
    /** The rig whose controls read and carry the limbs. */
    private final LiveRig rig;
    private final float upperLength, lowerLength;
    private final Vector3f root = new Vector3f();
    private final Vector3f joint = new Vector3f();
    private final Vector3f end = new Vector3f();
    private final Vector3f along = new Vector3f();
    private final Vector3f bend = new Vector3f();
    private final Vector3f want = new Vector3f();
    private final Vector3f now = new Vector3f();
    private final Vector3f origin = new Vector3f();
    private final Matrix4f matrix = new Matrix4f();
    private final Quaternionf frame = new Quaternionf();
    private final Quaternionf turn = new Quaternionf();
    private final Quaternionf local = new Quaternionf();
    private final Quaternionf inverse = new Quaternionf();
    private final Matrix3f localAxes = new Matrix3f();
    private final Matrix3f rigAxes = new Matrix3f();

    LimbIk(LiveRig rig, float upperLength, float lowerLength) {
        this.rig = rig;
        this.upperLength = upperLength;
        this.lowerLength = lowerLength;
    }

    /** Read the end point of a lower control, one lower length along it. */
    Vector3f end(float[][] pose, int lower, Vector3f out) {
        return rig.controlPoint(pose, lower, lowerLength, out);
    }

    /** Turn two controls so the limb's end reaches a point in the rig's frame, bending in
     *  the current plane when {@code keep} is set and it has one, else toward {@code hint}. */
    void reach(float[][] pose, int upper, int lower, Vector3f target, boolean keep, Vector3f hint) {
        rig.controlMatrix(pose, upper, matrix).getTranslation(root);
        rig.controlMatrix(pose, lower, matrix).getTranslation(joint);
        end(pose, lower, end);
        // Already within 1e-4 of the target: the pose is left untouched.
        if (end.distanceSquared(target) < 1e-8F) {
            return;
        }
        along.set(target).sub(root);
        float d = along.length();
        // A target on the root has no direction to reach along.
        if (d < 1e-5f) {
            return;
        }
        along.div(d);
        // Clamp to a reachable distance that leaves the joint a little bend either way.
        float most = upperLength + lowerLength - 1e-4f;
        float least = Math.abs(upperLength - lowerLength) + 1e-4f;
        // E.g. with bones 0.5 and 0.5, a target 1.2 away is treated as 0.9999 and one 0 away as
        // 0.0001.
        d = Math.max(least, Math.min(most, d));
        // The bend direction: the current one when kept, else the hint's side of the line.
        if (keep) {
            bend.set(joint).sub(root);
            // Removing the component along the reach line leaves only the sideways bend.
            bend.fma(-bend.dot(along), along);
        } else {
            bend.zero();
        }
        if (bend.lengthSquared() < 1e-8f) {
            // Used when not keeping, or when the current joint lies on the reach line; a hint
            // parallel to the line leaves nothing and the call returns.
            bend.set(hint);
            bend.fma(-bend.dot(along), along);
        }
        if (bend.lengthSquared() < 1e-8f) {
            return;
        }
        bend.normalize();
        // The law of cosines: where the joint sits for an end at distance d.
        float a = (upperLength * upperLength - lowerLength * lowerLength + d * d) / (2 * d);
        float h = (float) Math.sqrt(Math.max(0, upperLength * upperLength - a * a));
        want.set(root).fma(a, along).fma(h, bend).sub(root);
        now.set(joint).sub(root);
        turn(pose, upper, now, want);
        // The lower control then points its end at the target.
        rig.controlMatrix(pose, lower, matrix).getTranslation(joint);
        end(pose, lower, end);
        now.set(end).sub(joint);
        want.set(target).sub(joint);
        turn(pose, lower, now, want);
    }

    /**
     * Solve a hinge limb analytically: both controls are set from one turn that maps the
     * limb's local bend plane onto the plane through the target and {@code hint}, the
     * lower one further turned about x by the bend angle. {@code sign} is the joint's
     * bend sense.
     */
    void hinge(float[][] pose, int upper, int lower, Vector3f target, float sign, Vector3f hint) {
        rig.controlMatrix(pose, upper, matrix).getTranslation(root);
        along.set(target).sub(root);
        // The same reachable clamp as reach.
        float d = Math.max(Math.abs(upperLength - lowerLength) + 1e-4f,
                Math.min(upperLength + lowerLength - 1e-4f, along.length()));
        if (along.lengthSquared() < 1e-10f) {
            return;
        }
        along.normalize();
        // The joint angle the clamped distance implies, and the end direction it gives
        // in the limb's local frame.
        float cos = (d * d - upperLength * upperLength - lowerLength * lowerLength)
                / (2 * upperLength * lowerLength);
        // E.g. bones 0.5 and 0.5 at d = 0.6 give cos = -0.28 and r ≈ 1.855; r is 0 when the limb
        // is straight.
        float r = (float) Math.acos(Math.max(-1f, Math.min(1f, cos)));
        // The upper bone lies along local y and the lower is turned by r about x; in the same
        // example this gives (0, 0.36, 0.48), normalized to (0, 0.6, 0.8).
        end.set(0, upperLength + lowerLength * (float) Math.cos(r), sign * lowerLength * (float) Math.sin(r)).normalize();
        // The local bend axis: the upper bone's direction made perpendicular to the end.
        joint.set(0, upperLength, 0);
        // Leaves the part of the upper bone perpendicular to the end direction: the bend side
        // within the limb's local plane.
        joint.fma(-joint.dot(end), end);
        if (joint.lengthSquared() < 1e-10f) {
            // A straight limb (r = 0) leaves nothing, so the side is taken as -z times sign.
            joint.set(0, 0, -sign);
        }
        joint.normalize();
        // The hint, made perpendicular to the reach line.
        bend.set(hint);
        bend.fma(-bend.dot(along), along);
        if (bend.lengthSquared() < 1e-8f) {
            return;
        }
        bend.normalize();
        // Rotate the local bend axes onto the rig's, and write that turn to both controls.
        localAxes.set(end, joint, end.cross(joint, now));
        rigAxes.set(along, bend, along.cross(bend, want));
        // The matrix whose columns are the rig axes, times the transpose of the one whose columns
        // are the local axes, sends end to `along` and the bend side to `bend`; its rotation is
        // the single turn for the whole limb.
        rigAxes.mul(localAxes.transpose()).getNormalizedRotation(turn);
        rig.controlFrame(pose, upper, frame, origin);
        // Sets the rotation outright rather than composing with the current one, so whatever the
        // clip held on this control is replaced.
        Poses.setRotation(pose[upper], inverse.set(frame).conjugate().mul(turn, local).normalize());
        turn.rotateX(sign * r);
        // The lower frame is read after the upper rotation is written, so it already includes the
        // new upper turn.
        rig.controlFrame(pose, lower, frame, origin);
        Poses.setRotation(pose[lower], inverse.set(frame).conjugate().mul(turn, local).normalize());
    }

    /** Turn a control so the rig-space vector {@code from} lands along {@code to}. */
    void turn(float[][] pose, int control, Vector3f from, Vector3f to) {
        if (from.lengthSquared() < 1e-10f || to.lengthSquared() < 1e-10f) {
            return;
        }
        // Both arguments are normalized in place, so callers pass scratch vectors.
        turn.rotationTo(from.normalize(), to.normalize());
        rig.controlFrame(pose, control, frame, origin);
        float[] v = pose[control];
        Poses.rotation(v, local);
        // conj(frame) * turn * frame * local: the rig-space turn expressed for this control, then
        // composed with its current rotation.
        turn.premul(inverse.set(frame).conjugate()).mul(frame).mul(local).normalize();
        Poses.setRotation(v, turn);
    }
}
