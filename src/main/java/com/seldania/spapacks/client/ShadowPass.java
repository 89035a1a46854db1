/*
 * Asks Iris through reflection whether its shadow pass is rendering, looking the API up only on
 * the first call. The instance and method found then are reused on every later call. Any lookup or
 * call failure leaves the method null, so from then on the answer is always false.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.SpaPacks;

import java.lang.reflect.Method;

/**
 * Asks Iris reflectively whether its shadow pass is rendering, so Iris is
 * not a compile dependency. Missing Iris, an API that differs, or a failing
 * call all answer false.
 */
final class ShadowPass {

    /** Whether Iris's API has been looked up. */
    private static boolean resolved;

    /**
     * The IrisApi instance returned by getInstance, the receiver for rendering.
     */
    private static Object api;

    /** Iris's shadow pass query, or null when unavailable. */
    private static Method rendering;

    private ShadowPass() {}

    /** Whether Iris is rendering its shadow pass right now. */
    static boolean now() {
        // resolved is set before the lookup, so the lookup is never retried, even when it throws
        // something not caught here.
        if (!resolved) {
            resolved = true;
            try {
                // initialize=false loads the class without running its static initializer until
                // getInstance is invoked.
                Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi",
                    false, ShadowPass.class.getClassLoader());
                // getInstance is static, so it is invoked with a null receiver.
                api = type.getMethod("getInstance").invoke(null);
                rendering = type.getMethod("isRenderingShadowPass");
            } catch (ClassNotFoundException absent) {
                // Iris is not installed.
                rendering = null;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException incompatible) {
                rendering = null;
                SpaPacks.LOGGER.warn("Iris found but its API differs; the cape may move oddly with a shader pack's shadows", incompatible);
            }
        }
        // With no method found, every call answers false without reflection.
        if (rendering == null) {
            return false;
        }
        try {
            // A null or non-Boolean result throws NullPointerException or ClassCastException, both
            // RuntimeExceptions, so they land in the catch below.
            return (Boolean) rendering.invoke(api);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Stop asking after a failed call.
            rendering = null;
            // Logged once, since rendering is now null and later calls return before reaching the
            // call.
            SpaPacks.LOGGER.warn("Iris's shadow pass could not be asked about; the cape may move oddly with a shader pack's shadows", e);
            return false;
        }
    }
}
