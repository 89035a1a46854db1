/*
 * Builds an immutable rule list from JSON files and picks, per item id and animation type, the
 * most specific matching rule. of runs parse on each entry of every file's "rules" array and
 * reports unusable entries to problems. match resolves an id lazily through find and caches the
 * result for all types at once in byItem. An exact id beats any prefix or suffix, a longer prefix
 * or suffix beats a shorter one, and a namespace match ranks last.
 */
package com.seldania.spapacks.anim.signal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.seldania.spapacks.util.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Which clip an item animates with, chosen by rules matched against the item id.
 */
public final class ItemRules {

    /** The clip a disabled rule stands for. */
    public static final String VANILLA = "@vanilla_arms";

    private final List<Rule> rules;

    public enum Type {
        SWING,
        HOLD,
        USE,
        IDLE,
        DRAW
    }

    /** How a rule's item spec is compared with an id. */
    enum Match {
        EXACT, PREFIX, SUFFIX, NAMESPACE
    }

    public record Rule(String spec, Match match, Type type, String animation, boolean enabled,
            String both, String intro) {

        /** Higher is more specific; {@code -1} when the rule does not match. */
        int score(String id, String namespace) {
            return switch (match) {
                // For the PREFIX spec "minecraft:iron_" on "minecraft:iron_sword", the score is
                // 1000 + 15 = 1015, which loses to an exact match at 1,000,000 and beats a
                // namespace match at 1.
                case EXACT -> spec.equals(id) ? 1_000_000 : -1;
                case PREFIX -> id.startsWith(spec) ? 1_000 + spec.length() : -1;
                case SUFFIX -> id.endsWith(spec) ? 1_000 + spec.length() : -1;
                case NAMESPACE -> namespace.equals(spec) ? 1 : -1;
            };
        }

        /** The rule's animation, or {@link #VANILLA} when it is disabled. */
        public String clip() {
            return enabled ? animation : VANILLA;
        }
    }

    /** Per item id, the best rule for each type. */
    private final Map<String, Rule[]> byItem = new HashMap<>();

    private static final Type[] TYPES = Type.values();

    private ItemRules(List<Rule> rules) {
        this.rules = rules;
    }

    /** No rules at all. */
    public static final ItemRules NONE = new ItemRules(List.of());

    public int size() {
        return rules.size();
    }

    public static ItemRules of(List<JsonObject> files, List<String> problems) {
        List<Rule> rules = new ArrayList<>();
        for (JsonObject file : files) {
            // A file without a "rules" array adds nothing and is not reported.
            JsonArray list = file.has("rules") && file.get("rules").isJsonArray()
                    ? file.getAsJsonArray("rules") : null;
            if (list == null) continue;
            for (JsonElement e : list) {
                Rule r;
                try {
                    r = e.isJsonObject() ? parse(e.getAsJsonObject()) : null;
                } catch (IllegalArgumentException wrongType) {
                    r = null;
                }
                // A non-object entry, one without a usable item, or one with a field of the wrong
                // type, is reported and skipped, and the rest of the file still loads.
                if (r == null) { problems.add("items: skipped " + e); continue; }
                rules.add(r);
            }
        }
        return new ItemRules(List.copyOf(rules));
    }

    /** The most specific rule that names this item, for this type, or {@code null}. */
    public Rule match(String id, Type type) {
        // Empty rules return early, so NONE never fills the cache.
        if (id == null || id.isEmpty() || rules.isEmpty()) return null;
        Rule[] found = byItem.get(id);
        if (found == null) {
            found = new Rule[TYPES.length];
            for (Type t : TYPES) found[t.ordinal()] = find(id, t);
            byItem.put(id, found);
        }
        return found[type.ordinal()];
    }

    private Rule find(String id, Type type) {
        int colon = id.indexOf(':');
        // An id without a colon counts as the minecraft namespace, so "stone" matches the
        // namespace spec "minecraft".
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        Rule best = null;
        int bestScore = -1;
        for (Rule r : rules) {
            if (r.type != type) continue;
            int score = r.score(id, namespace);
            // Strictly greater, so among equal scores the earliest rule in file order wins.
            if (score > bestScore) { best = r; bestScore = score; }
        }
        return best;
    }

    static Rule parse(JsonObject o) {
        String item = string(o, "item");
        if (item == null || item.isBlank()) return null;
        item = item.trim();

        // "*suffix", "namespace" or "namespace:", "prefix*" or "prefix_", otherwise an exact id.
        Match match;
        String spec;
        if (item.startsWith("*")) {
            match = Match.SUFFIX;
            spec = item.substring(1);
        } else if (!item.contains(":")) {
            match = Match.NAMESPACE;
            spec = item;
        } else if (item.endsWith(":")) {
            match = Match.NAMESPACE;
            spec = item.substring(0, item.length() - 1);
        } else if (item.endsWith("*")) {
            match = Match.PREFIX;
            spec = item.substring(0, item.length() - 1);
        } else if (item.endsWith("_")) {
            match = Match.PREFIX;
            spec = item;
        } else {
            match = Match.EXACT;
            spec = item;
        }

        // An unknown or missing type is a swing.
        Type type = switch (String.valueOf(string(o, "type")).toLowerCase(Locale.ROOT)) {
            case "idle" -> Type.IDLE;
            case "use", "charge" -> Type.USE;
            case "hold" -> Type.HOLD;
            case "draw" -> Type.DRAW;
            default -> Type.SWING;
        };

        String animation = clipName(string(o, "animation"));
        String kind = type == Type.SWING ? string(o, "kind") : null;
        if (kind != null && !kind.isBlank()) {
            // A swing kind names a tool swing clip, or the punch; it replaces the animation.
            String lower = kind.trim().toLowerCase(Locale.ROOT);
            // For kind "Axe" the animation becomes "tool_axe_swing".
            animation = lower.equals("punch") ? "punch" : "tool_" + lower + "_swing";
        }
        // With neither animation nor kind, the rule plays the punch. enabled is true when the key
        // is absent or not a primitive, and otherwise its primitive value decides.
        return new Rule(spec, match, type,
                animation == null ? "punch" : animation,
                !o.has("enabled") || !o.get("enabled").isJsonPrimitive()
                        || o.get("enabled").getAsBoolean(),
                clipName(string(o, "both")), clipName(string(o, "intro")));
    }

    /** A trimmed clip name with this mod's own namespaces dropped, or {@code null} when blank. */
    private static String clipName(String s) {
        if (s == null || s.isBlank()) return null;
        s = s.trim();
        if (s.startsWith("smoothplayeranimations:") || s.startsWith("spa_packs:"))
            return s.substring(s.indexOf(':') + 1);
        return s;
    }

    private static String string(JsonObject o, String k) {
        return Json.string(o, k);
    }
}
