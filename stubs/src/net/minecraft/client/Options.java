/*
 * Stand-in for Minecraft 1.21.1's Options: the key bindings.
 */
package net.minecraft.client;

public class Options {
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", -100, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", -99, "key.categories.gameplay");
}
