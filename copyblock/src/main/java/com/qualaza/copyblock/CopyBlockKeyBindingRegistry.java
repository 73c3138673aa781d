/*
 * Keeps an ordered list of added key bindings and merges it into the client's key array.
 * registerKeyBinding rejects duplicates, adds the binding's category to the category order map,
 * and, when the client and its options exist, rewrites the options' key array through process and
 * then calls class_304.method_1426. process can be applied to any array to append the registered
 * bindings.
 */
package com.qualaza.copyblock;

import com.qualaza.copyblock.mixin.client.GameOptionsAccessor;
import com.qualaza.copyblock.mixin.client.KeyBindingCategoryOrderAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_304;
import net.minecraft.class_310;

public final class CopyBlockKeyBindingRegistry {
	private static final List<class_304> MODDED_KEY_BINDINGS = new ArrayList<>();

	private CopyBlockKeyBindingRegistry() {
	}

	/**
	 * Throws IllegalArgumentException before changing any state when the same instance or an equal
	 * method_1431 ID is already registered.
	 */
	public static synchronized class_304 registerKeyBinding(class_304 keyBinding) {
		Objects.requireNonNull(keyBinding, "key binding cannot be null");

		for (class_304 existing : MODDED_KEY_BINDINGS) {
			if (existing == keyBinding) {
				throw new IllegalArgumentException("Attempted to register a key binding twice: " + keyBinding.method_1431());
			} else if (existing.method_1431().equals(keyBinding.method_1431())) {
				throw new IllegalArgumentException("Attempted to register two key bindings with equal ID: " + keyBinding.method_1431());
			}
		}

		addCategoryIfMissing(keyBinding.method_1423());
		MODDED_KEY_BINDINGS.add(keyBinding);

		class_310 client = class_310.method_1551();
		if (client != null && client.field_1690 != null) {
			GameOptionsAccessor accessor = (GameOptionsAccessor) client.field_1690;
			accessor.copyblock$setAllKeys(process(accessor.copyblock$getAllKeys()));
			class_304.method_1426();
		}

		return keyBinding;
	}

	/**
	 * Removes registered instances first, so repeated calls add no duplicates: [a, m1, b] with
	 * registered [m1, m2] gives [a, b, m1, m2].
	 */
	public static synchronized class_304[] process(class_304[] original) {
		List<class_304> merged = new ArrayList<>(Arrays.asList(original));

		for (class_304 modded : MODDED_KEY_BINDINGS) {
			merged.removeIf(existing -> existing == modded);
		}

		merged.addAll(MODDED_KEY_BINDINGS);
		return merged.toArray(new class_304[0]);
	}

	/**
	 * A new category gets one more than the largest order, and at least 1: orders {1, 2, 5} give
	 * 6, and an empty map gives 1.
	 */
	private static void addCategoryIfMissing(String categoryTranslationKey) {
		Map<String, Integer> categoryOrderMap = KeyBindingCategoryOrderAccessor.copyblock$getCategoryOrderMap();
		if (categoryOrderMap.containsKey(categoryTranslationKey)) {
			return;
		}

		int largestOrder = 0;
		for (Integer order : categoryOrderMap.values()) {
			if (order != null && order > largestOrder) {
				largestOrder = order;
			}
		}

		categoryOrderMap.put(categoryTranslationKey, largestOrder + 1);
	}
}
