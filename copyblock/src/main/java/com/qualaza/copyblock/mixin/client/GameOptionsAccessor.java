/*
 * Exposes the array field field_1839 of class_315 through a getter and a setter.
 */
package com.qualaza.copyblock.mixin.client;

import net.minecraft.class_304;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_315.class)
public interface GameOptionsAccessor {
	@Accessor("field_1839")
	class_304[] copyblock$getAllKeys();

	@Accessor("field_1839")
	@Mutable
	void copyblock$setAllKeys(class_304[] keys);
}
