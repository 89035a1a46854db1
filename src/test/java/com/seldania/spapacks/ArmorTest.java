/*
 * Job 7: armour is drawn on the rig's surface (examples/armour.txt): an iron chestplate and diamond
 * boots are skinned over the rig, not vanilla's boxes, and bend with the body when it sneaks.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArmorTest {
    @Test
    void aChestplateAndBootsFollowTheBentRig() throws Exception {
        String out = Play.example("armour");
        String chest = "layer HumanoidArmorLayer \\| \\S+iron_layer_1", boots = "layer HumanoidArmorLayer \\| \\S+diamond_layer_1";
        // Vanilla draws the chestplate as 3 boxes (72 vertices) and the boots as 2 (48).
        assertTrue(Play.counts(out, chest).get(0) > 72 && Play.counts(out, boots).get(0) > 48, out);
        // Idle, then sneaking: the body leans forward and the knees bend; the armour goes with them.
        double[] body0 = Play.bounds(out, "model").get(0), body1 = Play.bounds(out, "model").get(1);
        double[] chest0 = Play.bounds(out, chest).get(0), chest1 = Play.bounds(out, chest).get(1);
        double[] boots0 = Play.bounds(out, boots).get(0), boots1 = Play.bounds(out, boots).get(1);
        assertTrue(body1[5] > body0[5] + 0.1, out);
        assertTrue(chest1[5] > chest0[5] + 0.05 && chest1[3] < chest0[3] - 0.02, out);
        assertTrue(boots1[5] > boots0[5] + 0.1, out);
    }
}
