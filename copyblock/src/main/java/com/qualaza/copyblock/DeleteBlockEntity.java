/*
 * Keeps, per world and per owner, the ordered list of delete pads that have ticked into use, and
 * mirrors each one into CopyBlockPadState. The server tick records a pad on its first active tick.
 * Once two pads exist, it sets to air every non-air block in the box they span, plus each pad and
 * the block above it. The old states and block-entity data are saved as a DELETE operation at the
 * head of the owner's history. undoLastSync and redoLastOperation replay that operation backwards
 * or forwards through applyChange. The undo lock and the grace window stop restored pads from
 * firing again at once.
 */
package com.qualaza.copyblock;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_11352;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1542;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_4844;
import net.minecraft.class_8942;

/**
 * 删除方块的方块实体
 * 记录玩家放置的删除点，凑齐两个点后清除两点围成区域内的方块，并支持撤销与重做。
 */
public class DeleteBlockEntity extends class_2586 {
    // 每个玩家在每个世界维护独立的绑定列表，避免多人时互相覆盖。
    private static final Map<class_1937, Map<UUID, List<class_2338>>> WORLD_PADS = new HashMap<>();
    
    /**
     * The state last seen directly above this pad, which tick compares against. It starts as air,
     * so if the block above is already solid, the first compare counts as an air-to-block change.
     */
    private class_2680 lastTemplate = class_2246.field_10124.method_9564();
    /**
     * Set by registerRestoredPad. While it is set, tick only watches the block above. It is saved
     * as LockedByUndo, so the lock outlasts a save and reload.
     */
    private boolean isLockedByUndo = false;
    /**
     * A null owner makes tick return at once, so the pad stays inert.
     */
    private UUID ownerUuid; // 所属玩家 UUID

    public DeleteBlockEntity(class_2338 pos, class_2680 state) {
        super(CopyBlockMod.DELETE_BLOCK_ENTITY, pos, state);
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public void setOwnerUuid(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
        // Flags the entity as changed so the new owner is written out with it.
        method_5431();
    }

    /**
     * 获取当前玩家在指定世界中的绑定列表。
     */
    private static List<class_2338> getPads(class_1937 world, UUID ownerId) {
        // Creates the world map and the owner's list on demand, so callers always get a live,
        // mutable list. Use getExistingPads where no entry should be created.
        return WORLD_PADS.computeIfAbsent(world, w -> new HashMap<>())
                .computeIfAbsent(ownerId, id -> new CopyOnWriteArrayList<>());
    }

    /**
     * A lookup that returns null instead of creating entries, so clearing code does not leave
     * empty maps behind.
     */
    private static List<class_2338> getExistingPads(class_1937 world, UUID ownerId) {
        Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(world);
        if (perPlayerPads == null) {
            return null;
        }
        return perPlayerPads.get(ownerId);
    }

    /**
     * Re-attaches a pad whose block is back in the world. It adds the pad to the runtime list
     * without duplicates and records it in the persistent registry. It then locks the entity,
     * using the current block above as its template, so the pad does not fire until that block
     * changes.
     */
    public static void registerRestoredPad(class_1937 world, UUID ownerId, class_2338 pos) {
        // A pad without an owner cannot be keyed, so nothing is registered.
        if (ownerId == null) {
            return;
        }
        
        List<class_2338> pads = getPads(world, ownerId);
        if (!pads.contains(pos)) {
            pads.add(pos);
        }
        CopyBlockPadState.registerDeletePad(world, ownerId, pos);
        
        // If no matching block entity exists at pos, only the lists are updated.
        class_2586 be = world.method_8321(pos);
        if (be instanceof DeleteBlockEntity deleteBe) {
            deleteBe.setOwnerUuid(ownerId);
            deleteBe.isLockedByUndo = true;
            deleteBe.lastTemplate = world.method_8320(pos.method_10084());
        }
    }

    /**
     * Removes the owner's delete blocks and all their bookkeeping. Returns how many recorded
     * positions still held a delete block and were set to air.
     */
    public static int clearAllDeleteBlocks(class_1937 world, UUID ownerId) {
        if (ownerId == null) {
            return 0;
        }

        // Falls back to the persistent registry when the runtime list is missing or empty.
        List<class_2338> pads = getExistingPads(world, ownerId);
        if (pads == null || pads.isEmpty()) {
            pads = CopyBlockPadState.getDeletePads(world, ownerId);
        }
        if (pads == null || pads.isEmpty()) {
            return 0;
        }

        int clearedCount = 0;
        // Iterates a copy, because setting a pad to air can run this class's removal hook, which
        // edits the same runtime list. Positions that no longer hold a delete block are skipped
        // and not counted: with three recorded pads, one already broken, the result is 2.
        for (class_2338 pos : new ArrayList<>(pads)) {
            if (world.method_8320(pos).method_27852(CopyBlockMod.DELETE_BLOCK)) {
                world.method_8501(pos, class_2246.field_10124.method_9564());
                clearedCount++;
            }
        }
        CopyBlockPadState.clearDeletePads(world, ownerId);

        // Looked up again because the list walked above may have come from the persistent registry
        // rather than the runtime map.
        List<class_2338> runtimePads = getExistingPads(world, ownerId);
        if (runtimePads != null) {
            runtimePads.clear();
        }
        clearPlayerState(world, ownerId);
        return clearedCount;
    }

    /**
     * Drops every owner's runtime pads for the world at once; the persistent registry is left as
     * it is.
     */
    public static void clearWorldState(class_1937 world) {
        WORLD_PADS.remove(world);
    }

    /**
     * Removes the owner's entry, then the world entry too if it became empty, so the map holds no
     * empty containers.
     */
    public static void clearPlayerState(class_1937 world, UUID ownerId) {
        if (world == null || ownerId == null) {
            return;
        }

        Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(world);
        if (perPlayerPads == null) {
            return;
        }

        perPlayerPads.remove(ownerId);
        if (perPlayerPads.isEmpty()) {
            WORLD_PADS.remove(world);
        }
    }

    /**
     * Applies the same pruning in every world. It loops over a copy of the outer map, so world
     * entries can be removed from WORLD_PADS inside the loop.
     */
    public static void clearPlayerStateInAllWorlds(UUID ownerId) {
        if (ownerId == null) {
            return;
        }

        for (Map.Entry<class_1937, Map<UUID, List<class_2338>>> entry : new HashMap<>(WORLD_PADS).entrySet()) {
            class_1937 world = entry.getKey();
            Map<UUID, List<class_2338>> perPlayerPads = entry.getValue();
            if (perPlayerPads == null) {
                continue;
            }

            perPlayerPads.remove(ownerId);
            if (perPlayerPads.isEmpty()) {
                WORLD_PADS.remove(world);
            }
        }
    }

    /**
     * Runs on the server only. The order matters: first the undo lock, then the grace window, and
     * only then registration and the trigger test. So a locked pad neither registers nor fires.
     */
    public static void tick(class_1937 world, class_2338 pos, class_2680 state, DeleteBlockEntity be) {
        if (world.method_8608()) return;
        UUID ownerId = be.getOwnerUuid();
        // A pad with no owner, or whose owner has the module disabled, does nothing, not even
        // updating lastTemplate.
        if (ownerId == null || !CopyBlockMod.isModuleEnabled(world, ownerId)) {
            return;
        }

        class_2338 up = pos.method_10084();
        class_2680 currentUpState = world.method_8320(up);

        // 1. Undo 安全锁：Undo 恢复后保持锁定，直到正上方的方块发生变化才解锁。
        if (be.isLockedByUndo) {
            if (!be.lastTemplate.equals(currentUpState)) {
                be.isLockedByUndo = false; // 上方方块变化，解锁
                be.lastTemplate = currentUpState;
                return; // 这一 tick 结束，等待下一次 tick 处理激活逻辑
            }
            be.lastTemplate = currentUpState;
            return; // 维持锁定
        }

        // 2. Undo 宽限期：Undo 触发后的若干 tick 内暂停激活
        long lastUndo = CopyBlockMod.getLastUndoTime(world, ownerId);
        // For example, an undo at time 1000 keeps pads idle through 1039, and at 1040 this check
        // passes.
        if (world.method_75260() < lastUndo + 40) {
            return;
        }

        // 3. 激活注册与触发逻辑
        List<class_2338> pads = getPads(world, ownerId);
        // Only a pad that joins on this tick can trigger through the count rule. Otherwise, with
        // two or more recorded, the pads wait for air above to turn into a block.
        boolean isNewPad = false;
        
        // 阶段1：尚未记录的删除点，加入列表并提示玩家
        if (!pads.contains(pos)) {
            // A third or later pad is still recorded, but only the first two entries set the box,
            // and the whole list is emptied after the delete.
            pads.add(pos);
            CopyBlockPadState.registerDeletePad(world, ownerId, pos);
            sendActionBarMsg(world, ownerId, pos, class_2561.method_43469("copyblock.message.delete_point_recorded", pos.method_10263(), pos.method_10264(), pos.method_10260()));
            isNewPad = true;
        }

        // 阶段2：判定是否立即触发区域删除
        boolean shouldTrigger = false;
        
        // 新记录的点使点数达到两个时触发
        if (isNewPad && pads.size() >= 2) {
            shouldTrigger = true;
        }
        // 已有两个点时，正上方由空气变为方块也会触发
        if (pads.size() >= 2 && be.lastTemplate.method_26215() && !currentUpState.method_26215()) {
            shouldTrigger = true;
        }

        if (shouldTrigger) {
            executeAreaDelete(world, ownerId, pads);
        }

        // Updated after the trigger test, so each air-to-block change above is acted on once.
        be.lastTemplate = currentUpState;
    }

    /**
     * Needs at least two pads. The box is inclusive at both ends: pads at (0,64,0) and (2,65,3)
     * cover 3 by 2 by 4 = 24 positions, of which the two pad positions are skipped in the scan.
     */
    private static void executeAreaDelete(class_1937 world, UUID ownerId, List<class_2338> pads) {
        if (pads.size() < 2) return;

        CopyBlockEntity.Operation currentOp = new CopyBlockEntity.Operation(CopyBlockEntity.OperationType.DELETE);

        // 使用列表中的前两个点作为范围计算依据
        class_2338 firstPad = pads.get(0);
        class_2338 secondPad = pads.get(1);

        int minX = Math.min(firstPad.method_10263(), secondPad.method_10263());
        int maxX = Math.max(firstPad.method_10263(), secondPad.method_10263());
        int minY = Math.min(firstPad.method_10264(), secondPad.method_10264());
        int maxY = Math.max(firstPad.method_10264(), secondPad.method_10264());
        int minZ = Math.min(firstPad.method_10260(), secondPad.method_10260());
        int maxZ = Math.max(firstPad.method_10260(), secondPad.method_10260());

        // LinkedHashMaps keep the scan order, so blocks are set and changes recorded in x, y, z
        // order. putIfAbsent keeps the first original captured when a position is seen twice, such
        // as a block above a pad that also lies inside the box.
        Map<class_2338, class_2680> originalStates = new LinkedHashMap<>();
        Map<class_2338, class_2487> originalBlockEntityNbt = new HashMap<>();
        Map<class_2338, class_2680> resultStates = new LinkedHashMap<>();

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 targetPos = new class_2338(x, y, z);
                    if (targetPos.equals(firstPad) || targetPos.equals(secondPad)) continue;

                    class_2680 oldState = world.method_8320(targetPos);
                    if (!oldState.method_26215()) {
                        originalStates.putIfAbsent(targetPos, oldState);
                        originalBlockEntityNbt.putIfAbsent(targetPos, captureBlockEntityNbt(world, targetPos));
                        resultStates.put(targetPos, class_2246.field_10124.method_9564());
                    }
                }
            }
        }

        // 清除所有记录的删除点（连同其正上方的方块）
        for (class_2338 padPos : new ArrayList<>(pads)) {
            // Every recorded pad is cleared, not just the first two. The position above each pad
            // is added even when it is already air, so the undo data covers it.
            class_2338 upPos = padPos.method_10084();

            originalStates.putIfAbsent(padPos, world.method_8320(padPos));
            originalBlockEntityNbt.putIfAbsent(padPos, captureBlockEntityNbt(world, padPos));
            resultStates.put(padPos, class_2246.field_10124.method_9564());

            originalStates.putIfAbsent(upPos, world.method_8320(upPos));
            originalBlockEntityNbt.putIfAbsent(upPos, captureBlockEntityNbt(world, upPos));
            resultStates.put(upPos, class_2246.field_10124.method_9564());
        }

        if (resultStates.isEmpty()) {
            return;
        }

        // Each change records the original state and block-entity data together with an air result
        // and no result data, which is what undo and redo later replay.
        for (Map.Entry<class_2338, class_2680> entry : resultStates.entrySet()) {
            world.method_8501(entry.getKey(), entry.getValue());
            class_2338 targetPos = entry.getKey();
            currentOp.addChange(
                targetPos,
                originalStates.get(targetPos),
                entry.getValue(),
                originalBlockEntityNbt.get(targetPos),
                null
            );
        }

        // The upper corner of the box is exclusive, hence maxX + 1 and maxZ + 1, while maxY + 2
        // reaches the layer above the top pad. Every entity of that class inside is discarded,
        // including any that were there before the delete.
        List<class_1542> items = world.method_8390(
            class_1542.class,
            // One layer above the box too, where the block on the higher pad was cleared.
            new class_238(minX, minY, minZ, maxX + 1, maxY + 2, maxZ + 1),
            entity -> true
        );
        for (class_1542 item : items) {
            item.method_31472();
        }
        
        // Emptying the list stops the same pads from triggering again.
        pads.clear();

        // The newest operation goes first, and the oldest is dropped once the history exceeds
        // MAX_HISTORY_SIZE. Pending redo entries are discarded, since they no longer follow from
        // the current state.
        Deque<CopyBlockEntity.Operation> history = CopyBlockMod.getOperationHistory(world, ownerId);
        history.addFirst(currentOp);
        if (history.size() > CopyBlockMod.MAX_HISTORY_SIZE) {
            history.removeLast();
        }
        CopyBlockMod.getRedoHistory(world, ownerId).clear();
        // This time starts the window in which undoLastSync accepts an undo.
        CopyBlockMod.setLastOperationTime(world, ownerId, world.method_75260());
        
        sendActionBarMsg(world, ownerId, firstPad, class_2561.method_43471("copyblock.message.area_deleted"));
    }

    /**
     * Undoes only the newest history entry, and only if it is a delete operation and the
     * configured timeout since the last operation has not passed. A non-delete entry is pushed
     * back unchanged and false is returned.
     */
    public static boolean undoLastSync(class_1937 world, UUID ownerId) {
        if (ownerId == null) {
            return false;
        }

        Deque<CopyBlockEntity.Operation> history = CopyBlockMod.getOperationHistory(world, ownerId);
        if (history.isEmpty()) return false;

        long lastOperationTime = CopyBlockMod.getLastOperationTime(world, ownerId);
        if (world.method_75260() > lastOperationTime + CopyBlockConfig.getUndoTimeoutTicks()) {
            return false;
        }

        // Set before the type check, so even a refused undo of a non-delete entry starts the
        // 40-tick pause in tick.
        CopyBlockMod.setLastUndoTime(world, ownerId, world.method_75260());

        CopyBlockEntity.Operation op = history.removeFirst();
        if (!isDeleteOperation(op)) {
            history.addFirst(op);
            return false;
        }

        // Recorded pads are forgotten, so pads placed afterwards start a fresh pair.
        getPads(world, ownerId).clear();

        for (CopyBlockEntity.BlockChange change : op.changes) {
            // Changes whose original was a copy or delete block are skipped, so the removed pads
            // stay air and cannot fire from this replay.
            if (change.originalState.method_27852(CopyBlockMod.COPY_BLOCK) || change.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) continue;
            applyChange(world, change, false);
        }

        // The same operation object moves to the redo queue, so redo replays exactly these
        // changes.
        CopyBlockMod.getRedoHistory(world, ownerId).addFirst(op);
        return true;
    }

    /**
     * Reapplies the newest redo entry if it is a delete. It records a new operation whose
     * originals are read from the world as it is now, not taken from the stored operation, since
     * undo left pad positions untouched and the world may have changed.
     */
    public static boolean redoLastOperation(class_1937 world, UUID ownerId) {
        if (ownerId == null) {
            return false;
        }

        Deque<CopyBlockEntity.Operation> redoQueue = CopyBlockMod.getRedoHistory(world, ownerId);
        if (redoQueue.isEmpty()) return false;

        CopyBlockEntity.Operation op = redoQueue.removeFirst();
        if (!isDeleteOperation(op)) {
            redoQueue.addFirst(op);
            return false;
        }

        CopyBlockEntity.Operation newOperation = new CopyBlockEntity.Operation(op.type);
        List<class_2338> pads = getPads(world, ownerId);
        pads.clear();

        // Capture the actual pre-redo state so undo history matches what is really in the world.
        List<class_2680> originalStatesBeforeRedo = new ArrayList<>(op.changes.size());
        List<class_2487> originalNbtBeforeRedo = new ArrayList<>(op.changes.size());
        for (CopyBlockEntity.BlockChange change : op.changes) {
            originalStatesBeforeRedo.add(world.method_8320(change.pos));
            originalNbtBeforeRedo.add(captureBlockEntityNbt(world, change.pos));
        }

        for (CopyBlockEntity.BlockChange change : op.changes) {
            applyChange(world, change, true);
        }

        // Index i lines up with the capture loop, because both walk op.changes in the same order.
        for (int i = 0; i < op.changes.size(); i++) {
            CopyBlockEntity.BlockChange change = op.changes.get(i);
            newOperation.addChange(
                change.pos,
                originalStatesBeforeRedo.get(i),
                change.resultState,
                originalNbtBeforeRedo.get(i),
                change.resultBlockEntityNbt
            );
        }

        Deque<CopyBlockEntity.Operation> history = CopyBlockMod.getOperationHistory(world, ownerId);
        history.addFirst(newOperation);
        if (history.size() > CopyBlockMod.MAX_HISTORY_SIZE) {
            history.removeLast();
        }
        // Refreshes the undo window. The redo queue is not cleared here, and the undo time is not
        // set.
        CopyBlockMod.setLastOperationTime(world, ownerId, world.method_75260());
        return true;
    }

    @Override
    public void method_11012() {
        if (this.field_11863 != null && !this.field_11863.method_8608() && ownerUuid != null) {
            CopyBlockPadState.unregisterDeletePad(this.field_11863, ownerUuid, this.field_11867);
        }
        if (this.field_11863 != null) {
            Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(this.field_11863);
            if (perPlayerPads != null) {
                if (ownerUuid != null) {
                    List<class_2338> ownedPads = perPlayerPads.get(ownerUuid);
                    if (ownedPads != null) {
                        ownedPads.remove(this.field_11867);
                        if (ownedPads.isEmpty()) {
                            perPlayerPads.remove(ownerUuid);
                        }
                    }
                } else {
                    // Without a known owner, the position is removed from every owner's list, and
                    // owners left empty are dropped.
                    for (List<class_2338> pads : perPlayerPads.values()) {
                        pads.remove(this.field_11867);
                    }
                    perPlayerPads.entrySet().removeIf(entry -> entry.getValue().isEmpty());
                }

                if (perPlayerPads.isEmpty()) {
                    WORLD_PADS.remove(this.field_11863);
                }
            }
        }
        super.method_11012();
    }

    @Override
    protected void method_11007(class_11372 view) {
        super.method_11007(view);
        if (ownerUuid != null) {
            // The owner is written as an int array only when it is set. The load side accepts only
            // an array of length four.
            view.method_71473("Owner", class_4844.method_26275(ownerUuid));
        }
        view.method_71472("LockedByUndo", isLockedByUndo);
    }

    @Override
    protected void method_11014(class_11368 view) {
        super.method_11014(view);
        // Missing, wrong-length or unparsable data leaves the pad with no owner, so it never
        // ticks.
        int[] ownerRaw = view.method_71442("Owner").orElse(null);
        if (ownerRaw != null && ownerRaw.length == 4) {
            try {
                this.ownerUuid = class_4844.method_26276(ownerRaw);
            } catch (IllegalArgumentException ignored) {
                this.ownerUuid = null;
            }
        } else {
            this.ownerUuid = null;
        }
        this.isLockedByUndo = view.method_71433("LockedByUndo", false);
    }

    /**
     * Returns null when the position has no block entity. The change then stores null, and
     * restoreBlockEntityNbt skips it.
     */
    private static class_2487 captureBlockEntityNbt(class_1937 world, class_2338 pos) {
        class_2586 blockEntity = world.method_8321(pos);
        if (blockEntity == null) {
            return null;
        }
        return blockEntity.method_38242(world.method_30349());
    }

    private static void applyChange(class_1937 world, CopyBlockEntity.BlockChange change, boolean applyResultState) {
        class_2680 state = applyResultState ? change.resultState : change.originalState;
        class_2487 blockEntityNbt = applyResultState ? change.resultBlockEntityNbt : change.originalBlockEntityNbt;
        int flags = 19;
        world.method_8652(change.pos, state, flags);
        // The data is loaded after the block is set, so it goes onto the block entity that exists
        // once the block is in place.
        restoreBlockEntityNbt(world, change.pos, blockEntityNbt);
    }

    private static void restoreBlockEntityNbt(class_1937 world, class_2338 pos, class_2487 blockEntityNbt) {
        if (blockEntityNbt == null) {
            return;
        }
        class_2586 blockEntity = world.method_8321(pos);
        if (blockEntity == null) {
            return;
        }
        blockEntity.method_58690(class_11352.method_71417(class_8942.field_60348, world.method_30349(), blockEntityNbt.method_10553()));
        blockEntity.method_5431();
    }

    /**
     * Types other than DELETE and COPY count as a delete only when one of their changes originally
     * held a delete block.
     */
    private static boolean isDeleteOperation(CopyBlockEntity.Operation op) {
        if (op.type == CopyBlockEntity.OperationType.DELETE) {
            return true;
        }
        if (op.type == CopyBlockEntity.OperationType.COPY) {
            return false;
        }
        for (CopyBlockEntity.BlockChange change : op.changes) {
            if (change.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With an owner, only that player gets the action-bar text, and nothing is sent if they are
     * not in this world. Without an owner, the player nearest to pos gets it.
     */
    private static void sendActionBarMsg(class_1937 world, UUID ownerId, class_2338 pos, class_2561 text) {
        if (ownerId != null) {
            world.method_18456().stream()
                .filter(player -> ownerId.equals(player.method_5667()))
                .findFirst()
                .ifPresent(player -> player.method_7353(text, true));
            return;
        }

        world.method_18456().stream()
            .min((first, second) -> Double.compare(first.method_24515().method_10262(pos), second.method_24515().method_10262(pos)))
            .ifPresent(player -> player.method_7353(text, true));
    }
}
