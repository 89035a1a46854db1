/*
 * Stand-in for Entity Texture Features' ETFManager: keeps each player's skin-feature texture.
 */
package traben.entity_texture_features.features;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import traben.entity_texture_features.features.player.ETFPlayerTexture;

/**
 * Caches one texture per player, weakly keyed, rebuilt when asked with another skin.
 */
public final class ETFManager {
    private static final ETFManager INSTANCE = new ETFManager();
    private final Map<Player, ETFPlayerTexture> players = new WeakHashMap<>();

    private ETFManager() {}

    public static ETFManager getInstance() {return INSTANCE;}

    public ETFPlayerTexture getPlayerTexture(Player player, ResourceLocation skin) {
        ETFPlayerTexture t = players.get(player);
        if (t == null || !t.skin.equals(skin)) players.put(player, t = new ETFPlayerTexture(skin));
        return t;
    }
}
