/*
 * Stand-in for Player Animation Library's PlayerAnimManager: the animation playing on one player.
 * Each bone it animates holds position and rotation offsets (NaN where it leaves an axis alone);
 * get3DTransform writes them into the bone it is given.
 */
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class PlayerAnimManager {
    private static final Map<Object, PlayerAnimManager> PLAYERS = new WeakHashMap<>();
    /** Bone name -> position x, y, z then rotation x, y, z */
    private final Map<String, float[]> bones = new HashMap<>();

    public static PlayerAnimManager of(Object player) {
        return PLAYERS.computeIfAbsent(player, p -> new PlayerAnimManager());
    }

    /** Sets one channel (0-2 position in pixels, 3-5 rotation in radians) of a bone. */
    public void set(String bone, int channel, float value) {
        bones.computeIfAbsent(bone, k -> {
            float[] v = new float[6];
            Arrays.fill(v, Float.NaN);
            return v;
        })[channel] = value;
    }

    public void stop() {bones.clear();}

    public boolean isActive() {return !bones.isEmpty();}

    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        float[] v = bones.get(bone.name);
        if (v == null) return bone;
        for (int i = 0; i < 6; i++) {
            if (!Float.isNaN(v[i])) (i < 3 ? bone.position : bone.rotation).setComponent(i % 3, v[i]);
        }
        return bone;
    }
}
