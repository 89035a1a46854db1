/*
 * Stand-in for the way GeckoLib armour reaches a player in the game (NeoForge's armour layer asks
 * the item for its model): for the GeckoLib chestplate worn, the wearer's armour model is posed as
 * the wearer and the item's GeoArmorRenderer draws. Registers that item, geckolib:geo_chestplate.
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;

public class GeoArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    public static final Item GEO_CHESTPLATE = BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath("geckolib", "geo_chestplate"), new ArmorItem(ArmorItem.Type.CHESTPLATE));
    private final HumanoidModel<T> armor = new HumanoidModel<>(new EntityModelSet().bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
    private final GeoArmorRenderer renderer = new GeoArmorRenderer();

    public GeoArmorLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbAngle,
            float limbDistance, float partialTick, float age, float headYaw, float headPitch) {
        if (!entity.getItemBySlot(EquipmentSlot.CHEST).is(GEO_CHESTPLATE)) return;
        getParentModel().copyPropertiesTo(armor);
        renderer.render(poseStack, buffers, armor, light);
    }
}
