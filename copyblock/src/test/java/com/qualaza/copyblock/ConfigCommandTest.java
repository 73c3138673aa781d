/*
 * Checks the undo_timeout command and the config file it shares with startup. Setting the timeout
 * writes the file, and every accepted key form, clamp and fallback loads and is written back under
 * the single undoTimeoutSeconds key.
 */
package com.qualaza.copyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The undo_timeout command and config/copyblock.json. */
class ConfigCommandTest {
	/**
	 * Both the command reply and the rewritten file must show the expected seconds.
	 */
	private static void assertLoads(String json, int seconds) throws Exception {
		Game game = Game.startWithConfig(json);
		assertEquals("[chat] Undo timeout is " + seconds + " seconds\n", game.run("/copyblock undo_timeout"), json);
		assertEquals("{\n  \"undoTimeoutSeconds\": " + seconds + "\n}", Game.config(), json);
	}

	@Test
	void commandShowsAndSetsTheTimeoutAndWritesTheConfig() throws Exception {
		Game game = Game.start();
		assertEquals("[chat] Undo timeout set to 3600 seconds\n", game.run("/copyblock undo_timeout 3600"));
		assertEquals("{\n  \"undoTimeoutSeconds\": 3600\n}", Game.config());
		assertEquals("[chat] Undo timeout is 3600 seconds\n", game.run("/copyblock undo_timeout"));
		assertEquals("[chat] Undo timeout is 3600 seconds\n", Game.startWithConfig(Game.config()).run("/copyblock undo_timeout"));
	}

	@Test
	void commandChecksBoundsAndPermission() {
		Game game = Game.start();
		assertTrue(game.run("/copyblock undo_timeout 0").startsWith("[chat] (red) Integer must not be less than 1, found 0"));
		assertTrue(game.run("/copyblock undo_timeout 3601").startsWith("[chat] (red) Integer must not be more than 3600, found 3601"));
		assertTrue(game.run("/copyblock undo_timeout ten").startsWith("[chat] (red) Expected integer"));
		game.run("deop");
		assertTrue(game.run("/copyblock undo_timeout").startsWith("[chat] (red) Unknown or incomplete command"));
		// The first 19 characters are the op line's own output, cut off so that only the command
		// reply is compared against the default 20.
		assertEquals("[chat] Undo timeout is 20 seconds\n", game.run("op", "/copyblock undo_timeout").substring(19));
	}

	@Test
	void everyKeyFormIsReadAndRewrittenCanonically() throws Exception {
		assertLoads("{\"undo_timeout_seconds\": \" 30 \"}", 30);
		// This loads as 2 seconds, so the value comes from the 50 ticks and not from the 30s
		// string.
		assertLoads("{\"undoTimeout\": \"30s\", \"undoTimeoutTicks\": 50}", 2);
		assertLoads("{\"undo_timeout_ticks\": 19}", 1);
		assertLoads("{\"undo\": {\"timeout\": 45}}", 45);
		// undo.ticks 200 gives 10 seconds, and the boolean seconds value does not override it.
		assertLoads("{\"undo\": {\"ticks\": 200}, \"undoTimeoutSeconds\": true}", 10);
		assertLoads("{\"undoTimeoutSeconds\": 5000}", 3600);
		assertLoads("{\"undoTimeoutSeconds\": -3}", 1);
		// A top-level array and unparseable text both fall back to the default 20.
		assertLoads("[30]", 20);
		assertLoads("{not json", 20);
	}

	@Test
	void timeoutInSecondsBecomesTicksForUndo() {
		Game game = Game.startWithConfig("{\"undoTimeoutSeconds\": 1}");
		// The fill happens on tick 50, and the undo comes 22 ticks later, beyond the 20 ticks of a
		// one-second window.
		game.run("place copyblock:copy_block 0 64 0", "place copyblock:copy_block 1 64 1", "tick 49",
				"place minecraft:stone 0 65 0", "tick", "tick 21");
		assertEquals("pressed U\n[action bar] Too late to undo: the undo window is 1 seconds\n", game.run("key U", "tick"));
	}
}
