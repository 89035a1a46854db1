/*
 * Issue 9, the cape layer hook: with capePhysics on, examples/cape.txt draws the cape as cloth
 * whose lower edge trails while the player walks and settles once it stops; with it off,
 * vanilla's cloak box (one cuboid, 24 vertices) is drawn.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.seldania.spapacks.rig.BackField;

class CapeTest {
    private static final String CAPE = "layer CapeLayer";

    @Test
    void aWalkingPlayersCapeIsClothThatTrailsAndSettles() throws Exception {
        String out = Play.example("cape");
        List<Integer> counts = Play.counts(out, CAPE);
        assertEquals(11, counts.size());
        assertTrue(counts.stream().allMatch(n -> n > 24), "cloth, not the cloak box: " + counts);
        // The lower edge is the cape's farthest point back (least z): frames 1-4 walk, 5-11 stand.
        List<double[]> b = Play.bounds(out, CAPE);
        double rest = b.get(10)[4];
        assertTrue(b.subList(1, 4).stream().allMatch(f -> f[4] < rest - 0.3), "trails while walking");
        assertTrue(b.get(4)[4] < rest - 0.05, "still swinging back just after the stop");
        for (int i = 7; i < 10; i++) assertEquals(rest, b.get(i)[4], 0.01, "settled");
    }

    @Test
    void aFreshBackFieldKeepsATriangleBelowItsOrigin() {
        // No part's lower bound is set yet, so nothing is clipped: the triangle's height reads back.
        BackField field = new BackField();
        field.triangle(new Vector3f(-4, -8, 1), new Vector3f(4, -8, 1), new Vector3f(0, -2, 1), 0);
        assertEquals(1, field.behind(-1, 1, -5), 1e-4);
    }

    @Test
    void withCapePhysicsOffVanillasCloakDraws() throws Exception {
        String out = Play.example(Play.game("{\"capePhysics\": false}"), "cape");
        assertEquals(List.of(24), Play.counts(out, CAPE).stream().distinct().toList());
    }
}
