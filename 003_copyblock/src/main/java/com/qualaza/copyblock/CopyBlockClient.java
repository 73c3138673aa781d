/*
 * Registers four client key bindings and, at the end of each client tick, turns every pending
 * press of each one into a packet sent to the server. init must be given the mod event bus,
 * because key registration arrives there while ticks arrive on the global Forge bus. The four
 * static fields are written once during registration and read on every tick. The null checks cover
 * any tick that runs before registration has filled them.
 */
package com.qualaza.copyblock;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class CopyBlockClient {
    private static KeyMapping toggleModuleKey;
    private static KeyMapping undoKey;
    private static KeyMapping redoKey;
    private static KeyMapping clearAllCopyBlocksKey;

    private CopyBlockClient() {
    }

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(CopyBlockClient::onRegisterKeyMappings);
        MinecraftForge.EVENT_BUS.addListener(CopyBlockClient::onClientTick);
    }

    /**
     * Stores each mapping in its field before registering it, so onClientTick polls the same
     * instances the game tracks. The default keys are J, U, R and K, all under one category.
     */
    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        toggleModuleKey = new KeyMapping(
            "copyblock.key.toggle_module",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "copyblock.key.category"
        );

        undoKey = new KeyMapping(
            "copyblock.key.undo",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_U,
            "copyblock.key.category"
        );

        redoKey = new KeyMapping(
            "copyblock.key.redo",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "copyblock.key.category"
        );

        clearAllCopyBlocksKey = new KeyMapping(
            "copyblock.key.clear_all_copy_blocks",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "copyblock.key.category"
        );

        event.register(toggleModuleKey);
        event.register(undoKey);
        event.register(redoKey);
        event.register(clearAllCopyBlocksKey);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases, so handling only END sends each press
        // once rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Each loop drains every click queued since the last tick. For example, three quick
        // presses of J send three toggle packets in one tick.
        while (toggleModuleKey != null && toggleModuleKey.consumeClick()) {
            CopyBlockMod.NETWORK.send(new CopyBlockMod.ToggleModulePacket(), PacketDistributor.SERVER.noArg());
        }

        while (undoKey != null && undoKey.consumeClick()) {
            CopyBlockMod.NETWORK.send(new CopyBlockMod.UndoPacket(), PacketDistributor.SERVER.noArg());
        }

        while (redoKey != null && redoKey.consumeClick()) {
            CopyBlockMod.NETWORK.send(new CopyBlockMod.RedoPacket(), PacketDistributor.SERVER.noArg());
        }

        while (clearAllCopyBlocksKey != null && clearAllCopyBlocksKey.consumeClick()) {
            CopyBlockMod.NETWORK.send(new CopyBlockMod.ClearAllCopyBlocksPacket(), PacketDistributor.SERVER.noArg());
        }
    }
}
