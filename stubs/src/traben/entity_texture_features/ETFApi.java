/*
 * Stand-in for Entity Texture Features' ETFApi. An entity's texture variant comes from the
 * random-texture rules of optifine/random/entity/<texture>.properties in the resource packs: the
 * first rule whose name.N is absent or names the entity gives textures.N (1 the texture itself, N
 * its file "<name>N.png"), one picked by the entity's UUID, used when a pack has it; it is chosen
 * once for each entity (by UUID) and texture. Its emissive texture is the variant's "_e.png" when a
 * pack has one.
 */
package traben.entity_texture_features;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class ETFApi {
    /** The variant chosen for each entity's UUID and texture */
    private static final Map<List<Object>, ResourceLocation> VARIANTS = new HashMap<>();

    private ETFApi() {}

    public static ResourceLocation getCurrentETFVariantTextureOfEntity(Entity entity, ResourceLocation texture) {
        return VARIANTS.computeIfAbsent(List.of(entity.getUUID(), texture), k -> variant(entity, texture));
    }

    private static ResourceLocation variant(Entity entity, ResourceLocation texture) {
        String path = texture.getPath();
        var rules = Minecraft.getInstance().getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath(
                texture.getNamespace(), path.replace("textures/", "optifine/random/").replace(".png", ".properties")));
        if (rules.isEmpty()) return texture;
        Properties p = new Properties();
        try (InputStream in = rules.get().open()) {
            p.load(in);
        } catch (Exception e) {
            return texture;
        }
        for (int i = 1; p.containsKey("textures." + i); i++) {
            String name = p.getProperty("name." + i);
            if (name != null && !(entity instanceof Player pl && name.equals(pl.getName().getString()))) continue;
            String[] pick = p.getProperty("textures." + i).trim().split("\\s+");
            String n = pick[Math.floorMod(entity.getUUID().hashCode(), pick.length)];
            ResourceLocation variant = n.equals("1") ? texture : texture.withPath(path.replace(".png", n + ".png"));
            return exists(variant) ? variant : texture;
        }
        return texture;
    }

    public static ResourceLocation getCurrentETFEmissiveTextureOfEntityOrNull(Entity entity, ResourceLocation texture) {
        return emissive(getCurrentETFVariantTextureOfEntity(entity, texture));
    }

    /** The texture's "_e.png" sibling, or null when no pack has it */
    public static ResourceLocation emissive(ResourceLocation texture) {
        ResourceLocation e = texture.withPath(texture.getPath().replace(".png", "_e.png"));
        return exists(e) ? e : null;
    }

    private static boolean exists(ResourceLocation id) {
        return Minecraft.getInstance().getResourceManager().getResource(id).isPresent();
    }
}
