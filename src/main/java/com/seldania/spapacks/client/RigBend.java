/*
 * Redirects the drawing of vanilla humanoid parts onto a bone rig, one frame at a time. begin
 * copies the slot poses and bone matrices into static buffers, keeps the palette and arms the
 * warp; render then matches each part to a slot by comparing its six pose fields; end disarms it.
 * A matched part is either redrawn at its initial pose through a Skinning consumer, which picks
 * bone weights from each vertex's height and blends the bone matrices, or emitted from a cached
 * RigSurface when its single cuboid is a uniformly grown vanilla box. All buffers and scratch
 * objects are static and reused by every call.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.mixin.ModelPartAccessor;
import com.seldania.spapacks.platform.Vertices;
import com.seldania.spapacks.rig.RigSurface;
import com.seldania.spapacks.rig.SkinnedMesh;
import com.seldania.spapacks.rig.TorsoSurface;
import com.seldania.spapacks.util.MathUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Skins vanilla humanoid parts onto the rig's bones while a rig frame is armed.
/// A part posed exactly like one of the six rig slots is redrawn at its initial
/// pose through a skinning consumer that blends the bone matrices per vertex;
/// a childless single-cuboid armour part is replaced by a dilated [RigSurface].
/// Parts owned by [CapeCloth] are left alone.
public final class RigBend {
    /// Bone names, in the order of the matrices passed to [begin].
    static final String[] BONES = {
        "head", "torso", "torso_mid", "torso_upper",
        "right_arm", "right_arm_lower_def",
        "left_arm", "left_arm_lower_def",
        "right_leg", "right_leg_lower_def",
        "left_leg", "left_leg_lower_def"
    };

    /**
     * HEAD and TORSO serve both as slot numbers and as indices into BONES, since slots 0 and 1
     * line up with the first two bones.
     */
    private static final int HEAD = 0;
    private static final int TORSO = 1;
    /**
     * Index in BONES of right_arm; each limb's upper bone is followed by its lower bone, so slot
     * 2..5 maps to 4, 6, 8, 10 by adding (slot - 2) * 2.
     */
    private static final int UPPER_LIMB = 4;

    /**
     * MODEL_Y and MODEL_SCALE turn a vertex's y into a height in weigh; HIPS, ELBOW and KNEE are
     * heights on that same scale.
     */
    private static final float MODEL_SCALE = 1.0666667f;
    private static final float MODEL_Y = 1.501f;
    private static final float PIXEL = 0.05859375f;
    private static final float HIPS = 0.703125f;
    private static final float ELBOW = 1.0546875f;
    private static final float KNEE = 0.3515625f;
    /// Half-width of the blend between the upper and lower bone across a limb joint.
    private static final float JOINT_BLEND = 0.087890625f;

    /// Tolerance for a part's pose to count as a rig slot's pose.
    private static final float MATCH = 1e-4f;

    /// The live pose of each rig slot as `[x, y, z, xRot, yRot, zRot]`: head,
    /// body, right arm, left arm, right leg, left leg.
    private static final float[][] POSED = new float[6][6];
    /// The bone matrices of this frame, indexed like [BONES].
    private static final Matrix4f[] MATRICES = new Matrix4f[BONES.length];
    /// Identity stack a part is drawn through at rest.
    private static final PoseStack REST = new PoseStack();
    /**
     * The consumer render draws parts through; its delegate is cleared after each use.
     */
    private static final Skinning SKINNING = new Skinning();
    /**
     * Set by begin and cleared by end; every entry point returns early while it is false, so the
     * palette and matrices are read only after begin.
     */
    private static boolean active;
    /// Set while a part is being skinned, so re-entrant draws are left to vanilla.
    private static boolean drawing;

    /// The skin palette the armour surfaces sample, and the counter that lets
    /// each surface resample once per frame.
    private static float[][] palette;
    /**
     * Starts at 0 and is incremented by each begin, so the first armed frame is 1.
     */
    private static int frame;

    /// Armour surfaces by dilation; few, so searched linearly.
    private static final List<ArmorSurface> SURFACES = new ArrayList<>();
    /// Each cuboid's dilation per slot, computed once; weak so discarded
    /// cuboids can be collected.
    private static final Map<ModelPart.Cube, float[]> SHAPES = new WeakHashMap<>();
    /**
     * Shared by shape, which resets it before each compile, so only one cuboid is probed at a
     * time.
     */
    private static final UvProbe PROBE = new UvProbe();
    /**
     * Scratch vectors reused by emit, which keeps no state between vertices.
     */
    private static final Vector3f EMIT_POSITION = new Vector3f();
    private static final Vector3f EMIT_NORMAL = new Vector3f();

    /// An armour surface at one dilation.
    private static final class ArmorSurface {
        final float dilation;
        final RigSurface surface;
        /**
         * sampled is needed besides frame because a new surface has frame 0, which would otherwise
         * look current whenever the counter itself is 0.
         */
        boolean sampled;
        int frame;

        ArmorSurface(float dilation, RigSurface surface) {
            this.dilation = dilation;
            this.surface = surface;
        }
    }
    /// One skinning consumer per slot, for [skinnedAtRest].
    private static final Skinning[] AT_REST = new Skinning[6];

    static {
        // begin writes into these matrices with set, so they must exist before the first frame.
        for (int i = 0; i < MATRICES.length; i++) MATRICES[i] = new Matrix4f();
        // One consumer per slot, so a consumer handed out for one slot keeps its state while
        // another slot's is in use; asking again for the same slot overwrites its delegate and
        // pose.
        for (int i = 0; i < AT_REST.length; i++) AT_REST[i] = new Skinning();
    }

    private RigBend() {}

    /// Arms the warp for a frame: copies the slot poses, the bone matrices and
    /// the skin palette.
    static void begin(float[][] posed, Matrix4f[] bones, float[][] skin) {
        // The palette is stored by reference, while the poses and matrices are copied into
        // preallocated arrays, so the caller may reuse those arrays afterwards.
        palette = skin;
        frame++;
        for (int i = 0; i < POSED.length; i++) {
            // Requires at least six rows of at least six floats, ordered as in POSED.
            System.arraycopy(posed[i], 0, POSED[i], 0, 6);
        }
        // Requires at least BONES.length matrices, in BONES order.
        for (int i = 0; i < MATRICES.length; i++) MATRICES[i].set(bones[i]);
        active = true;
    }

    /// Disarms the warp.
    public static void end() {
        active = false;
    }

    /// Whether the model's body, arms and legs are posed as the rig slots while
    /// the warp is armed.
    static boolean posedHere(HumanoidModel<?> humanoid) {
        // The head is not checked; only the body and four limbs must match their slots. It returns
        // false while a part is being skinned.
        return active && !drawing
            && posedAs(humanoid.body, TORSO)
            && posedAs(humanoid.rightArm, 2)
            && posedAs(humanoid.leftArm, 3)
            && posedAs(humanoid.rightLeg, 4)
            && posedAs(humanoid.leftLeg, 5);
    }

    /// Returns a skinning consumer for `slot` that writes to `vertices` through `root`.
    static VertexConsumer skinnedAtRest(VertexConsumer vertices, PoseStack.Pose root, int slot) {
        // Sets up the slot's shared consumer and returns it; a later call for the same slot
        // redirects that same object.
        Skinning s = AT_REST[slot];
        s.begin(vertices, root, slot);
        return s;
    }

    /// Draws `part` skinned to the rig when it is posed as a rig slot. Returns
    /// false when the warp is off, the part is hidden, owned by [CapeCloth] or
    /// not posed as any slot, so the caller draws it as usual.
    public static boolean render(ModelPart part, PoseStack matrices, VertexConsumer vertices, int light, int overlay, int color) {
        // The drawing check stops a part drawn from inside Skinning from being skinned a second
        // time.
        if (!active || drawing || !part.visible || CapeCloth.owns(part)) return false;
        // Slots are tried in order, so when one pose matches several slots the lowest index wins.
        int slot = slot(part);
        if (slot < 0) return false;
        // A part with a value of 0 or more takes the armour path and is never skinned.
        float dilation = armorDilation(part, slot);
        if (dilation >= 0f) {
            // An armour part is replaced by the rig's surface at its dilation.
            drawArmor(slot, dilation, matrices, vertices, light, overlay, color);
            return true;
        }
        // Set before the pose change so that any nested render call falls through to vanilla.
        drawing = true;
        // The live pose is saved so the finally block can restore it even when drawing throws.
        PartPose posed = part.storePose();
        try {
            // Draw the part at its initial pose; the skinning consumer applies
            // the bones and then the caller's pose.
            part.loadPose(part.getInitialPose());
            // The part is walked with an identity stack, so vertices arrive in its rest-pose
            // coordinates; weigh depends on those y values.
            REST.setIdentity();
            // The caller's current pose is applied after skinning, inside Skinning.
            SKINNING.begin(vertices, matrices.last(), slot);
            Vertices.render(part, REST, SKINNING, light, overlay, color);
        } finally {
            // Clearing the delegate leaves no reference to the caller's consumer between draws.
            SKINNING.delegate = null;
            part.loadPose(posed);
            drawing = false;
        }
        return true;
    }

    /// Draws the slot's share of the dilated surface in model space.
    private static void drawArmor(int slot, float dilation, PoseStack matrices, VertexConsumer vertices,
            int light, int overlay, int color) {
        // Fetched first, so the surface is resampled from this frame's palette before its
        // positions are read.
        RigSurface surface = armorSurface(dilation);
        matrices.pushPose();
        try {
            // The push lets the finally block undo both enterModelSpace and any early return from
            // the torso branch.
            AlexRenderer.enterModelSpace(matrices);
            PoseStack.Pose entry = matrices.last();
            Matrix4f pose = entry.pose();
            if (slot == TORSO && surface.torso != null) {
                // The torso has a surface of its own.
                TorsoSurface torso = surface.torso;
                // Torso quad entries index vertices; each index scales by 3 into the flat position
                // and normal arrays, e.g. vertex 5 reads entries 15, 16 and 17.
                for (int[] quad : torso.quads) {
                    for (int v : quad) {
                        int k = v * 3;
                        emit(vertices, entry, pose, torso.positions, k, torso.uv[v][0], torso.uv[v][1],
                            torso.normals[k], torso.normals[k + 1], torso.normals[k + 2], light, overlay, color);
                    }
                }
                return;
            }
            // Only triangles of this slot, each emitted as a quad repeating its
            // last corner.
            SkinnedMesh mesh = SkinnedMesh.ALEX;
            float[] p = surface.positions;
            // The triangle index i also selects the per-triangle UVs in surface.uv, so the arrays
            // must stay aligned with the mesh's triangle order.
            for (int i = 0; i < mesh.triangles().length; i++) {
                SkinnedMesh.Triangle tri = mesh.triangles()[i];
                // A triangle belongs to the slot of its first vertex, so one straddling two parts
                // is drawn by one slot only.
                if (surface.partIndex(tri.v()[0]) != slot) continue;
                // Face normals are flat triples, one per face, shared by all four emitted corners.
                int f = tri.face() * 3;
                for (int j = 0; j < 4; j++) {
                    // j = 0, 1, 2, 3 maps to corners 0, 1, 2, 2, which turns the triangle into a
                    // degenerate quad for a quad-based consumer.
                    int corner = Math.min(j, 2);
                    float[] uv = surface.uv[i][corner];
                    emit(vertices, entry, pose, p, tri.v()[corner] * 3, uv[0], uv[1],
                        surface.faceNormals[f], surface.faceNormals[f + 1], surface.faceNormals[f + 2], light, overlay, color);
                }
            }
        } finally {
            matrices.popPose();
        }
    }

    /// The surface at this dilation, built on first use and resampled from the
    /// skin palette once per frame.
    private static RigSurface armorSurface(float dilation) {
        // Lookup uses exact float equality, so each distinct dilation from shape gets its own
        // cached surface.
        ArmorSurface found = null;
        for (int i = 0; i < SURFACES.size(); i++) {
            ArmorSurface s = SURFACES.get(i);
            if (s.dilation == dilation) { found = s; break; }
        }
        if (found == null) {
            // Built slightly above the skin.
            found = new ArmorSurface(dilation, new RigSurface(SkinnedMesh.ALEX, false, false, dilation + 0.02f));
            SURFACES.add(found);
        }
        // Resampling happens at most once per frame per surface, however many slots draw from it.
        if (!found.sampled || found.frame != frame) {
            found.surface.sample(palette);
            found.sampled = true;
            found.frame = frame;
        }
        return found.surface;
    }

    /// Emits one vertex transformed by the current pose.
    private static void emit(VertexConsumer vertices, PoseStack.Pose entry, Matrix4f pose, float[] positions, int k,
            float u, float v, float nx, float ny, float nz, int light, int overlay, int color) {
        // The position goes through the full pose matrix, while the normal uses the entry's normal
        // transform.
        pose.transformPosition(positions[k], positions[k + 1], positions[k + 2], EMIT_POSITION);
        Vertices.transformNormal(entry, nx, ny, nz, EMIT_NORMAL);
        Vertices.put(vertices, EMIT_POSITION.x, EMIT_POSITION.y, EMIT_POSITION.z, color, u, v, overlay, light,
            EMIT_NORMAL.x, EMIT_NORMAL.y, EMIT_NORMAL.z);
    }

    /// The dilation of a childless single-cuboid armour part in `slot`, or -1
    /// for anything else. The head is never treated as armour.
    private static float armorDilation(ModelPart part, int slot) {
        // Slot 0 has no vanilla box in shape, so the head is excluded here before any lookup.
        if (slot == HEAD) return -1f;
        ModelPartAccessor access = (ModelPartAccessor) (Object) part;
        List<ModelPart.Cube> cuboids = access.spaPacks$cuboids();
        // Parts with children or several cuboids are never treated as armour, so their children go
        // through the skinning path instead.
        if (cuboids.size() != 1 || !access.spaPacks$children().isEmpty()) return -1f;
        // Keyed on the cuboid object, so the probe runs once per cuboid until that cuboid is
        // collected.
        float[] shape = SHAPES.computeIfAbsent(cuboids.getFirst(), RigBend::shape);
        // A value of 0 or less means no match for this slot, and -1 signals the skinning path.
        return shape[slot] > 0f ? shape[slot] : -1f;
    }

    /// For each slot, how far the cuboid grows outside that slot's vanilla box
    /// with the matching texture offset, or -1.
    private static float[] shape(ModelPart.Cube c) {
        float[] out = {-1, -1, -1, -1, -1, -1};
        // The extents start at the float limits, so the first vertex sets both min and max.
        PROBE.reset();
        // Compiling through the probe's identity pose yields the box corners in model units, which
        // point converts to pixels.
        c.compile(PROBE.entry, PROBE, 0, 0, -1);
        // Only boxes whose texture starts at v = 16 of a 64x32 texture.
        if (Math.abs(PROBE.minV * 32f - 16f) > 0.01f) return out;
        // Scaled to texture pixels on a 64-wide texture, then compared with each box's u in the
        // loop below.
        float u = PROBE.minU * 64f;
        // Vanilla boxes per slot as minX, minY, minZ, maxX, maxY, maxZ, texture u;
        // the head has none.
        float[][] boxes = {
            null,
            {-4, 0, -2, 4, 12, 2, 16},
            {-3, -2, -2, 1, 10, 2, 40},
            {-1, -2, -2, 3, 10, 2, 40},
            {-2, 0, -2, 2, 12, 2, 0},
            {-2, 0, -2, 2, 12, 2, 0},
        };
        // The cuboid must grow the box by the same amount, under four pixels,
        // on every side.
        float[] min = PROBE.min;
        float[] max = PROBE.max;
        // Every slot is tested independently; the two legs share one box and u, so a matching leg
        // cuboid gets the same dilation in both slot 4 and slot 5.
        for (int slot = 1; slot < 6; slot++) {
            float[] b = boxes[slot];
            // The growth is read from the top face. Example for the body: min y = -1 gives d = 1,
            // so min x must be -5, min z -3, max x 5, max y 13 and max z 3.
            float d = b[1] - min[1];
            // d must lie strictly between 0 and 4; an exact vanilla-sized box (d = 0) is not
            // treated as armour.
            if (d > 0f && d < 4f && Math.abs(u - b[6]) < 0.01f
                && near(min[0], b[0] - d) && near(min[2], b[2] - d)
                && near(max[0], b[3] + d) && near(max[1], b[4] + d) && near(max[2], b[5] + d)) out[slot] = d;
        }
        return out;
    }

    /// Whether two box coordinates agree within a hundredth of a pixel.
    private static boolean near(float a, float b) {
        return Math.abs(a - b) < 0.01f;
    }


    /// The rig slot `part` is posed as, or -1.
    private static int slot(ModelPart part) {
        for (int i = 0; i < POSED.length; i++) {
            if (posedAs(part, i)) return i;
        }
        return -1;
    }

    /// Whether every pose field of `part` matches the slot's within [MATCH].
    private static boolean posedAs(ModelPart part, int slot) {
        // All six fields must agree within MATCH; rotations and offsets are compared directly,
        // with no angle wrapping.
        float[] p = POSED[slot];
        return Math.abs(part.x - p[0]) < MATCH
            && Math.abs(part.y - p[1]) < MATCH
            && Math.abs(part.z - p[2]) < MATCH
            && Math.abs(part.xRot - p[3]) < MATCH
            && Math.abs(part.yRot - p[4]) < MATCH
            && Math.abs(part.zRot - p[5]) < MATCH;
    }

    /// Records the smallest UV and the bounding box, in pixels, of a compiled cuboid.
    private static final class UvProbe extends Vertices.Sink {
        /// Identity pose the cuboid is compiled through.
        final PoseStack.Pose entry = new PoseStack().last();
        final float[] min = new float[3];
        final float[] max = new float[3];
        float minU;
        float minV;

        /**
         * Must be called before each compile, since the minima and maxima accumulate across every
         * vertex received.
         */
        void reset() {
            minU = Float.MAX_VALUE;
            minV = Float.MAX_VALUE;
            Arrays.fill(min, Float.MAX_VALUE);
            Arrays.fill(max, -Float.MAX_VALUE);
        }

        @Override
        public void addVertex(float x, float y, float z, int color,
                float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // The one-call vertex form records UV and position together; the builder form below
            // splits them across addVertex and setUv.
            minU = Math.min(minU, u);
            minV = Math.min(minV, v);
            point(x, y, z);
        }

        private void point(float x, float y, float z) {
            // Model units to pixels.
            float[] p = {x * 16f, y * 16f, z * 16f};
            // Expands the bounding box per axis; the box is kept in pixels, which is what shape's
            // box table uses.
            for (int a = 0; a < 3; a++) {
                min[a] = Math.min(min[a], p[a]);
                max[a] = Math.max(max[a], p[a]);
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            point(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            // Splits ARGB into red from bits 16 to 23, green from 8 to 15, blue from 0 to 7, and
            // alpha from the top byte with an unsigned shift.
            return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // UV may arrive after the position in the builder form, so the minimum is taken here
            // too.
            minU = Math.min(minU, u);
            minV = Math.min(minV, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }

    /// Skins each vertex by bone weights chosen from its height, then applies
    /// `entry` and forwards it to the delegate.
    private static final class Skinning extends Vertices.Sink {
        /**
         * Set by begin and cleared by RigBend.render after use; the pose entry is applied after
         * skinning.
         */
        private VertexConsumer delegate;
        private PoseStack.Pose entry;
        /// The rig slot whose weights apply.
        private int slot;

        /**
         * Up to three bone and weight pairs; count says how many are valid for the current vertex.
         */
        private final int[] bones = new int[3];
        private final float[] weights = new float[3];
        /// Scratch for the torso's band weights.
        private final float[] bands = new float[3];
        private int count;

        private final Vector3f position = new Vector3f();
        private final Vector3f normal = new Vector3f();

        /**
         * Must be called before any vertex is sent, since every method writes to delegate and
         * reads entry.
         */
        void begin(VertexConsumer delegate, PoseStack.Pose entry, int slot) {
            this.delegate = delegate;
            this.entry = entry;
            this.slot = slot;
        }

        @Override
        protected void end() {
            Vertices.end(delegate);
        }

        private void weigh(float y) {
            // Height in the rig's model space.
            float height = (MODEL_Y - y) / MODEL_SCALE;
            // Head vertices follow only the head bone, at full weight.
            if (slot == HEAD) {
                set1(HEAD);
            } else if (slot == TORSO) {
                // The band input is 0 at HIPS height and 12 at twice HIPS; nonzero band weights
                // map in order to torso, torso_mid and torso_upper (bones 1 to 3).
                TorsoSurface.bands((height - HIPS) / HIPS * 12f, bands);
                count = 0;
                // Zero bands are dropped, so count can be below three and skinPosition skips those
                // bones.
                for (int i = 0; i < 3; i++) {
                    if (bands[i] != 0f) {
                        bones[count] = TORSO + i;
                        weights[count++] = bands[i];
                    }
                }
            } else {
                // Blend the upper and lower bone across the elbow or knee.
                int upper = UPPER_LIMB + (slot - 2) * 2;
                // Example: slot 3 gives upper = 6 (left_arm) with lower bone 7. The smoothstep
                // argument is 0 at joint + JOINT_BLEND and 1 at joint - JOINT_BLEND, and t weights
                // the lower bone.
                float joint = slot < 4 ? ELBOW : KNEE;
                float t = MathUtil.smoothstep01((joint + JOINT_BLEND - height) / (2f * JOINT_BLEND));
                set2(upper, 1f - t, upper + 1, t);
            }
        }

        private void set1(int bone) {
            bones[0] = bone;
            weights[0] = 1f;
            count = 1;
        }

        private void set2(int a, float wa, int b, float wb) {
            bones[0] = a;
            weights[0] = wa;
            bones[1] = b;
            weights[1] = wb;
            count = 2;
        }

        /**
         * Linear blend: each bone transforms the point, and the results are summed by weight
         * before the caller's pose is applied.
         */
        private void skinPosition(float x, float y, float z) {
            float sx = 0f, sy = 0f, sz = 0f;
            for (int i = 0; i < count; i++) {
                Matrix4f m = MATRICES[bones[i]];
                float w = weights[i];
                // JOML names entries by column then row, so m00, m10, m20 and m30 form the first
                // row, with m30 as the x translation.
                sx += w * (m.m00() * x + m.m10() * y + m.m20() * z + m.m30());
                sy += w * (m.m01() * x + m.m11() * y + m.m21() * z + m.m31());
                sz += w * (m.m02() * x + m.m12() * y + m.m22() * z + m.m32());
            }
            entry.pose().transformPosition(sx, sy, sz, position);
        }

        /**
         * The same blend without the translation column, since normals are directions.
         */
        private void skinNormal(float x, float y, float z) {
            float sx = 0f, sy = 0f, sz = 0f;
            for (int i = 0; i < count; i++) {
                Matrix4f m = MATRICES[bones[i]];
                float w = weights[i];
                sx += w * (m.m00() * x + m.m10() * y + m.m20() * z);
                sy += w * (m.m01() * x + m.m11() * y + m.m21() * z);
                sz += w * (m.m02() * x + m.m12() * y + m.m22() * z);
            }
            // Renormalised after blending, because a weighted sum of rotated unit vectors is
            // usually shorter than unit length.
            Vertices.transformNormal(entry, normal.set(sx, sy, sz).normalize(), normal);
        }

        @Override
        public void addVertex(float x, float y, float z, int color,
                float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // Weights come from the untransformed y, so vertices at the same rest height share
            // weights whatever the bones do.
            weigh(y);
            skinPosition(x, y, z);
            skinNormal(nx, ny, nz);
            Vertices.put(delegate, position.x, position.y, position.z, color, u, v, overlay, light, normal.x, normal.y, normal.z);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // In the builder form, the weights computed here are kept in bones and weights and
            // reused by setNormal for the same vertex, so addVertex must come first.
            weigh(y);
            skinPosition(x, y, z);
            Vertices.begin(delegate, position.x, position.y, position.z);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            // Uses the weights of the vertex most recently passed to addVertex.
            skinNormal(x, y, z);
            Vertices.normal(delegate, normal.x, normal.y, normal.z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            Vertices.color(delegate, red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            Vertices.uv(delegate, u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            Vertices.overlay(delegate, u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            Vertices.light(delegate, u, v);
            return this;
        }
    }
}
