// Stand-in for Minecraft's PacketByteBuf (class_2540): a byte buffer with var-ints and identifiers.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class class_2540 {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private byte[] bytes;
	private int readIndex;

	public class_2540 method_10804(int value) {
		while ((value & ~0x7F) != 0) {
			out.write(value & 0x7F | 0x80);
			value >>>= 7;
		}
		out.write(value);
		return this;
	}

	public int method_10816() {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			byte b = readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
			if (shift >= 28) {
				throw new IllegalStateException("VarInt too big");
			}
		}
	}

	/**
	 * No length limit is checked, whereas the game's string writer refuses text over its maximum
	 * length.
	 */
	public class_2540 method_10812(class_2960 id) {
		byte[] text = id.toString().getBytes(StandardCharsets.UTF_8);
		method_10804(text.length);
		out.write(text, 0, text.length);
		return this;
	}

	/**
	 * The identifier is not validated, whereas the game throws on an invalid one.
	 */
	public class_2960 method_10810() {
		byte[] text = new byte[method_10816()];
		for (int i = 0; i < text.length; i++) {
			text[i] = readByte();
		}
		return class_2960.method_60654(new String(text, StandardCharsets.UTF_8));
	}

	/** Bytes written and not yet read. */
	public int readableBytes() {
		return out.size() - readIndex;
	}

	private byte readByte() {
		if (bytes == null || bytes.length != out.size()) {
			bytes = out.toByteArray();
		}
		if (readIndex >= bytes.length) {
			throw new IndexOutOfBoundsException("Read past the end of the buffer");
		}
		return bytes[readIndex++];
	}
}
