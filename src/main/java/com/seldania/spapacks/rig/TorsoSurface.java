/*
 * Builds a subdivided torso skin from part 1 of a skinned mesh and re-poses it on demand. The
 * constructor pairs the two triangles that share each face id into a quad and splits it into a
 * grid of roughly half-pixel cells. For every grid vertex it stores the rest point, the
 * offset-expanded rest point, the UV and three height-band bone weights. sample then skins the
 * expanded points with the torso, torso_mid and torso_upper matrices into positions and rebuilds
 * normals, so positions and normals hold zeros until sample has run once.
 */
package com.seldania.spapacks.rig;

import com.seldania.spapacks.util.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class TorsoSurface {
    public final float[] rest;
    public final float[] expandedRest;
    public final float[] positions;
    public final float[] normals;
    public final float[][] uv;
    public final float[][] weights;
    public final int[][] quads;
    /**
     * Matrix indices of torso, torso_mid and torso_upper, in the same order as the three weight
     * columns.
     */
    private final int[] bones = new int[3];
    /**
     * Per grid vertex, the id of the group of vertices that share one rounded rest point and one
     * facing key; sample averages normals per group, which smooths seams between neighbouring
     * quads.
     */
    private final int[] normalGroups;
    private final float[] groupNormals;
    /**
     * Lowest rest Y of part 1; together with height it maps each vertex height onto the 0..12
     * scale used by bands.
     */
    private final float bottom;
    private final float height;

    TorsoSurface(SkinnedMesh mesh, RigSurface surface, float[] offsets) {
        bones[0] = mesh.boneIndex("torso");
        bones[1] = mesh.boneIndex("torso_mid");
        bones[2] = mesh.boneIndex("torso_upper");
        int[] starts = mesh.partStarts();
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        // Vertices from starts[1] up to starts[2] are taken as part 1, and only their rest Y sets
        // the band range.
        for (int v = starts[1]; v < starts[2]; v++) {
            min = Math.min(min, surface.rest[v * 3 + 1]);
            max = Math.max(max, surface.rest[v * 3 + 1]);
        }
        bottom = min;
        height = max - min;

        ArrayList<float[]> positionsOut = new ArrayList<>();
        ArrayList<float[]> expandedOut = new ArrayList<>();
        ArrayList<float[]> uvOut = new ArrayList<>();
        ArrayList<int[]> quadsOut = new ArrayList<>();
        ArrayList<Integer> groupsOut = new ArrayList<>();
        HashMap<String, Integer> groupIds = new HashMap<>();
        HashSet<Integer> faces = new HashSet<>();
        float pixel = 3f / 51.2f;
        for (int t = 0; t < mesh.triangles().length; t++) {
            SkinnedMesh.Triangle tri = mesh.triangles()[t];
            // Skips triangles outside part 1 and the later triangle of any face already handled,
            // so each face id yields exactly one quad.
            if (surface.partIndex(tri.v()[0]) != 1 || !faces.add(tri.face())) {
                continue;
            }
            HashMap<Integer, float[]> source = new HashMap<>();
            for (int k = 0; k < 3; k++) {
                source.put(tri.v()[k], surface.uv[t][k]);
            }
            int fourth = -1;
            // The partner is the next triangle with the same face id; its one vertex not in tri
            // becomes the fourth corner, and its UVs overwrite those of the shared corners.
            for (int q = t + 1; q < mesh.triangles().length; q++) {
                if (mesh.triangles()[q].face() == tri.face()) {
                    SkinnedMesh.Triangle partner = mesh.triangles()[q];
                    for (int k = 0; k < 3; k++) {
                        int v = partner.v()[k];
                        if (!source.containsKey(v)) {
                            fourth = v;
                        }
                        source.put(v, surface.uv[q][k]);
                    }
                    break;
                }
            }
            if (fourth < 0) {
                throw new IllegalArgumentException("Torso quad missing fourth corner");
            }
            // Corners are taken to run around the quad in tri's order and then the fourth, so
            // corner 0 maps to grid (0,0), corner 1 to (1,0), corner 2 to (1,1) and corner 3 to
            // (0,1).
            int[] corners = {tri.v()[0], tri.v()[1], tri.v()[2], fourth};
            float[] o = point(surface.rest, corners[0]);
            float[] edgeU = sub(point(surface.rest, corners[1]), o);
            float[] edgeV = sub(point(surface.rest, corners[3]), o);
            float[] normal = cross(edgeU, edgeV);
            // The largest component of the edge cross product picks the facing axis and sign; for
            // example, a normal of (0.1, -0.9, 0.2) gives the key 1:-1.
            int axis = 0;
            for (int k = 1; k < 3; k++) {
                if (Math.abs(normal[k]) > Math.abs(normal[axis])) {
                    axis = k;
                }
            }
            String face = axis + ":" + (normal[axis] > 0f ? 1 : -1);
            // Cells per edge; for example, an edge 0.1171875 long with a cell size of 0.029296875
            // gives 4 cells, so 5 vertices along it.
            int su = segments(edgeU, pixel);
            int sv = segments(edgeV, pixel);
            int base = positionsOut.size();
            for (int j = 0; j <= sv; j++) {
                for (int i = 0; i <= su; i++) {
                    float a = i / (float) su;
                    float b = j / (float) sv;
                    float[] p = new float[3];
                    float[] q = new float[3];
                    float[] uv = new float[2];
                    // Bilinear weights for corners 0..3; at a=1, b=0 only corner 1 counts, so the
                    // grid's border matches the quad's edges exactly.
                    float[] w = {(1f - a) * (1f - b), a * (1f - b), a * b, (1f - a) * b};
                    for (int k = 0; k < 4; k++) {
                        int v = corners[k] * 3;
                        for (int d = 0; d < 3; d++) {
                            p[d] += surface.rest[v + d] * w[k];
                            // The expanded point blends the corners' offsets with the same
                            // weights, so the offset changes smoothly across the face.
                            q[d] += (surface.rest[v + d] + offsets[v + d]) * w[k];
                        }
                        for (int c = 0; c < 2; c++) {
                            uv[c] += source.get(corners[k])[c] * w[k];
                        }
                    }
                    // Rounding to millionths lets coincident vertices from adjacent quads with the
                    // same facing key share one group despite float noise, while differing facing
                    // keys keep hard edges.
                    String key = face + ":" + Math.round(p[0] * 1e6f) + ":"
                            + Math.round(p[1] * 1e6f) + ":" + Math.round(p[2] * 1e6f);
                    groupsOut.add(groupIds.computeIfAbsent(key, ignored -> groupIds.size()));
                    positionsOut.add(p);
                    expandedOut.add(q);
                    uvOut.add(uv);
                }
            }
            for (int j = 0; j < sv; j++) {
                for (int i = 0; i < su; i++) {
                    // Cell (i,j) starts at vertex a in rows of su+1; the index order follows the
                    // corner order, so the first and third entries lie on one diagonal and the
                    // second and fourth on the other.
                    int a = base + j * (su + 1) + i;
                    quadsOut.add(new int[]{a, a + 1, a + su + 2, a + su + 1});
                }
            }
        }
        rest = flatten(positionsOut);
        expandedRest = flatten(expandedOut);
        positions = new float[rest.length];
        normals = new float[rest.length];
        uv = uvOut.toArray(float[][]::new);
        quads = quadsOut.toArray(int[][]::new);
        normalGroups = groupsOut.stream().mapToInt(Integer::intValue).toArray();
        groupNormals = new float[groupIds.size() * 3];
        weights = new float[positionsOut.size()][3];
        for (int v = 0; v < weights.length; v++) {
            // The rest height becomes a 0..12 scale; for example, a vertex at the middle of the
            // span gives 6.
            bands((rest[v * 3 + 1] - bottom) / height * 12f, weights[v]);
        }
    }

    /**
     * Divides the edge length by half of pixel and rounds, never giving fewer than one cell.
     */
    private static int segments(float[] axis, float pixel) {
        float cell = pixel * 0.5f;
        return Math.max(1, Math.round((float) Math.sqrt(
                axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]) / cell));
    }

    /**
     * Splits a height on the 0..12 scale into torso, torso_mid and torso_upper weights that always
     * sum to 1. Only torso counts at 2 or below, and only torso_upper at 10 or above. Between them
     * are two 4-unit blends that meet at 6; for example, 8 selects segment 1 with a smoothstep
     * argument of (8-6)/4 = 0.5.
     */
    public static void bands(float yPixel, float[] output) {
        output[0] = output[1] = output[2] = 0f;
        if (yPixel <= 2f) output[0] = 1f;
        else if (yPixel >= 10f) output[2] = 1f;
        else {
            int segment = yPixel < 6f ? 0 : 1;
            int base = segment == 0 ? 2 : 6;
            float mix = MathUtil.smoothstep((yPixel - base) / 4f);
            output[segment] = 1f - mix;
            output[segment + 1] = mix;
        }
    }

    /**
     * Blends each expanded rest point through the three weighted bone transforms, reading each
     * matrix as three rows of four, so element c*4+3 is the translation, and then builds normals
     * from the new positions. matrices must have an entry at every index held in bones.
     */
    void sample(float[][] matrices) {
        for (int v = 0; v < weights.length; v++) {
            int o = v * 3;
            float x = expandedRest[o];
            float y = expandedRest[o + 1];
            float z = expandedRest[o + 2];
            for (int c = 0; c < 3; c++) {
                float sum = 0f;
                for (int b = 0; b < 3; b++) {
                    float[] m = matrices[bones[b]];
                    int r = c * 4;
                    sum += weights[v][b] * (m[r] * x + m[r + 1] * y + m[r + 2] * z + m[r + 3]);
                }
                positions[o + c] = sum;
            }
        }
        // The group sums are cleared on each call because the quad loop only adds to them.
        Arrays.fill(groupNormals, 0f);
        for (int[] quad : quads) {
            int a = quad[0] * 3;
            int b = quad[1] * 3;
            int c = quad[2] * 3;
            int d = quad[3] * 3;
            // Crossing the two diagonals gives a vector whose length grows with the cell's area,
            // so larger cells weigh more in the group sum.
            float ux = positions[c] - positions[a];
            float uy = positions[c + 1] - positions[a + 1];
            float uz = positions[c + 2] - positions[a + 2];
            float vx = positions[d] - positions[b];
            float vy = positions[d + 1] - positions[b + 1];
            float vz = positions[d + 2] - positions[b + 2];
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            // Accumulate the diagonal cross product into each corner's shared normal group.
            for (int vertex : quad) {
                int g = normalGroups[vertex] * 3;
                groupNormals[g] += nx;
                groupNormals[g + 1] += ny;
                groupNormals[g + 2] += nz;
            }
        }
        for (int v = 0; v < normalGroups.length; v++) {
            int g = normalGroups[v] * 3;
            float x = groupNormals[g];
            float y = groupNormals[g + 1];
            float z = groupNormals[g + 2];
            // A group whose contributions cancel or vanish keeps a zero normal instead of dividing
            // by zero.
            float scale = (float) Math.sqrt(x * x + y * y + z * z);
            if (scale < 1e-10f) scale = 1f;
            normals[v * 3] = x / scale;
            normals[v * 3 + 1] = y / scale;
            normals[v * 3 + 2] = z / scale;
        }
    }

    private static float[] point(float[] values, int vertex) {
        return new float[]{values[vertex * 3], values[vertex * 3 + 1], values[vertex * 3 + 2]};
    }

    private static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]
        };
    }

    /**
     * Packs xyz triples into one flat array, three floats per entry.
     */
    private static float[] flatten(List<float[]> values) {
        float[] result = new float[values.size() * 3];
        for (int i = 0; i < values.size(); i++) System.arraycopy(values.get(i), 0, result, i * 3, 3);
        return result;
    }
}
