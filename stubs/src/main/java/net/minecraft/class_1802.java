// Stand-in for Minecraft's Items (class_1802).
package net.minecraft;

public final class class_1802 {
	/** The air item, registered by class_2246 together with the air block. */
	public static final class_1792 field_8162 = class_2246.field_10124 == null ? null
			: class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "air"));

	private class_1802() {
	}
}
