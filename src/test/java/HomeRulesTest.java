import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the map and home jobs, on the game's own classes (the MIDlet only supplies images). */
public class HomeRulesTest extends MapDriver {
	private static SetupScreen screen;

	@BeforeClass
	public static void launch() throws Exception {
		start(-7);
		screen = new SetupScreen(canvas);
		screen.model = new CardTable(canvas);
		screen.model.statTable = canvas.resourceLoader.readResource("/data/cn1/c.txt");
		screen.model.loadGame(null); // the starting deck of card_init.txt, stageScores[0] = 0
	}

	/** Calls a private SetupScreen method; a {card, level} result comes back as level * 1000 + card, null as -1. */
	private static int call(String name, Object... args) throws Exception {
		for (Method m : SetupScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				Object r = m.invoke(screen, args);
				return r instanceof int[] ? ((int[]) r)[1] * 1000 + ((int[]) r)[0] : r == null ? -1 : (Integer) r;
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void deckCapacityGrowsWithProgressAndTheGateCountsCardsAndLevels() throws Exception {
		int[][][][] g = screen.model.cardGrid;
		int[][] stageAndCapacity = { { 0, 16, 8 }, { 5, 18, 9 }, { 12, 20, 10 }, { 30, 24, 12 } };
		for (int[] c : stageAndCapacity) {
			GameUtils.stageScores[0] = c[0];
			assertEquals(c[1], call("countSlots", g[0][0][0]));
			assertEquals(c[2], call("countSlots", g[0][1][0]));
			assertEquals(60, call("countSlots", g[1][0][0]));
		}
		GameUtils.stageScores[0] = 0;
		assertEquals(0, call("checkLevel", 0)); // 16 creatures (12 of level 0) and 8 magic cards
		assertEquals(0, call("checkLevel", 2));
		assertEquals(1, call("checkLevel", 1)); // the tower wants 24 and 12
		int[] levels = g[0][0][1].clone();
		Arrays.fill(g[0][0][1], 0, 16, 1);
		g[0][0][1][0] = 0;
		assertEquals(2, call("checkLevel", 0)); // one level-0 creature: fewer than two
		g[0][0][1][1] = 0;
		assertEquals(0, call("checkLevel", 0));
		System.arraycopy(levels, 0, g[0][0][1], 0, 24);
		int magic = g[0][1][0][7];
		g[0][1][0][7] = -1;
		assertEquals(1, call("checkLevel", 0)); // seven magic cards
		g[0][1][0][7] = magic;
		GameUtils.stageScores[0] = 30;
		for (int i = 16; i < 24; i++) {
			g[0][0][0][i] = 40;
			g[0][0][1][i] = 0;
		}
		for (int i = 8; i < 12; i++) {
			g[0][1][0][i] = 40;
		}
		assertEquals(0, call("checkLevel", 1));
		screen.model.loadGame(null);
	}

	/** Fusion: the first number the game draws is the roll (0-99), the second the card id. */
	@Test
	public void fusionFollowsTheChanceTableRecipesAndDuplicates() throws Exception {
		screen.model.indexes = new int[] { 0, 3, 0, 1, 5, 0 };
		// {level A, level B, last roll of each result level 0, 1, 2 (-1: none), first failing roll}
		int[][] table = { { 0, 0, 49, 79, -1, 80 }, { 0, 1, -1, 49, 59, 60 }, { 1, 0, -1, 49, 59, 60 },
				{ 1, 1, -1, 49, 69, 70 }, { 0, 2, -1, 39, 64, 65 }, { 1, 2, -1, -1, 39, 40 },
				{ 2, 0, -1, -1, 89, 90 }, { 2, 2, -1, -1, 89, 90 } };
		for (int[] t : table) {
			for (int level = 0; level < 3; level++) {
				if (t[2 + level] >= 0) {
					assertEquals(Arrays.toString(t), level * 1000 + 7, fuse(t[0], t[1], 0, t[2 + level], 7));
				}
			}
			assertEquals(Arrays.toString(t), -1, fuse(t[0], t[1], 0, t[5], 7));
		}
		// Fixed recipes of the creature set, either order: 45+50 -> 82, 28+36 -> 83.
		screen.model.indexes = new int[] { 0, 45, 0, 1, 50, 0 };
		assertEquals(82, fuse(0, 0, 0, 0, 7));
		screen.model.indexes = new int[] { 0, 36, 0, 1, 28, 0 };
		assertEquals(83, fuse(0, 0, 0, 0, 7));
		assertEquals(7, fuse(0, 0, 1, 0, 7)); // no recipes in the magic set
		screen.model.indexes = new int[] { 0, 3, 0, 1, 5, 0 };
		assertEquals(-1, fuse(0, 0, 0, 0, 82)); // a recipe card is never drawn at random
		// The starting deck holds creature 0 at level 0 once; a second copy makes it a failure.
		assertEquals(0, fuse(0, 0, 0, 0, 0));
		screen.model.cardGrid[1][0][0][0] = 0;
		screen.model.cardGrid[1][0][1][0] = 0;
		assertEquals(-1, fuse(0, 0, 0, 0, 0));
		screen.model.loadGame(null);
	}

	private static int fuse(int levelA, int levelB, int set, final int roll, final int card) throws Exception {
		final Thread me = Thread.currentThread();
		Random random = GameUtils.random;
		GameUtils.random = new Random() {
			private int n;

			public int nextInt() {
				return Thread.currentThread() != me ? super.nextInt() : n++ == 0 ? roll : card;
			}
		};
		try {
			return call("fusionResult", levelA, levelB, set);
		} finally {
			GameUtils.random = random;
		}
	}

	@Test
	public void shopPricesCreaturesByStatsAndMagicByListAndRarity() throws Exception {
		Shop shop = new Shop(screen, null);
		// c.txt creature 0: AT 7, CA 6, HP 16, growth 1 a level; m_price.txt: 100 for magic 2.
		assertEquals(29 * 15, Shop.pricing(shop, new int[] { 0, 0, 0, 0 }));
		assertEquals(35 * 15, Shop.pricing(shop, new int[] { 0, 0, 2, 0 }));
		assertEquals(100, Shop.pricing(shop, new int[] { 1, 2, 0, 0 }));
		assertEquals(200, Shop.pricing(shop, new int[] { 1, 2, 1, 0 }));
		assertEquals(0, Shop.pricing(shop, new int[] { -1, -1, -1, -1 })); // a bought-out offer
	}

	@Test
	public void saveLayoutRoundTrip() throws Exception {
		CardTable model = canvas.setupScreen.model; // loadGame fills the live model
		model.loadGame(null);
		canvas.setupScreen.picker = new Shop(canvas.setupScreen, null);
		int[] scores = { 7, 123456, 0, 0, 0, 3, 4, 5, 0, 0 };
		GameUtils.stageScores = scores.clone();
		int[][][][] g = model.cardGrid;
		g[0][0][0][23] = 89;
		g[0][0][1][23] = 2;
		g[0][1][1][11] = 1;
		g[1][0][0][59] = 42;
		g[1][1][0][0] = 59;
		g[1][1][1][59] = 2;
		int[][] items = { { 0, 5, 1, 0 }, { 1, 7, 0, 0 }, { -1, -1, -1, -1 }, { 1, 59, 1, 0 } };
		for (int i = 0; i < 4; i++) {
			canvas.setupScreen.picker.items[i] = items[i].clone();
		}
		String before = Arrays.deepToString(g);
		model.saveGame(1);

		byte[] rec = GameUtils.readRecordStore("save1");
		assertEquals(450, rec.length);
		assertArrayEquals(new byte[] { 7, 0, 1, (byte) 0xE2, 0x40 }, Arrays.copyOfRange(rec, 0, 5));
		assertEquals(g[0][0][0][0], rec[10]);
		assertEquals(89, rec[33]);
		assertEquals(2, rec[57]);
		assertEquals(1, rec[83]);
		assertEquals(42, rec[159]);
		assertEquals(59, rec[220]);
		assertEquals(2, rec[339]);
		assertEquals(59, rec[413]);
		assertEquals(5, rec[432]);
		assertTrue(GameUtils.storeExists("save1_crc"));

		canvas.setupScreen.picker = null; // loading makes a new shop and puts the saved offers in
		model.loadGame(rec);
		assertEquals(before, Arrays.deepToString(model.cardGrid));
		assertArrayEquals(scores, GameUtils.stageScores);
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(items[i], canvas.setupScreen.picker.items[i]);
		}
	}
}
