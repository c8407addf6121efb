import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J5: exit from column 0, row 2. The MIDlet is gone afterwards, so this class runs alone. */
public class ExitTest extends MenuSteps {

	@BeforeClass
	public static void launch() throws Exception {
		start(-6);
	}

	@Test
	public void noReturnsToTheMenuYesShowsTheSecondPageThenQuits() throws Exception {
		openMenu();
		pick(0, 2);
		key(-5);
		menuAt(3200, 0);
		key(-7); // 否
		menuAt(2000, 100);
		assertEquals(0, canvas.menuScreen.state[2]);

		pick(0, 2);
		key(-5);
		menuAt(3200, 0);
		key(-6); // 是
		assertEquals(Boolean.TRUE, field(GameScreens.class, null, "showWebInfo"));
		assertFalse(destroyed());
		key(-7); // 退出
		waitFor(new Check() {
			public boolean ok() throws Exception {
				return destroyed();
			}
		}, 10000);
		assertTrue(destroyed());
	}
}
