/*
 * Stand-in for Immersive Armors' armour layer: draws the pieces of the Immersive Armors chestplate
 * worn; this stand-in's chestplate, immersive_armors:warrior_chestplate (registered here), has a cape
 * and, as a humanoid model posed from the player's model, a body plate (the vanilla body box grown
 * by a pixel) and a right-arm piece of two cubes (a shoulder pad and a bracer).
 */
package immersive_armors.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import immersive_armors.client.render.entity.piece.CapePiece;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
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
    private static final ResourceLocation BODY = ResourceLocation.fromNamespaceAndPath("immersive_armors", "textures/models/armor/warrior_body.png");
    private static final ResourceLocation ARM = ResourceLocation.fromNamespaceAndPath("immersive_armors", "textures/models/armor/warrior_arm.png");
    private final CapePiece cape = new CapePiece();
    private final HumanoidModel<T> pieces = new HumanoidModel<>(pieces());

    public ArmorLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbAngle,
            float limbDistance, float partialTick, float age, float headYaw, float headPitch) {
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(WARRIOR_CHESTPLATE)) return;
        cape.render(poseStack, buffers, light, entity, chest, partialTick, EquipmentSlot.CHEST, getParentModel());
        getParentModel().copyPropertiesTo(pieces);
        pieces.body.render(poseStack, buffers.getBuffer(RenderType.armorCutoutNoCull(BODY)), light, OverlayTexture.NO_OVERLAY);
        pieces.rightArm.render(poseStack, buffers.getBuffer(RenderType.armorCutoutNoCull(ARM)), light, OverlayTexture.NO_OVERLAY);
    }

    /** The pieces' parts on a 64x32 texture, at the vanilla parts' offsets; the others are empty. */
    private static ModelPart pieces() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : List.of("head", "hat", "left_arm", "right_leg", "left_leg")) parts.put(name, part(0, 0));
        parts.put("body", part(0, 0, new ModelPart.Cube(16, 16, -4, 0, -2, 8, 12, 4, 1.0F, false, 64, 32)));
        parts.put("right_arm", part(-5, 2, new ModelPart.Cube(40, 16, -3.5F, -2.5F, -2.5F, 5, 4, 5, 0, false, 64, 32),
                new ModelPart.Cube(40, 16, -3.5F, 6, -2.5F, 5, 4, 5, 0, false, 64, 32)));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(float x, float y, ModelPart.Cube... cubes) {
        ModelPart part = new ModelPart(List.of(cubes), Map.of());
        part.setInitialPose(PartPose.offset(x, y, 0));
        part.resetPose();
        return part;
    }
}
