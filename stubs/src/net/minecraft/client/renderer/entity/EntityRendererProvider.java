/*
 * Stand-in for Minecraft 1.21.1's EntityRendererProvider: only its Context, shared by the
 * renderers, which bakes model layers and hands out the model manager and the held-item renderer.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;

public interface EntityRendererProvider {
    class Context {
        private final EntityModelSet modelSet = new EntityModelSet();
        private final ModelManager modelManager = new ModelManager();
        private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }

        public ModelManager getModelManager() {
            return modelManager;
        }

        public ItemInHandRenderer getItemInHandRenderer() {
            return itemInHandRenderer;
        }
    }
}
