import java.lang.reflect.Field;

/** Steps through the title and the main menu shared by the menu job tests (J3-J9, J11). */
public abstract class MenuSteps extends GameDriver {

	/** Waits until the main-menu screen shows the given screen and phase. */
	protected static void menuAt(final int screen, final int phase) throws Exception {
		waitFor(new Check() {
			public boolean ok() {
				return inMenu(screen, phase);
			}
		}, 20000);
	}

	/** Whether the main-menu screen shows the given screen and phase. */
	protected static boolean inMenu(int screen, int phase) {
		return canvas.screenState[0] == 1000 && canvas.menuScreen.state[0] == screen
				&& canvas.menuScreen.state[1] == phase;
	}

	/** Any key on the title opens the main menu. */
	protected static void openMenu() throws Exception {
		menuAt(1000, 100);
		key(-5);
		menuAt(2000, 100);
	}

	/** Slides right to the column, then steps down to the row. */
	protected static void pick(int column, int row) throws Exception {
		while (canvas.menuScreen.state[2] != column) {
			key(-4);
			menuAt(2000, 100);
		}
		while (canvas.menuScreen.state[3] != row) {
			key(-2);
		}
	}

	/** Waits for the world map at rest, answering any chat on the way with fire. */
	protected static void waitMap() throws Exception {
		waitFor(new Check() {
			public boolean ok() throws Exception {
				if (GameUtils.isWaiting) {
					key(-5);
				}
				return canvas.screenState[0] == 2000 && canvas.setupScreen.state[0] == 1000
						&& canvas.setupScreen.state[1] == 100 && !GameUtils.isWaiting;
			}
		}, 60000);
	}

	/** Whether the MIDlet has told MicroEmulator that it is destroyed. */
	protected static boolean destroyed() throws Exception {
		return ((Boolean) field(javax.microedition.midlet.MIDlet.class, midlet, "destroyed")).booleanValue();
	}

	/** Reads a field the player sees only on screen (private to the game's classes). */
	protected static Object field(Class<?> owner, Object of, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}
}
