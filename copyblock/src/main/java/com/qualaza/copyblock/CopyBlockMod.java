/*
 * Entry point of the mod. It loads CopyBlockConfig, then registers two blocks, an item for each, a
 * block entity type for each, a creative tab, five client-to-server payloads with one
 * server-to-client payload, and an operator command for the undo timeout. It also keeps per-world,
 * per-player maps for the module on/off flag, the undo and redo deques and two timestamps, which
 * CopyBlockEntity and DeleteBlockEntity reach through the static getters and setters. The network
 * handlers turn undo, redo, toggle and clear requests into calls on those two classes.
 * World-unload and disconnect events prune the maps so entries do not outlive their world or
 * player.
 */
package com.qualaza.copyblock;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class CopyBlockMod implements ModInitializer {
	public static final String MOD_ID = "copyblock";

	public static class_2248 COPY_BLOCK;
	public static class_2248 DELETE_BLOCK;
	public static class_2591<CopyBlockEntity> COPY_BLOCK_ENTITY;
	public static class_2591<DeleteBlockEntity> DELETE_BLOCK_ENTITY;
	public static boolean AUTO_SYNC_ENABLED = true;

	public static final int MAX_HISTORY_SIZE = 20;

	/**
	 * Holds only players who switched the module off: a missing entry means enabled, and
	 * toggleModuleEnabled stores false or removes the key, never storing true.
	 */
	public static final Map<class_1937, Map<UUID, Boolean>> WORLD_MODULE_ENABLED = new HashMap<>();
	/**
	 * Undo deques keyed by world, then player UUID, created on first access by
	 * getOperationHistory. Every handler below moves onto the server thread through execute before
	 * touching these plain HashMaps.
	 */
	public static final Map<class_1937, Map<UUID, Deque<CopyBlockEntity.Operation>>> WORLD_OPERATION_HISTORY = new HashMap<>();
	public static final Map<class_1937, Map<UUID, Deque<CopyBlockEntity.Operation>>> WORLD_REDO_HISTORY = new HashMap<>();
	/**
	 * Timestamps default to 0L when absent, through getLastUndoTime and getLastOperationTime.
	 */
	public static final Map<class_1937, Map<UUID, Long>> LAST_UNDO_TIME = new HashMap<>();
	public static final Map<class_1937, Map<UUID, Long>> LAST_OPERATION_TIME = new HashMap<>();

	@Override
	public void onInitialize() {
		// Runs before any registration, so the command and the undo handler read a loaded timeout.
		CopyBlockConfig.load();

		class_2960 copyBlockId = class_2960.method_60655(MOD_ID, "copy_block");
		class_2960 deleteBlockId = class_2960.method_60655(MOD_ID, "delete_block");
		class_2960 copyBlockEntityId = class_2960.method_60655(MOD_ID, "copy_block_entity");
		class_2960 deleteBlockEntityId = class_2960.method_60655(MOD_ID, "delete_block_entity");

		// The settings carry a key built from copyBlockId, which is the same id used to register
		// the block and its item below; change them together.
		COPY_BLOCK = new CopyBlock(class_4970.class_2251.method_9637()
				.method_63500(class_5321.method_29179(class_7924.field_41254, copyBlockId))
				.method_9632(2.0f)
				.method_22488());

		DELETE_BLOCK = new DeleteBlock(class_4970.class_2251.method_9637()
				.method_63500(class_5321.method_29179(class_7924.field_41254, deleteBlockId))
				.method_9632(2.0f)
				.method_22488());

		// Order matters: COPY_BLOCK must be assigned before the item wrapping it and the block
		// entity builder below take it as an argument.
		class_2378.method_10230(class_7923.field_41175, copyBlockId, COPY_BLOCK);
		class_2378.method_10230(class_7923.field_41178, copyBlockId,
				new class_1747(COPY_BLOCK,
						new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, copyBlockId))));

		// The builder receives only COPY_BLOCK, so this block entity type is tied to that one
		// block.
		COPY_BLOCK_ENTITY = class_2378.method_10230(class_7923.field_41181, copyBlockEntityId,
				FabricBlockEntityTypeBuilder.create(CopyBlockEntity::new, COPY_BLOCK).build(null));

		class_2378.method_10230(class_7923.field_41175, deleteBlockId, DELETE_BLOCK);

		class_2378.method_10230(class_7923.field_41178, deleteBlockId,
				new class_1747(DELETE_BLOCK,
						new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, deleteBlockId))));

		DELETE_BLOCK_ENTITY = class_2378.method_10230(class_7923.field_41181, deleteBlockEntityId,
				FabricBlockEntityTypeBuilder.create(DeleteBlockEntity::new, DELETE_BLOCK).build(null));

		// The icon and entries lambdas read COPY_BLOCK and DELETE_BLOCK when the tab is built;
		// both are already assigned at this point.
		class_2378.method_10230(class_7923.field_44687, class_2960.method_60655(MOD_ID, "main"),
				FabricItemGroup.builder().method_47320(() -> new class_1799(COPY_BLOCK))
						.method_47321(class_2561.method_43471("itemGroup." + MOD_ID))
						.method_47317((context, entries) -> {
							entries.method_45421(COPY_BLOCK);
							entries.method_45421(DELETE_BLOCK);
						})
						.method_47324());

		// Fabric needs payload types registered before global receivers for them are added, so
		// this block comes before registerGlobalReceiver. BatchDeleteDataPayload is the only
		// server-to-client type.
		PayloadTypeRegistry.playC2S().register(ToggleModulePayload.ID, ToggleModulePayload.CODEC);
		PayloadTypeRegistry.playC2S().register(UndoPayload.ID, UndoPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(RedoPayload.ID, RedoPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ClearAllCopyBlocksPayload.ID, ClearAllCopyBlocksPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ApplyBatchDeletePayload.ID, ApplyBatchDeletePayload.CODEC);
		PayloadTypeRegistry.playS2C().register(BatchDeleteDataPayload.ID, BatchDeleteDataPayload.CODEC);

		registerCommands();
		// Drops every map entry keyed by the unloading world, in this class and in both entity
		// classes.
		ServerWorldEvents.UNLOAD.register((server, world) -> clearWorldState(world));
		// Clears runtime state only; the module-disabled flag survives a disconnect and is lost
		// only on world unload or through clearPlayerStateInAllWorlds.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			if (handler.field_14140 == null) {
				return;
			}
			clearPlayerRuntimeStateInAllWorlds(handler.field_14140.method_5667());
		});

		// Switching off also clears the player's state in both entity classes through
		// clearPlayerPadState. The undo and redo history in this class is left untouched.
		ServerPlayNetworking.registerGlobalReceiver(ToggleModulePayload.ID, (payload, context) -> context.server().execute(() -> {
			class_1937 world = context.player().method_51469();
			UUID playerId = context.player().method_5667();
			boolean enabled = toggleModuleEnabled(world, playerId);
			if (!enabled) {
				clearPlayerPadState(world, playerId);
			}
			context.player().method_7353(class_2561.method_43471(
					enabled ? "copyblock.message.module_enabled" : "copyblock.message.module_disabled"), true);
		}));

		// Does nothing while the module is off for this player.
		ServerPlayNetworking.registerGlobalReceiver(UndoPayload.ID, (payload, context) -> context.server().execute(() -> {
			class_1937 world = context.player().method_51469();
			UUID playerId = context.player().method_5667();
			if (!isModuleEnabled(world, playerId)) {
				return;
			}

			// Read before the undo calls, because a successful undo may empty the deque.
			boolean hadHistory = !getOperationHistory(world, playerId).isEmpty();
			// Short-circuit: DeleteBlockEntity is tried only when CopyBlockEntity reports no undo.
			boolean success = CopyBlockEntity.undoLastSync(world, playerId)
					|| DeleteBlockEntity.undoLastSync(world, playerId);

			// Chinese: 当当前未撤销成功且存在可撤销历史时，再按撤销超时阈值判断是否提示超时。
			// English: When undo cannot succeed and history exists, compare elapsed ticks against configurable timeout.
			long lastOperationTime = getLastOperationTime(world, playerId);
			// Example: lastOperationTime 1000 and a timeout of 600 ticks give isTimeout only once
			// method_75260 exceeds 1600. With no recorded time the base is 0.
			boolean isTimeout = world.method_75260() > (lastOperationTime + CopyBlockConfig.getUndoTimeoutTicks());
			// The timeout message needs all three conditions; any other failure falls through to
			// the generic undo_failure message.
			if (!success && hadHistory && isTimeout) {
				context.player().method_7353(class_2561.method_43469(
						"copyblock.message.undo_timeout",
						CopyBlockConfig.getUndoTimeoutSeconds()), true);
				return;
			}

			context.player().method_7353(class_2561.method_43471(
					success ? "copyblock.message.undo_success" : "copyblock.message.undo_failure"), true);
		}));

		// Same order as undo, copy first and then delete, but with no timeout check.
		ServerPlayNetworking.registerGlobalReceiver(RedoPayload.ID, (payload, context) -> context.server().execute(() -> {
			class_1937 world = context.player().method_51469();
			UUID playerId = context.player().method_5667();
			if (!isModuleEnabled(world, playerId)) {
				return;
			}

			boolean success = CopyBlockEntity.redoLastOperation(world, playerId)
					|| DeleteBlockEntity.redoLastOperation(world, playerId);
			context.player().method_7353(class_2561.method_43471(
					success ? "copyblock.message.redo_success" : "copyblock.message.redo_failure"), true);
		}));

		// Both clears always run, since the counts are computed separately and then summed.
		ServerPlayNetworking.registerGlobalReceiver(ClearAllCopyBlocksPayload.ID, (payload, context) -> context.server().execute(() -> {
			class_1937 world = context.player().method_51469();
			UUID playerId = context.player().method_5667();
			if (!isModuleEnabled(world, playerId)) {
				return;
			}

			int clearedCopyCount = CopyBlockEntity.clearAllCopyBlocks(world, playerId);
			int clearedDeleteCount = DeleteBlockEntity.clearAllDeleteBlocks(world, playerId);
			int clearedTotal = clearedCopyCount + clearedDeleteCount;
			// When nothing was cleared, a message styled with class_124.field_1061 is sent instead
			// of the count.
			if (clearedTotal == 0) {
				context.player().method_7353(class_2561.method_43471("copyblock.message.no_blocks_to_delete")
						.method_27692(class_124.field_1061), true);
				return;
			}

			context.player().method_7353(class_2561.method_43469(
					"copyblock.message.cleared_all_blocks", clearedTotal), true);
		}));
	}

	/**
	 * Builds /copyblock undo_timeout, which shows the current seconds, and /copyblock undo_timeout
	 * <seconds>, which sets them, behind the requires check. The argument parser rejects values
	 * outside 1 to 3600. Each branch returns the seconds as the command result.
	 */
	private static void registerCommands() {
		// Chinese: 注册配置命令树，当前提供 undo_timeout 的查询与修改入口。
		// English: Register command tree with undo_timeout query/update subcommands.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(class_2170.method_9247("copyblock")
						.requires(class_2170.method_71774(class_2170.field_31839))
						.then(class_2170.method_9247("undo_timeout")
								.executes(context -> {
									int current = CopyBlockConfig.getUndoTimeoutSeconds();
									context.getSource().method_9226(() ->
											class_2561.method_43469("copyblock.command.undo_timeout.current", current), false);
									return current;
								})
								.then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 3600))
										.executes(context -> {
											int input = IntegerArgumentType.getInteger(context, "seconds");
											// Reports and returns what setUndoTimeoutSeconds
											// returns, not the raw input. The update passes true
											// to method_9226 where the query passes false.
											int applied = CopyBlockConfig.setUndoTimeoutSeconds(input);
											context.getSource().method_9226(() ->
													class_2561.method_43469("copyblock.command.undo_timeout.updated", applied), true);
											return applied;
										})))));
	}

	/**
	 * Creates the inner map on demand, so even read-only getters leave an empty per-world map
	 * behind.
	 */
	private static <T> Map<UUID, T> getPerPlayerMap(Map<class_1937, Map<UUID, T>> store, class_1937 world) {
		return store.computeIfAbsent(world, w -> new HashMap<>());
	}

	/**
	 * Removes the player and drops the world key once its inner map is empty, so unloaded or empty
	 * worlds do not linger.
	 */
	private static <T> void removePerPlayerEntry(Map<class_1937, Map<UUID, T>> store, class_1937 world, UUID playerId) {
		Map<UUID, T> perPlayer = store.get(world);
		if (perPlayer == null) {
			return;
		}
		perPlayer.remove(playerId);
		if (perPlayer.isEmpty()) {
			store.remove(world);
		}
	}

	/**
	 * Iterates over a shallow copy, because store.remove inside a loop over store's own entry set
	 * would throw ConcurrentModificationException. perPlayer is still the live inner map.
	 */
	private static <T> void removePerPlayerEntryInAllWorlds(Map<class_1937, Map<UUID, T>> store, UUID playerId) {
		for (Map.Entry<class_1937, Map<UUID, T>> entry : new HashMap<>(store).entrySet()) {
			class_1937 world = entry.getKey();
			Map<UUID, T> perPlayer = entry.getValue();
			if (perPlayer == null) {
				continue;
			}
			perPlayer.remove(playerId);
			if (perPlayer.isEmpty()) {
				store.remove(world);
			}
		}
	}

	/**
	 * A null world or player counts as enabled, as does a player with no entry.
	 */
	public static boolean isModuleEnabled(class_1937 world, UUID playerId) {
		if (world == null || playerId == null) {
			return true;
		}
		return getPerPlayerMap(WORLD_MODULE_ENABLED, world).getOrDefault(playerId, true);
	}

	/**
	 * Example: a player with no entry reads true, so enabled becomes false and false is stored.
	 * The next call reads false, so enabled becomes true and the entry is removed, pruning the
	 * world map if it is now empty.
	 */
	public static boolean toggleModuleEnabled(class_1937 world, UUID playerId) {
		if (world == null || playerId == null) {
			return true;
		}

		Map<UUID, Boolean> perPlayer = getPerPlayerMap(WORLD_MODULE_ENABLED, world);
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
	 * Per-world reset that, unlike the disconnect path, also forgets the module flag.
	 */
	public static void clearPlayerState(class_1937 world, UUID playerId) {
		if (world == null || playerId == null) {
			return;
		}

		removePerPlayerEntry(WORLD_MODULE_ENABLED, world, playerId);
		removePerPlayerEntry(WORLD_OPERATION_HISTORY, world, playerId);
		removePerPlayerEntry(WORLD_REDO_HISTORY, world, playerId);
		removePerPlayerEntry(LAST_UNDO_TIME, world, playerId);
		removePerPlayerEntry(LAST_OPERATION_TIME, world, playerId);
		clearPlayerPadState(world, playerId);
	}

	/**
	 * Same as clearPlayerState but applied to every world key present in each map.
	 */
	public static void clearPlayerStateInAllWorlds(UUID playerId) {
		if (playerId == null) {
			return;
		}

		// Chinese: 回收玩家在所有世界中的历史和状态。
		// English: Purge a player's history and state across all worlds.
		removePerPlayerEntryInAllWorlds(WORLD_MODULE_ENABLED, playerId);
		removePerPlayerEntryInAllWorlds(WORLD_OPERATION_HISTORY, playerId);
		removePerPlayerEntryInAllWorlds(WORLD_REDO_HISTORY, playerId);
		removePerPlayerEntryInAllWorlds(LAST_UNDO_TIME, playerId);
		removePerPlayerEntryInAllWorlds(LAST_OPERATION_TIME, playerId);

		CopyBlockEntity.clearPlayerStateInAllWorlds(playerId);
		DeleteBlockEntity.clearPlayerStateInAllWorlds(playerId);
	}

	/**
	 * Same as clearPlayerStateInAllWorlds except WORLD_MODULE_ENABLED is kept, so an off switch
	 * outlives the connection.
	 */
	public static void clearPlayerRuntimeStateInAllWorlds(UUID playerId) {
		if (playerId == null) {
			return;
		}

		removePerPlayerEntryInAllWorlds(WORLD_OPERATION_HISTORY, playerId);
		removePerPlayerEntryInAllWorlds(WORLD_REDO_HISTORY, playerId);
		removePerPlayerEntryInAllWorlds(LAST_UNDO_TIME, playerId);
		removePerPlayerEntryInAllWorlds(LAST_OPERATION_TIME, playerId);

		CopyBlockEntity.clearPlayerStateInAllWorlds(playerId);
		DeleteBlockEntity.clearPlayerStateInAllWorlds(playerId);
	}

	/**
	 * Removes whole world keys, with no per-player iteration.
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

	/**
	 * Never returns null: an absent deque is created and stored, so callers may push into the
	 * returned deque directly.
	 */
	public static Deque<CopyBlockEntity.Operation> getOperationHistory(class_1937 world, UUID playerId) {
		return getPerPlayerMap(WORLD_OPERATION_HISTORY, world)
				.computeIfAbsent(playerId, id -> new ArrayDeque<>());
	}

	public static Deque<CopyBlockEntity.Operation> getRedoHistory(class_1937 world, UUID playerId) {
		return getPerPlayerMap(WORLD_REDO_HISTORY, world).computeIfAbsent(playerId, id -> new ArrayDeque<>());
	}

	/**
	 * 0L when the player has no recorded undo in this world.
	 */
	public static long getLastUndoTime(class_1937 world, UUID playerId) {
		return getPerPlayerMap(LAST_UNDO_TIME, world).getOrDefault(playerId, 0L);
	}

	public static void setLastUndoTime(class_1937 world, UUID playerId, long time) {
		getPerPlayerMap(LAST_UNDO_TIME, world).put(playerId, time);
	}

	public static long getLastOperationTime(class_1937 world, UUID playerId) {
		return getPerPlayerMap(LAST_OPERATION_TIME, world).getOrDefault(playerId, 0L);
	}

	public static void setLastOperationTime(class_1937 world, UUID playerId, long time) {
		getPerPlayerMap(LAST_OPERATION_TIME, world).put(playerId, time);
	}

	/**
	 * Carries no data; its arrival alone triggers the handler. The CODEC is built from one shared
	 * instance.
	 */
	public record ToggleModulePayload() implements class_8710 {
		public static final class_8710.class_9154<ToggleModulePayload> ID = new class_8710.class_9154<>(
				class_2960.method_60655(CopyBlockMod.MOD_ID, "toggle_module"));
		public static final class_9139<class_9129, ToggleModulePayload> CODEC = class_9139.method_56431(new ToggleModulePayload());

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}

	/**
	 * Empty payload; its arrival alone triggers an undo attempt.
	 */
	public record UndoPayload() implements class_8710 {
		public static final class_8710.class_9154<UndoPayload> ID = new class_8710.class_9154<>(
				class_2960.method_60655(CopyBlockMod.MOD_ID, "undo"));
		public static final class_9139<class_9129, UndoPayload> CODEC = class_9139.method_56431(new UndoPayload());

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}

	/**
	 * Empty payload; its arrival alone triggers a redo attempt.
	 */
	public record RedoPayload() implements class_8710 {
		public static final class_8710.class_9154<RedoPayload> ID = new class_8710.class_9154<>(
				class_2960.method_60655(CopyBlockMod.MOD_ID, "redo"));
		public static final class_9139<class_9129, RedoPayload> CODEC = class_9139.method_56431(new RedoPayload());

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}

	/**
	 * Empty payload; its arrival clears both kinds of block for the sender.
	 */
	public record ClearAllCopyBlocksPayload() implements class_8710 {
		public static final class_8710.class_9154<ClearAllCopyBlocksPayload> ID = new class_8710.class_9154<>(
				class_2960.method_60655(CopyBlockMod.MOD_ID, "clear_all_copy_blocks"));
		public static final class_9139<class_9129, ClearAllCopyBlocksPayload> CODEC =
				class_9139.method_56431(new ClearAllCopyBlocksPayload());

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}

	/**
	 * Server to client: the block types of a region with their counts, which the client shows in
	 * BatchDeleteScreen.
	 */
	public record BatchDeleteDataPayload(List<Entry> entries, int sizeX, int sizeY, int sizeZ, int totalBlocks)
			implements class_8710 {
		public static final class_8710.class_9154<BatchDeleteDataPayload> ID = new class_8710.class_9154<>(
				class_2960.method_60655(CopyBlockMod.MOD_ID, "batch_delete_data"));
		/**
		 * write and read must keep the same field order: entry count, then id and count for each
		 * entry, then sizeX, sizeY, sizeZ and totalBlocks.
		 */
		public static final class_9139<class_9129, BatchDeleteDataPayload> CODEC =
				class_9139.method_56438(BatchDeleteDataPayload::write, BatchDeleteDataPayload::read);

		public record Entry(class_2960 blockId, int count) {
		}

		private void write(class_9129 buf) {
			buf.method_10804(entries.size());
			for (Entry entry : entries) {
				buf.method_10812(entry.blockId());
				buf.method_10804(entry.count());
			}
			buf.method_10804(sizeX);
			buf.method_10804(sizeY);
			buf.method_10804(sizeZ);
			buf.method_10804(totalBlocks);
		}

		/**
		 * The constructor arguments are read in Java's left-to-right evaluation order, which
		 * matches the order write uses.
		 */
		private static BatchDeleteDataPayload read(class_9129 buf) {
			int size = buf.method_10816();
			List<Entry> entries = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				// The id is read before the count, as write emits them.
				entries.add(new Entry(buf.method_10810(), buf.method_10816()));
			}
			return new BatchDeleteDataPayload(entries, buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816());
		}

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}

	/**
	 * Client to server: the block ids chosen in BatchDeleteScreen, in click order.
	 */
	public record ApplyBatchDeletePayload(List<class_2960> blockIds) implements class_8710 {
		public static final class_8710.class_9154<ApplyBatchDeletePayload> ID = new class_8710.class_9154<>(
				class_2960.method_60655(CopyBlockMod.MOD_ID, "apply_batch_delete"));
		public static final class_9139<class_9129, ApplyBatchDeletePayload> CODEC =
				class_9139.method_56438(ApplyBatchDeletePayload::write, ApplyBatchDeletePayload::read);

		/**
		 * The size comes first so read knows how many ids follow; list order is kept on the wire.
		 */
		private void write(class_9129 buf) {
			buf.method_10804(blockIds.size());
			for (class_2960 blockId : blockIds) {
				buf.method_10812(blockId);
			}
		}

		/**
		 * Presizes the list with the received count, then reads exactly that many ids.
		 */
		private static ApplyBatchDeletePayload read(class_9129 buf) {
			int size = buf.method_10816();
			List<class_2960> blockIds = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				blockIds.add(buf.method_10810());
			}
			return new ApplyBatchDeletePayload(blockIds);
		}

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}
}
