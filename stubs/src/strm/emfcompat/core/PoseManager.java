/*
 * Stand-in for EMF Compat Core's PoseManager: the poses Touch'n Motion last gave each player's
 * EMF model parts, saved by player UUID.
 */
package strm.emfcompat.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PoseManager {
    private static final Map<UUID, SavedPoses> SAVED = new HashMap<>();

    private PoseManager() {}

    public static SavedPoses getSavedPoses(UUID player) {return SAVED.get(player);}

    /** Saves one part's pose for a player; null drops the part. */
    public static void save(UUID player, String part, PoseSnapshot pose) {
        SavedPoses poses = SAVED.computeIfAbsent(player, id -> new SavedPoses());
        if (pose == null) poses.parts().remove(part); else poses.parts().put(part, pose);
        if (poses.parts().isEmpty()) SAVED.remove(player);
    }
}
