// Stand-in for Minecraft's Uuids (class_4844): a UUID as four ints and back.
package net.minecraft;

import java.util.UUID;

public final class class_4844 {
	private class_4844() {
	}

	public static int[] method_26275(UUID uuid) {
		long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
		return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
	}

	public static UUID method_26276(int[] ints) {
		// The game's version does not check the length first.
		if (ints.length != 4) {
			throw new IllegalArgumentException("A UUID needs 4 ints, got " + ints.length);
		}
		return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
	}
}
