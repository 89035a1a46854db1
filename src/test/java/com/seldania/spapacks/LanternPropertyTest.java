/*
 * Job 17: the item property spa_packs:lantern_animation that LanternModel registers.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LanternPropertyTest {
    @Test
    void lanternsReadOneAndOtherItemsNone() throws Exception {
        String out = Play.example("lantern_property");
        // Play.example caches by name and options, so lantern_property is played once; a lantern
        // must read the property as 1.0 and a stick must read none.
        assertTrue(out.contains("prop minecraft:lantern spa_packs:lantern_animation = 1.0"), out);
        assertTrue(out.contains("prop minecraft:stick spa_packs:lantern_animation = none"));
    }
}
