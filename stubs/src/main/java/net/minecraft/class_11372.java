// Stand-in for Minecraft's WriteView (class_11372): where a block entity writes its data.
package net.minecraft;

public interface class_11372 {
	void method_71473(String key, int[] value);

	void method_71472(String key, boolean value);
}
