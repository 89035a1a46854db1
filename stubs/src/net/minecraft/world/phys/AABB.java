/*
 * Stand-in for Minecraft 1.21.1's AABB: an axis-aligned box, with the ray test the block pick uses.
 */
package net.minecraft.world.phys;

/**
 * The enter method is not in Minecraft's AABB, whose ray test is clip, which returns an Optional
 * hit point instead of a fraction.
 */
public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x0, double y0, double z0, double x1, double y1, double z1) {
        minX = Math.min(x0, x1);
        minY = Math.min(y0, y1);
        minZ = Math.min(z0, z1);
        maxX = Math.max(x0, x1);
        maxY = Math.max(y0, y1);
        maxZ = Math.max(z0, z1);
    }

    public AABB move(double dx, double dy, double dz) {return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);}

    public AABB inflate(double d) {return new AABB(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d);}

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    public double getXsize() {return maxX - minX;}

    public double getYsize() {return maxY - minY;}

    public double getZsize() {return maxZ - minZ;}

    /** The fraction along from -> to where the segment enters this box, or NaN */
    public double enter(Vec3 from, Vec3 to) {
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double t0 = 0, t1 = 1;
        for (int k = 0; k < 3; k++) {
            if (d[k] == 0) {
                if (o[k] < lo[k] || o[k] > hi[k]) return Double.NaN;
                continue;
            }
            double a = (lo[k] - o[k]) / d[k], b = (hi[k] - o[k]) / d[k];
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1) return Double.NaN;
        }
        return t0;
    }
}
