/*
 * Bends GeckoLib armour through static state that a fixed call order sets up. root captures the
 * draw matrices, base reads the renderer's slot bones, inverts the root and rests the vanilla
 * parts, and vertices wraps the consumer in Bent. cubes names each bone before its vertices
 * arrive, and based restores the saved pose. Bent routes each vertex: a bone with no armour-slot
 * bone at or above it passes straight through, while the others go through the inverse root into
 * RigBend's consumer for the slot's RIG bone. A reflection failure sets broken, which nothing here
 * clears, so the pass stays off from then on.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.platform.Vertices;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Bends GeckoLib armour with the rig. While a GeoArmorRenderer draws, the base model is held at its
 * initial pose, and each vertex of a bone under an armour slot is mapped back through the captured
 * root transform and handed to the {@link RigBend} consumer skinned onto the RIG bone that slot is worn on.
 */
public final class GeoArmorBend {
    private static final String RENDERER = "software.bernie.geckolib.renderer.GeoArmorRenderer";
    private static final String BONE = "software.bernie.geckolib.cache.object.GeoBone";
    /**
     * Each name is both a GeoArmorRenderer field name and an index into SLOTS and BONES, so the
     * three arrays must keep the same order.
     */
    private static final String[] ARMOR = {
            "head", "body", "rightArm", "leftArm", "rightLeg", "leftLeg", "rightBoot", "leftBoot"};
    /** The RIG bone each armour slot is worn on; boots follow their leg. */
    private static final int[] SLOTS = {0, 1, 2, 3, 4, 5, 4, 5};

    /**
     * Resolved on the first successful bones call and reused for every later renderer.
     */
    private static Field[] fields;
    private static Method parent;
    /**
     * Once true, base returns early on every call and vertices never wraps again.
     */
    private static boolean broken;

    /** The renderer whose armour is being bent, or null. */
    private static Object bending;
    /** The renderer's armour slot bones, read each time a renderer is bent. */
    private static final Object[] BONES = new Object[ARMOR.length];

    /** The transform the armour is drawn under, captured by {@link #root}. */
    private static final PoseStack ROOT = new PoseStack();
    /**
     * Computed in base from ROOT, so root must run before base. Bent uses them to undo the root
     * transform on each vertex.
     */
    private static final Matrix4f INVERSE = new Matrix4f();
    private static final Matrix3f INVERSE_NORMAL = new Matrix3f();

    private static HumanoidModel<?> resting;
    /**
     * Holds the six saved poses, indexed in parts() order.
     */
    private static final PartPose[] POSES = new PartPose[6];

    private GeoArmorBend() {}

    /** Captures the transform the armour is drawn under. */
    public static void root(PoseStack matrices) {
        // Copies the matrix values rather than keeping a reference, so later changes to the
        // caller's stack don't change ROOT.
        ROOT.last().pose().set(matrices.last().pose());
        ROOT.last().normal().set(matrices.last().normal());
    }

    /** Saves the model's pose and puts it at rest while this renderer's armour is bent. */
    public static void base(Object renderer, HumanoidModel<?> model) {
        // Cleared first, so any early return leaves vertices() passing the consumer through
        // unwrapped.
        bending = null;
        if (broken || !RigBend.posedHere(model)) return;
        if (!bones(renderer)) return;
        // The inverse maps vertices that the renderer has already placed under the root back into
        // the root's own space.
        INVERSE.set(ROOT.last().pose()).invert();
        INVERSE_NORMAL.set(ROOT.last().normal()).invert();
        ModelPart[] parts = parts(model);
        for (int i = 0; i < parts.length; i++) {
            POSES[i] = parts[i].storePose();
            // The parts stay at their initial pose until based loads POSES back.
            parts[i].loadPose(parts[i].getInitialPose());
        }
        // Records which model was rested, so based restores only that one.
        resting = model;
        bending = renderer;
    }

    /** Restores the pose saved by {@link #base}. */
    public static void based(HumanoidModel<?> model) {
        // A call with a different model, or without a matching base, does nothing. Clearing
        // resting afterwards keeps a repeat call from reloading stale poses.
        if (resting != model) return;
        ModelPart[] parts = parts(model);
        for (int i = 0; i < parts.length; i++) parts[i].loadPose(POSES[i]);
        resting = null;
    }

    /** Wraps the consumer while this renderer's armour is being bent; otherwise returns it unchanged. */
    public static VertexConsumer vertices(Object renderer, VertexConsumer vertices) {
        // Renderers are matched by identity, and each call wraps the consumer in a new Bent.
        return renderer == bending && vertices != null ? new Bent(vertices) : vertices;
    }

    /** Records the bone about to be drawn. */
    public static void cubes(Object bone) {
        // Bent.target reads this field on every vertex, so it must be set before a bone's vertices
        // are written.
        drawing = bone;
    }

    private static Object drawing;

    private static ModelPart[] parts(HumanoidModel<?> model) {
        return new ModelPart[] {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
    }

    private static boolean bones(Object renderer) {
        try {
            if (fields == null) {
                // The slot fields are declared on GeckoLib's shared base class, not on the concrete renderer.
                Class<?> type = renderer.getClass();
                while (type != null && !type.getName().equals(RENDERER)) type = type.getSuperclass();
                if (type == null) throw new ClassNotFoundException(RENDERER);
                Field[] found = new Field[ARMOR.length];
                for (int i = 0; i < ARMOR.length; i++) {
                    found[i] = type.getDeclaredField(ARMOR[i]);
                    found[i].setAccessible(true);
                }
                // Loaded through the renderer's own class loader, and without initialising the
                // class.
                parent = Class.forName(BONE, false, type.getClassLoader()).getMethod("getParent");
                fields = found;
            }
            // Read again on every call, because each renderer owns its own bone objects.
            for (int i = 0; i < ARMOR.length; i++) BONES[i] = fields[i].get(renderer);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Sets broken and logs the warning, so this failure path runs at most once.
            broken = true;
            SpaPacks.LOGGER.warn("GeckoLib found but its armor renderer differs; GeckoLib armor is drawn straight on the bent rig", e);
            return false;
        }
    }

    /** The RIG slot of the nearest armour bone at or above this bone, or -1. */
    private static int slot(Object bone) {
        try {
            // Starts at the bone itself and follows getParent upward, so the nearest slot wins. A
            // bone nested under rightBoot returns SLOTS[6] = 4, and a bone under no slot bone
            // returns -1.
            for (Object b = bone; b != null; b = parent.invoke(b)) {
                for (int i = 0; i < BONES.length; i++) {
                    if (BONES[i] == b) return SLOTS[i];
                }
            }
            return -1;
        } catch (ReflectiveOperationException e) {
            // Reports the failure through SafeMode and treats the bone as having no slot, so its
            // vertices pass through.
            SafeMode.fail("bending GeckoLib armor", e);
            return -1;
        }
    }

    /**
     * Passes vertices of bones outside any armour slot straight through; the rest are mapped back
     * through the inverse root transform and written to the skinned consumer for their slot.
     */
    private static final class Bent extends Vertices.Sink {
        private final VertexConsumer delegate;
        private Object bone;
        /**
         * bone and slot cache the last lookup, so the parent walk reruns only when drawing changes.
         */
        private int slot = -1;
        private VertexConsumer current;
        private final Vector3f position = new Vector3f();
        private final Vector3f normal = new Vector3f();

        Bent(VertexConsumer delegate) {
            this.delegate = delegate;
            current = delegate;
        }

        private VertexConsumer target() {
            if (drawing != bone) {
                bone = drawing;
                slot = drawing == null ? -1 : GeoArmorBend.slot(drawing);
            }
            // Called for every vertex; a slot of -1 selects the unwrapped delegate.
            return slot < 0 ? delegate : RigBend.skinnedAtRest(delegate, ROOT.last(), slot);
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            VertexConsumer target = target();
            // Pass-through is decided by identity with the delegate.
            if (target == delegate) {
                Vertices.put(delegate, x, y, z, color, u, v, overlay, light, nx, ny, nz);
                return;
            }
            // Reuses the scratch vectors. The normal is renormalised because the inverse normal
            // matrix can change its length.
            INVERSE.transformPosition(x, y, z, position);
            INVERSE_NORMAL.transform(normal.set(nx, ny, nz)).normalize();
            Vertices.put(target, position.x, position.y, position.z, color, u, v, overlay, light, normal.x, normal.y, normal.z);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // current is fixed when a vertex starts, so the setters that follow write to the same
            // consumer.
            current = target();
            if (current == delegate) {
                Vertices.begin(delegate, x, y, z);
            } else {
                INVERSE.transformPosition(x, y, z, position);
                Vertices.begin(current, position.x, position.y, position.z);
            }
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            // Depends on current having been chosen by addVertex(x, y, z) for this vertex.
            if (current == delegate) {
                Vertices.normal(delegate, x, y, z);
            } else {
                INVERSE_NORMAL.transform(normal.set(x, y, z)).normalize();
                Vertices.normal(current, normal.x, normal.y, normal.z);
            }
            return this;
        }

        @Override protected void end() { Vertices.end(current); }

        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            Vertices.color(current, red, green, blue, alpha); return this;
        }

        @Override public VertexConsumer setColor(int argb) {
            // Unpacks ARGB. For 0x80FF2010 this gives red 0xFF, green 0x20, blue 0x10 and alpha
            // 0x80; the unsigned shift keeps alpha from sign-extending.
            return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
        }

        /**
         * UV, overlay and light go to current unchanged, because only position and normal need the
         * inverse transform.
         */
        @Override public VertexConsumer setUv(float u, float v) { Vertices.uv(current, u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { Vertices.overlay(current, u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { Vertices.light(current, u, v); return this; }
    }
}
