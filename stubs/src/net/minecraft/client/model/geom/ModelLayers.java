/*
 * Stand-in for Minecraft 1.21.1's ModelLayers: the player layers the mod and PlayerRenderer bake.
 */
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation PLAYER = create("player", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = create("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = create("player", "outer_armor");
    public static final ModelLayerLocation PLAYER_SLIM = create("player_slim", "main");

    private static ModelLayerLocation create(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("minecraft", model), layer);
    }
}
