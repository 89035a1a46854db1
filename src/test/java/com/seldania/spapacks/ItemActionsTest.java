/*
 * Job 5: item actions. examples/items.txt, with the config and pack in examples/items, swings a
 * sword, a pickaxe, the empty hand and a stick, eats, draws a bow and holds a torch and a lantern;
 * the debug HUD names each action, and a newly held sword is drawn in through ItemDissolve.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ItemActionsTest {
    static final String ITEM = "layer ItemInHandLayer \\| item_entity_translucent_cull\\[minecraft:textures/item/";
    static final String SWORD = ITEM + "diamond_sword";

    /** Each config's play of items.txt, played once. */
    private static final Map<String, String> PLAYED = new HashMap<>();

    /** examples/items.txt with its config file, its pack and the debug HUD on. */
    static synchronized String items(String config) throws Exception {
        String out = PLAYED.get(config);
        if (out == null) PLAYED.put(config, out = Play.example(Play.game(config), "items", "--pack", "examples/items", "-Dspa.debug"));
        return out;
    }

    static String config() throws Exception {
        return Files.readString(Path.of("examples/items/config/spa_packs.json"));
    }

    @Test
    void eachItemGivesItsActionAndANewItemIsDrawnIn() throws Exception {
        String out = items(config());
        // The stick's mace swing is the config's rule, which wins over the pack's axe.
        for (String action : List.of("sword_combo: tool_sword_swing", "swing: tool_pickaxe_swing", "swing: punch",
                "swing: tool_mace_swing", "use: eating", "use: use_bow", "release: release_bow",
                "hold_main: hold_light", "hold_main: hold_lantern")) {
            assertTrue(out.contains("  hud: " + action + " "), action + "\n" + out);
        }
        String[] frames = Play.frames(out);
        // Frames 2-4 after taking the sword: nothing drawn, then cells with a glow, then the whole item.
        assertEquals(List.of(), Play.counts(frames[2], SWORD));
        assertTrue(Play.counts(frames[3], SWORD).get(0) > 8, frames[3]);
        assertTrue(frames[3].contains("| lightning: "), frames[3]);
        assertEquals(List.of(8), Play.counts(frames[4], SWORD));
    }

    @Test
    void onlyTheMainHandsNewItemIsDrawnInAndADrawNoneRuleShowsItWhole() throws Exception {
        String out = Play.run(Play.game("{\"itemAnimations\": [{\"item\": \"minecraft:diamond_sword\", \"animation\": \"draw:none\"}]}"),
                "play 5\nhold main minecraft:iron_sword\nhold off minecraft:shield\ntick\nframe\n"
                        + "play 30\nhold main minecraft:diamond_sword\ntick\nframe\n");
        String[] frames = Play.frames(out);
        assertEquals(List.of(), Play.counts(frames[1], ITEM + "iron_sword"));
        assertEquals(List.of(8), Play.counts(frames[1], ITEM + "shield"));
        assertEquals(List.of(8), Play.counts(frames[2], SWORD));
    }

    @Test
    void aHeldUsePlaysItsChainOnceBesideAReleasedOne() throws Exception {
        // Two chain actions in one slot: a held use plays its chain once, though the sneak chain's trigger is up.
        Path pack = Files.createTempDirectory("spa-pack");
        Files.writeString(Files.createDirectories(pack.resolve("assets/spa_packs/spa/graph")).resolve("player.json"),
                "{\"slots\": [\"full\", \"upper\", \"off_hand\", \"main_hand\", \"chains\"], \"actions\": ["
                        + "{\"id\": \"sneak_chain\", \"slot\": \"chains\", \"trigger\": \"q.sneaking\", \"chain\": true, \"clip\": {\"pick\": \"0\", \"of\": [\"punch\"]}},"
                        + "{\"id\": \"use_chain\", \"slot\": \"chains\", \"trigger\": \"q.using\", \"chain\": true, \"clip\": {\"pick\": \"0\", \"of\": [\"punch\"]}}]}");
        String[] frames = Play.frames(Play.scenario("debug on\nhold main minecraft:bow\nplay 5\nuse\ntick\nframe\nplay 20\nframe\n",
                "--pack", pack.toString(), "-Dspa.debug"));
        assertTrue(frames[1].contains("  hud: use_chain: punch "), frames[1]);
        assertFalse(frames[2].contains("use_chain"), "the held use played its chain again\n" + frames[2]);
    }
}
