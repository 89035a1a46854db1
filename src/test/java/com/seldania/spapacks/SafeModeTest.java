/*
 * Job 14: safe mode. A throw while the mod draws turns it off for the session, once.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SafeModeTest {
    @Test
    void aThrowTurnsTheModOffLogsAndTellsOnceAndPlayersDrawAsVanilla() throws Exception {
        String out = Play.example("safe_mode");
        List<Integer> model = Play.counts(out, "model");
        assertTrue(model.get(0) > 288, model.toString());
        // Vanilla's player: 12 boxes of 24 vertices, in the failing frame and after.
        assertEquals(List.of(288, 288), model.subList(1, 3));
        assertEquals(1, out.split("ERROR SmoothPlayerAnimations - SmoothPlayerAnimations failed in drawing the rig", -1).length - 1, out);
        assertEquals(1, out.split("  chat \\[red\\]: \\[SPA\\]", -1).length - 1);
    }
}
