/*
 * Stand-in buffer source for the runner: every vertex drawn into it is recorded (position after
 * the pose, colour, uv, overlay, light, normal) with the render type's name and the section label
 * current when it was drawn, so a run can show and check what was drawn.
 */
package standin.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class RecordingBuffers implements MultiBufferSource {
    /** One drawn vertex; the builder calls fill it in after addVertex. */
    public static final class Vertex {
        public final String type;
        public final String section;
        public final float x;
        public final float y;
        public final float z;
        public int color = -1;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float nx;
        public float ny;
        public float nz;

        Vertex(String type, String section, float x, float y, float z) {
            this.type = type;
            this.section = section;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s %s (%.4f %.4f %.4f) #%08x uv(%.4f %.4f) ov%x li%x n(%.3f %.3f %.3f)",
                section, type, x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }
    }

    private final List<Vertex> vertices = new ArrayList<>();
    private String section = "";
    /** The next vertex drawn into these buffers throws, as a broken buffer would (the scenario's fault line) */
    public boolean fail;

    /** Labels the vertices drawn from now on, when the buffers record. */
    public static void section(MultiBufferSource buffers, String label) {
        if (buffers instanceof RecordingBuffers recording) recording.section = label;
    }

    public List<Vertex> vertices() {
        return vertices;
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        return new Recorder(renderType.toString());
    }

    private final class Recorder implements VertexConsumer {
        private final String type;
        private Vertex last;

        Recorder(String type) {
            this.type = type;
        }

        private Vertex last() {
            if (last == null) throw new IllegalStateException("no vertex begun");
            return last;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            if (fail) {
                fail = false;
                throw new IllegalStateException("the buffer failed (scenario line fault)");
            }
            last = new Vertex(type, section, x, y, z);
            vertices.add(last);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            last().color = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            last().u = u;
            last.v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            last().overlay = u | v << 16;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            last().light = u | v << 16;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            last().nx = x;
            last.ny = y;
            last.nz = z;
            return this;
        }
    }
}
