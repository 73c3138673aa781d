// Stand-in for Minecraft's BlockEntityType (class_2591).
package net.minecraft;

public final class class_2591<T extends class_2586> {
	public class_2591() {
	}
}
