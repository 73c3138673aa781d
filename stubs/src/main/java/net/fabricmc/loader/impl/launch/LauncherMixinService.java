// Part of the stand-in for Fabric Loader's launcher: the Mixin service for a plain classpath, without
// LaunchWrapper or ModLauncher. Registered in META-INF/services/org.spongepowered.asm.service.IMixinService.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.Constants;
import org.spongepowered.asm.util.IConsumer;

public final class LauncherMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
	/** The newest game class loader, for classes Mixin asks for by name. */
	static volatile ClassLoader gameLoader;

	private IMixinTransformerFactory transformerFactory;
	private IConsumer<MixinEnvironment.Phase> phaseConsumer;
	private final IContainerHandle primaryContainer = new ContainerHandleVirtual(getName());

	@Override
	public String getName() {
		return "Launcher";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void offer(IMixinInternal internal) {
		if (internal instanceof IMixinTransformerFactory factory) {
			transformerFactory = factory;
		}
		super.offer(internal);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
		super.wire(phase, phaseConsumer);
		this.phaseConsumer = phaseConsumer;
	}

	void gotoDefaultPhase() {
		phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
	}

	IMixinTransformer createTransformer() {
		return transformerFactory.createTransformer();
	}

	@Override
	protected ILogger createLogger(String name) {
		return new Logger(name);
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	/** The side comes from a service agent only (getSideName is final), so the one agent says CLIENT. */
	@Override
	public Collection<String> getPlatformAgents() {
		return List.of(ClientSideAgent.class.getName());
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return primaryContainer;
	}

	@Override
	public Collection<IContainerHandle> getMixinContainers() {
		return Collections.emptyList();
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return Launcher.class.getClassLoader().getResourceAsStream(name);
	}

	// IClassProvider

	@Override
	@Deprecated
	public URL[] getClassPath() {
		return new URL[0];
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return findClass(name, true);
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		ClassLoader loader = gameLoader;
		return Class.forName(name, initialize, loader != null ? loader : Launcher.class.getClassLoader());
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, Launcher.class.getClassLoader());
	}

	// IClassBytecodeProvider: the untransformed bytes from the classpath

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
			throws ClassNotFoundException, IOException {
		// runTransformers is ignored and the raw classpath bytes are always read, while Fabric
		// Loader's Knot service reads transformed bytes when it is true.
		try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) {
				throw new ClassNotFoundException(name);
			}
			ClassNode node = new ClassNode();
			new ClassReader(in.readAllBytes()).accept(node, readerFlags);
			return node;
		}
	}

	/** Mixin's console logger, except that INFO goes to stderr as well: stdout is the game's console. */
	private static final class Logger extends LoggerAdapterConsole {
		Logger(String name) {
			super(name);
		}

		@Override
		public void log(Level level, String message, Object... params) {
			if (level != Level.INFO) {
				super.log(level, message, params);
				return;
			}
			FormattedMessage formatted = new FormattedMessage(message, params);
			info(formatted.getMessage(), formatted.hasThrowable() ? formatted.getThrowable() : null);
		}

		@Override
		public void log(Level level, String message, Throwable t) {
			if (level != Level.INFO) {
				super.log(level, message, t);
				return;
			}
			System.err.println("[" + getId() + "/INFO] " + message);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	/** Reports the side: without it Mixin sees side UNKNOWN and skips the configs' "client" mixins. */
	public static final class ClientSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
		@Override
		public void init() {
		}

		@Override
		public String getSideName() {
			return Constants.SIDE_CLIENT;
		}

		@Override
		public Collection<IContainerHandle> getMixinContainers() {
			return Collections.emptyList();
		}
	}
}
