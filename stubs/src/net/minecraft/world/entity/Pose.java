/*
 * Stand-in for Minecraft 1.21.1's entity Pose.
 */
package net.minecraft.world.entity;

public enum Pose {STANDING, FALL_FLYING, SLEEPING, SWIMMING, CROUCHING}
