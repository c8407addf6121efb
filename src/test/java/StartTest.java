import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** J1 start and J2 main menu. */
public class StartTest extends GameDriver {

	@BeforeClass
	public static void launch() throws Exception {
		// While the splash is up, the window is iconified and restored (pauseApp, startApp), and
		// more paints come than the splash's ticks: the same splash goes on to the title.
		atSplash = new Check() {
			SplashScreen first;
			Graphics extra;

			public boolean ok() throws Exception {
				if (first == null) {
					first = splash;
					extra = Image.createImage(240, 320).getGraphics();
					MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
					access.pauseApp();
					access.startApp();
				}
				assertSame(first, midlet.display.getCurrent());
				for (int i = 0; i < 20; i++) {
					splash.paint(extra);
				}
				return true;
			}
		};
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
