/*
 * Holds the user settings as one mutable instance, read from and written to a pretty-printed JSON
 * file with Gson. get() returns that instance, and itemRules() and switches() build read-only
 * views from it lazily, caching them in static fields. Both load and save clear those caches, so
 * each view is rebuilt from the current instance on its next request. Edits made directly to the
 * fields are not seen by cached views until the next save or load.
 */
package com.seldania.spapacks.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.anim.signal.ItemRules;
import com.seldania.spapacks.platform.Platform;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The user settings, kept as one JSON file in the config directory.
 */
public final class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, from the platform's config directory; load and save both
     * use it.
     */
    private static final Path FILE = Platform.configDir().resolve("spa_packs.json");

    /**
     * Starts as a default instance, so get() never returns null, even when no file was read or
     * parsing failed.
     */
    private static ModConfig current = new ModConfig();
    private static ItemRules itemRules;

    /**
     * One item assignment. {@code animation} is a key of {@link ItemChoice}; entries that do
     * not resolve are skipped when the rules are built.
     */
    public static final class ItemAnimation {
        public String item = "";
        public String animation = ItemChoice.SWORD.key;

        ItemAnimation copy() {
            ItemAnimation c = new ItemAnimation();
            c.item = item;
            c.animation = animation;
            return c;
        }
    }

    public boolean enabled = true;

    /** Off plays the bent rig layer; on plays the CEM layer. The two are exclusive. */
    public boolean cemEnabled = false;
    public boolean faceOverlay = true;
    public boolean externalAnimations = true;

    public boolean capePhysics = true;

    /** The lantern sway; off zeroes the plan's lantern pitch and roll. */
    public boolean lanternPhysics = true;

    /** Foot IK against the ground; off hands the rig no ground. */
    public boolean footIk = true;
    /** The hand reach toward nearby blocks (see {@link BlockReach}). */
    public boolean handReach = true;

    public List<String> emfShieldOwnedIds = new ArrayList<>();

    /** The per-animator switches of the bent and CEM layers; see {@link #switches}. */
    public List<String> disabledAnimations = new ArrayList<>();
    public List<String> disabledAnimationsCem = new ArrayList<>();
    public List<String> enabledAnimations = new ArrayList<>();
    public List<String> enabledAnimationsCem = new ArrayList<>();

    /** The item assignments (see {@link ItemAnimation}), compiled in order by {@link #itemRules()}. */
    public List<ItemAnimation> itemAnimations = new ArrayList<>();

    /** The item rules compiled from {@link #itemAnimations}, rebuilt after each load or save. */
    public static ItemRules itemRules() {
        if (itemRules == null) {
            var rules = new JsonArray();
            for (ItemAnimation entry : current.itemAnimations) {
                // A null entry passes a null key to ItemChoice.of instead of being dereferenced at
                // this point.
                ItemChoice choice = ItemChoice.of(entry == null ? null : entry.animation);
                // Either field garbled or blank → no rule at all, not a broken half-rule.
                if (choice == null || entry.item == null || entry.item.isBlank()) continue;
                // Names are trimmed, so an item written as " minecraft:stick " gives a rule for
                // "minecraft:stick"; the rules keep the list's order.
                rules.add(choice.rule(entry.item.trim()));
            }
            var file = new JsonObject();
            file.add("rules", rules);
            // The rules are wrapped in one object under "rules" and passed to ItemRules.of as a
            // one-element list.
            itemRules = ItemRules.of(List.of(file), new ArrayList<>());
        }
        return itemRules;
    }

    /** One layer's animator switches, copied out of the config until the next load or save. */
    public record Switches(Set<String> off, Set<String> on) {}

    private static Switches bentSwitches;
    private static Switches cemSwitches;

    /** Cached per layer until {@link #invalidate()}. */
    public static Switches switches(boolean cem) {
        // Each layer has its own pair of sets, cached separately, so reading one layer never
        // builds the other.
        if (cem) {
            if (cemSwitches == null) {
                // Set.copyOf drops duplicate names and throws on null elements, which is why
                // fillMissing strips nulls from these four lists first; the copies also stay fixed
                // while the lists change.
                cemSwitches = new Switches(Set.copyOf(current.disabledAnimationsCem),
                                          Set.copyOf(current.enabledAnimationsCem));
            }
            return cemSwitches;
        }
        if (bentSwitches == null) {
            bentSwitches = new Switches(Set.copyOf(current.disabledAnimations),
                                        Set.copyOf(current.enabledAnimations));
        }
        return bentSwitches;
    }

    /**
     * Called by both load and save; it only clears, so the next itemRules() or switches() call
     * rebuilds from current.
     */
    private static void invalidate() {
        itemRules = null;
        bentSwitches = null;
        cemSwitches = null;
    }

    /** A loaded file may lack the lists or hold null entries; neither must reach the engine. */
    private void fillMissing() {
        this.emfShieldOwnedIds = orEmpty(this.emfShieldOwnedIds);
        this.disabledAnimations = orEmpty(this.disabledAnimations);
        this.disabledAnimationsCem = orEmpty(this.disabledAnimationsCem);
        this.enabledAnimations = orEmpty(this.enabledAnimations);
        this.enabledAnimationsCem = orEmpty(this.enabledAnimationsCem);
        this.itemAnimations = orEmpty(this.itemAnimations);
        // Only the four switch lists, the ones fed to Set.copyOf, are stripped of nulls.
        this.disabledAnimations.removeIf(Objects::isNull);
        this.disabledAnimationsCem.removeIf(Objects::isNull);
        this.enabledAnimations.removeIf(Objects::isNull);
        this.enabledAnimationsCem.removeIf(Objects::isNull);
    }

    /** A list written as null in the file becomes an empty one. */
    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    public static ModConfig get() {
        return current;
    }

    /** The master switch: enabled in the config and not turned off by safe mode. */
    public static boolean on() {
        return current.enabled && !SafeMode.off();
    }

    /**
     * There are three outcomes. With no file, or a file that parses to null such as an empty one,
     * save() writes the current settings. A parse error keeps the defaults and returns without
     * saving. A good parse replaces current and is then saved back, which rewrites the file in
     * pretty-printed form.
     */
    static void load() {
        if (Files.exists(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE)) {
                // Fields missing from the file keep their initializer values because Gson builds
                // through the no-arg constructor; fields written as null arrive as null.
                ModConfig loaded = GSON.fromJson(reader, ModConfig.class);
                if (loaded != null) {
                    loaded.fillMissing();
                    current = loaded;
                    // The caches are cleared after the swap, so they cannot hold views of the
                    // replaced instance.
                    invalidate();
                }
            } catch (Exception e) {
                SpaPacks.LOGGER.warn("Cannot read {}; using defaults for this session", FILE, e);
                return; // never overwrite a file that could not be parsed
            }
        }
        save(); // first run gets a file to hand-edit
    }

    /** Persists {@link #get()}; returns whether the file was written. */
    static boolean save() {
        // Clearing first means any view built afterward reflects the instance being written, even
        // if the write fails.
        invalidate();
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(current, writer);
            }
            return true;
        } catch (Exception e) {
            SpaPacks.LOGGER.warn("Cannot write {}", FILE, e);
            return false;
        }
    }

}
