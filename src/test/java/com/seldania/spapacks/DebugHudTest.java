/*
 * Job 16: the debug HUD (Decisions.install -> Platform.onHud) with -Dspa.debug and the debug
 * screen open, and the debug log.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DebugHudTest {
    @Test
    void theHudShowsThePlanWithTheFlagAndTheDebugScreenOnly() throws Exception {
        // The debug screen opens only after the first frame, so frames[1] is drawn with it closed
        // and frames[2] with it open.
        String out = Play.scenario("tick\nframe\ndebug on\nframe\n", "-Dspa.debug");
        String[] frames = Play.frames(out);
        assertFalse(frames[1].contains("hud:"), "the debug screen is closed");
        assertTrue(frames[2].contains("  hud: SPA ground / idle") && frames[2].contains("  hud: base: idle 100%"), frames[2]);
        assertTrue(out.contains("[spa-debug]"));
        // The same steps without -Dspa.debug must print neither HUD lines nor the debug log.
        String plain = Play.scenario("tick\ndebug on\nframe\n");
        assertFalse(plain.contains("hud:") || plain.contains("[spa-debug]"), plain);
    }
}
