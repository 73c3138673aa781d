// Stand-in for Minecraft's MinecraftClient (class_310): options, player, network handler and screen.
package net.minecraft;

public class class_310 {
	private static class_310 instance;

	public class_315 field_1690;
	public class_746 field_1724;
	public class_437 field_1755;
	private class_634 networkHandler;

	public class_310() {
		instance = this;
	}

	public static class_310 method_1551() {
		return instance;
	}

	public class_634 method_1562() {
		return networkHandler;
	}

	/** Joins (a player and a handler) or leaves (both null) the server. */
	public void setConnected(boolean connected) {
		field_1724 = connected ? new class_746() : null;
		networkHandler = connected ? new class_634() : null;
	}

	public void method_1507(class_437 screen) {
		if (field_1755 != null) {
			field_1755.method_25432();
		}
		field_1755 = screen;
		if (screen != null) {
			screen.method_25423(this, 854, 480);
		}
	}
}
