// Stand-in for Minecraft's NbtReadView (class_11352): a read view over a compound.
package net.minecraft;

import java.util.Optional;

public final class class_11352 implements class_11368 {
	private final class_2487 nbt;

	private class_11352(class_2487 nbt) {
		this.nbt = nbt;
	}

	/**
	 * The reporter and registries are ignored and only the compound is kept.
	 */
	public static class_11368 method_71417(class_8942 reporter, class_5455 registries, class_2487 nbt) {
		return new class_11352(nbt);
	}

	@Override
	public Optional<int[]> method_71442(String key) {
		return nbt.method_10580(key) instanceof class_2495 array ? Optional.of(array.value().clone()) : Optional.empty();
	}

	@Override
	public boolean method_71433(String key, boolean fallback) {
		return nbt.method_10580(key) instanceof class_2481 value ? value.value() != 0 : fallback;
	}
}
