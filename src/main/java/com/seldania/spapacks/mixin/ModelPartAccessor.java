/*
 * Exposes ModelPart's private cubes list and named children map through Mixin-generated getters on
 * any part cast to this interface.
 */
package com.seldania.spapacks.mixin;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to a model part's cubes and children. */
@Mixin(ModelPart.class)
public interface ModelPartAccessor {

	@Accessor("cubes")
	List<ModelPart.Cube> spaPacks$cuboids();

	@Accessor("children")
	Map<String, ModelPart> spaPacks$children();

}
