/*
 * Implements FootIk.Ground for one player at a time. at() stores the player's level and
 * interpolated position and reports whether foot placement should apply. below() then probes
 * collision shapes at an x/z offset from that origin and returns the ground height relative to the
 * feet, or NaN. at must run before below, because below reads the level and coordinates that at
 * leaves behind.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.animation.FootIk;
import com.seldania.spapacks.platform.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Samples the block surface directly beneath the player's feet, in their smoothed, partial-tick world space. */
final class FootGround implements FootIk.Ground {

    /**
     * One mutable position reused for every probed block, so no position is allocated per probe.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private Level level;
    private double x;
    private double y;
    private double z;

    /** Captures this frame's foot origin; false when the player isn't standing or crouching on the ground. */
    boolean at(LivingEntity player) {
        // Interpolating between the last-tick and current positions matches where the player is
        // drawn this frame. At pt 0.5, x lies halfway between xo and getX().
        float pt = Game.partialTick();
        level = player.level();
        x = Mth.lerp(pt, player.xo, player.getX());
        y = Mth.lerp(pt, player.yo, player.getY());
        z = Mth.lerp(pt, player.zo, player.getZ());
        Pose pose = player.getPose();
        // The origin is stored even when this returns false. Riding, swimming, elytra flight,
        // ability flight and any pose other than standing or crouching all refuse.
        return player.onGround() && !player.isPassenger() && !player.isSwimming()
                && !player.isFallFlying() && (!(player instanceof Player p) || !p.getAbilities().flying)
                && (pose == Pose.STANDING || pose == Pose.CROUCHING);
    }

    @Override
    public float below(double dx, double dz) {
        double wx = x + dx;
        double wz = z + dz;
        // The probe window reaches 0.55 above and below the feet. With y = 64.0, top is 64.55 and
        // bottom is 63.45, so the loop visits blocks 64, 63 and 62.
        double top = y + 0.55f;
        double bottom = y - 0.55f;
        int bx = Mth.floor(wx);
        int bz = Mth.floor(wz);
        // In-block coordinate; the shape's faces are in the same space.
        double lx = wx - bx;
        double lz = wz - bz;
        // Walk the blocks the probe column can touch, highest first, down to one block below the bottom.
        for (int by = Mth.floor(top); by >= Mth.floor(bottom) - 1; by--) {
            pos.set(bx, by, bz);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            double best = Double.NaN;
            for (AABB box : shape.toAabbs()) {
                // Only boxes whose footprint covers the probe point are under the foot.
                if (lx < box.minX || lx > box.maxX || lz < box.minZ || lz > box.maxZ) continue;
                double h = by + box.maxY;
                // Faces above top are overhead or walls and are skipped; the 0.0001 tolerates
                // rounding at the window's upper edge.
                if (h <= top + 0.0001 && (Double.isNaN(best) || h > best)) best = h; // highest face under the foot
            }
            if (Double.isNaN(best)) continue; // nothing under the probe point in this block
            // Too far below reads as a cliff edge: no surface.
            return best < bottom ? Float.NaN : (float) (best - y);
        }
        // No collision face lies under the probe point anywhere in the column.
        return Float.NaN;
    }
}
