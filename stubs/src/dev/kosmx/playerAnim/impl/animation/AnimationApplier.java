/*
 * Stand-in for playerAnimator's AnimationApplier: the animation layer playing on one player. Each
 * part it animates holds a position, rotation and bend (NaN where the layer leaves an axis alone);
 * get3DTransform gives a part's value for one axis set, the model's own value where none is set.
 */
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class AnimationApplier {
    private static final Map<Object, AnimationApplier> PLAYERS = new WeakHashMap<>();
    private final Map<String, float[]> parts = new HashMap<>();

    public static AnimationApplier of(Object player) {
        return PLAYERS.computeIfAbsent(player, p -> new AnimationApplier());
    }

    /** Sets one axis of a part's transform; position in pixels, rotation and bend in radians. */
    public void set(String part, TransformType type, int axis, float value) {
        parts.computeIfAbsent(part + type, k -> {
            float[] v = new float[3];
            Arrays.fill(v, Float.NaN);
            return v;
        })[axis] = value;
    }

    public void stop() {parts.clear();}

    public boolean isActive() {return !parts.isEmpty();}

    public Vec3f get3DTransform(String part, TransformType type, Vec3f value) {
        float[] v = parts.get(part + type);
        if (v == null) return value;
        return new Vec3f(Float.isNaN(v[0]) ? value.getX() : v[0], Float.isNaN(v[1]) ? value.getY() : v[1],
                Float.isNaN(v[2]) ? value.getZ() : v[2]);
    }

    /** The bend's axis and amount; none gives zero bend. */
    public Pair<Float, Float> getBend(String part) {
        Vec3f bend = get3DTransform(part, TransformType.BEND, new Vec3f(0, 0, 0));
        return new Pair<>(bend.getX(), bend.getY());
    }
}
