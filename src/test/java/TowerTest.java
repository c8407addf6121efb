import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** J15: the challenge tower refuses a short deck; a full one battles random decks and keeps its win streak in "rank". */
public class TowerTest extends BattleDriver {

	@BeforeClass
	public static void launch() throws Exception {
		start(-7);
	}

	@Test
	public void shortDeckRefusedFullDeckWinsStreak() throws Exception {
		newGame(); // the new game's deck holds 16 creatures and 8 magic cards
		key(-3);
		key(-5);
		until(scene(1000, 2000));
		key(-5);
		until(scene(1000, 100));
		mapToMainMenu();

		int[] ids = new int[24]; // 24 strong creatures and 12 magic cards, region 7 open
		for (int i = 0; i < 24; i++) {
			ids[i] = 80 + i % 10;
		}
		continueWith(save(25, 100, ids, new int[24], 16, 12));
		key(-3);
		GameUtils.random = new Random(7); // the same random decks and rolls on every run: the AI wins both
		key(-5);
		until(battle(3000, 1110));
		challenger(0);
		aiToResult();
		assertEquals(1200, canvas.battleMenu.state[1]);
		assertEquals(1, GameUtils.loadIntArray("rank", true)[0]);

		key(-5); // the next challenger, still played by the AI
		until(new Check() {
			public boolean ok() {
				return canvas.battleMenu.state[0] >= 2000 && canvas.battleMenu.state[0] < 5000;
			}
		});
		challenger(1);
		until(battle(5000, 1200));
		assertEquals(2, GameUtils.loadIntArray("rank", true)[0]);
		key(-2);
		key(-5);
		until(scene(1000, 100));
	}

	private static void challenger(int wins) throws Exception {
		assertEquals(wins, ((int[]) field("winCounts"))[2]);
		for (int level : side(1).tables[1][1]) {
			assertEquals(2, level); // a random deck: every magic card at level 3
		}
	}
}
