/*
 * Stand-in for Minecraft 1.21.1's Entity: position, rotation, motion, pose, flags and riding, all
 * settable. tick() keeps the last tick's position and yaw (xo, yRotO...), counts tickCount and
 * moves by the delta movement.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public double xo, yo, zo;
    public float yRotO;
    public int tickCount;
    public float fallDistance;
    /** Whether the body touches / the eyes are in water, and whether it touches lava */
    public boolean inWater, underWater, inLava;
    protected Level level;
    private final UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private Pose pose = Pose.STANDING;
    private boolean onGround, sprinting, shiftKeyDown, swimming, invisible;
    private final float height;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(Level level, float height) {
        this.level = level;
        this.height = height;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        tickCount++;
        setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
    }

    public UUID getUUID() {return uuid;}

    public Level level() {return level;}

    public boolean isRemoved() {return false;}

    public double getX() {return x;}

    public double getY() {return y;}

    public double getZ() {return z;}

    public Vec3 position() {return new Vec3(x, y, z);}

    public BlockPos blockPosition() {return BlockPos.containing(x, y, z);}

    /** The block the entity stands on: 0.2 below the feet */
    public BlockPos getOnPos() {return BlockPos.containing(x, y - 0.2, z);}

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Places it and sets the last-tick position to the same point, so nothing is interpolated */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
    }

    public Vec3 getDeltaMovement() {return deltaMovement;}

    public void setDeltaMovement(double x, double y, double z) {deltaMovement = new Vec3(x, y, z);}

    public float getYRot() {return yRot;}

    public float getXRot() {return xRot;}

    public void setYRot(float yRot) {this.yRot = yRot;}

    public void setXRot(float xRot) {this.xRot = xRot;}

    public float getViewYRot(float partialTick) {return partialTick == 1 ? yRot : Mth.lerp(partialTick, yRotO, yRot);}

    public float getViewXRot(float partialTick) {return xRot;}

    /** The unit look vector for a pitch and yaw in degrees (yaw 0 looks south, +z) */
    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        double p = Math.toRadians(xRot), w = Math.toRadians(-yRot);
        return new Vec3(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public Vec3 getViewVector(float partialTick) {return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));}

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y), Mth.lerp(partialTick, zo, z));
    }

    public Vec3 getEyePosition() {return new Vec3(x, y + getEyeHeight(), z);}

    public Vec3 getEyePosition(float partialTick) {return getPosition(partialTick).add(0, getEyeHeight(), 0);}

    /** The block outline the eyes look at within distance (fluids are not blocks here), or a miss */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        return level.clip(eye, eye.add(getViewVector(partialTick).scale(distance)));
    }

    public float getBbHeight() {return height;}

    public float getEyeHeight() {return getBbHeight() * 0.85f;}

    public boolean onGround() {return onGround;}

    public void setOnGround(boolean onGround) {this.onGround = onGround;}

    public Pose getPose() {return pose;}

    public void setPose(Pose pose) {this.pose = pose;}

    public boolean isSprinting() {return sprinting;}

    public void setSprinting(boolean b) {sprinting = b;}

    public boolean isShiftKeyDown() {return shiftKeyDown;}

    public void setShiftKeyDown(boolean b) {shiftKeyDown = b;}

    public boolean isCrouching() {return pose == Pose.CROUCHING;}

    public boolean isSwimming() {return swimming;}

    public void setSwimming(boolean b) {swimming = b;}

    public boolean isVisuallySwimming() {return pose == Pose.SWIMMING;}

    /** Swimming pose out of water: crawling through a low gap */
    public boolean isVisuallyCrawling() {return isVisuallySwimming() && !isInWater();}

    public boolean isInWater() {return inWater;}

    public boolean isUnderWater() {return underWater;}

    public boolean isInLava() {return inLava;}

    public boolean isInvisible() {return invisible;}

    public void setInvisible(boolean b) {invisible = b;}

    public boolean isPassenger() {return vehicle != null;}

    public Entity getVehicle() {return vehicle;}

    public Entity getFirstPassenger() {return passengers.isEmpty() ? null : passengers.get(0);}

    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || this.vehicle == vehicle) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }
}
