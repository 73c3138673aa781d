// Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, with a permission level.
package net.minecraft;

import java.util.function.Supplier;

public final class class_2168 {
	private final class_3222 player;
	private final int permissionLevel;

	public class_2168(class_3222 player, int permissionLevel) {
		this.player = player;
		this.permissionLevel = permissionLevel;
	}

	public boolean method_9259(int level) {
		return permissionLevel >= level;
	}

	/** Feedback goes to the player's chat. */
	public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
		player.method_7353(feedback.get(), false);
	}
}
