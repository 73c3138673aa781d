// Stand-in for Minecraft's ItemStack (class_1799): one item, count 1.
package net.minecraft;

public final class class_1799 {
	public static final class_1799 field_8037 = new class_1799((class_1792) null);
	private final class_1792 item;

	public class_1799(class_1935 item) {
		this.item = item == null ? null : item.method_8389();
	}

	public class_1792 method_7909() {
		return item == null ? class_1802.field_8162 : item;
	}

	/**
	 * Unlike Minecraft's, this has no count check, since the count is fixed at one.
	 */
	public boolean method_7960() {
		return item == null || item == class_1802.field_8162;
	}

	@Override
	public String toString() {
		return method_7909().toString();
	}
}
