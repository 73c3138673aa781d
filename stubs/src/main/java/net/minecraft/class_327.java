// Stand-in for Minecraft's TextRenderer (class_327): every character 6 px wide.
package net.minecraft;

public final class class_327 {
	public int method_1727(String text) {
		return text.length() * 6;
	}

	public String method_27523(String text, int width) {
		return text.length() * 6 <= width ? text : text.substring(0, Math.max(0, width / 6));
	}
}
