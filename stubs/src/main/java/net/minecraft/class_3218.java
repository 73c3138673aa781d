// Stand-in for Minecraft's ServerWorld (class_3218): the server's world, its players and its saved data.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
	private final MinecraftServer server;
	private final class_26 persistentStateManager;
	private final List<class_3222> players = new ArrayList<>();

	public class_3218(MinecraftServer server, class_26 persistentStateManager, long time) {
		super(false);
		this.server = server;
		this.persistentStateManager = persistentStateManager;
		this.time = time;
	}

	public MinecraftServer method_8503() {
		return server;
	}

	public class_26 method_17983() {
		return persistentStateManager;
	}

	@Override
	public List<class_3222> method_18456() {
		return players;
	}

	/** One game tick: the time moves on, then every block entity ticks. */
	public void tick() {
		time++;
		tickBlockEntities();
	}
}
