// Stand-in for Minecraft's World (class_1937): block states by position, block entities with their tickers,
// entities and the game time.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class class_1937 {
	public final boolean field_9236;
	private final Map<class_2338, class_2680> blocks = new HashMap<>();
	private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
	private final Map<class_2338, class_5558<class_2586>> tickers = new LinkedHashMap<>();
	private final List<class_1297> entities = new ArrayList<>();
	protected long time;

	protected class_1937(boolean isClient) {
		this.field_9236 = isClient;
	}

	public boolean method_8608() {
		return field_9236;
	}

	public long method_75260() {
		return time;
	}

	public class_5455 method_30349() {
		return class_5455.INSTANCE;
	}

	public class_2680 method_8320(class_2338 pos) {
		// Any unset position reads as the air state with no height limit, while Minecraft gives
		// void air outside the build height.
		return blocks.getOrDefault(pos, class_2246.field_10124.method_9564());
	}

	public class_2586 method_8321(class_2338 pos) {
		return blockEntities.get(pos);
	}

	public boolean method_8501(class_2338 pos, class_2680 state) {
		return method_8652(pos, state, 3);
	}

	/**
	 * Sets the state; false when it is already there. The old block entity is marked removed, and a
	 * block entity provider's new block entity and ticker are created.
	 */
	@SuppressWarnings("unchecked")
	public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
		// The flags argument is ignored, while Minecraft uses it to choose neighbour updates and
		// client sync.
		if (method_8320(pos) == state) {
			return false;
		}
		class_2586 old = blockEntities.remove(pos);
		tickers.remove(pos);
		if (old != null) {
			old.method_11012();
		}
		if (state.method_26215()) {
			blocks.remove(pos);
		} else {
			blocks.put(pos, state);
		}
		if (state.method_26204() instanceof class_2343 provider) {
			class_2586 blockEntity = provider.method_10123(pos, state);
			if (blockEntity != null) {
				blockEntity.method_31662(this);
				blockEntities.put(pos, blockEntity);
				class_5558<class_2586> ticker = provider.method_31645(this, state, (class_2591<class_2586>) blockEntity.method_11017());
				if (ticker != null) {
					tickers.put(pos, ticker);
				}
			}
		}
		return true;
	}

	/** Runs every block entity ticker once, in the order the block entities were made. */
	public void tickBlockEntities() {
		for (Map.Entry<class_2338, class_5558<class_2586>> entry : new ArrayList<>(tickers.entrySet())) {
			class_2586 blockEntity = blockEntities.get(entry.getKey());
			if (blockEntity != null && tickers.get(entry.getKey()) == entry.getValue()) {
				entry.getValue().tick(this, entry.getKey(), method_8320(entry.getKey()), blockEntity);
			}
		}
	}

	public Map<class_2338, class_2680> getBlocks() {
		return blocks;
	}

	public Map<class_2338, class_2586> getBlockEntities() {
		return blockEntities;
	}

	public abstract List<? extends class_1657> method_18456();

	public void addEntity(class_1297 entity) {
		entities.add(entity);
	}

	public void removeEntity(class_1297 entity) {
		entities.remove(entity);
	}

	public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
		List<T> found = new ArrayList<>();
		for (class_1297 entity : entities) {
			// Only the entity's position point is tested against the box, while Minecraft tests
			// the entity's bounding box.
			if (type.isInstance(entity) && box.method_1008(entity.x, entity.y, entity.z) && predicate.test(type.cast(entity))) {
				found.add(type.cast(entity));
			}
		}
		return found;
	}
}
