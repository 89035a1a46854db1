/*
 * Job 20: the first-person hands are drawn unbent, the same before and after a bent third-person
 * frame (the two "hand" lines of examples/armour.txt).
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class FirstPersonTest {
    @Test
    void theHandsAreDrawnUnbentAfterABentFrame() throws Exception {
        String out = Play.example("armour");
        // The arm and sleeve are one box each (24 vertices), in the same place both times.
        assertEquals(List.of(24, 24, 24, 24), Play.counts(out, "hand \\|"), out);
        List<double[]> hands = Play.bounds(out, "hand \\|");
        assertEquals(List.of(hands.get(0)[2], hands.get(1)[2]), List.of(hands.get(2)[2], hands.get(3)[2]));
        assertEquals(List.of(hands.get(0)[5], hands.get(1)[5]), List.of(hands.get(2)[5], hands.get(3)[5]));
    }
}
