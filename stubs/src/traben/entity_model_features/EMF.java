/*
 * Stand-in for Entity Model Features' entry point: its config handler, read on first use from
 * config/entity_model_features.json (written with the defaults when absent) and written back by
 * saveToFile.
 */
package traben.entity_model_features;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import traben.entity_model_features.config.EMFConfig;

/**
 * Every config() call after the first returns the same handler, whose getConfig gives one shared
 * EMFConfig; saveToFile writes it as pretty-printed JSON, and I/O failures surface unchecked.
 */
public final class EMF {
    private static ConfigHandler config;

    private EMF() {}

    public static ConfigHandler config() {
        if (config == null) config = new ConfigHandler(FMLPaths.CONFIGDIR.get().resolve("entity_model_features.json"));
        return config;
    }

    public static final class ConfigHandler {
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
        private final Path file;
        private final EMFConfig config;

        ConfigHandler(Path file) {
            this.file = file;
            boolean exists = Files.exists(file);
            try {
                config = exists ? GSON.fromJson(Files.readString(file), EMFConfig.class) : new EMFConfig();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (!exists) saveToFile();
        }

        public EMFConfig getConfig() {
            return config;
        }

        public void saveToFile() {
            try {
                Files.writeString(file, GSON.toJson(config));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
