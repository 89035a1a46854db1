/*
 * Answers whether a player's Figura avatar hides the vanilla head, by reaching into Figura's
 * classes through reflection and caching the members it finds in static fields. hidesVanillaHead
 * is the only entry point: it runs resolve once, then walks from the avatar to its Lua runtime, to
 * the vanilla-model API and to its HEAD part, and asks that part whether it is visible.
 * editAllowed gates the read on the avatar's vanilla-model edit permission, which resolve looks up
 * in a second tier that can fail on its own.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Reads, through reflection, whether a player's Figura avatar has hidden the vanilla head part.
 * Everything here is one kind of fail-safe: when Figura is absent, or its internals move, there's
 * nothing to read and every answer is false.
 */
final class FiguraCompat {
    /**
     * Computed once when the class loads; when false, no reflection is ever attempted.
     */
    private static final boolean PRESENT = Platform.isModLoaded("figura");

    /**
     * Set before any lookup runs, so resolve runs at most once. After that, a null getAvatar is
     * the only sign that the core lookups failed.
     */
    private static boolean resolved;
    private static Method getAvatar;
    private static Field luaRuntime;
    private static Field vanillaModel;
    private static Field headPart;
    private static Method checkVisible;
    private static Field permissions;
    /**
     * The permission key passed to permissionsGet, read from a public static field of Figura's
     * Permissions class.
     */
    private static Object vanillaModelEdit;
    private static Method permissionsGet;

    private FiguraCompat() {}

    /** True when the player's Figura avatar is allowed to edit the vanilla model and has hidden its head. */
    static boolean hidesVanillaHead(AbstractClientPlayer player) {
        if (!PRESENT) return false;
        resolve();
        // A failed first tier may leave other core members half-set, which is why only this field
        // is checked.
        if (getAvatar == null) return false;
        try {
            // Invoked with a null receiver, which works only because getAvatar is a static method.
            Object avatar = getAvatar.invoke(null, player);
            if (avatar == null) return false;
            if (!editAllowed(avatar)) return false;
            Object runtime = luaRuntime.get(avatar);
            // Each hop may be null, and the chain then short-circuits, so a missing runtime or
            // model ends in the head == null check below.
            Object model = runtime == null ? null : vanillaModel.get(runtime);
            Object head = model == null ? null : headPart.get(model);
            if (head == null) return false;
            // A part that reports itself not visible is a hidden head. A null result fails the
            // unboxing cast with a NullPointerException, which the catch turns into false.
            return !(boolean) checkVisible.invoke(head);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Whether the avatar's vanilla-model edit permission is granted (level 1). When the permission
     * can't be looked up, or the avatar has no permission set, edits count as allowed.
     */
    private static boolean editAllowed(Object avatar) {
        // Null when the permission tier of resolve failed; edits then count as allowed.
        if (permissions == null) return true;
        try {
            Object bag = permissions.get(avatar);
            // A lookup returning Integer 1 allows the edit, 0 or any other level refuses it, and a
            // non-Integer or null result also refuses it, because instanceof fails.
            return bag == null
                    || permissionsGet.invoke(bag, vanillaModelEdit) instanceof Integer level && level.intValue() == 1;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return true;
        }
    }

    private static void resolve() {
        if (resolved) return;
        // Set before the lookups, so an exception still leaves it true and a failed resolve is
        // never retried.
        resolved = true;
        try {
            Class<?> avatar = Class.forName("org.figuramc.figura.avatar.Avatar");
            getAvatar = Class.forName("org.figuramc.figura.avatar.AvatarManager").getMethod("getAvatar", Entity.class);
            luaRuntime = avatar.getDeclaredField("luaRuntime");
            luaRuntime.setAccessible(true);
            // Looked up on the declared type of the luaRuntime field, so the runtime's class name
            // is never spelled out.
            vanillaModel = luaRuntime.getType().getDeclaredField("vanilla_model");
            vanillaModel.setAccessible(true);
            headPart = Class.forName("org.figuramc.figura.lua.api.vanilla_model.VanillaModelAPI").getDeclaredField("HEAD");
            headPart.setAccessible(true);
            checkVisible = Class.forName("org.figuramc.figura.lua.api.vanilla_model.VanillaPart").getMethod("checkVisible");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Any one miss leaves the Figura reads off.
            getAvatar = null;
            return;
        }
        // Second, separate tier: losing the permission lookup below must not cost the visibility read above.
        try {
            Class<?> perms = Class.forName("org.figuramc.figura.permissions.Permissions");
            permissions = Class.forName("org.figuramc.figura.avatar.Avatar").getDeclaredField("permissions");
            permissions.setAccessible(true);
            vanillaModelEdit = perms.getField("VANILLA_MODEL_EDIT").get(null);
            // The get method is found on the permissions field's declared type and takes the
            // Permissions class as its parameter.
            permissionsGet = permissions.getType().getMethod("get", perms);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Only this field is cleared, because editAllowed tests it alone and ignores the other
            // permission members.
            permissions = null;
        }
    }
}
