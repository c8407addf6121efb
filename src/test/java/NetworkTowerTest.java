import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** J16: the network tower's two choices, the 4-digit connection number, "connecting" and back to the map. */
public class NetworkTowerTest extends BattleDriver {

	@BeforeClass
	public static void launch() throws Exception {
		start(-7);
	}

	@Test
	public void choicesConnectionNumberAndBack() throws Exception {
		newGame();
		tap(45, 90); // the place has no key: a tap selects it, a second one enters
		tap(45, 90);
		until(scene(4000, 0));
		key(-5);
		until(scene(4000, 90));
		key(-5);
		connectingThenMap();

		tap(45, 90);
		until(scene(4000, 0));
		key(-2);
		key(-5);
		until(scene(4000, 90));
		key(-5);
		number("____");
		key(49);
		key(50);
		number("12__");
		key(-6);
		number("1___");
		key(-6);
		key(-6); // deleting on an empty number goes back, on the second choice
		until(scene(4000, 0));
		assertEquals(1, canvas.setupScreen.state[2]);
		key(-5);
		until(scene(4000, 90));
		key(-5);
		number("____");
		for (int k = 49; k <= 52; k++) {
			key(k);
		}
		connectingThenMap();
	}

	private static void number(final String digits) throws Exception {
		final Field pin = SetupScreen.class.getDeclaredField("pinBuffer");
		final Field texts = SetupScreen.class.getDeclaredField("texts");
		pin.setAccessible(true);
		texts.setAccessible(true);
		until(new Check() {
			public boolean ok() throws Exception {
				return scene(4000, 200).ok() && texts.get(canvas.setupScreen) != null
						&& digits.equals(String.valueOf(pin.get(canvas.setupScreen)));
			}
		});
	}

	private static void connectingThenMap() throws Exception {
		until(battle(150, 100));
		assertEquals(2, canvas.battleMenu.rules.cursor);
		key(-5);
		until(scene(1000, 100));
		assertEquals(2, canvas.setupScreen.state[2]);
	}
}
