/*
 * Stand-in for EMF Compat Core's PoseSnapshot: one part's pose (pixels, radians) and how much of
 * it applies; a rotation-only pose leaves the part where it is.
 */
package strm.emfcompat.core;

public final class PoseSnapshot {
    public float x, y, z, xRot, yRot, zRot;
    public float weight = 1.0F;
    public boolean rotationOnly = true;
}
