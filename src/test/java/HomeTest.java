import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new game, in order: J17 home, J18 deck edit, J12's gate check, J20 save and its load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest extends MapDriver {

	@BeforeClass
	public static void launch() throws Exception {
		launchNewGame();
		waitMap();
	}

	@Test
	public void a_homeMenuRowsAndBackToTheMap() throws Exception {
		SetupScreen map = canvas.setupScreen;
		mapToHome();
		assertEquals(0, map.state[2]);
		key(-2);
		assertEquals(1, map.state[2]);
		key(-2);
		assertEquals(2, map.state[2]);
		key(-2); // three rows: deck edit, fusion, save
		assertEquals(0, map.state[2]);
		key(-7);
		waitAt(1000, 100);
		assertEquals(3, map.state[2]);
		key(-5);
		waitAt(5000, 100);
	}

	@Test
	public void b_deckEditMovesCardsBetweenDeckAndBox() throws Exception {
		final SetupScreen map = canvas.setupScreen;
		key(-5);
		waitAt(5100, 100);
		final int[][] deck = grid()[0][0];
		final int[][] box = grid()[1][0];
		assertEquals(16, filled(deck[0], 24)); // "16/16" at the start (capacity 16 before any win)
		assertEquals(0, filled(box[0], 60));
		final int card = deck[0][0];
		int level = deck[1][0];

		key(-5); // the card under the cursor goes to the box's first free slot
		waitFor(new Check() {
			public boolean ok() {
				return box[0][0] == card && !map.model.swapRequested;
			}
		}, 10000);
		assertEquals(level, box[1][0]);
		assertEquals(-1, deck[0][0]);
		assertEquals(15, filled(deck[0], 24));

		key(48); // 0 opens and closes the card's info box
		assertEquals(1, map.state[3]);
		key(48);
		assertEquals(0, map.state[3]);
		key(35); // # and * switch between the creature and the magic set
		assertEquals(1, map.model.slotCount);
		key(42);
		assertEquals(0, map.model.slotCount);

		key(-2); // the box row; fire sends the card back to the deck's first free slot
		assertEquals(1, map.state[2]);
		key(-5);
		waitFor(new Check() {
			public boolean ok() {
				return deck[0][0] == card && !map.model.swapRequested;
			}
		}, 10000);
		assertEquals(-1, box[0][0]);
		assertEquals(16, filled(deck[0], 24));

		key(-1);
		key(-5); // out again: the deck is one creature short for the gate
		waitFor(new Check() {
			public boolean ok() {
				return deck[0][0] == -1 && !map.model.swapRequested;
			}
		}, 10000);
		key(-7);
		waitAt(5000, 100);
	}

	@Test
	public void c_gateRefusesTheShortDeck() throws Exception {
		key(-7);
		waitAt(1000, 100);
		key(-2);
		assertEquals(0, canvas.setupScreen.state[2]);
		key(-5);
		waitAt(1000, 2000); // the deck check's notice (16 creatures, 8 magic cards)
		key(-5);
		waitAt(1000, 100);
	}

	@Test
	public void d_saveTwoSlotsWithOverwriteQuestionThenContinue() throws Exception {
		SetupScreen map = canvas.setupScreen;
		mapToHome();
		key(-2);
		key(-2);
		key(-5);
		waitAt(5300, 100);
		int[][][][] saved = copy(grid());
		int money = GameUtils.stageScores[1];
		assertFalse(GameUtils.storeExists("save0"));

		key(-5); // a free slot saves at once ("保存成功"), then back home on the save row
		waitAt(5000, 100);
		assertEquals(2, map.state[2]);
		byte[] rec = GameUtils.readRecordStore("save0");
		assertEquals(450, rec.length);
		assertArrayEquals(new byte[] { 0, 0, 3, (byte) 0xE8 }, Arrays.copyOfRange(rec, 1, 5)); // 1000
		assertTrue(GameUtils.readRecordStore("save0_crc").length > 0);

		key(-5);
		waitAt(5300, 100);
		key(-5); // slot 0 exists: the overwrite question; cancel goes back to the slots
		waitAt(5300, 200);
		key(-2);
		key(-5);
		waitAt(5300, 100);
		key(-5);
		waitAt(5300, 200);
		key(-5); // execute
		waitAt(5000, 100);
		key(-5);
		waitAt(5300, 100);
		key(-2); // slot 1
		key(-5);
		waitAt(5000, 100);
		assertEquals(450, GameUtils.readRecordStore("save1").length);
		assertTrue(GameUtils.readRecordStore("save1_crc").length > 0);

		key(-7);
		waitAt(1000, 100);
		mapToMainMenu();
		continueSlot(0);
		assertFalse(map.model.newGame);
		assertEquals(money, GameUtils.stageScores[1]);
		assertTrue(Arrays.deepEquals(saved, grid()));
	}

	private static int[][][][] copy(int[][][][] g) {
		int[][][][] c = new int[2][2][2][];
		for (int i = 0; i < 8; i++) {
			c[i >> 2][i >> 1 & 1][i & 1] = g[i >> 2][i >> 1 & 1][i & 1].clone();
		}
		return c;
	}
}
