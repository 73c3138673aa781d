// Stand-in for Minecraft's DynamicRegistryManager (class_5455): the registries a world hands to saving code.
package net.minecraft;

public final class class_5455 {
	public static final class_5455 INSTANCE = new class_5455();

	private class_5455() {
	}
}
