/*
 * Applies look, lean and limb-swing angles in degrees as rig-space turns, each composed onto a
 * control's current rotation through `rotate`. `apply` clamps the look to the settings' limits and
 * splits the yaw between body and head. The body's share goes once through `HipRule`'s twist
 * spread and again through the spine split. The head keeps the remaining yaw and all of the pitch.
 * Scratch quaternions are per instance.
 */
package com.seldania.spapacks.animation;

import com.seldania.spapacks.anim.graph.Procedural;
import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.rig.LiveRig;
import com.seldania.spapacks.rig.Skeleton;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Looking, leaning and limb swings applied as rig-space turns on the rig's controls; the
 *  pelvis's share of a look goes through {@link HipRule}. */
public final class Look {
    /** How much of a lean each spine control takes. */
    private static final double[] SPINE_SHARE = { 0.0, 0.55, 0.45 };
    /** The spine controls, pelvis first. */
    private static final int[] SPINE = { Pose.TORSO, Pose.TORSO_MID, Pose.TORSO_UPPER };
    private final LiveRig rig = new LiveRig(Skeleton.CHAIN);
    private final Quaternionf frame = new Quaternionf();
    private final Quaternionf turn = new Quaternionf();
    private final Quaternionf local = new Quaternionf();
    private final Quaternionf inverse = new Quaternionf();
    private final Vector3f origin = new Vector3f();
    private final HipRule hips = new HipRule();
    private final Quaternionf pelvisTurn = new Quaternionf();

    /**
     * Skips leans under 0.001 degrees on both axes; otherwise forward becomes pitch and bank
     * becomes tilt.
     */
    public void lean(float[][] pose, double forward, double bank) {
        if (Math.abs(forward) < 0.001 && Math.abs(bank) < 0.001) {
            return;
        }
        // Spread the lean over the spine controls above the pelvis by share.
        for (int i = 1; i < SPINE.length; i++) {
            // The loop starts at 1, so the pelvis, with share 0, is never leaned; the other two
            // shares add up to 1.
            rotate(pose, SPINE[i], 0, forward * SPINE_SHARE[i], bank * SPINE_SHARE[i]);
        }
    }

    /**
     * Index 0 of each array drives controls 3 and 7, and index 1 drives controls 5 and 9.
     */
    public void limbs(float[][] pose, float[] armBack, float[] armLeft, float[] legBack, float[] legLeft) {
        // Each arm and leg gets its own pitch and roll.
        rotate(pose, Pose.RIGHT_ARM, 0, armBack[0], armLeft[0]);
        rotate(pose, Pose.LEFT_ARM, 0, armBack[1], armLeft[1]);
        rotate(pose, Pose.RIGHT_LEG, 0, legBack[0], legLeft[0]);
        rotate(pose, Pose.LEFT_LEG, 0, legBack[1], legLeft[1]);
    }

    /** Turn toward a heading: yaw and pitch are clamped to the settings' limits, the
     *  chest's share of the yaw is spread over pelvis and spine, and the head takes the
     *  rest of the yaw and all of the pitch. */
    public void apply(float[][] pose, double yawDegrees, double pitchDegrees, Procedural settings) {
        double yaw = Math.max(-settings.maxYaw, Math.min(settings.maxYaw, yawDegrees));
        double pitch = Math.max(-settings.maxPitch, Math.min(settings.maxPitch, pitchDegrees));
        double spine = yaw * settings.chestShare;
        // A yaw-only turn has no swing, so `turnPelvis` spreads the whole of it over controls 11
        // and 12 (40% and 60%); control 1 itself is not turned here.
        hips.turnPelvis(pose, angles(spine * settings.spineSplit[0], 0, 0, pelvisTurn));
        for (int i = 1; i < SPINE.length; i++) {
            // Controls 11 and 12 then also take their own `spineSplit` share of the body yaw, on
            // top of the twist above.
            rotate(pose, SPINE[i], spine * settings.spineSplit[i], 0, 0);
        }
        // E.g. yaw 60 with chestShare 0.5 gives the body 30 and the head the other 30 degrees.
        rotate(pose, Pose.HEAD, yaw - spine, pitch, 0);
    }

    private static Quaternionf angles(double yaw, double pitch, double tilt, Quaternionf out) {
        // The same composition as `rotate`: z, then x, then y, each negated.
        return out.rotationZ((float) Math.toRadians(-yaw)).rotateX((float) Math.toRadians(-pitch)).rotateY((float) Math.toRadians(-tilt));
    }

    private void rotate(float[][] pose, int control, double yaw, double pitch, double tilt) {
        // All-zero angles leave the control's rotation as it is, without renormalizing it.
        if (yaw == 0 && pitch == 0 && tilt == 0) {
            return;
        }
        rig.controlFrame(pose, control, frame, origin);
        // Yaw about z, pitch about x, tilt about y, negated into the rig's sense.
        turn.rotationZ((float) Math.toRadians(-yaw)).rotateX((float) Math.toRadians(-pitch)).rotateY((float) Math.toRadians(-tilt));
        // conj(frame) · turn · frame · local: the rig-space turn applied to the control.
        float[] v = pose[control];
        Poses.rotation(v, local);
        turn.premul(inverse.set(frame).conjugate()).mul(frame).mul(local).normalize();
        Poses.setRotation(v, turn);
    }
}
