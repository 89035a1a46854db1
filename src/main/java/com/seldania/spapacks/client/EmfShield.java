/*
 * Removes the model ids this mod recorded as its own from EMF's set of disabled player models,
 * then empties that record. install runs cleanUp once at startup and again on each client tick;
 * cleanUp reaches EMF only through reflection, waits until EMF's config object exists, then
 * removes the recorded ids from the live set and saves EMF's config if any were removed. The
 * record is read from both ModConfig and the legacy config file and is cleared in both. The done
 * flag and the attempt limit stop the work after one pass, after an error, or after 201 tries.
 */
package com.seldania.spapacks.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.platform.Platform;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Returns the player models an earlier version of this mod disabled in Entity Model Features,
 * then clears the record of which ids were written by it.
 */
final class EmfShield {
    private EmfShield() {}

    /** Whether Entity Model Features is present. */
    private static final boolean PRESENT = Platform.isModLoaded("entity_model_features");

    /** The config file used by older versions. */
    private static final Path LEGACY_CONFIG = Platform.configDir()
            .resolve("smoothplayeranimations.json");

    /** Whether the correction is already complete. */
    private static boolean done;

    /** The number of attempts made. */
    private static int attempts;

    /** Runs the correction now and again on every client tick until it is done. */
    static void install() {
        // When EMF is absent the tick hook is never registered.
        if (!PRESENT) return;
        cleanUp();
        // EMF's config may not be ready yet at startup; keep trying from the client tick.
        Platform.onClientTick(client -> cleanUp());
    }

    /** Removes the ids recorded as ours from EMF's running config, for a limited number of attempts. */
    static synchronized void cleanUp() {
        // attempts counts from 0 and the test is > 200, so at most 201 tries are made.
        if (!PRESENT || done || attempts > 200) return;
        attempts++;
        try {
            Object handler = Class.forName("traben.entity_model_features.EMF")
                    .getMethod("config").invoke(null);
            // Returns before done is set, so this try counts toward the limit and the next tick
            // tries again.
            if (handler == null) return;   // not populated yet; try again next tick
            Object cfg = handler.getClass().getMethod("getConfig").invoke(handler);
            if (cfg == null) return;
            // EMF's live set of disabled model names.
            @SuppressWarnings("unchecked")
            Set<String> disabled = (Set<String>) cfg.getClass()
                    .getField("modelsNamesDisabled").get(cfg);
            // Set as soon as the live set is read, so even a pass with nothing to remove is the
            // last one.
            done = true;   // read once

            // Our record, in either file: our own config plus the legacy config.
            Set<String> leftovers = new LinkedHashSet<>(ModConfig.get().emfShieldOwnedIds);
            List<String> legacy = legacyOwned();
            leftovers.addAll(legacy);
            // An empty record returns here, leaving ModConfig and the legacy file untouched.
            if (leftovers.isEmpty()) return;   // nothing was ever ours

            List<String> given = new ArrayList<>();
            for (String id : leftovers) {
                // Set.remove is true only for an id still present, so given lists just the ids
                // actually restored.
                if (disabled.remove(id)) given.add(id);
            }
            // EMF's file is written only when its set actually changed.
            if (!given.isEmpty()) {
                handler.getClass().getMethod("saveToFile").invoke(handler);
            }
            // The record is cleared even for ids that were no longer in EMF's set.
            ModConfig.get().emfShieldOwnedIds = new ArrayList<>();
            ModConfig.save();
            if (!legacy.isEmpty()) clearLegacyOwned();
            SpaPacks.LOGGER.info(
                    "[cem] Entity Model Features: gave back the player models earlier versions had left disabled in its config: {}",
                    given);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Also catches failures from EMF's save and the config save above, ending all retries.
            done = true;   // do not retry after an error
            SpaPacks.LOGGER.warn("[cem] cannot read Entity Model Features' disabled models", e);
        }
    }

    /**
     * The ids recorded in the legacy config file. Empty while the smoothplayeranimations mod
     * is installed, as the file is still its own then.
     */
    private static List<String> legacyOwned() {
        List<String> ids = new ArrayList<>();
        JsonObject root = readLegacy();
        // The instanceof pattern is false for a missing key, so such a file yields an empty list.
        if (root != null && root.get("emfShieldOwnedIds") instanceof JsonArray owned) {
            for (JsonElement e : owned) {
                // Array entries that are not primitives are skipped.
                if (e.isJsonPrimitive()) ids.add(e.getAsString());
            }
        }
        return ids;
    }

    /**
     * Empties only our own marker key, keeping the rest of the file's content.
     */
    private static void clearLegacyOwned() {
        JsonObject root = readLegacy();
        if (root == null) return;
        // The key is kept but its array is emptied; all other keys are written back as read.
        root.add("emfShieldOwnedIds", new JsonArray());
        try {
            Files.writeString(LEGACY_CONFIG, new GsonBuilder().setPrettyPrinting().create().toJson(root),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            SpaPacks.LOGGER.warn("[cem] cannot clear the EMF records in {}", LEGACY_CONFIG, e);
        }
    }

    private static JsonObject readLegacy() {
        // Null while the smoothplayeranimations mod is loaded or the file is absent, so the legacy
        // record then reads as empty and is never written.
        if (Platform.isModLoaded("smoothplayeranimations") || !Files.isRegularFile(LEGACY_CONFIG)) return null;
        try {
            JsonElement e = JsonParser.parseString(Files.readString(LEGACY_CONFIG, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            // An unreadable or malformed file counts as having no record.
            return null;
        }
    }
}
