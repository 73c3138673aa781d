// Stand-in for Minecraft's DrawContext (class_332): no renderer, it records what is drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing is drawn: each call appends a line to drawn, and text positions, colors and scissor
 * bounds are not kept.
 */
public final class class_332 {
	public final List<String> drawn = new ArrayList<>();

	public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
		drawn.add("text " + text.getString());
	}

	public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
		drawn.add("text " + text);
		return x + textRenderer.method_1727(text);
	}

	public void method_25294(int x1, int y1, int x2, int y2, int color) {
		drawn.add(String.format("fill %d %d %d %d %08X", x1, y1, x2, y2, color));
	}

	public void method_51427(class_1799 stack, int x, int y) {
		drawn.add("item " + stack);
	}

	public void method_44379(int x1, int y1, int x2, int y2) {
		drawn.add("scissor on");
	}

	public void method_44380() {
		drawn.add("scissor off");
	}
}
