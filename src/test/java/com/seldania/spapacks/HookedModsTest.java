/*
 * Job 19 for the mods hooked by @Pseudo mixins and reflection: Punchy Moves, GeckoLib, EMF, Elytra
 * Slot and Immersive Armors, each named with --mods so its stand-in loads. No hook may fail. Another
 * mod's humanoid armour model, posed from the player's model, is redrawn bent by RigBend.
 */
package com.seldania.spapacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class HookedModsTest {
    @Test
    void punchyStepsAsideForTheBentRigAndDrivesUnderCem() throws Exception {
        // Its root, leaned into the walk by its tick, is reset when the rig poses.
        assertTrue(Play.hooked(Play.example("punchy_moves", "--mods", "punchy_moves"))
                .contains("punchy crouch NaN swimming false root 0.000 0.000 0.000"));
        assertTrue(Play.example(Play.game("{\"enabled\": false}"), "punchy_moves", "--mods", "punchy_moves")
                .contains("punchy crouch 0.75 swimming false root 0.015 "));
        String cem = Play.example(Play.game("{\"cemEnabled\": true}"), "punchy_moves", "--mods", "punchy_moves");
        assertTrue(cem.contains("Punchy Moves found; with the CEM engine on its animations are the player's base"), cem);
        assertTrue(cem.contains("punchy crouch 0.75 "), cem);
    }

    @Test
    void geckoLibArmourIsBentWithTheRig() throws Exception {
        String out = Play.hooked(Play.example("geckolib", "--mods", "geckolib"));
        // Skinned onto the rig's bones, it spans what the iron chestplate drawn on the rig's
        // surface spans on the sneaking rig; unbent, its back would stand 0.16 off.
        double[] iron = Play.bounds(out, "layer HumanoidArmorLayer").get(0);
        double[] geo = Play.bounds(out, "layer GeoArmorLayer").get(0);
        for (int i = 0; i < 6; i++) assertEquals(iron[i], geo[i], 0.01, out);
    }

    @Test
    void emfKeepsItsModelsOffThePlayerAndGetsTheIdsRecordedAsOursBack() throws Exception {
        Path game = Play.game("{\"emfShieldOwnedIds\": [\"player_slim\"]}");
        Path config = game.resolve("config");
        Files.writeString(config.resolve("smoothplayeranimations.json"), "{\"emfShieldOwnedIds\": [\"player\"]}");
        Files.writeString(config.resolve("entity_model_features.json"), "{\"modelsNamesDisabled\": [\"player\", \"player_slim\", \"zombie\"]}");
        String out = Play.hooked(Play.run(game, "mod entity_model_features player\nmod entity_model_features zombie\n",
                "--mods", "entity_model_features"));
        assertTrue(out.contains("emf player disabled true") && out.contains("emf zombie disabled true"), out);
        assertEquals(List.of("zombie"), ids(config.resolve("entity_model_features.json"), "modelsNamesDisabled"));
        assertEquals(List.of(), ids(config.resolve("spa_packs.json"), "emfShieldOwnedIds"));
        assertEquals(List.of(), ids(config.resolve("smoothplayeranimations.json"), "emfShieldOwnedIds"));
        // With the mod off EMF answers itself, and the player was given back.
        Files.writeString(config.resolve("spa_packs.json"), "{\"enabled\": false}");
        assertTrue(Play.run(game, "mod entity_model_features player\n", "--mods", "entity_model_features")
                .contains("emf player disabled false"));
    }

    private static List<String> ids(Path file, String key) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray(key)
                .asList().stream().map(e -> e.getAsString()).toList();
    }

    @Test
    void anElytraSlotElytraAndAnImmersiveArmorsCapeFollowTheRigsBack() throws Exception {
        String lines = "wear chest immersive_armors:warrior_chestplate\nsneak\ntick 3\nframe\n";
        String on = Play.hooked(Play.scenario(lines, "--mods", "elytraslot,immersive_armors"));
        String off = Play.run(Play.game("{\"enabled\": false}"), lines, "--mods", "elytraslot,immersive_armors");
        double[] shift = null;
        for (String layer : List.of("layer ElytraSlotLayer", "layer ArmorLayer")) {
            double[] a = Play.bounds(on, layer).get(0), b = Play.bounds(off, layer).get(0);
            // The centre's move in y and z: both pieces hang from the back and move with it.
            double[] s = {(a[2] + a[3] - b[2] - b[3]) / 2, (a[4] + a[5] - b[4] - b[5]) / 2};
            assertTrue(Math.hypot(s[0], s[1]) > 0.1, layer + " stayed put:\n" + on);
            if (shift != null) assertEquals(shift[0], s[0], 0.03, on);
            if (shift != null) assertEquals(shift[1], s[1], 0.03, on);
            shift = s;
        }
    }

    @Test
    void anotherModsHumanoidArmourPiecesAreDrawnBentWithTheRig() throws Exception {
        String out = Play.hooked(Play.scenario("wear chest immersive_armors:warrior_chestplate\nlook 30 15\ntick 5\nframe 1 all\n",
                "--mods", "immersive_armors"));
        // The body plate, a grown vanilla box (24 vertices), is drawn as the rig's surface at its growth.
        assertTrue(Play.counts(out, "layer ArmorLayer \\| \\S+warrior_body").get(0) > 24, out);
        // The arm piece, drawn last, is skinned across the elbow: the bracer's top edge turns away
        // from the shoulder pad's, as no rigid drawing of the part would turn it.
        List<double[]> arm = Play.vertices(out, 1, "layer ArmorLayer");
        arm = arm.subList(arm.size() - 48, arm.size());
        Vector3d pad = at(arm.get(2)).sub(at(arm.get(1))), bracer = at(arm.get(26)).sub(at(arm.get(25)));
        assertTrue(pad.angle(bracer) > 0.05, pad + " " + bracer);
    }

    private static Vector3d at(double[] v) {
        return new Vector3d(v[0], v[1], v[2]);
    }
}
