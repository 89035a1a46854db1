/*
 * Stand-in for Minecraft 1.21.1's Input: the local player's movement input this tick.
 */
package net.minecraft.client.player;

public class Input {
    public float leftImpulse, forwardImpulse;
    public boolean jumping;
}
