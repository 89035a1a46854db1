/*
 * Adjusts the pose stack before layers worn on a player's back are drawn. It takes the body's
 * transform, from the rig model when it supplies one and otherwise from the humanoid body part. It
 * then cancels the crouch transform that would otherwise be expected and multiplies the result
 * onto the stack. The working matrices are static and reused on every call, so calls must not
 * overlap.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.platform.Game;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;

/**
 * Makes layers drawn on a player's back follow the body's actual pose instead of the
 * pose vanilla expects.
 */
public final class BackFollow {
    /**
     * BODY and EXPECTED are scratch matrices that are fully rewritten on each call before use.
     */
    private static final Matrix4f BODY = new Matrix4f();
    private static final Matrix4f EXPECTED = new Matrix4f();

    private static final PoseStack PART = new PoseStack();

    private BackFollow() {}

    /** Entity entry point. */
    public static void apply(PoseStack matrices, LivingEntity entity, Object model) {
        apply(matrices, entity instanceof Player, entity.isCrouching(), model);
    }

    /**
     * Multiplies the body transform, with the expected (crouch) transform undone, onto
     * {@code matrices}. Does nothing unless this is a player with a humanoid model.
     */
    public static void apply(PoseStack matrices, boolean player, boolean crouching, Object model) {
        if (!player || !(model instanceof HumanoidModel<?> biped)) return;

        // If rig.back returns true, BODY is used as it filled it. Otherwise BODY is rebuilt from
        // the vanilla body part's transform.
        if (!(model instanceof RigPlayerModel rig) || !rig.back(BODY)) {
            PART.setIdentity();
            biped.body.translateAndRotate(PART);
            BODY.set(PART.last().pose());
        }

        EXPECTED.identity();
        // The crouch transform moves up by 0.2 and then rotates 0.5 radians about X. Without a
        // crouch it stays identity, so BODY is applied unchanged.
        if (crouching) EXPECTED.translate(0f, 0.2f, 0f).rotateX(0.5f);

        // invert and mul both overwrite their receivers, leaving EXPECTED inverted and BODY as the
        // combined transform. Both are reset on the next call.
        Game.multiply(matrices, BODY.mul(EXPECTED.invert()));
    }
}
