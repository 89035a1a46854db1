/*
 * Stand-in for Touch'n Motion's FootGrounding compat: its recorder, which spa_packs hands each
 * player's legs as the animation left them, before the hook poses them (the stand-in keeps nothing).
 */
package strm.touchnmotion.footgrounding.compat;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;

public final class FootGrounding {
    private FootGrounding() {}

    public static void recordAnimated(UUID player, Function<String, ModelPart> parts) {
    }
}
