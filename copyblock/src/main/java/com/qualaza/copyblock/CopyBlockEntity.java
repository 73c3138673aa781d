/*
 * Tracks where each owner's pads sit and, once an owner has two pads, fills the box between the
 * first two with the block state found above the pad being ticked, recording each change so it can
 * be undone and redone. State lives in two places: the static WORLD_PADS map, keyed by world then
 * owner UUID, and CopyBlockPadState, which tick registers into and which clearAllCopyBlocks and
 * removal clear. tick drives the flow: it registers its own position, polls the block above, and
 * calls syncArea when that block changes. syncArea pushes an Operation onto the owner's history
 * held by CopyBlockMod and clears redo; undoLastSync pops it and pushes a redo entry, and
 * redoLastOperation reapplies it and pushes a new history entry.
 */
package com.qualaza.copyblock;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_11352;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_4844;
import net.minecraft.class_8942;

/**
 * Each instance carries only the owner, the undo-lock flag and the last template seen; all area
 * and history logic is static and keyed by world and owner.
 */
public class CopyBlockEntity extends class_2586 {
    // 使用嵌套Map结构：World -> PlayerUUID -> PadList
    public static final Map<class_1937, Map<UUID, List<class_2338>>> WORLD_PADS = new HashMap<>();
    /**
     * Because this starts as the default state of class_2246.field_10124, a block above that
     * equals that state triggers nothing on the first poll.
     */
    private class_2680 lastTemplate = class_2246.field_10124.method_9564();
    /**
     * While set, syncArea returns at once for this position, and tick spends the next template
     * change clearing it instead of syncing; persisted under LockedByUndo.
     */
    private boolean isLockedByUndo = false; // 标记此方块是否被Undo锁定
    /**
     * With a null owner, tick, syncArea and clearAllCopyBlocks do nothing; persisted under Owner
     * as a four-int array.
     */
    private UUID ownerUuid; // 拥有该复制基座的玩家UUID

    public CopyBlockEntity(class_2338 pos, class_2680 state) {
        super(CopyBlockMod.COPY_BLOCK_ENTITY, pos, state);
    }

    /**
     * 获取拥有该复制基座的玩家UUID
     */
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    /**
     * 设置复制基座的拥有者
     */
    public void setOwnerUuid(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
        method_5431();
    }

    /**
     * 获取指定玩家的复制基座列表
     */
    public static List<class_2338> getPads(class_1937 world, UUID ownerUuid) {
        // Missing maps are created on demand, so callers always get a mutable list that lives in
        // WORLD_PADS; it keeps insertion order, which syncArea relies on to pick its two corners,
        // and being a CopyOnWriteArrayList it can be iterated while tick appends.
        return WORLD_PADS
                .computeIfAbsent(world, w -> new HashMap<>())
                .computeIfAbsent(ownerUuid, k -> new CopyOnWriteArrayList<>());
    }

    /**
     * Unlike getPads this creates nothing, so read-only callers leave no empty maps behind;
     * returns null when the world or owner is unknown.
     */
    private static List<class_2338> getExistingPads(class_1937 world, UUID ownerUuid) {
        Map<UUID, List<class_2338>> worldPads = WORLD_PADS.get(world);
        if (worldPads == null) {
            return null;
        }
        return worldPads.get(ownerUuid);
    }

    /**
     * Both histories belong to CopyBlockMod; in this class the newest entry is always at the head
     * (addFirst).
     */
    private static Deque<Operation> getOperationHistory(class_1937 world, UUID ownerUuid) {
        return CopyBlockMod.getOperationHistory(world, ownerUuid);
    }

    private static Deque<Operation> getRedoHistory(class_1937 world, UUID ownerUuid) {
        return CopyBlockMod.getRedoHistory(world, ownerUuid);
    }

    /**
     * 清除指定玩家的所有复制方块（将其恢复为空气）
     * 
     * @param world 世界
     * @param ownerUuid 玩家UUID
     * @return 被清除的方块数量
     */
    public static int clearAllCopyBlocks(class_1937 world, UUID ownerUuid) {
        // A null owner returns 0 before any lookup.
        if (ownerUuid == null) {
            return 0;
        }

        List<class_2338> pads = getExistingPads(world, ownerUuid);
        if (pads == null || pads.isEmpty()) {
            // Falls back to the persisted positions when the runtime list is missing or empty, for
            // example when no pad has ticked yet since loading.
            pads = CopyBlockPadState.getCopyPads(world, ownerUuid);
        }
        if (pads == null || pads.isEmpty()) {
            return 0;
        }

        int clearedCount = 0;

        // 复制一份列表进行遍历，避免在遍历时修改列表
        List<class_2338> padsCopy = new ArrayList<>(pads);

        // Only positions that still hold COPY_BLOCK are replaced and counted: with three recorded
        // positions, one of which has since been broken, the result is 2.
        for (class_2338 pos : padsCopy) {
            // 只有当位置上确实是复制方块时才清除
            if (world.method_8320(pos).method_27852(CopyBlockMod.COPY_BLOCK)) {
                world.method_8501(pos, class_2246.field_10124.method_9564());
                clearedCount++;
            }
        }

        // The persisted record is cleared no matter how many positions were replaced.
        CopyBlockPadState.clearCopyPads(world, ownerUuid);

        // The runtime list is emptied in place, and clearPlayerState then drops the owner entry
        // and the world entry if it becomes empty; the undo and redo histories are left alone.
        List<class_2338> runtimePads = getExistingPads(world, ownerUuid);
        if (runtimePads != null) {
            runtimePads.clear();
        }

        clearPlayerState(world, ownerUuid);

        return clearedCount;
    }

    /**
     * 清除世界的相关状态数据
     */
    public static void clearWorldState(class_1937 world) {
        // Drops the runtime lists of every owner in this world; CopyBlockPadState is not touched.
        WORLD_PADS.remove(world);
    }

    /**
     * 清除玩家的相关状态数据
     */
    public static void clearPlayerState(class_1937 world, UUID ownerUuid) {
        if (world == null || ownerUuid == null) {
            return;
        }

        Map<UUID, List<class_2338>> worldPads = WORLD_PADS.get(world);
        if (worldPads == null) {
            return;
        }

        // Pruning the world entry once its last owner is gone keeps WORLD_PADS from holding worlds
        // with no owners.
        worldPads.remove(ownerUuid);
        if (worldPads.isEmpty()) {
            WORLD_PADS.remove(world);
        }
    }

    /**
     * 从所有已加载的世界移除指定玩家的运行态方块列表。
     */
    public static void clearPlayerStateInAllWorlds(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        // Iterating a shallow copy of the outer map lets WORLD_PADS.remove run inside the loop
        // without a ConcurrentModificationException, while the inner maps are the live ones, so
        // removing the owner still takes effect.
        for (Map.Entry<class_1937, Map<UUID, List<class_2338>>> entry : new HashMap<>(WORLD_PADS).entrySet()) {
            class_1937 world = entry.getKey();
            Map<UUID, List<class_2338>> worldPads = entry.getValue();
            if (worldPads == null) {
                continue;
            }

            worldPads.remove(ownerUuid);
            if (worldPads.isEmpty()) {
                WORLD_PADS.remove(world);
            }
        }
    }

    // 服务器端逻辑
    public static void tick(class_1937 world, class_2338 pos, class_2680 state, CopyBlockEntity be) {
        // Returns when method_8608 is true; below that, owners without a UUID or with the module
        // disabled are skipped too.
        if (world.method_8608())
            return;

        // 获取拥有者的UUID
        UUID ownerUuid = be.getOwnerUuid();
        if (ownerUuid == null || !CopyBlockMod.isModuleEnabled(world, ownerUuid)) {
            return;
        }

        long lastUndo = CopyBlockMod.getLastUndoTime(world, ownerUuid);
        // After an undo the pad stays idle for 40 ticks of method_75260 time: an undo at tick 1000
        // blocks everything here, including registration, until tick 1040.
        if (world.method_75260() < lastUndo + 40)
            return;

        // 动态注册位置，确保Copy Block在加载时能被找到
        List<class_2338> pads = getPads(world, ownerUuid);
        // The contains check makes registration idempotent, so registerCopyPad runs only the first
        // time a position is seen.
        if (!pads.contains(pos)) {
            pads.add(pos);
            CopyBlockPadState.registerCopyPad(world, ownerUuid, pos);
        }

        // The block above is polled only when the time is a multiple of 5.
        if (world.method_75260() % 5 == 0) {
            class_2338 up = pos.method_10084();
            class_2680 template = world.method_8320(up);

            // Comparing with the last seen state makes the messages and the sync fire once per
            // change rather than on every poll.
            if (!template.equals(be.lastTemplate)) {
                // 获取有效的模板来显示在actionbar上
                if (!template.method_26215()) {
                    class_2561 blockName = class_2561.method_43471(template.method_26204().method_63499());
                    sendActionBarMsg(world, ownerUuid, pos, class_2561.method_43469("copyblock.message.recognize_block", blockName));
                }

                // This message comes on top of the recognize message; syncArea would refuse this
                // template anyway.
                if (template.method_27852(CopyBlockMod.DELETE_BLOCK)) {
                    sendActionBarMsg(world, ownerUuid, pos, class_2561.method_43471("copyblock.message.cannot_copy_delete_block"));
                }

                // While locked, the first change only unlocks and records the template, so the
                // block above must change again before a sync.
                if (be.isLockedByUndo) {
                    be.isLockedByUndo = false;
                    sendActionBarMsg(world, ownerUuid, pos, class_2561.method_43471("copyblock.message.base_unlocked"));
                } else if (!template.method_26215() && CopyBlockMod.AUTO_SYNC_ENABLED) {
                    // With only one pad, lastTemplate is still updated below, so adding the second
                    // pad later syncs nothing until the block above changes again.
                    if (pads.size() >= 2) {
                        syncArea(world, pos, state, ownerUuid);
                    }
                }
                be.lastTemplate = template;
            } else if (be.isLockedByUndo) {
                return;
            }
        }
    }

    /**
     * The two corners are always the first two entries in the owner's list, whichever pad called;
     * the template is read from the block above pos.
     */
    public static void syncArea(class_1937 world, class_2338 pos, class_2680 state, UUID ownerUuid) {
        if (ownerUuid == null)
            return;

        class_2586 currentBe = world.method_8321(pos);
        if (currentBe instanceof CopyBlockEntity cbe && cbe.isLockedByUndo)
            return;

        class_2338 up = pos.method_10084();
        class_2680 template = world.method_8320(up);
        Operation currentOp = new Operation(OperationType.COPY);

        List<class_2338> pads = getPads(world, ownerUuid);
        // A snapshot, so the later pads.clear() and any concurrent appends cannot change which
        // corners or pads are used.
        List<class_2338> currentPads = new ArrayList<>(pads);
        if (currentPads.size() < 2)
            return;
        class_2338 p1 = currentPads.get(0);
        class_2338 p2 = currentPads.get(1);

        // Example: corners (0,64,0) and (3,66,2) give a 4 by 3 by 3 box of 36 positions, of which
        // 34 are candidates once the two corners are skipped.
        int minX = Math.min(p1.method_10263(), p2.method_10263()), maxX = Math.max(p1.method_10263(), p2.method_10263());
        int minY = Math.min(p1.method_10264(), p2.method_10264()), maxY = Math.max(p1.method_10264(), p2.method_10264());
        int minZ = Math.min(p1.method_10260(), p2.method_10260()), maxZ = Math.max(p1.method_10260(), p2.method_10260());

        // These checks run before any write, so an aborted sync leaves the world and the histories
        // unchanged.
        if (template.method_26215() || template.method_27852(CopyBlockMod.COPY_BLOCK))
            return;

        if (template.method_27852(CopyBlockMod.DELETE_BLOCK)) {
            sendActionBarMsg(world, ownerUuid, pos, class_2561.method_43471("copyblock.message.cannot_copy_delete_block"));
            return;
        }

        // Linked maps keep the loop order for both writing and recording; putIfAbsent keeps the
        // first-seen original, while put lets a later result win, so a pad's top inside the box
        // ends up cleared rather than filled.
        Map<class_2338, class_2680> originalStates = new LinkedHashMap<>();
        Map<class_2338, class_2487> originalBlockEntityNbt = new HashMap<>();
        Map<class_2338, class_2680> resultStates = new LinkedHashMap<>();

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 targetPos = new class_2338(x, y, z);
                    if (targetPos.equals(p1) || targetPos.equals(p2))
                        continue;

                    class_2680 old = world.method_8320(targetPos);
                    // Positions already equal to the template are neither written nor recorded, so
                    // an undo leaves them as they are.
                    if (!old.equals(template)) {
                        originalStates.putIfAbsent(targetPos, old);
                        originalBlockEntityNbt.putIfAbsent(targetPos, captureBlockEntityNbt(world, targetPos));
                        resultStates.put(targetPos, template);
                    }
                }
            }
        }

        // Every pad, including any beyond the first two, becomes the template, and the position
        // above each pad is set to the default state of class_2246.field_10124.
        for (class_2338 padPos : currentPads) {
            class_2338 upPos = padPos.method_10084();
            originalStates.putIfAbsent(padPos, world.method_8320(padPos));
            originalBlockEntityNbt.putIfAbsent(padPos, captureBlockEntityNbt(world, padPos));
            resultStates.put(padPos, template);
            originalStates.putIfAbsent(upPos, world.method_8320(upPos));
            originalBlockEntityNbt.putIfAbsent(upPos, captureBlockEntityNbt(world, upPos));
            resultStates.put(upPos, class_2246.field_10124.method_9564());
        }

        if (resultStates.isEmpty())
            return;

        for (Map.Entry<class_2338, class_2680> entry : resultStates.entrySet()) {
            world.method_8501(entry.getKey(), entry.getValue());
            class_2338 targetPos = entry.getKey();
            // The result NBT is recorded as null, so a later redo writes only states.
            currentOp.addChange(targetPos, originalStates.get(targetPos), entry.getValue(), originalBlockEntityNbt.get(targetPos), null);
        }

        // The pads have just been overwritten with the template, so the emptied list stays empty
        // until new pads tick. History is capped by dropping the oldest entry at the tail, redo is
        // cleared because it no longer follows this history, and the time stamp starts the undo
        // window.
        pads.clear();
        getOperationHistory(world, ownerUuid).addFirst(currentOp);
        if (getOperationHistory(world, ownerUuid).size() > CopyBlockMod.MAX_HISTORY_SIZE)
            getOperationHistory(world, ownerUuid).removeLast();
        getRedoHistory(world, ownerUuid).clear();
        CopyBlockMod.setLastOperationTime(world, ownerUuid, world.method_75260());
        sendActionBarMsg(world, ownerUuid, pos, class_2561.method_43471("copyblock.message.sync_complete"));
    }

    /**
     * Only the newest entry can be undone, and only inside the window: with timeout T, a sync at
     * tick 500 can be undone up to tick 500 + T.
     */
    public static boolean undoLastSync(class_1937 world, UUID ownerUuid) {
        if (ownerUuid == null)
            return false;

        Deque<Operation> history = getOperationHistory(world, ownerUuid);
        if (history.isEmpty())
            return false;

        long lastOperationTime = CopyBlockMod.getLastOperationTime(world, ownerUuid);
        if (world.method_75260() > lastOperationTime + CopyBlockConfig.getUndoTimeoutTicks())
            return false;

        // The undo time is stamped before the type check, so a refused entry still idles tick for
        // 40 ticks.
        CopyBlockMod.setLastUndoTime(world, ownerUuid, world.method_75260());
        Operation op = history.removeFirst();
        // An entry that is not a copy goes back to the head untouched.
        if (!isCopyOperation(op)) {
            history.addFirst(op);
            return false;
        }
        List<class_2338> pads = getPads(world, ownerUuid);
        pads.clear();

        // Indexes changes by position so the block above each pad can be looked up; syncArea
        // records each position once.
        Map<class_2338, BlockChange> changesByPos = new HashMap<>();
        for (BlockChange change : op.changes) {
            changesByPos.put(change.pos, change);
        }

        // 被基座消耗掉的模板方块位置，撤销时不恢复
        Set<class_2338> consumedPadTopPositions = new HashSet<>();
        // A pad's top counts as consumed only if its result has method_26215 true and its original
        // equals what the pad became: pad COPY_BLOCK to T with top T to cleared marks the top,
        // while a top that held some other block is restored.
        for (BlockChange change : op.changes) {
            if (!change.originalState.method_27852(CopyBlockMod.COPY_BLOCK)) {
                continue;
            }

            class_2338 topPos = change.pos.method_10084();
            BlockChange topChange = changesByPos.get(topPos);
            // Only the template itself was consumed; any other block above a pad is restored.
            if (topChange != null && topChange.resultState.method_26215() && topChange.originalState.equals(change.resultState)) {
                consumedPadTopPositions.add(topPos);
            }
        }

        // Template blocks above a pad that the sync turned to air are skipped, but they stay in
        // op.changes, so a redo of this entry still applies them.
        Operation redoOperation = new Operation(op.type);

        for (BlockChange change : op.changes) {
            if (consumedPadTopPositions.contains(change.pos)) {
                continue;
            }

            // Former pads are set to the default state of class_2246.field_10124 rather than
            // restored, so undo does not bring pads back, yet the change is still kept for redo.
            if (change.originalState.method_27852(CopyBlockMod.COPY_BLOCK)) {
                int flags = 19;
                world.method_8652(change.pos, class_2246.field_10124.method_9564(), flags);
                redoOperation.addChange(change.pos, change.originalState, change.resultState, change.originalBlockEntityNbt, change.resultBlockEntityNbt);
                continue;
            }

            // All other positions get their original state and NBT back; former DELETE_BLOCK
            // positions are registered again with DeleteBlockEntity.
            applyChange(world, change, false);
            if (change.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
                DeleteBlockEntity.registerRestoredPad(world, ownerUuid, change.pos);
            }
            redoOperation.addChange(change.pos, change.originalState, change.resultState, change.originalBlockEntityNbt, change.resultBlockEntityNbt);
        }

        // redoOperation holds every change except the consumed pad tops, and the undone entry does
        // not return to history.
        if (!redoOperation.changes.isEmpty()) {
            getRedoHistory(world, ownerUuid).addFirst(redoOperation);
        }

        return true;
    }

    /**
     * Unlike undo there is no timeout and the undo time is not stamped; a non-copy entry is put
     * back and false returned.
     */
    public static boolean redoLastOperation(class_1937 world, UUID ownerUuid) {
        if (ownerUuid == null)
            return false;

        Deque<Operation> redoQueue = getRedoHistory(world, ownerUuid);
        if (redoQueue.isEmpty())
            return false;

        Operation op = redoQueue.removeFirst();
        if (!isCopyOperation(op)) {
            redoQueue.addFirst(op);
            return false;
        }

        Operation newOperation = new Operation(op.type);
        List<class_2338> pads = getPads(world, ownerUuid);
        pads.clear();

        // World state and NBT are captured before any write, so the new history entry's originals
        // describe the world at redo time; index i pairs with op.changes.get(i).
        List<class_2680> originalStatesBeforeRedo = new ArrayList<>(op.changes.size());
        List<class_2487> originalNbtBeforeRedo = new ArrayList<>(op.changes.size());
        for (BlockChange change : op.changes) {
            originalStatesBeforeRedo.add(world.method_8320(change.pos));
            originalNbtBeforeRedo.add(captureBlockEntityNbt(world, change.pos));
        }

        // Result NBT from syncArea is null, so only states are written here.
        for (BlockChange change : op.changes) {
            applyChange(world, change, true);
        }

        for (int i = 0; i < op.changes.size(); i++) {
            BlockChange change = op.changes.get(i);
            newOperation.addChange(change.pos, originalStatesBeforeRedo.get(i), change.resultState, originalNbtBeforeRedo.get(i), change.resultBlockEntityNbt);
        }

        // The new entry is capped like syncArea's, the rest of the redo queue is kept, and the
        // time stamp restarts the undo window.
        getOperationHistory(world, ownerUuid).addFirst(newOperation);
        if (getOperationHistory(world, ownerUuid).size() > CopyBlockMod.MAX_HISTORY_SIZE)
            getOperationHistory(world, ownerUuid).removeLast();

        CopyBlockMod.setLastOperationTime(world, ownerUuid, world.method_75260());
        return true;
    }

    /**
     * Persisted registration is dropped only when method_8608 is false and an owner is known; the
     * runtime map is cleaned either way, from every owner's list in this world when the owner is
     * null, and empty lists and maps are pruned before super runs.
     */
    @Override
    public void method_11012() {
        if (this.field_11863 != null && !this.field_11863.method_8608() && ownerUuid != null) {
            CopyBlockPadState.unregisterCopyPad(this.field_11863, ownerUuid, this.field_11867);
        }

        if (this.field_11863 != null) {
            Map<UUID, List<class_2338>> worldPads = WORLD_PADS.get(this.field_11863);
            if (worldPads != null) {
                if (ownerUuid != null) {
                    List<class_2338> ownerPads = worldPads.get(ownerUuid);
                    if (ownerPads != null) {
                        ownerPads.remove(this.field_11867);
                        if (ownerPads.isEmpty()) {
                            worldPads.remove(ownerUuid);
                        }
                    }
                } else {
                    for (List<class_2338> pads : worldPads.values()) {
                        pads.remove(this.field_11867);
                    }

                    worldPads.entrySet().removeIf(entry -> entry.getValue().isEmpty());
                }

                if (worldPads.isEmpty()) {
                    WORLD_PADS.remove(this.field_11863);
                }
            }
        }
        super.method_11012();
    }

    /**
     * Owner is written only when set; LockedByUndo is always written.
     */
    @Override
    protected void method_11007(class_11372 view) {
        super.method_11007(view);

        if (ownerUuid != null) {
            view.method_71473("Owner", class_4844.method_26275(ownerUuid));
        }

        view.method_71472("LockedByUndo", isLockedByUndo);
    }

    /**
     * Owner is accepted only as a four-int array that converts cleanly; anything else leaves it
     * null, and a missing LockedByUndo reads as false.
     */
    @Override
    protected void method_11014(class_11368 view) {
        super.method_11014(view);

        int[] ownerRaw = view.method_71442("Owner").orElse(null);
        if (ownerRaw != null && ownerRaw.length == 4) {
            try {
                ownerUuid = class_4844.method_26276(ownerRaw);
            } catch (IllegalArgumentException ignored) {
                ownerUuid = null;
            }
        } else {
            ownerUuid = null;
        }
        isLockedByUndo = view.method_71433("LockedByUndo", false);
    }

    /**
     * With an owner, only the first player in this world whose method_5667 equals it gets the
     * text, and nobody else if none matches; with no owner, the player with the smallest
     * method_10262 value to pos gets it.
     */
    private static void sendActionBarMsg(class_1937 world, UUID ownerUuid, class_2338 pos, class_2561 text) {
        if (ownerUuid != null) {
            world.method_18456().stream()
                .filter(player -> ownerUuid.equals(player.method_5667()))
                .findFirst()
                .ifPresent(player -> player.method_7353(text, true));
            return;
        }

        world.method_18456().stream()
                .min((p1, p2) -> Double.compare(p1.method_24515().method_10262(pos),
                        p2.method_24515().method_10262(pos)))
                .ifPresent(player -> player.method_7353(text, true));
    }

    /**
     * Returns null when no block entity sits at pos, otherwise the method_38242 output built with
     * the world's method_30349.
     */
    private static class_2487 captureBlockEntityNbt(class_1937 world, class_2338 pos) {
        class_2586 blockEntity = world.method_8321(pos);
        if (blockEntity == null) {
            return null;
        }

        return blockEntity.method_38242(world.method_30349());
    }

    /**
     * The state is set first so the NBT is loaded into whatever block entity exists afterwards;
     * undo writes its pad positions with the same flags value, 19.
     */
    private static void applyChange(class_1937 world, BlockChange change, boolean applyResultState) {
        class_2680 state = applyResultState ? change.resultState : change.originalState;
        class_2487 blockEntityNbt = applyResultState ? change.resultBlockEntityNbt : change.originalBlockEntityNbt;
        int flags = 19;
        world.method_8652(change.pos, state, flags);
        restoreBlockEntityNbt(world, change.pos, blockEntityNbt);
    }

    /**
     * The stored NBT is passed on as a method_10553 copy, so the record stays unchanged for later
     * undo or redo; nothing happens when the NBT is null or no block entity exists.
     */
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
     * COPY is always a copy and DELETE never is; UNKNOWN counts as a copy if any change started as
     * COPY_BLOCK.
     */
    private static boolean isCopyOperation(Operation op) {
        if (op.type == OperationType.COPY) {
            return true;
        }

        if (op.type == OperationType.DELETE) {
            return false;
        }

        for (BlockChange change : op.changes) {
            if (change.originalState.method_27852(CopyBlockMod.COPY_BLOCK)) {
                return true;
            }
        }

        return false;
    }

    // 操作类型枚举
    public enum OperationType {
        COPY,
        DELETE,
        UNKNOWN
    }

    // 记录操作内容用于Undo
    public static class Operation {
        /**
         * Never null, since a null type becomes UNKNOWN.
         */
        public final OperationType type;
        /**
         * Undo and redo both walk changes in the order they were added.
         */
        public final List<BlockChange> changes = new ArrayList<>();

        public Operation() {
            this(OperationType.UNKNOWN);
        }

        public Operation(OperationType type) {
            this.type = type == null ? OperationType.UNKNOWN : type;
        }

        public void addChange(class_1937 world, class_2338 pos, class_2680 originalState, class_2680 resultState) {
            // The original NBT is captured from the world at call time, so this must run before
            // the block is changed.
            addChange(pos, originalState, resultState, captureBlockEntityNbt(world, pos), null);
        }

        public void addChange(class_2338 pos, class_2680 originalState, class_2680 resultState, class_2487 originalBlockEntityNbt, class_2487 resultBlockEntityNbt) {
            changes.add(new BlockChange(pos, originalState, resultState, originalBlockEntityNbt, resultBlockEntityNbt));
        }

        public void addChange(class_2338 pos, class_2680 state) {
            // Records a change whose original and result are the same state, with no NBT.
            addChange(pos, state, state, null, null);
        }
    }

    /**
     * Both NBT values are copied with method_10553 on construction, so later edits to the caller's
     * NBT do not alter the record; states are kept as given.
     */
    public static class BlockChange {
        public final class_2338 pos;
        public final class_2680 originalState;
        public final class_2680 resultState;
        public final class_2487 originalBlockEntityNbt;
        public final class_2487 resultBlockEntityNbt;

        public BlockChange(class_2338 pos, class_2680 originalState, class_2680 resultState, class_2487 originalBlockEntityNbt, class_2487 resultBlockEntityNbt) {
            this.pos = pos;
            this.originalState = originalState;
            this.resultState = resultState;
            this.originalBlockEntityNbt = originalBlockEntityNbt == null ? null : originalBlockEntityNbt.method_10553();
            this.resultBlockEntityNbt = resultBlockEntityNbt == null ? null : resultBlockEntityNbt.method_10553();
        }
    }
}
