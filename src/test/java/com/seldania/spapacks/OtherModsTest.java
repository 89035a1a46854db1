/*
 * Jobs 18 and 19: the other mods the mod reads by reflection, each on its stand-in, named with
 * --mods: animation mods' poses blended over the rig, Figura's hidden head, ETF's face skin, Iris's
 * shadow pass, Touch'n Motion on the CEM layer, WaveyCapes, and the hand reach held back.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class OtherModsTest {
    /**
     * A regex head for Play.bounds and Play.counts, which put two spaces before it at line start;
     * the pipe is escaped so it matches literally instead of acting as alternation.
     */
    private static final String MODEL = "model \\| entity_translucent";
    /**
     * Used with contains, not as a regex, so the open bracket is literal; each test appends the
     * skin file and the closing bracket, such as steve.png], to complete the texture.
     */
    private static final String FACE = "  layer FaceOverlayLayer | entity_translucent[minecraft:textures/entity/player/wide/";

    /** The front (z max) of each frame's model, where an arm held out shows. */
    private static List<Double> fronts(String out) {
        // Play.bounds gives x min, x max, y min, y max, z min, z max for each matching line, so
        // index 5 is z max, one value per frame drawn.
        return Play.bounds(out, MODEL).stream().map(b -> b[5]).toList();
    }

    @Test
    void anAnimationModsArmPoseShowsInTheRigUnlessExternalAnimationsAreOff() throws Exception {
        // Two frames: one at tick 2 before the mod's line and one five ticks after it, so index 0
        // is before the pose and index 1 after. The slots take the mod id and its bone name.
        String lines = "tick 2\nframe\nmod %s %s pitch -90\ntick 5\nframe\n";
        List<Double> kosmx = fronts(Play.scenario(lines.formatted("playeranimator", "rightArm"), "--mods", "playeranimator"));
        assertTrue(kosmx.get(1) > kosmx.get(0) + 0.25, "the right arm is held out in front: " + kosmx);
        List<Double> pal = fronts(Play.scenario(lines.formatted("player_animation_library", "right_arm"),
                "--mods", "player_animation_library"));
        assertTrue(pal.get(1) > pal.get(0) + 0.25, "Player Animation Library's bone: " + pal);
        // Play.game(config) writes config/spa_packs.json before the start, so this run differs
        // from the first only by externalAnimations being false.
        List<Double> off = fronts(Play.run(Play.game("{\"externalAnimations\": false}"), lines.formatted("playeranimator", "rightArm"), "--mods", "playeranimator"));
        assertEquals(off.get(0), off.get(1), 0.002, "externalAnimations off: the rig keeps its own arm");
    }

    @Test
    void aFiguraAvatarHidingTheHeadHidesTheFaceUnlessItMayNotEditTheModel() throws Exception {
        // Splitting at each "> mod figura" gives the output before the first such line, between
        // the first and second, and after the second; frames[2] exists only if there are two.
        String[] frames = Play.example("mods-face", "--mods", "figura", "--pack", "examples/mods-pack").split("> mod figura");
        assertTrue(frames[0].contains(FACE + "steve.png]"), frames[0]);
        assertFalse(frames[1].contains("FaceOverlayLayer"), "the hidden head has no face: " + frames[1]);
        assertTrue(frames[2].contains(FACE + "steve.png]"), "edits refused, the face is back: " + frames[2]);
    }

    @Test
    void etfGivesTheFaceItsSkinVariantAndAnEmissivePass() throws Exception {
        String out = Play.example("mods-face", "--mods", "entity_texture_features", "--pack", "examples/mods-pack");
        // The pack's variant and the emissive pass must each draw one four-vertex quad on the face
        // layer.
        assertTrue(out.contains(FACE + "steve2.png]: 4 vertices"), "the pack's variant for Steve: " + out);
        assertTrue(out.contains(FACE + "steve_e.png]: 4 vertices"), "the skin's emissive pass: " + out);
    }

    @Test
    void inIrisShadowPassTheCapeIsNotSteppedAndNoAnchorIsRecorded() throws Exception {
        String shadow = Play.example("mods-cape", "--mods", "iris");
        // The same example with its "mod iris shadow on" line removed, so main differs from shadow
        // only in the shadow pass being off.
        String main = Play.scenario(Files.readString(Path.of("examples/mods-cape.txt")).replace("mod iris shadow on", ""),
                "--mods", "iris");
        // One bounds array per frame's CapeLayer line; index 2 is y min, the cape's lower edge,
        // compared between the first and the fourth frame.
        List<double[]> still = Play.bounds(shadow, "layer CapeLayer"), swung = Play.bounds(main, "layer CapeLayer");
        assertTrue(swung.get(3)[2] > swung.get(0)[2] + 0.1, "walking lifts the cape's lower edge");
        assertEquals(still.get(0)[2], still.get(3)[2], 0.03, "in the shadow pass the cloth only hangs");
        assertTrue(main.contains("api anchor: at "), main);
        assertTrue(shadow.contains("api anchor: none"), shadow);
    }

    @Test
    void touchNMotionPosesThePartsAfterTheCem() throws Exception {
        String out = Play.example("mods-cem", "--mods", "touchnmotion", "--pack", "examples/mods-pack");
        List<Double> front = fronts(out);
        // The pack's CEM holds the right arm forward; Touch'n Motion's turn of 90 degrees is added after it.
        assertTrue(front.get(0) > 0.5, "the CEM's arm: " + front);
        assertEquals(0.264, front.get(1), 0.01, "turned back down by Touch'n Motion: " + front);
    }

    @Test
    void waveyCapesTakesTheCapeAndVanillasCloakDraws() throws Exception {
        String out = Play.example("mods-cape", "--mods", "waveycapes");
        // Comparing the distinct counts with List.of(24) requires at least one CapeLayer line and
        // every such line to draw 24 vertices.
        assertEquals(List.of(24), Play.counts(out, "layer CapeLayer").stream().distinct().toList(), out);
    }

    /** The model lines of a swing at a stone, or at a note block the hand reaches for, after a mod's line. */
    private static List<String> reach(String block, String line, String... mods) throws Exception {
        // With an empty line argument the scenario just gets a blank line. Three frames follow the
        // swing at partial tick 0.5, and only the "  model" lines are kept, so two calls compare
        // pose by pose.
        return Play.scenario("block 0 65 1 minecraft:" + block + "\nlook 0 20\n" + line
                + "\ntick 2\nframe\nswing\ntick 1\nframe 0.5\ntick 1\nframe 0.5\ntick 1\nframe 0.5\n", mods)
                .lines().filter(l -> l.startsWith("  model")).toList();
    }

    @Test
    void carryingParCoolAndBetterCombatAttacksHoldTheHandReachBack() throws Exception {
        // Baseline: the two blocks must give different model lines, or the loop below would pass
        // without showing anything.
        assertNotEquals(reach("stone", ""), reach("note_block", ""), "without them the hand reaches for the note block");
        String[][] mods = {{"carryon", "mod carryon carry minecraft:chest"}, {"parcool", "mod parcool action vault"},
            {"bettercombat", "mod bettercombat attack 40"}};
        for (String[] m : mods) {
            // With each mod active and its line played, the stone and note block swings must print
            // identical model lines; m[0] is both the --mods value and the failure message.
            assertEquals(reach("stone", m[1], "--mods", m[0]), reach("note_block", m[1], "--mods", m[0]), m[0]);
        }
    }
}
