/*
 * Keeps a copy of each player's last non-shadow frame so that anchors can be queried after
 * rendering. The copy holds the model matrix with the view turned back, the camera position, the
 * bone palette, two item rotations and offsets, the slim flag and a timestamp. drawn is fed during
 * rendering. anchor reads the copy back, rejects frames older than STALE, composes the anchor's
 * model matrix with the stored one and turns the camera-relative result into a world position and
 * a column-normalised rotation. Entries sit in a WeakHashMap keyed by player, so an entry goes
 * away once its player object is no longer strongly reachable.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.platform.Game;
import com.seldania.spapacks.rig.Anchors;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Remembers the most recent frame each player was drawn with, so anchors on the rig can be
 * resolved to world positions and rotations afterwards.
 */
public final class AnchorTracker {
    /**
     * 250,000,000 ns is a quarter of a second.
     */
    private static final long STALE = 250_000_000; // ns

    /**
     * Each player gets one Drawn whose fields are overwritten in place on every recorded draw.
     */
    private static final class Drawn {
        final Matrix4f model = new Matrix4f();
        double cx, cy, cz;
        float[][] palette;
        final Quaternionf[] items = {new Quaternionf(), new Quaternionf()};
        final Vector3f[] offsets = {new Vector3f(), new Vector3f()};
        boolean slim;
        long at;
    }

    private static final Map<AbstractClientPlayer, Drawn> DRAWN = new WeakHashMap<>();

    private AnchorTracker() {}

    /** Records a drawn frame of {@code player}, copying the data it is given. */
    static void drawn(AbstractClientPlayer player, Matrix4f pose, float[][] palette,
                      Quaternionf[] items, Vector3f[] offsets, boolean slim) {
        // Shadow pass matrices are not the view's.
        if (ShadowPass.now()) return;

        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = Game.cameraPosition(mc);
        float pt = Game.partialTick();
        // The interpolated position is made camera-relative, the same space as the pose's
        // translation it is compared with below.
        double ex = Mth.lerp(pt, player.xo, player.getX()) - camera.x;
        double ey = Mth.lerp(pt, player.yo, player.getY()) - camera.y;
        double ez = Mth.lerp(pt, player.zo, player.getZ()) - camera.z;
        // The matrix is copied first, so the caller's pose is left as it was.
        pose = Game.unturnView(new Matrix4f(pose));
        Vector3f o = pose.getTranslation(new Vector3f());
        // Ignore draws more than 3 blocks away from the player's interpolated position.
        if ((o.x - ex) * (o.x - ex) + (o.y - ey) * (o.y - ey) + (o.z - ez) * (o.z - ez) > 9) return;

        Drawn d = DRAWN.computeIfAbsent(player, p -> new Drawn());
        d.model.set(pose);
        d.cx = camera.x;
        d.cy = camera.y;
        d.cz = camera.z;
        // The palette array is reallocated only when the bone count changes. Every source row must
        // hold at least 12 floats, or the copy throws.
        if (d.palette == null || d.palette.length != palette.length) d.palette = new float[palette.length][12];
        for (int i = 0; i < palette.length; i++) System.arraycopy(palette[i], 0, d.palette[i], 0, 12);
        d.items[0].set(items[0]);
        d.items[1].set(items[1]);
        d.offsets[0].set(offsets[0]);
        d.offsets[1].set(offsets[1]);
        d.slim = slim;
        // This timestamp is what anchor compares against STALE.
        d.at = System.nanoTime();
    }

    public static boolean anchor(AbstractClientPlayer player, String id, double[] position, float[] rotation) {
        Drawn d = DRAWN.get(player);
        // A player never recorded, or one last recorded more than 0.25 s ago, yields false with
        // the outputs untouched.
        if (d == null || System.nanoTime() - d.at > STALE) return false;

        Matrix4f m = new Matrix4f();
        if (!Anchors.model(id, d.palette, d.items, d.offsets, d.slim, m)) return false;
        // mulLocal puts the stored frame on the left, so the anchor's own transform is applied
        // first and the player's model transform after.
        m.mulLocal(d.model);

        // World position: the camera position plus the camera-relative translation.
        position[0] = d.cx + m.m30();
        position[1] = d.cy + m.m31();
        position[2] = d.cz + m.m32();

        // Rotation with each column normalized, written row-major.
        Matrix3f r = new Matrix3f();
        m.get3x3(r);
        // In JOML, m00, m01 and m02 form column 0, so each entry here is one column's length.
        float[] len = {
            (float) Math.sqrt(r.m00 * r.m00 + r.m01 * r.m01 + r.m02 * r.m02),
            (float) Math.sqrt(r.m10 * r.m10 + r.m11 * r.m11 + r.m12 * r.m12),
            (float) Math.sqrt(r.m20 * r.m20 + r.m21 * r.m21 + r.m22 * r.m22)
        };
        float[][] col = {{r.m00, r.m01, r.m02}, {r.m10, r.m11, r.m12}, {r.m20, r.m21, r.m22}};
        for (int c = 0; c < 3; c++) {
            // A near-zero column is left unscaled instead of being divided by almost nothing.
            float l = len[c] < 1e-6f ? 1 : len[c];
            // Column c is written to slots c, c+3 and c+6. For example, a column of (2, 0, 0)
            // becomes rotation[0] = 1, rotation[3] = 0 and rotation[6] = 0.
            for (int row = 0; row < 3; row++) rotation[row * 3 + c] = col[c][row] / l;
        }
        return true;
    }
}
