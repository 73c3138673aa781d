// Part of the stand-in for Fabric Loader's launcher: the class loader the game and the mods run in. Their
// classes are read from the parent's classpath, passed through the Mixin transformer and defined here.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends ClassLoader {
	static {
		registerAsParallelCapable();
	}

	/** Loaded by the parent: the JDK, the libraries and this launcher. Everything else is loaded here. */
	private static final String[] PARENT_FIRST = {
			"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
			"com.google.", "org.slf4j.", "org.apache.logging.", "org.junit.", "org.opentest4j.", "org.lwjgl.",
			"net.fabricmc.loader.impl.launch."};

	private final IMixinTransformer transformer;
	private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

	GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
		super("game", parent);
		this.transformer = transformer;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		for (String prefix : PARENT_FIRST) {
			if (name.startsWith(prefix)) {
				return super.loadClass(name, resolve);
			}
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				c = findClass(name);
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		String path = name.replace('.', '/') + ".class";
		URL url = getParent().getResource(path);
		if (url == null) {
			throw new ClassNotFoundException(name);
		}
		byte[] bytes;
		try (InputStream in = url.openStream()) {
			bytes = in.readAllBytes();
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
		bytes = transformer.transformClassBytes(name, name, bytes);
		return defineClass(name, bytes, 0, bytes.length, domain(url, path));
	}

	// The jar or directory the class came from, so getProtectionDomain().getCodeSource() works as usual.
	private ProtectionDomain domain(URL url, String path) {
		String s = url.toString();
		if (s.startsWith("jar:") && s.contains("!/")) {
			s = s.substring(4, s.indexOf("!/"));
		} else if (s.endsWith(path)) {
			s = s.substring(0, s.length() - path.length());
		}
		return domains.computeIfAbsent(s, location -> {
			try {
				return new ProtectionDomain(new CodeSource(new URL(location), (Certificate[]) null), null, this, null);
			} catch (MalformedURLException e) {
				return null;
			}
		});
	}
}
