// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
	private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>();
	private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>();
	private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new HashMap<>();

	public static PayloadTypeRegistry<class_9129> playC2S() {
		return PLAY_C2S;
	}

	public static PayloadTypeRegistry<class_9129> playS2C() {
		return PLAY_S2C;
	}

	/**
	 * Returns nothing here, whereas Fabric API's register returns the payload type paired with its
	 * codec.
	 */
	public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
		if (codecs.putIfAbsent(id, codec) != null) {
			throw new IllegalArgumentException("Packet type " + id.id() + " is already registered");
		}
	}

	/** Sends a payload over the wire: encoded with its registered codec into a buffer, then decoded from it. */
	@SuppressWarnings("unchecked")
	static <T extends class_8710> T transfer(PayloadTypeRegistry<class_9129> registry, T payload) {
		class_9139<class_9129, T> codec = (class_9139<class_9129, T>) registry.codecs.get(payload.method_56479());
		if (codec == null) {
			throw new IllegalArgumentException("Payload type " + payload.method_56479().id() + " is not registered in this direction");
		}
		class_9129 buf = new class_9129();
		codec.encode(buf, payload);
		T decoded = codec.decode(buf);
		if (buf.readableBytes() != 0) {
			throw new IllegalStateException(buf.readableBytes() + " bytes left after reading " + payload.method_56479().id());
		}
		return decoded;
	}

	public static <T extends class_8710> T transferC2S(T payload) {
		return transfer(PLAY_C2S, payload);
	}

	public static <T extends class_8710> T transferS2C(T payload) {
		return transfer(PLAY_S2C, payload);
	}
}
