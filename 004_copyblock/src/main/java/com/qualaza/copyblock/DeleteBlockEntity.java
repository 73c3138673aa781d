/*
 * Turns pairs of placed pads into an area clear, and keeps the per-world, per-owner pad registry
 * that those pads share. On each server tick a pad registers its position under its owner in the
 * static map. Once an owner has two pads, the box they span is emptied, loose item entities inside
 * it are removed, and the change is pushed onto the owner's undo history. Undo and redo only act
 * on operations that include a pad. An undo locks the restored pads until the block above them
 * changes, and pads also wait a short while after any undo.
 */
package com.qualaza.copyblock;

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

public class DeleteBlockEntity extends class_2586 {
    /**
     * Keyed by world, then by owner; each list holds that owner's recorded pad positions in the
     * order they were added, and only its first two entries define an area. Entries live only in
     * memory and are rebuilt by ticking pads or by registerRestoredPad.
     */
    private static final Map<class_1937, Map<UUID, List<class_2338>>> WORLD_PADS = new HashMap<>();
    /**
     * Holds the state of the block above as seen on the previous tick. It starts as the empty
     * state and is not written to NBT, so it reverts to that value after a load.
     */
    private class_2680 lastTemplate = class_2246.field_10124.method_9564();
    /**
     * While true, tick only tracks the block above and does nothing else; the flag is persisted so
     * a restored pad stays idle across a reload.
     */
    private boolean isLockedByUndo = false;
    private UUID ownerUuid;

    public DeleteBlockEntity(class_2338 pos, class_2680 state) {
        super(CopyBlockMod.DELETE_BLOCK_ENTITY, pos, state);
    }

    public UUID getOwnerUuid() { return ownerUuid; }
    /**
     * Flags the entity as changed after setting the owner, so the new owner gets written out.
     */
    public void setOwnerUuid(UUID ownerUuid) { this.ownerUuid = ownerUuid; method_5431(); }

    /**
     * Unlike getExistingPads, this creates the world map and the owner's list when they are
     * absent, so it never returns null.
     */
    private static List<class_2338> getPads(class_1937 world, UUID ownerId) {
        return WORLD_PADS.computeIfAbsent(world, w -> new HashMap<>())
                .computeIfAbsent(ownerId, id -> new CopyOnWriteArrayList<>());
    }

    /**
     * A read-only lookup that returns null instead of creating entries, so clearing an unknown
     * owner leaves the map unchanged.
     */
    private static List<class_2338> getExistingPads(class_1937 world, UUID ownerId) {
        Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(world);
        if (perPlayerPads == null) return null;
        return perPlayerPads.get(ownerId);
    }

    /**
     * Re-adds the position without duplicates. If the pad's entity is present, it gets this owner
     * only when it has none, and it is locked with the current block above as its baseline so it
     * does not fire at once.
     */
    public static void registerRestoredPad(class_1937 world, UUID ownerId, class_2338 pos) {
        if (ownerId == null) return;
        List<class_2338> pads = getPads(world, ownerId);
        if (!pads.contains(pos)) {
            pads.add(pos);
        }
        class_2586 be = world.method_8321(pos);
        if (be instanceof DeleteBlockEntity deleteBe) {
            if (deleteBe.getOwnerUuid() == null) {
                deleteBe.setOwnerUuid(ownerId);
            }
            deleteBe.isLockedByUndo = true;
            deleteBe.lastTemplate = world.method_8320(pos.method_10084());
        }
    }

    /**
     * Empties each recorded position that still holds a delete block and counts only those;
     * positions whose block was replaced are dropped from the list untouched.
     */
    public static int clearAllDeleteBlocks(class_1937 world, UUID ownerId) {
        if (ownerId == null) return 0;
        List<class_2338> pads = getExistingPads(world, ownerId);
        if (pads == null || pads.isEmpty()) return 0;
        int clearedCount = 0;
        // Iterates a snapshot because setting a pad's block to empty removes its entity, whose
        // cleanup in method_11012 edits this same list.
        for (class_2338 pos : new ArrayList<>(pads)) {
            if (world.method_8320(pos).method_27852(CopyBlockMod.DELETE_BLOCK)) {
                world.method_8501(pos, class_2246.field_10124.method_9564());
                clearedCount++;
            }
        }
        pads.clear();
        // Drops the now-empty owner entry, and the world entry too if nothing else remains.
        clearPlayerState(world, ownerId);
        return clearedCount;
    }

    public static void clearWorldState(class_1937 world) {
        WORLD_PADS.remove(world);
    }

    public static void clearPlayerState(class_1937 world, UUID ownerId) {
        if (world == null || ownerId == null) return;
        Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(world);
        if (perPlayerPads == null) return;
        perPlayerPads.remove(ownerId);
        if (perPlayerPads.isEmpty()) {
            WORLD_PADS.remove(world);
        }
    }

    public static void clearPlayerStateInAllWorlds(UUID ownerId) {
        if (ownerId == null) return;
        // Iterates a copy of the outer map because empty worlds are removed from WORLD_PADS inside
        // the loop.
        for (Map.Entry<class_1937, Map<UUID, List<class_2338>>> entry : new HashMap<>(WORLD_PADS).entrySet()) {
            class_1937 world = entry.getKey();
            Map<UUID, List<class_2338>> perPlayerPads = entry.getValue();
            if (perPlayerPads == null) continue;
            perPlayerPads.remove(ownerId);
            if (perPlayerPads.isEmpty()) {
                WORLD_PADS.remove(world);
            }
        }
    }

    public static void tick(class_1937 world, class_2338 pos, class_2680 state, DeleteBlockEntity be) {
        // Returns early on the client-side world.
        if (world.field_9236) return;
        UUID ownerId = be.getOwnerUuid();
        // A pad without an owner, or whose owner has the module disabled, never registers or
        // fires.
        if (ownerId == null || !CopyBlockMod.isModuleEnabled(world, ownerId)) return;

        class_2338 up = pos.method_10084();
        class_2680 currentUpState = world.method_8320(up);

        // A pad restored by undo stays idle until the block above it changes
        if (be.isLockedByUndo) {
            if (!be.lastTemplate.equals(currentUpState)) {
                be.isLockedByUndo = false;
                be.lastTemplate = currentUpState;
                // In both branches the baseline is refreshed and the tick ends, so unlocking never
                // fires a delete on the same tick.
                return;
            } else {
                be.lastTemplate = currentUpState;
                return;
            }
        }

        long lastUndo = CopyBlockMod.getLastUndoTime(world, ownerId);
        // Waits 40 ticks after the owner's last undo, so pads just restored cannot fire again at
        // once; an undo at tick 1000 holds this off until tick 1040.
        if (world.method_8510() < lastUndo + 40L) return;

        List<class_2338> pads = getPads(world, ownerId);
        boolean isNewPad = false;
        if (!pads.contains(pos)) {
            pads.add(pos);
            sendActionBarMsg(world, ownerId, pos, class_2561.method_43469("copyblock.message.delete_point_recorded", pos.method_10263(), pos.method_10264(), pos.method_10260()));
            isNewPad = true;
        }

        boolean shouldTrigger = false;
        // A newly registered second pad fires at once: with [A] already recorded, B adds itself,
        // the size becomes 2, and the box from A to B is cleared.
        if (isNewPad && pads.size() >= 2) {
            shouldTrigger = true;
        }
        // Also fires when something appears on top of a pad that had empty space above it on the
        // previous tick, provided two pads are recorded.
        if (pads.size() >= 2 && be.lastTemplate.method_26215() && !currentUpState.method_26215()) {
            shouldTrigger = true;
        }

        if (shouldTrigger) {
            executeAreaDelete(world, ownerId, pads);
        }

        // Updated even after a delete, so the next tick compares against what is above now.
        be.lastTemplate = currentUpState;
    }

    /**
     * Only pads.get(0) and pads.get(1) form the box; any later pads are cleared with the rest but
     * do not widen the area.
     */
    private static void executeAreaDelete(class_1937 world, UUID ownerId, List<class_2338> pads) {
        if (pads.size() < 2) return;
        CopyBlockEntity.Operation currentOp = new CopyBlockEntity.Operation();
        boolean changed = false;

        class_2338 p1 = pads.get(0);
        class_2338 p2 = pads.get(1);

        // Bounds are inclusive. Pads at (0,64,0) and (3,66,2) give x 0..3, y 64..66 and z 0..2,
        // which is 36 positions; the two pad positions are skipped and handled below.
        int minX = Math.min(p1.method_10263(), p2.method_10263());
        int maxX = Math.max(p1.method_10263(), p2.method_10263());
        int minY = Math.min(p1.method_10264(), p2.method_10264());
        int maxY = Math.max(p1.method_10264(), p2.method_10264());
        int minZ = Math.min(p1.method_10260(), p2.method_10260());
        int maxZ = Math.max(p1.method_10260(), p2.method_10260());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 targetPos = new class_2338(x, y, z);
                    if (targetPos.equals(p1) || targetPos.equals(p2)) continue;

                    class_2680 oldState = world.method_8320(targetPos);
                    // Already-empty positions are neither recorded nor set, so undo only restores
                    // blocks that existed.
                    if (oldState.method_26215()) continue;

                    currentOp.addChange(targetPos, oldState, class_2246.field_10124.method_9564());
                    world.method_8501(targetPos, class_2246.field_10124.method_9564());
                    changed = true;
                }
            }
        }

        // Each max gets 1 added because a block's coordinates name its lower corner, so the box
        // has to reach the far face of the last block.
        List<class_1542> items = world.method_8390(class_1542.class, new class_238(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1), item1 -> true);
        for (class_1542 item : items) {
            item.method_31472();
        }

        if (changed || pads.size() >= 2) {
            for (class_2338 padPos : new ArrayList<>(pads)) {
                // Each pad and the block above it are recorded before being emptied; the pad
                // entries are what let undo recognise this as a delete operation and re-register
                // the pads.
                currentOp.addChange(padPos, world.method_8320(padPos), class_2246.field_10124.method_9564());
                currentOp.addChange(padPos.method_10084(), world.method_8320(padPos.method_10084()), class_2246.field_10124.method_9564());
                world.method_8501(padPos, class_2246.field_10124.method_9564());
                world.method_8501(padPos.method_10084(), class_2246.field_10124.method_9564());
            }
            pads.clear();

            Deque<CopyBlockEntity.Operation> history = CopyBlockMod.getOperationHistory(world, ownerId);
            // The newest operation goes first; the history keeps at most 20 and drops the oldest,
            // and a new operation empties the redo stack.
            history.addFirst(currentOp);
            if (history.size() > 20) history.removeLast();
            CopyBlockMod.getRedoHistory(world, ownerId).clear();
            // This time starts the window that undoLastSync checks against the configured timeout.
            CopyBlockMod.setLastOperationTime(world, ownerId, world.method_8510());

            sendActionBarMsg(world, ownerId, p1, class_2561.method_43471("copyblock.message.area_deleted"));
        }
    }

    /**
     * Undoes the newest operation only if it falls within the timeout of the last operation and
     * contains a recorded delete block. Otherwise it returns false and puts the operation back.
     */
    public static boolean undoLastSync(class_1937 world, UUID ownerId) {
        if (ownerId == null) return false;
        var history = CopyBlockMod.getOperationHistory(world, ownerId);
        if (history.isEmpty()) return false;

        long lastOperationTime = CopyBlockMod.getLastOperationTime(world, ownerId);
        if (world.method_8510() > lastOperationTime + CopyBlockConfig.getUndoTimeoutTicks()) return false;

        // The undo time is stored before the delete check below, so even a rejected undo starts
        // the 40-tick pause in tick.
        CopyBlockMod.setLastUndoTime(world, ownerId, world.method_8510());
        CopyBlockEntity.Operation op = history.removeFirst();

        boolean isDeleteOperation = false;
        for (var change : op.changes) {
            if (change.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
                isDeleteOperation = true;
                break;
            }
        }

        if (!isDeleteOperation) {
            history.addFirst(op);
            return false;
        }

        List<class_2338> pads = getPads(world, ownerId);
        // Pads are rebuilt from the restored changes, so any positions recorded before the undo
        // are discarded.
        pads.clear();

        // All states are restored, newest change first, before any pad entity is looked up, since
        // those entities exist only after their block is back. A position recorded twice so ends
        // with its earliest original.
        for (int i = op.changes.size() - 1; i >= 0; i--) {
            var change = op.changes.get(i);
            world.method_8501(change.pos, change.originalState);
        }
        for (var change : op.changes) {
            if (change.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
                // Restored pads are added in change order and locked with the block now above them
                // as baseline, the same as registerRestoredPad does.
                pads.add(change.pos);
                class_2586 be = world.method_8321(change.pos);
                if (be instanceof DeleteBlockEntity padBe) {
                    padBe.isLockedByUndo = true;
                    padBe.lastTemplate = world.method_8320(change.pos.method_10084());
                }
            }
        }

        // The undone operation moves to the redo stack unchanged.
        CopyBlockMod.getRedoHistory(world, ownerId).addFirst(op);
        return true;
    }

    /**
     * Redo reapplies each change's result state and records what is there now as the new original.
     * A later undo therefore returns the world to its state just before the redo, not to the old
     * snapshot.
     */
    public static boolean redoLastOperation(class_1937 world, UUID ownerId) {
        if (ownerId == null) return false;
        var redoQueue = CopyBlockMod.getRedoHistory(world, ownerId);
        if (redoQueue.isEmpty()) return false;

        CopyBlockEntity.Operation op = redoQueue.removeFirst();
        boolean isDeleteOperation = false;
        for (var change : op.changes) {
            if (change.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
                isDeleteOperation = true;
                break;
            }
        }

        if (!isDeleteOperation) {
            redoQueue.addFirst(op);
            return false;
        }

        CopyBlockEntity.Operation newOperation = new CopyBlockEntity.Operation();
        List<class_2338> pads = getPads(world, ownerId);
        // The replayed delete empties the pads again, so none stay registered; unlike
        // executeAreaDelete, the rest of the redo stack is kept.
        pads.clear();

        for (var change : op.changes) {
            class_2338 pos = change.pos;
            class_2680 currentState = world.method_8320(pos);
            newOperation.addChange(pos, currentState, change.resultState);
            world.method_8501(pos, change.resultState);
        }

        var history = CopyBlockMod.getOperationHistory(world, ownerId);
        history.addFirst(newOperation);
        // The same 20-entry cap as executeAreaDelete, and the operation time restarts the undo
        // window.
        if (history.size() > 20) history.removeLast();
        CopyBlockMod.setLastOperationTime(world, ownerId, world.method_8510());
        return true;
    }

    @Override
    public void method_11012() {
        // Removes this pad's position from the registry: from its owner's list when the owner is
        // known, otherwise from every owner's list in the world. Empty lists are pruned, then the
        // world entry if it has none left.
        if (this.field_11863 != null) {
            Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(this.field_11863);
            if (perPlayerPads != null) {
                if (this.ownerUuid != null) {
                    List<class_2338> ownedPads = perPlayerPads.get(this.ownerUuid);
                    if (ownedPads != null) {
                        ownedPads.remove(this.field_11867);
                        if (ownedPads.isEmpty()) {
                            perPlayerPads.remove(this.ownerUuid);
                        }
                    }
                } else {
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

    @Override protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11007(nbt, registries);
        // The owner is written only when set; reading treats a missing key as no owner.
        if (ownerUuid != null) nbt.method_25927("Owner", ownerUuid);
        nbt.method_10556("LockedByUndo", isLockedByUndo);
    }

    @Override public void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11014(nbt, registries);
        ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        isLockedByUndo = nbt.method_10577("LockedByUndo");
    }

    /**
     * With an owner, only that player gets the overlay message, and only if they are in this
     * world. Without one, the player nearest to pos by squared distance gets it.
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
                .min((p1, p2) -> Double.compare(p1.method_24515().method_10262(pos), p2.method_24515().method_10262(pos)))
                .ifPresent(player -> player.method_7353(text, true));
    }
}
