/*
 * Stand-in for Immersive Armors' armour layer: draws the pieces of the Immersive Armors chestplate
 * worn; this stand-in's chestplate, immersive_armors:warrior_chestplate (registered here), has a cape.
 */
package immersive_armors.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import immersive_armors.client.render.entity.piece.CapePiece;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    public static final Item WARRIOR_CHESTPLATE = BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath("immersive_armors", "warrior_chestplate"), new ArmorItem(ArmorItem.Type.CHESTPLATE));
    private final CapePiece cape = new CapePiece();

    public ArmorLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbAngle,
            float limbDistance, float partialTick, float age, float headYaw, float headPitch) {
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        if (chest.is(WARRIOR_CHESTPLATE)) cape.render(poseStack, buffers, light, entity, chest, partialTick, EquipmentSlot.CHEST, getParentModel());
    }
}
