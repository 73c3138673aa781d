// Part of the stand-in for Fabric Loader's launcher: reads the mods' fabric.mod.json files, applies their
// mixin configs with the real Mixin library and starts the game in a child class loader.
package net.fabricmc.loader.impl.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
	private static final String GAME_SESSION = "net.fabricmc.loader.impl.game.GameSession";
	/**
	 * Only these two kinds are read, while Fabric Loader also knows "server" and any custom kind a
	 * mod declares.
	 */
	private static final String[] ENTRYPOINT_KINDS = {"main", "client"};

	private static IMixinTransformer transformer;
	private static Map<String, List<String>> entrypoints;

	private Launcher() {
	}

	/** Starts a new game (fresh class loader, fresh static state); each call of the result runs one console line. */
	@SuppressWarnings("unchecked")
	public static synchronized Function<String, String> launch() {
		if (transformer == null) {
			bootstrap();
		}
		GameClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader(), transformer);
		LauncherMixinService.gameLoader = loader;
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			Class<?> session = Class.forName(GAME_SESSION, true, loader);
			return (Function<String, String>) session.getConstructor(Map.class).newInstance(entrypoints);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException runtime) {
				throw runtime;
			}
			if (cause instanceof Error error) {
				throw error;
			}
			throw new RuntimeException(cause);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	public static void main(String[] args) throws IOException {
		Function<String, String> game = launch();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String out = game.apply(line);
			if (out != null && !out.isEmpty()) {
				System.out.print(out.endsWith("\n") ? out : out + "\n");
				System.out.flush();
			}
			if (line.trim().equals("quit")) {
				break;
			}
		}
	}

	// Once per JVM: Mixin, the mods' configs and entry points, the one transformer.
	private static void bootstrap() {
		List<String> configs = new ArrayList<>();
		Map<String, List<String>> points = new LinkedHashMap<>();
		for (String kind : ENTRYPOINT_KINDS) {
			points.put(kind, new ArrayList<>());
		}
		try {
			Enumeration<URL> mods = Launcher.class.getClassLoader().getResources("fabric.mod.json");
			while (mods.hasMoreElements()) {
				URL url = mods.nextElement();
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
					if (mod.has("mixins")) {
						// Only plain string entries are read here, while Fabric Loader also
						// accepts objects with a config and an environment.
						for (JsonElement config : mod.getAsJsonArray("mixins")) {
							configs.add(config.getAsString());
						}
					}
					JsonObject declared = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
					for (String kind : ENTRYPOINT_KINDS) {
						if (declared.has(kind)) {
							for (JsonElement entry : declared.getAsJsonArray(kind)) {
								// The object form's "adapter" is ignored and only "value" is kept,
								// while Fabric Loader hands the value to the named language
								// adapter.
								points.get(kind).add(entry.isJsonObject()
										? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
							}
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read fabric.mod.json", e);
		}
		Map<String, List<String>> frozen = new LinkedHashMap<>();
		points.forEach((kind, list) -> frozen.put(kind, List.copyOf(list)));

		MixinBootstrap.init();
		for (String config : configs) {
			Mixins.addConfiguration(config);
		}
		LauncherMixinService service = (LauncherMixinService) MixinService.getService();
		// Without reaching DEFAULT the configs are never selected and no mixin is applied.
		service.gotoDefaultPhase();
		transformer = service.createTransformer();
		entrypoints = Collections.unmodifiableMap(frozen);
	}
}
