/*
 * Nudges the head and hat of a drawn rig model 2% deeper for one draw and restores the saved
 * scales at end(), with at most one nudge active at a time.
 */
package com.seldania.spapacks.client;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Scales the head and hat of a drawing rig model slightly along z; {@link #end()} restores
 * the original scales.
 */
public final class PunchyFaces {
    /** Relative z-scale added to the head and hat. */
    private static final float LIFT = 0.02F;

    private static ModelPart head;
    private static ModelPart hat;
    private static float headScale;
    private static float hatScale;

    private PunchyFaces() {
    }

    /** Pairs with {@link #end()}. */
    public static void begin(Object model) {
        end(); // restore any earlier nudge first
        // Other models leave nothing saved, so end() does nothing for them.
        if (!(model instanceof RigPlayerModel rig) || !rig.drawsRig()) return;
        head = rig.head;
        hat = rig.hat;
        headScale = head.zScale;
        hatScale = hat.zScale;
        // For example, a head zScale of 1 becomes 1.02.
        head.zScale = headScale * (1F + LIFT);
        hat.zScale = hatScale * (1F + LIFT);
    }

    public static void end() {
        if (head == null) return;
        head.zScale = headScale;
        hat.zScale = hatScale;
        // Clearing the saved parts makes a second end() a no-op.
        head = null;
        hat = null;
    }
}
