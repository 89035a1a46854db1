/*
 * This is a Mixin interface. A RenderType$CompositeRenderType cast to it calls that class's
 * state() method and returns the RenderType.CompositeState behind the layer.
 */
package com.seldania.spapacks.mixin;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Reaches a composite layer's phases
@Mixin(targets = "net/minecraft/client/renderer/RenderType$CompositeRenderType")
public interface RenderLayerAccessor {
    @Invoker("state")
    RenderType.CompositeState spaPacks$phases();
}
