package com.qualaza.copyblock;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * A game started by the host as a player would start it: the mod's entry points called, its mixins
 * applied, driven through console lines.
 */
final class Game {
	static final Path CONFIG = Path.of("config", "copyblock.json");

	private final Function<String, String> session;

	private Game(Function<String, String> session) {
		this.session = session;
	}

	/** A new game with no config file, so the mod writes its default. */
	static Game start() {
		return startWithConfig(null);
	}

	static Game startWithConfig(String json) {
		try {
			Files.deleteIfExists(CONFIG);
			if (json != null) {
				Files.createDirectories(CONFIG.getParent());
				Files.writeString(CONFIG, json);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Game(Launcher.launch());
	}

	static String config() throws IOException {
		return Files.readString(CONFIG);
	}

	/** Runs the lines and returns all they printed. */
	String run(String... lines) {
		StringBuilder out = new StringBuilder();
		for (String line : lines) {
			out.append(session.apply(line));
		}
		return out.toString();
	}

	/** Runs a job inside the game: its class is loaded by the game's class loader and handed the session. */
	@SuppressWarnings("unchecked")
	<T> T inside(Class<? extends Function<Object, T>> job) {
		try {
			Class<?> inGame = Class.forName(job.getName(), true, session.getClass().getClassLoader());
			var constructor = inGame.getDeclaredConstructor();
			constructor.setAccessible(true);
			return ((Function<Object, T>) constructor.newInstance()).apply(session);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static int count(String output, String text) {
		return output.split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}
}
