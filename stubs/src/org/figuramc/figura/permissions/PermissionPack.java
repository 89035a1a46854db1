/*
 * Stand-in for Figura's PermissionPack: the levels the viewer set for one avatar's permissions.
 */
package org.figuramc.figura.permissions;

import java.util.HashMap;
import java.util.Map;

public final class PermissionPack {
    private final Map<Permissions, Integer> levels = new HashMap<>();

    public void set(Permissions permission, int level) {levels.put(permission, level);}

    public int get(Permissions permission) {return levels.getOrDefault(permission, permission.defaultLevel);}
}
