// Stand-in for Minecraft's NbtCompound (class_2487): named NBT elements, with its pass-through codec.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class class_2487 implements class_2520 {
	/** Encodes a compound as itself (a copy) for the NBT ops, and reads back only a compound. */
	public static final Codec<class_2487> field_25128 = new Codec<>() {
		@Override
		@SuppressWarnings("unchecked")
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2487 input) {
			// Only NbtOps are accepted here, whereas the game's compound codec passes through any
			// DynamicOps by converting the value.
			return ops == class_2509.field_11560 ? DataResult.success((T) input.method_10553())
					: DataResult.error(() -> "Only NBT ops are supported");
		}

		@Override
		public <T> DataResult<class_2487> parse(DynamicOps<T> ops, T input) {
			// Parsing also accepts only an existing compound object, where the game converts input
			// from other ops.
			return input instanceof class_2487 compound ? DataResult.success(compound.method_10553())
					: DataResult.error(() -> "Not a compound: " + input);
		}
	};

	private final Map<String, class_2520> entries = new LinkedHashMap<>();

	public class_2520 method_10566(String key, class_2520 element) {
		return entries.put(key, element);
	}

	public class_2520 method_10580(String key) {
		return entries.get(key);
	}

	public Set<String> method_10541() {
		return entries.keySet();
	}

	public class_2487 method_68568(String key) {
		return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
	}

	public class_2499 method_68569(String key) {
		return entries.get(key) instanceof class_2499 list ? list : new class_2499();
	}

	public class_2487 method_10553() {
		class_2487 copy = new class_2487();
		entries.forEach((key, element) -> copy.entries.put(key, element.method_10707()));
		return copy;
	}

	@Override
	public class_2520 method_10707() {
		return method_10553();
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
