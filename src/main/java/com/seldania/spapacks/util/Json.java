/*
 * Typed reads of Gson objects for the pack loaders. An absent or JSON-null key gives the fallback
 * (null where there is none); a value of the wrong type throws, so the loaders can report where.
 */
package com.seldania.spapacks.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class Json {
    private Json() {}

    /**
     * A null object reads like an absent key, so every public read returns its fallback (or null)
     * when the object itself is missing.
     */
    private static JsonElement get(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    private static JsonPrimitive primitive(JsonElement e, String key, String type) {
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            // Any type word other than "string" or "number" checks for a boolean. No coercion
            // happens: a JSON string "3" fails the number check even though Gson could parse it.
            if (type.equals("string") ? p.isString() : type.equals("number") ? p.isNumber() : p.isBoolean()) {
                return p;
            }
        }
        // The key appears only in this message, so callers can pass a path such as "tags[2]".
        throw new IllegalArgumentException("\"" + key + "\" must be a " + type);
    }

    public static String string(JsonObject o, String key) {
        return string(o, key, null);
    }

    public static String string(JsonObject o, String key, String fallback) {
        JsonElement e = get(o, key);
        return e == null ? fallback : primitive(e, key, "string").getAsString();
    }

    public static double number(JsonObject o, String key, double fallback) {
        JsonElement e = get(o, key);
        return e == null ? fallback : primitive(e, key, "number").getAsDouble();
    }

    public static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = get(o, key);
        return e == null ? fallback : primitive(e, key, "boolean").getAsBoolean();
    }

    /**
     * Gives null when the key is absent or JSON null; unlike the scalar reads it takes no
     * fallback.
     */
    public static JsonObject object(JsonObject o, String key) {
        JsonElement e = get(o, key);
        if (e != null && !e.isJsonObject()) {
            throw new IllegalArgumentException("\"" + key + "\" must be an object");
        }
        return e == null ? null : e.getAsJsonObject();
    }

    public static JsonArray array(JsonObject o, String key) {
        JsonElement e = get(o, key);
        if (e != null && !e.isJsonArray()) {
            throw new IllegalArgumentException("\"" + key + "\" must be an array");
        }
        return e == null ? null : e.getAsJsonArray();
    }

    /**
     * Each element must be a string primitive, so a null element throws with its index, e.g.
     * "tags[1]" must be a string. An empty array gives an empty result, not the fallback.
     */
    public static String[] strings(JsonObject o, String key, String[] fallback) {
        JsonArray a = array(o, key);
        if (a == null) {
            return fallback;
        }
        String[] out = new String[a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = primitive(a.get(i), key + "[" + i + "]", "string").getAsString();
        }
        return out;
    }
}
