/*
 * Issue 6, the rig data and RigRoots: a walking player's skinned mesh is drawn bent at the elbow,
 * the skin sampled where the vanilla 64x64 layout puts it, and the outer layer and the armour ride
 * the same bones. Measured on the vertices "frame ... all" prints, four to a face.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RigTest {
    /** Six skin pixels of a limb at the player renderer's scale 0.9375. */
    private static final double HALF_ARM = 6 / 16.0 * 0.9375;

    @Test
    void aWalkingPlayerBendsAtTheElbowWithSleeveAndArmour() throws Exception {
        String out = Play.scenario("""
                wear chest minecraft:iron_chestplate
                move forward
                tick 10
                frame 0.5 all
                tick 2
                frame 0.5
                tick 2
                frame 0.5
                tick 2
                frame 0.5
                tick 2
                frame 0.5 all
                """);
        assertFalse(out.contains("turned itself off"), "safe mode");
        // The right arm's sides: rows v 20..26 of the skin are the upper arm, 26..32 the lower.
        double[] a = arm(Play.vertices(out, 1, "model"), 20 / 64.0, 12 / 64.0);
        double[] b = arm(Play.vertices(out, 5, "model"), 20 / 64.0, 12 / 64.0);
        // The skin's rows land at the shoulder, the elbow and the hand: six pixels apart each.
        assertEquals(HALF_ARM, a[1], 0.01, "upper arm length");
        assertEquals(HALF_ARM, a[2], 0.01, "lower arm length");
        // The walk turns the lower arm on its bone: the bend at the elbow changes while the
        // upper arm keeps its shape.
        assertTrue(a[0] > 3 && b[0] > a[0] + 10, "elbow " + a[0] + " then " + b[0]);
        assertEquals(a[1], b[1], 0.005);
        // The face is sampled on the head's front (+z, the way the player looks).
        for (double[] v : faces(Play.vertices(out, 5, "model"), 8 / 64.0, 16 / 64.0, 8 / 64.0, 16 / 64.0)) assertTrue(v[2] > 0.15);
        // The sleeve (outer layer) and the chestplate's arm (64x32 texture) bend with it.
        for (double[] other : List.of(arm(Play.vertices(out, 5, "model"), 36 / 64.0, 12 / 64.0),
                arm(Play.vertices(out, 5, "layer HumanoidArmorLayer"), 20 / 32.0, 12 / 32.0))) {
            assertEquals(b[0], other[0], 1);
            for (int i = 3; i < 6; i++) assertEquals(b[i], other[i], 0.01, "elbow position");
        }
    }

    /** The vertices of the faces (four vertices each) whose UVs all lie in the box, on the player's right (x < 0). */
    private static List<double[]> faces(List<double[]> vs, double u0, double u1, double v0, double v1) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i + 4 <= vs.size(); i += 4) {
            List<double[]> face = vs.subList(i, i + 4);
            if (face.stream().allMatch(p -> p[0] < 0 && p[3] > u0 - 1e-3 && p[3] < u1 + 1e-3 && p[4] > v0 - 1e-3 && p[4] < v1 + 1e-3)) {
                out.addAll(face);
            }
        }
        return out;
    }

    /** The mean position of the vertices on the texture row v. */
    private static double[] row(List<double[]> vs, double v) {
        double[] c = new double[3];
        int n = 0;
        for (double[] p : vs) {
            if (Math.abs(p[4] - v) > 1e-3) continue;
            for (int i = 0; i < 3; i++) c[i] += p[i];
            n++;
        }
        for (int i = 0; i < 3; i++) c[i] /= n;
        return c;
    }

    /**
     * The right arm's sides from texture row v0, h tall (u 40..56 of 64): the angle at the elbow
     * in degrees, the upper and lower lengths, and the elbow's position.
     */
    private static double[] arm(List<double[]> vs, double v0, double h) {
        double[] shoulder = row(faces(vs, 40 / 64.0, 56 / 64.0, v0, v0 + h / 2), v0);
        double[] elbow = row(faces(vs, 40 / 64.0, 56 / 64.0, v0, v0 + h), v0 + h / 2);
        double[] hand = row(faces(vs, 40 / 64.0, 56 / 64.0, v0 + h / 2, v0 + h), v0 + h);
        double dot = 0, up = 0, low = 0;
        for (int i = 0; i < 3; i++) {
            double p = elbow[i] - shoulder[i], q = hand[i] - elbow[i];
            dot += p * q;
            up += p * p;
            low += q * q;
        }
        return new double[] {Math.toDegrees(Math.acos(dot / Math.sqrt(up * low))), Math.sqrt(up), Math.sqrt(low), elbow[0], elbow[1], elbow[2]};
    }
}
