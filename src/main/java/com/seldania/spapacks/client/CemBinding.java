/*
 * Copies a player's movement, pose, held items and view state into a CemInput once per render,
 * with motion given relative to the body. TickYaw keeps a pair of yaws per player so that body yaw
 * can be blended between ticks at the given tickDelta. The caller must reuse one TickYaw for the
 * same player across frames.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.animation.cem.CemInput;
import com.seldania.spapacks.platform.Game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

/** Fills the CEM animation inputs from a player; TickYaw interpolates body yaw across ticks. */
final class CemBinding {
	private CemBinding() {}

	static final class TickYaw {
		private int tick = Integer.MIN_VALUE;
		private float previous, current;

		float sample(AbstractClientPlayer player, float tickDelta) {
			if (player.tickCount != tick) {
				// Blends from the last tick's yaw only when exactly one tick has passed; after a
				// gap or on first use both ends are the current yaw, so the body does not sweep.
				previous = player.tickCount == tick + 1 ? current : player.getYRot();
				current = player.getYRot();
				tick = player.tickCount;
			}
			// Wrapping takes the short way round: from 170 to -170 the step is 20, so a tickDelta
			// of 0.5 gives 180.
			return previous + Mth.wrapDegrees(current - previous) * tickDelta;
		}
	}

	static void capture(AbstractClientPlayer player, float tickDelta,
			float headYaw, float headPitch, TickYaw yaw, CemInput in) {
		Minecraft client = Minecraft.getInstance();
		boolean local = player == client.player;

		in.limbSwing = player.walkAnimation.position(tickDelta);
		// Walk speed is capped at 1.
		in.limbSpeed = Math.min(1.0f, player.walkAnimation.speed(tickDelta));
		in.age = player.tickCount + tickDelta;
		in.headYaw = Mth.wrapDegrees(headYaw);
		in.headPitch = headPitch;
		in.yaw = yaw.sample(player, tickDelta);
		in.posY = (float) Mth.lerp(tickDelta, player.yo, player.getY());
		in.velocityY = (float) (player.getY() - player.yo);

		// Forward/strafing are components of movement relative to the body.
		Vec3 motion = local
				? player.getDeltaMovement()
				: new Vec3(player.getX() - player.xo, 0, player.getZ() - player.zo);
		// Remote players use their position change since the last tick instead of their velocity;
		// a horizontal length below 1e-7 counts as standing still.
		double horizontal = Math.hypot(motion.x, motion.z);
		if (horizontal < 1.0e-7) {
			in.moveForward = 0;
			in.moveStrafing = 0;
		} else {
			// Rotates by 90 minus body yaw and divides by the horizontal length, so both outputs
			// lie in -1..1 and give direction only, not speed.
			double toLocal = Math.toRadians(90.0 - in.yaw);
			in.moveForward = (float) (-(motion.x * Math.cos(toLocal) - motion.z * Math.sin(toLocal)) / horizontal);
			in.moveStrafing = (float) (-(motion.x * Math.sin(toLocal) + motion.z * Math.cos(toLocal)) / horizontal);
		}

		in.hurtTime = player.hurtTime;
		// A stable per-player id derived from the UUID.
		in.id = player.getUUID().hashCode() & 0xFFFF;
		Entity camera = client.getCameraEntity();
		// Distance is 0 when there is no camera entity.
		in.distance = camera == null ? 0 : (float) camera.position().distanceTo(player.position());
		// 2 when under water, 1 when only in water, 0 otherwise.
		in.fluidDepth = player.isUnderWater() ? 2 : player.isInWater() ? 1 : 0;

		in.onGround = player.onGround();
		in.inWater = player.isInWater();
		in.inLava = player.isInLava();
		in.sprinting = player.isSprinting();
		in.sneaking = player.isCrouching();
		in.swimming = player.isSwimming();
		in.crawling = player.isVisuallyCrawling();
		in.climbing = player.onClimbable();
		in.gliding = player.isFallFlying();
		in.flying = player.getAbilities().flying;
		in.riding = player.isPassenger();
		// Remote jump state is not synced — infer from upward motion off ground.
		in.jumping = local ? client.options.keyJump.isDown() : !player.onGround() && in.velocityY > 0;

		in.usingItem = player.isUsingItem();
		in.blocking = player.isBlocking();
		in.rightHanded = player.getMainArm() == HumanoidArm.RIGHT;
		boolean main = !player.getMainHandItem().isEmpty();
		boolean off = !player.getOffhandItem().isEmpty();
		// Maps main and off hand onto right and left by the main arm, so a left-handed player's
		// main item sets holdingLeft.
		in.holdingRight = in.rightHanded ? main : off;
		in.holdingLeft = in.rightHanded ? off : main;

		in.inGui = Game.screen(client) instanceof InventoryScreen
				|| Game.screen(client) instanceof CreativeModeInventoryScreen;
		in.paused = client.isPaused();
	}
}
