/*
 * Stand-in for Touch'n Motion's hook: the turns its motion gives each player's parts, added to the
 * pose the model already has (arm and leg parts only when asked for).
 */
package strm.touchnmotion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;

public final class TouchNMotionHook {
    /** Player -> part id -> x, y, z turn in radians */
    private static final Map<UUID, Map<String, float[]>> TURNS = new HashMap<>();

    private TouchNMotionHook() {}

    public static void turn(UUID player, String part, int axis, float radians) {
        TURNS.computeIfAbsent(player, id -> new HashMap<>()).computeIfAbsent(part, p -> new float[3])[axis] = radians;
    }

    public static void clear(UUID player) {TURNS.remove(player);}

    static void applyAll(UUID player, Function<String, ModelPart> parts, boolean arms, boolean legs) {
        TURNS.getOrDefault(player, Map.of()).forEach((id, t) -> {
            ModelPart part = parts.apply(id);
            if (part == null || !arms && id.contains("arm") || !legs && id.contains("leg")) return;
            part.xRot += t[0];
            part.yRot += t[1];
            part.zRot += t[2];
        });
    }
}
