/*
 * Issue 8, the config screen on the Cloth Config stand-in and the lang file: examples/screen.txt
 * opens the screen through the factory the mod registered, edits a general switch, an item row
 * and the CEM toggle, turns the mod off and saves. Saving returns to the game, so examples/cem_prompt.txt,
 * turning CEM on with no Fresh Animations pack, gets the prompt on the next tick.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigScreenTest {
    @Test
    void theScreenEditsSavesAndReloads() throws Exception {
        String out = Play.example("screen");
        String opened = listing(out, "> screen open"), edited = listing(out, "> screen list");
        // Three pages, every label translated.
        for (String page : List.of("[General]", "[Items]", "[Animations]")) assertTrue(opened.contains(page), opened);
        assertFalse((opened + edited).contains("spa_packs."), "a raw translation key is shown");
        // The CEM toggle, unsaved, decides which animation set is shown.
        assertTrue(opened.contains("\n    Sneak = true") && opened.contains("(hidden) Sprint stop = false"), opened);
        assertTrue(edited.contains("\n    Sprint stop = false") && edited.contains("(hidden) Sneak = true"), edited);
        // The added row starts on the held item.
        assertTrue(edited.contains("Item id = minecraft:stick\n        Animation = Swing · Hoe"), edited);
        String file = out.substring(out.indexOf("> config"));
        assertTrue(file.contains("\"enabled\": false,\n  \"cemEnabled\": false"), file);
        assertTrue(file.contains("\"lanternPhysics\": false"), file);
        assertTrue(file.contains("\"item\": \"minecraft:stick\",\n      \"animation\": \"swing:hoe\""), file);
        // Turning the mod off reloads the resources on save, and the next frame is vanilla's player.
        assertTrue(listing(out, "> screen save").contains("bent clips"), "no reload on save");
        List<Integer> model = Play.counts(out, "model");
        assertTrue(model.get(0) > 288 && model.get(1) == 288, model.toString());
    }

    @Test
    void savingReturnsToTheGameAndCemOnWithNoPackBringsThePrompt() throws Exception {
        List<String> shown = Play.example("cem_prompt").lines().filter(l -> l.startsWith("  screen: ")).toList();
        assertEquals("  screen: null", shown.get(0));
        assertTrue(shown.get(1).startsWith("  screen: ConfirmScreen[No CEM player animation]"), shown.get(1));
    }

    /** The lines a screen line printed, up to the next scenario line. */
    private static String listing(String out, String line) {
        int from = out.indexOf(line);
        return out.substring(from, out.indexOf("\n> ", from + 1));
    }
}
