/*
 * Stand-in for Minecraft 1.21.1's Language: the current key -> text table. The runner loads it
 * from a lang JSON with loadFromJson and installs it with inject; until then it is empty.
 */
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;

public class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> table;

    public Language(Map<String, String> table) {this.table = table;}

    public static Language getInstance() {return instance;}

    public static void inject(Language language) {instance = language;}

    /** Reads a flat lang JSON object, passing each key and text to out */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> out) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (var e : o.entrySet()) out.accept(e.getKey(), e.getValue().getAsString());
    }

    public boolean has(String key) {return table.containsKey(key);}

    public String getOrDefault(String key) {return table.getOrDefault(key, key);}
}
