/*
 * Static one-line wrappers around Minecraft client, entity, input, skin and image members, so
 * callers reach those fields and methods through one class. The methods keep no state between
 * calls and need no call order. Each reads or forwards to the object passed in; partialTick
 * instead reads Minecraft.getInstance(), so it needs the client to exist.
 */
package com.seldania.spapacks.platform;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Typed access to the game internals the shared code reads, so those reads
 * live in one place.
 */
public final class Game {
    private Game() {}

    /**
     * Builds an id from separate namespace and path strings. fromNamespaceAndPath rejects
     * characters the game does not allow by throwing.
     */
    public static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    public static boolean debugScreen(Minecraft client) {
        return client.getDebugOverlay().showDebugScreen();
    }

    /**
     * Returns the fraction of the current tick already elapsed, the value used to interpolate
     * between ticks. The true argument is passed through as given.
     */
    public static float partialTick() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
    }

    public static Vec3 cameraPosition(Minecraft client) {
        return client.gameRenderer.getMainCamera().getPosition();
    }

    /** Returns the view matrix unchanged */
    public static Matrix4f unturnView(Matrix4f viewRotationMatrix) {
        return viewRotationMatrix;
    }

    public static Screen screen(Minecraft client) {return client.screen;}

    public static void setScreen(Minecraft client, Screen screen) {client.setScreen(screen);}

    /**
     * swinging, swingTime and swingingArm are read as raw fields. They give the entity's swing
     * state at the moment of the call, with no interpolation.
     */
    public static boolean swinging(LivingEntity entity) {return entity.swinging;}

    public static int swingTicks(LivingEntity entity) {return entity.swingTime;}

    public static InteractionHand swingHand(LivingEntity entity) {return entity.swingingArm;}

    /** Folds a transform into the stack */
    public static void multiply(PoseStack matrices, Matrix4f matrix) {
        // mulPose multiplies the top entry of the stack by the matrix, so the transform applies to
        // everything drawn until that entry is popped.
        matrices.mulPose(matrix);
    }

    private static final Matrix3f NORMAL = new Matrix3f();
    private static final Matrix4f ROTATION = new Matrix4f();

    /** Folds a rotation into the stack */
    public static void rotate(PoseStack matrices, Quaternionf rotation) {
        matrices.mulPose(rotation);
    }

    public static void chat(LocalPlayer player, Component message) {
        player.displayClientMessage(message, false);
    }

    /** True while the player holds a movement key */
    public static boolean movementKeys(LocalPlayer player) {
        // Compares the squared length of the forward and left impulse pair with 1.0e-4. A held key
        // with impulse 1 gives 1 > 1.0e-4, so true; zero impulse on both gives 0, so false.
        // Squaring lets negative impulses count too.
        return player.input.forwardImpulse * player.input.forwardImpulse
                + player.input.leftImpulse * player.input.leftImpulse > 1.0e-4f;
    }

    public static boolean jumpKey(LocalPlayer player) {return player.input.jumping;}

    public static int selectedSlot(Player player) {return player.getInventory().selected;}

    /**
     * x, y, z and yRot read a PartPose's offset and y-rotation fields directly.
     */
    public static float x(PartPose pose) {return pose.x;}

    public static float y(PartPose pose) {return pose.y;}

    public static float z(PartPose pose) {return pose.z;}

    public static float yRot(PartPose pose) {return pose.yRot;}

    /**
     * Enum constants compare by identity, so only the SLIM model gives true and any other model
     * gives false.
     */
    public static boolean slim(AbstractClientPlayer player) {
        return player.getSkin().model() == PlayerSkin.Model.SLIM;
    }

    public static ResourceLocation skinTexture(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    public static boolean opaque(NativeImage image, int x, int y) {
        // getPixelRGBA keeps alpha in the top byte, which the shift by 24 isolates. For 0x80FFFFFF
        // the shift gives 0x80, counted opaque. For 0x00FFFFFF it gives 0, not opaque. Any alpha
        // of 1 or more counts.
        return image.getPixelRGBA(x, y) >>> 24 != 0;
    }
}
