/*
 * Job 12: the animation switches (AnimationToggles via Decisions), turned off in the config screen;
 * the debug HUD shows the plan they change.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AnimationTogglesTest {
    @Test
    void offSwitchesHandTheSneakToVanillaAndDropTheDrawLayer() throws Exception {
        String[] frames = Play.frames(Play.example("switches", "-Dspa.debug"));
        assertTrue(frames[1].contains("  hud: SPA ground / sneak") && frames[1].contains("  hud: base: sneak_idle 100%"), frames[1]);
        assertTrue(frames[2].contains("  hud: draw: draw_item"), frames[2]);
        // Sneak off: the same state with no base of the mod's, vanilla's parts move.
        assertTrue(frames[3].contains("  hud: SPA ground / sneak") && frames[3].contains("  hud: base:\n"), frames[3]);
        // Draw item off (an addition): the newly held torch has no draw layer and shows whole.
        assertFalse(frames[3].contains("draw"));
        assertTrue(frames[3].contains("textures/item/torch.png"));
    }
}
