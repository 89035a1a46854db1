/*
 * Wraps VertexConsumer and ModelPart calls in static methods for the shared rendering code. The
 * two put overloads write a whole vertex in one call, either from raw coordinates or through a
 * PoseStack.Pose. Calling begin, then color, uv, overlay, light and normal, writes one vertex an
 * attribute at a time, with end marking the close. Sink gives custom consumers an overridable end
 * hook of their own.
 */
package com.seldania.spapacks.platform;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Static helpers that write vertices into a VertexConsumer, so the shared
 * code makes these calls in one place.
 */
public final class Vertices {
    private Vertices() {}

    /** one vertex in a single call */
    public static void put(VertexConsumer c, float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        // This overload writes the coordinates and the normal as given, so the caller must have
        // transformed them already.
        c.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
    }

    /** one vertex with its position and normal run through a pose */
    public static void put(VertexConsumer c, PoseStack.Pose pose, float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        // pose.pose() applies the position matrix to x, y and z, and setNormal(pose, ...) applies
        // the pose's normal matrix to the normal, so model-space values go in. The attributes
        // follow the builder's order: color, uv, overlay, light, then normal.
        c.addVertex(pose.pose(), x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
    }

    /** a model part into a consumer, tinted by a packed color */
    public static void render(ModelPart part, PoseStack matrices, VertexConsumer c, int light, int overlay, int color) {
        part.render(matrices, c, light, overlay, color);
    }

    /** a color as packed ARGB from float channels */
    public static int argb(float red, float green, float blue, float alpha) {
        // Each channel is scaled to 0..255 and rounded, with alpha in the top byte. For example,
        // argb(1, 0.5f, 0, 1) gives 255<<24 | 128<<16 = 0xFF800000, since 0.5 * 255 = 127.5 rounds
        // to 128. Each channel must lie in 0..1 to stay in its own byte.
        return (Math.round(alpha * 255) << 24) | (Math.round(red * 255) << 16) | (Math.round(green * 255) << 8) | Math.round(blue * 255);
    }

    /**
     * Transforms a normal by the pose's normal matrix into {@code out}.
     */
    public static org.joml.Vector3f transformNormal(PoseStack.Pose pose, float x, float y, float z, org.joml.Vector3f out) {
        // The transformed normal is written into out, which the caller supplies and may reuse
        // across calls.
        return pose.transformNormal(x, y, z, out);
    }
    /** @see #transformNormal(PoseStack.Pose, float, float, float, org.joml.Vector3f) */
    public static org.joml.Vector3f transformNormal(PoseStack.Pose pose, org.joml.Vector3f normal, org.joml.Vector3f out) {
        return transformNormal(pose, normal.x, normal.y, normal.z, out);
    }

    /** a vertex one attribute per call, opened by begin() and closed by end() */
    public static void begin(VertexConsumer c, float x, float y, float z) {c.addVertex(x, y, z);}
    public static void color(VertexConsumer c, int red, int green, int blue, int alpha) {c.setColor(red, green, blue, alpha);}
    public static void uv(VertexConsumer c, float u, float v) {c.setUv(u, v);}
    /**
     * setUv1 carries the overlay coordinates and setUv2 the light coordinates, which is why
     * overlay and light map to them.
     */
    public static void overlay(VertexConsumer c, int u, int v) {c.setUv1(u, v);}
    public static void light(VertexConsumer c, int u, int v) {c.setUv2(u, v);}
    public static void normal(VertexConsumer c, float x, float y, float z) {c.setNormal(x, y, z);}
    /** does nothing here */
    public static void end(VertexConsumer c) {}

    /**
     * A vertex consumer with an end hook that does nothing by default.
     */
    public abstract static class Sink implements VertexConsumer {
        /**
         * Subclasses may override this hook. Being protected, it is reachable only from subclasses
         * and this package.
         */
        protected void end() {}
    }
}
