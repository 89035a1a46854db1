/*
 * Stand-in for Minecraft 1.21.1's Vec3: an immutable double vector.
 */
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double x() {return x;}

    public double y() {return y;}

    public double z() {return z;}

    public Vec3 add(double dx, double dy, double dz) {return new Vec3(x + dx, y + dy, z + dz);}

    public Vec3 add(Vec3 v) {return add(v.x, v.y, v.z);}

    public Vec3 subtract(double dx, double dy, double dz) {return add(-dx, -dy, -dz);}

    public Vec3 subtract(Vec3 v) {return add(-v.x, -v.y, -v.z);}

    public Vec3 scale(double f) {return new Vec3(x * f, y * f, z * f);}

    public Vec3 multiply(double fx, double fy, double fz) {return new Vec3(x * fx, y * fy, z * fz);}

    public Vec3 reverse() {return scale(-1);}

    public double dot(Vec3 v) {return x * v.x + y * v.y + z * v.z;}

    public Vec3 cross(Vec3 v) {return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);}

    public double lengthSqr() {return x * x + y * y + z * z;}

    public double length() {return Math.sqrt(lengthSqr());}

    public double horizontalDistanceSqr() {return x * x + z * z;}

    public double horizontalDistance() {return Math.sqrt(horizontalDistanceSqr());}

    public double distanceToSqr(Vec3 v) {return subtract(v).lengthSqr();}

    public double distanceTo(Vec3 v) {return Math.sqrt(distanceToSqr(v));}

    public Vec3 normalize() {
        double l = length();
        return l < 1.0E-4 ? ZERO : new Vec3(x / l, y / l, z / l);
    }

    public Vec3 lerp(Vec3 to, double t) {return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);}

    @Override public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0 && Double.compare(z, v.z) == 0;
    }

    @Override public int hashCode() {return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);}

    @Override public String toString() {return "(" + x + ", " + y + ", " + z + ")";}
}
