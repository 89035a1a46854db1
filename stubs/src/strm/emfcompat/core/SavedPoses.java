/*
 * Stand-in for EMF Compat Core's SavedPoses: one player's saved part poses by part name, the arms
 * also through their own accessors.
 */
package strm.emfcompat.core;

import java.util.HashMap;
import java.util.Map;

public final class SavedPoses {
    private final Map<String, PoseSnapshot> parts = new HashMap<>();

    public Map<String, PoseSnapshot> parts() {return parts;}

    public PoseSnapshot rightArm() {return parts.get("right_arm");}

    public PoseSnapshot leftArm() {return parts.get("left_arm");}
}
