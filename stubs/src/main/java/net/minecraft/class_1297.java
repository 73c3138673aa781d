// Stand-in for Minecraft's Entity (class_1297): a UUID and a position in a world.
package net.minecraft;

import java.util.UUID;

public abstract class class_1297 {
	protected class_1937 world;
	private final UUID uuid;
	public double x;
	public double y;
	public double z;

	protected class_1297(class_1937 world, UUID uuid) {
		this.world = world;
		this.uuid = uuid;
	}

	public UUID method_5667() {
		return uuid;
	}

	public class_2338 method_24515() {
		return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public void method_31472() {
		world.removeEntity(this);
	}
}
