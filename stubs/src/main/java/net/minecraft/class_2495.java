// Stand-in for Minecraft's NbtIntArray (class_2495).
package net.minecraft;

public record class_2495(int[] value) implements class_2520 {
	@Override
	public class_2520 method_10707() {
		return new class_2495(value.clone());
	}
}
