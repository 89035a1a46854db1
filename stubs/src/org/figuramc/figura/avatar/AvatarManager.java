/*
 * Stand-in for Figura's AvatarManager: the avatars loaded for entities, by UUID.
 */
package org.figuramc.figura.avatar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

public final class AvatarManager {
    private static final Map<UUID, Avatar> LOADED = new HashMap<>();

    private AvatarManager() {}

    public static Avatar getAvatar(Entity entity) {return LOADED.get(entity.getUUID());}

    /** Loads an avatar for the entity, or returns the one it has. */
    public static Avatar load(Entity entity) {return LOADED.computeIfAbsent(entity.getUUID(), id -> new Avatar());}
}
