/*
 * Lets the optional Touch'n Motion mod pose the player's model parts, reaching its hook only
 * through reflection. `present` looks the hook up on the first call and remembers the result in
 * static fields. `pose` calls the optional foot-grounding recorder first, then the main hook, with
 * the player's UUID and a name-to-part lookup. Any failure clears `applyAll`, and since `resolved`
 * stays true, the bridge stays off.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.SpaPacks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Bridge to Touch'n Motion's player hook, resolved reflectively so the mod is optional.
 *
 * <p>Resolution runs once; any failure, then or while posing, turns the bridge off for good.</p>
 */
final class TouchNMotion {

  /**
   * Whether the one-time lookup has run.
   */
  private static boolean resolved;
  /**
   * `null` whenever the bridge is off: the mod is absent, its hook doesn't match, or a call has
   * failed.
   */
  private static Method applyAll;
  /**
   * Only read while `applyAll` is set; `null` when the foot-grounding class or method is absent.
   */
  private static Method recordAnimated;

  private TouchNMotion() {
  }

  /**
   * Resolve the hook on first ask.
   */
  static boolean present() {
    if (!resolved) {
      // Set before the lookup, so a failed lookup is never retried.
      resolved = true;
      try {
        ClassLoader loader = TouchNMotion.class.getClassLoader();
        // Loading without initialization runs none of the mod's static initializers during the
        // check.
        Class<?> hook = Class.forName("strm.touchnmotion.TouchNMotionHook", false, loader);
        Method apply = hook.getDeclaredMethod("applyAll", UUID.class, Function.class,
          boolean.class, boolean.class);
        // The hook method need not be public.
        apply.setAccessible(true);
        applyAll = apply;
        // Optional foot-grounding entry point; its absence is not an error.
        try {
          Class<?> feet = Class.forName("strm.touchnmotion.footgrounding.compat.FootGrounding",
            false, loader);
          // `getMethod` finds only a public method, unlike the `getDeclaredMethod` used for
          // `applyAll`.
          recordAnimated = feet.getMethod("recordAnimated", UUID.class, Function.class);
        } catch (ReflectiveOperationException | LinkageError absent) {
          recordAnimated = null;
        }
        SpaPacks.LOGGER.info("Touch'n Motion found; it poses the player on our CEM engine's pose");
      } catch (ClassNotFoundException absent) {
        applyAll = null;
      } catch (ReflectiveOperationException | LinkageError | RuntimeException incompatible) {
        applyAll = null;
        SpaPacks.LOGGER.warn(
          "Touch'n Motion found but its hook differs; its poses are not shown on the CEM engine",
          incompatible);
      }
    }
    return applyAll != null;
  }

  /**
   * Let Touch'n Motion set {@code player}'s parts, so that the CEM engine renders the result.
   *
   * @param parts part lookup by name
   * @return whether it ran
   */
  static boolean pose(AbstractClientPlayer player, Function<String, ModelPart> parts) {
    if (!present()) {
      return false;
    }
    try {
      UUID id = player.getUUID();
      // The recorder is given the same id and part lookup before posing, and is skipped when
      // absent.
      if (recordAnimated != null) {
        recordAnimated.invoke(null, id, parts);
      }
      applyAll.invoke(null, id, parts, true, true);
      return true;
    } catch (InvocationTargetException e) {
      applyAll = null;
      SpaPacks.LOGGER.warn(
        "Touch'n Motion failed posing the player; its poses are no longer shown on the CEM engine",
        e.getCause());
    } catch (ReflectiveOperationException | RuntimeException e) {
      applyAll = null;
      SpaPacks.LOGGER.warn(
        "Touch'n Motion could not be asked to pose the player; its poses are no longer shown on the CEM engine",
        e);
    }
    return false;
  }
}
