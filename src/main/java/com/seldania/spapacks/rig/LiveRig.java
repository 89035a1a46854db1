/*
 * Evaluates a skeleton from a pose with one entry per control bone: translation in slots 0..2 and
 * a quaternion in slots 3..6. solve fills per-bone translations and rotations, lets JointDrivers
 * derive the driver bones, chains world matrices, and writes each skinning matrix as a 3x4 palette
 * entry. The control helpers walk control chains only, through controlWorld, so they throw for any
 * bone with a non-control ancestor. All scratch matrices are shared instance fields, so one
 * instance must not be used by several threads at once.
 */
package com.seldania.spapacks.rig;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.animation.Pose;

public final class LiveRig {
    private final Skeleton skeleton;
    private final org.joml.Matrix4f[] world;
    private final float[][] q;
    private final float[][] p;
    private final org.joml.Matrix4f basis = new org.joml.Matrix4f();
    private final org.joml.Matrix4f skin = new org.joml.Matrix4f();
    private final org.joml.Matrix4f sourceControl = new org.joml.Matrix4f();
    private final org.joml.Matrix4f targetParent = new org.joml.Matrix4f();
    private final org.joml.Quaternionf quat = new org.joml.Quaternionf();
    private final org.joml.Quaternionf controlRotation = new org.joml.Quaternionf();
    private final org.joml.Vector3f controlPosition = new org.joml.Vector3f();
    private final org.joml.Matrix4f[] rebaseWorld;
    private final org.joml.Matrix4f rebaseLocal = new org.joml.Matrix4f();
    /**
     * toModel negates x, swaps y and z, and scales uniformly by 0.9375; skinning matrices are
     * conjugated by it so the palette works in model axes.
     */
    private final org.joml.Matrix4f toModel = new org.joml.Matrix4f().set(
            -0.9375F, 0.0F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.9375F, 0.0F,
            0.0F, 0.9375F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F);
    private final org.joml.Matrix4f fromModel = new org.joml.Matrix4f(toModel).invert();

    public LiveRig() {
        this(Skeleton.ALEX);
    }

    public LiveRig(Skeleton skeleton) {
        this.skeleton = skeleton;
        var count = skeleton.boneCount();
        world = new org.joml.Matrix4f[count];
        for (var i = 0; i < count; i++) world[i] = new org.joml.Matrix4f();
        q = new float[count][4];
        p = new float[count][3];
        // One world matrix per control, filled only for controls whose parent differs during
        // rebasePose.
        rebaseWorld = new org.joml.Matrix4f[skeleton.controls.length];
        for (var i = 0; i < rebaseWorld.length; i++) rebaseWorld[i] = new org.joml.Matrix4f();
    }

    public void preserveControlRotation(float[][] original, float[][] target,
            int control, float amount) {
        preserveControlRotation(original, target, control, amount, 0.0D);
    }

    public void preserveControlRotation(float[][] original, float[][] target,
            int control, float amount, double facingYaw) {
        // amount 0 or less leaves target unchanged. An amount of 1 replaces the control's rotation
        // with one that reproduces the original world rotation, after that rotation is turned by
        // -facingYaw about world z.
        if (amount <= 0.0F) return;
        var bone = skeleton.controls[control];
        controlWorld(original, bone, sourceControl);
        sourceControl.rotateLocal(quat.rotationZ((float) -facingYaw));
        // Expresses the source world matrix in target's parent frame, giving the local rotation
        // the control would need; rotateLocal has already consumed quat before parentFrame reuses
        // it.
        parentFrame(target, bone, targetParent).invert().mul(sourceControl);
        targetParent.getUnnormalizedRotation(quat).normalize();
        var controlValue = target[control];
        Poses.rotation(controlValue, controlRotation).slerp(quat, amount).normalize();
        Poses.setRotation(controlValue, controlRotation);
    }

    public void preserveControlHeight(float[][] original, float[][] target, int control) {
        var bone = skeleton.controls[control];
        controlWorld(original, bone, sourceControl);
        controlWorld(target, bone, targetParent);
        // Keeps target's world x and y but takes world z from original, so only height carries
        // over; targetParent must be read here, before parentFrame overwrites it.
        controlPosition.set(targetParent.m30(), targetParent.m31(), sourceControl.m32());
        parentFrame(target, bone, targetParent).invert();
        // The inverse parent frame turns the world point into the translation value stored in the
        // pose.
        targetParent.transformPosition(controlPosition);
        target[control][0] = controlPosition.x;
        target[control][1] = controlPosition.y;
        target[control][2] = controlPosition.z;
    }

    public org.joml.Matrix4f controlMatrix(float[][] pose, int control, org.joml.Matrix4f out) {
        controlWorld(pose, skeleton.controls[control], out);
        return out;
    }

    public void placeControl(float[][] pose, int control, org.joml.Vector3f point) {
        var bone = skeleton.controls[control];
        parentFrame(pose, bone, targetParent).invert();
        // Only translation is written, so the control's origin lands on point while its rotation
        // is kept; point itself is not modified.
        targetParent.transformPosition(controlPosition.set(point));
        pose[control][0] = controlPosition.x;
        pose[control][1] = controlPosition.y;
        pose[control][2] = controlPosition.z;
    }

    public void rebasePose(float[][] pose, LiveRig target, float[][] output) {
        var to = target.skeleton;
        // Both skeletons must have identical controls in identical order, and only control bones
        // may change parent.
        if (skeleton.controls.length != to.controls.length) {
            throw new IllegalArgumentException("Control count mismatch");
        }
        for (var i = 0; i < skeleton.controls.length; i++) {
            var bone = skeleton.controls[i];
            if (bone != to.controls[i]) throw new IllegalArgumentException("Control order mismatch");
            if (skeleton.parents[bone] != to.parents[bone]) {
                // World matrices are captured from the input before anything is written, which
                // lets pose and output be the same array.
                controlWorld(pose, bone, rebaseWorld[i]);
            }
        }
        if (pose != output) Pose.copy(pose, output);
        // Bones are rebased in index order, and target.parentFrame reads output, so a reparented
        // bone sees any ancestor already rewritten in this loop.
        for (var bone = 0; bone < skeleton.bones.length; bone++) {
            if (skeleton.parents[bone] == to.parents[bone]) continue;
            var control = skeleton.controlOf[bone];
            if (control < 0) throw new IllegalArgumentException("Reparenting a driver is unsupported");
            target.parentFrame(output, bone, rebaseLocal).invert().mul(rebaseWorld[control]);
            rebaseLocal.getTranslation(controlPosition);
            rebaseLocal.getUnnormalizedRotation(controlRotation).normalize();
            var value = output[control];
            value[0] = controlPosition.x;
            value[1] = controlPosition.y;
            value[2] = controlPosition.z;
            Poses.setRotation(value, controlRotation);
        }
    }

    public double controlHeading(float[][] pose, int control) {
        controlWorld(pose, skeleton.controls[control], sourceControl);
        // Heading is the negated angle of the control's local x axis projected onto world xy; for
        // m00 = 0 and m01 = 1 it is -pi/2. When that projection is shorter than 1e-4, the axis is
        // near vertical and 0 is returned.
        return Math.hypot(sourceControl.m00(), sourceControl.m01()) < 1.0e-4D
                ? 0.0D
                : -Math.atan2(sourceControl.m01(), sourceControl.m00());
    }

    public void controlFrame(float[][] pose, int control, org.joml.Quaternionf rotation, org.joml.Vector3f origin) {
        var bone = skeleton.controls[control];
        // Reports the frame the control's value is applied in, the parent's world matrix times
        // relative[bone], not the control's own frame.
        parentFrame(pose, bone, sourceControl);
        sourceControl.getUnnormalizedRotation(rotation).normalize();
        sourceControl.getTranslation(origin);
    }

    public org.joml.Vector3f controlPoint(float[][] pose, int control, float along, org.joml.Vector3f out) {
        controlWorld(pose, skeleton.controls[control], sourceControl);
        // World position of the point at distance along on the control's local y axis.
        return sourceControl.transformPosition(out.set(0.0F, along, 0.0F));
    }

    private org.joml.Matrix4f parentFrame(float[][] pose, int bone, org.joml.Matrix4f out) {
        var parent = skeleton.parents[bone];
        if (parent < 0) out.identity();
        else controlWorld(pose, parent, out);
        // The result is the parent's world matrix, or identity for a root, followed by
        // relative[bone].
        return out.mul(skeleton.relative[bone]);
    }

    /**
     * Recomputes the chain from the root on every call, without caching. Each level applies
     * relative, then the pose translation, the rotation and the bone's fixed scale, in that order.
     * quat is refilled after the recursive call returns, so the recursion does not disturb it.
     */
    private void controlWorld(float[][] pose, int bone, org.joml.Matrix4f out) {
        var parent = skeleton.parents[bone];
        if (parent < 0) out.identity();
        else controlWorld(pose, parent, out);
        var control = skeleton.controlOf[bone];
        if (control < 0) throw new IllegalArgumentException("Driver ancestor cannot be evaluated as a control");
        var value = pose[control];
        Poses.rotation(value, quat).normalize();
        var scale = skeleton.scales[bone];
        out.mul(skeleton.relative[bone])
                .translate(value[0], value[1], value[2])
                .rotate(quat)
                .scale(scale[0], scale[1], scale[2]);
    }

    public void solve(float[][] pose, float[][] palette) {
        // Every bone starts at zero translation and identity rotation, so bones neither copied
        // from the pose nor written by JointDrivers contribute only relative and scale.
        for (var i = 0; i < q.length; i++) {
            q[i][0] = q[i][1] = q[i][2] = 0.0F;
            q[i][3] = 1.0F;
            p[i][0] = p[i][1] = p[i][2] = 0.0F;
        }
        for (var i = 0; i < skeleton.controls.length; i++) {
            var b = skeleton.controls[i];
            System.arraycopy(pose[i], 0, p[b], 0, 3);
            System.arraycopy(pose[i], 3, q[b], 0, 4);
        }
        // Drivers must run after control values are copied in, because they read limb-root
        // rotations and translations from q and p.
        JointDrivers.evaluate(q, p);
        // Bones are processed in index order and read world[parent], so each parent must have a
        // lower index than its children.
        for (var b = 0; b < q.length; b++) {
            quat.set(q[b][0], q[b][1], q[b][2], q[b][3]).normalize();
            basis.translationRotate(p[b][0], p[b][1], p[b][2], quat);
            var scale = skeleton.scales[b];
            basis.scale(scale[0], scale[1], scale[2]);
            var parent = skeleton.parents[b];
            if (parent < 0) world[b].set(skeleton.relative[b]).mul(basis);
            else world[b].set(world[parent]).mul(skeleton.relative[b]).mul(basis);
            // Applied to a vertex, this goes from model to rig axes, through the bind inverse,
            // along the current world matrix and back to model axes.
            skin.set(toModel).mul(world[b]).mul(skeleton.inverse[b]).mul(fromModel);
            Palette.fromMatrix(skin, palette[b]);
        }
    }
}
