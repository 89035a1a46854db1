/*
 * Rasterises the wearer's surfaces into a 36 by 72 grid of half-pixel cells spanning x -9 to 9 and
 * y -9 to 27, keeping the largest z per cell. add() transforms mesh triangles and torso quads into
 * the field frame and passes them to triangle(), which writes covered cell centres and edge
 * samples through put(). bridge() then raises occupied cells under a sloped line, and behind() and
 * least() read maxima over a region. clear() must run before the field is rebuilt, as writes only
 * ever raise cells.
 */
package com.seldania.spapacks.rig;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Back-collision height field: the highest z of the wearer's surfaces per
 * cell of a 36x72 grid of 0.5 px cells, used to keep cloth clear of them.
 */
public final class BackField implements CapeSim.Collider {

    /** One cell of the field in model pixels. */
    public static final float CELL = 0.5f;
    private static final float X0 = -9f, Y0 = -9f; // field origin (model px)
    private static final int NX = 36, NY = 72;
    /**
     * Marks unwritten cells; reads turn it into NaN instead of a height.
     */
    private static final float EMPTY = -Float.MAX_VALUE;

    private final float[] height = new float[NX * NY]; // highest z per cell
    private float margin;

    /// Reusable scratch vectors for add().

    private final Vector3f a = new Vector3f();
    private final Vector3f b = new Vector3f();
    private final Vector3f c = new Vector3f();

    /// Points at or below this y are not written.

    private float lowest = EMPTY;

    private static final Matrix4f TO_MODEL = new Matrix4f()
            .translation(0, 1.501f, 0)
            .scale(1.0666667f, -1.0666667f, -1.0666667f);

    /** Transform from model space into the chest's pixel frame. */
    public static Matrix4f toChest(Matrix4f backItem, Matrix4f out) {
        // The result is inverse(backItem) times TO_MODEL, scaled by 16: a point passes through
        // TO_MODEL, then the inverse of backItem, and comes out in pixels. backItem is left
        // unchanged.
        return out.set(backItem).invert().mul(TO_MODEL).scaleLocal(16f);
    }

    public BackField() {
        clear();
    }

    public void clear() {
        Arrays.fill(height, EMPTY);
    }

    /** Keep this many model pixels between cloth and the field. */
    public void margin(float pixels) {
        margin = Math.max(0f, pixels);
    }

    /**
     * Scatter a mesh's triangles into the field, per part. Part 1 (torso)
     * is taken from the torso surface instead when one is present.
     *
     * @param toField transform into the field's frame
     * @param grow    per-part z offset (NaN skips the part)
     * @param lower   per-part y bound; points at or below it are skipped
     */
    public void add(SkinnedMesh mesh, RigSurface surface, Matrix4f toField,
            float[] grow, float[] lower) {
        // positions is flat x, y, z, so vertex n starts at n*3; the part comes from the first
        // vertex alone and indexes both grow and lower.
        float[] positions = surface.positions;
        for (SkinnedMesh.Triangle triangle : mesh.triangles()) {
            int[] v = triangle.v();
            int part = surface.partIndex(v[0]);
            if (Float.isNaN(grow[part])) continue;
            // Part 1 is written by the torso quads below instead, so it isn't written twice.
            if (part == 1 && surface.torso != null) continue;
            toField.transformPosition(positions[v[0] * 3], positions[v[0] * 3 + 1], positions[v[0] * 3 + 2], a);
            toField.transformPosition(positions[v[1] * 3], positions[v[1] * 3 + 1], positions[v[1] * 3 + 2], b);
            toField.transformPosition(positions[v[2] * 3], positions[v[2] * 3 + 1], positions[v[2] * 3 + 2], c);
            lowest = lower[part];
            triangle(a, b, c, grow[part]);
        }
        // Torso surface quads, fanned into triangles.
        TorsoSurface torso = surface.torso;
        if (torso != null && !Float.isNaN(grow[1])) {
            float[] torsoPositions = torso.positions;
            lowest = lower[1];
            for (int[] q : torso.quads)
                for (int i = 0; i + 2 < q.length; i++) {
                    int v0 = q[0] * 3, v1 = q[i + 1] * 3, v2 = q[i + 2] * 3;
                    toField.transformPosition(torsoPositions[v0], torsoPositions[v0 + 1], torsoPositions[v0 + 2], a);
                    toField.transformPosition(torsoPositions[v1], torsoPositions[v1 + 1], torsoPositions[v1 + 2], b);
                    toField.transformPosition(torsoPositions[v2], torsoPositions[v2 + 1], torsoPositions[v2 + 2], c);
                    triangle(a, b, c, grow[1]);
                }
        }
        // Reset so later direct triangle() calls aren't clipped by the last part's bound.
        lowest = EMPTY;
    }

    /** Scatter one field-local triangle into the field with a z bias. */
    public void triangle(Vector3f a, Vector3f b, Vector3f c, float forward) {
        // Fill the interior by barycentric test at cell centres, then trace
        // the edges so thin triangles still mark their cells.
        float minX = Math.min(a.x, Math.min(b.x, c.x)), maxX = Math.max(a.x, Math.max(b.x, c.x));
        float minY = Math.min(a.y, Math.min(b.y, c.y)), maxY = Math.max(a.y, Math.max(b.y, c.y));
        int i0 = Math.max(0, (int) Math.floor((minX - X0) / CELL));
        int i1 = Math.min(NX - 1, (int) Math.floor((maxX - X0) / CELL));
        int j0 = Math.max(0, (int) Math.floor((minY - Y0) / CELL));
        int j1 = Math.min(NY - 1, (int) Math.floor((maxY - Y0) / CELL));
        // Twice the signed x-y area; near zero the triangle is edge-on, so only its edges are
        // traced.
        float den = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y);
        if (Math.abs(den) > 1e-9f)
            for (int j = j0; j <= j1; j++) {
                float y = Y0 + (j + .5f) * CELL;
                for (int i = i0; i <= i1; i++) {
                    float x = X0 + (i + .5f) * CELL;
                    float l1 = ((b.y - c.y) * (x - c.x) + (c.x - b.x) * (y - c.y)) / den;
                    float l2 = ((c.y - a.y) * (x - c.x) + (a.x - c.x) * (y - c.y)) / den;
                    float l3 = 1f - l1 - l2;
                    // The small tolerance keeps centres lying on a shared edge from being missed
                    // by both triangles; z is interpolated, plus the bias.
                    if (l1 >= -1e-4f && l2 >= -1e-4f && l3 >= -1e-4f)
                        put(x, y, l1 * a.z + l2 * b.z + l3 * c.z + forward);
                }
            }
        edge(a, b, forward);
        edge(b, c, forward);
        edge(c, a, forward);
    }

    private void edge(Vector3f a, Vector3f b, float forward) {
        float len = (float) Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
        // Samples sit at most a quarter cell apart: a one-pixel edge gives ceil(1 / 0.25) = 4
        // steps, five samples with both ends.
        int steps = Math.max(1, (int) Math.ceil(len / (CELL * .5f)));
        for (int s = 0; s <= steps; s++) {
            float t = (float) s / steps;
            put(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t,
                    a.z + (b.z - a.z) * t + forward);
        }
    }

    private void put(float x, float y, float z) {
        if (y <= lowest) return;
        int i = (int) Math.floor((x - X0) / CELL), j = (int) Math.floor((y - Y0) / CELL);
        if (i < 0 || i >= NX || j < 0 || j >= NY) return;
        int k = j * NX + i;
        // Keeping the maximum makes write order irrelevant; overlapping surfaces leave the
        // frontmost z.
        height[k] = Math.max(height[k], z);
    }

    /**
     * Find the steepest line from (lowerY, lowerZ), capped at maxSlope, that
     * clears the field plus margin over the column strip within length above
     * lowerY, and raise the occupied cells below its contact row up to that
     * line minus margin.
     */
    public void bridge(float centerX, float halfWidth, float lowerY,
            float lowerZ, float length, float maxSlope) {
        int i0 = Math.max(0, (int) Math.floor((centerX - halfWidth - X0) / CELL));
        int i1 = Math.min(NX - 1, (int) Math.floor((centerX + halfWidth - X0) / CELL));
        float slope = 0f, anchorY = lowerY;
        for (int j = 0; j < NY; j++) {
            float y = Y0 + (j + .5f) * CELL;
            // Rows start more than a cell above lowerY, keeping the slope's divisor from getting
            // tiny, and end at lowerY + length.
            if (y <= lowerY + CELL || y > lowerY + length) continue;
            float deepest = EMPTY;
            for (int i = i0; i <= i1; i++)
                deepest = Math.max(deepest, height[j * NX + i]);
            // The slope from (lowerY, lowerZ) that passes margin above the strip's highest cell;
            // empty rows need none. E.g. lowerY 0, lowerZ 1, margin 0.5 and a highest cell of 3 at
            // row centre 4.25 need 2.5 / 4.25, about 0.588.
            float needed = deepest == EMPTY ? 0f
                    : (deepest + margin - lowerZ) / (y - lowerY);
            // The steepest need wins, and its row becomes the contact row; ties keep the lower
            // one.
            if (needed > slope) { slope = needed; anchorY = y; }
        }
        slope = Math.min(slope, maxSlope);
        // No row needs the line to rise, or maxSlope is not positive: nothing changes.
        if (slope <= 0f) return;
        for (int j = 0; j < NY; j++) {
            float y = Y0 + (j + .5f) * CELL;
            if (y <= lowerY || y >= anchorY) continue;
            // Continuing the example, the row at 2.25 requires 1 + 0.588 * 2.25 - 0.5, about 1.82;
            // occupied cells below that are raised so that, with margin added back, they meet the
            // line, while empty cells stay empty.
            float required = lowerZ + slope * (y - lowerY) - margin;
            for (int i = i0; i <= i1; i++) {
                int k = j * NX + i;
                if (height[k] != EMPTY && height[k] < required)
                    height[k] = required;
            }
        }
    }

    /** The highest field value in the x range around one row; NaN if empty. */
    public float behind(float x0, float x1, float yMin) {
        return behind(x0, x1, yMin, yMin);
    }

    /**
     * The highest field value in the x range over the rows spanning bottom
     * and top (one extra row each side of the cell centres); NaN if empty.
     */
    public float behind(float x0, float x1, float bottom, float top) {
        int i0 = Math.max(0, (int) Math.floor((Math.min(x0, x1) - X0) / CELL));
        int i1 = Math.min(NX - 1, (int) Math.floor((Math.max(x0, x1) - X0) / CELL));
        float highest = EMPTY, lo = Math.min(bottom, top), hi = Math.max(bottom, top);
        // Going through cell centres picks the rows bracketing each end: for lo = hi = 0, (0 + 9)
        // / 0.5 - 0.5 = 17.5 gives row 17 (centre -0.25), and j1 is 18 (centre 0.25).
        int j0 = (int) Math.floor((lo - Y0) / CELL - .5f);
        int j1 = (int) Math.floor((hi - Y0) / CELL - .5f) + 1;
        for (int j = Math.max(0, j0); j <= Math.min(NY - 1, j1); j++)
            for (int i = i0; i <= i1; i++) highest = Math.max(highest, height[j * NX + i]);
        return highest == EMPTY ? Float.NaN : highest;
    }

    /** {@link CapeSim.Collider}: clearance = field height + margin in the band. */
    @Override
    public float least(float x, float lowerY, float upperY, float crossHalf) {
        float highest = behind(x - crossHalf, x + crossHalf, lowerY, upperY);
        // NaN passes through unchanged, so an empty band never reports margin plus the sentinel.
        return Float.isNaN(highest) ? Float.NaN : highest + margin;
    }

}
