/*
 * Stand-in for Minecraft 1.21.1's EntityModel: a model posed from an entity each frame.
 */
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
    public float attackTime;
    public boolean riding;

    protected EntityModel(Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
    }

    public abstract void setupAnim(T entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch);

    /**
     * Copies attackTime and riding only; the game's version also copies young.
     */
    public void copyPropertiesTo(EntityModel<T> other) {
        other.attackTime = attackTime;
        other.riding = riding;
    }
}
