// Stand-in for Minecraft's Language (class_2477): English from every assets/*/lang/en_us.json on the classpath.
package net.minecraft;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class class_2477 {
	private static class_2477 instance;
	private final Map<String, String> translations = new HashMap<>();

	private class_2477() {
		for (String namespace : new String[] {"minecraft", "copyblock"}) {
			try {
				Enumeration<URL> files = class_2477.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
				while (files.hasMoreElements()) {
					try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
						JsonParser.parseReader(reader).getAsJsonObject().entrySet()
								.forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * This stub builds the instance on the first call, whereas the game creates its language when
	 * the class loads and allows it to be replaced.
	 */
	public static synchronized class_2477 method_10517() {
		if (instance == null) {
			instance = new class_2477();
		}
		return instance;
	}

	/** The English text of a key, or the key itself. */
	public String method_48307(String key) {
		return translations.getOrDefault(key, key);
	}
}
