import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle rules on decks loaded through Continue: region 7, stage 28 (opponent deck cd28). Four
 * tanks of card 89 at level 1 (AT 10, CA 43, HP 62) start on the field; the hand holds the
 * higher-level creatures and one magic card.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest extends BattleDriver {
	private static final int TANK = 89;

	@BeforeClass
	public static void launch() throws Exception {
		start(-7);
	}

	private static byte[] deck(int level, int magic) {
		int[] ids = new int[16];
		int[] levels = new int[16];
		for (int i = 0; i < 16; i++) {
			ids[i] = i < 4 ? TANK : 40 + level;
			levels[i] = i < 4 ? 0 : level;
		}
		return save(28, 500, ids, levels, magic, 8);
	}

	@Test
	public void levelRulesMagicRangesDamageAndCounter() throws Exception {
		continueWith(deck(1, 16)); // level-2 creatures; magic 16: one target, CA -2, HP -7
		startFromGate();
		GameState me = side(0);
		int tank = me.count;
		// The region's own field bonus (confirm box: getUnitDefaults(page 7)) is on the tanks.
		int[] bonus = CardTable.getUnitDefaults(7);
		int[] base = canvas.setupScreen.model.getUnitStats(TANK, 0);
		assertEquals(base[bonus[1]] + bonus[2], me.units[tank][8 + bonus[1]]);

		int row = handRow(0, 1); // level 2 needs a free level-1 creature: the tanks placed this turn are not
		play(row);
		until(battle(3000, 1110));
		assertEquals(41, me.cards[row][1]);
		assertEquals(2, GameState.countUnits(me, 0));

		int[][] foes = stats(1);
		play(handRow(1, -1));
		until(battle(3000, 1410));
		int target = side(1).count;
		key(-5);
		until(battle(3000, 1110));
		foes[target][1] = Math.max(foes[target][1] - 2, 0);
		foes[target][2] -= 7;
		assertArrayEquals(foes, stats(1));

		nextTurn();
		play(handRow(0, 1)); // now a tank can be sacrificed
		until(battle(3000, 1210));
		int slot = me.count;
		assertEquals(TANK, me.units[slot][0]);
		key(-5);
		until(battle(3000, 1110));
		assertEquals(41, me.units[slot][0]);
		assertEquals(1, me.units[slot][1]);

		key(-7); // the other tank attacks another cell: the target takes its AT, survives and counters with its CA
		until(battle(3000, 2010));
		while (me.units[me.count][0] != TANK) {
			key(-2);
		}
		int attacker = me.count;
		key(-5);
		until(battle(3000, 2101));
		key(-5);
		until(battle(3000, 2210));
		for (int i = 0; i < 5 && (side(1).units[side(1).count][6] != -1 || side(1).count == attacker); i++) {
			key(-2);
		}
		target = side(1).count;
		int[] a = me.units[attacker].clone();
		int[] d = side(1).units[target].clone();
		key(-5);
		until(battle(3000, 2010));
		assertEquals(d[10] - a[8], side(1).units[target][10]);
		assertEquals(a[10] - d[9], me.units[attacker][10]);
		assertEquals(0, me.units[attacker][2]);

		toMainMenu();

		continueWith(deck(2, 15)); // level-3 creatures; magic 15: a row, HP -6
		startFromGate();
		me = side(0);
		row = handRow(0, 2);
		play(row);
		until(battle(3000, 1110));
		assertEquals(42, me.cards[row][1]);

		foes = stats(1);
		play(handRow(1, -1));
		until(battle(3000, 1410));
		key(-5);
		until(battle(3000, 1110));
		for (int i = 3; i < 5; i++) { // the field starts with the opponent's front row, cells 3 and 4
			foes[i][2] -= 6;
		}
		assertArrayEquals(foes, stats(1));

		nextTurn();
		play(handRow(0, 2)); // level 3 takes two level-1 creatures
		until(battle(3000, 1210));
		int first = me.count;
		key(-5);
		until(new Check() {
			public boolean ok() throws Exception {
				return battle(3000, 1210).ok() && side(0).selected >= 0;
			}
		});
		key(-2);
		int second = me.count;
		key(-5);
		until(battle(3000, 1110));
		assertEquals(42, me.units[second][0]);
		assertEquals(2, me.units[second][1]);
		assertEquals(-1, me.units[first][0]);
	}

	@Test
	public void opponentAttacksWithTheCreatureThatCanRemoveATarget() throws Exception {
		battleWith(deck(1, 16));
		// Our turn waits for keys. The opponent's front row, cells 3 and 4: AT 5 removes none of
		// our creatures (the tanks have HP 62 and more), AT 200 removes any.
		GameState foe = side(1);
		GameState.setUnitStats(foe, false, 3, new int[] { 5, 0, 100 });
		GameState.setUnitStats(foe, false, 4, new int[] { 200, 0, 100 });
		opponentTurnBegins();
		autoMove(1);
		assertEquals(0, foe.units[4][2]); // acted
		assertEquals(-1, foe.units[3][2]); // alone it cannot remove a target, so it stays
		assertEquals(100, foe.units[3][10]);
	}

	@Test
	public void opponentMakesNoMoveThatCountsACreatureTwice() throws Exception {
		battleWith(deck(1, 16));
		GameState foe = fullField(side(1));
		GameState me = side(0);
		for (int i = 0; i < 5; i++) {
			GameState.setUnitStats(foe, false, i, new int[] { i == 2 ? 10 : 1, 0, 100 });
			GameState.setUnitStats(me, false, i, new int[] { 0, 0, 20 });
		}
		opponentTurnBegins();
		foe.units[4][2] = 0; // cell 4 has acted: four creatures of AT 1, 1, 10, 1, no three of which reach HP 20
		autoMove(1);
		noTargetWasHit(me);
		GameState.setUnitStats(foe, false, 2, new int[] { 1, 0, 100 });
		GameState.setUnitStats(foe, false, 4, new int[] { 10, 0, 100 });
		foe.units[4][2] = -1; // five of AT 1, 1, 1, 1, 10, no four of which reach HP 20
		autoMove(1);
		noTargetWasHit(me);
	}

	/** Every attack takes at least 1 HP from its target. */
	private static void noTargetWasHit(GameState me) {
		for (int i = 0; i < 5; i++) {
			assertEquals(20, me.units[i][10]);
		}
	}

	/** The opponent's turn begins: none of its creatures has acted. */
	private static void opponentTurnBegins() throws Exception {
		Method turn = BattleMenu.class.getDeclaredMethod("clearFlags", int.class);
		turn.setAccessible(true);
		turn.invoke(canvas.battleMenu, 1);
	}

	private static void autoMove(int s) throws Exception {
		Method attack = BattleMenu.class.getDeclaredMethod("tryAutoMove", Graphics.class, int.class);
		attack.setAccessible(true);
		attack.invoke(canvas.battleMenu, Image.createImage(240, 320).getGraphics(), s);
	}

	/** Fills a side's empty cells with copies of the creature in cell 3. */
	private static GameState fullField(GameState g) {
		for (int i = 0; i < 5; i++) {
			if (g.units[i][0] < 0) {
				g.units[i] = g.units[3].clone();
			}
		}
		return g;
	}

	private static void battleWith(byte[] save) throws Exception {
		toMainMenu();
		continueWith(save);
		startFromGate();
	}

	@Test
	public void sideZeroAutoTurnPlacesOnItsOwnFreeCellsWhenTheOpponentsAreFull() throws Exception {
		battleWith(deck(0, 16)); // creatures of the first level only: each can go on an empty cell
		canvas.paused = true; // holds the timer, so this thread plays the auto turn's placement step
		Thread.sleep(500);
		GameState me = side(0);
		fullField(side(1));
		for (int i = 0; i < 5; i++) {
			me.units[i] = GameUtils.createFilledIntArray(me.units[i].length);
		}
		me.turn = 0;
		int[] state = canvas.battleMenu.state;
		state[1] = 100;
		Method place = BattleMenu.class.getDeclaredMethod("drawColumn", Graphics.class, int.class);
		place.setAccessible(true);
		place.invoke(canvas.battleMenu, Image.createImage(240, 320).getGraphics(), 0);
		assertEquals(1, GameState.countUnits(me, 0));
		assertEquals(100, state[1]); // it placed, so the step comes again
		state[1] = 1110;
		canvas.paused = false;
	}

	@Test
	public void magicRangeCells() throws Exception {
		// Range 0 is the chosen cell, 1 its row (cells 0-2 or 3-4), anything else all five.
		assertArrayEquals(new int[] { 1, 2, 4, 5, 3, 5, 0, 3, 0, 5 },
				new int[] { low(0, 1), high(0, 1), low(0, 4), high(0, 4), low(1, 4), high(1, 4), low(1, 2), high(1, 2), low(2, 4), high(2, 4) });
	}

	private static int low(int range, int cell) throws Exception {
		return bound("clampLow", range, cell);
	}

	private static int high(int range, int cell) throws Exception {
		return bound("clampHigh", range, cell);
	}

	private static int bound(String name, int range, int cell) throws Exception {
		Method m = BattleMenu.class.getDeclaredMethod(name, int.class, int.class);
		m.setAccessible(true);
		return ((Integer) m.invoke(null, range, cell)).intValue();
	}

	/** From a battle, or the menu, to the main menu. */
	private static void toMainMenu() throws Exception {
		if (canvas.screenState[0] == 3000) {
			if (battle(3000, 1110).ok()) {
				key(-7); // from summoning to the attack phase, where the system menu opens
				until(battle(3000, 2010));
			}
			mapToMainMenu();
		}
		until(menu(2000, 100));
	}

	/** Ends our turn and waits for the opponent's to be over. */
	private static void nextTurn() throws Exception {
		key(-7);
		until(battle(3000, 2010));
		key(35);
		until(new Check() {
			public boolean ok() {
				return canvas.battleMenu.state[0] == 4000;
			}
		});
		until(battle(3000, 1110));
	}

	/** AT, CA and HP of the five cells of a side. */
	private static int[][] stats(int s) throws Exception {
		int[][] c = new int[5][];
		for (int i = 0; i < 5; i++) {
			c[i] = GameState.unitStats(side(s), i);
		}
		return c;
	}
}
