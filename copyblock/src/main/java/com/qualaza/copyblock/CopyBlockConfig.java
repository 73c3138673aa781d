/*
 * Keeps a single undo-timeout value in memory and mirrors it to copyblock.json in the loader's
 * config directory. load reads the file, accepts several key spellings in seconds or ticks, clamps
 * the result to 1–3600 seconds and calls save on every path. A missing or unreadable file falls
 * back to the 20-second default. Callers read the value in seconds or ticks, and
 * setUndoTimeoutSeconds clamps, stores and saves in one synchronized step.
 */
package com.qualaza.copyblock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one setting, the undo timeout, stored as copyblock.json in the Fabric config directory.
 * Public accessors lock on the class, so a load or set never interleaves with a read.
 */
public final class CopyBlockConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("copyblock");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("copyblock.json");

    private static final int DEFAULT_UNDO_TIMEOUT_SECONDS = 20;
    private static final int MIN_UNDO_TIMEOUT_SECONDS = 1;
    private static final int MAX_UNDO_TIMEOUT_SECONDS = 3600;

    /**
     * Every load path replaces this with a fresh ConfigData, so a value from an earlier load does
     * not carry over.
     */
    private static ConfigData data = new ConfigData();

    private CopyBlockConfig() {
    }

    public static synchronized void load() {
        if (!Files.exists(CONFIG_PATH)) {
            data = new ConfigData();
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            data = new ConfigData();
            if (parsed != null && parsed.isJsonObject()) {
                JsonObject root = parsed.getAsJsonObject();
                data.undoTimeoutSeconds = resolveUndoTimeoutSeconds(root);
            }
            // Saving after a successful parse rewrites any alternate key names as the single
            // undoTimeoutSeconds field that Gson writes.
            save();
        } catch (IOException | JsonSyntaxException | IllegalStateException e) {
            // A syntax error, an I/O failure or an IllegalStateException all take this path, which
            // overwrites the unreadable file with the defaults.
            LOGGER.warn("Failed to load config {}, using defaults.", CONFIG_PATH, e);
            data = new ConfigData();
            save();
        }
    }

    public static synchronized int getUndoTimeoutSeconds() {
        return data.undoTimeoutSeconds;
    }

    public static synchronized int getUndoTimeoutTicks() {
        // Uses 20 ticks per second, so 30 seconds becomes 600 ticks. The stored seconds are always
        // clamped or default, so the largest product is 3600 × 20 = 72000.
        return data.undoTimeoutSeconds * 20;
    }

    public static synchronized int setUndoTimeoutSeconds(int seconds) {
        data.undoTimeoutSeconds = clampUndoTimeoutSeconds(seconds);
        save();
        return data.undoTimeoutSeconds;
    }

    private static int clampUndoTimeoutSeconds(int seconds) {
        return Math.max(MIN_UNDO_TIMEOUT_SECONDS, Math.min(MAX_UNDO_TIMEOUT_SECONDS, seconds));
    }

    // 兼容多种键名：秒数、tick 数，以及嵌套的 "undo" 对象
    private static int resolveUndoTimeoutSeconds(JsonObject root) {
        // The order of the lookups sets precedence: top-level seconds keys beat top-level tick
        // keys, and both beat the nested undo object.
        Integer seconds = firstInt(root, "undoTimeoutSeconds", "undo_timeout_seconds", "undoTimeout");
        if (seconds != null) {
            return clampUndoTimeoutSeconds(seconds);
        }

        Integer ticks = firstInt(root, "undoTimeoutTicks", "undo_timeout_ticks");
        if (ticks != null) {
            // Ticks are floored to whole seconds, and anything below 1 counts as 1 tick first. For
            // example, 50 ticks gives 2 seconds, while 10 ticks gives 0 and is raised to 1.
            int secondsFromTicks = Math.max(1, ticks) / 20;
            if (secondsFromTicks <= 0) {
                secondsFromTicks = 1;
            }
            return clampUndoTimeoutSeconds(secondsFromTicks);
        }

        JsonElement undoNode = root.get("undo");
        if (undoNode != null && undoNode.isJsonObject()) {
            JsonObject undoObj = undoNode.getAsJsonObject();
            Integer nestedSeconds = firstInt(undoObj, "timeoutSeconds", "timeout_seconds", "seconds", "timeout");
            if (nestedSeconds != null) {
                return clampUndoTimeoutSeconds(nestedSeconds);
            }

            Integer nestedTicks = firstInt(undoObj, "timeoutTicks", "timeout_ticks", "ticks");
            if (nestedTicks != null) {
                int secondsFromTicks = Math.max(1, nestedTicks) / 20;
                if (secondsFromTicks <= 0) {
                    secondsFromTicks = 1;
                }
                return clampUndoTimeoutSeconds(secondsFromTicks);
            }
        }

        return DEFAULT_UNDO_TIMEOUT_SECONDS;
    }

    /**
     * A key that is present but not an integer, such as the text "abc", is skipped and the next
     * key is tried.
     */
    private static Integer firstInt(JsonObject obj, String... keys) {
        for (String key : keys) {
            Integer value = parseInt(obj.get(key));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static Integer parseInt(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                return element.getAsInt();
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                // Numeric strings such as " 30 " are accepted after trimming; booleans, arrays and
                // objects fall through to null.
                return Integer.parseInt(element.getAsString().trim());
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
        return null;
    }

    private static void save() {
        try {
            // Creating the parent directories first lets saving work when the config directory is
            // absent. Failures are only logged, so the in-memory value stays in effect.
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save config {}", CONFIG_PATH, e);
        }
    }

    private static final class ConfigData {
        private int undoTimeoutSeconds = DEFAULT_UNDO_TIMEOUT_SECONDS;
    }
}
