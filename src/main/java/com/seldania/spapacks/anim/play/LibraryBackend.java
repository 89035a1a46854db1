/*
 * Implements the Backend queries over a clip lookup. Every query resolves the name again through
 * clip() and has an answer for a missing clip. lay mirrors through two scratch poses sized from
 * the skeleton, and because those poses are shared fields, lay must not run re-entrantly or from
 * two threads on one instance.
 */
package com.seldania.spapacks.anim.play;

import com.seldania.spapacks.anim.pose.Poses;
import com.seldania.spapacks.anim.pose.Skeleton;

/**
 * Query and sample a backend's clip library.
 *
 * Subclasses supply {@link #clip(String)}, which resolves a name to the clip, or null.
 */
abstract class LibraryBackend implements Backend {

    private final float[][] mirrored;
    private final float[][] scratch;

    LibraryBackend(Skeleton skeleton) {
        this.mirrored = skeleton.newPose();
        this.scratch = skeleton.newPose();
    }

    /**
     * The clip under this name, or null.
     */
    abstract PlayableClip clip(String name);

    @Override
    public boolean has(String clip) {
        return clip(clip) != null;
    }

    @Override
    public double seconds(String clip) {
        PlayableClip c = clip(clip);
        // A missing clip answers 0 seconds, and likewise no loop, no hold, 0 stride and not
        // additive.
        return c == null ? 0 : c.seconds();
    }

    @Override
    public boolean loops(String clip) {
        PlayableClip c = clip(clip);
        return c != null && c.loops();
    }

    @Override
    public boolean holds(String clip) {
        PlayableClip c = clip(clip);
        return c != null && c.holds();
    }

    @Override
    public double stride(String clip) {
        PlayableClip c = clip(clip);
        return c == null ? 0 : c.stride();
    }

    @Override
    public boolean additive(String clip) {
        PlayableClip c = clip(clip);
        return c != null && c.additive();
    }

    @Override
    public int keyed(String clip, int bone, boolean mirror) {
        // Here an unknown clip keys no channels, unlike the Backend default of all three.
        PlayableClip c = clip(clip);
        // Mirrored: ask about the bone on the other side.
        return c == null ? 0 : c.keyed(mirror ? skeleton().mirror(bone) : bone);
    }

    /**
     * Lay a clip onto a pose, mirrored if asked.
     */
    void lay(PlayableClip clip, double time, boolean phased, boolean mirror, float[][] out) {
        if (!mirror) {
            clip.lay(time, phased, out);
            return;
        }
        // Mirror the pose, lay the clip onto it, then mirror the result back.
        Poses.mirror(skeleton(), out, mirrored, scratch);
        // The clip lays onto the mirrored copy of what out already held, so bones it doesn't key
        // come back through the second mirror.
        clip.lay(time, phased, mirrored);
        Poses.mirror(skeleton(), mirrored, out, scratch);
    }

    /**
     * Lay a named clip, or leave the pose untouched when there is no such clip.
     */
    void layNamed(String clip, double time, boolean phased, boolean mirror, float[][] out) {
        PlayableClip c = clip(clip);
        // An unknown name is skipped rather than resetting the pose.
        if (c != null) {
            lay(c, time, phased, mirror, out);
        }
    }
}
