/*
 * Drives games through console lines to check undo and redo of fills and deletes. It covers what
 * each restores, the timeout boundary, the 20-entry history limit, a new operation emptying redo,
 * the 40-tick pad pause after an undo, and a delete pad restored by an undo.
 */
package com.qualaza.copyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Undo (key U) and redo (key R), and the rules they rest on. */
class UndoRedoTest {
	/** Two copy pads with one corner at x, filled with stone on the tick the time reaches fillTick. */
	private static Game copied(int x, int fillTick) {
		// Pads go down at tick 0, and tick fillTick - 1 places the stone one tick early so that
		// the last tick is the fill: copied(0, 50) fills on tick 50.
		Game game = Game.start();
		game.run("place copyblock:copy_block " + x + " 64 0", "place copyblock:copy_block " + (x + 1) + " 64 1",
				"tick " + (fillTick - 1), "place minecraft:stone " + x + " 65 0");
		assertEquals("[action bar] Template: Stone\n[action bar] Area filled\n", game.run("tick"));
		return game;
	}

	@Test
	void undoPutsTheBoxBackAndRedoFillsItAgain() {
		Game game = copied(0, 50);
		assertEquals("pressed U\n[action bar] Undone\n", game.run("key U", "tick"));
		// The pads are gone, the block that stood on one is not put back.
		assertEquals("empty\n", game.run("show 0 64 0 1 65 1"));
		assertEquals("pressed R\n[action bar] Redone\n", game.run("key R", "tick"));
		assertEquals(4, Game.count(game.run("show 0 64 0 1 65 1"), "minecraft:stone"));
		assertEquals("pressed R\n[action bar] Nothing to redo\n", game.run("key R", "tick"));
	}

	@Test
	void undoPutsBackABlockThatStoodOnTheOtherPad() {
		Game game = Game.start();
		// The dirt at 1 65 1 stood on the second pad before the fill; only the stone on 0 65 0
		// triggered the fill.
		game.run("place minecraft:dirt 1 65 1", "place copyblock:copy_block 1 64 1", "place copyblock:copy_block 0 64 0",
				"tick 49", "place minecraft:stone 0 65 0", "tick");
		assertEquals("pressed U\n[action bar] Undone\n", game.run("key U", "tick"));
		// Only the template on the triggering pad was consumed.
		assertEquals("1 65 1 minecraft:dirt\n", game.run("show 0 64 0 1 65 1"));
	}

	@Test
	void undoOfADeleteBringsBlocksAndTheirDataBackButNotThePads() {
		Game game = Game.start();
		game.run("tick 40", "place copyblock:delete_block 5 64 5", "place minecraft:glass 6 64 5", "tick",
				"place copyblock:delete_block 7 64 7", "tick");
		assertEquals("pressed U\n[action bar] Undone\n", game.run("key U", "tick"));
		// The glass between the delete pads is restored, while neither pad comes back.
		assertEquals("6 64 5 minecraft:glass\n", game.run("show 5 64 5 7 65 7"));
	}

	@Test
	void emptyHistoryReportsFailureNotTimeout() {
		Game game = Game.start();
		// 500 ticks have passed, yet an empty history says Nothing to undo, not Too late.
		assertEquals("pressed U\n[action bar] Nothing to undo\n", game.run("tick 500", "key U", "tick"));
	}

	@Test
	void undoWorksUntilTheTimeoutTickAndNotOneTickLater() {
		Game game = copied(0, 1000);
		// 10 seconds is 200 ticks: 200 ticks plus the key's tick still undoes, while 201 plus one
		// is too late.
		game.run("/copyblock undo_timeout 10", "tick 200");
		assertEquals("pressed U\n[action bar] Undone\n", game.run("key U", "tick"));
		game = copied(0, 1000);
		game.run("/copyblock undo_timeout 10", "tick 201");
		assertEquals("pressed U\n[action bar] Too late to undo: the undo window is 10 seconds\n", game.run("key U", "tick"));
	}

	@Test
	void historyKeepsTwentyAndANewOperationEmptiesRedo() {
		Game game = Game.start();
		game.run("tick 40");
		// 21 operations, 3 blocks apart in x, which is one more than the history keeps.
		for (int i = 0; i < 21; i++) {
			int x = i * 3;
			game.run("place copyblock:copy_block " + x + " 64 0", "place copyblock:copy_block " + (x + 1) + " 64 1", "tick 5",
					"place minecraft:dirt " + x + " 65 0", "tick 5");
		}
		String undos = game.run("key U", "key U", "key U", "key U", "key U", "key U", "key U", "key U", "key U", "key U",
				"key U", "key U", "key U", "key U", "key U", "key U", "key U", "key U", "key U", "key U", "key U", "tick");
		assertEquals(20, Game.count(undos, "Undone"), undos);
		assertTrue(undos.endsWith("Nothing to undo\n"), undos);
		// The oldest operation was dropped: its box is still filled.
		assertEquals(4, Game.count(game.run("show 0 64 0 1 65 1"), "minecraft:dirt"));

		// Tick 40 waits out the pause from the undos, and the new fill at x 90 then empties the 20
		// redo entries.
		game.run("tick 40", "place copyblock:copy_block 90 64 0", "place copyblock:copy_block 91 64 1", "tick 5",
				"place minecraft:dirt 90 65 0", "tick 5");
		assertEquals("pressed R\n[action bar] Nothing to redo\n", game.run("key R", "tick"));
	}

	@Test
	void padsPauseFortyTicksAfterAnUndo() {
		Game game = copied(0, 50);
		// The delete pad is placed on the same tick as the undo, so its first 39 ticks fall in the
		// pause and it records on the 40th.
		game.run("place copyblock:delete_block 9 64 9", "key U");
		assertEquals("[action bar] Undone\n", game.run("tick 39"));
		assertEquals("[action bar] Delete point recorded at 9, 64, 9\n", game.run("tick"));
	}

	@Test
	void deletePadPutBackByAnUndoIsRegisteredLocked() {
		Game game = Game.start();
		// The delete pad at 1 64 1 records here; then the copy box from 0 to 2 covers it, and the
		// undo restores it.
		game.run("tick 40", "place copyblock:delete_block 1 64 1", "tick");
		game.run("place copyblock:copy_block 0 64 0", "place copyblock:copy_block 2 64 2", "tick 4",
				"place minecraft:stone 0 65 0", "tick 5", "key U");
		// Past the pause the restored pad stays quiet: it is already registered, and locked.
		assertEquals("[action bar] Undone\n", game.run("tick 60"));
		assertEquals("1 64 1 copyblock:delete_block\n", game.run("show 0 64 0 2 65 2"));
		game.run("place minecraft:dirt 4 64 4", "place copyblock:delete_block 6 64 6");
		// The restored pad still pairs with the new one at 6 64 6, and the box between them is
		// cleared, the dirt at 4 64 4 included.
		assertEquals("[action bar] Delete point recorded at 6, 64, 6\n[action bar] Area deleted\n", game.run("tick"));
		assertEquals("empty\n", game.run("show 1 64 1 6 65 6"));
	}
}
