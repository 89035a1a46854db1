/*
 * Job 1 and the start: NeoForge's way of starting the mod, run through the stand-in loader.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void theStartInstallsTheRigAndAFrameDrawsIt() throws Exception {
        String out = Play.hooked(Play.example("walk"));
        assertTrue(out.contains("started com.seldania.spapacks.platform.NeoForgeEntry"), out);
        assertTrue(out.contains("renderer default: model RigPlayerModel"));
        assertTrue(out.contains("renderer slim: model RigPlayerModel"));
        List<Integer> model = Play.counts(out, "model \\| entity_translucent");
        assertEquals(6, model.size());
        // Vanilla's player is 12 boxes of 24 vertices; the rig's mesh is drawn instead.
        assertTrue(model.stream().allMatch(n -> n > 288), model.toString());
        assertTrue(out.contains("[spa] 57 bent clips"), "the reload listener ran over the mod's own pack");
    }
}
