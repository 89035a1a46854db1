/*
 * Stand-in for Minecraft 1.21.1's GameRenderer: owns the main camera and draws the first-person
 * view of the local player's main arm and the item in its hand.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import standin.render.RecordingBuffers;

public class GameRenderer {
    private static final int FULL_LIGHT = 0xF000F0;
    private final Camera mainCamera = new Camera();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** The main arm, held at the lower side of the view, then the main-hand item in it. */
    public void renderItemInHand(MultiBufferSource buffers, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !(minecraft.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
            return;
        }
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        PoseStack poseStack = new PoseStack();
        poseStack.translate(right ? 0.64F : -0.64F, -0.6F, -0.72F);
        RecordingBuffers.section(buffers, "hand");
        if (right) {
            renderer.renderRightHand(poseStack, buffers, FULL_LIGHT, player);
        } else {
            renderer.renderLeftHand(poseStack, buffers, FULL_LIGHT, player);
        }
        ItemStack item = player.getMainHandItem();
        RecordingBuffers.section(buffers, "hand item");
        itemInHandRenderer.renderItem(player, item, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !right, poseStack, buffers, FULL_LIGHT);
    }
}
