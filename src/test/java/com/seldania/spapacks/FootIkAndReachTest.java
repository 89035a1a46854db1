/*
 * Job 9: foot IK and hand reach (examples/reach.txt). With footIk on, standing half on a slab puts
 * one foot on it and the other on the floor below; with handReach on, swinging at a lever holds
 * the hand at it. Off, neither happens. Doors are grabbed away from the hinge, and a drop deeper
 * than the feet reach is left alone.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FootIkAndReachTest {
    private static double distance(double[] a, double x, double y, double z) {
        return Math.sqrt((a[0] - x) * (a[0] - x) + (a[1] - y) * (a[1] - y) + (a[2] - z) * (a[2] - z));
    }

    @Test
    void aFootStandsOnTheStepAndTheHandReachesTheLever() throws Exception {
        String on = Play.example("reach");
        String off = Play.example(Play.game("{\"footIk\": false, \"handReach\": false}"), "reach");
        // The lever sits at 0.5 65.5 1.8; the right hand stays at it only with handReach.
        double reached = distance(Play.anchors(on).get(0), 0.5, 65.5, 1.8);
        assertTrue(reached < distance(Play.anchors(off).get(0), 0.5, 65.5, 1.8) - 0.3, on);
        // On the slab's edge (y 64.5) the low foot goes down to the floor only with footIk.
        assertEquals(-0.5, Play.bounds(on, "model").get(1)[2], 0.05);
        assertEquals(0, Play.bounds(off, "model").get(1)[2], 0.05);
    }

    @Test
    void aDoorIsGrabbedAwayFromItsHingeAndACliffIsLeftAlone() throws Exception {
        String door = "block 0 64 1 minecraft:oak_door facing=south hinge=%s\nblock 0 65 1 minecraft:oak_door facing=south hinge=%1$s half=upper\n"
                + "look 0 20\nplay 5\nswing\nplay 6\nframe\napi anchor right_hand\n";
        String left = Play.scenario(door.formatted("left")
                + "block 1 64 0 minecraft:stone\nblock 0 63 0 minecraft:stone\nat 1.06 65 0.5\nplay 10\nframe\n");
        String right = Play.scenario(door.formatted("right"));
        // Hinged on the east (left) the handle is near x 0.12, on the west (right) near x 0.88.
        assertEquals(0.12, Play.anchors(left).get(0)[0], 0.1, left);
        assertTrue(Play.anchors(right).get(0)[0] > 0.5, right);
        // Half off a full block: the floor a block down is out of reach, so no foot is lowered.
        List<double[]> model = Play.bounds(left, "model");
        assertEquals(0, model.get(1)[2], 0.05);
    }
}
