/*
 * Lets a ModelPart root carry the model that draws it, so code holding only the root can ask that
 * model to draw its rig. register stores a Drawn model on the root through the Holder interface,
 * and draw reads it back and calls drawRig.
 */
package com.seldania.spapacks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Lets a model part root carry the model that draws it, so code holding
 * only the root can draw the rig through {@link #draw}.
 */
public final class RigRoots {

    private RigRoots() {}

    /** A model part that can carry the model drawing it. */
    public interface Holder {

        /**
         * The carried model, or null when none has been registered.
         */
        Drawn spaPacks$drawn();

        /**
         * Stores the model that draw will call for this part.
         */
        void spaPacks$setDrawn(Drawn model);
    }

    /** The model behind a root. */
    public interface Drawn {

        /** Draws the model at its current pose; false if it did not draw. */
        boolean drawRig(PoseStack matrices, VertexConsumer vertices, int light, int overlay, int color);
    }

    /** Marks {@code root} as drawn by {@code model}. */
    static void register(ModelPart root, Drawn model) {
        ((Holder) (Object) root).spaPacks$setDrawn(model);
    }

    /**
     * Draws whatever model carries {@code root}. Returns false when there is
     * none or it did not draw.
     */
    public static boolean draw(ModelPart root, PoseStack matrices, VertexConsumer vertices,
            int light, int overlay, int color) {
        // The cast goes through Object because the compiler does not accept a direct cast from
        // ModelPart to Holder; it throws ClassCastException if the runtime object does not
        // implement Holder.
        Drawn model = ((Holder) (Object) root).spaPacks$drawn();
        // A root with no model answers false without drawing.
        return model != null && model.drawRig(matrices, vertices, light, overlay, color);
    }
}
