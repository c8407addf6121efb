import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStateTest {

	/** Rows: {card, owner, tag, col3}; card -1 is an empty slot. */
	private static GameState state(int[][] units) {
		GameState g = new GameState(null);
		g.units = units;
		return g;
	}

	@Test
	public void countUnitsFiltersBySideOwnerAndTag() {
		GameState g = state(new int[][] {
				{ 5, 0, -1, -1 }, // owner 0, untagged, col3 negative
				{ 6, 1, -1, 2 },  // owner 1, untagged
				{ 7, 0, 3, -1 },  // owner 0, tagged
				{ -1, 0, -1, -1 },// empty
				{ 8, 2, -1, -4 }  // owner 2, untagged, col3 negative
		});
		assertEquals(4, GameState.countUnits(g, 0));
		assertEquals(1, GameState.countUnits(g, 1));
		assertEquals(1, GameState.countUnits(g, 2));
		assertEquals(1, GameState.countUnits(g, 3));
		assertEquals(3, GameState.countUnits(g, 10));
		assertEquals(2, GameState.countUnits(g, 11));
		assertEquals(0, GameState.countUnits(g, 4));
	}
}
