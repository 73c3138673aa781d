/*
 * Sets up the mod's server-side behaviour and holds the per-world, per-player state used by the
 * copy and delete pads. onInitialize registers the two blocks with their items, block entity types
 * and creative tab, four client-to-server payloads, and an operator command for the undo timeout,
 * then wires world-unload and disconnect cleanup. Each payload receiver reads the sender's world
 * and UUID, returns early if the module is off for them, and hands the work to CopyBlockEntity
 * first and DeleteBlockEntity second. The state maps are nested world to UUID to value; helpers
 * create inner maps on demand and drop them when they become empty.
 */
package com.qualaza.copyblock;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.quiltmc.loader.api.ModContainer;
import org.quiltmc.qsl.base.api.entrypoint.ModInitializer;
import org.quiltmc.qsl.command.api.CommandRegistrationCallback;
import org.quiltmc.qsl.lifecycle.api.event.ServerWorldLoadEvents;
import org.quiltmc.qsl.networking.api.PayloadTypeRegistry;
import org.quiltmc.qsl.networking.api.server.ServerPlayConnectionEvents;
import org.quiltmc.qsl.networking.api.server.ServerPlayNetworking;

public class CopyBlockMod implements ModInitializer {
	public static final String MOD_ID = "copyblock";

	/**
	 * These four fields are assigned in onInitialize and stay null until it runs, so nothing may
	 * read them earlier.
	 */
	public static class_2248 COPY_BLOCK;
	public static class_2248 DELETE_BLOCK;
	public static class_2591<CopyBlockEntity> COPY_BLOCK_ENTITY;
	public static class_2591<DeleteBlockEntity> DELETE_BLOCK_ENTITY;

	// 控制是否启用自动同步功能
	public static boolean AUTO_SYNC_ENABLED = true;

	// 每个玩家都独立维护的变量在所有世界中集中管理
	public static final Map<class_1937, Map<UUID, Boolean>> WORLD_MODULE_ENABLED = new HashMap<>();
	/**
	 * The undo stack is per player and per world; getOperationHistory creates an empty deque on
	 * first access, so callers never see null.
	 */
	public static final Map<class_1937, Map<UUID, Deque<CopyBlockEntity.Operation>>> WORLD_OPERATION_HISTORY = new HashMap<>();
	/**
	 * The redo stack is kept separately from the undo stack and is created on demand by
	 * getRedoHistory.
	 */
	public static final Map<class_1937, Map<UUID, Deque<CopyBlockEntity.Operation>>> WORLD_REDO_HISTORY = new HashMap<>();
	/**
	 * Timestamps are absent until first set, and readers treat a missing entry as 0.
	 */
	public static final Map<class_1937, Map<UUID, Long>> LAST_UNDO_TIME = new HashMap<>();
	public static final Map<class_1937, Map<UUID, Long>> LAST_OPERATION_TIME = new HashMap<>();

	public static final int MAX_HISTORY_SIZE = 20;
	public static final long MAX_OPERATION_VOLUME = 32768L;
	// Maximum number of block changes in a single operation.
	public static final int MAX_OPERATION_CHANGES = 50_000;

	public void onInitialize(ModContainer mod) {
		// The config is loaded first so that the undo timeout read by the command and the
		// undo-timeout message reflects stored values.
		CopyBlockConfig.load();
		COPY_BLOCK = new CopyBlock(class_4970.class_2251.method_9637().method_9632(2.0f).method_22488());
		DELETE_BLOCK = new DeleteBlock(class_4970.class_2251.method_9637().method_9632(2.0f).method_22488());

		// The block is registered before its item and block entity type because both are built
		// from the COPY_BLOCK instance; the block and its item share the id copy_block in their
		// separate registries.
		class_2378.method_10230(class_7923.field_41175, class_2960.method_60655(MOD_ID, "copy_block"), COPY_BLOCK);
		class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MOD_ID, "copy_block"), new class_1747(COPY_BLOCK, new class_1792.class_1793()));

		COPY_BLOCK_ENTITY = class_2378.method_10230(class_7923.field_41181, class_2960.method_60655(MOD_ID, "copy_block_entity"), class_2591.class_2592.method_20528(CopyBlockEntity::new, COPY_BLOCK).method_11034(null));

		// The delete block follows the same order as the copy block: block, then item, then block
		// entity type.
		class_2378.method_10230(class_7923.field_41175, class_2960.method_60655(MOD_ID, "delete_block"), DELETE_BLOCK);
		class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MOD_ID, "delete_block"), new class_1747(DELETE_BLOCK, new class_1792.class_1793()));

		DELETE_BLOCK_ENTITY = class_2378.method_10230(class_7923.field_41181, class_2960.method_60655(MOD_ID, "delete_block_entity"), class_2591.class_2592.method_20528(DeleteBlockEntity::new, DELETE_BLOCK).method_11034(null));

		class_2960 groupId = class_2960.method_60655(MOD_ID, "main");
		// The creative group copyblock:main uses a copy block stack as its icon and lists the copy
		// block before the delete block.
		class_2378.method_10230(class_7923.field_44687, groupId, FabricItemGroup.builder()
				.method_47321(class_2561.method_43471("itemGroup." + MOD_ID))
				.method_47320(() -> new class_1799(COPY_BLOCK))
				.method_47317((context, entries) -> {
					entries.method_45421(COPY_BLOCK);
					entries.method_45421(DELETE_BLOCK);
				})
				.method_47324());

		// The payload types are registered before the receivers below; each payload record has no
		// fields, so the packet is only a signal.
		PayloadTypeRegistry.playC2S().register(ToggleModulePayload.ID, ToggleModulePayload.CODEC);
		PayloadTypeRegistry.playC2S().register(UndoPayload.ID, UndoPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(RedoPayload.ID, RedoPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ClearAllCopyBlocksPayload.ID, ClearAllCopyBlocksPayload.CODEC);
		registerCommands();

		// Unloading a world removes every map entry keyed by that world, so state does not outlive
		// the world object.
		ServerWorldLoadEvents.UNLOAD.register((server, world) -> clearWorldState(world));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// The disconnect handler may have no player attached, so it returns early instead of
			// reading a UUID from null.
			if (handler.field_14140 == null) return;
			// Clear the player's runtime state in every world, not only the current one.
			clearPlayerRuntimeStateInAllWorlds(handler.field_14140.method_5667());
		});

		ServerPlayNetworking.registerGlobalReceiver(ToggleModulePayload.ID, (server, player, handler, payload, responseSender) -> {
			// Each receiver runs its body through server.execute, so the shared HashMaps and the
			// world are touched from the server's own task queue.
			server.execute(() -> {
				class_1937 world = player.method_37908();
				UUID playerId = player.method_5667();
				boolean enabled = toggleModuleEnabled(world, playerId);
				// Only turning the module off clears the pad state, and only for the current
				// world; turning it on keeps whatever remains.
				if (!enabled) {
					clearPlayerPadState(world, playerId);
				}
				player.method_7353(class_2561.method_43471(
						enabled ? "copyblock.message.module_enabled" : "copyblock.message.module_disabled"),
						true);
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(UndoPayload.ID, (server, player, handler, payload, responseSender) -> {
			server.execute(() -> {
				class_1937 world = player.method_37908();
				UUID playerId = player.method_5667();
				if (!isModuleEnabled(world, playerId)) return;
				// Copy pads are tried first, and only NOT_MATCHED falls through to delete pads;
				// NO_HISTORY or TIMEOUT from the copy side is reported as is.
				UndoResult result = CopyBlockEntity.undoLastSync(world, playerId);
				if (result == UndoResult.NOT_MATCHED) {
					result = DeleteBlockEntity.undoLastSync(world, playerId);
				}
				// TIMEOUT gets its own message carrying the configured seconds; NO_HISTORY and
				// NOT_MATCHED both end up as the generic failure message.
				if (result == UndoResult.TIMEOUT) {
					player.method_7353(class_2561.method_43469(
							"copyblock.message.undo_timeout", CopyBlockConfig.getUndoTimeoutSeconds()), true);
				} else {
					player.method_7353(class_2561.method_43471(result == UndoResult.SUCCESS
							? "copyblock.message.undo_success" : "copyblock.message.undo_failure"), true);
				}
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(RedoPayload.ID, (server, player, handler, payload, responseSender) -> {
			server.execute(() -> {
				class_1937 world = player.method_37908();
				UUID playerId = player.method_5667();
				if (!isModuleEnabled(world, playerId)) return;
				// Because of short-circuit ||, the delete-side redo runs only when the copy-side
				// redo returns false.
				boolean success = CopyBlockEntity.redoLastOperation(world, playerId)
						|| DeleteBlockEntity.redoLastOperation(world, playerId);
				player.method_7353(class_2561.method_43471(success
						? "copyblock.message.redo_success" : "copyblock.message.redo_failure"), true);
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(ClearAllCopyBlocksPayload.ID, (server, player, handler, payload, responseSender) -> {
			server.execute(() -> {
				class_1937 world = player.method_37908();
				UUID playerId = player.method_5667();
				if (!isModuleEnabled(world, playerId)) return;
				// Both clears always run, so one request removes both kinds of pad, and the reply
				// reports their sum.
				int clearedCopyCount = CopyBlockEntity.clearAllCopyBlocks(world, playerId);
				int clearedDeleteCount = DeleteBlockEntity.clearAllDeleteBlocks(world, playerId);
				int clearedTotal = clearedCopyCount + clearedDeleteCount;
				// A zero total sends a separate formatted message instead of "cleared 0".
				if (clearedTotal == 0) {
					player.method_7353(class_2561.method_43471("copyblock.message.no_blocks_to_delete").method_27692(class_124.field_1061), true);
				} else {
					player.method_7353(class_2561.method_43469("copyblock.message.cleared_all_blocks", clearedTotal), true);
				}
			});
		});
	}

	private static void registerCommands() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			// This builds /copyblock undo_timeout, which prints the current value, and /copyblock
			// undo_timeout <seconds> with 1 to 3600 accepted; requires(... method_9259(2)) gates
			// the whole tree.
			dispatcher.register(class_2170.method_9247(MOD_ID)
					.requires(source -> source.method_9259(2))
					.then(class_2170.method_9247("undo_timeout")
							.executes(context -> {
								int current = CopyBlockConfig.getUndoTimeoutSeconds();
								context.getSource().method_9226(
										() -> class_2561.method_43469("copyblock.command.undo_timeout.current", current),
										false);
								return current;
							})
							.then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 3600))
									.executes(context -> {
										int input = IntegerArgumentType.getInteger(context, "seconds");
										// The value the setter returns is reported and returned as
										// the command result, not the raw input.
										int applied = CopyBlockConfig.setUndoTimeoutSeconds(input);
										context.getSource().method_9226(
												() -> class_2561.method_43469("copyblock.command.undo_timeout.updated", applied),
												true);
										return applied;
									}))));
		});
	}

	/**
	 * Inner maps are created even on read-only paths such as isModuleEnabled, so reads can add an
	 * empty map for a world.
	 */
	private static <T> Map<UUID, T> getPerPlayerMap(Map<class_1937, Map<UUID, T>> store, class_1937 world) {
		return store.computeIfAbsent(world, w -> new HashMap<>());
	}

	/**
	 * Removes the entry and then drops the world's inner map if it is empty, so no empty maps are
	 * left behind.
	 */
	private static <T> void removePerPlayerEntry(Map<class_1937, Map<UUID, T>> store, class_1937 world, UUID playerId) {
		Map<UUID, T> perPlayer = store.get(world);
		if (perPlayer == null) return;
		perPlayer.remove(playerId);
		if (perPlayer.isEmpty()) {
			store.remove(world);
		}
	}

	private static <T> void removePerPlayerEntryInAllWorlds(Map<class_1937, Map<UUID, T>> store, UUID playerId) {
		// Iterating a copy of the outer map lets store.remove run inside the loop without a
		// ConcurrentModificationException from the HashMap iterator.
		for (Map.Entry<class_1937, Map<UUID, T>> entry : new HashMap<>(store).entrySet()) {
			class_1937 world = entry.getKey();
			Map<UUID, T> perPlayer = entry.getValue();
			if (perPlayer == null) continue;

			perPlayer.remove(playerId);
			if (perPlayer.isEmpty()) {
				store.remove(world);
			}
		}
	}

	/**
	 * A null world or player counts as enabled, and so does a player with no stored entry.
	 */
	public static boolean isModuleEnabled(class_1937 world, UUID playerId) {
		if (world == null || playerId == null) return true;
		return getPerPlayerMap(WORLD_MODULE_ENABLED, world).getOrDefault(playerId, true);
	}

	public static boolean toggleModuleEnabled(class_1937 world, UUID playerId) {
		if (world == null || playerId == null) return true;
		Map<UUID, Boolean> perPlayer = getPerPlayerMap(WORLD_MODULE_ENABLED, world);
		// Only false is ever stored. With no entry, the default true flips to false and false is
		// stored; the next toggle flips false to true, removes the entry, and prunes the world map
		// if it is now empty.
		boolean enabled = !perPlayer.getOrDefault(playerId, true);
		if (enabled) {
			perPlayer.remove(playerId);
			if (perPlayer.isEmpty()) {
				WORLD_MODULE_ENABLED.remove(world);
			}
		} else {
			perPlayer.put(playerId, false);
		}
		return enabled;
	}

	private static void clearPlayerPadState(class_1937 world, UUID playerId) {
		CopyBlockEntity.clearPlayerState(world, playerId);
		DeleteBlockEntity.clearPlayerState(world, playerId);
	}

	/**
	 * Unlike the disconnect path, this also removes the module toggle, and it works on one world
	 * only.
	 */
	public static void clearPlayerState(class_1937 world, UUID playerId) {
		if (world == null || playerId == null) return;
		removePerPlayerEntry(WORLD_MODULE_ENABLED, world, playerId);
		removePerPlayerEntry(WORLD_OPERATION_HISTORY, world, playerId);
		removePerPlayerEntry(WORLD_REDO_HISTORY, world, playerId);
		removePerPlayerEntry(LAST_UNDO_TIME, world, playerId);
		removePerPlayerEntry(LAST_OPERATION_TIME, world, playerId);
		clearPlayerPadState(world, playerId);
	}

	public static void clearPlayerStateInAllWorlds(UUID playerId) {
		if (playerId == null) return;
		removePerPlayerEntryInAllWorlds(WORLD_MODULE_ENABLED, playerId);
		removePerPlayerEntryInAllWorlds(WORLD_OPERATION_HISTORY, playerId);
		removePerPlayerEntryInAllWorlds(WORLD_REDO_HISTORY, playerId);
		removePerPlayerEntryInAllWorlds(LAST_UNDO_TIME, playerId);
		removePerPlayerEntryInAllWorlds(LAST_OPERATION_TIME, playerId);
		CopyBlockEntity.clearPlayerStateInAllWorlds(playerId);
		DeleteBlockEntity.clearPlayerStateInAllWorlds(playerId);
	}

	/**
	 * Clears state that is valid only while a player is connected, in every world.
	 * The per-player module toggle is kept.
	 */
	public static void clearPlayerRuntimeStateInAllWorlds(UUID playerId) {
		// Same as clearPlayerStateInAllWorlds except that WORLD_MODULE_ENABLED is left alone, so
		// an off switch survives reconnecting.
		if (playerId == null) return;
		removePerPlayerEntryInAllWorlds(WORLD_OPERATION_HISTORY, playerId);
		removePerPlayerEntryInAllWorlds(WORLD_REDO_HISTORY, playerId);
		removePerPlayerEntryInAllWorlds(LAST_UNDO_TIME, playerId);
		removePerPlayerEntryInAllWorlds(LAST_OPERATION_TIME, playerId);
		CopyBlockEntity.clearPlayerStateInAllWorlds(playerId);
		DeleteBlockEntity.clearPlayerStateInAllWorlds(playerId);
	}

	/**
	 * Removes the whole world key from every map here, then asks both block entity classes to drop
	 * their own state for that world.
	 */
	private static void clearWorldState(class_1937 world) {
		WORLD_MODULE_ENABLED.remove(world);
		WORLD_OPERATION_HISTORY.remove(world);
		WORLD_REDO_HISTORY.remove(world);
		LAST_UNDO_TIME.remove(world);
		LAST_OPERATION_TIME.remove(world);
		CopyBlockEntity.clearWorldState(world);
		DeleteBlockEntity.clearWorldState(world);
	}

	// 撤销结果枚举，便于网络层给出明确提示
	public enum UndoResult {
		SUCCESS,
		NO_HISTORY,
		TIMEOUT,
		/**
		 * The undo receiver treats this value as the signal to retry with DeleteBlockEntity.
		 */
		NOT_MATCHED // 无匹配时继续尝试 delete 方块的 undo
	}

	// 每个世界的玩家都独立维护一套撤销操作历史
	public static Deque<CopyBlockEntity.Operation> getOperationHistory(class_1937 world, UUID playerId) {
		// Getting the deque also stores it, so a push on the returned deque changes the player's
		// history directly.
		return getPerPlayerMap(WORLD_OPERATION_HISTORY, world)
				.computeIfAbsent(playerId, id -> new ArrayDeque<>());
	}

	// 每个世界的玩家都独立维护一套重做操作历史
	public static Deque<CopyBlockEntity.Operation> getRedoHistory(class_1937 world, UUID playerId) {
		return getPerPlayerMap(WORLD_REDO_HISTORY, world)
				.computeIfAbsent(playerId, id -> new ArrayDeque<>());
	}

	// 每个世界都单独维护最后一次撤销时间戳
	public static long getLastUndoTime(class_1937 world, UUID playerId) {
		// Returns 0 when nothing has been recorded for the player in this world.
		return getPerPlayerMap(LAST_UNDO_TIME, world).getOrDefault(playerId, 0L);
	}

	public static void setLastUndoTime(class_1937 world, UUID playerId, long time) {
		getPerPlayerMap(LAST_UNDO_TIME, world).put(playerId, time);
	}

	public static long getLastOperationTime(class_1937 world, UUID playerId) {
		// Like getLastUndoTime, a missing entry reads as 0.
		return getPerPlayerMap(LAST_OPERATION_TIME, world).getOrDefault(playerId, 0L);
	}

	public static void setLastOperationTime(class_1937 world, UUID playerId, long time) {
		getPerPlayerMap(LAST_OPERATION_TIME, world).put(playerId, time);
	}

	public static long calculateInclusiveVolume(class_2338 firstPos, class_2338 secondPos) {
		// Coordinates are widened to long before subtracting, so a span near the int range cannot
		// overflow. The +1 makes the count inclusive, so equal corners give 1, and (0,0,0) to
		// (2,1,0) gives 3 × 2 × 1 = 6.
		long xLength = Math.abs((long) firstPos.method_10263() - (long) secondPos.method_10263()) + 1L;
		long yLength = Math.abs((long) firstPos.method_10264() - (long) secondPos.method_10264()) + 1L;
		long zLength = Math.abs((long) firstPos.method_10260() - (long) secondPos.method_10260()) + 1L;
		return safeMultiply(safeMultiply(xLength, yLength), zLength);
	}

	private static long safeMultiply(long left, long right) {
		// Every length passed here is at least 1, and the zero check also keeps the division below
		// from dividing by zero.
		if (left == 0L || right == 0L) return 0L;
		// If left × right would exceed Long.MAX_VALUE, the result is clamped to Long.MAX_VALUE
		// instead of wrapping around; this test holds for the non-negative operands used here.
		if (left > Long.MAX_VALUE / right) return Long.MAX_VALUE;
		return left * right;
	}

	@SuppressWarnings("deprecation")
	public record ToggleModulePayload() implements class_8710 {
		/**
		 * The id copyblock:toggle_module is what the registration and receiver above refer to; the
		 * codec is built from one shared empty instance.
		 */
		public static final class_8710.class_9154<ToggleModulePayload> ID = new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "toggle_module"));
		public static final class_9139<class_9129, ToggleModulePayload> CODEC = class_9139.method_56431(new ToggleModulePayload());
		/**
		 * Returns the same ID that was registered with the codec, which ties this payload instance
		 * to its receiver.
		 */
		public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
	}

	@SuppressWarnings("deprecation")
	public record UndoPayload() implements class_8710 {
		/**
		 * The undo signal uses the id copyblock:undo and, like the other payloads, carries no
		 * fields.
		 */
		public static final class_8710.class_9154<UndoPayload> ID = new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "undo"));
		public static final class_9139<class_9129, UndoPayload> CODEC = class_9139.method_56431(new UndoPayload());
		public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
	}

	@SuppressWarnings("deprecation")
	public record RedoPayload() implements class_8710 {
		/**
		 * The redo signal uses the id copyblock:redo and is decoded into one shared empty
		 * instance.
		 */
		public static final class_8710.class_9154<RedoPayload> ID = new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "redo"));
		public static final class_9139<class_9129, RedoPayload> CODEC = class_9139.method_56431(new RedoPayload());
		public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
	}

	@SuppressWarnings("deprecation")
	public record ClearAllCopyBlocksPayload() implements class_8710 {
		/**
		 * The id copyblock:clear_all_copy_blocks triggers clearing both copy and delete pads, not
		 * only copy pads.
		 */
		public static final class_8710.class_9154<ClearAllCopyBlocksPayload> ID = new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "clear_all_copy_blocks"));
		public static final class_9139<class_9129, ClearAllCopyBlocksPayload> CODEC = class_9139.method_56431(new ClearAllCopyBlocksPayload());
		public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
	}
}
