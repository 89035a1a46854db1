/*
 * Stand-in for Minecraft 1.21.1's RenderStateShard: a named piece of render state; only the
 * texture states are modelled (no texture, or one texture id).
 */
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;

    public RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() {
            super("no_texture");
        }

        protected EmptyTextureStateShard(String name) {
            super(name);
        }

        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;

        /**
         * Only the texture is taken, unlike the game's shard, which also takes blur and mipmap
         * flags and sets up texture state when drawn.
         */
        public TextureStateShard(ResourceLocation texture) {
            super("texture[" + texture + "]");
            this.texture = Optional.of(texture);
        }

        @Override
        protected Optional<ResourceLocation> cutoutTexture() {
            return texture;
        }
    }
}
