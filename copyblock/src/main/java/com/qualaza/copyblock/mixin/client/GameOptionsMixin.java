/*
 * Replaces the field_1839 array of class_315 once each constructor finishes, using whatever array
 * CopyBlockKeyBindingRegistry.process returns for the original.
 */
package com.qualaza.copyblock.mixin.client;

import com.qualaza.copyblock.CopyBlockKeyBindingRegistry;

import net.minecraft.class_304;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_315.class)
public class GameOptionsMixin {
	@Shadow
	@Final
	@Mutable
	public class_304[] field_1839;

	/**
	 * Append CopyBlock's key bindings to the key list during options
	 * initialization.
	 */
	@Inject(method = "<init>", at = @At("RETURN"))
	private void copyblock$appendModKeyBindings(CallbackInfo ci) {
		// Runs at RETURN, so the constructor has already filled field_1839 before it goes to
		// process.
		this.field_1839 = CopyBlockKeyBindingRegistry.process(this.field_1839);
	}
}
