/*
 * Stand-in for Minecraft 1.21.1's BlockPos: integer block coordinates, equal by value (a mutable
 * position equals the immutable one at the same place).
 */
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Vec3 v) {return containing(v.x, v.y, v.z);}

    public int getX() {return x;}

    public int getY() {return y;}

    public int getZ() {return z;}

    public BlockPos offset(int dx, int dy, int dz) {return new BlockPos(x + dx, y + dy, z + dz);}

    public BlockPos relative(Direction d) {return relative(d, 1);}

    public BlockPos relative(Direction d, int n) {return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);}

    public BlockPos above() {return offset(0, 1, 0);}

    public BlockPos above(int n) {return offset(0, n, 0);}

    public BlockPos below() {return offset(0, -1, 0);}

    public BlockPos below(int n) {return offset(0, -n, 0);}

    public BlockPos north() {return relative(Direction.NORTH);}

    public BlockPos south() {return relative(Direction.SOUTH);}

    public BlockPos west() {return relative(Direction.WEST);}

    public BlockPos east() {return relative(Direction.EAST);}

    public BlockPos immutable() {return this;}

    public Vec3 getCenter() {return new Vec3(x + 0.5, y + 0.5, z + 0.5);}

    public double distSqr(BlockPos o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockPos p && x == p.x && y == p.y && z == p.z;
    }

    @Override public int hashCode() {return (y + z * 31) * 31 + x;}

    @Override public String toString() {return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";}

    public String toShortString() {return x + ", " + y + ", " + z;}

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {this(0, 0, 0);}

        public MutableBlockPos(int x, int y, int z) {super(x, y, z);}

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) {return set(Mth.floor(x), Mth.floor(y), Mth.floor(z));}

        public MutableBlockPos set(BlockPos p) {return set(p.getX(), p.getY(), p.getZ());}

        public MutableBlockPos setWithOffset(BlockPos p, int dx, int dy, int dz) {return set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);}

        public MutableBlockPos move(Direction d) {return set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());}

        @Override public BlockPos immutable() {return new BlockPos(x, y, z);}
    }
}
