import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end of a story battle: win and loss detection, rewards, best-of-three and stage progress. */
public class BattleEndTest extends BattleDriver {

	@BeforeClass
	public static void launch() throws Exception {
		start(-7);
	}

	private static byte[] deck(int stage, int money, int first, int kinds) {
		int[] ids = new int[16];
		for (int i = 0; i < 16; i++) {
			ids[i] = first + i % kinds;
		}
		return save(stage, money, ids, new int[16], 16, 8);
	}

	@Test
	public void lossCostsTenThenNoMoneyEndsAtMenuWinsPayAndAdvance() throws Exception {
		// Weak creatures (card 4: AT 9, HP 14) whose turns are passed: the opponent clears the field.
		continueWith(deck(0, 10, 4, 1));
		startFromGate();
		while (canvas.battleMenu.state[0] == 3000) {
			key(-7);
			until(battle(3000, 2010));
			key(35);
			untilAnswering(new Check() {
				public boolean ok() {
					int[] s = canvas.battleMenu.state;
					return s[0] == 3000 && s[1] == 1110 || s[0] == 5000 && s[1] == 1200;
				}
			});
		}
		assertEquals(0, GameUtils.stageScores[1]);
		assertEquals(1, GameUtils.stageScores[6]); // the opponent's first win of three
		assertEquals(1, GameUtils.stageScores[7]);
		key(-2); // back to the village with no money: the main menu
		key(-5);
		until(menu(2000, 100));

		// Strong creatures (cards 80-89), played by the code's AI: two wins clear stage 2.
		continueWith(deck(2, 500, 80, 10));
		GameUtils.random = new Random(7); // the same hands and rolls on every run
		startFromGate();
		aiToResult();
		assertEquals(1200, canvas.battleMenu.state[1]);
		int count = ((Integer) field("damageDealt")).intValue();
		assertEquals(600 + count / 2, GameUtils.stageScores[1]);
		assertEquals(1, GameUtils.stageScores[5]);
		assertEquals(0, GameUtils.stageScores[6]);
		int box = cards(canvas.setupScreen.model.cardGrid[1]);

		key(-5); // the battle goes on: the second win gives a card and the next stage
		untilAnswering(battle(5000, 1200));
		assertEquals(3, GameUtils.stageScores[0]);
		assertEquals(0, GameUtils.stageScores[5]);
		assertEquals(box + 1, cards(canvas.setupScreen.model.cardGrid[1]));
		assertEquals(100, GameUtils.getStageProgress(0));

		key(-2); // back on the map, region 1 is open
		key(-5);
		until(scene(1000, 100));
		key(-5);
		until(scene(2000, 100));
		assertEquals(1, canvas.setupScreen.state[3]);
		key(-5);
		until(scene(2000, 900));
	}

	private static int cards(int[][][] box) {
		int n = 0;
		for (int t = 0; t < 2; t++) {
			for (int i = 0; i < box[t][0].length; i++) {
				n += box[t][0][i] >= 0 ? 1 : 0;
			}
		}
		return n;
	}
}
