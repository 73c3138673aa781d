// Stand-in for Minecraft's GameOptions (class_315): the options with the full key list.
package net.minecraft;

public class class_315 {
	public final class_304[] field_1839;

	public class_315() {
		field_1839 = new class_304[] {
			new class_304("key.forward", class_3675.class_307.field_1668, 87, "key.categories.movement"),
			new class_304("key.jump", class_3675.class_307.field_1668, 32, "key.categories.movement"),
			new class_304("key.inventory", class_3675.class_307.field_1668, 69, "key.categories.inventory"),
			new class_304("key.chat", class_3675.class_307.field_1668, 84, "key.categories.multiplayer")
		};
		class_304.method_1426();
	}
}
