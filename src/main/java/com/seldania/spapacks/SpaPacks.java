/*
 * Holds the mod id and shared logger; init() hands PlayerAnimations.install to SafeMode.run under
 * the label "startup".
 */
package com.seldania.spapacks;

import com.seldania.spapacks.client.PlayerAnimations;
import com.seldania.spapacks.client.SafeMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpaPacks {
    public static final String MOD_ID = "spa_packs";
    public static final Logger LOGGER = LoggerFactory.getLogger("SmoothPlayerAnimations");

    private SpaPacks() {
    }

    public static void init() {
        SafeMode.run("startup", PlayerAnimations::install);
    }
}
