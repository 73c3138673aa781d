// Stand-in for Minecraft's PersistentStateManager (class_26): one state per type for a world, saved and loaded
// through each type's codec (the saved compounds are kept in memory by the host between loads).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_26 {
	private final Map<class_2960, class_2487> saved;
	private final Map<class_2960, class_18> loaded = new HashMap<>();
	private final Map<class_2960, class_10741<?>> types = new HashMap<>();

	public class_26(Map<class_2960, class_2487> saved) {
		this.saved = saved;
	}

	@SuppressWarnings("unchecked")
	public <T extends class_18> T method_17924(class_10741<T> type) {
		return (T) loaded.computeIfAbsent(type.id(), id -> {
			types.put(id, type);
			class_2487 nbt = saved.get(id);
			return nbt == null ? type.constructor().get() : type.codec().parse(class_2509.field_11560, nbt).getOrThrow();
		});
	}

	/** Encodes every dirty state through its codec into the saved compounds. */
	@SuppressWarnings("unchecked")
	public void method_125() {
		loaded.forEach((id, state) -> {
			if (state.method_79()) {
				class_10741<class_18> type = (class_10741<class_18>) types.get(id);
				saved.put(id, (class_2487) type.codec().encodeStart(class_2509.field_11560, state).getOrThrow());
				state.setDirty(false);
			}
		});
	}
}
