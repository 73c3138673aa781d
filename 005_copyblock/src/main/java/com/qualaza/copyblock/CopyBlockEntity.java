/*
 * Each placed copy block acts as a pad whose block entity, while ticking on the server, registers
 * its position in a shared per-level, per-owner list and watches the block above it as a template.
 * Once an owner has two pads and the template changes, syncArea fills the box spanned by the first
 * two pads with the template (state plus block entity data), turns every registered pad into the
 * template, clears the block above each pad and records every change as one Operation.
 * undoLastSync and redoLastOperation replay those records through histories held by CopyBlockMod
 * and limited to 20 entries. After an undo, the restored pads are locked, so the next template
 * change only unlocks them instead of syncing again.
 */
package com.qualaza.copyblock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CopyBlockEntity extends BlockEntity {
    /**
     * Pad positions keyed by level and then by owner; lists are created lazily by getPads and
     * emptied after a sync, an undo or a redo.
     */
    public static final Map<Level, Map<UUID, List<BlockPos>>> WORLD_PADS = new HashMap<>();
    /**
     * Last block seen above this pad; it is not saved, so after loading it starts as air and a
     * non-air block already above counts as a change on the next check.
     */
    private BlockState lastTemplate = Blocks.AIR.defaultBlockState();
    /**
     * Set on pads restored by an undo; while true, syncArea returns at once for this pad, and tick
     * only clears the flag.
     */
    private boolean isLockedByUndo = false;
    private UUID ownerUuid;

    public static class BlockChange {
        // Tags are copied so later changes to the source tags don't affect this record.
        public final BlockPos pos;
        public final BlockState originalState;
        public final BlockState resultState;
        public final CompoundTag originalBlockEntityTag;
        public final CompoundTag resultBlockEntityTag;
        public final PadType padType;

        public BlockChange(BlockPos pos, BlockState originalState, BlockState resultState, CompoundTag originalBlockEntityTag, CompoundTag resultBlockEntityTag, PadType padType) {
            this.pos = pos;
            this.originalState = originalState;
            this.resultState = resultState;
            this.originalBlockEntityTag = originalBlockEntityTag == null ? null : originalBlockEntityTag.copy();
            this.resultBlockEntityTag = resultBlockEntityTag == null ? null : resultBlockEntityTag.copy();
            // A null pad type becomes NONE, so the COPY checks in undo and redo never meet null.
            this.padType = padType == null ? PadType.NONE : padType;
        }
    }

    public enum PadType {
        NONE,
        COPY,
        DELETE
    }

    /**
     * One sync or redo, as changes in the order they were applied; undo replays them backwards and
     * redo forwards.
     */
    public static class Operation {
        public final List<BlockChange> changes = new ArrayList<>();

        public void addChange(BlockPos pos, BlockState originalState, BlockState resultState, CompoundTag originalBlockEntityTag, CompoundTag resultBlockEntityTag, PadType padType) {
            changes.add(new BlockChange(pos, originalState, resultState, originalBlockEntityTag, resultBlockEntityTag, padType));
        }

        public void addChange(BlockPos pos, BlockState originalState, BlockState resultState) {
            addChange(pos, originalState, resultState, null, null, PadType.NONE);
        }

        public void addChange(BlockPos pos, BlockState state) { addChange(pos, state, state); }
    }

    public UUID getOwnerUuid() { return ownerUuid; }
    public void setOwnerUuid(UUID ownerUuid) { this.ownerUuid = ownerUuid; this.setChanged(); }

    // Keep pads isolated per player so one owner's operation does not scan or delete another owner's pad.
    private static List<BlockPos> getPads(Level level, UUID ownerId) { return WORLD_PADS.computeIfAbsent(level, k -> new HashMap<>()).computeIfAbsent(ownerId, k -> new CopyOnWriteArrayList<>()); }
    public static void clearLevelData(Level level) { WORLD_PADS.remove(level); }
    public static void clearAllLevelData() { WORLD_PADS.clear(); }
    public static void clearPlayerData(UUID ownerId) { if (ownerId == null) return; WORLD_PADS.values().forEach(map -> map.remove(ownerId)); }
    private static Deque<Operation> getOperationHistory(Level level, UUID ownerId) { return CopyBlockMod.getOperationHistory(level, ownerId); }
    private static Deque<Operation> getRedoHistory(Level level, UUID ownerId) { return CopyBlockMod.getRedoHistory(level, ownerId); }

    public static int clearAllCopyBlocks(Level level, UUID ownerId) {
        if (ownerId == null) return 0;
        List<BlockPos> pads = getPads(level, ownerId);
        if (pads.isEmpty()) return 0;
        int cleared = 0;
        // Iterates a snapshot, and counts only positions that still hold a copy block; stale
        // entries are dropped by the clear below without counting.
        for (BlockPos pos : new ArrayList<>(pads)) {
             if (level.getBlockState(pos).is(CopyBlockMod.COPY_BLOCK.get())) {
                 level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                 cleared++;
             }
        }
        pads.clear();
        return cleared;
    }

    public CopyBlockEntity(BlockPos pos, BlockState state) { super(CopyBlockMod.COPY_BLOCK_ENTITY.get(), pos, state); }

    public static void tick(Level level, BlockPos pos, BlockState state, CopyBlockEntity be) {
        if (level.isClientSide) return;
        UUID ownerId = be.getOwnerUuid();
        if (ownerId == null) return;
        if (!CopyBlockMod.isModuleEnabled(ownerId)) return;

        long lastUndoTime = CopyBlockMod.getLastUndoTime(level, ownerId);
        // Game time of the last undo; pads stay idle for 40 ticks after it, which is about two
        // seconds at 20 ticks per second.
        if (level.getGameTime() < lastUndoTime + 40L) return;
        List<BlockPos> pads = getPads(level, ownerId);
        // Registration runs before the 5-tick gate, so a pad joins the list on its first eligible
        // tick; the contains check keeps each position in the list only once.
        if (!pads.contains(pos)) { pads.add(pos); }
        // Templates are checked only when game time is a multiple of 5: at time 103 the pad
        // returns here, at 105 it reads the block above.
        if (level.getGameTime() % 5 != 0L) return;

        BlockPos topPos = pos.above();
        BlockState currentState = level.getBlockState(topPos);

        // Only a change of the block above does anything, so a template left in place triggers at
        // most one sync.
        if (currentState.equals(be.lastTemplate)) return;

        if (!currentState.isAir()) {
            sendActionBarMsg(level, ownerId, pos, Component.translatable("copyblock.message.recognize_block", currentState.getBlock().getName()));
        }
        // This message comes on top of the recognition message; the delete block itself is
        // rejected later by syncArea.
        if (currentState.is(CopyBlockMod.DELETE_BLOCK.get())) {
            sendActionBarMsg(level, ownerId, pos, Component.translatable("copyblock.message.cannot_copy_delete_block"));
        }

        // A locked pad spends its first template change on unlocking, with no sync; lastTemplate
        // is still updated below, so the same block will not trigger a sync later.
        if (be.isLockedByUndo) { be.isLockedByUndo = false; sendActionBarMsg(level, ownerId, pos, Component.translatable("copyblock.message.base_unlocked")); }
        else if (!currentState.isAir() && CopyBlockMod.AUTO_SYNC_ENABLED && pads.size() >= 2) { syncArea(level, pos, ownerId); }
        be.lastTemplate = currentState;
    }

    public static void syncArea(Level level, BlockPos triggerPadPos, UUID ownerId) {
        if (ownerId == null) return;
        BlockEntity padBe = level.getBlockEntity(triggerPadPos);
        if (padBe instanceof CopyBlockEntity cbe && cbe.isLockedByUndo) return;
        BlockPos templatePos = triggerPadPos.above();
        BlockState templateState = level.getBlockState(templatePos);
        Operation op = new Operation();
        boolean hasChanges = false;

        List<BlockPos> pads = getPads(level, ownerId);
        List<BlockPos> currentPadsList = new ArrayList<>(pads);

        // Only the first two registered pads define the box; any further pads are only converted
        // in the second phase.
        if (currentPadsList.size() >= 2) {
            BlockPos p1 = currentPadsList.get(0), p2 = currentPadsList.get(1);
            int minX = Math.min(p1.getX(), p2.getX()), maxX = Math.max(p1.getX(), p2.getX());
            int minY = Math.min(p1.getY(), p2.getY()), maxY = Math.max(p1.getY(), p2.getY());
            int minZ = Math.min(p1.getZ(), p2.getZ()), maxZ = Math.max(p1.getZ(), p2.getZ());

            // BigInteger keeps the product exact for far-apart corners, where even long could
            // overflow. Corners (0,64,0) and (31,95,31) give 32*32*32 = 32768, the largest box
            // allowed.
            BigInteger vol = BigInteger.valueOf((long) maxX - minX + 1L).multiply(BigInteger.valueOf((long) maxY - minY + 1L)).multiply(BigInteger.valueOf((long) maxZ - minZ + 1L));
            BigInteger max = BigInteger.valueOf(32768L);
            // An oversized box returns before any block changes, leaving the pads registered.
            if (vol.compareTo(max) > 0) { sendActionBarMsg(level, ownerId, triggerPadPos, Component.translatable("copyblock.message.area_too_large", vol.toString(), 32768)); return; }

            // An air or copy-block template ends the sync silently, with nothing recorded.
            if (templateState.isAir() || templateState.is(CopyBlockMod.COPY_BLOCK.get())) return;
            if (templateState.is(CopyBlockMod.DELETE_BLOCK.get())) { sendActionBarMsg(level, ownerId, triggerPadPos, Component.translatable("copyblock.message.cannot_copy_delete_block")); return; }

            CompoundTag templateBeNbt = captureBlockEntityData(level, templatePos, templateState);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        BlockPos targetPos = new BlockPos(x, y, z);
                        // The two corner pads are skipped here because the pad loop below replaces
                        // them.
                        if (!targetPos.equals(p1) && !targetPos.equals(p2)) {
                            BlockState oldState = level.getBlockState(targetPos);
                            CompoundTag oldBeNbt = captureBlockEntityData(level, targetPos, oldState);
                            // Positions that already match in both state and block entity data are
                            // neither recorded nor rewritten.
                            if (oldState.equals(templateState) && areTagsEqual(oldBeNbt, templateBeNbt)) { continue; }

                            hasChanges = true;
                            op.addChange(targetPos, oldState, templateState, oldBeNbt, templateBeNbt, PadType.NONE);
                            setBlockWithData(level, targetPos, templateState, templateBeNbt);
                        }
                    }
                }
            }
        }

        // hasChanges can only become true inside the block above, so this runs whenever at least
        // two pads existed, even if the box needed no changes.
        if (hasChanges || currentPadsList.size() >= 2) {
            CompoundTag templateBeNbt = captureBlockEntityData(level, templatePos, templateState);
            for (BlockPos padPos : currentPadsList) {
                BlockState oldPadState = level.getBlockState(padPos);
                CompoundTag oldPadBeNbt = captureBlockEntityData(level, padPos, oldPadState);
                // Only pad changes carry COPY; undo and redo use this mark to recognise an
                // operation made by a sync.
                op.addChange(padPos, oldPadState, templateState, oldPadBeNbt, templateBeNbt, PadType.COPY);

                BlockPos aboveTarget = padPos.above();
                BlockState oldAboveState = level.getBlockState(aboveTarget);
                CompoundTag oldAboveBeNbt = captureBlockEntityData(level, aboveTarget, oldAboveState);
                // The block above each pad is recorded before it is cleared; for the triggering
                // pad this is the template itself, which undo restores.
                op.addChange(aboveTarget, oldAboveState, Blocks.AIR.defaultBlockState(), oldAboveBeNbt, null, PadType.NONE);

                setBlockWithData(level, padPos, templateState, templateBeNbt);
                setBlockWithData(level, aboveTarget, Blocks.AIR.defaultBlockState(), null);
            }
            // The pads are now template blocks, so their positions are dropped from the list.
            pads.clear();

            // Newest operation goes first and the oldest is dropped past 20 entries; a new sync
            // clears the redo history, so the redo entries are discarded.
            getOperationHistory(level, ownerId).addFirst(op);
            if (getOperationHistory(level, ownerId).size() > 20) { getOperationHistory(level, ownerId).removeLast(); }
            getRedoHistory(level, ownerId).clear();
            CopyBlockMod.setLastOperationTime(level, ownerId, System.currentTimeMillis());
            sendActionBarMsg(level, ownerId, triggerPadPos, Component.translatable("copyblock.message.sync_complete"));
        }
    }

    public static boolean undoLastSync(Level level, UUID ownerId) {
        if (ownerId == null) return false;
        Deque<Operation> history = getOperationHistory(level, ownerId);
        if (history.isEmpty()) return false;

        // 检查时效
        long lastOperationTimeMillis = CopyBlockMod.getLastOperationTime(level, ownerId);
        long currentTimeMillis = System.currentTimeMillis();
        // Configured seconds become milliseconds: a 30 second timeout gives 30000.
        long timeoutMillis = (long) CopyBlockConfig.getUndoTimeoutSeconds() * 1000L;

        // A stored time of 0 or less means no time is recorded, so nothing expires; otherwise an
        // operation at 1,000,000 ms with a 30000 ms timeout can no longer be undone after
        // 1,030,000 ms.
        if (lastOperationTimeMillis > 0 && currentTimeMillis > lastOperationTimeMillis + timeoutMillis) {
            return false;
        }

        // The undo time is stored before the operation is checked, so the 40-tick pause in tick
        // starts even if the operation is put back below.
        CopyBlockMod.setLastUndoTime(level, ownerId, level.getGameTime());

        Operation op = history.removeFirst();
        boolean isCopyOperation = false;
        for (BlockChange change : op.changes) {
            if (change.padType == PadType.COPY) { isCopyOperation = true; break; }
        }

        // An operation without a COPY change goes back to the top of the history unchanged.
        if (!isCopyOperation) { history.addFirst(op); return false; }

        List<BlockPos> pads = getPads(level, ownerId);
        pads.clear();

        // Changes are restored newest first, so a position recorded twice ends with its earliest
        // original; pads are still registered in recorded order. Positions that were copy blocks
        // become pads again and are locked, so the next template change only unlocks them.
        for (int i = op.changes.size() - 1; i >= 0; i--) {
            BlockChange change = op.changes.get(i);
            setBlockWithData(level, change.pos, change.originalState, change.originalBlockEntityTag);
            if (change.padType == PadType.COPY && change.originalState.is(CopyBlockMod.COPY_BLOCK.get())) {
                pads.add(0, change.pos);
                BlockEntity be = level.getBlockEntity(change.pos);
                if (be instanceof CopyBlockEntity cbe) {
                    cbe.setOwnerUuid(ownerId); cbe.isLockedByUndo = true;
                    cbe.lastTemplate = level.getBlockState(change.pos.above());
                }
            }
        }
        // The same Operation moves to redo, holding the result states that redo reapplies.
        getRedoHistory(level, ownerId).addFirst(op);
        return true;
    }

    public static boolean redoLastOperation(Level level, UUID ownerId) {
        if (ownerId == null) return false;
        Deque<Operation> redoHist = getRedoHistory(level, ownerId);
        if (redoHist.isEmpty()) return false;

        Operation opToRedo = redoHist.removeFirst();
        boolean isCopyOperation = false;
        for (BlockChange change : opToRedo.changes) {
            if (change.padType == PadType.COPY) { isCopyOperation = true; break; }
        }
        if (!isCopyOperation) { redoHist.addFirst(opToRedo); return false; }

        // The replacement undo record captures the current states, such as the copy blocks an undo
        // restored, so undoing the redo brings them back as pads.
        Operation newUndoOp = new Operation();
        // Redo turns the pads back into template blocks and registers none again.
        List<BlockPos> pads = getPads(level, ownerId); pads.clear();

        for (BlockChange change : opToRedo.changes) {
            BlockState currentState = level.getBlockState(change.pos);
            CompoundTag currentBeNbt = captureBlockEntityData(level, change.pos, currentState);
            newUndoOp.addChange(change.pos, currentState, change.resultState, currentBeNbt, change.resultBlockEntityTag, change.padType);
            setBlockWithData(level, change.pos, change.resultState, change.resultBlockEntityTag);
        }
        // Unlike syncArea, redo leaves the remaining redo entries in place, so several undone
        // operations can be redone in turn.
        getOperationHistory(level, ownerId).addFirst(newUndoOp);
        if (getOperationHistory(level, ownerId).size() > 20) { getOperationHistory(level, ownerId).removeLast(); }
        CopyBlockMod.setLastOperationTime(level, ownerId, System.currentTimeMillis());
        return true;
    }

    @Override
    public void setRemoved() {
        if (level != null) {
            // With an owner, only that owner's list is touched; without one, the position is
            // removed from every owner's list in this level.
            if (ownerUuid != null) getPads(level, ownerUuid).remove(worldPosition);
            else { Map<UUID, List<BlockPos>> map = WORLD_PADS.get(level); if (map != null) map.values().forEach(l -> l.remove(worldPosition)); }
        }
        super.setRemoved();
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (ownerUuid != null) tag.putUUID("Owner", ownerUuid);
        tag.putBoolean("LockedByUndo", isLockedByUndo);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing Owner entry loads as null, which makes tick return straight away.
        this.ownerUuid = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.isLockedByUndo = tag.getBoolean("LockedByUndo");
    }

    private static void sendActionBarMsg(Level level, UUID ownerId, BlockPos pos, Component msg) {
        // With an owner, the message goes only to that player if they are in this level; without
        // one, it goes to the player nearest the position. The true flag shows it on the action
        // bar rather than in chat.
        if (ownerId != null) { level.players().stream().filter(p -> ownerId.equals(p.getUUID())).findFirst().ifPresent(p -> p.displayClientMessage(msg, true)); }
        else { level.players().stream().min(Comparator.comparingDouble(p -> p.blockPosition().distSqr(pos))).ifPresent(p -> p.displayClientMessage(msg, true)); }
    }

    public static CompoundTag captureBlockEntityData(Level level, BlockPos pos, BlockState state) {
        if (!state.hasBlockEntity()) return null;
        BlockEntity be = level.getBlockEntity(pos);

        // Returns null when the state has no block entity or none is present, and callers store
        // that null as no data.
        return (be == null) ? null : be.saveWithoutMetadata(level.registryAccess());
    }

    public static void setBlockWithData(Level level, BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
        // Flags 1 and 2 update neighbours and send the change to clients; 32 suppresses item drops
        // from the replaced block.
        level.setBlock(pos, state, 3 | 32);
        if (nbt == null) return;
        BlockEntity be = level.getBlockEntity(pos);

        if (be == null) return;
        // The block entity gets a copy, so the stored tag object is not passed into the call.
        be.loadWithComponents(nbt.copy(), level.registryAccess()); be.setChanged();
    }

    /**
     * Two nulls count as equal, so two positions without block entity data match on state alone.
     */
    private static boolean areTagsEqual(@Nullable CompoundTag tag1, @Nullable CompoundTag tag2) {
        if (tag1 == null && tag2 == null) return true;
        if (tag1 == null || tag2 == null) return false;

        return tag1.equals(tag2);
    }
}
