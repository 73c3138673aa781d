// Stand-in for Fabric API's ClientPlayNetworking: sending to the server, and receivers of server payloads.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
	private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
	/** The player this client plays as on the server, or null while not in a game. */
	private static class_3222 connection;

	private ClientPlayNetworking() {
	}

	public static void setConnection(class_3222 player) {
		connection = player;
	}

	public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.id(), handler) == null;
	}

	public static void send(class_8710 payload) {
		if (connection == null) {
			throw new IllegalStateException("Cannot send packets when not in game");
		}
		ServerPlayNetworking.receive(connection, PayloadTypeRegistry.transferC2S(payload));
	}

	/** A payload that arrived from the server, handed to its receiver on the client. */
	@SuppressWarnings("unchecked")
	public static <T extends class_8710> void receive(T payload) {
		PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479().id());
		if (handler != null) {
			handler.receive(payload, new Context(class_310.method_1551()));
		}
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends class_8710> {
		void receive(T payload, Context context);
	}

	public record Context(class_310 client) {
	}
}
