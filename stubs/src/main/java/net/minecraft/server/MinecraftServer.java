// Stand-in for Minecraft's MinecraftServer: runs the tasks handed to it on its tick, and prints what
// players are shown to the console that stands in for the client's screen.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

public class MinecraftServer {
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private final Consumer<String> console;

	public MinecraftServer(Consumer<String> console) {
		this.console = console;
	}

	/** Queues a task for the server's next tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	public void runTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) {
			task.run();
		}
	}

	public void print(String line) {
		console.accept(line);
	}
}
