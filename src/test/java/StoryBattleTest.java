import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** J13: the gate's region pages, a locked region refused, the confirm box, then the battle against /data/com/cd0. */
public class StoryBattleTest extends BattleDriver {

	@BeforeClass
	public static void launch() throws Exception {
		start(-7);
	}

	@Test
	public void gatePagesLeadToTheStageBattle() throws Exception {
		newGame();
		assertEquals(0, canvas.setupScreen.state[2]); // the gate
		key(-5);
		until(scene(2000, 100));
		assertEquals(0, canvas.setupScreen.state[3]);
		assertEquals(0, GameUtils.getStageProgress(0));
		assertTrue(!grey(130));

		key(-4); // page 1 is not reached yet: drawn grey and refused
		until(scene(2000, 100));
		assertEquals(1, canvas.setupScreen.state[3]);
		assertTrue(grey(131));
		key(-5);
		until(scene(2000, 910));
		until(scene(2000, 100));
		assertEquals(1, canvas.setupScreen.state[3]);

		key(-3);
		until(scene(2000, 100));
		assertEquals(0, canvas.setupScreen.state[3]);
		startFromGate();
		assertEquals(0, GameUtils.level);

		// The opponent plays deck cd0: its magic untouched, its creatures in the deck table or on the field.
		int[][] deck = canvas.resourceLoader.readIntTable("/data/com/cd0", 4);
		GameState opponent = side(1);
		assertArrayEquals(deck[2], Arrays.copyOf(opponent.tables[1][0], deck[2].length));
		int[] creatures = opponent.tables[0][0].clone();
		for (int i = 0; i < 5; i++) {
			if (opponent.units[i][0] >= 0) {
				creatures[indexOfEmpty(creatures)] = opponent.units[i][0];
			}
		}
		int[] expected = deck[0].clone();
		int[] actual = Arrays.copyOf(creatures, expected.length);
		Arrays.sort(expected);
		Arrays.sort(actual);
		assertArrayEquals(expected, actual);
	}

	private static int indexOfEmpty(int[] row) {
		for (int i = 0; i < row.length; i++) {
			if (row[i] < 0) {
				return i;
			}
		}
		return -1;
	}

	private static boolean grey(final int image) throws Exception {
		until(new Check() {
			public boolean ok() {
				return canvas.setupScreen.model.iconImages[image] != null;
			}
		});
		Image page = canvas.setupScreen.model.iconImages[image];
		int[] px = new int[1];
		page.getRGB(px, 0, 1, page.getWidth() / 2, page.getHeight() / 2, 1, 1);
		int r = px[0] >> 16 & 255, g = px[0] >> 8 & 255, b = px[0] & 255;
		if (r != g || g != b) {
			return false;
		}
		// The grey lies between the darkest and the brightest channel of the page's own colour.
		byte[] png = canvas.resourceLoader.readResource("/etc/" + image + ".png");
		int[] rgb = { png[41] & 255, png[42] & 255, png[43] & 255 };
		Arrays.sort(rgb);
		assertTrue("grey " + g + " within " + Arrays.toString(rgb), rgb[0] <= g && g <= rgb[2]);
		return true;
	}
}
