/*
 * Stand-in for Minecraft 1.21.1's ModelManager: handed to the armour layer, which keeps nothing
 * of it here.
 */
package net.minecraft.client.resources.model;

public class ModelManager {
}
