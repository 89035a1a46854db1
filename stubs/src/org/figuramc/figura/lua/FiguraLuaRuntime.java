/*
 * Stand-in for Figura's Lua runtime: the globals an avatar script reaches, here vanilla_model.
 */
package org.figuramc.figura.lua;

import org.figuramc.figura.lua.api.vanilla_model.VanillaModelAPI;

public final class FiguraLuaRuntime {
    public final VanillaModelAPI vanilla_model = new VanillaModelAPI();
}
