/*
 * Implements a delete pad: a server-side ticking block entity that records pad positions in a
 * static registry keyed by level and owner. Once an owner has two pads, placing the second one, or
 * placing a block onto a pad, clears the box between the first two pads and pushes an undoable
 * operation onto the owner's history. Undo restores every recorded block and re-registers the
 * restored pads locked, so they stay idle until the block above them changes. Redo reapplies the
 * recorded results and records the states it overwrote. Ticks, undo, redo and block removal all
 * read and edit the same pad lists.
 */
package com.qualaza.copyblock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each pad keeps its owner, the state it last saw above itself, and a lock flag set by undo.
 */
public class DeleteBlockEntity extends BlockEntity {
    private UUID ownerUuid;
    /**
     * Starts as air, so on the first tick any solid block already above the pad counts as newly
     * placed once two pads exist. It is not saved, so a reloaded pad starts from air again.
     */
    private BlockState lastTemplate = Blocks.AIR.defaultBlockState();
    /**
     * Saved with the block, unlike lastTemplate, so a restored pad stays locked across a reload.
     */
    private boolean isLockedByUndo = false;

    /**
     * Not persisted. List order matters: the first two entries define the deletion box.
     * Copy-on-write lists let the loops below iterate while pads are added or removed.
     */
    private static final Map<Level, Map<UUID, List<BlockPos>>> WORLD_PADS = new HashMap<>();

    public DeleteBlockEntity(BlockPos pos, BlockState state) {
        super(CopyBlockMod.DELETE_BLOCK_ENTITY.get(), pos, state);
    }

    public UUID getOwnerUuid() { return ownerUuid; }
    public void setOwnerUuid(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
        setChanged();
    }

    /**
     * Creates empty map and list entries on demand, so even a lookup leaves an entry behind, and
     * callers always get the live list rather than a copy.
     */
    private static List<BlockPos> getPads(Level level, UUID ownerId) {
        return WORLD_PADS.computeIfAbsent(level, key -> new HashMap<>())
                .computeIfAbsent(ownerId, key -> new CopyOnWriteArrayList<>());
    }

    public static void clearLevelData(Level level) {
        WORLD_PADS.remove(level);
    }

    public static void clearAllLevelData() {
        WORLD_PADS.clear();
    }

    public static void clearPlayerData(UUID ownerId) {
        if (ownerId == null) return;
        // Only the per-level maps are kept; the owner's pad lists in every level are dropped.
        WORLD_PADS.values().forEach(perPlayerPads -> perPlayerPads.remove(ownerId));
    }

    /**
     * Adds the position at most once, then locks the pad and snapshots the state above it. The
     * next tick then sees no change and does not delete anything. An owner already stored on the
     * pad is kept.
     */
    public static void registerRestoredPad(Level level, UUID ownerId, BlockPos pos) {
        if (ownerId == null) return;

        List<BlockPos> pads = getPads(level, ownerId);
        if (!pads.contains(pos)) {
            pads.add(pos);
        }

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof DeleteBlockEntity deleteBe) {
            if (deleteBe.getOwnerUuid() == null) {
                deleteBe.setOwnerUuid(ownerId);
            }
            deleteBe.isLockedByUndo = true;
            deleteBe.lastTemplate = level.getBlockState(pos.above());
        }
    }

    /**
     * Iterates over a copy and sets to air only positions that still hold a delete block, with
     * flag 3 (neighbor update plus client sync). Stale entries are dropped by the final clear
     * without being counted. No history entry is written.
     */
    public static int clearAllDeleteBlocks(Level level, UUID ownerId) {
        if (ownerId == null) return 0;

        List<BlockPos> pads = getPads(level, ownerId);
        if (pads.isEmpty()) return 0;

        int clearedCount = 0;
        for (BlockPos pos : new ArrayList<>(pads)) {
            if (level.getBlockState(pos).is(CopyBlockMod.DELETE_BLOCK.get())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                clearedCount++;
            }
        }

        pads.clear();
        return clearedCount;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, DeleteBlockEntity be) {
        if (level.isClientSide) return;

        UUID ownerId = be.getOwnerUuid();
        if (ownerId == null) return;

        if (!CopyBlockMod.isModuleEnabled(ownerId)) return;

        BlockPos up = pos.above();
        BlockState currentUpState = level.getBlockState(up);

        // A locked pad never triggers. Any change above it unlocks the pad without deleting.
        // Example: with air above, placing stone unlocks the pad and stores stone, so the next
        // tick sees stone to stone and does nothing. The stone must be removed and placed again to
        // trigger.
        if (be.isLockedByUndo) {
            if (!be.lastTemplate.equals(currentUpState)) {
                be.isLockedByUndo = false;
                be.lastTemplate = currentUpState;
                return;
            }
            be.lastTemplate = currentUpState;
            return;
        }

        long lastUndo = CopyBlockMod.getLastUndoTime(level, ownerId);
        // Pads stay inactive for 40 game ticks after an undo. Returning here also skips the
        // lastTemplate update at the end, so an air-to-block change made during the wait is still
        // seen once it ends.
        if (level.getGameTime() < lastUndo + 40) return;

        List<BlockPos> pads = getPads(level, ownerId);

        boolean isNewPad = false;
        if (!pads.contains(pos)) {
            pads.add(pos);
            sendActionBarMsg(level, ownerId, pos, Component.translatable(
                    "copyblock.message.delete_point_recorded",
                    pos.getX(),
                    pos.getY(),
                    pos.getZ()
            ));
            isNewPad = true;
        }

        boolean shouldTrigger = false;

        // 新记录的删除点使总数达到两个时，立刻删除。
        if (isNewPad && pads.size() >= 2) {
            shouldTrigger = true;
        }

        // 已有两个删除点时，在删除点上方放置方块也会触发删除。
        if (pads.size() >= 2 && be.lastTemplate.isAir() && !currentUpState.isAir()) {
            shouldTrigger = true;
        }

        if (shouldTrigger) {
            executeAreaDelete(level, ownerId, pads);
        }

        // Updated on every active tick, so a block placed on the pad counts as a trigger only on
        // the first tick it appears.
        be.lastTemplate = currentUpState;
    }

    /**
     * The box spans only the first two pads and includes both ends. Example: pads at (0,64,0) and
     * (2,65,3) give sizes 3, 2 and 4, a volume of 24. Long sizes and BigInteger keep huge spans
     * from overflowing. An oversized area sends a message and returns with the pads still
     * registered.
     */
    private static void executeAreaDelete(Level level, UUID ownerId, List<BlockPos> pads) {
        if (pads.size() < 2) return;

        CopyBlockEntity.Operation currentOp = new CopyBlockEntity.Operation();
        boolean changed = false;

        BlockPos firstPad = pads.get(0);
        BlockPos secondPad = pads.get(1);

        int minX = Math.min(firstPad.getX(), secondPad.getX());
        int maxX = Math.max(firstPad.getX(), secondPad.getX());
        int minY = Math.min(firstPad.getY(), secondPad.getY());
        int maxY = Math.max(firstPad.getY(), secondPad.getY());
        int minZ = Math.min(firstPad.getZ(), secondPad.getZ());
        int maxZ = Math.max(firstPad.getZ(), secondPad.getZ());

        long sizeX = (long)maxX - minX + 1;
        long sizeY = (long)maxY - minY + 1;
        long sizeZ = (long)maxZ - minZ + 1;

        BigInteger volume = BigInteger.valueOf(sizeX)
                .multiply(BigInteger.valueOf(sizeY))
                .multiply(BigInteger.valueOf(sizeZ));

        BigInteger maxVolume = BigInteger.valueOf(CopyBlockMod.MAX_OPERATION_VOLUME);

        if (volume.compareTo(maxVolume) > 0) {
            sendActionBarMsg(level, ownerId, firstPad, Component.translatable(
                    "copyblock.message.area_too_large",
                    volume.toString(),
                    CopyBlockMod.MAX_OPERATION_VOLUME
            ));
            return;
        }

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos targetPos = new BlockPos(x, y, z);
                    // The pads are skipped here so they are recorded once below, tagged as DELETE.
                    if (targetPos.equals(firstPad) || targetPos.equals(secondPad)) continue;

                    BlockState oldState = level.getBlockState(targetPos);

                    if (!oldState.isAir()) {
                        // Block entity data is captured before the block is replaced, so undo can
                        // restore containers and similar contents.
                        CompoundTag oldBlockEntityTag = CopyBlockEntity.captureBlockEntityData(level, targetPos, oldState);
                        currentOp.addChange(
                                targetPos,
                                oldState,
                                Blocks.AIR.defaultBlockState(),
                                oldBlockEntityTag,
                                null,
                                CopyBlockEntity.PadType.NONE
                        );
                        CopyBlockEntity.setBlockWithData(level, targetPos, Blocks.AIR.defaultBlockState(), null);
                        changed = true;
                    }
                }
            }
        }

        if (changed || pads.size() >= 2) {
            // Every registered pad is recorded and cleared, not only the first two. The block
            // above each pad, often the one that triggered the deletion, is cleared too. The
            // DELETE tag is what undo and redo later check to recognise this kind of operation.
            for (BlockPos padPos : new ArrayList<>(pads)) {
                BlockState padState = level.getBlockState(padPos);
                CompoundTag padBlockEntityTag = CopyBlockEntity.captureBlockEntityData(level, padPos, padState);
                currentOp.addChange(
                        padPos,
                        padState,
                        Blocks.AIR.defaultBlockState(),
                        padBlockEntityTag,
                        null,
                        CopyBlockEntity.PadType.DELETE
                );

                BlockPos abovePos = padPos.above();
                BlockState aboveState = level.getBlockState(abovePos);
                CompoundTag aboveBlockEntityTag = CopyBlockEntity.captureBlockEntityData(level, abovePos, aboveState);
                currentOp.addChange(
                        abovePos,
                        aboveState,
                        Blocks.AIR.defaultBlockState(),
                        aboveBlockEntityTag,
                        null,
                        CopyBlockEntity.PadType.NONE
                );

                CopyBlockEntity.setBlockWithData(level, padPos, Blocks.AIR.defaultBlockState(), null);
                CopyBlockEntity.setBlockWithData(level, abovePos, Blocks.AIR.defaultBlockState(), null);
            }

            pads.clear();
            // The newest operation goes to the front, and the oldest is dropped past
            // MAX_HISTORY_SIZE. A new operation invalidates the redo chain, and the wall-clock
            // time starts the undo timeout.
            Deque<CopyBlockEntity.Operation> history = CopyBlockMod.getOperationHistory(level, ownerId);
            history.addFirst(currentOp);
            if (history.size() > CopyBlockMod.MAX_HISTORY_SIZE) history.removeLast();

            CopyBlockMod.getRedoHistory(level, ownerId).clear();
            CopyBlockMod.setLastOperationTime(level, ownerId, System.currentTimeMillis());
            sendActionBarMsg(level, ownerId, firstPad, Component.translatable("copyblock.message.area_deleted"));
        }
    }

    /**
     * Returns false for a null owner, an empty history or an expired timeout. Example: a 30-second
     * setting gives 30000 ms. A stored time of 0 disables the timeout.
     */
    public static boolean undoLastSync(Level level, UUID ownerId) {
        if (ownerId == null) return false;

        Deque<CopyBlockEntity.Operation> history = CopyBlockMod.getOperationHistory(level, ownerId);
        if (history.isEmpty()) return false;

        long lastOperationTime = CopyBlockMod.getLastOperationTime(level, ownerId);
        long now = System.currentTimeMillis();
        long timeoutMillis = CopyBlockConfig.getUndoTimeoutSeconds() * 1000L;
        if (lastOperationTime > 0 && now > lastOperationTime + timeoutMillis) return false;

        // Set before the type check, so even a refused non-delete undo starts the 40-tick pad
        // cooldown.
        CopyBlockMod.setLastUndoTime(level, ownerId, level.getGameTime());

        CopyBlockEntity.Operation op = history.removeFirst();

        boolean isDeleteOperation = false;
        for (CopyBlockEntity.BlockChange change : op.changes) {
            if (change.padType == CopyBlockEntity.PadType.DELETE) {
                isDeleteOperation = true;
                break;
            }
        }

        // Only operations containing a DELETE change are undone here. Any other operation goes
        // back onto the history untouched.
        if (!isDeleteOperation) {
            history.addFirst(op);
            return false;
        }

        List<BlockPos> pads = getPads(level, ownerId);
        pads.clear();

        // All blocks are restored first, newest change first, so a position recorded twice ends
        // with its earliest original; the pad block entities exist before the next loop looks
        // them up.
        for (int i = op.changes.size() - 1; i >= 0; i--) {
            CopyBlockEntity.BlockChange change = op.changes.get(i);
            CopyBlockEntity.setBlockWithData(level, change.pos, change.originalState, change.originalBlockEntityTag);
        }

        // Only changes whose original was a delete block become pads again, in their recorded
        // order. Each one is owned by the undoing player, locked, and given the current state
        // above it, so it does not fire at once.
        for (CopyBlockEntity.BlockChange change : op.changes) {
            if (change.padType == CopyBlockEntity.PadType.DELETE && change.originalState.is(CopyBlockMod.DELETE_BLOCK.get())) {
                pads.add(change.pos);
                BlockEntity be = level.getBlockEntity(change.pos);
                if (be instanceof DeleteBlockEntity padBe) {
                    padBe.setOwnerUuid(ownerId);
                    padBe.isLockedByUndo = true;
                    padBe.lastTemplate = level.getBlockState(change.pos.above());
                }
            }
        }

        // The operation moves unchanged to the redo queue. Its result states are what redo
        // reapplies.
        CopyBlockMod.getRedoHistory(level, ownerId).addFirst(op);

        return true;
    }

    /**
     * Unlike undo, there is no timeout or cooldown check, and the redo queue is not cleared, so
     * several undone operations can be redone in turn.
     */
    public static boolean redoLastOperation(Level level, UUID ownerId) {
        if (ownerId == null) return false;

        Deque<CopyBlockEntity.Operation> redoQueue = CopyBlockMod.getRedoHistory(level, ownerId);
        if (redoQueue.isEmpty()) return false;

        CopyBlockEntity.Operation op = redoQueue.removeFirst();

        boolean isDeleteOperation = false;
        for (CopyBlockEntity.BlockChange change : op.changes) {
            if (change.padType == CopyBlockEntity.PadType.DELETE) {
                isDeleteOperation = true;
                break;
            }
        }

        if (!isDeleteOperation) {
            redoQueue.addFirst(op);
            return false;
        }

        // A fresh operation records the current states as originals. Undoing the redo then
        // restores the world as it was just before the redo, not as it was before the first
        // deletion.
        CopyBlockEntity.Operation newOperation = new CopyBlockEntity.Operation();

        List<BlockPos> pads = getPads(level, ownerId);
        pads.clear();

        for (CopyBlockEntity.BlockChange change : op.changes) {
            BlockPos pos = change.pos;
            BlockState currentState = level.getBlockState(pos);
            CompoundTag currentBlockEntityTag = CopyBlockEntity.captureBlockEntityData(level, pos, currentState);
            newOperation.addChange(
                    pos,
                    currentState,
                    change.resultState,
                    currentBlockEntityTag,
                    change.resultBlockEntityTag,
                    change.padType
            );

            CopyBlockEntity.setBlockWithData(level, pos, change.resultState, change.resultBlockEntityTag);
        }

        Deque<CopyBlockEntity.Operation> history = CopyBlockMod.getOperationHistory(level, ownerId);
        history.addFirst(newOperation);
        if (history.size() > CopyBlockMod.MAX_HISTORY_SIZE) history.removeLast();

        CopyBlockMod.setLastOperationTime(level, ownerId, System.currentTimeMillis());

        return true;
    }

    /**
     * With a known owner, only that owner's list is edited. Without one, the position is removed
     * from every owner's list in this level.
     */
    @Override
    public void setRemoved() {
        if (level != null) {
            if (ownerUuid != null) {
                getPads(level, ownerUuid).remove(worldPosition);
            } else {
                Map<UUID, List<BlockPos>> perPlayerPads = WORLD_PADS.get(level);
                if (perPlayerPads != null) {
                    for (List<BlockPos> pads : perPlayerPads.values()) {
                        pads.remove(worldPosition);
                    }
                }
            }
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The pad registry itself is not saved.
        if (ownerUuid != null) tag.putUUID("Owner", ownerUuid);
        tag.putBoolean("LockedByUndo", isLockedByUndo);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing owner tag leaves the pad ownerless, so it never ticks. A missing lock tag
        // reads as false.
        ownerUuid = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        isLockedByUndo = tag.getBoolean("LockedByUndo");
    }

    /**
     * With an owner, only that player sees the message, and only if they are in this level.
     * Otherwise it goes to the player nearest the position by squared block distance. The true
     * flag shows it on the action bar.
     */
    private static void sendActionBarMsg(Level level, UUID ownerId, BlockPos pos, Component text) {
        if (ownerId != null) {
            level.players().stream()
                    .filter(player -> ownerId.equals(player.getUUID()))
                    .findFirst()
                    .ifPresent(player -> player.displayClientMessage(text, true));
            return;
        }

        level.players().stream()
                .min((p1, p2) -> Double.compare(p1.blockPosition().distSqr(pos), p2.blockPosition().distSqr(pos)))
                .ifPresent(player -> player.displayClientMessage(text, true));
    }
}
