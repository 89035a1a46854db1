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
        String out = Play.example("pack_problems", "--pack", "examples/packs/broken");
        assertTrue(out.contains("[spa] 58 bent clips, 34 vanilla clips, 1 item rules loaded, 9 problem(s)"), out);
        List<String> chat = out.lines().filter(l -> l.startsWith("  chat")).toList();
        assertEquals(9, chat.size(), chat.toString());
        assertTrue(chat.stream().allMatch(l -> l.startsWith("  chat [yellow]: [SPA] ")));
        assertTrue(out.indexOf("  chat") > out.indexOf("> tick"), "shown once a player ticks");
        assertTrue(chat.get(0).contains("demo:broken（file/broken）"));
        assertTrue(chat.get(1).contains("物品规则（file/broken）"));
        // A rule without an item is a problem line, and the rest of the file still loads.
        assertTrue(chat.get(2).endsWith("items: skipped {\"type\":\"hold\"}"), chat.get(2));
        assertTrue(chat.get(8).endsWith("……还有 1 个问题，见日志"));
        assertFalse(out.contains("turned itself off"));
        assertTrue(Play.counts(out, "model").get(0) > 288);
    }
}
