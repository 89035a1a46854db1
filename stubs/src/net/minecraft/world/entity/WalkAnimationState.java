/*
 * Stand-in for Minecraft 1.21.1's WalkAnimationState: the limb swing of a walking body. Each tick
 * speed eases toward a target and position advances by speed.
 */
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;

    public void update(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public float speed(float partialTick) {return speedOld + (speed - speedOld) * partialTick;}

    public float position() {return position;}

    public float position(float partialTick) {return position - speed * (1 - partialTick);}
}
