// Stand-in for Minecraft's BlockPos (class_2338): an immutable block position.
package net.minecraft;

public record class_2338(int x, int y, int z) {
	public int method_10263() {
		return x;
	}

	public int method_10264() {
		return y;
	}

	public int method_10260() {
		return z;
	}

	public class_2338 method_10084() {
		return new class_2338(x, y + 1, z);
	}

	public class_2338 method_10074() {
		return new class_2338(x, y - 1, z);
	}

	/** Squared distance between the two positions. */
	public double method_10262(class_2338 other) {
		double dx = x - other.x, dy = y - other.y, dz = z - other.z;
		return dx * dx + dy * dy + dz * dz;
	}

	/** Packs the position into a long: 26 bits of x, 26 of z, 12 of y, as the game does. */
	public long method_10063() {
		return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
	}

	public static class_2338 method_10092(long packed) {
		return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
	}

	@Override
	public String toString() {
		return x + " " + y + " " + z;
	}
}
