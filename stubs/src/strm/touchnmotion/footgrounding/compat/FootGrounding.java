/*
 * Stand-in for Touch'n Motion's FootGrounding compat: it records each player's legs as the
 * animation left them, before the hook poses them, to ground the feet from.
 */
package strm.touchnmotion.footgrounding.compat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;

public final class FootGrounding {
    private static final Map<UUID, float[]> ANIMATED = new HashMap<>();

    private FootGrounding() {}

    public static void recordAnimated(UUID player, Function<String, ModelPart> parts) {
        ModelPart right = parts.apply("right_leg"), left = parts.apply("left_leg");
        ANIMATED.put(player, new float[] {right.xRot, right.y, left.xRot, left.y});
    }
}
