// Stand-in for Minecraft's PlayerEntity (class_1657).
package net.minecraft;

import java.util.UUID;

public abstract class class_1657 extends class_1309 {
	protected class_1657(class_1937 world, UUID uuid) {
		super(world, uuid);
	}

	/** Sends a message to this player: on the action bar when overlay is true, else in chat. */
	public abstract void method_7353(class_2561 message, boolean overlay);
}
