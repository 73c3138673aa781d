/*
 * Turns pairs of delete pads into area deletes. Each pad records itself in a static per-scope list
 * while its owner is online in the same world and the module is enabled for that owner. A second
 * pad, or a block newly placed above a pad, clears the box spanned by the first two pads that
 * still exist. Each delete is pushed as an Operation onto the history shared with CopyBlockMod.
 * undoLastSync and redoLastOperation replay those operations and keep the pad list, LAST_UNDO_TIME
 * and the per-pad undo lock in step with the world.
 */
package com.qualaza.copyblock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1542;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/**
 * Per-pad state: the owner, which is saved under "Owner", and the last state seen above the pad,
 * which is used to detect a block being placed there.
 */
public class DeleteBlockEntity extends class_2586 {

    private static final String OWNER_NBT_KEY = "Owner";

    /**
     * Pad positions per scope key, in the order they were recorded; the first two surviving
     * entries decide the delete box.
     */
    private static final Map<CopyBlockMod.ScopeKey, List<class_2338>> WORLD_PADS = new HashMap<>();

    /**
     * Starts as the default state of class_2246.field_10124, so the first tick compares against
     * that state.
     */
    private class_2680 lastTemplate = class_2246.field_10124.method_9564();
    /**
     * Set by undo so the restored pads do not fire again at once; cleared by the first change
     * above the pad.
     */
    private boolean isLockedByUndo = false;
    private UUID ownerUuid;

    public DeleteBlockEntity(class_2338 pos, class_2680 state) {
        super(CopyBlockMod.DELETE_BLOCK_ENTITY, pos, state);
    }

    public void setOwnerUuid(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
        this.method_5431();
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    /**
     * Lists are created lazily as CopyOnWriteArrayList, so getPads never returns null.
     */
    private static List<class_2338> getPads(CopyBlockMod.ScopeKey scopeKey) {
        return WORLD_PADS.computeIfAbsent(scopeKey, k -> new CopyOnWriteArrayList<>());
    }

    /**
     * Only positions that still hold DELETE_BLOCK are counted and reset, but the whole list is
     * emptied; an unknown or empty scope returns 0.
     */
    public static int clearAllDeleteBlocks(class_1937 world, UUID ownerUuid) {
        CopyBlockMod.ScopeKey scopeKey = CopyBlockMod.scope(world, ownerUuid);
        List<class_2338> pads = WORLD_PADS.get(scopeKey);
        if (pads == null || pads.isEmpty()) return 0;
        int cleared = 0;
        for (class_2338 pos : new ArrayList<>(pads)) {
            if (world.method_8320(pos).method_27852(CopyBlockMod.DELETE_BLOCK)) {
                world.method_8501(pos, class_2246.field_10124.method_9564());
                cleared++;
            }
        }
        pads.clear();
        return cleared;
    }

    /**
     * Drops every scope whose key matches this world; the blocks themselves stay in the world.
     */
    public static void clearWorldCache(class_1937 world) {
        WORLD_PADS.keySet().removeIf(key -> key.isWorld(world));
    }

    public static void clearAllCaches() {
        WORLD_PADS.clear();
    }

    public static void clearPlayerCache(UUID playerUuid) {
        WORLD_PADS.keySet().removeIf(key -> key.isPlayer(playerUuid));
    }

    /** 每 tick 检查上方方块：记录点位，双点触发区域删除。 */
    public static void tick(class_1937 world, class_2338 pos, class_2680 state, DeleteBlockEntity be) {
        // Nothing runs while world.field_9236 is true.
        if (world.field_9236) return;

        UUID ownerUuid = be.getOwnerUuid();
        if (ownerUuid == null) return;

        // 模块开关：玩家关闭后不扫描、不记录、不触发。
        if (!CopyBlockMod.isModuleEnabled(ownerUuid)) return;

        // 安全：只有删除方块绑定者在线，才允许运行扫描與记录移除点位。
        boolean ownerOnline = world.method_18456().stream().anyMatch(p -> ownerUuid.equals(p.method_5667()));
        if (!ownerOnline) return;

        CopyBlockMod.ScopeKey scopeKey = CopyBlockMod.scope(world, ownerUuid);

        class_2338 up = pos.method_10084();
        class_2680 currentUpState = world.method_8320(up);

        // While locked, the pad only tracks the state above it; the tick that sees a different
        // state unlocks the pad without triggering, so a later placement is needed.
        if (be.isLockedByUndo) {
            if (!be.lastTemplate.equals(currentUpState)) {
                be.isLockedByUndo = false;
                be.lastTemplate = currentUpState;
                return;
            }
            be.lastTemplate = currentUpState;
            return;
        }

        long lastUndo = CopyBlockMod.LAST_UNDO_TIME.getOrDefault(scopeKey, 0L);
        // Pauses recording for 40 ticks after an undo: an undo at tick 1000 blocks this pad until
        // tick 1040.
        if (world.method_8510() < lastUndo + 40) return;

        List<class_2338> pads = getPads(scopeKey);

        boolean isNewPad = false;
        // List order matters because executeAreaDelete takes its corners from the first two
        // entries.
        if (!pads.contains(pos)) {
            pads.add(pos);
            sendActionBarMsg(world, ownerUuid, class_2561.method_43469("copyblock.message.delete_point_recorded", pos.method_10263(), pos.method_10264(), pos.method_10260()));
            isNewPad = true;
        }

        boolean shouldTrigger = false;

        // 规则 A：放置第二个点位时立即执行删除。
        if (isNewPad && pads.size() >= 2) {
            shouldTrigger = true;
        }

        // 规则 B：让“先放两个点位，再给点位上方放方块”的顺序也能删除。
        if (pads.size() >= 2 && be.lastTemplate.method_26215() && !currentUpState.method_26215()) {
            shouldTrigger = true;
        }

        if (shouldTrigger) {
            executeAreaDelete(world, pads, ownerUuid);
        }

        // Updated even after a trigger, so the same placement cannot fire rule B twice.
        be.lastTemplate = currentUpState;
    }

    private static void executeAreaDelete(class_1937 world, List<class_2338> pads, UUID ownerUuid) {
        if (pads.size() < 2) return;
        CopyBlockMod.ScopeKey scopeKey = CopyBlockMod.scope(world, ownerUuid);

        CopyBlockEntity.Operation currentOp = new CopyBlockEntity.Operation();
        boolean changed = false;

        // Pads whose block has since been replaced are pruned from the shared list before the
        // corners are chosen.
        List<class_2338> currentPads = new ArrayList<>();
        for (class_2338 p : pads) {
            if (world.method_8320(p).method_27852(CopyBlockMod.DELETE_BLOCK)) currentPads.add(p);
        }
        pads.retainAll(currentPads);
        if (currentPads.size() < 2) return;

        class_2338 p1 = currentPads.get(0);
        class_2338 p2 = currentPads.get(1);

        int minX = Math.min(p1.method_10263(), p2.method_10263()), maxX = Math.max(p1.method_10263(), p2.method_10263());
        int minY = Math.min(p1.method_10264(), p2.method_10264()), maxY = Math.max(p1.method_10264(), p2.method_10264());
        int minZ = Math.min(p1.method_10260(), p2.method_10260()), maxZ = Math.max(p1.method_10260(), p2.method_10260());

        // The sizes are computed as long values. Corners (0,0,0) and (31,31,31) give 32*32*32 =
        // 32768, which is allowed; (0,0,0) and (32,31,31) give 33792, which is rejected.
        long sizeX = maxX - minX + 1, sizeY = maxY - minY + 1, sizeZ = maxZ - minZ + 1;
        long total = sizeX * sizeY * sizeZ;

        if (total > 32768L) {
            sendActionBarMsg(world, ownerUuid, class_2561.method_43470("区域太大，最多 32768 个方块。"));
            return;
        }

        class_2338.class_2339 mutablePos = new class_2338.class_2339();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mutablePos.method_10103(x, y, z);
                    // Both corner pads are skipped here, and positions whose state passes
                    // method_26215 are not recorded. The pads are cleared later together with the
                    // block above each one.
                    if (!mutablePos.equals(p1) && !mutablePos.equals(p2)) {
                        class_2680 oldState = world.method_8320(mutablePos);
                        if (!oldState.method_26215()) {
                            // A fixed copy is needed because mutablePos is reused on every iteration but
                            // the position is kept in the operation.
                            class_2338 immutable = mutablePos.method_10062();
                            currentOp.addChange(immutable, oldState, class_2246.field_10124.method_9564());
                            world.method_8501(immutable, class_2246.field_10124.method_9564());
                            changed = true;
                        }
                    }
                }
            }
        }

        // 清理区域内的掉落物，避免它们继续残留为可拾取物品。
        class_238 clearBox = new class_238(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        List<class_1542> droppedItems = world.method_8390(class_1542.class, clearBox, itemEntity -> true);
        for (class_1542 droppedItem : droppedItems) {
            droppedItem.method_31472();
        }

        // At least two current pads are guaranteed by the earlier return, so this runs for every
        // delete that passes the size limit.
        if (changed || currentPads.size() >= 2) {
            for (class_2338 p : new ArrayList<>(currentPads)) {
                // With pads at (0,0,0) and (2,2,2), (0,1,0) is recorded first in the loop with its
                // real state and again here with the cleared state. That is why undo replays in
                // reverse.
                currentOp.addChange(p, world.method_8320(p), class_2246.field_10124.method_9564());
                currentOp.addChange(p.method_10084(), world.method_8320(p.method_10084()), class_2246.field_10124.method_9564());
                world.method_8501(p, class_2246.field_10124.method_9564());
                world.method_8501(p.method_10084(), class_2246.field_10124.method_9564());
            }
            pads.clear();

            Deque<CopyBlockEntity.Operation> history = CopyBlockMod.WORLD_OPERATION_HISTORY.computeIfAbsent(scopeKey, k -> new ArrayDeque<>());
            history.addFirst(currentOp);
            // Keeps the newest 20 operations; a 21st push drops the oldest.
            if (history.size() > 20) history.removeLast();

            // A new delete empties the redo queue, and the stamped time starts the undo window.
            CopyBlockMod.WORLD_REDO_HISTORY.computeIfAbsent(scopeKey, k -> new ArrayDeque<>()).clear();
            CopyBlockMod.LAST_OPERATION_TIME.put(scopeKey, world.method_8510());

            sendActionBarMsg(world, ownerUuid, class_2561.method_43471("copyblock.message.area_deleted"));
        }
    }

    public static boolean undoLastSync(class_1937 world, UUID ownerUuid) {
        CopyBlockMod.ScopeKey scopeKey = CopyBlockMod.scope(world, ownerUuid);
        Deque<CopyBlockEntity.Operation> history = CopyBlockMod.WORLD_OPERATION_HISTORY.computeIfAbsent(scopeKey, k -> new ArrayDeque<>());
        if (history.isEmpty()) return false;

        long lastOperationTime = CopyBlockMod.LAST_OPERATION_TIME.getOrDefault(scopeKey, 0L);
        // For example, with the last operation at tick 500 and a timeout of 100, an undo at tick
        // 601 is refused.
        if (world.method_8510() > lastOperationTime + CopyBlockMod.getUndoTimeoutTicks()) return false;

        // Stamped before the delete check below, so a call that then returns false still starts
        // the 40-tick pause in tick.
        CopyBlockMod.LAST_UNDO_TIME.put(scopeKey, world.method_8510());
        CopyBlockEntity.Operation op = history.removeFirst();

        // 检查操作是否包含删除方块的修改
        boolean isDeleteOperation = false;
        // Area deletes always qualify, because each one records its pads with DELETE_BLOCK as the
        // original state.
        for (CopyBlockEntity.BlockChange c : op.changes) {
            if (c.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
                isDeleteOperation = true;
                break;
            }
        }

        // 如果操作不涉及删除方块，则不处理
        if (!isDeleteOperation) {
            // Put back at the head so the history order is unchanged.
            history.addFirst(op); // 将操作放回历史记录
            return false;
        }

        List<class_2338> pads = getPads(scopeKey);

        // 先应用所有方块变化
        // Newest change first, so a position recorded twice ends with its earliest original.
        for (int i = op.changes.size() - 1; i >= 0; i--) {
            CopyBlockEntity.BlockChange c = op.changes.get(i);
            world.method_8501(c.pos, c.originalState);
        }

        // 再处理删除方块的特殊逻辑
        for (CopyBlockEntity.BlockChange c : op.changes) {
            if (c.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
                if (!pads.contains(c.pos)) pads.add(c.pos);
                class_2586 be = world.method_8321(c.pos);
                if (be instanceof DeleteBlockEntity dbe) {
                    dbe.setOwnerUuid(ownerUuid);
                    dbe.isLockedByUndo = true;
                    dbe.lastTemplate = world.method_8320(c.pos.method_10084());
                }
            }
        }
        CopyBlockMod.WORLD_REDO_HISTORY.computeIfAbsent(scopeKey, k -> new ArrayDeque<>()).addFirst(op);

        return true;
    }

    public static boolean redoLastOperation(class_1937 world, UUID ownerUuid) {
        CopyBlockMod.ScopeKey scopeKey = CopyBlockMod.scope(world, ownerUuid);
        Deque<CopyBlockEntity.Operation> redoQueue = CopyBlockMod.WORLD_REDO_HISTORY.computeIfAbsent(scopeKey, k -> new ArrayDeque<>());
        if (redoQueue.isEmpty()) return false;

        CopyBlockEntity.Operation op = redoQueue.removeFirst();

        // 检查操作是否包含删除方块的修改
        boolean isDeleteOperation = false;
        for (CopyBlockEntity.BlockChange c : op.changes) {
            if (c.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
                isDeleteOperation = true;
                break;
            }
        }

        // 如果操作不涉及删除方块，则不处理
        if (!isDeleteOperation) {
            redoQueue.addFirst(op); // 将操作放回重做队列
            return false;
        }

        // 执行重做操作
        CopyBlockEntity.Operation newOp = new CopyBlockEntity.Operation();
        List<class_2338> pads = getPads(scopeKey);

        // Each change records the current state as its new original. Redone pads read DELETE_BLOCK
        // here, so newOp can be undone again. LAST_OPERATION_TIME is not updated.
        for (CopyBlockEntity.BlockChange c : op.changes) {
            class_2338 pos = c.pos;
            class_2680 currentState = world.method_8320(pos);
            newOp.addChange(pos, currentState, c.resultState);
            world.method_8501(pos, c.resultState);
            // 由于重做的是删除操作，需要从pads中移除
            pads.remove(pos);
        }

        // 将重做的操作添加到历史记录
        CopyBlockMod.WORLD_OPERATION_HISTORY.computeIfAbsent(scopeKey, k -> new ArrayDeque<>()).addFirst(newOp);
        // Same 20-entry cap as executeAreaDelete.
        if (CopyBlockMod.WORLD_OPERATION_HISTORY.get(scopeKey).size() > 20) CopyBlockMod.WORLD_OPERATION_HISTORY.get(scopeKey).removeLast();

        return true;
    }

    @Override
    public void method_11012() {
        // Unlists this pad from its owner's scope; this is skipped when there is no world or no
        // owner.
        if (this.field_11863 != null && ownerUuid != null) {
            CopyBlockMod.ScopeKey scopeKey = CopyBlockMod.scope(this.field_11863, ownerUuid);
            getPads(scopeKey).remove(this.field_11867);
        }
        super.method_11012();
    }

    @Override
    public void method_11014(class_2487 nbt, class_7225.class_7874 wrapperLookup) {
        super.method_11014(nbt, wrapperLookup);

        // A missing key resets the owner to null, and an unowned pad returns early in tick.
        if (nbt.method_25928(OWNER_NBT_KEY)) {
            this.ownerUuid = nbt.method_25926(OWNER_NBT_KEY);
        } else {
            this.ownerUuid = null;
        }
    }

    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 wrapperLookup) {
        super.method_11007(nbt, wrapperLookup);

        // Nothing is written for an unowned pad, so it reads back as unowned.
        if (this.ownerUuid != null) {
            nbt.method_25927(OWNER_NBT_KEY, this.ownerUuid);
        }
    }

    /**
     * Goes only to the first player in this world whose UUID matches; if the owner is absent,
     * nothing is sent.
     */
    private static void sendActionBarMsg(class_1937 world, UUID ownerUuid, class_2561 msg) {
        world.method_18456().stream()
                .filter(p -> ownerUuid.equals(p.method_5667()))
                .findFirst()
                .ifPresent(p -> p.method_7353(msg, true));
    }
}
