/*
 * Holds one setting, the undo timeout, which is read from copyblock.json in the config directory
 * and written back after every load and change. load picks the value from any of several accepted
 * key spellings, including tick-based and nested forms, and clamps it to 1..3600 seconds. It then
 * rewrites the file in the single-key form that ConfigData serializes to. A missing, unreadable or
 * malformed file falls back to the 20-second default and is overwritten. The readers and the
 * setter are synchronized with load, and save is only reached from inside those synchronized
 * methods.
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

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CopyBlockConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("copyblock");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("copyblock.json");

    private static final int DEFAULT_UNDO_TIMEOUT_SECONDS = 20;
    private static final int MIN_UNDO_TIMEOUT_SECONDS = 1;
    /**
     * 3600 seconds, one hour.
     */
    private static final int MAX_UNDO_TIMEOUT_SECONDS = 60 * 60;

    /**
     * Replaced wholesale by load. Until load runs, the getters return the default.
     */
    private static ConfigData data = new ConfigData();

    private CopyBlockConfig() {
    }

    public static synchronized void load() {
        // On first run this creates the file with defaults.
        if (!Files.exists(CONFIG_PATH)) {
            data = new ConfigData();
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            data = new ConfigData();
            // A root that is not an object keeps the default, and the save below overwrites it.
            if (parsed != null && parsed.isJsonObject()) {
                JsonObject root = parsed.getAsJsonObject();
                data.undoTimeoutSeconds = resolveUndoTimeoutSeconds(root);
            }
            // Normalize and persist to keep file tidy/consistent with current schema.
            save();
        } catch (IOException | JsonSyntaxException | IllegalStateException e) {
            // The save that follows replaces the bad file with defaults, so a malformed manual
            // edit is lost.
            LOGGER.warn("Failed to load config {}, using defaults.", CONFIG_PATH, e);
            data = new ConfigData();
            save();
        }
    }

    public static synchronized int getUndoTimeoutSeconds() {
        return data.undoTimeoutSeconds;
    }

    public static synchronized int getUndoTimeoutTicks() {
        // 20 ticks per second. The maximum of 3600 seconds gives 72000 ticks, well inside int
        // range.
        return data.undoTimeoutSeconds * 20;
    }

    public static synchronized int setUndoTimeoutSeconds(int seconds) {
        // Out-of-range input is clamped rather than rejected: 0 becomes 1 and 5000 becomes 3600.
        // The clamped value is returned so callers can report what was actually stored.
        data.undoTimeoutSeconds = clampUndoTimeoutSeconds(seconds);
        save();
        return data.undoTimeoutSeconds;
    }

    private static int clampUndoTimeoutSeconds(int seconds) {
        return Math.max(MIN_UNDO_TIMEOUT_SECONDS, Math.min(MAX_UNDO_TIMEOUT_SECONDS, seconds));
    }

    /**
     * Precedence runs from direct seconds keys, to top-level tick keys, to the nested undo
     * object's seconds keys and then its tick keys. The first key whose value parses wins, and if
     * none does, the default applies.
     */
    private static int resolveUndoTimeoutSeconds(JsonObject root) {
        // Canonical/direct key first.
        Integer seconds = firstInt(root,
            "undoTimeoutSeconds",
            "undo_timeout_seconds",
            "undoTimeout"
        );
        if (seconds != null) {
            return clampUndoTimeoutSeconds(seconds);
        }

        // Tick-based keys; convert to seconds.
        Integer ticks = firstInt(root,
            "undoTimeoutTicks",
            "undo_timeout_ticks"
        );
        if (ticks != null) {
            // Integer division truncates, so 400 ticks becomes 20 seconds and 30 ticks becomes 1.
            // Values under 20, including negatives lifted to 1 by Math.max, give 0, which the
            // check below raises to 1.
            int fromTicks = Math.max(1, ticks) / 20;
            if (fromTicks <= 0) {
                fromTicks = 1;
            }
            return clampUndoTimeoutSeconds(fromTicks);
        }

        // Nested compatibility: {"undo": {"timeoutSeconds": 20}} or {"undo": {"timeoutTicks": 400}}
        JsonElement undoNode = root.get("undo");
        if (undoNode != null && undoNode.isJsonObject()) {
            JsonObject undoObj = undoNode.getAsJsonObject();
            Integer nestedSeconds = firstInt(undoObj,
                "timeoutSeconds",
                "timeout_seconds",
                "seconds",
                "timeout"
            );
            if (nestedSeconds != null) {
                return clampUndoTimeoutSeconds(nestedSeconds);
            }

            Integer nestedTicks = firstInt(undoObj,
                "timeoutTicks",
                "timeout_ticks",
                "ticks"
            );
            if (nestedTicks != null) {
                // Same tick conversion as above: 10 ticks gives 0, which is raised to 1.
                int fromNestedTicks = Math.max(1, nestedTicks) / 20;
                if (fromNestedTicks <= 0) {
                    fromNestedTicks = 1;
                }
                return clampUndoTimeoutSeconds(fromNestedTicks);
            }
        }

        return DEFAULT_UNDO_TIMEOUT_SECONDS;
    }

    /**
     * A key whose value is absent or fails to parse is skipped rather than stopping the search, so
     * a bad first key can still fall through to a later good one.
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

    /**
     * Accepts JSON numbers and numeric strings with surrounding spaces, so " 30 " becomes 30.
     * Objects, arrays, booleans, null and non-integer strings such as "20.5" yield null.
     */
    private static Integer parseInt(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            if (!element.isJsonPrimitive()) {
                return null;
            }
            if (element.getAsJsonPrimitive().isNumber()) {
                return element.getAsInt();
            }
            if (element.getAsJsonPrimitive().isString()) {
                return Integer.parseInt(element.getAsString().trim());
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
        return null;
    }

    /**
     * Creates the directory first. A write failure is only logged, so the in-memory value still
     * changes for this session even if the file does not.
     */
    private static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save config {}", CONFIG_PATH, e);
        }
    }

    /**
     * Gson writes this class by field name, so the file always ends up as {"undoTimeoutSeconds":
     * n}.
     */
    private static final class ConfigData {
        private int undoTimeoutSeconds = DEFAULT_UNDO_TIMEOUT_SECONDS;
    }
}
