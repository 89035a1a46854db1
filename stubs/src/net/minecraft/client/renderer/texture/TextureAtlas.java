/*
 * Stand-in for Minecraft 1.21.1's TextureAtlas: sprites stitched into one texture. upload places
 * them in rows (shelves) on an atlas whose sides are powers of two, and files them by name.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    private final ResourceLocation location;
    private Map<ResourceLocation, TextureAtlasSprite> texturesByName = Map.of();
    private int width;
    private int height;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public void upload(List<SpriteContents> sprites) {
        int w = 16;
        for (SpriteContents s : sprites) w = Math.max(w, s.width());
        w = Math.max(Integer.highestOneBit(w - 1) << 1, 256);
        int[][] at = new int[sprites.size()][];
        int x = 0, y = 0, row = 0;
        for (int i = 0; i < sprites.size(); i++) {
            SpriteContents s = sprites.get(i);
            if (x + s.width() > w) {
                x = 0;
                y += row;
                row = 0;
            }
            at[i] = new int[]{x, y};
            x += s.width();
            row = Math.max(row, s.height());
        }
        int h = Math.max(16, Integer.highestOneBit(Math.max(1, y + row) - 1) << 1);
        Map<ResourceLocation, TextureAtlasSprite> byName = new HashMap<>();
        for (int i = 0; i < sprites.size(); i++) {
            SpriteContents s = sprites.get(i);
            byName.put(s.name(), new TextureAtlasSprite(location, s, w, h, at[i][0], at[i][1]));
        }
        texturesByName = byName;
        width = w;
        height = h;
    }

    /** The sprite with that name, or null. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.get(name);
    }

    public ResourceLocation location() {
        return location;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
