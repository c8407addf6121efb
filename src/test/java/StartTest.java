import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1 start and J2 main menu. */
public class StartTest extends GameDriver {

	@BeforeClass
	public static void launch() throws Exception {
		start(-6);
	}

	@Test
	public void splashAnswerLeadsToTitleWithSoundOnThenMenuColumnsAndRows() throws Exception {
		assertTrue(SplashScreen.useSound);
		assertEquals(1, GameUtils.options[0]);
		waitFor(new Check() {
			public boolean ok() {
				return canvas.menuScreen.state[0] == 1000 && canvas.menuScreen.state[1] == 100;
			}
		}, 10000);
		assertEquals(1000, canvas.screenState[0]);

		key(-5); // any key leaves the title
		waitFor(new Check() {
			public boolean ok() {
				return canvas.menuScreen.state[0] == 2000 && canvas.menuScreen.state[1] == 100;
			}
		}, 10000);
		assertEquals(0, canvas.menuScreen.state[2]);

		key(-2); // down: next row of column 0 (three icons)
		assertEquals(1, canvas.menuScreen.state[3]);
		key(-1);
		key(-1); // up wraps to the last row
		assertEquals(2, canvas.menuScreen.state[3]);

		key(-4); // right slides to column 1, row 0
		assertEquals(1, menuAfterSlide());
		assertEquals(0, canvas.menuScreen.state[3]);
		key(-3);
		assertEquals(0, menuAfterSlide());
		key(-3); // left from column 0 wraps to column 4
		assertEquals(4, menuAfterSlide());
	}

	private static int menuAfterSlide() throws Exception {
		waitFor(new Check() {
			public boolean ok() {
				return canvas.menuScreen.state[1] == 100;
			}
		}, 5000);
		return canvas.menuScreen.state[2];
	}
}
