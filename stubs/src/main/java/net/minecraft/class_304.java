// Stand-in for Minecraft's KeyBinding (class_304): a named key in a category, with its press count.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_304 {
	private static final Map<String, class_304> field_1657 = new LinkedHashMap<>();
	private static final Map<Integer, class_304> field_1658 = new HashMap<>();
	/** The order of the categories on the controls screen. */
	private static final Map<String, Integer> field_1656 = new HashMap<>(Map.of(
			"key.categories.movement", 1, "key.categories.inventory", 3, "key.categories.multiplayer", 5));

	private final String translationKey;
	private final String category;
	private final int code;
	private int timesPressed;

	public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
		this.translationKey = translationKey;
		this.code = code;
		this.category = category;
		field_1657.put(translationKey, this);
		field_1658.put(code, this);
	}

	public String method_1431() {
		return translationKey;
	}

	public String method_1423() {
		return category;
	}

	public int getCode() {
		return code;
	}

	/** True once for each press not yet handled. */
	public boolean method_1436() {
		if (timesPressed == 0) {
			return false;
		}
		timesPressed--;
		return true;
	}

	/** Rebuilds the map from key codes to bindings. */
	public static void method_1426() {
		field_1658.clear();
		field_1657.values().forEach(binding -> field_1658.put(binding.code, binding));
	}

	/** A key press as the keyboard reports it: the binding on that code counts one press. */
	public static void method_1420(int code) {
		class_304 binding = field_1658.get(code);
		if (binding != null) {
			binding.timesPressed++;
		}
	}

	public static int categoryOrder(String category) {
		return field_1656.getOrDefault(category, Integer.MAX_VALUE);
	}
}
