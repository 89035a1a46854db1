/*
 * Integer codes for the use action written to the USE_ACTION and RELEASE_KIND signals, with 0
 * meaning none.
 */
package com.seldania.spapacks.anim.signal;

/** Signal encoding of "what a held item is being used for". */
public final class UseAction {

    public static final int NONE = 0;

    public static final int EAT = 1;

    public static final int DRINK = 2;

    public static final int BLOCK = 3;

    public static final int BOW = 4;

    public static final int SPEAR = 5;

    public static final int CROSSBOW = 6;

    public static final int SPYGLASS = 7;

    public static final int HORN = 8;

    public static final int BRUSH = 9;

    /**
     * Private so the class only holds constants.
     */
    private UseAction() {
    }
}
