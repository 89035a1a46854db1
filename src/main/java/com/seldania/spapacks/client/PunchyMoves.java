/*
 * Reports whether Punchy Moves is loaded and which layer owns motion, and resets its model root
 * through a reflected method that is looked up once. Every answer is false, or the call does
 * nothing, when the mod is absent.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.platform.Platform;

import java.lang.reflect.Method;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Cooperation with Punchy Moves when it is loaded.
 */
public final class PunchyMoves {
	private static final boolean PRESENT = Platform.isModLoaded("punchy_moves");
	/**
	 * Makes drives() log its notice only once.
	 */
	private static boolean told;
	/** The root lookup is tried once, on first use. */
	private static boolean resolved;
	private static Method root;

	private PunchyMoves() {
	}

	public static boolean stepsAside() {
		return PRESENT && PlayerAnimations.bentRigEnabled();
	}

	public static boolean backIsOurs() {
		return PRESENT && ModConfig.on();
	}

	/** With the CEM engine on, Punchy Moves' animations are the player's base. */
	static boolean drives() {
		if (!PRESENT || !PlayerAnimations.cemSide()) return false;
		if (!told) {
			told = true;
			SpaPacks.LOGGER.info("Punchy Moves found; with the CEM engine on its animations are the player's base");
		}
		return true;
	}

	/** Resets Punchy Moves' model root, looked up reflectively; linkage errors are caught as well. */
	static void restRoot(Object model) {
		if (!PRESENT) return;
		if (!resolved) {
			resolved = true;
			try {
				// Class.forName with false does not initialize the class; a missing class or
				// method leaves root null from then on.
				root = Class.forName("punchymoves.client.render.PlayerModelRoot", false,
						PunchyMoves.class.getClassLoader()).getMethod("root", PlayerModel.class);
			} catch (ReflectiveOperationException | LinkageError e) {
				SpaPacks.LOGGER.warn("Punchy Moves found but its model root differs; it may still move the bent rig as a whole", e);
			}
		}
		if (root == null) return;
		try {
			// The method is static, so the target is null; a result that is not a ModelPart is
			// ignored.
			if (root.invoke(null, model) instanceof ModelPart part) part.resetPose();
		} catch (ReflectiveOperationException | RuntimeException e) {
			root = null; // later frames skip the call and warn no more
			SpaPacks.LOGGER.warn("Punchy Moves' model root could not be reset; it may still move the bent rig as a whole", e);
		}
	}
}
