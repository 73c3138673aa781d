// Stand-in for Minecraft's NbtWriteView (class_11362): a write view into a compound.
package net.minecraft;

public final class class_11362 implements class_11372 {
	private final class_2487 nbt = new class_2487();

	public class_2487 method_71475() {
		return nbt;
	}

	@Override
	public void method_71473(String key, int[] value) {
		nbt.method_10566(key, new class_2495(value.clone()));
	}

	@Override
	public void method_71472(String key, boolean value) {
		nbt.method_10566(key, new class_2481((byte) (value ? 1 : 0)));
	}
}
