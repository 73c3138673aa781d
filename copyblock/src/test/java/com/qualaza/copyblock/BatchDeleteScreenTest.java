/*
 * Runs a job inside a started game that sends the batch delete data payload to the client, then
 * drives the BatchDeleteScreen it opens through its methods at fixed coordinates and checks what
 * it draws and its button labels. A receiver registered first collects the block ids of every
 * apply payload, in order, and keeps them across both openings of the screen.
 */
package com.qualaza.copyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.game.GameSession;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

/** The batch delete screen, opened by the data payload, answering with the apply payload. */
class BatchDeleteScreenTest {
	@Test
	void screenListsSelectsScrollsAndSendsTheChosenIds() {
		// Game.inside loads ScreenJob with the game's class loader and hands it the session
		// through apply.
		Game.start().inside(ScreenJob.class);
	}

	static final class ScreenJob implements Function<Object, Object> {
		/**
		 * The horizontal position for every click and scroll that must land inside the list rows.
		 */
		private static final int CENTER_X = 427;

		private GameSession session;
		/**
		 * This list is kept across both screens, so its later size of 2 shows that the second
		 * screen sent nothing.
		 */
		private final List<class_2960> sent = new ArrayList<>();

		@Override
		public Object apply(Object game) {
			session = (GameSession) game;
			ServerPlayNetworking.registerGlobalReceiver(CopyBlockMod.ApplyBatchDeletePayload.ID,
					(payload, context) -> sent.addAll(payload.blockIds()));

			class_437 screen = open();
			List<String> drawn = render(screen);
			assertTrue(drawn.contains("text Batch Delete") && drawn.contains("text Region 3 x 2 x 4, 30 blocks"), drawn::toString);
			// Unknown test ids are drawn by their raw id, alongside a "?".
			assertTrue(drawn.containsAll(List.of("text Stone", "text x5", "text Dirt", "text x3", "text test:block_0", "text ?")), drawn::toString);
			assertTrue(drawn.contains("text 1/4"), drawn::toString);

			// 17 whole rows end at y 420; the strip below them down to 424 selects nothing.
			screen.method_25402(CENTER_X, 422, 0);
			assertEquals("Delete", label(screen, 1));
			// Rows are clicked dirt, then stone: the payload keeps that order.
			screen.method_25402(CENTER_X, 46 + 22 + 5, 0);
			// 46 + 5 hits the first row, stone; 46 + 22 + 5 above hit the second row, dirt.
			screen.method_25402(CENTER_X, 46 + 5, 0);
			assertEquals("Delete 2 types", label(screen, 1));
			// Button 1 at x 400 sends the two ids, and the screen closes.
			screen.method_25402(400, 455, 0);
			assertEquals(List.of(class_2960.method_60655("minecraft", "dirt"), class_2960.method_60655("minecraft", "stone")), sent);
			assertNull(client().field_1755);

			screen = open();
			// Button 0 toggles: one press chooses all 20 rows and relabels itself Clear All, and
			// the next press clears them.
			screen.method_25402(300, 455, 0);
			assertEquals("Clear All", label(screen, 0));
			assertEquals("Delete 20 types", label(screen, 1));
			screen.method_25402(300, 455, 0);
			assertEquals("Select All", label(screen, 0));
			// Nothing selected: delete is inactive and sends nothing.
			assertFalse(screen.children().get(1).field_22763);
			screen.method_25402(400, 455, 0);
			assertEquals(2, sent.size());
			// The call returns true when handled. A step of -1 moves the counter to 2/4, and two
			// steps of 5 bring it back to 1/4 but not past it.
			assertTrue(screen.method_25401(CENTER_X, 100, 0, -1));
			assertTrue(render(screen).contains("text 2/4"));
			screen.method_25401(CENTER_X, 100, 0, 5);
			screen.method_25401(CENTER_X, 100, 0, 5);
			assertTrue(render(screen).contains("text 1/4"));
			screen.method_25402(500, 455, 0);
			assertNull(client().field_1755);
			return null;
		}

		private class_310 client() {
			return session.client();
		}

		/** Sends the data payload to the client: 4 known blocks and 16 unknown ids, 20 rows in all. */
		private class_437 open() {
			List<CopyBlockMod.BatchDeleteDataPayload.Entry> entries = new ArrayList<>(List.of(
					new CopyBlockMod.BatchDeleteDataPayload.Entry(class_2960.method_60655("minecraft", "stone"), 5),
					new CopyBlockMod.BatchDeleteDataPayload.Entry(class_2960.method_60655("minecraft", "dirt"), 3),
					new CopyBlockMod.BatchDeleteDataPayload.Entry(class_2960.method_60655("minecraft", "glass"), 4),
					new CopyBlockMod.BatchDeleteDataPayload.Entry(class_2960.method_60655("minecraft", "oak_planks"), 2)));
			for (int i = 0; i < 16; i++) {
				entries.add(new CopyBlockMod.BatchDeleteDataPayload.Entry(class_2960.method_60655("test", "block_" + i), 1));
			}
			ServerPlayNetworking.send(session.player(), new CopyBlockMod.BatchDeleteDataPayload(entries, 3, 2, 4, 30));
			// This fails unless the payload left a BatchDeleteScreen in the client field that is
			// later checked for null.
			return assertInstanceOf(BatchDeleteScreen.class, client().field_1755);
		}

		private static List<String> render(class_437 screen) {
			class_332 context = new class_332();
			screen.method_25394(context, 0, 0, 0);
			return context.drawn;
		}

		private static String label(class_437 screen, int button) {
			// Index 0 is the select/clear toggle and index 1 is the delete button.
			return screen.children().get(button).method_25369().getString();
		}
	}
}
