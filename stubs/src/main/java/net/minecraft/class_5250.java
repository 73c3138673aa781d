// Stand-in for Minecraft's MutableText (class_5250).
package net.minecraft;

public final class class_5250 implements class_2561 {
	private final String literal;
	private final String key;
	private final Object[] args;
	private class_124 formatting;

	class_5250(String literal, String key, Object[] args) {
		this.literal = literal;
		this.key = key;
		this.args = args;
	}

	/**
	 * Keeps only the latest formatting, whereas the game merges each one into the text's style.
	 */
	public class_5250 method_27692(class_124 formatting) {
		this.formatting = formatting;
		return this;
	}

	@Override
	public String getString() {
		if (literal != null) {
			return literal;
		}
		Object[] resolved = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			resolved[i] = args[i] instanceof class_2561 text ? text.getString() : String.valueOf(args[i]);
		}
		try {
			return String.format(class_2477.method_10517().method_48307(key), resolved);
		} catch (java.util.IllegalFormatException e) {
			return key;
		}
	}

	@Override
	public String toString() {
		return formatting == null ? getString() : "(" + formatting.colorName + ") " + getString();
	}
}
