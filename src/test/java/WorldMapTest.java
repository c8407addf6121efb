import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12 world map: first-visit chat, the five places by arrows and taps, the deck check, the system menu. */
public class WorldMapTest extends MapDriver {

	@Test
	public void newGameMapPlacesDeckCheckAndSystemMenu() throws Exception {
		launchNewGame();
		final SetupScreen map = canvas.setupScreen;
		// The new-game chat "99" plays on the first map visit; its lines wait for a key.
		waitFor(new Check() {
			public boolean ok() {
				return GameUtils.isWaiting;
			}
		}, 20000);
		assertTrue(map.model.newGame);
		assertEquals(50, map.state[1]);
		waitMap();
		assertFalse(map.model.newGame);

		// Arrows: up home (3), left tower (1), right shop (4), down gate (0).
		int[][] arrows = { { -1, 3 }, { -3, 1 }, { -4, 4 }, { -2, 0 } };
		for (int i = 0; i < arrows.length; i++) {
			key(arrows[i][0]);
			assertEquals(arrows[i][1], map.state[2]);
		}
		// The network tower (place 2, world_pos: 120-75, 320-230) is reached by taps only: the first
		// tap selects, the second enters; its left soft key comes back to the map.
		tap(45, 90);
		assertEquals(2, map.state[2]);
		assertEquals(100, map.state[1]);
		tap(45, 90);
		waitFor(new Check() {
			public boolean ok() {
				return map.state[0] == 4000;
			}
		}, 10000);
		key(-6);
		waitAt(1000, 100);
		assertEquals(2, map.state[2]);

		// The tower wants 24 creatures and 12 magic cards: the deck check's notice, then back.
		key(-3);
		key(-5);
		waitAt(1000, 2000);
		key(-5);
		waitAt(1000, 100);
		assertEquals(1, map.state[2]);

		// System menu: continue returns to the map.
		openSystemMenu();
		key(-5);
		waitAt(1000, 100);
		// Help: the topics, a rules page, back to the topics and to the menu on its second row.
		openSystemMenu();
		key(-2);
		key(-5);
		waitList(100);
		key(-5);
		waitList(1100);
		key(-7);
		waitList(100);
		key(-7);
		waitSystemPhase(10);
		// Options: fire on the first row turns the music over and keeps it in the store "option".
		key(-2);
		key(-5);
		waitSystemPhase(200);
		int music = GameUtils.options[0];
		key(-5);
		assertEquals(1 - music, GameUtils.options[0]);
		assertEquals(1 - music, GameUtils.readRecordStore("option")[3]);
		key(-7);
		waitSystemPhase(10);
		// Main menu: the question (left = move), then the main menu.
		key(-2);
		key(-5);
		waitSystemPhase(300);
		key(-3);
		key(-5);
		menuAt(2000, 100);
		assertEquals(1000, canvas.screenState[0]);
	}

	private static void openSystemMenu() throws Exception {
		key(-7);
		assertEquals(10000, canvas.setupScreen.state[0]);
		waitSystemPhase(10);
	}

	private static void waitList(final int state) throws Exception {
		waitFor(new Check() {
			public boolean ok() {
				return canvas.menuScreen.listState[0] == state;
			}
		}, 10000);
	}
}
