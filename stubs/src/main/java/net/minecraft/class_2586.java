// Stand-in for Minecraft's BlockEntity (class_2586): data attached to a block, saved through write and read views.
package net.minecraft;

public class class_2586 {
	private final class_2591<?> type;
	protected class_1937 field_11863;
	protected final class_2338 field_11867;

	public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
		this.type = type;
		this.field_11867 = pos;
	}

	public class_2591<?> method_11017() {
		return type;
	}

	public void method_31662(class_1937 world) {
		this.field_11863 = world;
	}

	public void method_5431() {
	}

	public void method_11012() {
	}

	protected void method_11007(class_11372 view) {
	}

	protected void method_11014(class_11368 view) {
	}

	/** Saves this block entity's data into a new compound through method_11007. */
	public final class_2487 method_38242(class_5455 registries) {
		class_11362 view = new class_11362();
		method_11007(view);
		return view.method_71475();
	}

	/** Loads this block entity's data through method_11014. */
	public final void method_58690(class_11368 view) {
		method_11014(view);
	}
}
