/*
 * Stand-in for Immersive Armors' cape piece: a cloth cape hung 2 pixels behind the wearer's back and
 * swung back by its speed, as vanilla's cape.
 */
package immersive_armors.client.render.entity.piece;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class CapePiece {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("immersive_armors", "textures/models/armor/cape.png");
    private final ModelPart cape = new ModelPart(List.of(new ModelPart.Cube(0, 0, -5, 0, -1, 10, 16, 1, 0.0F, false, 64, 32)), Map.of());

    public void render(PoseStack matrices, MultiBufferSource buffers, int light, LivingEntity entity, ItemStack stack,
            float tickDelta, EquipmentSlot slot, HumanoidModel<?> model) {
        matrices.pushPose();
        matrices.translate(0.0F, 0.0F, 0.125F);
        float back = (float) Math.min(entity.getDeltaMovement().horizontalDistance() * 100.0, 150.0);
        matrices.mulPose(Axis.XP.rotationDegrees(6.0F + back / 2.0F));
        matrices.mulPose(Axis.YP.rotationDegrees(180.0F));
        cape.render(matrices, buffers.getBuffer(RenderType.entitySolid(TEXTURE)), light, OverlayTexture.NO_OVERLAY);
        matrices.popPose();
    }
}
