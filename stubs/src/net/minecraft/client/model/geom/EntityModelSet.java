/*
 * Stand-in for Minecraft 1.21.1's EntityModelSet: bakes the player layers as ModelPart trees in the
 * 64x64 skin layout (boxes in pixels, positions as the game's player), and the armour layers on a
 * 64x32 texture. Only the layers in ModelLayers are known.
 */
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        if (layer.equals(ModelLayers.PLAYER)) return player(false);
        if (layer.equals(ModelLayers.PLAYER_SLIM)) return player(true);
        if (layer.equals(ModelLayers.PLAYER_INNER_ARMOR)) return armor(0.5F);
        if (layer.equals(ModelLayers.PLAYER_OUTER_ARMOR)) return armor(1.0F);
        throw new IllegalArgumentException("No model for layer " + layer);
    }

    private static ModelPart player(boolean slim) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        float armW = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2.0F;
        put(parts, "head", 0, 0, 0, box(0, 0, -4, -8, -4, 8, 8, 8, 0, false, 64, 64));
        put(parts, "hat", 0, 0, 0, box(32, 0, -4, -8, -4, 8, 8, 8, 0.5F, false, 64, 64));
        put(parts, "body", 0, 0, 0, box(16, 16, -4, 0, -2, 8, 12, 4, 0, false, 64, 64));
        put(parts, "jacket", 0, 0, 0, box(16, 32, -4, 0, -2, 8, 12, 4, 0.25F, false, 64, 64));
        put(parts, "right_arm", -5, armY, 0, box(40, 16, 1 - armW, -2, -2, armW, 12, 4, 0, false, 64, 64));
        put(parts, "right_sleeve", -5, armY, 0, box(40, 32, 1 - armW, -2, -2, armW, 12, 4, 0.25F, false, 64, 64));
        put(parts, "left_arm", 5, armY, 0, box(32, 48, -1, -2, -2, armW, 12, 4, 0, false, 64, 64));
        put(parts, "left_sleeve", 5, armY, 0, box(48, 48, -1, -2, -2, armW, 12, 4, 0.25F, false, 64, 64));
        put(parts, "right_leg", -1.9F, 12, 0, box(0, 16, -2, 0, -2, 4, 12, 4, 0, false, 64, 64));
        put(parts, "right_pants", -1.9F, 12, 0, box(0, 32, -2, 0, -2, 4, 12, 4, 0.25F, false, 64, 64));
        put(parts, "left_leg", 1.9F, 12, 0, box(16, 48, -2, 0, -2, 4, 12, 4, 0, false, 64, 64));
        put(parts, "left_pants", 1.9F, 12, 0, box(0, 48, -2, 0, -2, 4, 12, 4, 0.25F, false, 64, 64));
        put(parts, "cloak", 0, 0, 0, box(0, 0, -5, 0, -1, 10, 16, 1, 0, false, 64, 32));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart armor(float grow) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        put(parts, "head", 0, 0, 0, box(0, 0, -4, -8, -4, 8, 8, 8, grow, false, 64, 32));
        put(parts, "hat", 0, 0, 0, box(32, 0, -4, -8, -4, 8, 8, 8, grow + 0.5F, false, 64, 32));
        put(parts, "body", 0, 0, 0, box(16, 16, -4, 0, -2, 8, 12, 4, grow, false, 64, 32));
        put(parts, "right_arm", -5, 2, 0, box(40, 16, -3, -2, -2, 4, 12, 4, grow, false, 64, 32));
        put(parts, "left_arm", 5, 2, 0, box(40, 16, -1, -2, -2, 4, 12, 4, grow, true, 64, 32));
        put(parts, "right_leg", -1.9F, 12, 0, box(0, 16, -2, 0, -2, 4, 12, 4, grow, false, 64, 32));
        put(parts, "left_leg", 1.9F, 12, 0, box(0, 16, -2, 0, -2, 4, 12, 4, grow, true, 64, 32));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart.Cube box(int u, int v, float x, float y, float z, float w, float h, float d, float grow,
            boolean mirror, float texW, float texH) {
        return new ModelPart.Cube(u, v, x, y, z, w, h, d, grow, mirror, texW, texH);
    }

    private static void put(Map<String, ModelPart> parts, String name, float x, float y, float z, ModelPart.Cube cube) {
        ModelPart part = new ModelPart(List.of(cube), Map.of());
        part.setInitialPose(PartPose.offset(x, y, z));
        part.resetPose();
        parts.put(name, part);
    }
}
