/*
 * A RenderType.CompositeState cast to this interface returns its textureState field, typed as
 * EmptyTextureStateShard. TextureBaseAccessor can then query that value.
 */
package com.seldania.spapacks.mixin;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Reaches a phase set's texture phase
@Mixin(RenderType.CompositeState.class)
public interface RenderPhasesAccessor {
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard spaPacks$texture();
}
