/*
 * Stand-in for Figura's Avatar: a player's avatar, with the Lua runtime its script runs in and the
 * permissions the viewer grants it.
 */
package org.figuramc.figura.avatar;

import org.figuramc.figura.lua.FiguraLuaRuntime;
import org.figuramc.figura.permissions.PermissionPack;

public final class Avatar {
    public final FiguraLuaRuntime luaRuntime = new FiguraLuaRuntime();
    public final PermissionPack permissions = new PermissionPack();
}
