import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J19 fusion from a new game: two box cards, the result in the second's slot or both lost, the "mix" count. */
public class FusionTest extends MapDriver {

	@Test
	public void fusesTwoBoxCardsWhileTheMixCountLasts() throws Exception {
		launchNewGame();
		waitMap();
		final SetupScreen map = canvas.setupScreen;
		mapToHome();
		key(-5);
		waitAt(5100, 100);
		final int[][] deck = grid()[0][0];
		for (int i = 0; i < 10; i++) { // ten creatures into the box
			if (deck[0][map.model.stateData[0][0][0] + map.model.stateData[0][0][1]] == -1) {
				key(-4);
			}
			key(-5);
			waitFor(new Check() {
				public boolean ok() {
					return !map.model.swapRequested;
				}
			}, 10000);
		}
		assertEquals(10, filled(grid()[1][0][0], 60));
		key(-7);
		waitAt(5000, 100);
		assertEquals(10, GameUtils.readRecordStore("mix")[0]);
		// Saving takes five off the count (CardTable.saveGame), leaving five fusions.
		key(-2);
		key(-2);
		key(-5);
		waitAt(5300, 100);
		key(-5);
		waitAt(5000, 100);
		assertEquals(5, GameUtils.readRecordStore("mix")[0]);

		key(-1);
		key(-5);
		waitAt(5200, 100);
		int[][] box = grid()[1][0];
		for (int round = 1; round <= 5; round++) {
			int a = take(box);
			int b = take(box);
			assertEquals(-1, box[0][a]);
			if (round < 5) {
				assertEquals(5 - round, GameUtils.readRecordStore("mix")[0]);
				assertTrue(box[0][b] == -1 || box[1][b] >= 0 && box[1][b] <= 2);
			} else {
				// The count is spent (adjustMix gives 0): fusion fails, both cards are lost.
				assertEquals(1, GameUtils.readRecordStore("mix")[0]);
				assertEquals(-1, box[0][b]);
			}
		}
	}

	/** Takes the (next filled) card under the cursor; returns its slot once the screen waits again. */
	private static int take(int[][] box) throws Exception {
		final SetupScreen map = canvas.setupScreen;
		int[] pos = map.model.stateData[1][0];
		if (box[0][pos[0] + pos[1]] == -1) {
			key(-4);
		}
		int slot = pos[0] + pos[1];
		final boolean second = map.model.indexes[0] != -1;
		key(-5);
		waitFor(new Check() {
			public boolean ok() {
				return map.state[1] == 100 && (map.model.indexes[0] == -1) == second;
			}
		}, 15000);
		return slot;
	}
}
