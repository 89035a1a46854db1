/*
 * Issue 7, the default animation pack: the shipped graph and clips load without a problem, each
 * move of examples/moves.txt gets its own plan (read off the debug HUD) and pose, and a switch
 * turned off in the config drops its animation.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.seldania.spapacks.anim.signal.Signal;
import com.seldania.spapacks.anim.signal.SignalTracker;
import com.seldania.spapacks.anim.signal.Signals;
import com.seldania.spapacks.anim.signal.TickInput;
import com.seldania.spapacks.anim.signal.WorldProbe;
import com.seldania.spapacks.animation.vanilla.VanillaClip;

class DefaultPackTest {
    @Test
    void eachMoveGetsItsPlanAndPose() throws Exception {
        String out = Play.example("moves", "-Dspa.debug");
        assertTrue(out.contains(" 0 problem(s)"), "the shipped graph and clips load cleanly");
        assertFalse(out.contains("has no clip for"), "a clip the graph names is missing");
        assertEquals(List.of("ground / idle: idle 100%", "ground / walk: walk 3% walk 97%", "ground / walk: run 100%",
                "ground / sneak: sneak_walk 100%", "air / jump: jump 100%", "water / swim: swim 100%",
                "climb / climb: climb 100%", "riding / mount: mount 100%", "ground / idle: idle 100%", "ground / idle: idle 100%"),
                plans(out));
        assertTrue(out.contains("hud: sword_combo: tool_sword_swing 100%"), "the sword swing plays");
        List<String> poses = new ArrayList<>();
        for (double[] b : Play.bounds(out, "model")) poses.add(Arrays.toString(b));
        assertEquals(10, new HashSet<>(poses).size(), "each move has its own pose: " + poses);
    }

    @Test
    void aSwitchTurnedOffDropsItsAnimation() throws Exception {
        String out = Play.run(Play.game("{\"disabledAnimations\": [\"sword\"]}"), """
                debug on
                hold main minecraft:diamond_sword
                tick 10
                frame
                swing
                tick 1
                frame
                """, "-Dspa.debug");
        // The HUD shows both frames' plans, and the sword swing is dropped from them.
        assertEquals(2, plans(out).size(), out);
        assertFalse(out.contains("sword_swing"), out);
    }

    @Test
    void aHighSlimeHopWithoutJumpIsABounce() {
        // A slime liftoff slower than an instant bounce, held as grounded, turns bouncing once it rises past 2 blocks.
        SignalTracker tracker = new SignalTracker();
        WorldProbe slime = new WorldProbe() {
            @Override public boolean slimeBelow() { return true; }
            @Override public int clearBelow(int max) { return max; }
        };
        Signals out = new Signals();
        for (int t = 0; t < 10; t++) {
            TickInput in = new TickInput();
            in.local = true;
            in.onGround = t < 4;
            in.onSlime = t < 4;
            in.velocityY = t < 4 ? 0 : 0.5;
            in.y = t < 4 ? 0 : (t - 3) * 0.5;
            tracker.tick(in, slime);
            tracker.frame(t / 20.0, 0F, 0F, out);
        }
        assertTrue(out.is(Signal.BOUNCING), "rose 2.5 blocks without bouncing");
    }

    @Test
    void aCatmullRomVanillaClipCurvesThroughTheKeyframeBeforeItsSegment() {
        // Keys 0, 8, 0 px at 0, 1, 2 s: halfway through the second segment the spline gives 4.5 (4 with the segment's own start as its neighbour).
        String keys = "{\"post\": [%s, 0, 0], \"lerp_mode\": \"catmullrom\"}";
        VanillaClip clip = VanillaClip.parseFile(new StringReader("{\"animations\": {\"wave\": {\"animation_length\": 2, \"bones\": "
                + "{\"right_arm\": {\"position\": {\"0.0\": " + keys.formatted(0) + ", \"1.0\": " + keys.formatted(8)
                + ", \"2.0\": " + keys.formatted(0) + "}}}}}}")).get("wave");
        float[][] pose = new float[VanillaClip.BONES.length][10];
        clip.lay(1.5, false, pose);
        assertEquals(4.5, pose[Arrays.asList(VanillaClip.BONES).indexOf("right_arm")][0], 1e-4);
    }

    /** The HUD's "environment / state: base clips" of each frame. */
    private static List<String> plans(String out) {
        List<String> plans = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^  hud: SPA (.+?)(?: \\(cem\\))?\\n  hud: base: ?(.*)$").matcher(out);
        while (m.find()) plans.add(m.group(1) + ": " + m.group(2));
        return plans;
    }
}
