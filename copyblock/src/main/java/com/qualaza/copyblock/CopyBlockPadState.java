/*
 * Keeps, for each world, two maps from a player UUID to a set of positions stored as long values:
 * one for copy pads and one for delete pads. Every public static method first gets the instance
 * through get(world), which gives null unless the world is a class_3218. In that case writes do
 * nothing and reads return an empty list. Mutating methods call method_80 only when addPad,
 * removePad or clearOwner report a change. CODEC converts the state to and from a class_2487
 * holding two sub-compounds, each keyed by a UUID string with a class_2499 of class_2503 values.
 */
package com.qualaza.copyblock;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_10741;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2503;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

public final class CopyBlockPadState extends class_18 {
    private static final class_2960 STATE_ID = class_2960.method_60655("copyblock", "pad_state");
    private static final String COPY_PADS_KEY = "copyPads";
    private static final String DELETE_PADS_KEY = "deletePads";
    /**
     * The compound codec is mapped through fromNbt and toNbt, so the whole state round-trips as
     * one compound with the keys copyPads and deletePads.
     */
    private static final Codec<CopyBlockPadState> CODEC = class_2487.field_25128
            .xmap(CopyBlockPadState::fromNbt, CopyBlockPadState::toNbt);
    /**
     * get passes TYPE to method_17924. It bundles the id, the no-argument constructor for a fresh
     * state and CODEC for loading and saving.
     */
    private static final class_10741<CopyBlockPadState> TYPE = new class_10741<>(
            STATE_ID,
            CopyBlockPadState::new,
            CODEC,
            null);

    /**
     * In both maps a present key never holds an empty set: readPadMap skips owners with no
     * positions, and removePad drops a player once their last pad is removed.
     */
    private final Map<UUID, Set<Long>> copyPads = new HashMap<>();
    private final Map<UUID, Set<Long>> deletePads = new HashMap<>();

    /**
     * Callers treat the null result as a signal to do nothing.
     */
    private static CopyBlockPadState get(class_1937 world) {
        if (world instanceof class_3218 serverWorld) {
            return serverWorld.method_17983().method_17924(TYPE);
        }
        return null;
    }

    private static CopyBlockPadState fromNbt(class_2487 nbt) {
        CopyBlockPadState state = new CopyBlockPadState();
        // readPadMap returns early on a null compound, which leaves that map empty.
        state.readPadMap(state.copyPads, nbt.method_68568(COPY_PADS_KEY));
        state.readPadMap(state.deletePads, nbt.method_68568(DELETE_PADS_KEY));
        return state;
    }

    private class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10566(COPY_PADS_KEY, writePadMap(copyPads));
        nbt.method_10566(DELETE_PADS_KEY, writePadMap(deletePads));
        return nbt;
    }

    private void readPadMap(Map<UUID, Set<Long>> target, class_2487 source) {
        if (source == null) {
            return;
        }
        // A key that is not a valid UUID string is skipped on its own; it does not abort the load,
        // so the other players' pads still load.
        for (String key : source.method_10541()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            var list = source.method_68569(key);
            if (list.isEmpty()) {
                continue;
            }
            Set<Long> positions = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                var entry = list.get(i);
                // List entries that are not class_2503 are ignored. If none survive, the player is
                // not stored.
                if (entry instanceof class_2503 longTag) {
                    positions.add(longTag.method_10699());
                }
            }
            if (!positions.isEmpty()) {
                target.put(uuid, positions);
            }
        }
    }

    private static class_2487 writePadMap(Map<UUID, Set<Long>> source) {
        class_2487 result = new class_2487();
        for (Map.Entry<UUID, Set<Long>> entry : source.entrySet()) {
            // Null or empty sets and null elements are dropped, so a player is written only with
            // at least one position.
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            class_2499 list = new class_2499();
            for (Long packed : entry.getValue()) {
                if (packed != null) {
                    list.add(class_2503.method_23251(packed));
                }
            }
            if (!list.isEmpty()) {
                result.method_10566(entry.getKey().toString(), list);
            }
        }
        return result;
    }

    /**
     * Returns true only if the position is new for that player. Registering the same position
     * twice gives false the second time, so the caller skips method_80.
     */
    private static boolean addPad(Map<UUID, Set<Long>> store, UUID playerId, class_2338 pos) {
        if (playerId == null || pos == null) {
            return false;
        }
        return store.computeIfAbsent(playerId, ignored -> new HashSet<>()).add(pos.method_10063());
    }

    /**
     * Returns whether the position was present. Removing a player's last pad also removes their
     * key to keep the no-empty-set rule.
     */
    private static boolean removePad(Map<UUID, Set<Long>> store, UUID playerId, class_2338 pos) {
        if (playerId == null || pos == null) {
            return false;
        }
        Set<Long> pads = store.get(playerId);
        if (pads == null) {
            return false;
        }
        boolean removed = pads.remove(pos.method_10063());
        if (pads.isEmpty()) {
            store.remove(playerId);
        }
        return removed;
    }

    /**
     * Returns true only if the player had an entry.
     */
    private static boolean clearOwner(Map<UUID, Set<Long>> store, UUID playerId) {
        if (playerId == null) {
            return false;
        }
        return store.remove(playerId) != null;
    }

    /**
     * Each long is turned back into a class_2338 with method_10092 in HashSet order, not
     * registration order. An unknown or null player gets the immutable List.of(); a known player
     * gets a new ArrayList.
     */
    private static List<class_2338> getPads(Map<UUID, Set<Long>> store, UUID playerId) {
        if (playerId == null) {
            return List.of();
        }
        Set<Long> packed = store.get(playerId);
        if (packed == null || packed.isEmpty()) {
            return List.of();
        }
        List<class_2338> result = new ArrayList<>(packed.size());
        for (Long value : packed) {
            if (value != null) {
                result.add(class_2338.method_10092(value));
            }
        }
        return result;
    }

    /**
     * A duplicate position or a null player or position leaves the state unchanged and skips
     * method_80.
     */
    public static void registerCopyPad(class_1937 world, UUID playerId, class_2338 pos) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        if (addPad(state.copyPads, playerId, pos)) {
            state.method_80();
        }
    }

    /**
     * Positions that were never registered are ignored without error.
     */
    public static void unregisterCopyPad(class_1937 world, UUID playerId, class_2338 pos) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        if (removePad(state.copyPads, playerId, pos)) {
            state.method_80();
        }
    }

    public static void clearCopyPads(class_1937 world, UUID playerId) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        if (clearOwner(state.copyPads, playerId)) {
            state.method_80();
        }
    }

    public static List<class_2338> getCopyPads(class_1937 world, UUID playerId) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return List.of();
        }
        return getPads(state.copyPads, playerId);
    }

    /**
     * Works like the copy-pad methods but on deletePads, so a position can be in both maps at
     * once.
     */
    public static void registerDeletePad(class_1937 world, UUID playerId, class_2338 pos) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        if (addPad(state.deletePads, playerId, pos)) {
            state.method_80();
        }
    }

    public static void unregisterDeletePad(class_1937 world, UUID playerId, class_2338 pos) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        if (removePad(state.deletePads, playerId, pos)) {
            state.method_80();
        }
    }

    public static void clearDeletePads(class_1937 world, UUID playerId) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        if (clearOwner(state.deletePads, playerId)) {
            state.method_80();
        }
    }

    /**
     * Returns an empty list on worlds where get yields null.
     */
    public static List<class_2338> getDeletePads(class_1937 world, UUID playerId) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return List.of();
        }
        return getPads(state.deletePads, playerId);
    }
}
