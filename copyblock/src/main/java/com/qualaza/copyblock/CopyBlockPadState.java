package com.qualaza.copyblock;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class CopyBlockPadState extends SavedData {
    private static final Identifier STATE_ID = Identifier.fromNamespaceAndPath("copyblock", "pad_state");
    private static final String COPY_PADS_KEY = "copyPads";
    private static final String DELETE_PADS_KEY = "deletePads";
    private static final Codec<CopyBlockPadState> CODEC = CompoundTag.CODEC
            .xmap(CopyBlockPadState::fromNbt, CopyBlockPadState::toNbt);
    private static final SavedDataType<CopyBlockPadState> TYPE = new SavedDataType<>(
            STATE_ID,
            CopyBlockPadState::new,
            CODEC,
            null);

    private final Map<UUID, Set<Long>> copyPads = new HashMap<>();
    private final Map<UUID, Set<Long>> deletePads = new HashMap<>();

    /**
     * Only a server level yields state, so on the client every public method below does nothing,
     * and the getters return an empty list.
     */
    private static CopyBlockPadState get(Level world) {
        if (world instanceof ServerLevel serverWorld) {
            return serverWorld.getDataStorage().computeIfAbsent(TYPE);
        }
        return null;
    }

    private static CopyBlockPadState fromNbt(CompoundTag nbt) {
        CopyBlockPadState state = new CopyBlockPadState();
        // A missing key reads as an empty compound, so data saved with only one of the two maps
        // still loads.
        state.readPadMap(state.copyPads, nbt.getCompoundOrEmpty(COPY_PADS_KEY));
        state.readPadMap(state.deletePads, nbt.getCompoundOrEmpty(DELETE_PADS_KEY));
        return state;
    }

    private CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.put(COPY_PADS_KEY, writePadMap(copyPads));
        nbt.put(DELETE_PADS_KEY, writePadMap(deletePads));
        return nbt;
    }

    /**
     * Skips keys that are not UUIDs, list entries that are not LongTag, and owners left with no
     * positions, so damaged data loads partially instead of failing.
     */
    private void readPadMap(Map<UUID, Set<Long>> target, CompoundTag source) {
        if (source == null) {
            return;
        }
        for (String key : source.keySet()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            var list = source.getListOrEmpty(key);
            if (list.isEmpty()) {
                continue;
            }
            Set<Long> positions = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                var entry = list.get(i);
                if (entry instanceof LongTag longTag) {
                    positions.add(longTag.longValue());
                }
            }
            if (!positions.isEmpty()) {
                target.put(uuid, positions);
            }
        }
    }

    /**
     * Owners with no positions are not written, which matches removePad dropping emptied owners; a
     * save and load round trip never produces empty sets.
     */
    private static CompoundTag writePadMap(Map<UUID, Set<Long>> source) {
        CompoundTag result = new CompoundTag();
        for (Map.Entry<UUID, Set<Long>> entry : source.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            ListTag list = new ListTag();
            for (Long packed : entry.getValue()) {
                if (packed != null) {
                    list.add(LongTag.valueOf(packed));
                }
            }
            if (!list.isEmpty()) {
                result.put(entry.getKey().toString(), list);
            }
        }
        return result;
    }

    private static boolean addPad(Map<UUID, Set<Long>> store, UUID playerId, BlockPos pos) {
        if (playerId == null || pos == null) {
            return false;
        }
        // Positions are kept as BlockPos.asLong values, so a position registered twice is stored
        // once and returns false.
        return store.computeIfAbsent(playerId, ignored -> new HashSet<>()).add(pos.asLong());
    }

    private static boolean removePad(Map<UUID, Set<Long>> store, UUID playerId, BlockPos pos) {
        if (playerId == null || pos == null) {
            return false;
        }
        Set<Long> pads = store.get(playerId);
        if (pads == null) {
            return false;
        }
        boolean removed = pads.remove(pos.asLong());
        // Removing the last pad also removes the owner entry, which keeps the rule that every
        // stored set is non-empty.
        if (pads.isEmpty()) {
            store.remove(playerId);
        }
        return removed;
    }

    private static boolean clearOwner(Map<UUID, Set<Long>> store, UUID playerId) {
        if (playerId == null) {
            return false;
        }
        return store.remove(playerId) != null;
    }

    private static List<BlockPos> getPads(Map<UUID, Set<Long>> store, UUID playerId) {
        if (playerId == null) {
            return List.of();
        }
        Set<Long> packed = store.get(playerId);
        if (packed == null || packed.isEmpty()) {
            return List.of();
        }
        // This is a fresh list whose order follows HashSet iteration, not registration order.
        // Changing it does not touch the stored set.
        List<BlockPos> result = new ArrayList<>(packed.size());
        for (Long value : packed) {
            if (value != null) {
                result.add(BlockPos.of(value));
            }
        }
        return result;
    }

    public static void registerCopyPad(Level world, UUID playerId, BlockPos pos) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        // The state is marked dirty only when the set actually changed, so duplicate registrations
        // do not cause a save.
        if (addPad(state.copyPads, playerId, pos)) {
            state.setDirty();
        }
    }

    public static void unregisterCopyPad(Level world, UUID playerId, BlockPos pos) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        // Removing an unknown owner or position leaves the data unchanged and does not mark it
        // dirty.
        if (removePad(state.copyPads, playerId, pos)) {
            state.setDirty();
        }
    }

    public static void clearCopyPads(Level world, UUID playerId) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        // This drops every copy pad of the owner at once. Delete pads are kept in a separate map
        // and are not affected.
        if (clearOwner(state.copyPads, playerId)) {
            state.setDirty();
        }
    }

    public static List<BlockPos> getCopyPads(Level world, UUID playerId) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return List.of();
        }
        return getPads(state.copyPads, playerId);
    }

    public static void registerDeletePad(Level world, UUID playerId, BlockPos pos) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        if (addPad(state.deletePads, playerId, pos)) {
            state.setDirty();
        }
    }

    public static void unregisterDeletePad(Level world, UUID playerId, BlockPos pos) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        if (removePad(state.deletePads, playerId, pos)) {
            state.setDirty();
        }
    }

    public static void clearDeletePads(Level world, UUID playerId) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return;
        }
        if (clearOwner(state.deletePads, playerId)) {
            state.setDirty();
        }
    }

    public static List<BlockPos> getDeletePads(Level world, UUID playerId) {
        CopyBlockPadState state = get(world);
        if (state == null) {
            return List.of();
        }
        return getPads(state.deletePads, playerId);
    }
}
