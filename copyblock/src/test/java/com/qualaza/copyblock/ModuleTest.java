/*
 * Drives a game through console lines to check the J toggle and the K clear-all key. Also checks
 * how leaving, rejoining and restarting treat a player's toggle, undo history and pads.
 */
package com.qualaza.copyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Toggling the module, clearing all pads, leaving and unloading. */
class ModuleTest {
	@Test
	void disabledPlayersPadsUndoRedoAndClearDoNothing() {
		Game game = Game.start();
		game.run("tick 40", "place copyblock:delete_block 0 64 0");
		assertEquals("[action bar] Delete point recorded at 0, 64, 0\n", game.run("tick"));
		assertEquals("pressed J\n[action bar] Copy Block disabled\n", game.run("key J", "tick"));
		game.run("place copyblock:delete_block 2 64 2");
		// While disabled, U, R and K only echo the key press: there is no reply and no change to
		// the pads.
		assertEquals("pressed U\npressed R\npressed K\n", game.run("tick 5", "key U", "key R", "key K", "tick"));
		assertEquals("0 64 0 copyblock:delete_block\n2 64 2 copyblock:delete_block\n", game.run("show 0 64 0 2 64 2"));
		// Disabling dropped the recorded point: once enabled, both pads record again and make the area.
		assertEquals("pressed J\n[action bar] Copy Block enabled\n[action bar] Delete point recorded at 0, 64, 0\n"
				+ "[action bar] Delete point recorded at 2, 64, 2\n[action bar] Area deleted\n", game.run("key J", "tick"));
	}

	@Test
	void clearAllRemovesThePlayersPadsAndCountsThem() {
		Game game = Game.start();
		// The stone at 9 64 9 is not a pad, so K counts 2 and leaves the stone standing.
		game.run("tick 40", "place copyblock:copy_block 0 64 0", "place copyblock:delete_block 5 64 5", "place minecraft:stone 9 64 9", "tick");
		assertEquals("pressed K\n[action bar] Cleared 2 Copy and Delete Blocks\n", game.run("key K", "tick"));
		assertEquals("9 64 9 minecraft:stone\n", game.run("show 0 64 0 9 64 9"));
		assertEquals("pressed K\n[action bar] (red) No Copy or Delete Blocks to clear\n", game.run("key K", "tick"));
	}

	@Test
	void leavingDropsHistoryAndPadsButKeepsTheToggle() {
		Game game = Game.start();
		game.run("tick 40", "place copyblock:copy_block 0 64 0", "place copyblock:copy_block 1 64 1", "tick 5",
				"place minecraft:stone 0 65 0", "tick 5", "leave", "join");
		// Rejoining emptied the undo history, even though an operation had been made.
		assertEquals("pressed U\n[action bar] Nothing to undo\n", game.run("key U", "tick"));
		game.run("key J", "tick", "leave", "join");
		// The toggle set before leaving survived the rejoin, so U gets no reply.
		assertEquals("pressed U\n", game.run("key U", "tick"));
	}

	@Test
	void unloadingTheWorldDropsItsStateToggleIncluded() {
		Game game = Game.start();
		game.run("key J", "tick", "restart");
		// Unlike leaving, a restart resets the toggle, so U answers again.
		assertEquals("pressed U\n[action bar] Nothing to undo\n", game.run("key U", "tick"));
	}
}
