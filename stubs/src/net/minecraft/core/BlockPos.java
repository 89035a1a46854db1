/*
 * Stand-in for Minecraft 1.21.1's BlockPos: integer block coordinates, equal by value (a mutable
 * position equals the immutable one at the same place).
 */
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos {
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

    public BlockPos below() {return new BlockPos(x, y - 1, z);}

    public BlockPos immutable() {return this;}

    @Override public boolean equals(Object o) {
        return o instanceof BlockPos p && x == p.x && y == p.y && z == p.z;
    }

    @Override public int hashCode() {return (y + z * 31) * 31 + x;}

    @Override public String toString() {return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";}

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {super(0, 0, 0);}

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override public BlockPos immutable() {return new BlockPos(x, y, z);}
    }
}
