/*
 * Reads a jem's models, taking an entry's geometry from its .jpm sibling when there is one, and
 * records every model part id with its rest values (translate and rotate negated on inverted
 * axes, as FaceOverlay reads them). The animations of every part, in file order, are compiled
 * against one Symbols table, which is then frozen and each of its names bound. A malformed jem or
 * expression throws; an assignment to an unknown part or channel is skipped and an unknown name
 * reads 0, both with a warning.
 */
package com.seldania.spapacks.animation.cem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/** Compiles a jem into a {@link CemAnimation}. */
public final class CemLoader {
    /** Entry ids naming vanilla parts: a head entry with one of these is not a face part. */
    private static final Set<String> VANILLA_IDS = Set.of("head", "headwear", "body", "jacket", "right_arm",
            "left_arm", "right_sleeve", "left_sleeve", "right_leg", "left_leg", "right_pants", "left_pants", "root");

    private CemLoader() {
    }

    public static CemAnimation load(String jem, Function<String, String> siblings, Consumer<String> warnings) {
        JsonObject top = JsonParser.parseString(jem).getAsJsonObject();
        if (!top.has("models") || !top.get("models").isJsonArray()) {
            throw new IllegalArgumentException("the jem has no models array");
        }
        Map<String, float[]> parts = new HashMap<>();
        Set<String> faces = new HashSet<>();
        List<Entry<String, String>> lines = new ArrayList<>();
        for (JsonElement element : top.getAsJsonArray("models")) {
            if (!element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            String id = str(entry, "id", "");
            JsonObject model = entry;
            if (entry.has("model")) {
                String text = siblings.apply(entry.get("model").getAsString());
                if (text == null) warnings.accept("model " + entry.get("model").getAsString() + " not found");
                else model = JsonParser.parseString(text).getAsJsonObject();
            }
            // The animations stay in the jem entry even when the geometry comes from the .jpm.
            if (model != entry) animations(entry, lines);
            boolean face = "head".equals(str(entry, "part", "")) && !VANILLA_IDS.contains(id);
            walk(model, str(model, "id", id), "", face, parts, faces, lines, 0);
        }

        Symbols symbols = new Symbols();
        List<Integer> targets = new ArrayList<>();
        List<MolangExpr> exprs = new ArrayList<>();
        for (Entry<String, String> line : lines) {
            String key = line.getKey();
            int dot = key.lastIndexOf('.');
            String part = dot < 0 ? key : key.substring(0, dot);
            if (!key.startsWith("var.") && !key.startsWith("varb.") && (dot < 0
                    || !CemAnimation.CHANNELS.contains(key.substring(dot + 1))
                    || !CemAnimation.ROWS.contains(part) && !parts.containsKey(part))) {
                warnings.accept("skipped " + key + ": no such part or channel");
                continue;
            }
            try {
                exprs.add(MolangParser.parse(line.getValue(), symbols));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(key + ": " + e.getMessage(), e);
            }
            targets.add(symbols.slot(key));
        }
        symbols.freeze();

        int n = symbols.size();
        int[] bind = new int[n];
        float[] rest = new float[n];
        boolean locomotion = false, face = false;
        for (int s = 0; s < n; s++) {
            String name = symbols.nameOf(s);
            int dot = name.lastIndexOf('.');
            String part = dot < 0 ? name : name.substring(0, dot);
            int channel = dot < 0 ? -1 : CemAnimation.CHANNELS.indexOf(name.substring(dot + 1));
            int row = CemAnimation.ROWS.indexOf(part);
            boolean assigned = targets.contains(s);
            bind[s] = CemAnimation.NONE;
            if (CemInput.NAMES.contains(name)) {
                bind[s] = CemInput.NAMES.indexOf(name);
            } else if (name.startsWith("var.") || name.startsWith("varb.")) {
                continue;
            } else if (channel >= 0 && row >= 0) {
                bind[s] = CemAnimation.ROW + row * 10 + channel;
                locomotion |= assigned && row < 6;
            } else if (channel >= 0 && parts.containsKey(part)) {
                bind[s] = CemAnimation.REST;
                rest[s] = parts.get(part)[channel];
                face |= assigned && faces.contains(part);
            } else {
                warnings.accept("unknown name " + name + " reads 0");
            }
        }
        return new CemAnimation(symbols, targets.stream().mapToInt(Integer::intValue).toArray(),
                exprs.toArray(new MolangExpr[0]), bind, rest, locomotion, face);
    }

    /** Records a part's rest values under its id, its animations, then its children's. */
    private static void walk(JsonObject o, String id, String invert, boolean face, Map<String, float[]> parts,
            Set<String> faces, List<Entry<String, String>> lines, int depth) {
        if (depth > 64) throw new IllegalArgumentException("model nests deeper than 64 parts");
        invert = str(o, "invertAxis", invert);
        if (!id.isEmpty() && !CemAnimation.ROWS.contains(id)) {
            float[] t = floats(o, "translate");
            float[] r = floats(o, "rotate");
            float scale = o.has("scale") ? o.get("scale").getAsFloat() : 1f;
            // rx ry rz, tx ty tz, sx sy sz, visible.
            float[] values = new float[10];
            for (int i = 0; i < 3; i++) {
                float sign = invert.indexOf("xyz".charAt(i)) >= 0 ? -1 : 1;
                values[i] = (float) Math.toRadians(sign * r[i]);
                values[3 + i] = sign * t[i];
                values[6 + i] = scale;
            }
            values[9] = 1;
            parts.putIfAbsent(id, values);
            if (face) faces.add(id);
        }
        animations(o, lines);
        for (String key : new String[]{"submodels", "models"}) {
            if (!o.has(key) || !o.get(key).isJsonArray()) continue;
            for (JsonElement child : o.getAsJsonArray(key)) {
                if (child.isJsonObject()) {
                    JsonObject c = child.getAsJsonObject();
                    walk(c, str(c, "id", ""), invert, face, parts, faces, lines, depth + 1);
                }
            }
        }
    }

    private static void animations(JsonObject o, List<Entry<String, String>> lines) {
        if (!o.has("animations") || !o.get("animations").isJsonArray()) return;
        for (JsonElement block : o.getAsJsonArray("animations")) {
            if (!block.isJsonObject()) continue;
            for (Entry<String, JsonElement> line : block.getAsJsonObject().entrySet()) {
                lines.add(Map.entry(line.getKey().trim(), line.getValue().getAsString()));
            }
        }
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
    }

    /** The first three numbers of an array, zeros where missing. */
    private static float[] floats(JsonObject o, String key) {
        float[] f = new float[3];
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            for (int i = 0; i < Math.min(3, a.size()); i++) f[i] = a.get(i).getAsFloat();
        }
        return f;
    }
}
