import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J14: the battle's key-driven steps from a new game, the opponent's turn, then its end back on the map. */
public class BattleTest extends BattleDriver {

	@BeforeClass
	public static void launch() throws Exception {
		start(-7);
	}

	@Test
	public void handBoardCommandsOpponentTurnAndEnd() throws Exception {
		newGame();
		startFromGate();
		GameState me = side(0);

		int row = handRow(0, 0); // a level-1 creature is summoned into a free slot
		int card = me.cards[row][1];
		int before = GameState.countUnits(me, 0);
		play(row);
		until(battle(3000, 1210));
		key(-5);
		until(battle(3000, 1110));
		assertEquals(before + 1, GameState.countUnits(me, 0));
		assertEquals(card, me.units[me.count][0]);
		assertEquals(-1, me.cards[row][0]);

		row = firstMagic(); // a magic card on a target its range allows
		play(row);
		until(battle(3000, 1410));
		key(-5);
		until(battle(3000, 1110));
		assertEquals(-1, me.cards[row][0]);

		key(-7); // the hand is done
		until(battle(3000, 2010));
		key(48); // label mode
		assertEquals(1, field("cursor"));
		key(48);
		assertEquals(0, field("cursor"));
		systemMenu(); // then continue
		assertEquals(10000, canvas.battleMenu.state[1]);
		key(-5);
		until(battle(3000, 2010));

		key(-5); // move, cancelled
		until(battle(3000, 2101));
		if (field("choice").equals(0)) {
			key(-4);
		}
		int[][] units = copy(me.units);
		key(-5);
		until(battle(3000, 2300));
		key(-7);
		until(battle(3000, 2010));
		assertArrayEquals(units, me.units);
		key(-5); // move, done: the two cells swap
		until(battle(3000, 2101));
		if (field("choice").equals(0)) {
			key(-4);
		}
		key(-5);
		until(battle(3000, 2300));
		int from = me.selected;
		key(-2);
		int to = me.count;
		key(-5);
		until(battle(3000, 2010));
		assertArrayEquals(units[from], me.units[to]);
		assertArrayEquals(units[to], me.units[from]);

		key(35); // the opponent's turn, played by the code's AI, then ours again
		until(new Check() {
			public boolean ok() {
				return canvas.battleMenu.state[0] == 4000;
			}
		});
		until(battle(3000, 1110));
		assertEquals(0, field("mode"));

		key(-7); // an attack from a unit that has not acted
		until(battle(3000, 2010));
		for (int i = 0; i < 5 && (me.units[me.count][2] != -1 || me.units[me.count][3] >= 0); i++) {
			key(-2);
		}
		int attacker = me.count;
		key(-5);
		until(battle(3000, 2101));
		assertEquals(0, field("choice"));
		key(-5);
		until(battle(3000, 2210));
		int target = side(1).count;
		int[] defender = side(1).units[target].clone();
		key(-5);
		until(battle(3000, 2010));
		assertTrue(side(1).units[target][0] < 0 || side(1).units[target][10] < defender[10]);
		assertTrue(me.units[attacker][0] < 0 || me.units[attacker][2] == 0);

		aiToResult(); // the end, then back to the map
		key(-2);
		key(-5);
		until(scene(1000, 100));
	}

	private static int firstMagic() throws Exception {
		for (int i = 0; i < 8; i++) {
			int id = side(0).cards[i][1];
			// 35 and 12 only fit creatures of some types, so they may be refused.
			if (side(0).cards[i][0] == 1 && id != 35 && id != 12) {
				return i;
			}
		}
		return -1;
	}

	private static int[][] copy(int[][] rows) {
		int[][] c = new int[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			c[i] = rows[i].clone();
		}
		return c;
	}
}
