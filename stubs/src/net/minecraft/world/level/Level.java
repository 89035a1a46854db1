/*
 * Stand-in for Minecraft 1.21.1's Level: a plain map of block states (air where nothing is set),
 * with the block ray cast entities pick with.
 */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level implements BlockGetter {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos.immutable(), state);
        return true;
    }

    /**
     * The first block outline the segment from -> to meets, walking the blocks it crosses in order;
     * a miss ends at to (its face is not read).
     */
    public BlockHitResult clip(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tx = next(from.x, d.x, x), ty = next(from.y, d.y, y), tz = next(from.z, d.z, z);
        double dx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x), dy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y),
                dz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (true) {
            pos.set(x, y, z);
            double best = Double.NaN;
            AABB hitBox = null;
            for (AABB box : getBlockState(pos).getShape(this, pos).toAabbs()) {
                AABB b = box.move(x, y, z);
                double t = b.enter(from, to);
                if (!Double.isNaN(t) && (Double.isNaN(best) || t < best)) {
                    best = t;
                    hitBox = b;
                }
            }
            if (hitBox != null) {
                Vec3 at = from.lerp(to, best);
                return new BlockHitResult(false, at, face(hitBox, at, d), pos.immutable());
            }
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) break;
            if (t == tx) {
                x += sx;
                tx += dx;
            } else if (t == ty) {
                y += sy;
                ty += dy;
            } else {
                z += sz;
                tz += dz;
            }
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    /** Fraction of the segment at which it leaves the cell along one axis */
    private static double next(double o, double d, int cell) {
        if (d == 0) return Double.MAX_VALUE;
        return ((d > 0 ? cell + 1 : cell) - o) / d;
    }

    /** The face of the box the point lies on, among those the ray can enter */
    private static Direction face(AABB b, Vec3 p, Vec3 d) {
        double ex = d.x == 0 ? Double.MAX_VALUE : Math.abs(p.x - (d.x > 0 ? b.minX : b.maxX));
        double ey = d.y == 0 ? Double.MAX_VALUE : Math.abs(p.y - (d.y > 0 ? b.minY : b.maxY));
        double ez = d.z == 0 ? Double.MAX_VALUE : Math.abs(p.z - (d.z > 0 ? b.minZ : b.maxZ));
        if (ex <= ey && ex <= ez) return d.x > 0 ? Direction.WEST : Direction.EAST;
        if (ey <= ez) return d.y > 0 ? Direction.DOWN : Direction.UP;
        return d.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }
}
