// Part of the stand-in for Fabric Loader and the game: a single-player game on one thread (one world, one
// player, the client), driven by console lines. Each call runs one line and returns what it printed.
package net.fabricmc.loader.impl.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_11352;
import net.minecraft.class_1542;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7157;
import net.minecraft.class_7923;
import net.minecraft.class_8942;
import net.minecraft.server.MinecraftServer;

public final class GameSession implements Function<String, String> {
	public static final UUID PLAYER_UUID = UUID.fromString("00000000-0000-4000-8000-000000000001");

	private final StringBuilder out = new StringBuilder();
	private final MinecraftServer server = new MinecraftServer(this::print);
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
	private final class_310 client;
	/** The world's saved data as compounds by id: what a save leaves on disk. */
	private final Map<class_2960, class_2487> savedData = new HashMap<>();
	private class_3218 world;
	private class_3222 player;
	private int permissionLevel = 4;

	public GameSession(Map<String, List<String>> entrypoints) throws ReflectiveOperationException {
		// The game's own blocks and items are registered before any mod's.
		Objects.requireNonNull(class_1802.field_8162, "air item");
		for (String name : entrypoints.get("main")) {
			((ModInitializer) instantiate(name)).onInitialize();
		}
		client = new class_310();
		for (String name : entrypoints.get("client")) {
			((ClientModInitializer) instantiate(name)).onInitializeClient();
		}
		client.field_1690 = new class_315();
		// Commands are registered once per session and restart keeps them; the game builds a new
		// dispatcher, firing this event again, each time a world's server starts.
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.field_25421);
		world = new class_3218(server, new class_26(savedData), 0);
		join();
		out.setLength(0);
	}

	private Object instantiate(String className) throws ReflectiveOperationException {
		return Class.forName(className, true, getClass().getClassLoader()).getConstructor().newInstance();
	}

	public class_3218 world() {
		return world;
	}

	public class_3222 player() {
		return player;
	}

	public class_310 client() {
		return client;
	}

	private void print(String line) {
		out.append(line).append('\n');
	}

	@Override
	public String apply(String line) {
		out.setLength(0);
		String[] words = line.trim().split("\\s+");
		try {
			run(line.trim(), words);
		} catch (RuntimeException e) {
			print("error: " + e);
		}
		return out.toString();
	}

	private void run(String line, String[] words) {
		switch (words[0]) {
			case "place" -> place(class_2960.method_60654(words[1]), pos(words, 2));
			case "break" -> breakBlock(pos(words, 1));
			case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
			case "key" -> {
				int code = words[1].equalsIgnoreCase("space") ? 32 : Character.toUpperCase(words[1].charAt(0));
				class_304.method_1420(code);
				print("pressed " + words[1].toUpperCase());
			}
			case "op", "deop" -> {
				permissionLevel = words[0].equals("op") ? 4 : 0;
				print("permission level " + permissionLevel);
			}
			case "show" -> show(pos(words, 1), pos(words, 4));
			case "creative" -> creative();
			case "controls" -> controls();
			case "restart" -> restart();
			case "leave" -> leave();
			case "join" -> join();
			case "quit" -> print("bye");
			default -> {
				if (!line.startsWith("/")) {
					print("unknown verb: " + words[0]);
				} else if (player == null) {
					print("not in a game");
				} else {
					try {
						dispatcher.execute(line.substring(1), new class_2168(player, permissionLevel));
					} catch (CommandSyntaxException e) {
						print("[chat] (red) " + e.getMessage());
					}
				}
			}
		}
	}

	private static class_2338 pos(String[] words, int from) {
		return new class_2338(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
	}

	/** The player places the block's item at pos, through the block's placement checks. */
	private void place(class_2960 id, class_2338 pos) {
		class_2248 block = class_7923.field_41175.method_10223(id);
		// Placing works only where the position reads as empty; the game also lets a player place
		// into replaceable blocks, such as tall grass or water.
		if (block == null || player == null || !world.method_8320(pos).method_26215()) {
			print(block == null ? "unknown block " + id : player == null ? "not in a game" : "occupied: " + pos);
			return;
		}
		class_1799 stack = new class_1799(block);
		class_2680 state = block.method_9605(new class_1750(world, player, stack, pos));
		if (state == null) {
			print("not placed");
			return;
		}
		world.method_8652(pos, state, 3);
		block.method_9567(world, pos, state, player, stack);
		print("placed " + id + " at " + pos);
	}

	/** The block is broken and drops as an item entity. */
	private void breakBlock(class_2338 pos) {
		class_2680 state = world.method_8320(pos);
		if (state.method_26215()) {
			print("nothing at " + pos);
			return;
		}
		world.method_8501(pos, class_2246.field_10124.method_9564());
		// The drop is always the block's own item, one of it, at the block's center; the game
		// rolls the block's loot table instead, which can give another item or none.
		world.addEntity(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5,
				new class_1799(state.method_26204())));
		print("broke " + state + " at " + pos);
	}

	/** Game ticks: the client's tick events, then the server's tasks, then the world. */
	private void tick(int count) {
		for (int i = 0; i < count; i++) {
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
			server.runTasks();
			world.tick();
		}
	}

	private void show(class_2338 a, class_2338 b) {
		class_2338 min = new class_2338(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
		class_2338 max = new class_2338(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
		int shown = 0;
		for (int x = min.x(); x <= max.x(); x++) {
			for (int y = min.y(); y <= max.y(); y++) {
				for (int z = min.z(); z <= max.z(); z++) {
					class_2680 state = world.method_8320(new class_2338(x, y, z));
					if (!state.method_26215()) {
						print(x + " " + y + " " + z + " " + state);
						shown++;
					}
				}
			}
		}
		for (class_1542 item : world.method_8390(class_1542.class,
				new class_238(min.x(), min.y(), min.z(), max.x() + 1, max.y() + 1, max.z() + 1), entity -> true)) {
			print("item " + item.method_6983() + " at " + item.method_24515());
			shown++;
		}
		if (shown == 0) {
			print("empty");
		}
	}

	private void creative() {
		for (class_1761 group : class_7923.field_44687.values()) {
			List<String> names = new ArrayList<>();
			for (class_1799 stack : group.method_45414()) {
				class_1792 item = stack.method_7909();
				names.add(item instanceof class_1747 blockItem
						? class_2561.method_43471(blockItem.method_7711().method_63499()).getString() : item.toString());
			}
			print(group.method_7737().getString() + ": " + String.join(", ", names));
		}
	}

	/** The options' key list by category, in the category order, as the controls screen shows it. */
	private void controls() {
		Map<String, List<class_304>> byCategory = new LinkedHashMap<>();
		for (class_304 binding : client.field_1690.field_1839) {
			byCategory.computeIfAbsent(binding.method_1423(), category -> new ArrayList<>()).add(binding);
		}
		byCategory.keySet().stream().sorted(Comparator.comparingInt(class_304::categoryOrder)).forEach(category -> {
			print(class_2561.method_43471(category).getString() + ":");
			for (class_304 binding : byCategory.get(category)) {
				String key = binding.getCode() == 32 ? "Space" : String.valueOf((char) binding.getCode());
				print("  " + class_2561.method_43471(binding.method_1431()).getString() + ": " + key);
			}
		});
	}

	/** Quits and reopens the world: saved through the block entities' and saved data's own code, unloaded, loaded. */
	private void restart() {
		if (player != null) {
			leave();
		}
		Map<class_2338, class_2680> blocks = new HashMap<>(world.getBlocks());
		Map<class_2338, class_2487> blockEntityData = new HashMap<>();
		world.getBlockEntities().forEach((pos, blockEntity) -> blockEntityData.put(pos, blockEntity.method_38242(world.method_30349())));
		List<class_1542> items = world.method_8390(class_1542.class,
				new class_238(-3e7, -3e7, -3e7, 3e7, 3e7, 3e7), entity -> true);
		world.method_17983().method_125();
		ServerWorldEvents.UNLOAD.invoker().onWorldUnload(server, world);

		class_3218 loaded = new class_3218(server, new class_26(savedData), world.method_75260());
		blocks.forEach((pos, state) -> loaded.method_8652(pos, state, 3));
		blockEntityData.forEach((pos, nbt) -> {
			class_2586 blockEntity = loaded.method_8321(pos);
			if (blockEntity != null) {
				blockEntity.method_58690(class_11352.method_71417(class_8942.field_60348, loaded.method_30349(), nbt));
			}
		});
		// Only each item's position and stack carry over; the game saves the whole item entity, so
		// its age, pickup delay and motion also survive a reload.
		items.forEach(item -> loaded.addEntity(new class_1542(loaded, item.x, item.y, item.z, item.method_6983())));
		world = loaded;
		print("world saved, unloaded and loaded again");
		join();
	}

	private void leave() {
		if (player == null) {
			print("not in a game");
			return;
		}
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
		world.method_18456().remove(player);
		player = null;
		client.setConnected(false);
		ClientPlayNetworking.setConnection(null);
		print("player left");
	}

	private void join() {
		if (player != null) {
			print("already in the game");
			return;
		}
		player = new class_3222(server, world, PLAYER_UUID);
		player.x = 0.5;
		player.y = 64;
		player.z = 0.5;
		world.method_18456().add(player);
		client.setConnected(true);
		ClientPlayNetworking.setConnection(player);
		print("player joined");
	}
}
