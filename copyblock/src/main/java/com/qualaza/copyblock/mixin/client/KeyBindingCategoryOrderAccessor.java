/*
 * Exposes the static field_1656 of class_304, a map from String to Integer, as a static getter.
 */
package com.qualaza.copyblock.mixin.client;

import java.util.Map;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_304.class)
public interface KeyBindingCategoryOrderAccessor {
	@Accessor("field_1656")
	static Map<String, Integer> copyblock$getCategoryOrderMap() {
		// Mixin replaces this body when it applies the accessor, so the throw is reached only if
		// it was never applied.
		throw new AssertionError();
	}
}
