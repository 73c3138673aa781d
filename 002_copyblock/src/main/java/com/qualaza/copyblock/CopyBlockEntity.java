/*
 * Keeps a per-world, per-owner list of pad positions and, when a pad sees the state at its up
 * position change, fills the box spanned by the first two listed pads with that state and tag.
 * tick adds each ticking pad to getPads, polls every 5 ticks and calls syncArea. syncArea writes
 * the box, writes the template onto every pad, sets each pad's up to class_2246.field_10124's
 * default state, records every write in one Operation and empties the pad list. undoLastSync
 * replays an Operation's originals and moves it to the redo deque; redoLastOperation reapplies its
 * results and pushes a new Operation onto history. WORLD_PADS is static and shared; the history
 * deques and timestamps live in CopyBlockMod.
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

/**
 * Holds the last template seen, the undo lock and the owner for each pad; only the owner and the
 * lock are written by method_11007 and read back by method_11014.
 */
public class CopyBlockEntity extends class_2586 {

	/**
	 * Pad lists are keyed by world, then by owner; list order matters because syncArea takes the
	 * first two entries as the box corners.
	 */
	public static final Map<class_1937, Map<UUID, List<class_2338>>> WORLD_PADS = new HashMap<>();
	
	/**
	 * lastTemplate is not saved, so after loading it starts here again, and the first poll with a
	 * different block above counts as a change.
	 */
	private class_2680 lastTemplate = class_2246.field_10124.method_9564();
	/**
	 * Set by undoLastSync on restored pads; while set, syncArea returns at once, and tick clears
	 * it on the next template change instead of syncing.
	 */
	private boolean isLockedByUndo = false;
	private UUID ownerUuid;

	public CopyBlockEntity(class_2338 pos, class_2680 state) {
		super(CopyBlockMod.COPY_BLOCK_ENTITY, pos, state);
	}

	public UUID getOwnerUuid() { return ownerUuid; }
	public void setOwnerUuid(UUID ownerUuid) { this.ownerUuid = ownerUuid; this.method_5431(); }

	/**
	 * Creates any missing map or list, so the result is never null; the new lists are
	 * copy-on-write.
	 */
	public static List<class_2338> getPads(class_1937 world, UUID ownerId) {
		return WORLD_PADS.computeIfAbsent(world, w -> new HashMap<>()).computeIfAbsent(ownerId, id -> new CopyOnWriteArrayList<>());
	}

	/**
	 * Returns null instead of creating entries, so read-only callers leave WORLD_PADS unchanged.
	 */
	private static List<class_2338> getExistingPads(class_1937 world, UUID ownerId) {
		Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(world);
		if (perPlayerPads == null) return null;
		return perPlayerPads.get(ownerId);
	}

	private static Deque<Operation> getOperationHistory(class_1937 world, UUID ownerId) {
		return CopyBlockMod.getOperationHistory(world, ownerId);
	}

	private static Deque<Operation> getRedoHistory(class_1937 world, UUID ownerId) {
		return CopyBlockMod.getRedoHistory(world, ownerId);
	}

	/**
	 * Returns null when the position has no block entity.
	 */
	public static class_2487 captureBlockEntityNbt(class_1937 world, class_2338 pos) {
		class_2586 blockEntity = world.method_8321(pos);
		if (blockEntity == null) return null;
		return blockEntity.method_38244(world.method_30349());
	}

	/**
	 * The state is set first because the block entity loaded below is the one present at pos after
	 * that write.
	 */
	public static void applyBlockStateAndNbt(class_1937 world, class_2338 pos, class_2680 state, class_2487 blockEntityNbt) {
		world.method_8501(pos, state);
		if (blockEntityNbt == null) return;

		class_2586 blockEntity = world.method_8321(pos);
		if (blockEntity == null) return;

		blockEntity.method_58690(blockEntityNbt.method_10553(), world.method_30349());
		blockEntity.method_5431();
	}

	/**
	 * Counts only listed positions that still hold COPY_BLOCK: with pads [a, b, c] where c was
	 * already broken, a and b are replaced and 2 is returned. The list is emptied and the owner
	 * entry removed either way.
	 */
	public static int clearAllCopyBlocks(class_1937 world, UUID ownerId) {
		if (ownerId == null) return 0;
		List<class_2338> pads = getExistingPads(world, ownerId);
		if (pads == null || pads.isEmpty()) return 0;

		int clearedCount = 0;
		for (class_2338 pos : new ArrayList<>(pads)) {
			if (world.method_8320(pos).method_27852(CopyBlockMod.COPY_BLOCK)) {
				world.method_8501(pos, class_2246.field_10124.method_9564());
				clearedCount++;
			}
		}

		pads.clear();
		clearPlayerState(world, ownerId);
		return clearedCount;
	}

	/**
	 * Drops every owner's pad list for the world; the history kept by CopyBlockMod is not touched
	 * here.
	 */
	public static void clearWorldState(class_1937 world) {
		WORLD_PADS.remove(world);
	}

	/**
	 * Removes the world entry once its last owner is gone, so WORLD_PADS keeps no empty maps.
	 */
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
		// Iterates a copy so that world entries can be removed from WORLD_PADS inside the loop.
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

	public static void tick(class_1937 world, class_2338 pos, class_2680 state, CopyBlockEntity be) {
		if (world.field_9236) return;
		UUID ownerId = be.getOwnerUuid();
		// A pad without an owner never registers or syncs.
		if (ownerId == null || !CopyBlockMod.isModuleEnabled(world, ownerId)) return;
		long lastUndo = CopyBlockMod.getLastUndoTime(world, ownerId);
		// Quiet period after an undo: with lastUndo = 1000, ticks 1000 to 1039 return here, before
		// the pad even registers.
		if (world.method_8510() < lastUndo + 40L) return;
		List<class_2338> pads = getPads(world, ownerId);
		// Re-adds the position whenever it is missing, for example after a sync or
		// clearAllCopyBlocks emptied the list; the first two to register become the corners.
		if (!pads.contains(pos)) pads.add(pos);
		// Registration runs every tick, but the template is checked only on ticks divisible by 5.
		if (world.method_8510() % 5 != 0L) return;
		class_2338 up = pos.method_10084();
		class_2680 template = world.method_8320(up);
		if (!template.equals(be.lastTemplate)) {
			if (!template.method_26215()) {
				class_2561 blockName = class_2561.method_43471(template.method_26204().method_9539());
				sendActionBarMsg(world, ownerId, pos, class_2561.method_43469("copyblock.message.recognize_block", blockName));
			}
			if (template.method_27852(CopyBlockMod.DELETE_BLOCK)) {
				sendActionBarMsg(world, ownerId, pos, class_2561.method_43471("copyblock.message.cannot_copy_delete_block"));
			}
			// A locked pad's first change only unlocks it; since lastTemplate is updated anyway,
			// only the following change syncs.
			if (be.isLockedByUndo) {
				be.isLockedByUndo = false;
				sendActionBarMsg(world, ownerId, pos, class_2561.method_43471("copyblock.message.base_unlocked"));
			} else {
				// Syncs only for a non-empty template, with auto-sync on and at least two
				// registered pads.
				if (!template.method_26215() && CopyBlockMod.AUTO_SYNC_ENABLED && pads.size() >= 2) syncArea(world, pos, state, ownerId);
			}
			be.lastTemplate = template;
		} else {
			if (be.isLockedByUndo) return;
		}
	}

	public static void syncArea(class_1937 world, class_2338 pos, class_2680 state, UUID ownerId) {
		if (ownerId == null) return;
		class_2586 be = world.method_8321(pos);
		// A single locked pad blocks the whole sync for this owner.
		if (be instanceof CopyBlockEntity padBe && padBe.isLockedByUndo) {
			return;
		}
		class_2338 up = pos.method_10084();
		class_2680 template = world.method_8320(up);
		// The template's tag is captured once and written to every target.
		class_2487 templateBlockEntityNbt = captureBlockEntityNbt(world, up);
		Operation currentOp = new Operation(Operation.Type.COPY);
		List<class_2338> pads = getPads(world, ownerId);
		boolean changed = false;
		// Works on a snapshot; the shared list is emptied only after the writes.
		List<class_2338> currentPads = new ArrayList<>(pads);
		
		if (currentPads.size() >= 2) {
			// Pads beyond the first two do not widen the box, but they are still overwritten in
			// the pad loop below.
			class_2338 p1 = currentPads.get(0);
			class_2338 p2 = currentPads.get(1);
			int minX = Math.min(p1.method_10263(), p2.method_10263()), maxX = Math.max(p1.method_10263(), p2.method_10263());
			int minY = Math.min(p1.method_10264(), p2.method_10264()), maxY = Math.max(p1.method_10264(), p2.method_10264());
			int minZ = Math.min(p1.method_10260(), p2.method_10260()), maxZ = Math.max(p1.method_10260(), p2.method_10260());
			// An empty template or a COPY_BLOCK template aborts without a message.
			if (template.method_26215() || template.method_27852(CopyBlockMod.COPY_BLOCK)) return;
			if (template.method_27852(CopyBlockMod.DELETE_BLOCK)) {
				sendActionBarMsg(world, ownerId, pos, class_2561.method_43471("copyblock.message.cannot_copy_delete_block"));
				return;
			}
			long volume = CopyBlockMod.calculateInclusiveVolume(p1, p2);
			if (volume > CopyBlockMod.MAX_OPERATION_VOLUME) {
				sendActionBarMsg(world, ownerId, pos, class_2561.method_43469("copyblock.message.area_too_large", volume, CopyBlockMod.MAX_OPERATION_VOLUME));
				return;
			}
			// The two corner pads are excluded from the fill; every pad also clears the block above it
			long estimatedChanges = Math.max(0L, volume - 2L) + currentPads.size() * 2L;
			// With a volume of 6 and two pads the estimate is 4 + 4 = 8; the test is strict, so an
			// estimate equal to the limit passes.
			if (estimatedChanges > CopyBlockMod.MAX_OPERATION_CHANGES) {
				sendActionBarMsg(world, ownerId, pos, class_2561.method_43469("copyblock.message.operation_too_many_changes", estimatedChanges, CopyBlockMod.MAX_OPERATION_CHANGES));
				return;
			}
			for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
				class_2338 targetPos = new class_2338(x, y, z);
				if (targetPos.equals(p1) || targetPos.equals(p2)) continue;
				class_2680 old = world.method_8320(targetPos);
				// Skips pads, delete blocks and blocks already equal to the template, so no change
				// is recorded for them; each recorded change captures the old state and tag before
				// the write.
				if (!old.method_27852(CopyBlockMod.COPY_BLOCK) && !old.method_27852(CopyBlockMod.DELETE_BLOCK) && !old.equals(template)) {
					currentOp.addChange(targetPos, old, captureBlockEntityNbt(world, targetPos), template, templateBlockEntityNbt);
					applyBlockStateAndNbt(world, targetPos, template, templateBlockEntityNbt);
					changed = true;
				}
			}
		}
		
		if (changed || currentPads.size() >= 2) {
			// Every pad, corners included, takes the template and has its up set to air-default;
			// the pad change is recorded before its up change, which undo relies on.
			for (class_2338 padPos : currentPads) {
				currentOp.addChange(padPos, world.method_8320(padPos), captureBlockEntityNbt(world, padPos), template, templateBlockEntityNbt);
				applyBlockStateAndNbt(world, padPos, template, templateBlockEntityNbt);
				class_2338 padUpPos = padPos.method_10084();
				currentOp.addChange(padUpPos, world.method_8320(padUpPos), captureBlockEntityNbt(world, padUpPos), class_2246.field_10124.method_9564(), null);
				applyBlockStateAndNbt(world, padUpPos, class_2246.field_10124.method_9564(), null);
			}
			pads.clear();
			// History is newest-first and trimmed from the oldest end; a new sync invalidates
			// redo.
			getOperationHistory(world, ownerId).addFirst(currentOp);
			if (getOperationHistory(world, ownerId).size() > CopyBlockMod.MAX_HISTORY_SIZE) getOperationHistory(world, ownerId).removeLast();
			getRedoHistory(world, ownerId).clear();
			// Starts the undo window that undoLastSync checks.
			CopyBlockMod.setLastOperationTime(world, ownerId, world.method_8510());
			sendActionBarMsg(world, ownerId, pos, class_2561.method_43471("copyblock.message.sync_complete"));
		}
	}

	public static CopyBlockMod.UndoResult undoLastSync(class_1937 world, UUID ownerId) {
		if (ownerId == null) return CopyBlockMod.UndoResult.NO_HISTORY;
		Deque<Operation> history = getOperationHistory(world, ownerId);
		if (history.isEmpty()) return CopyBlockMod.UndoResult.NO_HISTORY;
		long lastOperationTime = CopyBlockMod.getLastOperationTime(world, ownerId);
		// The window runs from the last sync or redo: an operation at tick 500 with a 200-tick
		// timeout can be undone through tick 700.
		if (world.method_8510() > lastOperationTime + CopyBlockConfig.getUndoTimeoutTicks()) return CopyBlockMod.UndoResult.TIMEOUT;
		// Stamped before the type check, so even a NOT_MATCHED result starts tick's 40-tick pause.
		CopyBlockMod.setLastUndoTime(world, ownerId, world.method_8510());
		Operation op = history.removeFirst();
		if (op.type != Operation.Type.COPY) {
			history.addFirst(op);
			return CopyBlockMod.UndoResult.NOT_MATCHED;
		}
		List<class_2338> pads = getPads(world, ownerId);
		pads.clear();
		// Newest change first, so a position recorded twice ends with its earliest original.
		for (int i = op.changes.size() - 1; i >= 0; i--) {
			BlockChange change = op.changes.get(i);
			applyBlockStateAndNbt(world, change.pos, change.originalState, change.originalBlockEntityNbt);
			if (change.originalState.method_27852(CopyBlockMod.COPY_BLOCK)) {
				pads.add(0, change.pos);
				class_2586 be = world.method_8321(change.pos);
				if (be instanceof CopyBlockEntity padBe) {
					padBe.setOwnerUuid(ownerId);
					padBe.isLockedByUndo = true;
					// Read after the block above was restored, so tick sees no change and the lock
					// holds until the player alters the template.
					padBe.lastTemplate = world.method_8320(change.pos.method_10084());
				}
			} else if (change.originalState.method_27852(CopyBlockMod.DELETE_BLOCK)) {
				DeleteBlockEntity.registerRestoredPad(world, ownerId, change.pos);
			}
		}
		getRedoHistory(world, ownerId).addFirst(op);
		return CopyBlockMod.UndoResult.SUCCESS;
	}

	public static boolean redoLastOperation(class_1937 world, UUID ownerId) {
		if (ownerId == null) return false;
		Deque<Operation> redoQueue = getRedoHistory(world, ownerId);
		if (redoQueue.isEmpty()) return false;
		Operation op = redoQueue.removeFirst();
		if (op.type != Operation.Type.COPY) {
			redoQueue.addFirst(op);
			return false;
		}
		// Records the current states so the redo can be undone in turn; changes are replayed
		// forward, so a position written twice ends with its later result.
		Operation newOperation = new Operation(Operation.Type.COPY);
		List<class_2338> pads = getPads(world, ownerId);
		pads.clear();
		for (BlockChange change : op.changes) {
			class_2680 currentState = world.method_8320(change.pos);
			newOperation.addChange(change.pos, currentState, captureBlockEntityNbt(world, change.pos), change.resultState, change.resultBlockEntityNbt);
			applyBlockStateAndNbt(world, change.pos, change.resultState, change.resultBlockEntityNbt);
		}
		getOperationHistory(world, ownerId).addFirst(newOperation);
		if (getOperationHistory(world, ownerId).size() > CopyBlockMod.MAX_HISTORY_SIZE) getOperationHistory(world, ownerId).removeLast();
		CopyBlockMod.setLastOperationTime(world, ownerId, world.method_8510());
		return true;
	}

	/**
	 * Removes this position from its owner's list, or from every list when no owner is set, then
	 * drops empty lists and an empty world map.
	 */
	@Override
	public void method_11012() {
		if (this.field_11863 != null) {
			Map<UUID, List<class_2338>> perPlayerPads = WORLD_PADS.get(this.field_11863);
			if (perPlayerPads != null) {
				if (ownerUuid != null) {
					List<class_2338> ownedPads = perPlayerPads.get(ownerUuid);
					if (ownedPads != null) {
						ownedPads.remove(this.field_11867);
						if (ownedPads.isEmpty()) perPlayerPads.remove(ownerUuid);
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

	@Override
	protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
		super.method_11007(nbt, registries);
		if (ownerUuid != null) nbt.method_25927("Owner", ownerUuid);
		nbt.method_10556("LockedByUndo", isLockedByUndo);
	}

	/**
	 * A missing Owner key loads as null, which stops tick for this pad.
	 */
	@Override
	public void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
		super.method_11014(nbt, registries);
		ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
		isLockedByUndo = nbt.method_10577("LockedByUndo");
	}

	/**
	 * With an owner, only that player, if present in the world, gets the text; otherwise the
	 * player nearest to pos does.
	 */
	private static void sendActionBarMsg(class_1937 world, UUID ownerId, class_2338 pos, class_2561 text) {
		if (ownerId != null) {
			world.method_18456().stream().filter(p -> ownerId.equals(p.method_5667())).findFirst().ifPresent(p -> p.method_7353(text, true));
			return;
		}
		world.method_18456().stream().min((p1, p2) -> Double.compare(p1.method_24515().method_10262(pos), p2.method_24515().method_10262(pos))).ifPresent(p -> p.method_7353(text, true));
	}

	/**
	 * changes are kept in the order they were applied; undo walks them in reverse.
	 */
	public static class Operation {
		public enum Type { COPY, DELETE }
		public final Type type;
		public final List<BlockChange> changes = new ArrayList<>();
		public Operation(Type type) { this.type = type; }
		public void addChange(class_2338 pos, class_2680 originalState, class_2487 originalBlockEntityNbt, class_2680 resultState, class_2487 resultBlockEntityNbt) {
			this.changes.add(new BlockChange(pos, originalState, originalBlockEntityNbt, resultState, resultBlockEntityNbt));
		}
		/**
		 * Records an entry whose original and result are the same state, with no tags.
		 */
		public void addChange(class_2338 pos, class_2680 state) {
			addChange(pos, state, null, state, null);
		}
	}

	public static class BlockChange {
		public final class_2338 pos;
		public final class_2680 originalState;
		public final class_2487 originalBlockEntityNbt;
		public final class_2680 resultState;
		public final class_2487 resultBlockEntityNbt;

		/**
		 * Null tags stay null; otherwise the method_10553 results of the tags are stored, and the
		 * method_10062 result of pos.
		 */
		public BlockChange(class_2338 pos, class_2680 originalState, class_2487 originalBlockEntityNbt, class_2680 resultState, class_2487 resultBlockEntityNbt) {
			this.pos = pos.method_10062();
			this.originalState = originalState;
			this.originalBlockEntityNbt = originalBlockEntityNbt == null ? null : originalBlockEntityNbt.method_10553();
			this.resultState = resultState;
			this.resultBlockEntityNbt = resultBlockEntityNbt == null ? null : resultBlockEntityNbt.method_10553();
		}
	}
}
