// Stand-in for Minecraft's Formatting (class_124): the text colours the mod uses.
package net.minecraft;

public enum class_124 {
	field_1061("red");

	public final String colorName;

	class_124(String colorName) {
		this.colorName = colorName;
	}
}
