// Stand-in for Fabric API's Event: listeners registered in order, called through the invoker.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

public final class Event<T> {
	private final Class<? super T> type;
	private final Function<T[], T> invokerFactory;
	private T[] listeners;

	@SuppressWarnings("unchecked")
	Event(Class<? super T> type, Function<T[], T> invokerFactory) {
		this.type = type;
		this.invokerFactory = invokerFactory;
		this.listeners = (T[]) Array.newInstance(type, 0);
	}

	/**
	 * A null listener is stored here and fails only when invoked, unlike Fabric API, whose
	 * register rejects null at once.
	 */
	@SuppressWarnings("unchecked")
	public void register(T listener) {
		T[] grown = (T[]) Array.newInstance(type, listeners.length + 1);
		System.arraycopy(listeners, 0, grown, 0, listeners.length);
		grown[listeners.length] = listener;
		listeners = grown;
	}

	public T invoker() {
		return invokerFactory.apply(listeners);
	}
}
