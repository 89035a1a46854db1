/*
 * Stand-in for Minecraft 1.21.1's KeyMapping: a named key that is held or not.
 */
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean down;

    public KeyMapping(String name, int keyCode, String category) {this.name = name;}

    public String getName() {return name;}

    public boolean isDown() {return down;}

    public void setDown(boolean down) {this.down = down;}
}
