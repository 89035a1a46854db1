/*
 * Writes the bent player's geometry into a vertex consumer. draw pushes a pose, moves into model
 * space and emits the torso surface first. It then emits the remaining triangles, either through
 * the surface's mapping callback or straight from the skinned positions, and pops the pose in a
 * finally block so the stack stays balanced even if emission throws. Every triangle goes out as
 * four vertices by repeating its last corner. Triangles are skipped when their part is hidden, or
 * when they belong to part 1 while a torso surface exists, so the body is not drawn twice.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.platform.Vertices;
import com.seldania.spapacks.rig.RigSurface;
import com.seldania.spapacks.rig.SkinnedMesh;
import com.seldania.spapacks.rig.TorsoSurface;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Draws the bent player from a {@link SkinnedMesh} and its animated {@link RigSurface}.
 */
final class AlexRenderer {
    private AlexRenderer() {}

    /**
     * Moves into model space: origin raised by 1.501 and axes scaled to (x, -y, -z) by 16/15.
     */
    static void enterModelSpace(PoseStack matrices) {
        // The scale is applied to points before this translation. For example, model point (0, 1,
        // 0) scales to (0, -1.0667, 0), then moves up to (0, 0.434, 0).
        matrices.translate(0.0, 1.501, 0.0);
        matrices.scale(16 / 15f, -16 / 15f, -16 / 15f);
    }

    /**
     * Assumes parts covers every index partIndex can return, including index 1. It also assumes
     * faceNormals holds three floats per face and surface.uv holds three corners per triangle
     * index.
     */
    static void draw(SkinnedMesh mesh, RigSurface surface, ModelPart[] parts,
                        PoseStack matrices, VertexConsumer vertices, int light, int overlay, int color) {
        matrices.pushPose();
        try {
            enterModelSpace(matrices);
            // The pose entry is taken once, after the model-space move, and shared by every vertex
            // written in this call.
            PoseStack.Pose entry = matrices.last();
            // The torso is emitted before the other triangles, so its vertices come first in the
            // consumer.
            drawTorso(mesh, surface, parts, vertices, entry, light, overlay, color);
            if (surface.mapping != null) {
                // On this path each corner array carries x, y, z followed by u, v at indices 3 and
                // 4, as emit reads them. No degenerate-triangle test is made here.
                surface.mapping.emit((triangleIndex, a, b, c) -> {
                    SkinnedMesh.Triangle tri = mesh.triangles()[triangleIndex];
                    // A triangle's part is decided by its first vertex alone.
                    int part = surface.partIndex(tri.v()[0]);
                    if (!parts[part].visible || part == 1 && surface.torso != null) return;
                    int f = tri.face() * 3;
                    float nx = surface.faceNormals[f];
                    float ny = surface.faceNormals[f + 1];
                    float nz = surface.faceNormals[f + 2];
                    emit(vertices, entry, a, light, overlay, color, nx, ny, nz);
                    emit(vertices, entry, b, light, overlay, color, nx, ny, nz);
                    emit(vertices, entry, c, light, overlay, color, nx, ny, nz);
                    // The third corner is sent twice to turn the triangle into a quad.
                    emit(vertices, entry, c, light, overlay, color, nx, ny, nz);
                });
            } else {
                // Positions are flat x, y, z triples, so vertex n starts at n * 3.
                float[] p = surface.positions;
                for (int i = 0; i < mesh.triangles().length; i++) {
                    SkinnedMesh.Triangle tri = mesh.triangles()[i];
                    int part = surface.partIndex(tri.v()[0]);
                    if (!parts[part].visible) continue;
                    if (part == 1 && surface.torso != null) continue; // the torso surface draws this part

                    int a = tri.v()[0] * 3;
                    int b = tri.v()[1] * 3;
                    int c = tri.v()[2] * 3;
                    float ux = p[b] - p[a], uy = p[b + 1] - p[a + 1], uz = p[b + 2] - p[a + 2];
                    float vx = p[c] - p[a], vy = p[c + 1] - p[a + 1], vz = p[c + 2] - p[a + 2];
                    // Skip degenerate triangles.
                    float cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
                    // The cross product's length is twice the triangle's area. Collinear corners
                    // such as (0,0,0), (1,0,0), (2,0,0) give 0 and are dropped.
                    if ((float) Math.sqrt(cx * cx + cy * cy + cz * cz) < 1e-10F) continue;
                    // Normals are per face, so all four vertices share one normal and the triangle
                    // is shaded flat.
                    int f = tri.face() * 3;
                    float nx = surface.faceNormals[f];
                    float ny = surface.faceNormals[f + 1];
                    float nz = surface.faceNormals[f + 2];

                    // Emit the triangle as a quad by repeating its last corner.
                    for (int j = 0; j < 4; j++) {
                        // j runs 0, 1, 2, 3, giving corners 0, 1, 2, 2.
                        int corner = Math.min(j, 2);
                        int v = tri.v()[corner] * 3;
                        // UVs are indexed by triangle and corner, not by vertex, so a shared
                        // vertex can have different UVs in different triangles.
                        float[] uv = surface.uv[i][corner];
                        Vertices.put(vertices, entry, p[v], p[v + 1], p[v + 2],
                                color, uv[0], uv[1], overlay, light, nx, ny, nz);
                    }
                }
            }
        } finally {
            matrices.popPose();
        }
    }

    private static void emit(VertexConsumer vertices, PoseStack.Pose entry, float[] p,
                             int light, int overlay, int color, float nx, float ny, float nz) {
        Vertices.put(vertices, entry, p[0], p[1], p[2], color, p[3], p[4], overlay, light, nx, ny, nz);
    }

    // Draws the torso surface's quads when it exists and the body part is visible.
    private static void drawTorso(SkinnedMesh mesh, RigSurface surface, ModelPart[] parts,
                                  VertexConsumer vertices, PoseStack.Pose entry,
                                  int light, int overlay, int color) {
        TorsoSurface torso = surface.torso;
        // When a torso exists but the body part is hidden, nothing is drawn for part 1, because
        // the main loop also skips part 1 whenever a torso exists.
        if (torso == null || !parts[1].visible) return;
        // Each quad lists vertex indices. Positions and normals are flat triples read at v * 3,
        // while uv is indexed per vertex.
        for (int[] quad : torso.quads) {
            for (int v : quad) {
                int k = v * 3;
                Vertices.put(vertices, entry,
                        torso.positions[k], torso.positions[k + 1], torso.positions[k + 2],
                        color, torso.uv[v][0], torso.uv[v][1], overlay, light,
                        torso.normals[k], torso.normals[k + 1], torso.normals[k + 2]);
            }
        }
    }
}
