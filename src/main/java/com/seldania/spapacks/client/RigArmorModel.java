/*
 * Draws a humanoid armor model over the bent rig's skinned surface when follow() has set a
 * palette, and otherwise falls back to the vanilla draw. An optional slot mask limits which of the
 * six parts a piece draws. Any throw while drawing goes to SafeMode, and the vanilla draw is used
 * for that call.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.rig.RigSurface;
import com.seldania.spapacks.rig.SkinnedMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * The humanoid armor model, drawn over the bent rig's surface when a palette is set
 * ({@link #renderToBuffer}); otherwise the vanilla draw.
 */
public final class RigArmorModel extends HumanoidModel<AbstractClientPlayer> implements RigRoots.Drawn {
    /** The armor slots: which parts each piece draws, by index in {@link #parts}. */
    public static final boolean[] HEAD = {true, false, false, false, false, false};
    /**
     * A part at index i is drawn only where the mask is true, so CHEST draws parts 1, 2 and 3, and
     * FEET draws parts 4 and 5.
     */
    public static final boolean[] CHEST = {false, true, true, true, false, false};
    public static final boolean[] LEGS = {false, true, false, false, true, true};
    public static final boolean[] FEET = {false, false, false, false, true, true};

    private final RigSurface surface;
    private final ModelPart[] parts;
    /** The parts this piece draws, or null for all of them. */
    private final boolean[] slot;
    /**
     * Scratch space for the parts' visibility, saved before a masked draw and restored after it.
     */
    private final boolean[] visible = new boolean[6];
    private boolean custom;

    public RigArmorModel(ModelPart root, float inflate) {
        this(root, inflate, null);
    }

    public RigArmorModel(ModelPart root, float inflate, boolean[] slot) {
        super(root);
        // Every armor piece uses the ALEX mesh with this model's inflate.
        this.surface = new RigSurface(SkinnedMesh.ALEX, false, false, inflate);
        this.parts = RigPlayerModel.parts(this);
        this.slot = slot;
        RigRoots.register(root, this);
    }

    /** For a slot piece outside a first-person pass, makes every part visible. */
    void showParts(Object state) {
        // Full-model pieces and first-person passes keep their visibility; the slot mask is
        // applied later, in drawRig.
        if (slot == null || FIRST_PERSON.get(state.getClass()).test(state)) return;
        for (ModelPart part : parts) part.visible = true;
    }

    /** Resolved once per state class. */
    private static final ClassValue<Predicate<Object>> FIRST_PERSON = new ClassValue<>() {
        @Override
        protected Predicate<Object> computeValue(Class<?> type) {
            try {
                Method pass = type.getMethod("playerAnimLib$isFirstPersonPass");
                return state -> {
                    try {
                        return Boolean.TRUE.equals(pass.invoke(state));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // A pass that cannot be classified counts as third person.
                        return false;
                    }
                };
            } catch (NoSuchMethodException | RuntimeException e) {
                // A state class without the method is always treated as third person.
                return state -> false;
            }
        }
    };

    /** Takes this frame's rig palette; null falls back to the vanilla draw. */
    void follow(float[][] palette) {
        // A null palette also skips sampling, so the surface keeps its last sampled shape but is
        // not drawn.
        this.custom = palette != null;
        if (custom) surface.sample(palette);
    }

    public boolean drawRig(PoseStack matrices, VertexConsumer vertices, int light, int overlay, int color) {
        if (!custom) return false;
        if (slot == null) {
            AlexRenderer.draw(SkinnedMesh.ALEX, surface, parts, matrices, vertices, light, overlay, color);
            return true;
        }
        // A part draws only if it was visible and the slot allows it; for example, FEET hides part
        // 1 even when vanilla showed it.
        for (int i = 0; i < 6; i++) { visible[i] = parts[i].visible; parts[i].visible = visible[i] && slot[i]; }
        try {
            AlexRenderer.draw(SkinnedMesh.ALEX, surface, parts, matrices, vertices, light, overlay, color);
        } finally {
            // A draw that throws must leave the parts' visibility as it found it.
            for (int i = 0; i < 6; i++) parts[i].visible = visible[i];
        }
        return true;
    }

    @Override
    public void renderToBuffer(PoseStack matrices, VertexConsumer vertices, int light, int overlay, int color) {
        // The vanilla draw runs whenever the rig is not drawn: safe mode is off, there is no
        // palette, or the draw failed.
        if (!drawnRig(matrices, vertices, light, overlay, color)) super.renderToBuffer(matrices, vertices, light, overlay, color);
    }

    private boolean drawnRig(PoseStack matrices, VertexConsumer vertices, int light, int overlay, int color) {
        try {
            return !SafeMode.off() && drawRig(matrices, vertices, light, overlay, color);
        } catch (Throwable e) {
            // Throwable, so linkage errors reach safe mode too.
            SafeMode.fail("drawing the rig", e);
            return false;
        }
    }
}
