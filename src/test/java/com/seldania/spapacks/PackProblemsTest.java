/*
 * Job 3: a pack with broken pieces beside good ones; SpaResources loads what it can and tells the
 * player the rest in yellow chat.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PackProblemsTest {
    @Test
    void theGoodPiecesLoadAndTheProblemsComeAsYellowChat() throws Exception {
        String out = Play.example("pack_problems", "--pack", "examples/packs/broken", "-Dspa.debug");
        assertTrue(out.contains("[spa] 58 bent clips, 34 vanilla clips, 1 item rules loaded, 10 problem(s)"), out);
        List<String> chat = out.lines().filter(l -> l.startsWith("  chat")).toList();
        assertEquals(9, chat.size(), chat.toString());
        assertTrue(chat.stream().allMatch(l -> l.startsWith("  chat [yellow]: [SPA] ")));
        assertTrue(out.indexOf("  chat") > out.indexOf("> tick"), "shown once a player ticks");
        assertTrue(chat.get(0).contains("demo:broken（file/broken）"));
        assertTrue(chat.get(1).contains("物品规则（file/broken）"));
        // A rule whose item is not a string, or without an item, is a problem line, and the rest
        // of the file still loads: the stick's rule plays and the mod stays on.
        assertTrue(chat.get(2).endsWith("items: skipped {\"item\":5,\"type\":\"hold\"}"), chat.get(2));
        assertTrue(chat.get(3).endsWith("items: skipped {\"type\":\"hold\"}"), chat.get(3));
        assertTrue(chat.get(8).endsWith("……还有 2 个问题，见日志"));
        assertFalse(out.contains("turned itself off"));
        assertTrue(out.contains("  hud: hold_main: hold_light "), out);
        assertTrue(Play.counts(out, "model").get(0) > 288);
    }
}
