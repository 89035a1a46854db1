/*
 * Detects the start of each arm swing per tick, decides whether it targets a block the player can
 * use, and stores a world-space touch point plus which arm should reach. tick() writes the shared
 * state (start, arm, release, the touch point and hinged), and frame() reads it every frame to
 * drive HandReach, clearing arm once the reach is over. A start therefore only exists after tick()
 * has run. For a door or trap door, handle() recomputes the point every tick from the block's
 * current shape, so the hand follows it while it moves.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.animation.HandReach;
import com.seldania.spapacks.platform.Game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Makes the swinging arm reach for a usable block the player interacts with.
 * Doors and trap doors are grabbed near the edge away from their hinge and
 * followed while they move; other blocks are touched just off the hit point.
 * Targets are chosen per game tick; the per-frame part drives the arm.
 */
final class BlockReach {
	private static final double RANGE = 5.0;
	// Distance the touch point sits off the block's face.
	private static final double OFF_FACE = 0.06;
	// Distance the touch point sits inside the edge away from the hinge.
	private static final double IN_FROM_EDGE = 0.12;
	// Ticks after a swing during which another swing counts as part of a run.
	private static final int RUN = 8;
	// Ticks a pending start may wait for a frame before it is dropped.
	private static final int STALE = 4;

	private boolean wasSwinging;
	/**
	 * Swing tick count from the previous tick; a drop in it means a new swing began while the old
	 * one was still running.
	 */
	private int lastTicks;
	// Starts at RUN so the first swing is not taken as part of a run.
	private int sinceSwing = RUN;
	/**
	 * start is an arm index waiting to be forwarded and is cleared once sent; arm is the index
	 * currently reaching; 0 is the right arm, 1 the left, -1 none.
	 */
	private int start = -1, arm = -1;
	private boolean release;
	/**
	 * Ticks since the last accepted start; a start older than STALE ticks is dropped.
	 */
	private int age;
	// Door or trap door being touched; its grab point is recomputed every tick.
	private BlockPos hinged;
	// Where the hand is on the target, in world coordinates.
	private double x, y, z;

	void tick(Minecraft client, AbstractClientPlayer player) {
		boolean swinging = Game.swinging(player);
		int ticks = Game.swingTicks(player);
		// A swing begins when swinging turns on, or when the swing tick count falls below last
		// tick's, e.g. 5 then 1 for a re-swing.
		boolean began = swinging && (!wasSwinging || ticks < lastTicks);
		wasSwinging = swinging;
		lastTicks = ticks;

		age++;
		if (start >= 0 && age > STALE) start = -1;
		// Keeps the touch point on a moving door or trap door for as long as the arm is active.
		if (arm >= 0 && hinged != null) handle(player.level(), hinged, player.getEyePosition());
		if (!began) {
			sinceSwing = Math.min(RUN, sinceSwing + 1);
			return;
		}

		boolean local = player == client.player;
		// Example: a swing 3 ticks after the previous one leaves sinceSwing at 3, which is below
		// 8, so it counts as a run.
		boolean run = sinceSwing < RUN;
		sinceSwing = 0;
		// The run counter is reset before this check, so runs are still tracked with the feature
		// off.
		if (!ModConfig.get().handReach) return;

		// The local player uses the crosshair target; other players' targets
		// are picked from their own view.
		BlockHitResult hit = local
				? client.hitResult instanceof BlockHitResult h ? h : null
				: picked(player);
		boolean use = hit != null && hit.getType() == HitResult.Type.BLOCK
				&& usable(player.level(), hit.getBlockPos())
				// A held attack key means breaking, not using; a remote swing
				// within a run is treated the same way.
				&& (local ? !client.options.keyAttack.isDown() : !run)
				// Sneaking with an item places instead of using the block.
				&& !placing(player);
		if (!use) {
			// No usable block: let an arm that is still reaching go back.
			if (arm >= 0 && (local || run)) release = true;
			return;
		}

		InteractionHand hand = Game.swingHand(player);
		// True when the swinging hand sits on the right side: the main hand with a right main arm,
		// or the off hand with a left main arm.
		boolean right = (hand != InteractionHand.OFF_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
		Direction face = hit.getDirection();
		Vec3 at = hit.getLocation();
		// The hit point is pushed outward along the face normal, so a hit on an upward face at y
		// 64.0 gives y 64.06.
		x = at.x + face.getStepX() * OFF_FACE;
		y = at.y + face.getStepY() * OFF_FACE;
		z = at.z + face.getStepZ() * OFF_FACE;
		BlockPos pos = hit.getBlockPos();
		BlockState state = player.level().getBlockState(pos);
		hinged = state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock
				? pos.immutable() : null;
		if (hinged != null) handle(player.level(), hinged, player.getEyePosition());
		// Sets a fresh pending start and clears any release; age 0 gives frame() STALE ticks to
		// pick the start up.
		start = arm = right ? 0 : 1;
		release = false;
		age = 0;
	}

	/**
	 * Starts, steers and releases the reaching arm each frame.
	 */
	void frame(HandReach reach, boolean allowed, double px, double py, double pz) {
		if (arm < 0) return;

		// A disallowed or released reach brings the arm home.
		if (allowed && !release) {
			if (start >= 0) {
				reach.start(start);
				start = -1;
			}
		} else {
			// Releasing also drops any pending start, so the arm goes home and is cleared below
			// once the reach stops.
			reach.release(arm);
			release = false;
			start = -1;
		}
		// The target is sent relative to px, py, pz on every frame, also while the arm is going
		// home.
		reach.target(arm, (float) (x - px), (float) (y - py), (float) (z - pz));
		// The arm is forgotten only when HandReach reports it idle and no start is pending.
		if (!reach.reaching(arm) && start < 0) arm = -1;
	}

	/**
	 * Places the touch point on a door or trap door: just off its thinnest
	 * side toward the eye, near the edge away from its hinge.
	 */
	private void handle(Level level, BlockPos pos, Vec3 eye) {
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof DoorBlock
				&& state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
			// Both door halves resolve to the lower block, so the point is computed from its shape
			// and y stays at most 0.95 above its base.
			pos = pos.below();
			state = level.getBlockState(pos);
		}
		boolean door = state.getBlock() instanceof DoorBlock;
		// If the block is no longer a door or trap door, or has no shape, the last point is kept.
		if (!door && !(state.getBlock() instanceof TrapDoorBlock)
				|| state.getShape(level, pos).isEmpty()) return;

		AABB box = state.getShape(level, pos).bounds();
		Direction facing = state.getValue(door ? DoorBlock.FACING : TrapDoorBlock.FACING);
		double hx, hz, hy;
		if (door) {
			Direction side = state.getValue(DoorBlock.HINGE) == DoorHingeSide.LEFT
					? facing.getCounterClockWise() : facing.getClockWise();
			// This is the hinge corner in block coordinates; e.g. facing north with a left hinge
			// gives side west, so hx is 0.5 - 0 - 0.5 = 0 and hz is 0.5 + 0.5 + 0 = 1.
			hx = 0.5 - 0.5 * facing.getStepX() + 0.5 * side.getStepX();
			hz = 0.5 - 0.5 * facing.getStepZ() + 0.5 * side.getStepZ();
			hy = Double.NaN;
		} else {
			// A trap door's hinge is on the side opposite its facing, at its
			// top or bottom.
			hx = facing.getStepX() == 0 ? Double.NaN : 0.5 - 0.5 * facing.getStepX();
			hz = facing.getStepZ() == 0 ? Double.NaN : 0.5 - 0.5 * facing.getStepZ();
			// hy is the hinge height: 1 for a top-half trap door and 0 for a bottom one.
			hy = state.getValue(TrapDoorBlock.HALF) == Half.TOP ? 1 : 0;
		}

		double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
		double[] hinge = {hx, hy, hz};
		double[] eyeAt = {eye.x - pos.getX(), eye.y - pos.getY(), eye.z - pos.getZ()};
		double[] point = new double[3];
		int thin = 0;
		// The thin axis is the one with the smallest extent; on a tie the earlier of x, y, z wins.
		for (int k = 1; k < 3; k++) if (max[k] - min[k] < max[thin] - min[thin]) thin = k;
		for (int k = 0; k < 3; k++) {
			if (k == thin) {
				// Just off the face nearer the eye.
				point[k] = Math.abs(eyeAt[k] - min[k]) < Math.abs(eyeAt[k] - max[k])
						? min[k] - OFF_FACE : max[k] + OFF_FACE;
			} else if (Double.isNaN(hinge[k])) {
				// No hinge on this axis: a door is grabbed near its top,
				// anything else in the middle.
				point[k] = door ? Math.min(max[k], 0.95) : (min[k] + max[k]) * 0.5;
			} else {
				// Picks the edge farther from the hinge; e.g. a box from x 0 to 1 with the hinge
				// at x 0 gives far true and a point of 1 - 0.12 = 0.88.
				boolean far = Math.abs(max[k] - hinge[k]) > Math.abs(min[k] - hinge[k]);
				point[k] = far ? max[k] - IN_FROM_EDGE : min[k] + IN_FROM_EDGE;
			}
		}
		// Converts the point from block-relative back to world coordinates, replacing the point
		// set at the swing.
		x = pos.getX() + point[0];
		y = pos.getY() + point[1];
		z = pos.getZ() + point[2];
	}

	/**
	 * The block a player looks at within reach, picked from their own view.
	 */
	private static BlockHitResult picked(AbstractClientPlayer player) {
		// Looks up to RANGE blocks along the view at the current partial tick, ignoring fluids.
		HitResult hit = player.pick(RANGE, Game.partialTick(), false);
		return hit instanceof BlockHitResult h ? h : null;
	}

	private static boolean placing(AbstractClientPlayer player) {
		// Shift with an item in either hand counts as placing.
		return player.isShiftKeyDown()
				&& (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
	}

	private static boolean usable(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		Block block = state.getBlock();
		// Accepts the listed interactive block types, or any block state that provides a menu at
		// that position.
		return block instanceof DoorBlock || block instanceof TrapDoorBlock
				|| block instanceof FenceGateBlock || block instanceof LeverBlock
				|| block instanceof ButtonBlock || block instanceof EnderChestBlock
				|| block instanceof NoteBlock || block instanceof DiodeBlock
				|| block instanceof BellBlock
				|| state.getMenuProvider(level, pos) != null;
	}
}
