/*
 * Job 15: another mod calling SpaApi, over a pack whose graph reads x.demo.crawl and x.demo.punch.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApiTest {
    @Test
    void signalsChangeThePlanAndTheQueriesAnswer() throws Exception {
        String out = Play.example("api", "--pack", "examples/packs/api", "-Dspa.debug");
        assertTrue(out.contains("api bent: bentRigEnabled true, onBentRig true"), out);
        assertTrue(out.contains("api clip: clipSeconds 0.7\n") && out.contains("api clip: clipSeconds -1.0\n"));
        assertTrue(out.contains("api set refused: external name \"Demo.Crawl\""));
        String[] frames = Play.frames(out);
        assertTrue(frames[1].contains("  hud: SPA ground / idle"));
        assertTrue(frames[3].contains("  hud: SPA ground / api_crawl"), frames[3]);
        assertTrue(frames[4].contains("  hud: SPA ground / idle") && frames[4].contains("  hud: api_punch: punch"), frames[4]);
        // The item anchor: none before a frame drew, then where the drawn sword is (the player
        // stands at 0.5 64 0.5 and is drawn from its feet).
        assertTrue(frames[0].contains("api anchor: none"));
        double[] at = Play.anchors(frames[2]).get(0);
        double[] item = Play.bounds(frames[2], "layer ItemInHandLayer").get(0);
        double[] feet = {0.5, 64, 0.5};
        for (int i = 0; i < 3; i++) {
            double v = at[i] - feet[i];
            assertTrue(v > item[2 * i] - 0.05 && v < item[2 * i + 1] + 0.05, "axis " + i + ": " + v);
        }
    }
}
