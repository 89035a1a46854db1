/*
 * Stand-in for Minecraft 1.21.1's HumanoidModel: head, hat, body, arms and legs, posed in plain
 * form (head from yaw and pitch, limbs swinging with the walk, crouch and riding poses, an idle arm
 * sway, the attack swing of the right arm) and drawn part by part.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private static final float DEG = (float) (Math.PI / 180.0);
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    /** The parts setupAnim resets to their initial pose, and the parts drawn after the head */
    private final ModelPart[] posedParts;
    private final List<ModelPart> bodyParts;
    public boolean crouching;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::entityCutoutNoCull);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
        posedParts = new ModelPart[]{head, body, rightArm, leftArm, rightLeg, leftLeg};
        bodyParts = List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    protected Iterable<ModelPart> bodyParts() {
        return bodyParts;
    }

    @Override
    public void setupAnim(T entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch) {
        // Only the walk, riding, attack, crouch and idle sway poses are set here; the game's
        // setupAnim also poses arms for held items and handles swimming and elytra flight.
        for (ModelPart part : posedParts) part.resetPose();
        head.yRot = headYaw * DEG;
        head.xRot = headPitch * DEG;
        float swing = (float) Math.cos(limbAngle * 0.6662F);
        rightArm.xRot = -swing * limbDistance;
        leftArm.xRot = swing * limbDistance;
        rightLeg.xRot = swing * 1.4F * limbDistance;
        leftLeg.xRot = -swing * 1.4F * limbDistance;
        if (riding) {
            rightArm.xRot -= (float) Math.PI / 5.0F;
            leftArm.xRot -= (float) Math.PI / 5.0F;
            rightLeg.setRotation(-1.4137167F, (float) Math.PI / 10.0F, 0.07853982F);
            leftLeg.setRotation(-1.4137167F, -(float) Math.PI / 10.0F, -0.07853982F);
        }
        // The swing always moves the right arm, by sin(attackTime·π)·1.2; the game's swing follows
        // the main arm, eases attackTime, adds head pitch and also turns and shifts the arm.
        if (attackTime > 0.0F) {
            body.yRot = (float) Math.sin(Math.sqrt(attackTime) * Math.PI * 2.0) * 0.2F;
            rightArm.xRot -= (float) Math.sin(attackTime * Math.PI) * 1.2F;
        }
        if (crouching) {
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            head.y += 4.2F;
            body.y += 3.2F;
            rightArm.y += 3.2F;
            leftArm.y += 3.2F;
            rightLeg.z += 4.0F;
            leftLeg.z += 4.0F;
            rightLeg.y += 0.2F;
            leftLeg.y += 0.2F;
        }
        float sway = (float) Math.cos(age * 0.09F) * 0.05F + 0.05F;
        rightArm.zRot += sway;
        leftArm.zRot -= sway;
        float bob = (float) Math.sin(age * 0.067F) * 0.05F;
        rightArm.xRot += bob;
        leftArm.xRot -= bob;
        hat.copyFrom(head);
    }

    public void copyPropertiesTo(HumanoidModel<T> model) {
        super.copyPropertiesTo(model);
        model.crouching = crouching;
        model.head.copyFrom(head);
        model.hat.copyFrom(hat);
        model.body.copyFrom(body);
        model.rightArm.copyFrom(rightArm);
        model.leftArm.copyFrom(leftArm);
        model.rightLeg.copyFrom(rightLeg);
        model.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        head.visible = visible;
        hat.visible = visible;
        body.visible = visible;
        rightArm.visible = visible;
        leftArm.visible = visible;
        rightLeg.visible = visible;
        leftLeg.visible = visible;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        // No baby scaling here, unlike the game, which shrinks and shifts a young model's head and
        // body when drawing.
        head.render(poseStack, buffer, light, overlay, color);
        for (ModelPart part : bodyParts()) part.render(poseStack, buffer, light, overlay, color);
    }

    /** Moves the pose into the arm, for a held item. */
    public void translateToHand(HumanoidArm arm, PoseStack poseStack) {
        getArm(arm).translateAndRotate(poseStack);
    }

    protected ModelPart getArm(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArm : rightArm;
    }
}
