/*
 * Stand-in for GeckoLib's armour renderer. Its model here is a chestplate: a body bone with a
 * trim bone under it and two arm bones, in the vanilla armour's layout. preRender, through
 * applyBaseTransformations, puts each armour slot bone where the wearer's model has that part;
 * actuallyRender then draws every bone's cubes, each child bone under its parent.
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

import software.bernie.geckolib.cache.object.GeoBone;

public class GeoArmorRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("geckolib", "textures/armor/geo_armor.png");
    /** The armour slot bones; those this model lacks stay null */
    protected GeoBone head, body, rightArm, leftArm, rightLeg, leftLeg, rightBoot, leftBoot;
    private final List<GeoBone> topBones;

    public GeoArmorRenderer() {
        body = new GeoBone(null, box(16, 16, -4, 0, -2, 8, 12, 4));
        new GeoBone(body, box(16, 16, -3, 1, -2, 6, 3, 4));
        rightArm = new GeoBone(null, box(40, 16, -3, -2, -2, 4, 12, 4));
        leftArm = new GeoBone(null, box(40, 16, -1, -2, -2, 4, 12, 4));
        topBones = List.of(body, rightArm, leftArm);
    }

    private static List<ModelPart.Cube> box(int u, int v, float x, float y, float z, float w, float h, float d) {
        return List.of(new ModelPart.Cube(u, v, x, y, z, w, h, d, 1.0F, false, 64, 32));
    }

    /** Draws the armour on a wearer whose armour model is posed as the wearer. */
    public void render(PoseStack poseStack, MultiBufferSource buffers, HumanoidModel<?> base, int light) {
        preRender(poseStack, base);
        actuallyRender(poseStack, buffers.getBuffer(RenderType.armorCutoutNoCull(TEXTURE)), light);
    }

    public void preRender(PoseStack poseStack, HumanoidModel<?> base) {
        applyBaseTransformations(base);
    }

    protected void applyBaseTransformations(HumanoidModel<?> base) {
        match(base.body, body);
        match(base.rightArm, rightArm);
        match(base.leftArm, leftArm);
    }

    private static void match(ModelPart part, GeoBone bone) {
        bone.x = part.x;
        bone.y = part.y;
        bone.z = part.z;
        bone.xRot = part.xRot;
        bone.yRot = part.yRot;
        bone.zRot = part.zRot;
    }

    public void actuallyRender(PoseStack poseStack, VertexConsumer buffer, int light) {
        for (GeoBone bone : topBones) renderRecursively(poseStack, bone, buffer, light);
    }

    private static void renderRecursively(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int light) {
        poseStack.pushPose();
        poseStack.translate(bone.x / 16.0F, bone.y / 16.0F, bone.z / 16.0F);
        poseStack.mulPose(new Quaternionf().rotationZYX(bone.zRot, bone.yRot, bone.xRot));
        for (ModelPart.Cube cube : bone.getCubes()) cube.compile(poseStack.last(), buffer, light, OverlayTexture.NO_OVERLAY, -1);
        for (GeoBone child : bone.getChildBones()) renderRecursively(poseStack, child, buffer, light);
        poseStack.popPose();
    }
}
