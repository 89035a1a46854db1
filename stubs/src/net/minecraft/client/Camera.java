/*
 * Stand-in for Minecraft 1.21.1's Camera: where the view is, set up at an entity's eyes.
 */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private Entity entity;
    private float xRot;
    private float yRot;

    /** Puts the camera at the entity's eyes, looking its way. */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.position = entity.getEyePosition(partialTick);
        this.xRot = entity.getViewXRot(partialTick);
        this.yRot = entity.getViewYRot(partialTick);
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }
}
