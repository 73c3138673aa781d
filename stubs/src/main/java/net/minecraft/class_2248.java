// Stand-in for Minecraft's Block (class_2248): one state per block (no properties).
package net.minecraft;

public class class_2248 extends class_4970 implements class_1935 {
	private final class_2680 defaultState = new class_2680(this);

	public class_2248(class_4970.class_2251 settings) {
		super(settings);
	}

	public final class_2680 method_9564() {
		return defaultState;
	}

	/** The state to place, or null to refuse the placement. */
	public class_2680 method_9605(class_1750 context) {
		return method_9564();
	}

	public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
	}

	public String method_63499() {
		class_2960 id = settings.registryKey.method_29177();
		return "block." + id.namespace() + "." + id.path();
	}

	public String method_9539() {
		return method_63499();
	}

	/** The block item of this block, or the air item. */
	@Override
	public class_1792 method_8389() {
		for (class_1792 item : class_7923.field_41178.values()) {
			if (item instanceof class_1747 blockItem && blockItem.method_7711() == this) {
				return item;
			}
		}
		return class_1802.field_8162;
	}

	@Override
	public String toString() {
		return String.valueOf(class_7923.field_41175.method_10221(this));
	}
}
