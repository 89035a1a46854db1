/*
 * Job 6: held items ride the rig's hands, and a held lantern hangs from the hand and swings when
 * the player turns, not with lanternPhysics off (examples/items.txt, as ItemActionsTest plays it).
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class HeldItemsTest {
    @Test
    void itemsRideTheHandsAndTheLanternSwingsWhenTurning() throws Exception {
        String on = ItemActionsTest.items(ItemActionsTest.config());
        String off = ItemActionsTest.items(ItemActionsTest.config().replace("\"lanternPhysics\": true", "\"lanternPhysics\": false"));
        // The raised torch is drawn at the rig's right hand (the player stands at 0.5 64 0.5).
        double[] torch = Play.bounds(on, ItemActionsTest.ITEM + "torch").get(0), hand = Play.anchors(on).get(0);
        assertEquals(hand[0] - 0.5, (torch[0] + torch[1]) / 2, 0.2, on);
        assertEquals(hand[1] - 64, (torch[2] + torch[3]) / 2, 0.2);
        assertEquals(hand[2] - 0.5, (torch[4] + torch[5]) / 2, 0.2);
        // The lantern at rest, then after the turn: it swings only with lanternPhysics on.
        List<double[]> swung = Play.bounds(on, ItemActionsTest.ITEM + "lantern"), still = Play.bounds(off, ItemActionsTest.ITEM + "lantern");
        assertEquals(4, swung.size());
        assertEquals(List.of(swung.get(0)[2], swung.get(0)[3]), List.of(still.get(0)[2], still.get(0)[3]));
        assertTrue(Math.abs(swung.get(3)[3] - still.get(3)[3]) > 0.03, on);
        for (double[] b : still.subList(1, 4)) assertEquals(still.get(1)[3], b[3], 0.01);
    }

    @Test
    void aLanternHangsFromTheHand() throws Exception {
        String out = Play.scenario("hold main minecraft:stick\nplay 30\nframe\nhold main minecraft:lantern\nplay 30\nframe\n");
        double[] stick = Play.bounds(out, ItemActionsTest.ITEM + "stick").get(0), lantern = Play.bounds(out, ItemActionsTest.ITEM + "lantern").get(0);
        // Same arm pose, but the lantern is moved to hang from its ring.
        double moved = 0;
        for (int i = 0; i < 6; i++) moved += Math.abs(stick[i] - lantern[i]);
        assertTrue(moved > 0.3, out);
    }
}
