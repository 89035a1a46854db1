/*
 * Turns pose arrays into transforms on a vanilla `PoseStack`, skipping the stack entirely when a
 * pose is missing or neutral. Root and item poses share one layout: offset at 0..2, rotation read
 * through `Poses.eulerZYX`, and scale at 7..9. Part poses hold rotation at 0..2, offset at 3..5
 * and scale at 6..8. All methods reuse static scratch objects, so each result must be consumed
 * before the next call.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.platform.Game;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Applies pose arrays as transforms on vanilla matrix stacks.
 */
public final class VanillaTransforms {

  private VanillaTransforms() {
  }

  /**
   * Whether the pose is the identity: zero offset, no rotation and unit scale.
   */
  private static boolean identity(float[] pose) {
    // The comparisons are exact: an offset of 1e-7 or a scale of 0.9999 still counts as a
    // transform.
    return pose[0] == 0f && pose[1] == 0f && pose[2] == 0f
      && Math.abs(pose[6]) >= 0.999999f
      && pose[7] == 1f && pose[8] == 1f && pose[9] == 1f;
  }

  /**
   * Working storage handed to `Poses.eulerZYX` on every call and overwritten each time.
   */
  private static final Quaternionf Q = new Quaternionf();
  private static final Matrix3f M3 = new Matrix3f();
  private static final Vector3f ANGLES = new Vector3f();

  private static Vector3f angles(float[] pose) {
    return Poses.eulerZYX(pose, Q, M3, ANGLES);
  }

  /*
   * The root transform is built in an unflipped frame and carried into the render frame, which is
   * flipped on X and Y, scaled by 0.9375 and lowered by 1.501.
   */
  private static final Matrix4f BODY = new Matrix4f();
  /**
   * Flips X and Y, then scales by 0.9375 and translates by -1.501 in the scaled frame.
   */
  private static final Matrix4f FLIP = new Matrix4f()
    .scale(-1f, -1f, 1f).scale(0.9375f).translate(0f, -1.501f, 0f);
  /**
   * Carries the root transform into the unflipped frame; `X = UNFLIP·BODY·FLIP` carries it back to
   * the render frame.
   */
  private static final Matrix4f UNFLIP = new Matrix4f(FLIP).invert();
  private static final Matrix4f X = new Matrix4f();

  /**
   * Apply a root pose: scale, offset in pixels, and rotation about a pivot 0.75 above the root.
   * An identity or missing pose leaves the matrices untouched.
   */
  public static void applyRoot(PoseStack matrices, float[] pose) {
    if (pose == null || identity(pose)) {
      return;
    }
    Vector3f euler = angles(pose);
    // The pivot comes from translating up 0.75, rotating, then translating back. For an offset of
    // (16,0,0) pixels, the first translation is (-1, 0.75, 0): X is negated and pixels are divided
    // by 16.
    BODY.identity()
      .scale(pose[7], pose[8], pose[9])
      .translate(-pose[0] / 16f, pose[1] / 16f + 0.75f, pose[2] / 16f)
      .rotateZYX(euler.z, -euler.y, -euler.x)
      .translate(0f, -0.75f, 0f);
    X.set(UNFLIP).mul(BODY).mul(FLIP);
    Game.multiply(matrices, X);
  }

  /**
   * Apply a part transform: offset in pixels from {@code part[3..5]}, ZYX rotation from
   * {@code part[0..2]}, then scale from {@code part[6..8]}. An identity or missing transform
   * leaves the matrices untouched.
   */
  public static void applyPart(PoseStack matrices, float[] part) {
	if (part == null) {
	  return;
	}
	// Exact comparisons here as well; rotations 0..2, offsets 3..5 and scales 6..8 must all be
	// neutral to skip.
	if (part[0] == 0f && part[1] == 0f && part[2] == 0f
	  && part[3] == 0f && part[4] == 0f && part[5] == 0f
	  && part[6] == 1f && part[7] == 1f && part[8] == 1f) {
	  return;
	}
    // Translates, then rotates, then scales, so the offset isn't turned or scaled by this part's
    // own rotation and scale. An offset of 8 pixels moves 0.5 units.
    matrices.translate(part[3] / 16f, part[4] / 16f, part[5] / 16f);
	// JOML takes Z, Y, X, so `part[2]` is the Z angle, `part[1]` the Y angle and `part[0]` the X
	// angle.
	Game.rotate(matrices, PART_TURN.rotationZYX(part[2], part[1], part[0]));
    matrices.scale(part[6], part[7], part[8]);
  }
  
  /** Working quaternion for {@link #applyPart}. */
  private static final Quaternionf PART_TURN = new Quaternionf();

  /**
   * Move the item by its offset in pixels, with Y flipped.
   */
  public static void itemOffset(PoseStack matrices, float[] item) {
    if (item == null || (item[0] == 0f && item[1] == 0f && item[2] == 0f)) {
      return;
    }
    // Y is negated: an item offset of (0,8,0) pixels moves by (0,-0.5,0).
    matrices.translate(item[0] / 16f, -item[1] / 16f, item[2] / 16f);
  }

  /**
   * Turn the item by its pose's angles, then scale it by {@code item[7..9]}. An identity or
   * missing pose leaves the matrices untouched.
   */
  public static void itemTurn(PoseStack matrices, float[] item) {
    if (item == null || identity(item)) {
      return;
    }
    // The returned angles are used before any other call can overwrite the shared scratch.
    Vector3f euler = angles(item);
    // Each angle is applied inverted, about Z, then Y, then X.
    if (euler.y != 0f) {
      Game.rotate(matrices, Axis.ZP.rotation(-euler.y));
    }
    if (euler.z != 0f) {
      Game.rotate(matrices, Axis.YP.rotation(-euler.z));
    }
    if (euler.x != 0f) {
      Game.rotate(matrices, Axis.XP.rotation(-euler.x));
    }
    matrices.scale(item[7], item[8], item[9]);
  }
  
}
