/*
 * Stand-in for Minecraft 1.21.1's HitResult: what a ray cast hit, and where.
 */
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {this.location = location;}

    public abstract Type getType();

    public Vec3 getLocation() {return location;}

    public enum Type {MISS, BLOCK}
}
