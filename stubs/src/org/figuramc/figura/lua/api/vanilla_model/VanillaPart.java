/*
 * Stand-in for Figura's VanillaPart: a vanilla part a script set visible or hidden (null: as
 * vanilla draws it).
 */
package org.figuramc.figura.lua.api.vanilla_model;

public class VanillaPart {
    private Boolean visible;

    public void setVisible(Boolean visible) {this.visible = visible;}

    public boolean checkVisible() {return visible == null || visible;}
}
