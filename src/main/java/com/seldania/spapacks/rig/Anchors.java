/*
 * Resolves named attachment points on the player rig to model-space matrices. Each body anchor
 * picks a skinning bone, applies a rest offset measured once from the mesh's vertex bounds on top
 * of that bone's palette matrix, then premultiplies a fixed model transform. Item anchors go
 * through item() instead: the lower-arm palette is re-expressed in model space, shifted to the
 * hand, turned by the caller's rotation about a grip pivot, then given a fixed orientation and
 * scale.
 */
package com.seldania.spapacks.rig;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Named attachment points on the player rig, evaluated in model space.
 */
public final class Anchors {

    /**
     * Order matters: an id's position indexes the rest array, and index 0 is answered with the
     * bare model transform.
     */
    public static final List<String> IDS = List.of("root", "torso_upper", "head",
            "right_hand", "left_hand",
            "right_foot", "left_foot",
            "right_item", "left_item");

    /// Held-item grip and tip points, and the item scale.
    public static final float[] ITEM_GRIP = {-5f / 16, -5f / 16, 0f};
    public static final float[] ITEM_TIP = {15f / 32, 15f / 32, 0f};
    public static final float ITEM_SCALE = 51f / 64;

    /// Pivot (y, z) the held item turns around.
    public static final float GRIP_Y = 0.5350421f;
    public static final float GRIP_Z = -0.04205085f;

    /** The held item's tip, scaled by {@link #ITEM_SCALE}. */
    public static float[] tip() {
        // A new array each call; for x, 15/32 times 51/64 gives about 0.3735.
        return new float[] {ITEM_TIP[0] * ITEM_SCALE, ITEM_TIP[1] * ITEM_SCALE, ITEM_TIP[2] * ITEM_SCALE};
    }

    /** The held item's grip, scaled by {@link #ITEM_SCALE}. */
    public static float[] grip() {
        return new float[] {ITEM_GRIP[0] * ITEM_SCALE, ITEM_GRIP[1] * ITEM_SCALE, ITEM_GRIP[2] * ITEM_SCALE};
    }

    /// Applies the optional offset, then rotates the item around its grip
    /// pivot (mirrored in x for the left hand). Near-identity rotations are
    /// skipped.
    public static Matrix4f holdItem(Matrix4f item, boolean left, Quaternionf rotation, Vector3f translation) {
        // Offsets shorter than 1e-6 count as none. The offset comes before the pivot rotation, so
        // the rotation then acts about the pivot in the already shifted frame.
        if (translation != null && translation.lengthSquared() > 1e-12f) item.translate(translation);
        // |w| near 1 means an angle near zero; taking the absolute value treats q and -q alike, as
        // they are the same rotation.
        if (Math.abs(rotation.w) < 0.99999f) {
            float x = left ? 0.0625f : -0.0625f;
            // Translate to the pivot, rotate, translate back: this turns the item about the pivot
            // instead of the matrix origin, with the pivot's x sign-flipped per hand.
            item.translate(x, GRIP_Y, GRIP_Z).rotate(rotation).translate(-x, -GRIP_Y, -GRIP_Z);
        }
        return item;
    }

    /**
     * JOML appends the scale after the translation, so points are scaled first, with y and z
     * negated, and then lifted by 1.501 in y.
     */
    private static final Matrix4f TO_MODEL = new Matrix4f()
            .translation(0, 1.501f, 0)
            .scale(1.0666667f, -1.0666667f, -1.0666667f);
    private static final Matrix4f FROM_MODEL = TO_MODEL.invert(new Matrix4f());

    private Anchors() {}

    /** A fresh copy of the model transform, for callers that chain their own translates. */
    public static Matrix4f toModel() {
        return new Matrix4f(TO_MODEL);
    }

    /** Model transform of an anchor, without item offsets. */
    public static boolean model(String id, float[][] palettes, Quaternionf[] items, boolean slim, Matrix4f out) {
        return model(id, palettes, items, null, slim, out);
    }

    /** Model transform of an anchor; false for an unknown id. */
    public static boolean model(String id, float[][] palettes, Quaternionf[] items, Vector3f[] locators,
            boolean slim, Matrix4f out) {
        int index = IDS.indexOf(id);
        if (index < 0) return false;
        if (index == 0) {
            out.set(TO_MODEL);
            return true;
        }
        // Item ids skip the rest table, whose item entries stay null; any prefix but left selects
        // hand 0.
        if (id.endsWith("_item")) {
            item(id.startsWith("left") ? 1 : 0, palettes, items, locators, slim, out);
            return true;
        }
        // The rest offset is applied in bone space after the palette matrix, and mulLocal then
        // premultiplies TO_MODEL; slim has no effect on this path.
        float[] r = rest()[index];
        Palette.toMatrix(palettes[SkinnedMesh.ALEX.boneIndex(bone(id))], out)
                .translate(r[0], r[1], r[2])
                .mulLocal(TO_MODEL);
        return true;
    }

    /** The skinning bone driving an anchor. */
    static String bone(String id) {
        return switch (id) {
            case "torso_upper" -> "torso_upper";
            case "head" -> "head";
            case "right_hand", "right_item" -> "right_arm_lower_def";
            case "left_hand", "left_item" -> "left_arm_lower_def";
            case "right_foot" -> "right_leg_lower_def";
            case "left_foot" -> "left_leg_lower_def";
            default -> "body";
        };
    }

    /** Held-item transform for hand 0 (right) or 1 (left), without offsets. */
    public static Matrix4f item(
            int hand, float[][] palettes, Quaternionf[] items, boolean slim, Matrix4f out) {
        return item(hand, palettes, items, null, slim, out);
    }

    /** Held-item transform for hand 0 (right) or 1 (left). */
    public static Matrix4f item(
            int hand,
            float[][] palettes,
            Quaternionf[] items,
            Vector3f[] locators,
            boolean slim,
            Matrix4f out) {
        boolean leftHand = hand == 1;
        // Forms TO_MODEL times palette times FROM_MODEL, so the palette acts on model-space points
        // instead of being premultiplied as in model().
        Palette.toMatrix(palettes[
                SkinnedMesh.ALEX.boneIndex(
                        leftHand ? "left_arm_lower_def" : "right_arm_lower_def")], out)
                .mul(FROM_MODEL)
                .mulLocal(TO_MODEL);
        // Slim arms move the hand half a pixel toward x = 0, e.g. right from -5/16 to -4.5/16.
        float x = (leftHand ? 5f : -5f) / 16;
        // Slim arms are half a pixel narrower.
        if (slim) x += leftHand ? -0.5f / 16 : 0.5f / 16;
        out.translate(x, 2f / 16, 0f);
        holdItem(out, leftHand, items[hand], locators == null ? null : locators[hand]);
        out.rotateX((float) Math.toRadians(-90.0)).rotateY((float) Math.PI)
                .translate((leftHand ? -1f : 1f) / 16, 2f / 16, -5f / 8);
        float yaw = leftHand ? 90f : -90f;
        float wave = leftHand ? -55f : 55f;
        if (leftHand) {
            yaw = -yaw;
            wave = -wave;
        }
        out.translate(0, 4f / 16, 1f / 32);
        out.rotate(new Quaternionf()
                .rotationXYZ(0, (float) Math.toRadians(yaw), (float) Math.toRadians(wave)));
        // Applied last, so the 0.85 shrink does not scale the earlier offsets.
        return out.scale(0.85f);
    }

    /// Per-anchor rest offsets in bone space, computed once from the mesh.

    private static float[][] rest;

    /**
     * Synchronized so first calls build the table once; the array is published only when filled,
     * and its root and item entries stay null.
     */
    private static synchronized float[][] rest() {
        if (rest == null) {
            float[][] r = new float[IDS.size()][];
            SkinnedMesh mesh = SkinnedMesh.ALEX;
            for (int i = 1; i < IDS.size(); i++) { // 0 is the identity root
                String id = IDS.get(i);
                if (id.endsWith("_item")) continue;
                int bone = mesh.boneIndex(bone(id));
                // Bounds of the vertices weighted at least 0.5 to this bone;
                // hands and feet take the bottom of the box, others its centre.
                boolean bottom = id.endsWith("_hand") || id.endsWith("_foot");
                float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
                float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                for (SkinnedMesh.Vertex v : mesh.vertices()) {
                    int k = -1;
                    for (int j = 0; j < v.bones().length; j++)
                        if (v.bones()[j] == bone && v.weights()[j] >= 0.5f) k = j;
                    if (k < 0) continue;
                    for (int j = 0; j < 3; j++) {
                        lo[j] = Math.min(lo[j], v.p()[j]);
                        hi[j] = Math.max(hi[j], v.p()[j]);
                    }
                }
                // No qualifying vertex leaves lo above hi and gives a zero offset. A hand whose
                // vertices span y -12 to -8 gets anchor y -12; a head with that span would get
                // -10.
                r[i] = lo[0] > hi[0] ? new float[3] : new float[] {
                    (lo[0] + hi[0]) / 2,
                    bottom ? lo[1] : (lo[1] + hi[1]) / 2,
                    (lo[2] + hi[2]) / 2};
            }
            rest = r;
        }
        return rest;
    }
}
