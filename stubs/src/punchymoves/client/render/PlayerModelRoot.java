/*
 * Stand-in for Punchy Moves' player model root: one root part per player model, which Punchy's
 * engine moves to move the model as a whole.
 */
package punchymoves.client.render;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class PlayerModelRoot {
    private static final Map<PlayerModel<?>, ModelPart> ROOTS = new WeakHashMap<>();

    private PlayerModelRoot() {}

    public static ModelPart root(PlayerModel<?> model) {
        return ROOTS.computeIfAbsent(model, m -> new ModelPart(List.of(), Map.of()));
    }
}
