/*
 * Checks that pads keep their owners and locks through a restart, and that the pad state codec
 * skips damaged entries. Also checks that toggle, history and pad stores stay apart per player and
 * per world. The last two checks run as jobs inside the game, so they can call CopyBlockPadState
 * and CopyBlockMod directly.
 */
package com.qualaza.copyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.loader.impl.game.GameSession;
import net.minecraft.class_10741;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2503;
import net.minecraft.class_2509;
import net.minecraft.class_2960;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;

/** Pads and pad state through a save and load, and the per-player, per-world stores. */
class PersistenceTest {
	/**
	 * A second player id, distinct from GameSession.PLAYER_UUID, which shows that the stores are
	 * keyed by player.
	 */
	private static final UUID OTHER = UUID.fromString("00000000-0000-4000-8000-000000000002");

	@Test
	void padsKeepOwnerAndLockThroughARestart() {
		Game game = Game.start();
		// The delete pad at 1 64 1 lies inside the box that the copy pads at 0 and 2 fill, so the
		// undo puts it back. Tick 60 waits out the pause.
		game.run("tick 40", "place copyblock:delete_block 1 64 1", "tick", "place copyblock:copy_block 0 64 0",
				"place copyblock:copy_block 2 64 2", "tick 4", "place minecraft:stone 0 65 0", "tick 5", "key U", "tick 60",
				"place copyblock:copy_block 10 64 10", "tick", "restart");
		// The delete pad put back by the undo is still locked: the new one records alone.
		game.run("place copyblock:delete_block 8 64 8", "place copyblock:copy_block 12 64 12");
		assertEquals("[action bar] Delete point recorded at 8, 64, 8\n", game.run("tick 5"));
		// The copy pad placed before the restart still has its owner, so it works.
		game.run("place minecraft:stone 10 65 10");
		assertEquals("[action bar] Template: Stone\n[action bar] Area filled\n", game.run("tick 5"));
	}

	@Test
	void clearAllFindsSavedPadsAfterARestartBeforeAnyTick() {
		Game game = Game.start();
		// No tick runs between the restart and K, so the count comes from saved state.
		game.run("tick 40", "place copyblock:copy_block 0 64 0", "place copyblock:delete_block 5 64 5", "tick", "restart");
		assertEquals("pressed K\n[action bar] Cleared 2 Copy and Delete Blocks\n", game.run("key K", "tick"));
	}

	@Test
	void padStateCodecSkipsDamagedEntries() {
		Game.start().inside(DamagedPadState.class);
	}

	@Test
	void onePlayersOrOneWorldsStateLeavesTheOthersAlone() {
		Game.start().inside(SeparateStores.class);
	}

	/** Saves the pad state through its codec, damages the data, and loads it into a new world. */
	static final class DamagedPadState implements Function<Object, Object> {
		@Override
		@SuppressWarnings("unchecked")
		public Object apply(Object session) {
			class_3218 world = ((GameSession) session).world();
			CopyBlockPadState.registerCopyPad(world, GameSession.PLAYER_UUID, new class_2338(1, 2, 3));
			CopyBlockPadState.registerDeletePad(world, OTHER, new class_2338(-4, 70, 9));
			try {
				// TYPE is private, so it is read by reflection, and any failure surfaces as
				// IllegalStateException.
				var field = CopyBlockPadState.class.getDeclaredField("TYPE");
				field.setAccessible(true);
				class_10741<CopyBlockPadState> type = (class_10741<CopyBlockPadState>) field.get(null);
				// Encodes the world's current pad state into a tag with the type's own codec.
				class_2487 nbt = (class_2487) type.codec()
						.encodeStart(class_2509.field_11560, world.method_17983().method_17924(type)).getOrThrow();
				class_2487 copyPads = nbt.method_68568("copyPads");
				class_2499 mixed = (class_2499) copyPads.method_10580(GameSession.PLAYER_UUID.toString());
				// Three kinds of damage are added: an empty tag appended to a valid list, a key
				// that is not a UUID holding the number 5, and an empty list for OTHER.
				mixed.add(new class_2487());
				class_2499 stray = new class_2499();
				stray.add(class_2503.method_23251(5L));
				copyPads.method_10566("not-a-uuid", stray);
				copyPads.method_10566(OTHER.toString(), new class_2499());
				// Builds a second world whose stored data starts from the damaged tag under the
				// type's id, so reading pads from it decodes that tag.
				class_1937 loaded = new class_3218(world.method_8503(), new class_26(Map.of(type.id(), nbt)), 0);
				// The good position survives next to the skipped empty tag.
				assertEquals(List.of(new class_2338(1, 2, 3)), CopyBlockPadState.getCopyPads(loaded, GameSession.PLAYER_UUID));
				assertEquals(List.of(), CopyBlockPadState.getCopyPads(loaded, OTHER));
				assertEquals(List.of(new class_2338(-4, 70, 9)), CopyBlockPadState.getDeletePads(loaded, OTHER));
				assertEquals(class_2960.method_60655("copyblock", "pad_state"), type.id());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return null;
		}
	}

	static final class SeparateStores implements Function<Object, Object> {
		@Override
		public Object apply(Object session) {
			class_3218 world = ((GameSession) session).world();
			class_3218 other = new class_3218(world.method_8503(), new class_26(new java.util.HashMap<>()), 0);
			UUID player = GameSession.PLAYER_UUID;
			// The toggle returns the new state: false means the player is now disabled, in this
			// world only.
			assertFalse(CopyBlockMod.toggleModuleEnabled(world, player));
			assertTrue(CopyBlockMod.isModuleEnabled(world, OTHER) && CopyBlockMod.isModuleEnabled(other, player));
			CopyBlockMod.getOperationHistory(world, player).add(new CopyBlockEntity.Operation());
			CopyBlockMod.getOperationHistory(world, OTHER).add(new CopyBlockEntity.Operation());
			CopyBlockMod.getOperationHistory(other, player).add(new CopyBlockEntity.Operation());
			// Clears OTHER in this world only, and both of the player's histories keep their one
			// entry.
			CopyBlockMod.clearPlayerState(world, OTHER);
			assertEquals(1, CopyBlockMod.getOperationHistory(world, player).size());
			assertEquals(1, CopyBlockMod.getOperationHistory(other, player).size());
			CopyBlockMod.getOperationHistory(world, OTHER).add(new CopyBlockEntity.Operation());
			// Empties the player's history in both worlds, leaves OTHER's history, and turns the
			// player's toggle back on.
			CopyBlockMod.clearPlayerStateInAllWorlds(player);
			assertTrue(CopyBlockMod.getOperationHistory(world, player).isEmpty() && CopyBlockMod.getOperationHistory(other, player).isEmpty());
			assertEquals(1, CopyBlockMod.getOperationHistory(world, OTHER).size());
			assertTrue(CopyBlockMod.isModuleEnabled(world, player));
			CopyBlockPadState.registerCopyPad(world, player, new class_2338(1, 1, 1));
			// Pads registered in one world are not visible in the other world or to another
			// player.
			assertEquals(List.of(), CopyBlockPadState.getCopyPads(other, player));
			assertEquals(List.of(), CopyBlockPadState.getCopyPads(world, OTHER));
			return null;
		}
	}
}
