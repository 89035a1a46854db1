/*
 * Job 21: MixinAudit, the plugin of the mod's mixin config, logs a hook that found nothing. The
 * tests' own config (spa_packs_test.mixins.json, same plugin) hooks audit.Target, which lacks one spot.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MixinAuditTest {
    @Test
    void aHookThatFoundNothingIsLogged() throws Exception {
        String out = Play.example("mixin_audit");
        assertTrue(out.contains("WARN SmoothPlayerAnimations - TargetMixin could not hook into com.seldania.spapacks.audit.Target (spaPacks$gone)"), out);
        assertFalse(out.contains("(spaPacks$here)"), "a hook that attached is not logged");
    }
}
