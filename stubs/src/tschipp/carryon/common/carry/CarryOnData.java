/*
 * Stand-in for Carry On's CarryOnData: what a player carries (a block or entity id), if anything.
 */
package tschipp.carryon.common.carry;

public final class CarryOnData {
    private String carried;

    public void carry(String id) {carried = id;}

    public void clear() {carried = null;}

    public boolean isCarrying() {return carried != null;}
}
