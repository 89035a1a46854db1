/*
 * Job 2: the config file config/spa_packs.json, read and written by ModConfig at the start.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigFileTest {
    @Test
    void aFirstStartWritesTheDefaults() throws Exception {
        // A first start with no config file writes every default, and the example's "config" line
        // prints the file as written.
        String out = Play.example("switches");
        // Matched as literal text, so the two-space indent and the order enabled then cemEnabled
        // are part of what is checked.
        assertTrue(out.contains("> config\n{\n  \"enabled\": true,\n  \"cemEnabled\": false,"), out);
        assertTrue(out.contains("\"disabledAnimations\": [],"));
    }

    @Test
    void aFileThatDoesNotParseIsLeftAsItIsAndTheDefaultsHold() throws Exception {
        // The text stops after a comma, so it cannot parse.
        Path game = Play.game("{\"enabled\": false,");
        Path file = game.resolve("config/spa_packs.json");
        String out = Play.run(game, "tick\nframe\n");
        assertTrue(out.contains("WARN SmoothPlayerAnimations - Cannot read"), out);
        // The unreadable file is left on disk byte for byte.
        assertEquals("{\"enabled\": false,", Files.readString(file));
        // Vanilla's model is 12 boxes of 24 vertices, 288 in all; more than that means the rig
        // drew, so enabled kept its default true.
        assertTrue(Play.counts(out, "model").get(0) > 288, "enabled keeps its default: the rig draws");
    }

    @Test
    void listsWrittenAsNullAreRepaired() throws Exception {
        // footIk set to false shows that the rewrite keeps a set value while it replaces the null
        // lists.
        Path game = Play.game("{\"footIk\": false, \"disabledAnimations\": null, \"itemAnimations\": null}");
        Path file = game.resolve("config/spa_packs.json");
        String out = Play.run(game, "tick\nframe\n");
        assertFalse(out.contains("turned itself off"), out);
        String written = Files.readString(file);
        assertTrue(written.contains("\"footIk\": false,"), written);
        assertTrue(written.contains("\"disabledAnimations\": [],") && written.contains("\"itemAnimations\": []"), written);
    }
}
