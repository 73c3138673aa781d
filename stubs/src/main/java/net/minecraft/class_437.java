// Stand-in for Minecraft's Screen (class_437): a title, a size, buttons as children, and input handlers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
	protected final class_2561 field_22785;
	public int field_22789;
	public int field_22790;
	protected class_327 field_22793;
	protected class_310 field_22787;
	private final List<class_4185> children = new ArrayList<>();

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	public final void method_25423(class_310 client, int width, int height) {
		this.field_22787 = client;
		this.field_22793 = new class_327();
		this.field_22789 = width;
		this.field_22790 = height;
		method_25426();
	}

	protected void method_25426() {
	}

	protected <T extends class_4185> T method_37063(T child) {
		children.add(child);
		return child;
	}

	protected void method_37067() {
		children.clear();
	}

	public List<class_4185> children() {
		return children;
	}

	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		children.forEach(child -> child.render(context));
	}

	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Unlike the game's screens, the child that takes the click is not made focused or
		// dragging.
		for (class_4185 child : new ArrayList<>(children)) {
			if (child.method_25402(mouseX, mouseY, button)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scrolling is never passed on, whereas the game hands it to the hovered child.
	 */
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		return false;
	}

	/** Closes this screen. */
	public void method_25419() {
		field_22787.method_1507(null);
	}

	public void method_25432() {
	}

	public boolean method_25421() {
		return true;
	}
}
