/*
 * Registers four key bindings in the copyblock category and, at the end of each client tick, turns
 * their presses into request payloads sent to the server. It also opens a BatchDeleteScreen
 * whenever the server sends batch-delete data. The bindings live in static fields assigned once in
 * onInitializeClient and read by the tick lambda, so the tick handler depends on that
 * initialization having run first.
 */
package com.qualaza.copyblock;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import org.lwjgl.glfw.GLFW;

public class CopyBlockClient implements ClientModInitializer {
    /**
     * Static so the tick lambda registered below can read them; each holds the binding object
     * returned by the registry call.
     */
    private static class_304 toggleModuleKey;
    private static class_304 undoKey;
    private static class_304 redoKey;
    private static class_304 clearAllCopyBlocksKey;

    @Override
    public void onInitializeClient() {
        // 注册按键绑定（默认按键为 J、U、R、K，用户可以在控制设置中修改）
        toggleModuleKey = CopyBlockKeyBindingRegistry.registerKeyBinding(new class_304(
            "copyblock.key.toggle_module",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_J,
            "copyblock.key.category"
        ));
        undoKey = CopyBlockKeyBindingRegistry.registerKeyBinding(new class_304(
            "copyblock.key.undo",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_U,
            "copyblock.key.category"
        ));
        redoKey = CopyBlockKeyBindingRegistry.registerKeyBinding(new class_304(
            "copyblock.key.redo",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_R,
            "copyblock.key.category"
        ));
        clearAllCopyBlocksKey = CopyBlockKeyBindingRegistry.registerKeyBinding(new class_304(
            "copyblock.key.clear_all_copy_blocks",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_K,
            "copyblock.key.category"
        ));

        // 注册客户端tick事件来处理按键
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // 只在有玩家且已连接服务器时处理按键
            if (client.field_1724 == null || client.method_1562() == null) {
                // Returning before the loops means no payload is sent and method_1436 is not
                // called on any binding during this tick.
                return;
            }

            // 检查按键是否被按下
            while (toggleModuleKey.method_1436()) {
                // 发送切换模块数据包到服务器
                ClientPlayNetworking.send(new CopyBlockMod.ToggleModulePayload());
            }

            // Each loop repeats until method_1436 returns false, so if it reports several presses
            // in one tick, that many payloads are sent.
            while (undoKey.method_1436()) {
                ClientPlayNetworking.send(new CopyBlockMod.UndoPayload());
            }

            while (redoKey.method_1436()) {
                ClientPlayNetworking.send(new CopyBlockMod.RedoPayload());
            }

            while (clearAllCopyBlocksKey.method_1436()) {
                ClientPlayNetworking.send(new CopyBlockMod.ClearAllCopyBlocksPayload());
            }
        });

        // The received payload is passed straight into a new BatchDeleteScreen, which is shown
        // through the client taken from the networking context.
        ClientPlayNetworking.registerGlobalReceiver(CopyBlockMod.BatchDeleteDataPayload.ID,
            (payload, context) -> context.client().method_1507(new BatchDeleteScreen(payload)));
    }
}
