// Stand-in for Minecraft's ServerPlayerEntity (class_3222): messages go to the console that stands in for the client's screen.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
	private final MinecraftServer server;

	public class_3222(MinecraftServer server, class_3218 world, UUID uuid) {
		super(world, uuid);
		this.server = server;
	}

	public class_3218 method_51469() {
		return (class_3218) world;
	}

	public MinecraftServer method_5682() {
		return server;
	}

	@Override
	public void method_7353(class_2561 message, boolean overlay) {
		server.print((overlay ? "[action bar] " : "[chat] ") + message);
	}
}
