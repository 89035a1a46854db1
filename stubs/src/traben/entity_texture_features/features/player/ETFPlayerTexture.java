/*
 * Stand-in for Entity Texture Features' ETFPlayerTexture: a player's skin with its features. The
 * stand-in skins carry no feature pixels, so the base texture stays vanilla's (null); the skin's
 * emissive is its "_e.png" when a pack has one.
 */
package traben.entity_texture_features.features.player;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import traben.entity_texture_features.ETFApi;

public final class ETFPlayerTexture {
    public final ResourceLocation skin;
    private final ResourceLocation emissive;

    public ETFPlayerTexture(ResourceLocation skin) {
        this.skin = skin;
        this.emissive = ETFApi.emissive(skin);
    }

    public ResourceLocation getBaseTextureResourceLocationOrNullForVanilla(Player player) {return null;}

    public ResourceLocation getBaseTextureEmissiveResourceLocationOrNullForNone() {return emissive;}
}
