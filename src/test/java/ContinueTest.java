import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4: continue from column 0, row 1, with slot 0 written by the Save job at home and slot 1 empty. */
public class ContinueTest extends MapDriver {

	@BeforeClass
	public static void launch() throws Exception {
		start(-6);
	}

	@Test
	public void savedSlotRestoresTheGameAndEmptySlotIsRefused() throws Exception {
		openMenu();
		pick(0, 0);
		key(-5);
		menuAt(3000, 100);
		key(-7); // the right soft key skips the story
		waitMap();

		mapToHome();
		key(-2);
		key(-2); // row 2: save
		key(-5);
		waitAt(5300, 100);
		key(-5); // slot 0, empty so written at once
		waitAt(5000, 100);
		CardTable model = canvas.setupScreen.model;
		int[][][][] saved = model.cardGrid;
		int[] scores = GameUtils.stageScores.clone();

		key(-7); // back to the map, then the system menu: 4.main menu, left side confirms
		waitMap();
		mapToMainMenu();
		assertEquals(1, canvas.menuScreen.state[3]); // a save preselects Continue

		key(-5);
		menuAt(3100, 100);
		String[] labels = (String[]) field(GameScreens.class, canvas.menuScreen, "saveLabels");
		assertEquals("已保存", labels[0]);
		assertEquals(GameUtils.getTextSlice(11, 1)[0], labels[1]);
		key(-2); // slot 1 is empty: fire leaves the list up
		key(-5);
		Thread.sleep(1000);
		menuAt(3100, 100);
		assertEquals(1, canvas.menuScreen.state[3]);

		key(-1);
		key(-5);
		waitMap();
		assertNotSame(saved, model.cardGrid);
		assertEquals(scores[0], GameUtils.stageScores[0]);
		assertEquals(scores[1], GameUtils.stageScores[1]);
		for (int set = 0; set < 2; set++) { // deck and box, ids and levels
			for (int kind = 0; kind < 2; kind++) {
				for (int row = 0; row < 2; row++) {
					assertArrayEquals(saved[set][kind][row], model.cardGrid[set][kind][row]);
				}
			}
		}
	}
}
