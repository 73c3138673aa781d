// Stand-in for Minecraft's Blocks (class_2246): air and a few plain blocks to copy, registered with their items.
package net.minecraft;

/**
 * Only these five blocks are registered in this stub, while the game's Blocks class registers
 * every vanilla block.
 */
public final class class_2246 {
	public static final class_2248 field_10124 = register("air");
	public static final class_2248 field_10340 = register("stone");
	public static final class_2248 field_10566 = register("dirt");
	public static final class_2248 field_10033 = register("glass");
	public static final class_2248 field_10161 = register("oak_planks");

	private class_2246() {
	}

	private static class_2248 register(String name) {
		class_2960 id = class_2960.method_60655("minecraft", name);
		class_2248 block = class_2378.method_10230(class_7923.field_41175, id,
				new class_2248(class_4970.class_2251.method_9637().method_63500(class_5321.method_29179(class_7924.field_41254, id))));
		class_2378.method_10230(class_7923.field_41178, id, name.equals("air") ? new class_1792(new class_1792.class_1793())
				: new class_1747(block, new class_1792.class_1793()));
		return block;
	}
}
