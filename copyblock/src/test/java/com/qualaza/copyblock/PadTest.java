package com.qualaza.copyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;

import net.fabricmc.loader.impl.game.GameSession;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;

/** Placing pads, copying into the box between two copy pads, deleting between two delete pads. */
class PadTest {
	@Test
	void padsAreRefusedDirectlyAboveOrBelowAnotherPad() {
		Game game = Game.start();
		game.run("place copyblock:copy_block 0 64 0", "place copyblock:delete_block 0 66 0");
		// Both neighbours are pads: the check below comes first.
		assertEquals("[action bar] A Copy Block cannot be placed directly above a Copy or Delete Block\nnot placed\n",
				game.run("place copyblock:copy_block 0 65 0"));
		assertEquals("[action bar] A Delete Block cannot be placed directly below a Copy or Delete Block\nnot placed\n",
				game.run("place copyblock:delete_block 0 63 0"));
		assertEquals("[action bar] A Delete Block cannot be placed directly above a Copy or Delete Block\nnot placed\n",
				game.run("place copyblock:delete_block 0 67 0"));
		assertEquals("placed minecraft:stone at 0 65 0\n", game.run("place minecraft:stone 0 65 0"));
	}

	@Test
	void placingPlayerOwnsThePad() {
		Game game = Game.start();
		game.run("tick 40", "place copyblock:delete_block 3 64 3");
		// Only the owner is told that the pad registered.
		assertEquals("[action bar] Delete point recorded at 3, 64, 3\n", game.run("tick"));
	}

	@Test
	void blockSetOnACopyPadFillsTheBox() {
		Game game = Game.start();
		game.run("tick 40", "place copyblock:copy_block 0 64 0", "place copyblock:copy_block 2 65 1", "tick 5",
				"place minecraft:stone 0 65 0");
		assertEquals("[action bar] Template: Stone\n[action bar] Area filled\n", game.run("tick 5"));
		String box = game.run("show 0 64 0 2 66 1");
		// 3 x 2 x 2 cells: the pads take the block, the block on the pad goes, the rest are filled.
		assertEquals(11, Game.count(box, "minecraft:stone"), box);
		assertTrue(box.contains("0 64 0 minecraft:stone") && box.contains("2 65 1 minecraft:stone")
				&& !box.contains("0 65 0 ") && !box.contains("copyblock"), box);
	}

	@Test
	void deleteBlockOnACopyPadIsNotCopied() {
		Game game = Game.start();
		game.run("tick 40", "place copyblock:copy_block 0 64 0", "place copyblock:copy_block 2 64 2", "tick 5");
		// No player can stack it there, so the world sets it, as another block's action would.
		game.inside(SetDeleteBlockOnPad.class);
		String out = game.run("tick 5");
		assertTrue(out.contains("A Delete Block cannot be copied") && !out.contains("Area filled"), out);
	}

	static final class SetDeleteBlockOnPad implements Function<Object, Object> {
		@Override
		public Object apply(Object session) {
			return ((GameSession) session).world().method_8501(new class_2338(0, 65, 0), CopyBlockMod.DELETE_BLOCK.method_9564());
		}
	}

	@Test
	void twoDeletePadsClearTheBoxWithItsItems() {
		Game game = Game.start();
		game.run("tick 40", "place minecraft:dirt 1 64 1", "place minecraft:glass 1 65 0", "break 1 65 0",
				"place minecraft:stone 3 64 3", "place minecraft:glass 2 66 2", "break 2 66 2",
				"place copyblock:delete_block 0 64 0");
		assertEquals("[action bar] Delete point recorded at 0, 64, 0\n", game.run("tick"));
		game.run("place copyblock:delete_block 2 65 2");
		assertEquals("[action bar] Delete point recorded at 2, 65, 2\n[action bar] Area deleted\n", game.run("tick"));
		assertEquals("empty\n", game.run("show 0 64 0 2 66 2"));
		assertEquals("3 64 3 minecraft:stone\n", game.run("show 3 64 3 3 64 3"));
	}
}
