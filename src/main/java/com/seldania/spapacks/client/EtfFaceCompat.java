/*
 * Looks up a player's skin, plus an optional emissive texture, through Entity Texture Features
 * when that mod is loaded, and reaches it only by reflection. resolve first checks the load flag
 * and then runs a one-time method lookup. It asks the ETF manager for a player texture, then fills
 * anything still unanswered from the ETF static API. Any reflective or runtime failure gives the
 * vanilla skin with no emissive.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.platform.Platform;

import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Entity Texture Features aware skin resolution for the cem face overlay.
 *
 * <p>The loader does not depend on ETF; it is reached through reflection, and when it
 * is absent {@link #resolve} returns the vanilla skin.</p>
 */
final class EtfFaceCompat {

    /** Resolved lazily; any lookup failure leaves the matching methods unset. */
    private static boolean resolved;
    /**
     * Assigned last in its lookup block, so a non-null manager means all three player-texture
     * methods were found; resolve tests only this field before using them.
     */
    private static Object manager;
    private static Method playerTexture;
    private static Method baseTexture;
    private static Method emissiveTexture;
    private static Method apiVariant;
    private static Method apiEmissive;

    private EtfFaceCompat() {}

    /**
     * emissive is null when no emissive texture was found.
     */
    record Skin(ResourceLocation base, ResourceLocation emissive) {}

    static Skin resolve(AbstractClientPlayer player, ResourceLocation vanilla) {
        // Without the mod, no reflection is attempted at all.
        if (!PRESENT) return new Skin(vanilla, null);
        resolveMethods();
        ResourceLocation base = vanilla;
        ResourceLocation emissive = null;
        try {
            if (manager != null) {
                Object texture = playerTexture.invoke(manager, player, vanilla);
                if (texture != null) {
                    // A result that is not a ResourceLocation, null included, leaves the vanilla
                    // skin in place.
                    if (baseTexture.invoke(texture, player) instanceof ResourceLocation loc) base = loc;
                    if (emissiveTexture.invoke(texture) instanceof ResourceLocation loc) emissive = loc;
                }
            }
            // Fall back to ETFApi for whatever the player texture left unanswered.
            if (vanilla.equals(base) && apiVariant != null
                    && apiVariant.invoke(null, player, vanilla) instanceof ResourceLocation loc) {
                base = loc;
            }
            // Emissive falls back independently of base, so the manager can supply one and the API
            // the other.
            if (emissive == null && apiEmissive != null
                    && apiEmissive.invoke(null, player, vanilla) instanceof ResourceLocation loc) {
                emissive = loc;
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Partial results are discarded: a failure at any step returns the vanilla skin with
            // no emissive, even if base had already been replaced.
            return new Skin(vanilla, null);
        }
        return new Skin(base, emissive);
    }

    private static void resolveMethods() {
        if (resolved) return;
        // Set before the lookups, so a failed lookup is never retried and the failed fields stay
        // null for the life of the class.
        resolved = true;
        try {
            Class<?> managerClass = Class.forName("traben.entity_texture_features.features.ETFManager");
            Class<?> textureClass = Class.forName("traben.entity_texture_features.features.player.ETFPlayerTexture");
            playerTexture = managerClass.getMethod("getPlayerTexture", Player.class, ResourceLocation.class);
            baseTexture = textureClass.getMethod("getBaseTextureResourceLocationOrNullForVanilla", Player.class);
            emissiveTexture = textureClass.getMethod("getBaseTextureEmissiveResourceLocationOrNullForNone");
            manager = managerClass.getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            manager = null;
        }
        // Kept separate from the manager lookup, so either path can work when the other cannot be
        // found.
        try {
            Class<?> api = Class.forName("traben.entity_texture_features.ETFApi");
            apiVariant = api.getMethod("getCurrentETFVariantTextureOfEntity", Entity.class, ResourceLocation.class);
            apiEmissive = api.getMethod("getCurrentETFEmissiveTextureOfEntityOrNull", Entity.class, ResourceLocation.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            apiVariant = null;
            apiEmissive = null;
        }
    }

    private static final boolean PRESENT = Platform.isModLoaded("entity_texture_features");
}
