/*
 * Stand-in for Figura's vanilla_model API: the vanilla parts a script may show or hide.
 */
package org.figuramc.figura.lua.api.vanilla_model;

public final class VanillaModelAPI {
    public final VanillaPart HEAD = new VanillaPart();
}
