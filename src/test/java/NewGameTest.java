import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** J3: new game from column 0, row 0. */
public class NewGameTest extends MenuSteps {

	@BeforeClass
	public static void launch() throws Exception {
		start(-6);
	}

	@Test
	public void bannerFadesStoryPagesTurnAndTheMapOpensWithMoneyAndStartingDeck() throws Exception {
		openMenu();
		pick(0, 0);
		key(-5);
		menuAt(3000, 0);
		// The banner (96x24, centred at 120,96) is drawn six times at rising brightness.
		Set<Integer> shades = new HashSet<Integer>();
		int[] pixel = new int[1];
		while (canvas.menuScreen.state[1] == 0) {
			canvas.backBuffer.getRGB(pixel, 0, 1, 120, 96, 1, 1);
			shades.add(pixel[0]);
			Thread.sleep(5);
		}
		assertTrue("banner shades " + shades, shades.size() >= 5);

		menuAt(3000, 100);
		int pages = (CardGameStrings.introStoryText.length + 2) / 3;
		for (int page = 1; page < pages; page++) {
			turnPage();
			assertEquals(3000, canvas.menuScreen.state[0]);
			assertEquals(1000, canvas.screenState[0]);
		}
		turnPage(); // past the last page the story ends and the game starts
		waitMap();

		assertEquals(1000, GameUtils.stageScores[1]);
		assertEquals(0, GameUtils.stageScores[0]);
		int[][][][] grid = canvas.setupScreen.model.cardGrid;
		int[][] init = startingDeck();
		int[][] rows = { grid[0][0][0], grid[0][0][1], grid[0][1][0], grid[0][1][1] };
		for (int r = 0; r < 4; r++) {
			int[] expected = GameUtils.createFilledIntArray(rows[r].length);
			System.arraycopy(init[r], 0, expected, 0, init[r].length);
			assertArrayEquals(expected, rows[r]);
		}
	}

	@Test
	public void aChatPageShowsBothOfItsWrappedLines() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 6; i++) { // long enough to wrap, short enough for the five pages of a line
			text.append(CardGameStrings.chapter19Dialogue[0].substring(2));
		}
		assertTrue(ResourceLoader.wrapText(GameUtils.screenWidth - 30, text.toString()).length > 1);
		TextRecorder recorder = new TextRecorder();
		GameUtils.showChatLine(recorder, "00" + text, false, false);
		StringBuffer shown = new StringBuffer();
		for (String s : recorder.drawn) {
			if (!s.startsWith("[")) { // the speaker's name
				shown.append(s);
			}
		}
		assertEquals(text.toString(), shown.toString());
	}

	/** Fire turns a page; the story loop counts a frame each time round, so wait for two. */
	private static void turnPage() throws Exception {
		final int frame = GameUtils.frameCount;
		key(-5);
		waitFor(new Check() {
			public boolean ok() {
				return GameUtils.frameCount > frame + 2 || canvas.screenState[0] != 1000;
			}
		}, 10000);
	}

	private static int[][] startingDeck() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				NewGameTest.class.getResourceAsStream("/data/cn1/card_init.txt"), "UTF-8"));
		int[][] rows = new int[4][];
		for (int r = 0; r < 4; r++) {
			String[] cells = in.readLine().replaceAll("[{} ]", "").split(",");
			rows[r] = new int[cells.length];
			for (int i = 0; i < cells.length; i++) {
				rows[r][i] = Integer.parseInt(cells[i]);
			}
		}
		in.close();
		return rows;
	}
}
