/*
 * Positions a held lantern by editing its hand matrix. The static block computes, once per hand,
 * where the ring and the downward axis land under a fixed model pose. hang() then uses them to
 * slide the ring onto the grip and rotate the lantern around it. The static vectors, quaternion
 * and matrix are scratch shared by every call.
 */
package com.seldania.spapacks.client;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Poses a held lantern so that it hangs from its ring: the ring is moved onto
/// the grip point, then the lantern is turned about the ring so that its
/// downward axis points along the direction given by pitch and roll.
final class LanternHang {
    /**
     * Indexed by side like GRIP and filled once by the static block.
     */
    private static final Vector3f[] RING = new Vector3f[2];
    private static final Vector3f[] DOWN = new Vector3f[2];

    /// Grip point per side, index 0 for the right hand and 1 for the left.
    private static final Vector3f[] GRIP = {
        new Vector3f(-1 / 16F, 0.5350421F, -0.04205085F),
        new Vector3f(+1 / 16F, 0.5350421F, -0.04205085F)
    };

    private static final Vector3f ring = new Vector3f();
    private static final Vector3f hang = new Vector3f();
    private static final Vector3f target = new Vector3f();
    private static final Quaternionf turn = new Quaternionf();
    private static final Matrix4f about = new Matrix4f();

    static {
        // Side 0 shifts x by +1/16 and side 1 by -1/16, mirroring the two hands; the rest of the
        // chain is identical.
        for (int side = 0; side < 2; side++) {
            var chain = new Matrix4f()
                .rotateX((float) Math.toRadians(-90.0D))
                .rotateY((float) Math.toRadians(180.0D))
                .translate(side == 0 ? 1.0F / 16.0F : -1.0F / 16.0F, 0.125F, -0.625F)
                .translate(0.0F, 0.15625F, 0.0F)
                .rotate(new Quaternionf().rotationXYZ((float) Math.toRadians(75.0D), (float) Math.toRadians(45.0D), 0.0F))
                .scale(0.55F).translate(-0.5F, -0.5F, -0.5F);

            // The ring sits at model y 11/16; DOWN points from it to the
            // bottom centre, both carried through the pose.
            RING[side] = chain.transformPosition(0.5F, 11 / 16F, 0.5F, new Vector3f());
            var below = chain.transformPosition(0.5F, 0.0F, 0.5F, new Vector3f());
            DOWN[side] = below.sub(RING[side]).normalize();
        }
    }

    private LanternHang() {
    }

    /// Moves the ring onto the grip, then rotates `hand` about the ring so the
    /// lantern's downward axis points along `(pitch, roll)` radians.
    static void hang(Matrix4f hand, boolean right, float pitch, float roll) {
        int side = right ? 0 : 1;
        var grip = GRIP[side];
        var at = RING[side];
        // Translating in the hand's local frame by grip minus ring puts the posed ring point
        // exactly on the grip.
        hand.translate(grip.x - at.x, grip.y - at.y, grip.z - at.z);

        // Finds where the ring and the down axis lie after the full hand transform; the turn is
        // computed in that space.
        hand.transformPosition(at, ring);
        hand.transformDirection(DOWN[side], hang).normalize();

        float cp = (float) Math.cos(pitch);
        // This is a unit vector for any angles, since cos²p(sin²r + cos²r) + sin²p = 1; pitch 0
        // and roll 0 give (0, 1, 0).
        target.set(cp * (float) Math.sin(roll), cp * (float) Math.cos(roll), (float) Math.sin(pitch));

        turn.rotationTo(hang, target);
        // Translate to the ring, rotate, then translate back gives a rotation about the ring;
        // mulLocal applies it after hand, so the ring stays in place.
        about.translation(ring).rotate(turn).translate(-ring.x, -ring.y, -ring.z);
        hand.mulLocal(about);
    }
}
