/*
 * Stand-in for Minecraft 1.21.1's PlayerModel: the humanoid with the skin's outer layer (jacket,
 * sleeves, pants) following its base parts, the cloak drawn by the cape layer, and slim arms.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    private final ModelPart cloak;
    private final boolean slim;
    private final List<ModelPart> bodyParts;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::entityTranslucent);
        this.slim = slim;
        cloak = root.getChild("cloak");
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants");
        rightPants = root.getChild("right_pants");
        jacket = root.getChild("jacket");
        bodyParts = List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat, leftPants, rightPants, leftSleeve, rightSleeve, jacket);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return bodyParts;
    }

    public void renderCloak(PoseStack poseStack, VertexConsumer buffer, int light, int overlay) {
        cloak.render(poseStack, buffer, light, overlay);
    }

    /** Other mods' mixins at the end of HumanoidModel.setupAnim: their stand-ins pose the parts here */
    public static final List<BiConsumer<HumanoidModel<?>, LivingEntity>> POSERS = new ArrayList<>();

    @Override
    public void setupAnim(T entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch) {
        super.setupAnim(entity, limbAngle, limbDistance, age, headYaw, headPitch);
        for (BiConsumer<HumanoidModel<?>, LivingEntity> poser : POSERS) poser.accept(this, entity);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        jacket.copyFrom(body);
        cloak.z = crouching ? 1.4F : 0.0F;
        cloak.y = crouching ? 1.85F : 0.0F;
    }

    /** A slim arm is half a pixel narrower, so the hand sits half a pixel further in. */
    @Override
    public void translateToHand(HumanoidArm arm, PoseStack poseStack) {
        ModelPart part = getArm(arm);
        float shift = slim ? (arm == HumanoidArm.RIGHT ? 0.5F : -0.5F) : 0.0F;
        part.x += shift;
        part.translateAndRotate(poseStack);
        part.x -= shift;
    }
}
