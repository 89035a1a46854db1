/*
 * Stand-in for Figura's Permissions: a permission an avatar needs, with its level when the viewer
 * set none (VANILLA_MODEL_EDIT: 1, allowed).
 */
package org.figuramc.figura.permissions;

public final class Permissions {
    public static final Permissions VANILLA_MODEL_EDIT = new Permissions(1);
    public final int defaultLevel;

    private Permissions(int defaultLevel) {this.defaultLevel = defaultLevel;}
}
