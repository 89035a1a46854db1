/*
 * Answers whether a texture coordinate lands on an opaque texel of the texture a render layer
 * draws. `of` finds the layer's texture id through mixin accessors, then builds a mask once per
 * texture. The mask samples the decoded image for plain textures, or the covering sprite for
 * atlases. The mask is cached both by layer identity and by texture id, so layers that share a
 * texture share one mask. `clear` closes the decoded images and empties both caches, so every
 * later `of` rebuilds its mask from scratch.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.mixin.RenderLayerAccessor;
import com.seldania.spapacks.mixin.RenderPhasesAccessor;
import com.seldania.spapacks.mixin.SpriteAtlasAccessor;
import com.seldania.spapacks.mixin.TextureBaseAccessor;
import com.seldania.spapacks.platform.Game;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-layer texture opacity masks, found through the texture a render layer draws.
 *
 * <p>The texture is read through mixin accessors; any failure to read it falls back to
 * {@link #SOLID}.</p>
 */
public final class TextureMasks {

  /**
   * Opacity lookup over a texture's UV space.
   */
  public interface Mask {

    /**
     * Is the texel at this texture coordinate opaque?
     */
    boolean solid(float uTex, float vTex);

    /**
     * Length, in this mask's own texels, of the texture-space step {@code (duTex,dvTex)} at
     * texture coordinate {@code (uTex,vTex)}. Zero for a mask that has no texel size (the
     * {@link #SOLID} fallback).
     */
    float texels(float duTex, float dvTex, float uTex, float vTex);
  }

  /**
   * Every texel opaque: the answer for layers whose texture can't be read.
   */
  public static final Mask SOLID = new Mask() {
    @Override
    public boolean solid(float uTex, float vTex) {
      return true;
    }

    @Override
    public float texels(float duTex, float dvTex, float uTex, float vTex) {
      return 0f;
    }
  };

  /**
   * Render layer, by identity, to its texture's mask.
   */
  private static final Map<RenderType, Mask> BY_LAYER = new IdentityHashMap<>();
  /**
   * Texture to mask.
   */
  private static final Map<ResourceLocation, Mask> BY_TEXTURE = new HashMap<>();

  private TextureMasks() {}

  /**
   * The mask for {@code layer}. A layer without a readable texture gets {@link #SOLID}.
   */
  public static Mask of(RenderType layer) {
    Mask ret = BY_LAYER.get(layer);
    // Only a cache miss reaches the accessors and resource loading; later calls for the same layer
    // are a single identity lookup.
    if (ret == null) {
      ResourceLocation id = texture(layer);
      ret = id == null ? SOLID : BY_TEXTURE.computeIfAbsent(id, TextureMasks::load);
      BY_LAYER.put(layer, ret);
    }
    return ret;
  }

  /**
   * Drop the cached masks, releasing the native images behind them.
   */
  static void clear() {
    // Only `ImageMask` owns a native image; atlas masks read sprite contents they don't own, and
    // `SOLID` holds nothing.
    for (Mask mask : BY_TEXTURE.values()) {
      if (mask instanceof ImageMask image) {
        image.image.close();
      }
    }
    // Both maps must be emptied together: `BY_LAYER` holds the same mask objects, whose images
    // were just closed.
    BY_TEXTURE.clear();
    BY_LAYER.clear();
  }

  /**
   * The texture {@code layer} draws, or {@code null} when it draws none or it can't be read.
   */
  private static ResourceLocation texture(RenderType layer) {
    // Any layer that isn't backed by the accessor mixins, or whose texture phase isn't a
    // `TextureBaseAccessor`, yields `null`. The catch turns a failed cast or a missing accessor
    // method into the same `null`, and `of` then treats it as `SOLID`.
    try {
      // Read the texture state through the mixin accessors.
      if (!(layer instanceof RenderLayerAccessor multi)
        || !(((RenderPhasesAccessor) (Object) multi.spaPacks$phases()).spaPacks$texture() instanceof TextureBaseAccessor texture)) {
        return null;
      }
      return texture.spaPacks$id().orElse(null);
    } catch (RuntimeException | LinkageError e) {
      return null;
    }
  }

  /**
   * Atlases are built from their registered sprites. Any other texture is decoded again from its
   * resource file, not read back from the GPU. Any failure while opening or decoding gives
   * `SOLID`, logged only at debug level.
   */
  private static Mask load(ResourceLocation id) {
    AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(id);
    if (tex instanceof TextureAtlas atlas) {
      // Atlases are masked per sprite.
      return new AtlasMask(((SpriteAtlasAccessor) atlas).spaPacks$sprites().values());
    }
    try (InputStream in = Minecraft.getInstance().getResourceManager().open(id)) {
      return new ImageMask(NativeImage.read(in));
    } catch (Exception e) {
      SpaPacks.LOGGER.debug("[spa] no mask for {}: {}", id, e.toString());
      return SOLID;
    }
  }

  /*
   * Mask over a plain texture image.
   */
  private static final class ImageMask implements Mask {
    /**
     * Owned by this mask until `clear` closes it.
     */
    final NativeImage image;

    ImageMask(NativeImage image) {
      this.image = image;
    }

    /**
     * The texel under a UV, wrapped into the image.
     */
    @Override
    public boolean solid(float uTex, float vTex) {
      // Coordinates wrap, so tiling UVs still hit a texel. With width 16: u=1.25 gives
      // floor(20)=20, and floorMod(20,16)=4. u=-0.1 gives floor(-1.6)=-2, which becomes 14.
      int x = Math.floorMod((int) Math.floor(uTex * image.getWidth()), image.getWidth());
      int y = Math.floorMod((int) Math.floor(vTex * image.getHeight()), image.getHeight());
      return Game.opaque(image, x, y);
    }

    @Override
    public float texels(float duTex, float dvTex, float uTex, float vTex) {
      // One image: the texel size is the same everywhere.
      return (float) Math.hypot(duTex * image.getWidth(), dvTex * image.getHeight());
    }
  }

  /**
   * Mask over a sprite atlas: each point is answered by the sprite that covers it.
   *
   * <p>Sprites are indexed by a 64×64 grid of atlas-UV cells, then re-checked with their exact
   * UV bounds.</p>
   */
  private static final class AtlasMask implements Mask {

    /**
     * Cells per side of the lookup grid; each cell spans 1/64 of the atlas in U and in V.
     */
    private static final int GRID = 64;
    /**
     * Row-major by `y * GRID + x`. A cell stays `null` until some sprite touches it.
     */
    private final List<TextureAtlasSprite>[] cells = new List[GRID * GRID];

    /**
     * Each sprite is listed in every cell its UV rectangle overlaps, including the cell where its
     * exclusive upper edge falls. For example, u0=0.25 and u1=0.3125 give cells 16 through 20.
     */
    @SuppressWarnings("unchecked")
    AtlasMask(Iterable<TextureAtlasSprite> sprites) {
      for (TextureAtlasSprite sprite : sprites) {
        int x0 = cell(sprite.getU0());
        int x1 = cell(sprite.getU1());
        int y0 = cell(sprite.getV0());
        int y1 = cell(sprite.getV1());
        for (int y = y0; y <= y1; y++) {
          for (int x = x0; x <= x1; x++) {
            List<TextureAtlasSprite> into = cells[y * GRID + x];
            if (into == null) {
              into = cells[y * GRID + x] = new ArrayList<>(2);
            }
            into.add(sprite);
          }
        }
      }
    }

    /**
     * Clamps to 0..63, so u=1.0 (64) lands in cell 63 and negative UVs land in cell 0.
     */
    private static int cell(float u) {
      return Math.max(0, Math.min(GRID - 1, (int) (u * GRID)));
    }

    /**
     * Bounds are half-open, [u0,u1) by [v0,v1), so a point on a shared edge belongs to only one
     * sprite. The first match in the cell's list wins; `null` means no sprite covers the point.
     */
    private TextureAtlasSprite at(float uTex, float vTex) {
      List<TextureAtlasSprite> in = cells[cell(vTex) * GRID + cell(uTex)];
      if (in != null) {
        for (TextureAtlasSprite sprite : in) {
          if (uTex >= sprite.getU0() && uTex < sprite.getU1()
            && vTex >= sprite.getV0() && vTex < sprite.getV1()) {
            return sprite;
          }
        }
      }
      return null;
    }

    @Override
    public boolean solid(float uTex, float vTex) {
      // No sprite under the point: treat it as opaque.
      TextureAtlasSprite sprite = at(uTex, vTex);
      if (sprite == null) {
        return true;
      }
      SpriteContents contents = sprite.contents();
      // Maps the point to a texel inside the sprite by its fraction of the sprite's UV span. The
      // `min` keeps a fraction that rounds up to 1.0 from indexing one past the last column.
      int x = Math.min(contents.width() - 1,
        (int) ((uTex - sprite.getU0()) / (sprite.getU1() - sprite.getU0()) * contents.width()));
      int y = Math.min(contents.height() - 1,
        (int) ((vTex - sprite.getV0()) / (sprite.getV1() - sprite.getV0()) * contents.height()));
      // Frame 0 is the one checked, so an animated sprite is judged by its first frame.
      return !contents.isTransparent(0, x, y);
    }

    @Override
    public float texels(float duTex, float dvTex, float uTex, float vTex) {
      // Measured in the texels of the sprite that owns the point.
      TextureAtlasSprite sprite = at(uTex, vTex);
      if (sprite == null) {
        return 0f;
      }
      SpriteContents contents = sprite.contents();
      return (float) Math.hypot(duTex / (sprite.getU1() - sprite.getU0()) * contents.width(),
        dvTex / (sprite.getV1() - sprite.getV0()) * contents.height());
    }
  }
}
