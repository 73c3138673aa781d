/*
 * Tracks delete pads for each world and owner, and once an owner has two, clears the box between
 * them as one operation that can be undone. WORLD_PADS holds the runtime pad lists and is mirrored
 * into CopyBlockPadState. tick records this pad and calls executeAreaDelete, which saves each
 * cleared position's original state and NBT in an Operation pushed onto the owner's history in
 * CopyBlockMod. undoLastSync and redoLastOperation move such operations between the history and
 * redo deques. registerRestoredPad marks a pad as locked so its tick ignores it until the state
 * above changes, and method_11012 removes the pad from both stores.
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
	 * Keyed by world, then owner. Insertion order matters, because executeAreaDelete takes the
	 * first two entries of an owner's list as the box corners.
	 */
	private static final Map<class_1937, Map<UUID, List<class_2338>>> WORLD_PADS = new HashMap<>();
	/**
	 * State above the pad as seen on the last unlocked tick. It starts as the default state of
	 * class_2246.field_10124, the same state that cleared positions are set to.
	 */
	private class_2680 lastTemplate = class_2246.field_10124.method_9564();

	/**
	 * While true, tick only watches the state above and returns early. Saved as "LockedByUndo".
	 */
	private boolean isLockedByUndo = false;

	/**
	 * When null, tick does nothing at all. Saved as "Owner" only when set.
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
		method_5431();
	}

	/**
	 * Creates the world map and the owner list on demand, so it never returns null. Read-only
	 * paths use getExistingPads instead, so they don't leave empty entries behind.
	 */
	private static List<class_2338> getPads(class_1937 world, UUID ownerId) {
		return WORLD_PADS
				.computeIfAbsent(world, w -> new HashMap<>())
				.computeIfAbsent(ownerId, id -> new CopyOnWriteArrayList<>());
	}

	/**
	 * Returns null when the world or the owner has no entry yet.
	 */
	private static List<class_2338> getExistingPads(class_1937 world, UUID ownerId) {
		Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(world);
		if (perPlayerPads == null) {
			return null;
		}
		return perPlayerPads.get(ownerId);
	}

	/**
	 * The contains check keeps duplicates out of the runtime list. Setting lastTemplate to the
	 * current state above means a block already there can't fire Trigger B later.
	 */
	public static void registerRestoredPad(class_1937 world, UUID ownerId, class_2338 pos) {
		if (ownerId == null) {
			return;
		}
		List<class_2338> pads = getPads(world, ownerId);
		if (!pads.contains(pos)) {
			pads.add(pos);
		}
		CopyBlockPadState.registerDeletePad(world, ownerId, pos);

		class_2586 be = world.method_8321(pos);
		if (be instanceof DeleteBlockEntity deleteBe) {
			deleteBe.setOwnerUuid(ownerId);
			deleteBe.isLockedByUndo = true;
			deleteBe.lastTemplate = world.method_8320(pos.method_10084());
		}
	}

	/**
	 * Falls back to the persisted pads when the runtime list is missing or empty. Only positions
	 * that still hold DELETE_BLOCK are cleared and counted: with 3 recorded pads and one already
	 * broken, it returns 2.
	 */
	public static int clearAllDeleteBlocks(class_1937 world, UUID ownerId) {
		if (ownerId == null) {
			return 0;
		}
		List<class_2338> pads = getExistingPads(world, ownerId);
		if (pads == null || pads.isEmpty()) {
			pads = CopyBlockPadState.getDeletePads(world, ownerId);
		}
		if (pads == null || pads.isEmpty()) {
			return 0;
		}

		int clearedCount = 0;
		// Iterates over a copy, because replacing a pad can run method_11012, which removes
		// positions from the runtime list.
		for (class_2338 pos : new ArrayList<>(pads)) {
			if (!world.method_8320(pos).method_27852(CopyBlockMod.DELETE_BLOCK)) {
				continue;
			}
			world.method_8501(pos, class_2246.field_10124.method_9564());
			clearedCount++;
		}
		CopyBlockPadState.clearDeletePads(world, ownerId);
		// Looked up again, since removals during the loop may have dropped this owner's entry.
		List<class_2338> runtimePads = getExistingPads(world, ownerId);
		if (runtimePads != null) {
			runtimePads.clear();
		}
		clearPlayerState(world, ownerId);
		return clearedCount;
	}

	public static void clearWorldState(class_1937 world) {
		WORLD_PADS.remove(world);
	}

	/**
	 * Drops the world's map once its last owner is gone, so getExistingPads then returns null for
	 * that world.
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

	public static void clearPlayerStateInAllWorlds(UUID ownerId) {
		if (ownerId == null) {
			return;
		}

		// Loops over a copy of the map, because WORLD_PADS.remove inside the loop would otherwise
		// break the iteration.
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

	// Entry point, ticks only on the server side
	public static void tick(class_1937 world, class_2338 pos, class_2680 state, DeleteBlockEntity be) {
		if (world.field_9236) {
			return;
		}

		UUID ownerId = be.getOwnerUuid();
		if (ownerId == null) {
			return;
		}

		if (!CopyBlockMod.isModuleEnabled(world, ownerId)) {
			return;
		}

		class_2338 up = pos.method_10084();
		class_2680 currentUpState = world.method_8320(up);

		// 1. Lock logic for Undo
		if (be.isLockedByUndo) {
			// The lock is released on the first tick where the state above differs from the saved
			// one. That tick still returns, so the new block can't fire Trigger B right away.
			if (!be.lastTemplate.equals(currentUpState)) {
				be.isLockedByUndo = false;
				be.lastTemplate = currentUpState;
			} else {
				be.lastTemplate = currentUpState;
			}
			return;
		}

		// 2. Out of Undo window logic
		long lastUndo = CopyBlockMod.getLastUndoTime(world, ownerId);
		// A grace window of 40 ticks follows the last undo: an undo at tick 1000 leaves pads idle
		// until tick 1040. lastTemplate is not updated during this window.
		if (world.method_8510() < lastUndo + 40L) {
			return;
		}

		List<class_2338> pads = getPads(world, ownerId);

		// 3. Track pads
		boolean isNewPad = false;
		// An unrecorded pad is added to both the runtime list and the persisted store, and its
		// owner is told.
		if (!pads.contains(pos)) {
			pads.add(pos);
			CopyBlockPadState.registerDeletePad(world, ownerId, pos);
			sendActionBarMsg(world, ownerId, pos, class_2561.method_43469("copyblock.message.delete_point_recorded", pos.method_10263(), pos.method_10264(), pos.method_10260()));
			isNewPad = true;
		}

		// 4. Trigger area deletion
		boolean shouldTrigger = false;

		// Trigger A: when a new pad is added
		if (isNewPad && pads.size() >= 2) {
			shouldTrigger = true;
		}

		// Trigger B: when a block is placed on top of this pad
		if (pads.size() >= 2 && be.lastTemplate.method_26215() && !currentUpState.method_26215()) {
			shouldTrigger = true;
		}

		if(shouldTrigger) {
			executeAreaDelete(world, ownerId, pads);
		}

		// This update on every unlocked tick is what Trigger B compares against.
		be.lastTemplate = currentUpState;
	}

	// 5. Core delete execution
	private static void executeAreaDelete(class_1937 world, UUID ownerId, List<class_2338> pads) {
		// Only the first two pads set the box. Any extra pad is still cleared in step 7, but it
		// does not widen the box.
		if (pads.size() < 2) {
			return;
		}

		CopyBlockEntity.Operation currentOp = new CopyBlockEntity.Operation(CopyBlockEntity.OperationType.DELETE);

		class_2338 p1 = pads.get(0);
		class_2338 p2 = pads.get(1);

		// Corners (0,64,0) and (2,65,3) give a box of 3 by 2 by 4, which is 24 positions, 22 of
		// them scanned here.
		int minX = Math.min(p1.method_10263(), p2.method_10263());
		int maxX = Math.max(p1.method_10263(), p2.method_10263());
		int minY = Math.min(p1.method_10264(), p2.method_10264());
		int maxY = Math.max(p1.method_10264(), p2.method_10264());
		int minZ = Math.min(p1.method_10260(), p2.method_10260());
		int maxZ = Math.max(p1.method_10260(), p2.method_10260());

		// All reads happen before any write, so the stored states are the ones from before the
		// delete. LinkedHashMap keeps the scan order for applying and recording changes.
		Map<class_2338, class_2680> originalStates = new LinkedHashMap<>();
		Map<class_2338, class_2487> originalBlockEntityNbt = new HashMap<>();
		Map<class_2338, class_2680> resultStates = new LinkedHashMap<>();

		// 6. 3D loop clearing
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					class_2338 targetPos = new class_2338(x, y, z);

					// The pads are skipped here because step 7 handles them together with their
					// upper positions.
					if (targetPos.equals(p1) || targetPos.equals(p2)) continue;

					class_2680 oldState = world.method_8320(targetPos);
					// Positions where method_26215 is true are not recorded, so undo leaves them
					// untouched.
					if (!oldState.method_26215()) {
						originalStates.putIfAbsent(targetPos, oldState);
						originalBlockEntityNbt.putIfAbsent(targetPos, captureBlockEntityNbt(world, targetPos));
						resultStates.put(targetPos, class_2246.field_10124.method_9564());
					}
				}
			}
		}

		// 7. Delete pads and their upper blocks
		for (class_2338 padPos : new ArrayList<>(pads)) {
			class_2338 upPos = padPos.method_10084();

			// Pad positions and the positions above them are recorded without checking their
			// state.
			originalStates.putIfAbsent(padPos, world.method_8320(padPos));
			originalBlockEntityNbt.putIfAbsent(padPos, captureBlockEntityNbt(world, padPos));
			resultStates.put(padPos, class_2246.field_10124.method_9564());

			originalStates.putIfAbsent(upPos, world.method_8320(upPos));
			originalBlockEntityNbt.putIfAbsent(upPos, captureBlockEntityNbt(world, upPos));
			resultStates.put(upPos, class_2246.field_10124.method_9564());
		}

		if (resultStates.isEmpty()) {
			// Nothing to delete: no history push.
			return;
		}

		// 8. Apply all block changes into the world and bundle history layers
		for (Map.Entry<class_2338, class_2680> entry : resultStates.entrySet()) {
			// Each position is written first and then recorded, with null result NBT.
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

		// 9. Clean dropped items in the area
		List<class_1542> items = world.method_8390(
				class_1542.class,
				// One layer above the box too, where the block on the higher pad was cleared.
				new class_238(minX, minY, minZ, maxX + 1, maxY + 2, maxZ + 1),
				e -> true
		);
		// Removes every class_1542 entity in that box, not only the ones this delete dropped.
		for (class_1542 item : items) {
			item.method_31472();
		}

		// 10. Clear pad memory and push history
		pads.clear();

		// The history holds the newest entry first and at most 20; the 21st push drops the oldest.
		// The redo queue is cleared, and the operation time starts the undo timeout.
		var history = CopyBlockMod.getOperationHistory(world, ownerId);
		history.addFirst(currentOp);
		if (history.size() > 20) history.removeLast();

		CopyBlockMod.getRedoHistory(world, ownerId).clear();
		CopyBlockMod.setLastOperationTime(world, ownerId, world.method_8510());

		// With a non-null owner, only that player is messaged and p1 is not used.
		sendActionBarMsg(world, ownerId, p1, class_2561.method_43471("copyblock.message.area_deleted"));
	}

	// 11. Player-facing undo entry
	public static boolean undoLastSync(class_1937 world, UUID ownerId) {
		// Returns false when there is no owner, the history is empty, the timeout has passed, or
		// the newest entry is not a delete; in that last case the entry is put back.
		if (ownerId == null) return false;

		var history = CopyBlockMod.getOperationHistory(world, ownerId);
		if (history.isEmpty()) return false;

		long lastOperationTime = CopyBlockMod.getLastOperationTime(world, ownerId);
		// An operation at tick 500 with a timeout of 100 can be undone through tick 600.
		if (world.method_8510() > lastOperationTime + CopyBlockConfig.getUndoTimeoutTicks()) {
			return false;
		}

		// Set before the type check, so even a rejected undo starts the 40-tick pad grace window
		// in tick.
		CopyBlockMod.setLastUndoTime(world, ownerId, world.method_8510());

		CopyBlockEntity.Operation op = history.removeFirst();

		if (!isDeleteOperation(op)) {
			history.addFirst(op);
			return false;
		}

		// Clear old pad memory.
		getPads(world, ownerId).clear();

		// Restore everything except copy and delete pads.
		for (CopyBlockEntity.BlockChange change : op.changes) {
			// Pad blocks are not put back. Box positions and positions above pads get their saved
			// state and NBT again.
			if (change.originalState.method_27852(CopyBlockMod.COPY_BLOCK) || change.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
				continue;
			}
			applyChange(world, change, false);
		}

		CopyBlockMod.getRedoHistory(world, ownerId).addFirst(op);
		return true;
	}

	public static boolean redoLastOperation(class_1937 world, UUID ownerId) {
		if (ownerId == null) return false;

		var redoQueue = CopyBlockMod.getRedoHistory(world, ownerId);
		if (redoQueue.isEmpty()) return false;

		CopyBlockEntity.Operation op = redoQueue.removeFirst();

		if (!isDeleteOperation(op)) {
			redoQueue.addFirst(op);
			return false;
		}

		CopyBlockEntity.Operation newOperation = new CopyBlockEntity.Operation(op.type);

		// Clear old pad memory.
		getPads(world, ownerId).clear();

		// In redo, current world state is the undo target state.
		List<class_2680> originalStatesBeforeRedo = new ArrayList<>(op.changes.size());
		List<class_2487> originalNbtBeforeRedo = new ArrayList<>(op.changes.size());
		// Captures the current state and NBT of every changed position before any write. Both
		// lists line up by index with op.changes, so newOperation records the undone world as its
		// original side.
		for (CopyBlockEntity.BlockChange change : op.changes) {
			originalStatesBeforeRedo.add(world.method_8320(change.pos));
			originalNbtBeforeRedo.add(captureBlockEntityNbt(world, change.pos));
		}

		for (CopyBlockEntity.BlockChange change : op.changes) {
			// For operations built by executeAreaDelete the result NBT is null, so only the state
			// is written.
			applyChange(world, change, true);
		}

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

		var history = CopyBlockMod.getOperationHistory(world, ownerId);
		history.addFirst(newOperation);
		if (history.size() > 20) {
			history.removeLast();
		}

		// Restarts the undo timeout. Other entries in the redo queue stay.
		CopyBlockMod.setLastOperationTime(world, ownerId, world.method_8510());
		return true;
	}

	@Override
	public void method_11012() {
		// Only the persisted entry needs a known owner and the server side. Runtime cleanup below
		// runs in every case.
		if (field_11863 != null && !field_11863.field_9236 && ownerUuid != null) {
			CopyBlockPadState.unregisterDeletePad(field_11863, ownerUuid, field_11867);
		}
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
					// Without an owner, the position is removed from every owner's list in this
					// world, and any owner left with an empty list is dropped.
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
		if (ownerUuid != null) {
			nbt.method_25927("Owner", ownerUuid);
		}
		nbt.method_10556("LockedByUndo", isLockedByUndo);
	}

	@Override
	public void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
		super.method_11014(nbt, registries);
		// A missing "Owner" key gives null, which keeps tick inactive.
		this.ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
		this.isLockedByUndo = nbt.method_10577("LockedByUndo");
	}

	/**
	 * Returns null when no block entity exists at pos. That null is stored in the operation and
	 * later makes restoreBlockEntityNbt do nothing.
	 */
	private static class_2487 captureBlockEntityNbt(class_1937 world, class_2338 pos) {
		class_2586 blockEntity = world.method_8321(pos);
		if (blockEntity == null) {
			return null;
		}
		return blockEntity.method_38242(world.method_30349());
	}

	private static void applyChange(class_1937 world, CopyBlockEntity.BlockChange change, boolean applyResultState) {
		// true applies the result side, as redo does; false applies the original side, as undo
		// does.
		class_2680 state = applyResultState ? change.resultState : change.originalState;
		class_2487 blockEntityNbt = applyResultState ? change.resultBlockEntityNbt : change.originalBlockEntityNbt;
		int flags = 19; // 16 (FORCE_STATE) + 2 (NOTIFY_LISTENERS) + 1 (NOTIFY_NEIGHBORS)
		world.method_8652(change.pos, state, flags);
		restoreBlockEntityNbt(world, change.pos, blockEntityNbt);
	}

	private static void restoreBlockEntityNbt(class_1937 world, class_2338 pos, class_2487 blockEntityNbt) {
		if (blockEntityNbt == null) {
			return;
		}
		// Loads the saved NBT into whatever block entity the restored state created at pos, and
		// does nothing when none exists.
		class_2586 blockEntity = world.method_8321(pos);
		if (blockEntity == null) {
			return;
		}
		blockEntity.method_58690(blockEntityNbt.method_10553(), world.method_30349());
		blockEntity.method_5431();
	}

	private static boolean isDeleteOperation(CopyBlockEntity.Operation op) {
		// DELETE is always accepted and COPY always rejected. Any other type counts as a delete if
		// one of its changes originally held DELETE_BLOCK.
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

	private static void sendActionBarMsg(class_1937 world, UUID ownerId, class_2338 pos, class_2561 text) {
		// With an owner set, only that player in this world is messaged, and nobody if they are
		// absent. Without one, the message goes to the player whose method_24515 position has the
		// lowest method_10262 value against pos.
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
