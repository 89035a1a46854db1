/*
 * Computes texture coordinates for limb side triangles from their current skinned positions. The
 * constructor fits, per triangle, a linear map from one rest-pose horizontal axis to u, and
 * records each limb's rest bounding box and top texture row. sample must run with the current
 * palette before emit, because map reads the anchors and inverse matrices it fills. emit carries
 * each vertex back into a blend of the upper and lower bones' rest frames, derives u and v there,
 * and subdivides triangles until that mapping is linear to within ERROR_PIXELS.
 */
package com.seldania.spapacks.rig;

import com.seldania.spapacks.util.MathUtil;

import java.util.Arrays;

public final class LimbTextureMapping {
    public static final float ERROR_PIXELS = 0.25F;
    private static final int MAX_DEPTH = 5;

    private final SkinnedMesh mesh;
    private final RigSurface surface;
    private final Chart[] charts;
    /**
     * Per limb, the rest-pose axis-aligned box as min x, y, z followed by max x, y, z over that
     * limb's part vertices.
     */
    private final float[][] bounds = new float[4][6];
    /**
     * Inverted 3x4 palettes: index limb*2 for the upper bone and limb*2+1 for its _lower_def bone.
     */
    private final float[][] inverse = new float[8][12];
    /**
     * Per limb, current positions of the box's top centre (entries 0..2, via the upper bone) and
     * bottom centre (3..5, via the lower bone).
     */
    private final float[][] anchors = new float[4][6];
    private final int[] bones = new int[8];
    /**
     * Per limb, the smallest original v over its mapped triangles; v is rebuilt into a 12-pixel
     * band starting there.
     */
    private final float[] row = new float[4];
    private final float dilation;
    /**
     * root holds the triangle being emitted, and work holds one set of three edge midpoints plus a
     * centroid per recursion depth, each as x, y, z, u, v. The sink is handed these reused arrays,
     * so it must copy anything it keeps.
     */
    private final float[][] root = new float[3][5];
    private final float[][][] work = new float[MAX_DEPTH + 2][4][5];
    private final org.joml.Matrix4f matrix = new org.joml.Matrix4f();

    LimbTextureMapping(SkinnedMesh mesh, RigSurface surface, boolean outerOverlay) {
        this.mesh = mesh;
        this.surface = surface;
        // A non-zero dilation grows the limb box by that amount on every side before map
        // normalises positions against it.
        this.dilation = outerOverlay ? 0.0146484375F : 0.0F;
        charts = new Chart[mesh.triangles().length];
        var starts = mesh.partStarts();
        var names = new String[]{"right_arm", "left_arm", "right_leg", "left_leg"};
        for (var i = 0; i < 4; i++) {
            bones[i * 2] = mesh.boneIndex(names[i]);
            bones[i * 2 + 1] = mesh.boneIndex(names[i] + "_lower_def");
            var box = bounds[i];
            Arrays.fill(box, 0, 3, Float.MAX_VALUE);
            Arrays.fill(box, 3, 6, -Float.MAX_VALUE);
            // Limb i owns mesh part i+2, whose vertices run from starts[i+2] up to but not
            // including starts[i+3].
            for (var v = starts[i + 2]; v < starts[i + 3]; v++) {
                for (var a = 0; a < 3; a++) {
                    box[a] = Math.min(box[a], surface.rest[v * 3 + a]);
                    box[a + 3] = Math.max(box[a + 3], surface.rest[v * 3 + a]);
                }
            }
            row[i] = Float.MAX_VALUE;
        }

        for (var triangle = 0; triangle < charts.length; triangle++) {
            var source = mesh.triangles()[triangle];
            var limb = surface.partIndex(source.v()[0]) - 2;
            if (limb < 0) continue;
            var base = 0.0F;
            // base is the average v of the three corners in 64-pixel units, since the sum is
            // multiplied by 64/3.
            for (var uv : source.uv()) base += uv[1] * 64.0F / 3.0F;
            var start = limb == 1 || limb == 3 ? 48 : 16;
            // Triangles averaging above row start+4 keep their original uv: for limb 0, start is
            // 16, so a triangle averaging row 18 is skipped and one averaging row 24 is mapped.
            if (base < start + 4 - 0.001F) continue;

            var axis = -1;
            var slope = 0.0F;
            var offset = 0.0F;
            var min = 1.0F;
            var max = 0.0F;
            // Fits u against x or z using an edge from vertex 0 along which both position and u
            // change; when several edges qualify, the last one in the order x then z, vertex 1
            // then 2, wins.
            for (var a : new int[]{0, 2}) {
                for (var v = 1; v < 3; v++) {
                    var dp = surface.rest[source.v()[v] * 3 + a] - surface.rest[source.v()[0] * 3 + a];
                    var du = surface.uv[triangle][v][0] - surface.uv[triangle][0][0];
                    if (Math.abs(dp) > 1.0e-6F && Math.abs(du) > 1.0e-6F) {
                        axis = a;
                        slope = du / dp;
                        offset = surface.uv[triangle][0][0] - slope * surface.rest[source.v()[0] * 3 + a];
                    }
                }
            }
            // A mapped triangle with no edge changing both position and u cannot be fitted, so
            // construction fails instead of leaving a null chart.
            if (axis < 0) throw new IllegalStateException("Missing limb side chart " + triangle);
            for (var uv : surface.uv[triangle]) {
                min = Math.min(min, uv[0]);
                max = Math.max(max, uv[0]);
                row[limb] = Math.min(row[limb], uv[1]);
            }
            charts[triangle] = new Chart(limb, axis, slope, offset, min, max);
        }
    }

    void sample(float[][] palette) {
        for (var limb = 0; limb < 4; limb++) {
            for (var end = 0; end < 2; end++) {
                var p = palette[bones[limb * 2 + end]];
                var b = bounds[limb];
                var a = anchors[limb];
                var x = (b[0] + b[3]) * 0.5F;
                var y = end == 0 ? b[4] : b[1];
                var z = (b[2] + b[5]) * 0.5F;
                // Anchors are the rest box's top centre for the upper bone and bottom centre for
                // the lower bone, moved into the current pose by that bone's palette.
                for (var i = 0; i < 3; i++) a[end * 3 + i] = Palette.transform(p, i, x, y, z);
                // The inverse lets map carry a current position back into each bone's rest frame.
                Palette.toMatrix(p, matrix).invert();
                Palette.fromMatrix(matrix, inverse[limb * 2 + end]);
            }
        }
    }

    private boolean mapped(int triangle) {
        return charts[triangle] != null;
    }

    private void map(int triangle, float x, float y, float z, float[] out) {
        var chart = charts[triangle];
        var a = anchors[chart.limb];
        var b = bounds[chart.limb];
        var ds = distance(x, y, z, a, 0);
        var dw = distance(x, y, z, a, 3);
        // w blends from the upper toward the lower bone by relative anchor distance: with ds = 3
        // and dw = 1 the ratio is 0.75 and smoothstep01 receives 1.0, while a point equidistant
        // from both gives 0.5.
        var w = MathUtil.smoothstep01((ds / Math.max(1.0e-8F, ds + dw) - 0.25F) * 2.0F);
        var upper = inverse[chart.limb * 2];
        var lower = inverse[chart.limb * 2 + 1];
        var q = local(upper, chart.axis, x, y, z) * (1.0F - w) + local(lower, chart.axis, x, y, z) * w;
        // Maps the dilated range [min - dilation, max + dilation] onto [min, max] along the chart
        // axis; with dilation 0, q is unchanged.
        q = b[chart.axis] + (q - b[chart.axis] + dilation) * (b[chart.axis + 3] - b[chart.axis]) / (b[chart.axis + 3] - b[chart.axis] + 2.0F * dilation);
        var qy = local(upper, 1, x, y, z) * (1.0F - w) + local(lower, 1, x, y, z) * w;
        out[0] = x;
        out[1] = y;
        out[2] = z;
        // u is kept just inside the triangle's original u span, so it never reaches either edge of
        // that span.
        out[3] = MathUtil.clamp(chart.slope * q + chart.offset, chart.minU + 1.0e-7F, chart.maxU - 1.0e-7F);
        // v runs from row at the top of the dilated box to row + 12/64 at its bottom, with the
        // fraction clamped just inside [0, 1].
        out[4] = row[chart.limb] + MathUtil.clamp((b[4] + dilation - qy) / (b[4] - b[1] + 2.0F * dilation), 1.0e-6F, 0.999999F) * 12.0F / 64.0F;
    }

    private static float local(float[] rows, int row, float x, float y, float z) {
        var i = row * 4;
        return rows[i] * x + rows[i + 1] * y + rows[i + 2] * z + rows[i + 3];
    }

    private static float distance(float x, float y, float z, float[] anchors, int offset) {
        x -= anchors[offset];
        y -= anchors[offset + 1];
        z -= anchors[offset + 2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Hands every mesh triangle to sink in mesh order, mapped ones possibly as several
     * subtriangles; sample must already have run for the current pose.
     */
    public void emit(Sink sink) {
        for (var i = 0; i < charts.length; i++) {
            var triangle = mesh.triangles()[i];
            for (var v = 0; v < 3; v++) {
                var source = triangle.v()[v] * 3;
                var position = surface.positions;
                if (mapped(i)) {
                    map(i, position[source], position[source + 1], position[source + 2], root[v]);
                } else {
                    // Unmapped triangles keep their current position and the uv stored on the
                    // surface.
                    System.arraycopy(position, source, root[v], 0, 3);
                    System.arraycopy(surface.uv[i][v], 0, root[v], 3, 2);
                }
            }
            if (mapped(i)) split(i, root[0], root[1], root[2], 0, sink);
            else sink.triangle(i, root[0], root[1], root[2]);
        }
    }

    private void split(int i, float[] a, float[] b, float[] c, int depth, Sink sink) {
        var v = work[depth];
        mid(i, a, b, v[0]);
        mid(i, b, c, v[1]);
        mid(i, c, a, v[2]);
        // The centroid is tested too, because the mapping can match linear interpolation at all
        // three midpoints yet still curve inside.
        map(i, (a[0] + b[0] + c[0]) / 3.0F, (a[1] + b[1] + c[1]) / 3.0F, (a[2] + b[2] + c[2]) / 3.0F, v[3]);
        var error = 0.0F;
        for (var k = 3; k < 5; k++) {
            error = Math.max(error, Math.abs(v[0][k] - (a[k] + b[k]) * 0.5F));
            error = Math.max(error, Math.abs(v[1][k] - (b[k] + c[k]) * 0.5F));
            error = Math.max(error, Math.abs(v[2][k] - (c[k] + a[k]) * 0.5F));
            error = Math.max(error, Math.abs(v[3][k] - (a[k] + b[k] + c[k]) / 3.0F));
        }
        // Writing the test as !(error > limit) also emits when error is NaN. At 64 pixels per
        // unit, an error of 0.005 is 0.32 pixels and splits, while 0.003 is 0.192 and does not;
        // MAX_DEPTH caps output at 4^5 = 1024 triangles per source triangle.
        if (!(error * 64.0F > ERROR_PIXELS) || depth >= MAX_DEPTH) sink.triangle(i, a, b, c);
        else {
            // Children write into work[depth + 1], so this level's midpoints in v stay valid
            // across all four calls.
            split(i, a, v[0], v[2], depth + 1, sink);
            split(i, v[0], b, v[1], depth + 1, sink);
            split(i, v[2], v[1], c, depth + 1, sink);
            split(i, v[0], v[1], v[2], depth + 1, sink);
        }
    }

    private void mid(int i, float[] a, float[] b, float[] out) {
        map(i, (a[0] + b[0]) * 0.5F, (a[1] + b[1]) * 0.5F, (a[2] + b[2]) * 0.5F, out);
    }

    @FunctionalInterface
    public interface Sink {
        void triangle(int triangle, float[] a, float[] b, float[] c);
    }

    /**
     * Linear u fit for one mapped triangle: u = slope * rest[axis] + offset, limited to [minU,
     * maxU].
     */
    private record Chart(int limb, int axis, float slope, float offset, float minU, float maxU) { }
}
