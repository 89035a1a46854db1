/*
 * Stand-in for Minecraft 1.21.1's Options: the key bindings the mod reads.
 */
package net.minecraft.client;

public class Options {
    public final KeyMapping keyJump = new KeyMapping();
    public final KeyMapping keyAttack = new KeyMapping();
}
