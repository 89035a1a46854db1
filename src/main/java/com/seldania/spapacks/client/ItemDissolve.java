/*
 * Wraps an item draw so that its geometry appears progressively. draw() installs one shared
 * instance as the buffer source, and the callback's vertices land in one Collector per RenderType.
 * flush() then fits a hand-space frame over all of them and re-emits each quad as a grid of cells,
 * keeping only the cells whose threshold lies behind the reveal front. Cells on the front also
 * feed a second Collector, whose quads are drawn afterwards on the lightning layer. All per-draw
 * state lives in fields of the singleton, so a draw() made while another is running bypasses the
 * effect, and Collectors return to a pool after every draw.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.platform.Vertices;
import com.seldania.spapacks.util.MathUtil;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/// Buffer source that records an item's vertices and re-emits them as a
/// dissolving reveal. Quads are mapped onto a (u, v) frame fitted in hand
/// space, subdivided into cells, and each cell is kept or dropped by a
/// threshold mixing `u` with blocky noise. Cells near the moving front are
/// drawn fully lit and get a glow quad on top.
public final class ItemDissolve implements MultiBufferSource {
    /// `(windup, duration)`; reveal reaches 1 at windup + duration.
    private static final Map<String, double[]> TIMING = Map.of(
        "draw_weapon", new double[] {0.30D, 0.80D},
        "draw_item", new double[] {0.48D, 0.80D});

    /**
     * Timing for any clip name not in TIMING; with it, reveal stays 0 until 0.28 and reaches 1 at
     * 1.08.
     */
    private static final double[] DEFAULT_TIMING = {0.28D, 0.80D};

    /// Noise cells per unit of the mapped frame; also the screen-span cell
    /// density used when subdividing quads.
    private static final int GRID = 16;

    /// Weight of the noise in the dissolve threshold.
    private static final float NOISE = 0.30F;

    /// Width of the glowing band behind the front, in threshold units.
    private static final float EDGE = 0.08F;

    /**
     * Colour channels of the glow quads; flush packs them with an alpha scaled by the fade factor.
     */
    private static final int GLOW_R = 170;
    private static final int GLOW_G = 245;
    private static final int GLOW_B = 255;
    private static final int GLOW_ALPHA = 210;

    /// Glow quads are offset along the item's normal so they do not share its
    /// depth.
    private static final float GLOW_LIFT = 0.002F;

    /**
     * Packed light written on edge cells and glow quads in place of the recorded light; also the
     * default light of a vertex built through the chained setters.
     */
    private static final int FULL_LIGHT = 0xF000F0;

    /// Upper bound on subdivisions along one quad edge.
    private static final int MAX_CELLS = 32;

    /**
     * The only instance; draw() reuses it for every call, so its fields hold the state of one draw
     * at a time.
     */
    private static final ItemDissolve INSTANCE = new ItemDissolve();

    /**
     * Active collectors keyed by layer identity; getBuffer fills this during a draw, and it is
     * emptied into pool when the draw ends.
     */
    private final Map<RenderType, Collector> layers = new IdentityHashMap<>();
    /**
     * Collectors from earlier draws, reused so that their grown arrays are kept instead of
     * reallocated.
     */
    private final List<Collector> pool = new ArrayList<>();
    /**
     * Glow quad corners gathered across all layers during flush; only their positions and normals
     * are read back.
     */
    private final Collector glowCells = new Collector();

    /// world -> hand-local inverse for the current draw.
    private final Matrix4f toHand = new Matrix4f();

    /**
     * Progress of the current draw; it places the front, limits the edge band and gates the
     * pass-through of non-quad layers.
     */
    private float reveal;
    /**
     * Set for the length of a draw so that a nested draw() writes straight to its target instead
     * of overwriting this draw's state.
     */
    private boolean active;

    /**
     * Frame fitted by mapping(): a hand-local point p maps to u = (p - origin)·axisU and v = (p -
     * origin)·axisV, each about 0..1 across the recorded vertices.
     */
    private final Vector3f origin = new Vector3f();
    private final Vector3f axisU = new Vector3f();
    private final Vector3f axisV = new Vector3f();
    /**
     * Reused output of hand-local transforms; mapU and mapV overwrite it, so its value holds only
     * right after the call that set it.
     */
    private final Vector3f scratch = new Vector3f();

    private ItemDissolve() {
    }

    /// Reveal progress of `clip` at time `since`, clamped to [0, 1].
    static float reveal(String clip, double since) {
        // Example: draw_weapon at since 0.7 gives (0.7 - 0.30) / 0.80 = 0.5; before 0.30 the ratio
        // is negative and clamps to 0.
        double[] timing = TIMING.getOrDefault(clip, DEFAULT_TIMING);
        return MathUtil.clamp01((float) ((since - timing[0]) / timing[1]));
    }

    /**
     * Runs draw against the dissolve buffer, then replays the recorded geometry into target; the
     * inverse of hand takes recorded positions into the hand frame.
     */
    public static void draw(MultiBufferSource target, Matrix4fc hand, float reveal, Consumer<MultiBufferSource> draw) {
        var dissolve = INSTANCE;
        if (dissolve.active) {
            draw.accept(target); // nested call: draw straight through
            return;
        }
        dissolve.active = true;
        // The inverse is taken once here and reused for every vertex mapped during flush.
        dissolve.toHand.set(hand).invert();
        dissolve.reveal = reveal;
        try {
            draw.accept(dissolve);
            // Flush runs only when the callback returns normally; if it throws, nothing recorded
            // reaches target.
            dissolve.flush(target::getBuffer);
        } finally {
            // Runs even on failure, returning every collector to the pool and clearing active, so
            // the next draw starts from an empty layer map.
            dissolve.pool.addAll(dissolve.layers.values());
            dissolve.layers.clear();
            dissolve.active = false;
        }
    }

    @Override
    public VertexConsumer getBuffer(RenderType layer) {
        // The first request for a layer takes the most recently pooled collector, or a new one,
        // and resets it. Later requests in the same draw get that same collector, so vertices
        // accumulate per layer.
        return layers.computeIfAbsent(layer, type -> {
            var collector = pool.isEmpty() ? new Collector() : pool.remove(pool.size() - 1);
            collector.reset();
            return collector;
        });
    }

    /**
     * Only layers drawn as quads are split into cells; any other layer can only be passed through
     * whole.
     */
    private static boolean quads(RenderType layer) {
        return layer.mode() == VertexFormat.Mode.QUADS;
    }

    /// Re-emits the recorded vertices through the real consumers. Layers that
    /// are not whole quads are passed through unchanged once reveal reaches
    /// one half.
    private void flush(Function<RenderType, VertexConsumer> target) {
        // Commits the vertex each collector may still be building through the chained setters, so
        // counts include it.
        for (var collector : layers.values()) collector.finish();
        // With no recorded vertices, or with all of them at the hand origin, nothing is written to
        // target.
        if (!mapping()) return;

        // A cell's threshold tops out at 0.70 + 0.30 = 1.0. The front therefore passes every cell
        // once reveal exceeds 1 / 1.23, about 0.81, and the item is then drawn whole.
        float front = reveal * 1.23F;
        // The argument of smoothstep01 runs from 0 at reveal 0.75 to 1 at reveal 1, so the glow
        // fades over that last quarter.
        float glow = 1.0F - MathUtil.smoothstep01((reveal - 0.75F) / 0.25F);

        glowCells.reset();
        for (var entry : layers.entrySet()) {
            var c = entry.getValue();
            if (c.count == 0) continue;
            var out = target.apply(entry.getKey());
            // A quad layer whose vertex count is not a multiple of four is treated like a non-quad
            // layer, since quads are read four vertices at a time.
            if (quads(entry.getKey()) && c.count % 4 == 0) {
                // Mask for the layer's texture; it sizes cells by texel count and keeps glow off
                // texels that are not solid.
                var mask = TextureMasks.of(entry.getKey());
                for (int q = 0; q < c.count; q += 4) quad(c, q, out, front, glowCells, mask);
            } else if (reveal >= 0.5F) {
                c.emitAll(out);
            }
        }

        // Glow vertices were queued four per edge cell, in the same corner order as the cells, so
        // emitting them in sequence yields one quad per cell.
        if (glowCells.count > 0 && glow > 0.0F) {
            var out = target.apply(RenderType.lightning());
            // Example: at glow 0.5 the alpha is round(210 × 0.5) = 105; the colour stored with the
            // queued vertices is ignored in favour of this one.
            int alpha = Math.round(GLOW_ALPHA * glow);
            for (int i = 0; i < glowCells.count; i++) {
                float x = glowCells.position[i * 3];
                float y = glowCells.position[i * 3 + 1];
                float z = glowCells.position[i * 3 + 2];
                Vertices.put(out, x, y, z, (alpha << 24) | (GLOW_R << 16) | (GLOW_G << 8) | GLOW_B,
                    0.0F, 0.0F, 0, FULL_LIGHT,
                    glowCells.normal[i * 3], glowCells.normal[i * 3 + 1], glowCells.normal[i * 3 + 2]);
            }
        }
    }

    /// Fits the (u, v) frame to the hand-local vertex cloud. `u` runs toward
    /// the vertex farthest from the hand origin; `v` along whichever base axis,
    /// made perpendicular to `u`, has the widest spread. Both are scaled to
    /// span 0..1 over the cloud.
    private boolean mapping() {
        // The vertex farthest from the hand origin, found by squared length; its direction becomes
        // u.
        var vertex = new Vector3f();
        float distance = -1.0F;

        int vertices = 0;
        for (var c : layers.values()) {
            for (int i = 0; i < c.count; i++) {
                local(c, i, scratch);
                float length = scratch.lengthSquared();
                if (length > distance) {
                    distance = length;
                    vertex.set(scratch);
                }
            }
            vertices += c.count;
        }
        // distance stays at -1 when there are no vertices and near 0 when all sit at the origin;
        // either way no direction exists for u.
        if (vertices == 0 || distance <= 1.0E-10F) return false;

        // v candidates: the base axes, minus their component along `u`.
        var vU = vertex.normalize(new Vector3f());
        var minU = new float[] {Float.MAX_VALUE};
        var maxU = new float[] {-Float.MAX_VALUE};

        var basis = new Vector3f[3];
        var vSpread = new float[3];
        var span = new float[3][2];
        for (int a = 0; a < 3; a++) {
            // Removes from each unit axis its component along vU. For vU = (0, 1, 0) the Y
            // candidate becomes zero and is dropped as null on the next line; at most one
            // candidate can be null.
            var v = new Vector3f(a == 0 ? 1 : 0, a == 1 ? 1 : 0, a == 2 ? 1 : 0).fma(-new Vector3f(a == 0 ? 1 : 0, a == 1 ? 1 : 0, a == 2 ? 1 : 0).dot(vU), vU);
            basis[a] = v.lengthSquared() < 1.0E-6F ? null : v.normalize();
            span[a][0] = Float.MAX_VALUE;
            span[a][1] = -Float.MAX_VALUE;
        }
        // Second pass: projects every hand-local vertex onto vU and onto each surviving candidate
        // to get their ranges.
        for (var c : layers.values()) {
            for (int i = 0; i < c.count; i++) {
                local(c, i, scratch);
                float u = scratch.dot(vU);
                minU[0] = Math.min(minU[0], u);
                maxU[0] = Math.max(maxU[0], u);
                for (int a = 0; a < 3; a++) {
                    if (basis[a] == null) continue;
                    float v = scratch.dot(basis[a]);
                    span[a][0] = Math.min(span[a][0], v);
                    span[a][1] = Math.max(span[a][1], v);
                }
            }
        }
        int axis = -1;
        for (int a = 0; a < 3; a++) {
            // A null candidate gets a spread of -1, so it loses to any real one; ties keep the
            // lower axis.
            vSpread[a] = basis[a] == null ? -1.0F : span[a][1] - span[a][0];
            if (axis < 0 || vSpread[a] > vSpread[axis]) axis = a;
        }

        // Floors of 1e-4 keep the divisions finite when the cloud is flat along u or v.
        float uRange = Math.max(maxU[0] - minU[0], 1.0E-4F);
        float vRange = Math.max(vSpread[axis], 1.0E-4F);
        // Dividing by the range makes mapped values span 0..1: with u ranging from 0.1 to 0.5, a
        // vertex at u 0.3 maps to (0.3 - 0.1) / 0.4 = 0.5.
        this.axisU.set(vU).div(uRange);
        this.axisV.set(basis[axis]).div(vRange);
        // The origin sits at the low end of both ranges; because basis[axis] is perpendicular to
        // vU, each offset shifts only its own coordinate to zero.
        this.origin.set(vU).mul(minU[0]).fma(span[axis][0], basis[axis]);
        return true;
    }

    private void local(Collector c, int i, Vector3f out) {
        toHand.transformPosition(c.position[i * 3], c.position[i * 3 + 1], c.position[i * 3 + 2], out);
    }

    /**
     * Both map functions transform into the hand frame and then project onto the fitted frame,
     * overwriting scratch.
     */
    private float mapU(float x, float y, float z) {
        toHand.transformPosition(x, y, z, scratch);
        return scratch.sub(origin).dot(axisU);
    }

    private float mapV(float x, float y, float z) {
        toHand.transformPosition(x, y, z, scratch);
        return scratch.sub(origin).dot(axisV);
    }

    /**
     * Mapped (u, v) of the four corners of the current quad, two floats each.
     */
    private final float[] corner = new float[8];
    /**
     * Four cell vertices of Collector.FLOATS values each, laid out as in Collector.data.
     */
    private final float[] cell = new float[Collector.FLOATS * 4];

    /// Subdivides one source quad into cells and emits the cells whose
    /// threshold is still behind the front. Cells within `EDGE` of the front
    /// are drawn fully lit on solid texels and also queued as glow quads.
    private void quad(Collector c, int q, VertexConsumer out, float front, Collector glow,
                      TextureMasks.Mask mask) {
        for (int k = 0; k < 4; k++) {
            int i = q + k;
            float x = c.position[i * 3];
            float y = c.position[i * 3 + 1];
            float z = c.position[i * 3 + 2];
            corner[k * 2] = mapU(x, y, z);
            corner[k * 2 + 1] = mapV(x, y, z);
        }

        // Subdivide by the larger of the mapped span and the texel count of
        // each edge.
        int along = Math.max(cells(corner, 0, 1), texels(c, q, 1, mask));
        // Edge 0 to 1 sets the count along the quad and edge 0 to 3 the count across, matching the
        // a and b parameters of bilinear and interpolate.
        int across = Math.max(cells(corner, 0, 3), texels(c, q, 3, mask));
        for (int i = 0; i < across; i++) {
            for (int j = 0; j < along; j++) {
                // Cell (i, j) covers the parametric square [u0, u1] × [v0, v1] of the source quad;
                // its threshold is taken at the centre.
                float u0 = (float) j / along, u1 = (float) (j + 1) / along;
                float v0 = (float) i / across, v1 = (float) (i + 1) / across;
                // cu and cv are the centre's position in the fitted frame, not texture
                // coordinates.
                float cu = bilinear(corner, 0, (u0 + u1) * 0.5F, (v0 + v1) * 0.5F);
                float cv = bilinear(corner, 1, (u0 + u1) * 0.5F, (v0 + v1) * 0.5F);
                // Example: cu 0.4 with noise 0.5 gives 0.4 × 0.7 + 0.5 × 0.3 = 0.43, so the cell
                // appears once the front passes 0.43. Clamping keeps cells outside the frame
                // within 0..1.
                float value = MathUtil.clamp01(cu) * (1.0F - NOISE) + noise(cu, cv) * NOISE;
                // Cells at or past the front are skipped entirely, and this is what hides that
                // part of the item.
                if (value >= front) continue;

                // With front 0.5, a kept cell is on the edge when its value lies in [0.42, 0.5);
                // at full reveal no cell counts as edge.
                boolean edge = value >= front - EDGE && reveal < 1.0F;
                c.interpolate(q, u0, v0, cell, 0);
                c.interpolate(q, u1, v0, cell, 1);
                c.interpolate(q, u1, v1, cell, 2);
                c.interpolate(q, u0, v1, cell, 3);

                if (edge) {
                    // Averages the UVs of cell vertices 0 and 2, the midpoint of the diagonal.
                    float u = (cell[4] + cell[4 + Collector.FLOATS * 2]) * 0.5F;
                    float v = (cell[5] + cell[5 + Collector.FLOATS * 2]) * 0.5F;
                    // Glow only where the cell's centre texel is solid.
                    edge = mask.solid(u, v);
                }
                for (int k = 0; k < 4; k++) {
                    int o = k * Collector.FLOATS;
                    // Recorded colour, overlay and light were stored as float bit patterns and are
                    // turned back into ints here; edge cells replace the light with FULL_LIGHT.
                    Vertices.put(out, cell[o], cell[o + 1], cell[o + 2],
                        Float.floatToRawIntBits(cell[o + 3]),
                        cell[o + 4], cell[o + 5], Float.floatToRawIntBits(cell[o + 6]),
                        edge ? FULL_LIGHT : Float.floatToRawIntBits(cell[o + 7]),
                        cell[o + 8], cell[o + 9], cell[o + 10]);
                    // Each glow corner sits GLOW_LIFT along the cell normal from the emitted
                    // corner.
                    if (edge) glow.add(cell[o] + cell[o + 8] * GLOW_LIFT,
                        cell[o + 1] + cell[o + 9] * GLOW_LIFT,
                        cell[o + 2] + cell[o + 10] * GLOW_LIFT,
                        0xFFFFFFFF, 0, 0, 0, FULL_LIGHT,
                        cell[o + 8], cell[o + 9], cell[o + 10]);
                }
            }
        }
    }

    /// The texture span of one quad edge, measured in its sprite's texels.
    private static int texels(Collector c, int q, int to, TextureMasks.Mask mask) {
        float[] d = c.data;
        // Offsets of corner 0 and corner `to` in data; entries 4 and 5 are the texture u and v.
        int o0 = q * Collector.FLOATS, o1 = (q + to) * Collector.FLOATS;
        float n = mask.texels(d[o1 + 4] - d[o0 + 4], d[o1 + 5] - d[o0 + 5],
            (d[o0 + 4] + d[o1 + 4]) * 0.5F, (d[o0 + 5] + d[o1 + 5]) * 0.5F);
        // The small epsilon keeps an edge spanning exactly n texels at n cells; the result is
        // clamped to 1..MAX_CELLS.
        return Math.max(1, Math.min(MAX_CELLS, (int) Math.ceil(n - 1.0E-3)));
    }

    /// The mapped span of the quad edge from corner `from` to corner `to`,
    /// in cells.
    private static int cells(float[] corner, int from, int to) {
        float dx = corner[to * 2] - corner[from * 2];
        float dy = corner[to * 2 + 1] - corner[from * 2 + 1];
        // Example: an edge of mapped length 0.25 gives 0.25 × 16 = 4 cells, while a length of 5
        // would give 80 and is clamped to 32.
        return Math.max(1, Math.min(MAX_CELLS, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy) * GRID - 1.0E-3)));
    }

    /**
     * Blends corner 0 toward corner 1 and corner 3 toward corner 2 by a, then blends between those
     * two results by b; comp 0 picks u and comp 1 picks v.
     */
    private static float bilinear(float[] corner, int comp, float a, float b) {
        float low = corner[comp] + (corner[2 + comp] - corner[comp]) * a;
        float high = corner[6 + comp] + (corner[4 + comp] - corner[6 + comp]) * a;
        return low + (high - low) * b;
    }

    /**
     * Constant across each 1/GRID square of the frame, which gives the dissolve its blocky
     * pattern; the same square always hashes to the same value.
     */
    private static float noise(float u, float v) {
        int cu = (int) Math.floor(u * GRID);
        int cv = (int) Math.floor(v * GRID);
        int h = cu * 0x27d4eb2d ^ cv * 0x165667b1;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        // The low 16 bits of the mixed hash divided by 0xFFFF, so the result lies in [0, 1].
        return ((h ^ (h >>> 12)) & 0xFFFF) / (float) 0xFFFF;
    }

    /// Vertex store for one layer, with every value the reconstruction needs.
    private static final class Collector extends Vertices.Sink {
        /**
         * Colour, overlay and light are int bits stored with Float.intBitsToFloat.
         */
        static final int FLOATS = 11; // x, y, z, argb, u, v, overlay, light, nx, ny, nz

        /**
         * position and normal copy those fields of data; all three arrays start at 256 vertices
         * and double together.
         */
        float[] position = new float[256 * 3];
        float[] normal = new float[256 * 3];
        float[] data = new float[256 * FLOATS];
        int count;

        /**
         * Clears only the count and the pending flag; stale contents beyond count are overwritten
         * before they are read.
         */
        void reset() {
            count = 0;
            building = false;
        }

        private void grow() {
            // Doubles every array when the vertex count reaches capacity, for example from 256 to
            // 512 vertices.
            if (count == position.length / 3) {
                position = Arrays.copyOf(position, position.length * 2);
                normal = Arrays.copyOf(normal, normal.length * 2);
                data = Arrays.copyOf(data, data.length * 2);
            }
        }

        void add(float x, float y, float z, int color, float u, float v, int overlay, int light,
                 float nx, float ny, float nz) {
            grow();
            normal[count * 3] = nx;
            normal[count * 3 + 1] = ny;
            normal[count * 3 + 2] = nz;

            float[] d = data;
            int o = count * FLOATS;
            position[count * 3] = x;
            position[count * 3 + 1] = y;
            position[count * 3 + 2] = z;
            d[o] = x;
            d[o + 1] = y;
            d[o + 2] = z;
            d[o + 3] = Float.intBitsToFloat(color);
            d[o + 4] = u;
            d[o + 5] = v;
            d[o + 6] = Float.intBitsToFloat(overlay);
            d[o + 7] = Float.intBitsToFloat(light);
            d[o + 8] = nx;
            d[o + 9] = ny;
            d[o + 10] = nz;
            count++;
        }

        /// Writes the attributes at the bilinear point `(a, b)` of quad `q`
        /// into slot `k` of `out`, with the vertices in `0-1-2-3` order: `a`
        /// blends 0 -> 1 and 3 -> 2, `b` blends between those two results.
        /// Position and UV are interpolated, colour per channel; overlay,
        /// light and normal are taken from vertex 0.
        void interpolate(int q, float a, float b, float[] out, int k) {
            // Vertices q to q + 3 form one quad; the caller passes the index of its first vertex.
            float[] d = data;
            int v0 = q * FLOATS, v1 = (q + 1) * FLOATS, v2 = (q + 2) * FLOATS, v3 = (q + 3) * FLOATS;
            int o = k * FLOATS;
            for (int c : LERPED) {
                float low = d[v0 + c] + (d[v1 + c] - d[v0 + c]) * a;
                float high = d[v3 + c] + (d[v2 + c] - d[v3 + c]) * a;
                out[o + c] = low + (high - low) * b;
            }
            // Colour is blended per byte rather than as a float, because its bits are not a
            // numeric float.
            out[o + 3] = Float.intBitsToFloat(lerpColor(Float.floatToRawIntBits(d[v0 + 3]),
                Float.floatToRawIntBits(d[v1 + 3]), Float.floatToRawIntBits(d[v2 + 3]),
                Float.floatToRawIntBits(d[v3 + 3]), a, b));
            // These entries copy the stored bits of vertex 0 exactly.
            out[o + 6] = d[v0 + 6];
            out[o + 7] = d[v0 + 7];
            out[o + 8] = d[v0 + 8];
            out[o + 9] = d[v0 + 9];
            out[o + 10] = d[v0 + 10];
        }

        private static final int[] LERPED = {0, 1, 2, 4, 5}; // x, y, z, u, v

        private static int lerpColor(int c0, int c1, int c2, int c3, float a, float b) {
            int out = 0;
            // Walks the four bytes from bit 0 up to bit 24, blending each like bilinear; results
            // stay within 0..255, so the shifted bytes never overlap.
            for (int s = 0; s < 32; s += 8) {
                float v0 = (c0 >>> s) & 0xFF, v1 = (c1 >>> s) & 0xFF;
                float v2 = (c2 >>> s) & 0xFF, v3 = (c3 >>> s) & 0xFF;
                float low = v0 + (v1 - v0) * a;
                float high = v3 + (v2 - v3) * a;
                out |= Math.round(low + (high - low) * b) << s;
            }
            return out;
        }

        /**
         * Replays every recorded vertex unchanged, in recorded order.
         */
        void emitAll(VertexConsumer out) {
            float[] d = data;
            for (int i = 0; i < count; i++) {
                int o = i * FLOATS;
                Vertices.put(out, d[o], d[o + 1], d[o + 2], Float.floatToRawIntBits(d[o + 3]),
                    d[o + 4], d[o + 5], Float.floatToRawIntBits(d[o + 6]),
                    Float.floatToRawIntBits(d[o + 7]), d[o + 8], d[o + 9], d[o + 10]);
            }
        }

        /**
         * The pending vertex assembled by the chained setters; building marks that it has not yet
         * been added.
         */
        private int color = -1;
        private float u;
        private float v;
        private int overlay;
        private int light;
        private boolean building;
        private float x;
        private float y;
        private float z;
        private float nx;
        private float ny;
        private float nz;

        /**
         * Adds the pending vertex once and clears building, so repeated calls never duplicate it.
         */
        void finish() {
            if (!building) return;
            building = false;
            add(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }

        @Override protected void end() {
            finish();
        }

        // Each new vertex first commits any vertex still being built by the
        // chained setters.
        @Override public void addVertex(float x, float y, float z, int color, float u, float v,
                                        int overlay, int light, float nx, float ny, float nz) {
            finish();
            add(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }

        /**
         * Starts a pending vertex, committing any previous one. Attributes the caller never sets
         * get defaults: colour -1 (all bits set), light FULL_LIGHT and normal (0, 1, 0).
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            finish();
            building = true;
            this.x = x;
            this.y = y;
            this.z = z;
            color = -1;
            u = 0;
            v = 0;
            overlay = 0;
            light = FULL_LIGHT;
            nx = 0;
            ny = 1;
            nz = 0;
            return this;
        }

        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            color = (alpha << 24) | (red << 16) | (green << 8) | blue;
            return this;
        }

        @Override public VertexConsumer setColor(int argb) {
            // Unpacks ARGB into channels; alpha uses the unsigned shift so the top byte is not
            // sign-extended.
            return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
        }

        @Override public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int v) {
            // Packs the two values as the low and high 16-bit halves; setUv2 does the same for
            // light.
            overlay = (u & 0xFFFF) | (v << 16);
            return this;
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            light = (u & 0xFFFF) | (v << 16);
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            // The normal is taken as the last attribute of a vertex and commits it; setters called
            // after this are discarded when the next addVertex resets the fields.
            finish();
            return this;
        }
    }
}
