/*
 * Stand-in for Minecraft 1.21.1's RenderType: a named way of drawing, e.g.
 * "entity_translucent[minecraft:textures/entity/player/wide/steve.png]". The factories hand out
 * one instance per name, as the game does per texture; each is a composite type holding its
 * texture state, and all of them draw quads.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    RenderType(String name) {
        super(name);
    }

    /**
     * Fixed to QUADS here, whereas the game stores a mode per type; the types made below are quads
     * in the game too.
     */
    public VertexFormat.Mode mode() {
        return VertexFormat.Mode.QUADS;
    }

    /**
     * Types here hold only a name and a texture state, unlike the game's, which also carry a
     * vertex format, buffer size and blend, cull and other state.
     */
    private static RenderType create(String kind, ResourceLocation texture) {
        String name = texture == null ? kind : kind + "[" + texture + "]";
        return TYPES.computeIfAbsent(name, n -> new CompositeRenderType(n, new CompositeState(
            texture == null ? new EmptyTextureStateShard() : new TextureStateShard(texture))));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return create("entity_solid", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return create("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return create("entity_translucent", texture);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return create("armor_cutout_no_cull", texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return create("item_entity_translucent_cull", texture);
    }

    public static RenderType lightning() {
        return create("lightning", null);
    }

    public static final class CompositeState {
        final RenderStateShard.EmptyTextureStateShard textureState;

        CompositeState(RenderStateShard.EmptyTextureStateShard textureState) {
            this.textureState = textureState;
        }
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, CompositeState state) {
            super(name);
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }
    }
}
