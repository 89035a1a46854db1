/*
 * Stand-in for Player Animation Library's PlayerAnimBone: a named bone's position and rotation.
 */
package com.zigythebird.playeranimcore.bones;

import org.joml.Vector3f;

public class PlayerAnimBone {
    public final String name;
    public final Vector3f position = new Vector3f();
    public final Vector3f rotation = new Vector3f();

    public PlayerAnimBone(String name) {this.name = name;}
}
