// Stand-in for Minecraft's NbtLong (class_2503).
package net.minecraft;

public record class_2503(long value) implements class_2520 {
	/**
	 * Always a new object, whereas the game reuses cached instances for small values.
	 */
	public static class_2503 method_23251(long value) {
		return new class_2503(value);
	}

	public long method_10699() {
		return value;
	}

	@Override
	public class_2520 method_10707() {
		return this;
	}
}
