/*
 * Checks what starting the game sets up: the creative tab entries, the default config of 20
 * seconds, the command, a placeable pad, and, on the client, the four key bindings.
 */
package com.qualaza.copyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The loader starts the mod and its client. */
class StartTest {
	@Test
	void modStartRegistersContentCommandAndConfig() throws Exception {
		Game game = Game.start();
		assertEquals("Copy Block: Copy Block, Delete Block\n", game.run("creative"));
		assertEquals("{\n  \"undoTimeoutSeconds\": 20\n}", Game.config());
		assertEquals("[chat] Undo timeout is 20 seconds\n", game.run("/copyblock undo_timeout"));
		assertTrue(game.run("place copyblock:delete_block 0 64 0").startsWith("placed"));
	}

	@Test
	void clientStartAddsFourKeysInTheirOwnCategoryLast() {
		String controls = Game.start().run("controls");
		// The mod's category comes after Multiplayer and ends the list, and the count below rules
		// out a duplicate category.
		assertTrue(controls.endsWith("Multiplayer:\n  Open Chat: T\nCopy Block:\n  Toggle Copy Block: J\n  Undo: U\n"
				+ "  Redo: R\n  Clear All Copy and Delete Blocks: K\n"), controls);
		assertEquals(1, Game.count(controls, "\nCopy Block:\n"));
	}
}
