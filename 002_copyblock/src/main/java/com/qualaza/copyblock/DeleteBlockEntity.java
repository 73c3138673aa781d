/*
 * Tracks pad positions per world and per owner, and once two pads are known it clears every block
 * in the box they span, recording each change as a DELETE operation for undo and redo. The static
 * tick method is the driver: it registers the ticking pad, then calls executeAreaDelete when a
 * second pad appears or the block above a pad changes to a non-method_26215 state. WORLD_PADS is
 * static state shared by tick, undoLastSync, redoLastOperation, registerRestoredPad, the clear
 * methods and method_11012. Pads restored by undo are locked so tick leaves them idle until the
 * block above them changes.
 */
package com.qualaza.copyblock;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

public class DeleteBlockEntity extends class_2586 {
    /**
     * Keyed by world object, then owner UUID. Order within a list matters because
     * executeAreaDelete uses only the first two entries as box corners. Lists made by getPads are
     * CopyOnWriteArrayList; the outer maps are plain HashMaps.
     */
    private static final Map<class_1937, Map<UUID, List<class_2338>>> WORLD_PADS = new HashMap<>();
    
    /**
     * The state seen above this pad on the previous tick; tick compares it with the current state
     * to detect a block placed on top.
     */
    private class_2680 lastTemplate = class_2246.field_10124.method_9564();
    /**
     * While true, tick only follows the block above this pad and neither registers nor triggers;
     * it is persisted as LockedByUndo.
     */
    private boolean isLockedByUndo = false;
    /**
     * Null until setOwnerUuid or a load with an Owner tag; tick does nothing while it is null.
     */
    private UUID ownerUuid;

    public DeleteBlockEntity(class_2338 pos, class_2680 state) {
        super(CopyBlockMod.DELETE_BLOCK_ENTITY, pos, state);
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public void setOwnerUuid(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
        this.method_5431();
    }

    /**
     * Creates the world map and the owner list on demand, so the result is never null; contrast
     * getExistingPads, which creates nothing.
     */
    private static List<class_2338> getPads(class_1937 world, UUID ownerId) {
        return WORLD_PADS.computeIfAbsent(world, w -> new HashMap<>())
                .computeIfAbsent(ownerId, id -> new CopyOnWriteArrayList<>());
    }

    /**
     * Returns null when the world or owner has no entry, so read-only callers leave no empty maps
     * behind.
     */
    private static List<class_2338> getExistingPads(class_1937 world, UUID ownerId) {
        Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(world);
        if (perPlayerPads == null) {
            return null;
        }
        return perPlayerPads.get(ownerId);
    }

    /**
     * Null owners are ignored. The position is added only once; if a DeleteBlockEntity sits there,
     * it gets the owner and is locked, with lastTemplate seeded from the state above so the lock
     * holds until that state changes.
     */
    public static void registerRestoredPad(class_1937 world, UUID ownerId, class_2338 pos) {
        if (ownerId == null) {
            return;
        }

        List<class_2338> pads = getPads(world, ownerId);
        if (!pads.contains(pos)) {
            pads.add(pos);
        }

        class_2586 be = world.method_8321(pos);
        if (be instanceof DeleteBlockEntity deleteBe) {
            deleteBe.setOwnerUuid(ownerId);
            deleteBe.isLockedByUndo = true;
            deleteBe.lastTemplate = world.method_8320(pos.method_10084());
        }
    }

    public static int clearAllDeleteBlocks(class_1937 world, UUID ownerId) {
        if (ownerId == null) {
            return 0;
        }

        List<class_2338> pads = getExistingPads(world, ownerId);
        if (pads == null || pads.isEmpty()) {
            return 0;
        }

        int clearedCount = 0;
        // Only positions that still hold DELETE_BLOCK are replaced and counted; tracked positions
        // holding anything else are dropped from tracking but left as they are. The loop runs over
        // a snapshot of the list.
        for (class_2338 pos : new ArrayList<>(pads)) {
            if (world.method_8320(pos).method_27852(CopyBlockMod.DELETE_BLOCK)) {
                world.method_8501(pos, class_2246.field_10124.method_9564());
                clearedCount++;
            }
        }

        // Removes the owner's entry, and the world entry as well if no owners remain.
        pads.clear();
        clearPlayerState(world, ownerId);
        return clearedCount;
    }

    public static void clearWorldState(class_1937 world) {
        // Drops every owner's pads for this world without touching any blocks.
        WORLD_PADS.remove(world);
    }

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

    public static void clearPlayerStateInAllWorlds(UUID ownerId) {
        if (ownerId == null) {
            return;
        }

        // Iterates a shallow copy of WORLD_PADS so world entries can be removed from the live map
        // inside the loop; the inner maps are shared, so removals from them take effect directly.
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

    public static void tick(class_1937 world, class_2338 pos, class_2680 state, DeleteBlockEntity be) {
        if (world.field_9236) return;

        UUID ownerId = be.getOwnerUuid();
        // Unowned pads, and owners for whom isModuleEnabled is false, are inert.
        if (ownerId == null || !CopyBlockMod.isModuleEnabled(world, ownerId)) return;

        class_2338 up = pos.method_10084();
        class_2680 currentUpState = world.method_8320(up);

        // While locked, only lastTemplate is updated. The first tick that sees a different state
        // unlocks but still returns, and since lastTemplate then equals that new state, the change
        // cannot satisfy the check below on the next tick.
        if (be.isLockedByUndo) {
            if (!be.lastTemplate.equals(currentUpState)) {
                be.isLockedByUndo = false;
                be.lastTemplate = currentUpState;
                return;
            }
            be.lastTemplate = currentUpState;
            return;
        }

        // Pauses this pad for 40 ticks after an undo; for example, an undo at tick 1000 keeps it
        // idle through tick 1039.
        long lastUndo = CopyBlockMod.getLastUndoTime(world, ownerId);
        if (world.method_8510() < lastUndo + 40) {
            return;
        }

        // A pad not yet listed is appended and reported to its owner; if that makes it the second
        // or a later entry, the area delete fires at once.
        List<class_2338> pads = getPads(world, ownerId);
        boolean isNewPad = false;
        if (!pads.contains(pos)) {
            pads.add(pos);
            sendActionBarMsg(world, ownerId, pos, class_2561.method_43469("copyblock.message.delete_point_recorded", pos.method_10263(), pos.method_10264(), pos.method_10260()));
            isNewPad = true;
        }

        boolean shouldTrigger = false;

        if (isNewPad && pads.size() >= 2) {
            shouldTrigger = true;
        }

        // Also fires when, with two pads known, the state above this pad goes from
        // method_26215-true last tick to false now.
        if (pads.size() >= 2 && be.lastTemplate.method_26215() && !currentUpState.method_26215()) {
            shouldTrigger = true;
        }

        if (shouldTrigger) {
            executeAreaDelete(world, ownerId, pads);
        }

        // Updated even after a trigger so the same state above is not read as a new change on the
        // next tick.
        be.lastTemplate = currentUpState;
    }

    private static void executeAreaDelete(class_1937 world, UUID ownerId, List<class_2338> pads) {
        if (pads.size() < 2) return;

        CopyBlockEntity.Operation currentOp = new CopyBlockEntity.Operation(CopyBlockEntity.Operation.Type.DELETE);
        boolean changed = false;

        // Only the first two pads define the box; any further pads are still cleared, together
        // with the blocks above them, in the pad loop.
        class_2338 firstPad = pads.get(0);
        class_2338 secondPad = pads.get(1);

        int minX = Math.min(firstPad.method_10263(), secondPad.method_10263());
        int maxX = Math.max(firstPad.method_10263(), secondPad.method_10263());
        int minY = Math.min(firstPad.method_10264(), secondPad.method_10264());
        int maxY = Math.max(firstPad.method_10264(), secondPad.method_10264());
        int minZ = Math.min(firstPad.method_10260(), secondPad.method_10260());
        int maxZ = Math.max(firstPad.method_10260(), secondPad.method_10260());

        long volume = CopyBlockMod.calculateInclusiveVolume(firstPad, secondPad);
        if (volume > CopyBlockMod.MAX_OPERATION_VOLUME) {
            sendActionBarMsg(world, ownerId, firstPad, class_2561.method_43469("copyblock.message.area_too_large", volume, CopyBlockMod.MAX_OPERATION_VOLUME));
            return;
        }

        // Box volume minus the two corner pads, plus two changes per pad for the pad and the block
        // above it; for example, a volume of 24 with two pads gives 22 + 4 = 26.
        long estimatedChanges = Math.max(0L, volume - 2L) + pads.size() * 2L;
        if (estimatedChanges > CopyBlockMod.MAX_OPERATION_CHANGES) {
            sendActionBarMsg(world, ownerId, firstPad, class_2561.method_43469("copyblock.message.operation_too_many_changes", estimatedChanges, CopyBlockMod.MAX_OPERATION_CHANGES));
            return;
        }

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 targetPos = new class_2338(x, y, z);
                    // The corner pads are skipped here and recorded in the pad loop.
                    if (targetPos.equals(firstPad) || targetPos.equals(secondPad)) continue;

                    class_2680 oldState = world.method_8320(targetPos);
                    // COPY_BLOCK, DELETE_BLOCK and method_26215-true states are left alone. Every
                    // other block has its state and block-entity NBT recorded before being
                    // replaced, so undo can restore both.
                    if (!oldState.method_27852(CopyBlockMod.COPY_BLOCK) && !oldState.method_27852(CopyBlockMod.DELETE_BLOCK) && !oldState.method_26215()) {
                        currentOp.addChange(targetPos, oldState, CopyBlockEntity.captureBlockEntityNbt(world, targetPos), class_2246.field_10124.method_9564(), null);
                        CopyBlockEntity.applyBlockStateAndNbt(world, targetPos, class_2246.field_10124.method_9564(), null);
                        changed = true;
                    }
                }
            }
        }

        // 无论是否有方块被删除，压入操作历史，保证能执行 Undo
        if (changed || pads.size() >= 2) {
            // Each pad's own change is recorded before it is replaced; undoLastSync later rebuilds
            // the pad list from these records.
            for (class_2338 padPos : new ArrayList<>(pads)) {
                currentOp.addChange(padPos, world.method_8320(padPos), CopyBlockEntity.captureBlockEntityNbt(world, padPos), class_2246.field_10124.method_9564(), null);
                CopyBlockEntity.applyBlockStateAndNbt(world, padPos, class_2246.field_10124.method_9564(), null);

                class_2338 padUpPos = padPos.method_10084();
                currentOp.addChange(padUpPos, world.method_8320(padUpPos), CopyBlockEntity.captureBlockEntityNbt(world, padUpPos), class_2246.field_10124.method_9564(), null);
                CopyBlockEntity.applyBlockStateAndNbt(world, padUpPos, class_2246.field_10124.method_9564(), null);
            }
            // Emptying the list means the next pad placed starts a fresh pair.
            pads.clear();

            // The operation goes to the front of the history, the oldest entry is dropped beyond
            // MAX_HISTORY_SIZE, and the redo history is cleared. The stored tick starts the undo
            // timeout window.
            Deque<CopyBlockEntity.Operation> history = CopyBlockMod.getOperationHistory(world, ownerId);
            history.addFirst(currentOp);
            if (history.size() > CopyBlockMod.MAX_HISTORY_SIZE) history.removeLast();
            CopyBlockMod.getRedoHistory(world, ownerId).clear();
            CopyBlockMod.setLastOperationTime(world, ownerId, world.method_8510());

            sendActionBarMsg(world, ownerId, firstPad, class_2561.method_43471("copyblock.message.area_deleted"));
        }
    }

    public static CopyBlockMod.UndoResult undoLastSync(class_1937 world, UUID ownerId) {
        if (ownerId == null) {
            return CopyBlockMod.UndoResult.NO_HISTORY;
        }

        Deque<CopyBlockEntity.Operation> history = CopyBlockMod.getOperationHistory(world, ownerId);
        if (history.isEmpty()) {
            return CopyBlockMod.UndoResult.NO_HISTORY;
        }

        long lastOperationTime = CopyBlockMod.getLastOperationTime(world, ownerId);
        // With a timeout of 200 and the last operation at tick 500, tick 701 gives TIMEOUT while
        // tick 700 still proceeds.
        if (world.method_8510() > lastOperationTime + CopyBlockConfig.getUndoTimeoutTicks()) {
            return CopyBlockMod.UndoResult.TIMEOUT;
        }

        // Stored before the type check, so even a NOT_MATCHED result starts the 40-tick pause in
        // tick.
        CopyBlockMod.setLastUndoTime(world, ownerId, world.method_8510());
        CopyBlockEntity.Operation op = history.removeFirst();

        if (op.type != CopyBlockEntity.Operation.Type.DELETE) {
            history.addFirst(op);
            return CopyBlockMod.UndoResult.NOT_MATCHED;
        }

        // The list is emptied here and rebuilt from the restored pad changes below.
        List<class_2338> pads = getPads(world, ownerId);
        pads.clear();

        // All states are restored first, newest change first, so a position recorded twice ends
        // with its earliest original. The second pass needs the restored pad block entities to
        // already exist.
        for (int i = op.changes.size() - 1; i >= 0; i--) {
            CopyBlockEntity.BlockChange change = op.changes.get(i);
            CopyBlockEntity.applyBlockStateAndNbt(world, change.pos, change.originalState, change.originalBlockEntityNbt);
        }

        // Any change whose original state was DELETE_BLOCK is a pad. Pads are re-added in the
        // order they were recorded, so the same two come back first as corners, and each restored
        // entity is locked the way registerRestoredPad locks it.
        for (CopyBlockEntity.BlockChange change : op.changes) {
            if (change.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
                pads.add(change.pos);
                class_2586 be = world.method_8321(change.pos);
                if (be instanceof DeleteBlockEntity padBe) {
                    padBe.setOwnerUuid(ownerId);
                    padBe.isLockedByUndo = true;
                    padBe.lastTemplate = world.method_8320(change.pos.method_10084());
                }
            }
        }

        // The undone operation goes to the front of the redo history for redoLastOperation.
        CopyBlockMod.getRedoHistory(world, ownerId).addFirst(op);
        return CopyBlockMod.UndoResult.SUCCESS;
    }

    public static boolean redoLastOperation(class_1937 world, UUID ownerId) {
        if (ownerId == null) {
            return false;
        }

        Deque<CopyBlockEntity.Operation> redoQueue = CopyBlockMod.getRedoHistory(world, ownerId);
        if (redoQueue.isEmpty()) {
            return false;
        }

        CopyBlockEntity.Operation op = redoQueue.removeFirst();
        // Operations of any other type are pushed back unchanged, and false is returned.
        if (op.type != CopyBlockEntity.Operation.Type.DELETE) {
            redoQueue.addFirst(op);
            return false;
        }

        // A fresh operation is built from the states present now rather than reusing the old
        // originals, so a later undo returns the world to its state just before the redo.
        CopyBlockEntity.Operation newOperation = new CopyBlockEntity.Operation(CopyBlockEntity.Operation.Type.DELETE);
        List<class_2338> pads = getPads(world, ownerId);
        // Emptied because the redone changes include the positions that held the pads.
        pads.clear();

        for (CopyBlockEntity.BlockChange change : op.changes) {
            class_2338 pos = change.pos;
            class_2680 currentState = world.method_8320(pos);
            newOperation.addChange(pos, currentState, CopyBlockEntity.captureBlockEntityNbt(world, pos), change.resultState, change.resultBlockEntityNbt);
            CopyBlockEntity.applyBlockStateAndNbt(world, pos, change.resultState, change.resultBlockEntityNbt);
        }

        // Unlike executeAreaDelete, this leaves the redo history intact, so further redos stay
        // available.
        Deque<CopyBlockEntity.Operation> history = CopyBlockMod.getOperationHistory(world, ownerId);
        history.addFirst(newOperation);
        if (history.size() > CopyBlockMod.MAX_HISTORY_SIZE) {
            history.removeLast();
        }
        CopyBlockMod.setLastOperationTime(world, ownerId, world.method_8510());
        return true;
    }

    @Override
    public void method_11012() {
        // Drops this pad's position from WORLD_PADS. With a known owner it is removed from that
        // owner's list only; otherwise it is removed from every owner's list. Empty owner entries
        // are then pruned, and the world entry is removed once empty.
        if (field_11863 != null) {
            Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(field_11863);
            if (perPlayerPads != null) {
                if (ownerUuid != null) {
                    List<class_2338> ownedPads = perPlayerPads.get(ownerUuid);
                    if (ownedPads != null) {
                        ownedPads.remove(field_11867);
                        if (ownedPads.isEmpty()) {
                            perPlayerPads.remove(ownerUuid);
                        }
                    }
                } else {
                    for (List<class_2338> pads : perPlayerPads.values()) {
                        pads.remove(field_11867);
                    }
                    perPlayerPads.entrySet().removeIf(entry -> entry.getValue().isEmpty());
                }

                if (perPlayerPads.isEmpty()) {
                    WORLD_PADS.remove(field_11863);
                }
            }
        }
        super.method_11012();
    }

    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11007(nbt, registries);
        // Owner is written only when set; lastTemplate is not saved.
        if (ownerUuid != null) nbt.method_25927("Owner", ownerUuid);
        nbt.method_10556("LockedByUndo", isLockedByUndo);
    }

    @Override
    public void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11014(nbt, registries);
        // A missing Owner reads back as null. Since lastTemplate restarts at the field_10124
        // default, a locked pad unlocks on its first tick unless the state above equals that
        // default.
        this.ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        this.isLockedByUndo = nbt.method_10577("LockedByUndo");
    }

    private static void sendActionBarMsg(class_1937 world, UUID ownerId, class_2338 pos, class_2561 text) {
        // With an owner, only the player whose method_5667 matches receives the text, and nothing
        // is sent if that player is not in this world's list. Without an owner, it goes to the
        // player whose method_24515 position has the smallest method_10262 value against pos.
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
