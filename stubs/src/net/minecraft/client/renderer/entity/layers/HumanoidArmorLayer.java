/*
 * Stand-in for Minecraft 1.21.1's HumanoidArmorLayer: for each armour slot holding an item, the
 * parent model's pose is copied to the armour model, the slot's parts are shown, and the model is
 * drawn with the armour texture named after the item ("iron_chestplate" -> iron_layer_1.png,
 * leggings use layer 2 on the inner model).
 */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    /**
     * The model manager is ignored here; the game takes the armour trim atlas from it.
     */
    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel, ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbAngle,
            float limbDistance, float partialTick, float age, float headYaw, float headPitch) {
        renderArmorPiece(poseStack, buffers, entity, EquipmentSlot.CHEST, light, outerModel);
        renderArmorPiece(poseStack, buffers, entity, EquipmentSlot.LEGS, light, innerModel);
        renderArmorPiece(poseStack, buffers, entity, EquipmentSlot.FEET, light, outerModel);
        renderArmorPiece(poseStack, buffers, entity, EquipmentSlot.HEAD, light, outerModel);
    }

    private void renderArmorPiece(PoseStack poseStack, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light,
            A model) {
        ItemStack stack = entity.getItemBySlot(slot);
        // Unlike the game, which draws only armour items made for this slot, any non-empty item is
        // drawn here.
        if (stack.isEmpty()) return;
        getParentModel().copyPropertiesTo(model);
        setPartVisibility(model, slot);
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = item.getPath();
        // The material is the item path up to its last underscore, e.g. "diamond_leggings" gives
        // "diamond" and "diamond_layer_2.png"; the game takes the textures from the item's armour
        // material instead and also draws dye layers, trims and the enchantment glint.
        String material = path.contains("_") ? path.substring(0, path.lastIndexOf('_')) : path;
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(item.getNamespace(),
            "textures/models/armor/" + material + (slot == EquipmentSlot.LEGS ? "_layer_2.png" : "_layer_1.png"));
        model.renderToBuffer(poseStack, buffers.getBuffer(RenderType.armorCutoutNoCull(texture)), light,
            OverlayTexture.NO_OVERLAY, -1);
    }

    protected void setPartVisibility(A model, EquipmentSlot slot) {
        model.setAllVisible(false);
        switch (slot) {
            case HEAD -> {
                model.head.visible = true;
                model.hat.visible = true;
            }
            case CHEST -> {
                model.body.visible = true;
                model.rightArm.visible = true;
                model.leftArm.visible = true;
            }
            case LEGS -> {
                model.body.visible = true;
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            case FEET -> {
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
        }
    }
}
