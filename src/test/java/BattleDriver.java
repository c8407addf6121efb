import javax.microedition.rms.RecordStore;

/** Helpers of the battle job tests (J13-J16): reaching the map, the gate and a battle by keys. */
public abstract class BattleDriver extends MapDriver {
	protected static final long LONG = 180000;

	protected static void until(Check check) throws Exception {
		waitFor(check, LONG);
	}

	/** Answers chat lines (fire) until none has waited for three seconds. */
	protected static void chats() throws Exception {
		while (true) {
			long end = System.currentTimeMillis() + 3000;
			while (!GameUtils.isWaiting && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			if (!GameUtils.isWaiting) {
				return;
			}
			key(-5);
		}
	}

	/** Waits as until does, answering chat lines (fire) on the way. */
	protected static void untilAnswering(final Check check) throws Exception {
		until(new Check() {
			public boolean ok() throws Exception {
				if (GameUtils.isWaiting) {
					key(-5);
				}
				return check.ok();
			}
		});
	}

	protected static Check menu(final int s0, final int s1) {
		return new Check() {
			public boolean ok() {
				return inMenu(s0, s1);
			}
		};
	}

	protected static Check scene(final int s0, final int s1) {
		return new Check() {
			public boolean ok() {
				return at(s0, s1);
			}
		};
	}

	protected static Check battle(final int s0, final int s1) {
		return new Check() {
			public boolean ok() {
				return canvas.screenState[0] == 3000 && canvas.battleMenu.state[0] == s0 && canvas.battleMenu.state[1] == s1;
			}
		};
	}

	/** From the title or the main menu: column 0, row 0 or 1, fire. */
	protected static void menuRow(int row) throws Exception {
		until(new Check() {
			public boolean ok() throws Exception {
				if (menu(1000, 100).ok()) {
					key(-5);
				}
				return menu(2000, 100).ok();
			}
		});
		while (canvas.menuScreen.state[3] != row) {
			key(row == 0 ? -1 : -2);
		}
		key(-5);
	}

	/** New game: skips the intro story with the right soft key and answers the first chat. */
	protected static void newGame() throws Exception {
		menuRow(0);
		until(menu(3000, 100));
		key(-7);
		until(scene(1000, 50));
		chats();
		until(scene(1000, 100));
	}

	/** Writes a save image as record store save0 and loads it through Continue. */
	protected static void continueWith(byte[] image) throws Exception {
		if (GameUtils.storeExists("save0")) {
			RecordStore.deleteRecordStore("save0");
		}
		RecordStore store = RecordStore.openRecordStore("save0", true);
		store.addRecord(image, 0, image.length);
		store.closeRecordStore();
		menuRow(1);
		until(menu(3100, 100));
		key(-5);
		until(scene(1000, 100));
	}

	/** A save image as CardTable.saveGame lays it out: the deck's creatures by id and level, n magic cards of one id. */
	protected static byte[] save(int stage, int money, int[] creatures, int[] levels, int magic, int n) {
		byte[] d = new byte[450];
		java.util.Arrays.fill(d, 10, 400, (byte) -1);
		d[0] = (byte) stage;
		d[3] = (byte) (money >> 8);
		d[4] = (byte) money;
		for (int i = 0; i < creatures.length; i++) {
			d[10 + i] = (byte) creatures[i];
			d[34 + i] = (byte) levels[i];
		}
		for (int i = 0; i < n; i++) {
			d[60 + i] = (byte) magic;
			d[72 + i] = 0;
		}
		for (int i = 0; i < 16; i++) {
			d[400 + i] = (byte) (i % 4 == 1 ? i : 0);
		}
		return d;
	}

	/** From the map (gate chosen) or a gate page: start, then the story pages, chats and tutorial question until the hand is up. */
	protected static void startFromGate() throws Exception {
		if (canvas.setupScreen.state[0] == 1000) {
			key(-5);
			until(scene(2000, 100));
		}
		key(-5);
		until(scene(2000, 900));
		key(-5);
		until(new Check() {
			public boolean ok() throws Exception {
				if (canvas.screenState[0] != 3000) {
					return false;
				}
				int[] s = canvas.battleMenu.state;
				if (GameUtils.isWaiting) {
					key(-5);
				} else if (s[0] == 0) {
					key(-7);
				} else if (s[0] == 500 && s[1] == 100) {
					key(-4);
					key(-5);
				}
				return s[0] == 3000 && s[1] == 1110;
			}
		});
	}

	/** Lets the code's own AI play side 0 (score above 10, then *) until the battle's result is up. */
	protected static void aiToResult() throws Exception {
		GameUtils.score = 11;
		key(42);
		untilAnswering(new Check() {
			public boolean ok() {
				int[] s = canvas.battleMenu.state;
				return s[0] == 5000 && (s[1] == 1100 || s[1] == 1200);
			}
		});
	}

	/** Opens the system menu (right soft key) and waits for it to take keys. */
	protected static void systemMenu() throws Exception {
		key(-7);
		waitSystemPhase(10);
	}

	protected static GameState side(int s) throws Exception {
		return ((GameState[]) field("slots"))[s];
	}

	/** Reads a field of the battle screen. */
	protected static Object field(String name) throws Exception {
		return field(BattleMenu.class, canvas.battleMenu, name);
	}

	/** The hand row (cursor index) holding a card of the given table (0 creature, 1 magic) and level, or -1. */
	protected static int handRow(int table, int level) throws Exception {
		int[][] cards = side(0).cards;
		for (int i = 0; i < 8; i++) {
			if (cards[i][0] == table && (level < 0 || cards[i][2] == level)) {
				return i;
			}
		}
		return -1;
	}

	/** Moves the hand cursor to the row and fires. */
	protected static void play(int row) throws Exception {
		while (side(0).cursor[0] != row) {
			key(side(0).cursor[0] < row ? -4 : -3);
		}
		key(-5);
	}
}
