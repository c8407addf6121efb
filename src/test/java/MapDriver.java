import static org.junit.Assert.assertEquals;

/** Helpers for the world-map jobs: a new game up to the map, and waits on the map's screens. */
public abstract class MapDriver extends MenuSteps {

	/** Launches the MIDlet (sound off), leaves the title and starts a new game (column 0, row 0). */
	protected static void launchNewGame() throws Exception {
		start(-7);
		openMenu();
		key(-5);
		// The intro story pages: the right soft key leaves them (repeated until the story has begun).
		while (canvas.screenState[0] != 2000) {
			key(-7);
			Thread.sleep(300);
		}
	}

	/** From the map: up to home (place 3), fire, its menu. */
	protected static void mapToHome() throws Exception {
		key(-1);
		key(-5);
		waitAt(5000, 100);
	}

	/** From the map or a battle's attack phase: system menu, its last row (main menu), the question answered "move". */
	protected static void mapToMainMenu() throws Exception {
		key(-7);
		waitSystemPhase(10);
		key(-1);
		key(-5);
		waitSystemPhase(300);
		key(-3);
		key(-5);
		menuAt(2000, 100);
	}

	/** From the main menu (Continue preselected when a save exists): load a slot, then the map. */
	protected static void continueSlot(int slot) throws Exception {
		assertEquals(1, canvas.menuScreen.state[3]);
		key(-5);
		waitFor(new Check() {
			public boolean ok() {
				return canvas.menuScreen.state[0] == 3100 && canvas.menuScreen.state[1] == 100;
			}
		}, 10000);
		if (slot == 1) {
			key(-2);
		}
		key(-5);
		waitAt(1000, 100);
	}

	protected static void waitSystemPhase(final int phase) throws Exception {
		waitFor(new Check() {
			public boolean ok() throws Exception {
				return field(GameUtils.class, null, "phase").equals(phase);
			}
		}, 10000);
	}

	protected static boolean at(int screen, int phase) {
		return canvas.screenState[0] == 2000 && canvas.setupScreen.state[0] == screen
				&& canvas.setupScreen.state[1] == phase;
	}

	/** Waits until the map renderer shows this screen in this phase. */
	protected static void waitAt(final int screen, final int phase) throws Exception {
		waitFor(new Check() {
			public boolean ok() {
				return at(screen, phase);
			}
		}, 20000);
	}

	protected static int[][][][] grid() {
		return canvas.setupScreen.model.cardGrid;
	}

	/** Filled slots of a row within its first n entries. */
	protected static int filled(int[] row, int n) {
		int count = 0;
		for (int i = 0; i < n; i++) {
			if (row[i] != -1) {
				count++;
			}
		}
		return count;
	}

	/** The colour (RGB) of one pixel of the frame the game draws. */
	protected static int pixel(int x, int y) {
		int[] rgb = new int[1];
		canvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
