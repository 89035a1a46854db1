/*
 * Jobs 10 and 11: with cemEnabled on, a pack's player.jem (examples/cem-pack) poses the vanilla
 * parts and moves the body by its root, and its face entry is baked and drawn on the head; a jem
 * that does not compile is reported, and with no CEM loaded a prompt offers the pack's link.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CemTest {
    private static final String PACK = "examples/cem-pack";
    /** examples/cem.txt with the example pack. */
    private static String example() throws Exception {
        return Play.example("cem", "--pack", PACK);
    }

    /** Plays lines with cemEnabled on in the config file. */
    private static String cem(String lines, String... options) throws Exception {
        return Play.run(Play.game("{\"cemEnabled\": true}"), lines, options);
    }

    /** The highest y of each 24-vertex box of the model in the first frame, in draw order: head, body, right arm, left arm, ... */
    private static List<Double> tops(String out) {
        List<Double> tops = new ArrayList<>();
        List<double[]> vs = Play.vertices(out, 1, "model");
        for (int i = 0; i < vs.size(); i++) {
            double y = vs.get(i)[1];
            if (i % 24 == 0) tops.add(y); else tops.set(i / 24, Math.max(tops.get(i / 24), y));
        }
        return tops;
    }

    @Test
    void theJemPosesTheVanillaParts() throws Exception {
        String out = cem("tick 2\nframe 1 all", "--pack", PACK);
        assertTrue(out.contains("[cem] playing emf/cem/player.jem from pack file/cem-pack"), out);
        List<Double> posed = tops(out), vanilla = tops(cem("tick 2\nframe 1 all"));
        assertEquals(12, posed.size(), "the vanilla model's 12 boxes are drawn");
        // left_arm.rx raises the left arm (box 3) above the shoulder; the body (box 1) stays.
        assertTrue(posed.get(3) > vanilla.get(3) + 0.3, posed + " vs " + vanilla);
        assertEquals(vanilla.get(1), posed.get(1), 1e-3);
    }

    @Test
    void theRootMovesTheWholeBody() throws Exception {
        List<double[]> model = Play.bounds(example(), "model");
        double[] before = model.get(1), hurt = model.get(2);
        // root.ty = hurt_time * 0.2 pixels: 9 a tick after the hit, at the renderer's 0.9375 scale.
        double drop = 9 * 0.2 / 16 * 0.9375;
        assertEquals(before[2] - drop, hurt[2], 2e-3, "feet");
        assertEquals(before[3] - drop, hurt[3], 2e-3, "top of the head");
    }

    @Test
    void theFaceEntryIsDrawnAndAnimated() throws Exception {
        String out = example();
        assertEquals(List.of(4, 4, 4, 4), Play.counts(out, "layer FaceOverlayLayer"), out);
        List<double[]> face = Play.bounds(out, "layer FaceOverlayLayer");
        // mouth.sy = 1 + hurt_time * 0.1: the one-pixel mouth is 0.9 pixels taller in the hurt frame.
        // mouth.jpm has no id of its own: it takes the entry's, so the animations bind to it.
        double rest = face.get(1)[3] - face.get(1)[2], hurt = face.get(2)[3] - face.get(2)[2];
        assertEquals(0.9 / 16 * 0.9375, hurt - rest, 2e-3, "the mouth opens when hurt");
    }

    /** A pack folder holding only emf/cem/player.jem. */
    private static String pack(String jem) throws Exception {
        Path pack = Files.createTempDirectory("pack");
        Files.writeString(Files.createDirectories(pack.resolve("assets/minecraft/emf/cem")).resolve("player.jem"), jem);
        return pack.toString();
    }

    @Test
    void noJemPlaysWhenBadOrUnmarkedAndThePromptOffersTheLink() throws Exception {
        String unmarked = pack("{\"models\":[{\"part\":\"head\",\"id\":\"head\",\"animations\":[{\"head.rx\":\"1\"}]}]}");
        String bad = pack("{\"models\":[{\"animations\":[{\"head.rx\":\"sin(\"}]}]}");
        String out = cem("tick\nscreen show\nscreen press yes\nscreen show\nframe", "--pack", unmarked, "--pack", bad);
        assertTrue(out.contains("[cem] cannot read emf/cem/player.jem from pack file/" + Path.of(bad).getFileName()), out);
        assertTrue(out.contains("player.jem from pack file/" + Path.of(unmarked).getFileName() + " is not Fresh Animations: not used"));
        assertFalse(out.contains("[cem] playing"));
        assertTrue(out.contains("screen: ConfirmScreen[No CEM player animation]")
                && out.contains("Fresh Animations: Player Extension has one. Open its page? [Open page] [Not now]"));
        assertTrue(out.contains("screen: ConfirmLinkScreen[") && out.contains("https://modrinth.com/resourcepack/fa-player-extension"));
        // Vanilla's parts, the head unturned: the top is the hat's.
        assertEquals(1.905, Play.bounds(out, "model").get(0)[3], 2e-3);
    }
}
