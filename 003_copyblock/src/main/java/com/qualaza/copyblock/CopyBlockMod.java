/*
 * Registers the copy and delete blocks, their items, block-entity types and a creative tab through
 * deferred registers, and keeps per-level, per-player undo/redo deques and timestamps in static
 * maps that the accessor methods hand to CopyBlockEntity and DeleteBlockEntity. Four empty
 * client-to-server packets are registered on one channel during common setup, and each handler
 * runs the matching toggle, undo, redo or clear-all routine on the main thread for the sending
 * player. Level unload, server stop and player logout remove the matching map entries. An
 * operator-only command reads or sets the undo timeout held by CopyBlockConfig.
 */
package com.qualaza.copyblock;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(CopyBlockMod.MOD_ID)
public class CopyBlockMod {
    public static final String MOD_ID = "copyblock";

    // Registries
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD_ID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    // Blocks
    public static final RegistryObject<Block> COPY_BLOCK = BLOCKS.register("copy_block",
            () -> new CopyBlock(BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    public static final RegistryObject<Block> DELETE_BLOCK = BLOCKS.register("delete_block",
            () -> new DeleteBlock(BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    // Items
    public static final RegistryObject<Item> COPY_BLOCK_ITEM = ITEMS.register("copy_block",
            () -> new BlockItem(COPY_BLOCK.get(), new Item.Properties()));

    /**
     * The supplier calls DELETE_BLOCK.get() lazily, when the item register fires, rather than at
     * class load, when the block does not yet exist.
     */
    public static final RegistryObject<Item> DELETE_BLOCK_ITEM = ITEMS.register("delete_block",
            () -> new BlockItem(DELETE_BLOCK.get(), new Item.Properties()));

    /**
     * build(null) passes no data-fixer type, and COPY_BLOCK is the only block listed as valid for
     * this entity type.
     */
    public static final RegistryObject<BlockEntityType<CopyBlockEntity>> COPY_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("copy_block_entity",
                    () -> BlockEntityType.Builder.of(CopyBlockEntity::new, COPY_BLOCK.get()).build(null));

    public static final RegistryObject<BlockEntityType<DeleteBlockEntity>> DELETE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("delete_block_entity",
                    () -> BlockEntityType.Builder.of(DeleteBlockEntity::new, DELETE_BLOCK.get()).build(null));

    // Creative Tab
    public static final RegistryObject<CreativeModeTab> COPYBLOCK_TAB = CREATIVE_TABS.register("copyblock",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.copyblock"))
                    .icon(() -> new ItemStack(COPY_BLOCK_ITEM.get()))
                    .displayItems((parameters, output) -> {
                        // The order of the accept calls is the order in which the two items appear
                        // in the tab.
                        output.accept(COPY_BLOCK_ITEM.get());
                        output.accept(DELETE_BLOCK_ITEM.get());
                    })
                    .build());

    // Global auto-sync flag (default enabled)
    public static boolean AUTO_SYNC_ENABLED = true;

    // Undo Operation History - Per world and per player, supports multiple undo steps
    public static final int MAX_HISTORY_SIZE = 20;  // Supports up to 20 undo steps
    /**
     * 32 * 32 * 32 = 32768, the volume of a cube 32 blocks on each side.
     */
    public static final int MAX_OPERATION_VOLUME = 32768;  // Max 32K blocks (32x32x32)
    /**
     * The outer key is the level and the inner key is the player UUID. Deques are created on
     * demand by getOperationHistory and removed on level unload, server stop or that player's
     * logout.
     */
    public static final Map<Level, Map<UUID, Deque<CopyBlockEntity.Operation>>> WORLD_OPERATION_HISTORY = new HashMap<>();
    /**
     * Has the same per-level, per-player layout as WORLD_OPERATION_HISTORY and is cleared by the
     * same three events.
     */
    public static final Map<Level, Map<UUID, Deque<CopyBlockEntity.Operation>>> WORLD_REDO_HISTORY = new HashMap<>();  // Redo history
    public static final Map<Level, Map<UUID, Long>> LAST_UNDO_TIME = new HashMap<>();   // Last undo time
    /**
     * Missing entries read as 0. handleUndo compares this value with System.currentTimeMillis(),
     * so stored times must be in milliseconds on that clock.
     */
    public static final Map<Level, Map<UUID, Long>> LAST_OPERATION_TIME = new HashMap<>();  // Record last copyblock/deleteblock operation time

    // Player module enable status - Default to enabled, keep mode open by default
    public static final Map<UUID, Boolean> PLAYER_MODULE_ENABLED = new HashMap<>();

    /**
     * Both sides accept only this exact version, so the channel handshake rejects a peer with a
     * different value.
     */
    private static final int PROTOCOL_VERSION = 1;
    public static final SimpleChannel NETWORK = ChannelBuilder.named(ResourceLocation.fromNamespaceAndPath(MOD_ID, "main"))
            .networkProtocolVersion(PROTOCOL_VERSION)
            .clientAcceptedVersions(Channel.VersionTest.exact(PROTOCOL_VERSION))
            .serverAcceptedVersions(Channel.VersionTest.exact(PROTOCOL_VERSION))
            .simpleChannel();

    /**
     * Message ids are handed out in registration order, 0 to 3. Both sides run the same
     * registerNetworkMessages, so the order must match on each side, and a new packet added at the
     * end keeps the existing ids.
     */
    private static int packetId = 0;

    /**
     * Forge passes the loading context. The registers are attached to the mod bus so their entries
     * are created during the registry events, while the command, level, server and player
     * listeners go on the global Forge bus.
     */
    public CopyBlockMod(FMLJavaModLoadingContext context) {
        // Load config at mod initialization for early access
        CopyBlockConfig.load();

        IEventBus modEventBus = context.getModEventBus();

        // Register registries
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        CREATIVE_TABS.register(modEventBus);

        // Register event listeners
        modEventBus.addListener(this::onCommonSetup);
        MinecraftForge.EVENT_BUS.addListener(CopyBlockMod::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(CopyBlockMod::onLevelUnload);
        MinecraftForge.EVENT_BUS.addListener(CopyBlockMod::onServerStopped);
        MinecraftForge.EVENT_BUS.addListener(CopyBlockMod::onPlayerLoggedOut);

        // Register client-only events
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // Runs only on a physical client; on a dedicated server the inner lambda is never
            // called, so CopyBlockClient is not loaded there.
            CopyBlockClient.init(modEventBus);
        });
    }

    /**
     * enqueueWork defers network registration to the main thread after the parallel setup phase,
     * instead of running it on a worker thread.
     */
    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // Register network messages
        event.enqueueWork(CopyBlockMod::registerNetworkMessages);
    }

    /**
     * Each message has an empty encoder and a decoder that builds a fresh instance, so the payload
     * is only the id. The acting player comes from the handler context.
     */
    private static void registerNetworkMessages() {
        NETWORK.messageBuilder(ToggleModulePacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ToggleModulePacket::encode)
                .decoder(ToggleModulePacket::decode)
                .consumerMainThread(ToggleModulePacket::handle)
                .add();

        NETWORK.messageBuilder(UndoPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(UndoPacket::encode)
                .decoder(UndoPacket::decode)
                .consumerMainThread(UndoPacket::handle)
                .add();

        NETWORK.messageBuilder(RedoPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RedoPacket::encode)
                .decoder(RedoPacket::decode)
                .consumerMainThread(RedoPacket::handle)
                .add();

        NETWORK.messageBuilder(ClearAllCopyBlocksPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClearAllCopyBlocksPacket::encode)
                .decoder(ClearAllCopyBlocksPacket::decode)
                .consumerMainThread(ClearAllCopyBlocksPacket::handle)
                .add();
    }

    /**
     * Clear worlds data when unload their level
     */
    private static void onLevelUnload(LevelEvent.Unload event) {
        // getLevel() returns a wider accessor type, and only Level instances are used as keys in
        // the maps, so anything else is skipped.
        if (event.getLevel() instanceof Level level) {
            // clear history operations
            WORLD_OPERATION_HISTORY.remove(level);
            WORLD_REDO_HISTORY.remove(level);
            LAST_UNDO_TIME.remove(level);
            LAST_OPERATION_TIME.remove(level);

            // clear block data
            CopyBlockEntity.clearLevelData(level);
            DeleteBlockEntity.clearLevelData(level);
        }
    }

    /**
     * Clear data when server stopped
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        // clear all history
        WORLD_OPERATION_HISTORY.clear();
        WORLD_REDO_HISTORY.clear();
        LAST_UNDO_TIME.clear();
        LAST_OPERATION_TIME.clear();
        // Module toggles are keyed by UUID alone, not by level, and are cleared only here. A
        // player who logs out and back in keeps the toggle until the server stops.
        PLAYER_MODULE_ENABLED.clear();

        // clear all blocks
        CopyBlockEntity.clearAllLevelData();
        DeleteBlockEntity.clearAllLevelData();
    }

    /**
     * Clear player data when player log out
     */
    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the UUID from every level's inner maps but leaves the emptied inner maps in
        // place; those go when the level unloads or the server stops.
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerUuid = player.getUUID();

            // clear player's history
            WORLD_OPERATION_HISTORY.values().forEach(worldHistory -> worldHistory.remove(playerUuid));
            WORLD_REDO_HISTORY.values().forEach(worldHistory -> worldHistory.remove(playerUuid));
            LAST_UNDO_TIME.values().forEach(worldTime -> worldTime.remove(playerUuid));
            LAST_OPERATION_TIME.values().forEach(worldTime -> worldTime.remove(playerUuid));
        }
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 limits the command to operators. With no argument, undo_timeout
        // reports the current value and returns it. With seconds in 1 to 3600, it reports and
        // returns the value that setUndoTimeoutSeconds gives back, not the raw argument. The
        // update is also logged to other operators (true); the query is not (false).
        event.getDispatcher().register(Commands.literal("copyblock")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("undo_timeout")
                        .executes(context -> {
                            int current = CopyBlockConfig.getUndoTimeoutSeconds();
                            context.getSource().sendSuccess(() ->
                                Component.translatable("copyblock.command.undo_timeout.current", current), false);
                            return current;
                        })
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                                .executes(context -> {
                                    int seconds = IntegerArgumentType.getInteger(context, "seconds");
                                    int newValue = CopyBlockConfig.setUndoTimeoutSeconds(seconds);
                                    context.getSource().sendSuccess(() ->
                                        Component.translatable("copyblock.command.undo_timeout.updated", newValue), true);
                                    return newValue;
                                })
                        )
                )
        );
    }

    /**
     * Handle module enable toggle
     */
    private static void handleToggleModule(ServerPlayer player) {
        // Missing entries read as enabled, so a player's first toggle stores false and shows the
        // disabled message.
        UUID playerUUID = player.getUUID();
        boolean currentState = isModuleEnabled(playerUUID);
        boolean newState = !currentState;

        setModuleEnabled(playerUUID, newState);

        // Send status notification to player
        player.displayClientMessage(
            Component.translatable(newState ? "copyblock.message.module_enabled" : "copyblock.message.module_disabled"),
            true);
    }

    /**
     * Handle undo operation
     */
    private static void handleUndo(ServerPlayer player) {
        UUID playerUUID = player.getUUID();

        // A disabled player gets no message; the request is dropped silently.
        if (!isModuleEnabled(playerUUID))
            return;

        Level level = player.level();
        // DeleteBlockEntity.undoLastSync is called only when the CopyBlockEntity call returns
        // false, because of the || short-circuit.
        boolean success = CopyBlockEntity.undoLastSync(level, playerUUID) || DeleteBlockEntity.undoLastSync(level, playerUUID);

        // Check if timeout occurred
        long lastOpTime = getLastOperationTime(level, playerUUID);
        long currentTime = System.currentTimeMillis();
        long timeout = (long) CopyBlockConfig.getUndoTimeoutSeconds() * 1000L;
        // A stored time of 0 means no operation was recorded, which never counts as a timeout.
        // Example: a 30 s timeout gives 30000 ms, so an operation at 1000000 is timed out once
        // currentTime passes 1030000.
        boolean isTimeout = lastOpTime > 0 && currentTime > lastOpTime + timeout;

        // The timeout message replaces the generic failure only when the undo failed; a successful
        // undo reports success even after the timeout.
        if (!success && isTimeout) {
            player.displayClientMessage(
                Component.translatable("copyblock.message.undo_timeout", CopyBlockConfig.getUndoTimeoutSeconds()),
                true
            );
        } else {
            player.displayClientMessage(
                Component.translatable(success ? "copyblock.message.undo_success" : "copyblock.message.undo_failure"),
                true
            );
        }
    }

    /**
     * Handle redo operation
     */
    private static void handleRedo(ServerPlayer player) {
        UUID playerUUID = player.getUUID();

        if (!isModuleEnabled(playerUUID))
            return;

        Level level = player.level();
        // The same short-circuit as undo applies. Redo has no timeout check.
        boolean success = CopyBlockEntity.redoLastOperation(level, playerUUID) || DeleteBlockEntity.redoLastOperation(level, playerUUID);

        player.displayClientMessage(
            Component.translatable(success ? "copyblock.message.redo_success" : "copyblock.message.redo_failure"),
            true
        );
    }

    /**
     * Handle clear all blocks operation
     */
    private static void handleClearAllCopyBlocks(ServerPlayer player) {
        UUID playerUUID = player.getUUID();

        if (!isModuleEnabled(playerUUID))
            return;

        Level level = player.level();
        int copyBlockCount = CopyBlockEntity.clearAllCopyBlocks(level, playerUUID);
        int deleteBlockCount = DeleteBlockEntity.clearAllDeleteBlocks(level, playerUUID);
        // Both clears always run, because neither result gates the other. Their counts are summed,
        // and a total of 0 shows a red message instead of the count.
        int totalBlocks = copyBlockCount + deleteBlockCount;

        if (totalBlocks == 0) {
            player.displayClientMessage(
                Component.translatable("copyblock.message.no_blocks_to_delete")
                    .withStyle(ChatFormatting.RED),
                true
            );
        } else {
            player.displayClientMessage(
                Component.translatable("copyblock.message.cleared_all_blocks", totalBlocks),
                true
            );
        }
    }

    /**
     * Creates the inner map on first access, so even read-only getters such as getLastUndoTime add
     * an empty entry for the level.
     */
    private static <T> Map<UUID, T> getPerPlayerMap(Map<Level, Map<UUID, T>> store, Level level) {
        return store.computeIfAbsent(level, k -> new HashMap<>());
    }

    /**
     * Returns the live deque stored in the map, so callers' pushes and pops change the history
     * directly. A first-time player gets a new empty deque that stays stored.
     */
    public static Deque<CopyBlockEntity.Operation> getOperationHistory(Level level, UUID playerUUID) {
        return getPerPlayerMap(WORLD_OPERATION_HISTORY, level)
                .computeIfAbsent(playerUUID, k -> new ArrayDeque<>());
    }

    public static Deque<CopyBlockEntity.Operation> getRedoHistory(Level level, UUID playerUUID) {
        return getPerPlayerMap(WORLD_REDO_HISTORY, level)
                .computeIfAbsent(playerUUID, k -> new ArrayDeque<>());
    }

    public static long getLastUndoTime(Level level, UUID playerUUID) {
        return getPerPlayerMap(LAST_UNDO_TIME, level).getOrDefault(playerUUID, 0L);
    }

    public static void setLastUndoTime(Level level, UUID playerUUID, long time) {
        getPerPlayerMap(LAST_UNDO_TIME, level).put(playerUUID, time);
    }

    /**
     * Get player's last operation time
     */
    public static long getLastOperationTime(Level level, UUID playerUUID) {
        // Returns 0 when nothing was stored, which handleUndo treats as "no recorded operation"
        // when deciding on the timeout message.
        return getPerPlayerMap(LAST_OPERATION_TIME, level).getOrDefault(playerUUID, 0L);
    }

    /**
     * Set player's last operation time
     */
    public static void setLastOperationTime(Level level, UUID playerUUID, long time) {
        getPerPlayerMap(LAST_OPERATION_TIME, level).put(playerUUID, time);
    }

    /**
     * A null UUID and a player with no entry both count as enabled. Because setModuleEnabled
     * ignores null, a null UUID can never be switched off.
     */
    public static boolean isModuleEnabled(UUID playerUUID) {
        if (playerUUID == null) return true;
        return PLAYER_MODULE_ENABLED.getOrDefault(playerUUID, true);
    }

    public static void setModuleEnabled(UUID playerUUID, boolean enabled) {
        if (playerUUID == null) return;
        PLAYER_MODULE_ENABLED.put(playerUUID, enabled);
    }

    /** Client -> Server: toggle module state */
    public static class ToggleModulePacket {
        /**
         * Writes nothing; the message id alone identifies the request.
         */
        public static void encode(ToggleModulePacket m, FriendlyByteBuf buf) {}
        public static ToggleModulePacket decode(FriendlyByteBuf buf) { return new ToggleModulePacket(); }
        /**
         * When the context has no sending player, nothing runs, but the packet is still marked
         * handled.
         */
        public static void handle(ToggleModulePacket m, CustomPayloadEvent.Context ctx) {
            ServerPlayer sp = ctx.getSender();
            if (sp != null) {
                handleToggleModule(sp);
            }
            ctx.setPacketHandled(true);
        }
    }

    /** Client -> Server: undo last operation */
    public static class UndoPacket {
        public static void encode(UndoPacket m, FriendlyByteBuf buf) {}
        public static UndoPacket decode(FriendlyByteBuf buf) { return new UndoPacket(); }
        public static void handle(UndoPacket m, CustomPayloadEvent.Context ctx) {
            ServerPlayer sp = ctx.getSender();
            if (sp != null) {
                handleUndo(sp);
            }
            ctx.setPacketHandled(true);
        }
    }

    /** Client -> Server: redo last undone operation */
    public static class RedoPacket {
        public static void encode(RedoPacket m, FriendlyByteBuf buf) {}
        public static RedoPacket decode(FriendlyByteBuf buf) { return new RedoPacket(); }
        public static void handle(RedoPacket m, CustomPayloadEvent.Context ctx) {
            ServerPlayer sp = ctx.getSender();
            if (sp != null) {
                handleRedo(sp);
            }
            ctx.setPacketHandled(true);
        }
    }

    /** Client -> Server: clear all CopyBlocks */
    public static class ClearAllCopyBlocksPacket {
        public static void encode(ClearAllCopyBlocksPacket m, FriendlyByteBuf buf) {}
        public static ClearAllCopyBlocksPacket decode(FriendlyByteBuf buf) { return new ClearAllCopyBlocksPacket(); }
        /**
         * Passes the sender's current level and UUID to both clear routines through
         * handleClearAllCopyBlocks.
         */
        public static void handle(ClearAllCopyBlocksPacket m, CustomPayloadEvent.Context ctx) {
            ServerPlayer sp = ctx.getSender();
            if (sp != null) {
                handleClearAllCopyBlocks(sp);
            }
            ctx.setPacketHandled(true);
        }
    }

}
