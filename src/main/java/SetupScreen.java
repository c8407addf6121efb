/*
 * Drives the setup side of the game: a world map of five locations, a stage selector, a PIN-entry
 * screen, deck editing, card fusion, saving and a shop. All of it runs as one state machine held
 * in state[0..3]. paint and keyPressed each dispatch on state[0], the screen, and then on
 * state[1], the phase within that screen. state[2] and state[3] hold per-screen cursors or
 * sub-phases, and setState changes all four at once. Input handlers mostly just change state, and
 * the next paint does the drawing, animation or data change that the new state asks for. Card data
 * lives in model.cardGrid[row][set][0 = ids, 1 = levels][slot], and each row's cursor lives in
 * model.stateData[row][set] = {visible column, scroll offset}.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 提供游戏初始化和各个菜单的绘图与交互逻辑。
final public class SetupScreen {
	public GameCanvas game;
	/**
	 * Set from outside after construction. The first paint dereferences it in case 0, so it must
	 * be assigned before that call.
	 */
	public CardTable model;
	/**
	 * Index 0 is the screen, 1 the phase, and 2 and 3 the screen-specific selection or sub-phase.
	 * setState keeps any entry whose argument is negative.
	 */
	public int[] state;

	/**
	 * Screen centres of the five map locations, filled in paint case 0. They are used for the map
	 * sprites, the pointer and the zoom in and out.
	 */
	private int[][] slotPos;
	/**
	 * Wrapped location names, one String[] per location, built only once and shown in the map's
	 * info bar.
	 */
	private String[][] labels;
	/**
	 * Usable slot counts per level index. countSlots uses an entry directly for 12-entry arrays
	 * and doubled for 24-entry arrays, so level index 0 allows 8 of 12 or 16 of 24 slots.
	 */
	private final byte[] sizes = { 8, 8, 9, 9, 10, 11, 11, 12 };
	/**
	 * Shop offers with a two-int cursor, created on the first initialization and read by the shop
	 * screen 6000.
	 */
	public Shop picker;
	/**
	 * Four-character PIN being typed, where '_' marks an unfilled position.
	 */
	private StringBuffer pinBuffer;
	/**
	 * PIN screen text lines, loaded lazily and cleared once the PIN is complete. Its third entry
	 * is overwritten with pinBuffer on every frame.
	 */
	private String[] texts;


	/**
	 * All four state entries start at 0, so the first paint runs the initialization in case 0.
	 */
	public SetupScreen(GameCanvas game) {
		this.state = new int[] { 0, 0, 0, 0 };
		this.game = game;
	}

	/**
	 * Case 0 falls through into case 10, which falls into case 1000. A single first call therefore
	 * lays out the map, loads the tables, shows the splash and enters map phase 0.
	 */
	public final void paint(Graphics g) {
		switch (state[0]) {
		case 0:
			model.reset();
			// Vertical spread taken from the card height, so a cardHeight of 42 gives a gap of 2.
			// Entries 1 and 4 of globalState later position the count labels, and entries 3 and 6
			// position card rows 0 and 1.
			int gap = (model.cardHeight - 38) / 2;
			model.globalState = new int[] { 0,
					GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(50) - gap, 0,
					GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(24) - gap / 4,
					GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(7) + gap / 2, 0,
					GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(32) + gap, 0 };
			this.slotPos = new int[5][2];
			// The first five ints are x offsets from the screen centre and the next five are y
			// offsets measured up from a point one poster height below the centre, so the file
			// must hold at least ten ints.
			int[] data = game.resourceLoader.readInts("/data/cn1/world_pos.txt");
			Image poster = GameUtils.createImageFromPath("/etc/002.png");
			for (int i = 0; i < 5; i++) {
				this.slotPos[i][0] = GameUtils.screenWidth / 2 + data[i];
				this.slotPos[i][1] = GameUtils.screenHeight / 2 + poster.getHeight() - data[i + 5];
				// Each location gets an 80x40 tap area centred on its point, in mainMenuRects
				// indexes 0 to 4.
				GameUtils.setHitRect(GameUtils.mainMenuRects, i, 80, 40, this.slotPos[i][0] - 40, this.slotPos[i][1] - 20, 0);
			}

			// Location 2's coordinates are zeroed after its hit rect has been set, and the map
			// drawing loop skips index 2.
			this.slotPos[2][0] = 0;
			this.slotPos[2][1] = 0;
			// Built once. Later re-initializations reuse the cached lines.
			if (labels == null) {
				labels = new String[5][];
				String[] text = CardGameStrings.locationNames;
				for (int i = 0; i < 5; i++) {
					labels[i] = ResourceLoader.wrapText(GameUtils.screenWidth, text[i]);
				}

			}

			// The shop survives re-initialization, so bought offers stay removed.
			if (this.picker == null) {
				this.picker = new Shop(this, null);
			}
		// Reached by fall-through from case 0 or directly. The stat and growth tables are reloaded
		// here before the splash is drawn.
		case 10:
			this.model.statTable = this.game.resourceLoader.readResource("/data/cn1/c.txt");
			this.model.cardNames = CardGameStrings.creatureNames;
			this.model.growthTable = this.game.resourceLoader.readResource("/data/cn1/m.txt");
			this.model.monsterNames = CardGameStrings.spellNames;
			// The splash is drawn straight to the front graphics between shakeIn and shakeOut, not
			// through the back buffer.
			GameUtils.shakeIn();
			drawSplash(game.frontGraphics);
			GameUtils.shakeOut();

			// Moves to map phase 0 while keeping state[2], so the selected location is preserved,
			// then falls into case 1000 in the same call.
			this.setState(1000, 0, -1, 0);

		case 1000:
			switch (this.state[1]) {
			case 0:
				// Phase 0 runs once: it starts the map music and advances to phase 50.
				this.setState(-1, 50, -1, 0);
				this.game.sound.playMidi(true, 1);
				break;
			case 50:
				// The intro chat shows only while newGame is set, and clearing the flag keeps it
				// from showing again.
				if (this.model.newGame) {
					GameUtils.showChat(g, "99", 0, true);
					this.model.newGame = false;
					this.game.drawTransition(g);
					this.setState(-1, 100, -1, 0);
					break;
				}

				this.setState(-1, 100, -1, 0);
				break;
			case 100:
				this.game.drawFrontBuffer();

				// Sprite ids 328 to 332 belong to the five locations, drawn 40 pixels above each
				// point.
				for (int i = 0; i < this.slotPos.length; ++i) {
					if (i != 2) {
						GameUtils.drawSprite(g, 1, 328 + i, this.slotPos[i][0],
								this.slotPos[i][1] - 40, 17);
					}
				}

				// The pointer and info bar follow state[2], the selected location, which key and
				// pointer handlers change.
				GameUtils.drawPointer(g, this.slotPos[this.state[2]][0],
						this.slotPos[this.state[2]][1]);
				GameUtils.drawInfoBar(g, this.labels[this.state[2]]);
				this.game.flushBackBuffer();
				break;
			case 1000:
				// Only locations 0 to 2 are gated by checkLevel. Any nonzero result leads to the
				// message phase 2000, and otherwise phase 1100 zooms into the location.
				if (this.state[2] < 3 && this.checkLevel(this.state[2]) > 0) {
					this.setState(-1, 2000, -1, 0);
				} else {
					this.setState(-1, 1100, -1, 0);
				}
				break;
			case 1100:
				this.game.drawFrontBuffer();
				GameUtils.zoomIn(this.slotPos[this.state[2]][0],
						this.slotPos[this.state[2]][1]);
				// The target screen is 2000 + location * 1000, so location 0 opens the stage
				// selector (2000), 1 a battle (3000), 2 PIN entry (4000), 3 the deck menu (5000)
				// and 4 the shop (6000).
				this.setState(2000 + this.state[2] * 1000, 0, 0, 0);
				this.game.sound.closePlayer();
				break;
			case 2000:
				this.game.drawFrontBuffer();
				String[] message = null;
				if (this.checkLevel(this.state[2]) == 1) {
					// The first three values are the set 0 card minimums and the last three the
					// set 1 minimums for locations 0 to 2. They match checkLevel: location 1 needs
					// 24 and 12.
					int i1 = new int[] { 16, 24, 16, 8, 12, 8 }[this.state[2]];
					int i2 = new int[] { 16, 24, 16, 8, 12, 8 }[3 + this.state[2]];
					message = new String[] {
							GameUtils.getTextSlice(92, 1)[0] + i1
									+ GameUtils.getTextSlice(93, 1)[0] + i2
									+ GameUtils.getTextSlice(94, 1)[0],
							GameUtils.getTextSlice(95, 1)[0] };
				} else {
					// checkLevel returned 2, the level-0 card rule, so the fixed two-line text is
					// shown instead.
					message = GameUtils.getTextSlice(96, 2);
				}

				GameUtils.drawTextBlock(g, message);
				// titleRects[0] is image 324 anchored at the bottom-right corner (anchor 40). A
				// tap on it, or any key in handleKeyMenu, returns to phase 100.
				GameUtils.setHitRect(GameUtils.titleRects, 0, 1, 324, GameUtils.screenWidth - 2,
						GameUtils.screenHeight - 2, 40);
				this.game.flushBackBuffer();
			default:
			}
			return;
		case 2000:
			this.paintSelect(g);
			return;
		// Hands control to a new BattleMenu with cursor 1. The setup state is reset to map phase 0
		// at location 0, ready for when the canvas comes back.
		case 3000:
			this.model.cursor = 1;
			this.game.battleMenu = new BattleMenu(this.game, this.model, null);
			this.game.setScreenState(3000, 0, 0, 0);
			this.setState(1000, 0, 0, 0);
			return;
		case 4000:
			this.paintNameEntry(g);
			return;
		case 5000:
			this.paintMenu(g);
			return;
		case 5100:
			switch (this.state[1]) {
			// Phase 0 only seeds the cursor and falls straight into drawing.
			case 0:
				this.setState(-1, 100, 0, 0);
			case 100:
				this.drawBoard(g, this.model.slotCount);
				// state[3] > 0 means the info overlay is on. It describes the card at visible
				// column plus scroll offset, or shows the blank box for an empty slot.
				if (this.state[3] > 0) {
					if (this.currentValue(0) != -1) {
						int pos = this.model.stateData[this.state[2]][this.model.slotCount][0]
								+ this.model.stateData[this.state[2]][this.model.slotCount][1];
						this.drawMessage(g, this.model.cardGrid[this.state[2]][this.model.slotCount][0][pos],
								this.getSlotData(this.state[2], this.model.slotCount, 1)[pos], this.model.slotCount,
								this.state[2]);
					} else {
						SetupScreen.drawBlankDisplay(g);
					}
				}

				this.game.flushBackBuffer();
				break;
			case 1000:
				// On leaving, the row cursors for both rows and both sets are reset, and the
				// screen goes back to the deck menu with entry 0 highlighted.
				this.model.stateData = new int[2][2][2];
				this.setState(5000, 100, 0, 0);
			default:
				return;
			}
			return;
		case 5200:
			this.drawPicker(g);
			return;
		case 5300:
			this.paintResult(g);
			return;
		case 6000:
			this.paintRanking(g);
			return;
		case 10000:
			// GameUtils owns this screen until updateScreen returns false. Control then returns to
			// the map, keeping the phase and selection set before entering.
			if (!GameUtils.updateScreen(g)) {
				this.setState(1000, -1, -1, -1);
			}
			break;
		default:
		}
	}

	/**
	 * Mirrors paint's dispatch. Screens 0 and 3000 ignore keys, and most cases only change state
	 * for the next paint.
	 */
	public final void keyPressed(int key) {
		switch (this.state[0]) {
		case 0:
			return;
		case 1000:
			this.handleKeyMenu(key);
			return;
		case 2000:
			this.handleKeyPicker(key);
			return;
		case 3000:
			return;
		case 4000:
			switch (this.state[1]) {
			// PIN screen phase 0 chooses between two options. Key 8 leaves through phase 1000,
			// which zooms back to the map.
			case 0:
				switch (key) {
				case 8:
					this.setState(-1, 1000, -1, -1);
					break;
				case 50:
				case 56:
				case 141:
				case 146:
					// Only keys 141 and 50 step back. With two entries, wrapIndex makes either
					// direction toggle.
					int i = key != 141 && key != 50 ? 1 : -1;
					this.state[2] = GameUtils.wrapIndex(this.state[2], i, 2);
					break;
				case 53:
				case 131:
					this.setState(-1, 90, -1, 0);
				}
				break;
			// Yes/no confirmation in state[3], where 0 is yes. Confirming option 0 starts a battle
			// with no PIN (phase 100), option 1 opens PIN entry (phase 200), and no returns to
			// phase 0.
			case 90:
				switch (key) {
				case 8:
					this.setState(-1, 0, -1, -1);
					break;
				case 50:
				case 56:
				case 141:
				case 146:
					this.state[3] = this.state[3] == 0 ? 1 : 0;
					break;
				case 53:
				case 131:
					if (this.state[3] == 0) {
						if (this.state[2] == 0) {
							this.setState(-1, 100, 0, 0);
						} else {
							this.setState(-1, 200, 0, 0);
						}
					} else {
						this.setState(-1, 0, -1, 0);
					}

					return;
				}
				break;
			// Keys are ignored until paint has loaded texts. Key 8 blanks the rightmost filled
			// character, or returns to phase 0 with option 1 selected if all four are blank.
			case 200:
				if (this.texts != null) {
					if (key == 8) {
						if (!this.pinBuffer.toString().equals("____")) {
							for (int i = 3; i >= 0; --i) {
								if (this.pinBuffer.charAt(i) != '_') {
									this.pinBuffer.setCharAt(i, '_');
									break;
								}
							}
						} else {
							this.setState(-1, 0, 1, 0);
						}
					}

					// Digit key codes 48 to 57 cast to the characters '0' to '9', written into the
					// first blank position. paint notices when all four are filled.
					if (key >= 48 && key <= 57) {
						for (int i = 0; i < 4; ++i) {
							if (this.pinBuffer.charAt(i) == '_') {
								this.pinBuffer.setCharAt(i, (char) key);
								break;
							}
						}
					}
				}
				break;
			default:
			}
			return;
		case 5000:
			// Deck menu with three entries in state[2]. Confirming moves to phase 1000, where
			// paintMenu sorts the grids and enters screen 5100, 5200 or 5300.
			switch (this.state[1]) {
			case 100:
				switch (key) {
				case 9:
					this.setState(-1, 2000, 0, 0);
					return;
				case 50:
				case 56:
				case 141:
				case 146:
					int i = key == 141 || key == 50 ? -1 : 1;
					this.state[2] = GameUtils.wrapIndex(this.state[2], i, 3);
					break;
				case 53:
				case 131:
					this.setState(-1, 1000, -1, 0);
				default:
					return;
				}
			default:
				return;
			}
		case 5100:
			this.handleKeyEdit(key);
			return;
		case 5200:
			this.handleMenuKey(key);
			return;
		case 5300:
			// Save slot list, with the selection in state[3]. Confirming an existing "save"+n
			// store asks before overwriting (phase 200), while a new slot saves at once (phase
			// 1000).
			switch (this.state[1]) {
			case 100:
				switch (key) {
				case 9:
					this.setState(-1, 10000, 0, 0);
					break;
				case 50:
				case 56:
				case 141:
				case 146:
					// Only key 141 steps back. With a range of 2, every step simply toggles.
					int i = key == 141 ? -1 : 1;
					this.state[3] = GameUtils.wrapIndex(this.state[3], i, 2);
					break;
				case 53:
				case 131:
					if (this.state[3] == 0 || this.state[3] == 1) {
						if (GameUtils.storeExists("save" + this.state[3])) {
							this.setState(-1, 200, -1, -1);
						} else {
							this.setState(-1, 1000, -1, -1);
						}
						break;
					}

					this.setState(-1, 2000, 0, 0);
				default:
					return;
				}
				return;
			case 200:
				// Overwrite prompt: 0 saves, and anything else returns to the list with slot 0
				// selected.
				switch (key) {
				case 50:
				case 56:
				case 141:
				case 146:
					this.state[2] = this.state[2] == 0 ? 1 : 0;
					break;
				case 53:
				case 131:
					if (this.state[2] == 0) {
						this.setState(-1, 1000, -1, -1);
					} else {
						this.setState(-1, 100, 0, -1);
					}
				default:
					return;
				}
				return;
			case 2000:
				// Sub-phase 0 toggles state[3]. Confirming with 0 moves state[2] to 100, and
				// otherwise the list is restored with slot 2 selected.
				switch (this.state[2]) {
				case 0:
					switch (key) {
					case 8:
						this.setState(-1, 100, 0, 2);
						break;
					case 50:
					case 56:
					case 141:
					case 146:
						this.state[3] = GameUtils.wrapIndex(this.state[3], 1, 2);
						break;
					case 53:
					case 131:
						if (this.state[3] == 0) {
							this.setState(-1, -1, 100, 0);
						} else {
							this.setState(-1, 100, 0, 2);
						}
					default:
						return;
					}
				}
			default:
				return;
			}
		case 6000:
			// With GameUtils.score at 2 or at least 10, key 190 adds 10000 to stageScores[1], the
			// shop currency.
			if ((GameUtils.score == 2 || GameUtils.score >= 10) && key == 190) {
				GameUtils.stageScores[1] += 10000;
			}

			switch (this.state[1]) {
			case 100:
				// state[2] is the shop sub-phase: 0 browsing, 100 purchase check, 200 confirm
				// dialog, 210 refusal message, 300 purchase.
				switch (this.state[2]) {
				case 0:
					switch (key) {
					case 9:
						this.setState(-1, 3000, 0, 0);
						break;
					case 52:
					case 54:
					case 142:
					case 145:
						// The model moves the shop cursor pair over picker.items.
						this.model.moveCursor(key, this.picker.items, this.picker.cursor);
						break;
					case 53:
					case 131:
						// Phase 100 is resolved by paintRanking into the confirm dialog or the
						// refusal message.
						this.setState(-1, -1, 100, -1);
					default:
						return;
					}
					return;
				case 200:
					switch (key) {
					case 50:
					case 56:
					case 141:
					case 146:
						this.state[3] = this.state[3] == 0 ? 1 : 0;
						break;
					case 53:
					case 131:
						// Yes (state[3] == 0) goes to 300, which buys. No goes back to browsing.
						this.setState(-1, -1, this.state[3] == 0 ? 300 : 0, -1);
					default:
						return;
					}
					return;
				case 210:
					// The refusal message closes only on a confirm key.
					if (key != 131 && key != 53) {
						return;
					}

					this.setState(-1, -1, 0, 0);
				default:
					return;
				}
			default:
				return;
			}
		case 10000:
			// GameUtils owns key input while its screen is active.
			GameUtils.handleInput(key);
		default:
		}
	}

	/**
	 * Deck menu. Phase 0 seeds the cursor and falls into drawing, phase 1000 enters the chosen
	 * sub-screen, and phase 2000 returns to the map.
	 */
	private void paintMenu(Graphics g) {
		switch (this.state[1]) {
		case 0:
			this.setState(-1, 100, 0, 0);
		case 100:
			// The title bar height grows with the card height beyond 38, the same offset drawBoard
			// and drawPicker use.
			GameUtils.drawTitleBar(g, GameUtils.halfScaledHeight(110) + (this.model.cardHeight - 38), -1, 0);
			for (int i = 0; i < 3; ++i) {
				int y = GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(30)
						+ i * GameUtils.halfScaledHeight(30);
				GameUtils.drawSprite(g, 1, 101 + i, GameUtils.screenWidth / 2, y, 3);
				// boardRects 0 to 2 map taps to the three entries, matching pointerPressed.
				GameUtils.setHitRect(GameUtils.boardRects, i, 1, 101 + i, GameUtils.screenWidth / 2, y, 3);
				if (this.state[2] == i) {
					GameUtils.drawCursor(g, 1, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20), y, 217);
				}
			}

			// Rect 3 is image 324 at the bottom-right corner. pointerPressed treats a tap on it as
			// leaving the menu.
			GameUtils.setHitRect(GameUtils.boardRects, 3, 1, 324, GameUtils.screenWidth - 2,
					GameUtils.screenHeight - 2, 40);
			this.game.flushBackBuffer();
			// A 100 ms pause per frame limits how often the idle menu redraws.
			GameCanvas.sleepMillis(100);
			return;
		case 1000:
			// Each sub-screen starts on set 0 with all four grids sorted, so cursors begin on an
			// ordered layout.
			this.model.slotCount = 0;
			this.sortSlot(0, 0);
			this.sortSlot(0, 1);
			this.sortSlot(1, 0);
			this.sortSlot(1, 1);
			this.setState(5100 + 100 * this.state[2], 0, 0, 0);
			return;
		case 2000:
			// Back to the map with location 3, the deck menu's own location, selected, then zooms
			// out from its point.
			this.setState(1000, 0, 3, 0);
			GameUtils.zoomOut(slotPos[3][0], slotPos[3][1]);
		default:
			return;
		}
	}

	/**
	 * Rebuilds one row of one set with filled slots grouped by level from 2 down to 0, then orders
	 * ids ascending within each level. For ids [5,-1,3,7] with levels [0,0,2,0] the result is ids
	 * 3,5,7 with levels 2,0,0.
	 */
	private void sortSlot(int row, int set) {
		int[][] grid = this.model.cardGrid[row][set];
		int[][] sorted = GameUtils.createGrid(grid.length,
				grid[0].length);
		int idx = 0;

		// Slots whose id is -1 or whose level is outside 0 to 2 are not copied. Positions after
		// the last copied entry keep whatever createGrid put there.
		for (int level = 2; level >= 0; --level) {
			for (int i = 0; i < grid[0].length; ++i) {
				if (grid[1][i] == level && grid[0][i] != -1) {
					sorted[0][idx] = grid[0][i];
					sorted[1][idx] = grid[1][i];
					++idx;
				}
			}
		}

		this.model.cardGrid[row][set] = sorted;
		int[][] stats = this.model.cardGrid[row][set];
		boolean swapped = true;

		// Bubble pass that swaps only neighbours of equal level. The groups are already
		// contiguous, so this sorts inside each group and stops at the first -1 id.
		while (swapped) {
			swapped = false;

			for (int i = 0; i < stats[0].length - 1; ++i) {
				if (stats[0][i + 1] == -1) {
					break;
				}

				if (stats[1][i] == stats[1][i + 1] && stats[0][i] > stats[0][i + 1]) {
					int tmp = stats[0][i];
					stats[0][i] = stats[0][i + 1];
					stats[0][i + 1] = tmp;
					tmp = stats[1][i];
					stats[1][i] = stats[1][i + 1];
					stats[1][i + 1] = tmp;
					swapped = true;
				}
			}
		}

	}

	/**
	 * Draws the deck editor for one set. Any swap that key or pointer input requested is carried
	 * out here, during paint, and then the hit rects for the next pointer event are rebuilt.
	 */
	private void drawBoard(Graphics g, int set) {
		GameUtils.drawTitleBar(g, GameUtils.halfScaledHeight(110) + (this.model.cardHeight - 38), set + 3, 1);
		GameUtils.drawSprite(g, 1, 42, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 3);
		// Both count labels use the current set (slotCount), one at globalState[1] and one at
		// globalState[4].
		this.drawSlotCount(g, this.model.globalState[1],
				this.model.cardGrid[0][this.model.slotCount][0], 0);
		this.drawSlotCount(g, this.model.globalState[4],
				this.model.cardGrid[1][this.model.slotCount][0], 1);
		this.drawSlotRow(g, 0, set);
		this.drawSlotRow(g, 1, set);
		// The swap runs once per request, and the flag is cleared right after.
		if (this.model.swapRequested && this.state[2] != 2) {
			this.special(g, this.state[2], set);
			this.model.swapRequested = false;
		}

		this.drawSlotIcon(g, this.state[2], this.model.slotCount);
		int y = GameUtils.halfScaledHeight(110) + (this.model.cardHeight - 38);
		int add = GameUtils.screenWidth < 240 ? 7 : 12;
		// tileRects 0 and 1 are the set tabs (images 207 and 208). 2 to 5 are the left and right
		// arrows of row 0 and then row 1. 6 and 7 cover the visible cards. 8 toggles the info
		// overlay, and 9 is the bottom-right exit.
		GameUtils.setHitRect(GameUtils.tileRects, 0, 1, 207, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(50),
				GameUtils.screenHeight / 2 - (y / 2 + add), 3);
		GameUtils.setHitRect(GameUtils.tileRects, 1, 1, 208, GameUtils.screenWidth / 2 + GameUtils.halfScaledWidth(50),
				GameUtils.screenHeight / 2 - (y / 2 + add), 3);

		for (int i = 0; i < 2; ++i) {
			int g2 = i == 0 ? this.model.globalState[3] : this.model.globalState[6];
			int cols = this.countSlots(this.model.cardGrid[i][set][i]);
			cols = Math.min(cols, this.model.getColumns());
			// Left margin that centres cols cards of cardWidth+1, so width 240, cardWidth 40 and 5
			// columns give 17.
			int x = (GameUtils.screenWidth - (this.model.cardWidth + 1) * cols) / 2;
			GameUtils.setHitRect(GameUtils.tileRects, 2 + (i << 1), 1, 211, x / 2, g2, 3);
			GameUtils.setHitRect(GameUtils.tileRects, 3 + (i << 1), 1, 212,
					GameUtils.screenWidth - x / 2, g2, 3);
			GameUtils.setHitRect(GameUtils.tileRects, i + 6, (this.model.cardWidth + 2) * cols,
					this.model.cardHeight + 2, x, g2 - this.model.cardHeight / 2, 0);
		}

		// Buttons 8 and 9 take their size from cached image 121 plus padding.
		Image icon = GameUtils.getCachedImage(1, 121);
		int btnW = icon.getWidth() + 20;
		int btnH = icon.getHeight() + 10;
		GameUtils.setHitRect(GameUtils.tileRects, 8, btnW / 2, btnH,
				GameUtils.screenWidth / 2 - (btnW >> 2), GameUtils.screenHeight / 2 + y / 2 + add - btnH / 2,
				0);
		GameUtils.setHitRect(GameUtils.tileRects, 9, btnW / 2, btnH, GameUtils.screenWidth - 50, GameUtils.screenHeight - 20, 0);
	}

	/**
	 * y is the row (0 or 1) and slot is the set. Draws up to getColumns cards from the row's
	 * scroll offset, wrapping around the usable length.
	 */
	private void drawSlotRow(Graphics g, int y, int slot) {
		int bg = y == 0 ? this.model.globalState[3] : this.model.globalState[6];
		int[][] slots = this.model.cardGrid[y][slot];
		int[] index = this.getSlotPos(y, slot);
		int total = this.countSlots(slots[y]);
		int cols = Math.min(total, this.model.getColumns());

		// Centre of the first card. Cards are spaced cardWidth+2 apart, while centring uses
		// cardWidth+1.
		int x = (GameUtils.screenWidth - (this.model.cardWidth + 1) * cols) / 2 + this.model.cardWidth / 2 - 1;

		for (int i = 0; i < cols; ++i) {
			// The modulo wraps the window, so 16 usable slots with offset 14 and 5 columns show
			// slots 14, 15, 0, 1 and 2.
			int idx = (index[1] + i) % total;
			int card = slots[0][idx];
			// Set 1 ids are shifted by 500 before drawing, and empty -1 ids stay unshifted.
			if (slot == 1 && card >= 0) {
				card += 500;
			}

			this.model.drawCardAligned(g, card, slots[1][idx],
					x + i * (this.model.cardWidth + 2), bg, 3, 0);
		}

		// The arrows sit halfway across the side margins.
		GameUtils.drawSprite(g, 1, 211, (x - this.model.cardWidth / 2) / 2, bg, 3);
		GameUtils.drawSprite(g, 1, 212,
				GameUtils.screenWidth - (x - this.model.cardWidth / 2) / 2, bg, 3);
	}

	/**
	 * Draws the row cursor at the visible column stateData[row][set][0]. Sprites 259 and 260
	 * alternate with the parity of frameCount to make it blink.
	 */
	private void drawSlotIcon(Graphics g, int y, int slot) {
		int cols = this.model.getColumns();
		int g2 = (GameUtils.screenWidth - (this.model.cardWidth + 1) * cols) / 2 + this.model.cardWidth / 2 - 1;
		int x = y == 0 ? this.model.globalState[3] : this.model.globalState[6];
		int col = this.getSlotPos(y, slot)[0];
		GameUtils.drawSprite(g, 1, 259 + GameUtils.frameCount % 2, g2 + col * (this.model.cardWidth + 2),
				x, 3);
	}

	/**
	 * Writes "filled/usable" centred at height y, so 16 usable slots with 4 empty show "12/16".
	 */
	private void drawSlotCount(Graphics g, int y, int[] slots, int cost) {
		int cols = this.countSlots(slots);
		cols -= this.countEmpty(slots);
		GameUtils.drawCodeString(g, 7, y, 6, "".getBytes());
		GameUtils.drawCodeString(g, GameUtils.screenWidth / 2, y, 3, new StringBuffer().append(cols)
				.append("/").append(this.countSlots(slots)).toString().getBytes());
	}

	/**
	 * Fusion view: both material frames are drawn at their full 40% offset, and then only row 1.
	 * The flags add the cursor and the count label.
	 */
	private void drawDialog(Graphics g, int slots, boolean x, boolean y) {
		this.drawArrows(g, true, true, 0, GameUtils.percentWidth(40));
		if (y) {
			this.drawSlotCount(g,
					this.model.globalState[4], this.model.cardGrid[1][this.model.slotCount][0], 1);
		}

		this.drawSlotRow(g, 1, slots);
		if (x) {
			this.drawSlotIcon(g, 1, this.model.slotCount);
		}

	}

	// 交换选中的卡片与另一行的空位，并播放交换动画。
	private void special(Graphics g, int text, int tile) {
		// text is the active row and tile the set. The card goes to the first empty slot of the
		// other row.
		int otherRow = text == 0 ? 1 : 0;
		int[][] slots = this.model.cardGrid[text][tile];
		int[][] otherSlots = this.model.cardGrid[otherRow][tile];
		int[] index = this.model.stateData[text][tile];
		// Absolute index of the cursor: visible column plus scroll offset.
		int pos = index[0] + index[1];
		int emptyPos = this.findEmptySlot(otherRow, tile);
		// Only an occupied cursor slot can move.
		if (slots[0][pos] != -1) {
			// The other row is full, so a message is shown for two seconds and nothing changes.
			if (emptyPos == -1) {
				GameUtils.drawMessageBox(g, GameUtils.getTextSlice(16, 2), 0, false);
				this.game.flushBackBuffer();
				GameCanvas.sleepMillis(2000);
			} else {
				// The id and level move together, so the card keeps its level in its new slot.
				int tmp = slots[0][pos];
				slots[0][pos] = otherSlots[0][emptyPos];
				otherSlots[0][emptyPos] = tmp;
				tmp = slots[1][pos];
				slots[1][pos] = otherSlots[1][emptyPos];
				otherSlots[1][emptyPos] = tmp;

				int columns = this.model.getColumns();
				int x = (GameUtils.screenWidth - (this.model.cardWidth + 1) * columns) / 2 + this.model.cardWidth / 2 - 1;
				int row;
				int col;
				int rowLevel;
				int colLevel;
				int rowPos;
				int colPos;
				// After the swap, row and col hold the ids now in rows 0 and 1, and rowPos and
				// colPos are their screen columns relative to each row's scroll offset. An offset
				// of 3 with index 5 gives column 2.
				if (slots == this.model.cardGrid[0][tile]) {
					row = slots[0][pos];
					col = otherSlots[0][emptyPos];
					rowLevel = slots[1][pos];
					colLevel = otherSlots[1][emptyPos];
					rowPos = pos - this.model.stateData[0][tile][1];
					colPos = emptyPos - this.model.stateData[1][tile][1];
				} else {
					col = slots[0][pos];
					row = otherSlots[0][emptyPos];
					colLevel = slots[1][pos];
					rowLevel = otherSlots[1][emptyPos];
					rowPos = emptyPos - this.model.stateData[0][tile][1];
					colPos = pos - this.model.stateData[1][tile][1];
				}

				// A side is animated only if its new position is on screen.
				boolean rows = rowPos >= 0 && rowPos < columns;
				boolean cols = colPos >= 0 && colPos < columns;
				if (tile == 1) {
					if (row >= 0) {
						row += 500;
					}

					if (col >= 0) {
						col += 500;
					}
				}

				int rowX = x + rowPos * (this.model.cardWidth + 2);
				int c1y = this.model.globalState[3];
				int colX = x + colPos * (this.model.cardWidth + 2);
				int c2y = this.model.globalState[6];

				// Three frames with a draw argument of 10, 5 and 0 settle the moved cards into
				// place.
				for (int frame = 2; frame >= 0; --frame) {
					if (rows) {
						this.model.drawCardAligned(g, row, rowLevel, rowX, c1y, 3, frame * 5);
					}

					if (cols) {
						this.model.drawCardAligned(g, col, colLevel, colX, c2y, 3, frame * 5);
					}

					this.game.flushBackBuffer();
					GameCanvas.sleepMillis(1);
				}
			}
		}
	}

	// 绘制卡片信息对话框。
	private void drawMessage(Graphics g, int iconId, int level, int cost, int style) {
		// Draws nothing and leaves the rects as they were for a negative id.
		if (iconId >= 0) {
			String[] message = this.model.drawCardInfo(g, iconId, level, cost, -1, -1, false);
			// Row 0 (style 0) uses anchor 33 (bottom-centre) and row 1 uses 17 (top-centre),
			// moving the box up or down by half the title-bar height.
			GameUtils.drawCenteredMessage(g, message, style == 0 ? 33 : 17, true);
			int h = GameUtils.halfScaledHeight(message.length * 15) + 10;
			int y = GameUtils.screenHeight / 2 - h / 2;
			int a2 = style == 0 ? 33 : 17;
			int offset = 0;
			if (a2 == 17) {
				offset = -((GameUtils.halfScaledHeight(110) + (this.game.setupScreen.model.cardHeight - 38))
						/ 2 - h / 2);
			}

			if (a2 == 33) {
				offset = (GameUtils.halfScaledHeight(110) + (this.game.setupScreen.model.cardHeight - 38)) / 2
						- h / 2;
			}

			// y becomes the box's bottom edge minus 15, where the previous and next arrows go.
			y = y + h + offset - 15;
			GameUtils.setHitRect(GameUtils.dialogRects, 0, 1, 211, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(50), y, 3);
			GameUtils.setHitRect(GameUtils.dialogRects, 1, 1, 212, GameUtils.screenWidth / 2 + GameUtils.halfScaledWidth(50), y, 3);
			GameUtils.setHitRect(GameUtils.dialogRects, 2, 1, 324, GameUtils.screenWidth - 2,
					GameUtils.screenHeight - 2, 40);
			// Shares the same rects with cardRects, so pointerPressed finds them under either
			// name. Index 2 is the close button.
			GameUtils.cardRects = GameUtils.dialogRects;
		}
	}

	// 绘制空卡位的提示框。
	private static void drawBlankDisplay(Graphics g) {
		// A single placeholder line for an empty slot, using the same box height formula as
		// drawMessage.
		String[] message = new String[] { "-- -- --" };
		GameUtils.drawCenteredMessage(g, message, 3, true);
		int h = GameUtils.halfScaledHeight(message.length * 15) + 10;
		int y = GameUtils.screenHeight / 2 - h / 2;
		y = y + h - 15;
		GameUtils.setHitRect(GameUtils.dialogRects, 0, 1, 211, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(50), y, 3);
		GameUtils.setHitRect(GameUtils.dialogRects, 1, 1, 212, GameUtils.screenWidth / 2 + GameUtils.halfScaledWidth(50), y, 3);
		GameUtils.setHitRect(GameUtils.dialogRects, 2, 1, 324, GameUtils.screenWidth - 2,
				GameUtils.screenHeight - 2, 40);
		// listRects also points here, because pointerPressed reads listRects when the cursor slot
		// is empty.
		GameUtils.cardRects = GameUtils.dialogRects;
		GameUtils.listRects = GameUtils.dialogRects;
	}

	// handleKeyEdit — 卡组编辑界面的键盘交互。
	private void handleKeyEdit(int key) {
		// Keys act only in phase 100.
		if (this.state[1] == 100) {
			// state[2] selects the active row, and the cursor moves inside that row.
			int target = this.state[2] == 0 ? 0 : 1;
			switch (key) {
			// Key 9 closes the info overlay first. Only with no overlay does it leave through
			// phase 1000.
			case 9:
				if (this.state[3] > 0) {
					this.state[3] = 0;
				} else {
					this.setState(-1, 1000, -1, -1);
				}
				break;
			case 35:
			case 42:
				// Switches between set 0 and set 1 while keeping each set's cursors.
				this.model.slotCount = this.model.slotCount == 0 ? 1 : 0;
				break;
			case 48:
				this.state[3] = this.state[3] == 0 ? 1 : 0;
				break;
			case 50:
			case 141:
				// Moving to row 0 copies row 1's visible column, so the cursor keeps its
				// horizontal position. Keys 56 and 146 copy the other way.
				if (this.state[2] == 1) {
					this.model.stateData[0][this.model.slotCount][0] = this.model.stateData[1][this.model.slotCount][0];
				}

				this.state[2] = 0;
				break;
			case 52:
			case 54:
			case 142:
			case 145:
				int step = key != 142 && key != 52 ? 1 : -1;
				this.moveCursor(this.model.slotCount, target, step);
				break;
			case 53:
			case 131:
				// Only marks the swap. drawBoard carries it out on the next paint.
				if (this.currentValue(0) != -1) {
					this.model.swapRequested = true;
				}
				break;
			case 56:
			case 146:
				if (this.state[2] == 0) {
					this.model.stateData[1][this.model.slotCount][0] = this.model.stateData[0][this.model.slotCount][0];
				}

				this.state[2] = 1;
			}

			// Under the same score condition, key 190 fills the first 30 slots of row 1 in both
			// sets with random ids (below 90 for set 0, below 60 for set 1) and levels below 3.
			if ((GameUtils.score == 2 || GameUtils.score >= 10) && key == 190) {
				for (int i = 0; i < 30; ++i) {
					this.model.cardGrid[1][0][0][i] = GameUtils.randomInt(GameUtils.random, 90);
					this.model.cardGrid[1][0][1][i] = GameUtils.randomInt(GameUtils.random, 3);
					this.model.cardGrid[1][1][0][i] = GameUtils.randomInt(GameUtils.random, 60);
					this.model.cardGrid[1][1][1][i] = GameUtils.randomInt(GameUtils.random, 3);
				}
			}
		}

	}

	// 绘制卡片合成界面。
	private void drawPicker(Graphics g) {
		// Only row 1 is used. card and level are the values under its cursor.
		int slot = this.model.slotCount;
		int[] pos = this.getSlotPos(1, slot);
		int idx = pos[0] + pos[1];
		int card = this.model.cardGrid[1][slot][0][idx];
		int level = this.model.cardGrid[1][slot][1][idx];
		switch (this.state[1]) {
		case 0:
			// model.indexes holds two picked materials: 0 to 2 are the slot index, id and level of
			// the left one, and 3 to 5 those of the right one. -1 marks a free side.
			this.model.indexes = new int[] { -1, -1, -1, -1, -1, -1 };
			this.setState(-1, 100, 0, -1);
			break;
		case 100:
			break;
		// A pick on an empty slot is ignored.
		case 300:
			if (card == -1) {
				this.setState(-1, 100, 0, -1);
				return;
			}

			GameUtils.drawTitleBar(g, GameUtils.halfScaledHeight(110) + (this.model.cardHeight - 38), slot + 3, 1);
			GameUtils.drawSprite(g, 1, 42, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 3);
			this.drawDialog(g, slot, false, true);
			this.game.flushBackBuffer();
			// The first pick fills the left side and the second the right.
			int side = this.model.indexes[0] == -1 ? 0 : 1;
			this.model.indexes[side * 3] = idx;
			this.model.indexes[side * 3 + 1] = card;
			this.model.indexes[side * 3 + 2] = level;
			// The material leaves the row at once, which is why the exit phases put unfused
			// materials back.
			this.setSlot(1, slot, idx, -1, -1);
			this.drawDialog(g, slot, false, false);
			for (int i = 0; i < 6; ++i) {
				// Six frames with an offset of 10 down to 0 slide the new material into its frame.
				this.drawArrows(g, side == 0, side == 1, 10 - (i << 1), GameUtils.percentWidth(40));
				this.game.flushBackBuffer();
				GameCanvas.sleepMillis(20);
			}

			// With both sides filled, the fusion runs right away.
			if (this.model.indexes[0] != -1 && this.model.indexes[3] != -1) {
				this.game.sound.playMidi(false, 7);
				g.setColor(0);
				int rowY = this.model.globalState[3] - 5;
				// Eleven frames move both materials from 40% of the width to the centre, clearing
				// the row band behind them.
				for (int i = 0; i < 11; ++i) {
					g.fillRect(0, rowY - this.model.cardHeight / 2, GameUtils.screenWidth, this.model.cardHeight);
					this.drawArrows(g, true, true, 0, GameUtils.percentWidth(40 - (i << 2)));
					this.game.flushBackBuffer();
					GameCanvas.sleepMillis(30);
				}

				for (int i = 1; i < 4; ++i) {
					this.drawArrows(g, true, true, i * 3, 0);
					this.game.flushBackBuffer();
				}

				GameCanvas.sleepMillis(300);
				// fusionResult uses both material levels, the set, and the recipes it reads from
				// model.indexes.
				int[] result = this.fusionResult(this.model.indexes[2], this.model.indexes[5], slot);
				int centerY = this.model.globalState[3] - 5;
				// An adjustMix(-1) result below 1 forces failure whatever the roll.
				if (GameCanvas.adjustMix(-1) < 1) {
					result = null;
				}

				if (result == null) {
					this.game.sound.playMidi(false, 8);
					// On failure a random card flashes behind sprites 43 to 45, and then sprite
					// 263 is shown.
					int failCard = GameUtils.randomInt(GameUtils.random, 60);
					int failLevel = GameUtils.randomInt(GameUtils.random, 3);
					for (int i = 0; i < 4; ++i) {
						g.setColor(0);
						g.fillRect(GameUtils.screenWidth / 2 - 16, centerY - 19, 32, 38);
						if (i < 3) {
							this.model.drawCardAt(g, failCard, failLevel, GameUtils.screenWidth / 2, centerY, 3, 0, slot);
							GameUtils.drawSprite(g, 1, i + 43, GameUtils.screenWidth / 2, centerY, 3);
						}

						GameUtils.drawSprite(g, 1, 263, GameUtils.screenWidth / 2, centerY, 3);
						this.game.flushBackBuffer();
						GameCanvas.sleepMillis(100);
					}
				} else {
					this.game.sound.playMidi(false, 10);
					for (int i = 0; i < 5; ++i) {
						this.model.drawCardAt(g, result[0], result[1], GameUtils.screenWidth / 2, centerY, 3,
								8 - (i << 1), this.model.slotCount);
						this.game.flushBackBuffer();
					}

					GameUtils.drawSprite(g, 1, 258, GameUtils.screenWidth / 2, centerY, 3);
					// The result goes into idx, the slot the second material was taken from. Both
					// materials are already gone from the row.
					this.setSlot(1, slot, idx, result[0], result[1]);
				}

				this.game.flushBackBuffer();
				GameCanvas.sleepMillis(1000);
				// The material record is reset with a new array from createFilledIntArray for the
				// next pair.
				this.model.indexes = GameUtils.createFilledIntArray(this.model.indexes.length);
			}

			this.setState(-1, 100, 0, -1);
			return;
		// Exit: unfused materials go back to their original slots, the cursors reset, and the deck
		// menu opens with the fusion entry (1) highlighted.
		case 1000:
			if (this.model.indexes[0] != -1) {
				this.setSlot(1, slot, this.model.indexes[0], this.model.indexes[1], this.model.indexes[2]);
			}

			if (this.model.indexes[3] != -1) {
				this.setSlot(1, slot, this.model.indexes[3], this.model.indexes[4], this.model.indexes[5]);
			}

			this.model.stateData = new int[2][2][2];
			this.setState(5000, 100, 1, 0);
			return;
		// Switching set also returns unfused materials first, then restarts at phase 0.
		case 2000:
			if (this.model.indexes[0] != -1) {
				this.setSlot(1, slot, this.model.indexes[0], this.model.indexes[1], this.model.indexes[2]);
			}

			if (this.model.indexes[3] != -1) {
				this.setSlot(1, slot, this.model.indexes[3], this.model.indexes[4], this.model.indexes[5]);
			}

			this.model.slotCount = this.model.slotCount == 0 ? 1 : 0;
			this.setState(-1, 0, 0, -1);
		default:
			return;
		}

		GameUtils.drawTitleBar(g, GameUtils.halfScaledHeight(110) + (this.model.cardHeight - 38), slot + 3, 1);
		GameUtils.drawSprite(g, 1, 42, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 3);
		this.drawDialog(g, slot, true, true);
		if (this.state[3] > 0) {
			if (card != -1) {
				this.drawMessage(g, card, level, slot, 1);
			} else {
				SetupScreen.drawBlankDisplay(g);
			}
		}

		// tileRects is reallocated each frame. Row 0's rects 2, 3 and 6 are zeroed because only
		// row 1 is active here.
		GameUtils.tileRects = new int[10][4];
		int y = GameUtils.halfScaledHeight(110) + (this.model.cardHeight - 38);
		int add = GameUtils.screenWidth < 240 ? 7 : 12;
		GameUtils.setHitRect(GameUtils.tileRects, 0, 1, 207, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(50),
				GameUtils.screenHeight / 2 - (y / 2 + add), 3);
		GameUtils.setHitRect(GameUtils.tileRects, 1, 1, 208, GameUtils.screenWidth / 2 + GameUtils.halfScaledWidth(50),
				GameUtils.screenHeight / 2 - (y / 2 + add), 3);
		GameUtils.getCachedImage(1, 121);
		for (int i = 0; i < 2; ++i) {
			int rowY = i == 0 ? this.model.globalState[3] : this.model.globalState[6];
			int cols = Math.min(this.countSlots(this.model.cardGrid[1][slot][1]), this.model.getColumns());
			int x = (GameUtils.screenWidth - (this.model.cardWidth + 1) * cols) / 2;
			if (i == 0) {
				GameUtils.setHitRect(GameUtils.tileRects, 2, 0, 0, 0, 0, 0);
				GameUtils.setHitRect(GameUtils.tileRects, 3, 0, 0, 0, 0, 0);
				GameUtils.setHitRect(GameUtils.tileRects, 6, 0, 0, 0, 0, 0);
			} else {
				GameUtils.setHitRect(GameUtils.tileRects, 4, 1, 211, x / 2, rowY, 3);
				GameUtils.setHitRect(GameUtils.tileRects, 5, 1, 212, GameUtils.screenWidth - x / 2, rowY, 3);
				GameUtils.setHitRect(GameUtils.tileRects, 7, (this.model.cardWidth + 2) * cols,
						this.model.cardHeight + 2, x, rowY - this.model.cardHeight / 2, 0);
			}
		}

		Image icon = GameUtils.getCachedImage(1, 121);
		int btnW = icon.getWidth() + 20;
		int btnH = icon.getHeight() + 10;
		GameUtils.setHitRect(GameUtils.tileRects, 8, btnW / 2, btnH,
				GameUtils.screenWidth / 2 - (btnW >> 2), GameUtils.screenHeight / 2 + y / 2 + add - btnH / 2, 0);
		GameUtils.setHitRect(GameUtils.tileRects, 9, btnW / 2, btnH, GameUtils.screenWidth - 50, GameUtils.screenHeight - 22, 0);
		this.game.flushBackBuffer();
	}

	// 按两张素材卡的等级掷出合成结果；失败时返回 null。
	private int[] fusionResult(int levelA, int levelB, int slot) {
		// Each row gives percent weights for levels 0, 1 and 2, and the remainder of 100 is
		// failure. So [50,30,0] succeeds 80% of the time, and [0,0,40] gives level 2 40% of the
		// time.
		byte[][] chances = { { 50, 30, 0 }, { 0, 50, 10 }, { 0, 50, 20 }, { 0, 40, 25 }, { 0, 0, 40 }, { 0, 0, 90 } };
		byte[] chance = null;
		// The pair picks a row: (0,0) gives row 0, (0,1) and (1,0) row 1, (1,1) row 2, (0,2) row 3
		// and (1,2) row 4. A first level of 2 or more gives row 5 whatever the second level is.
		if (levelA == 0) {
			switch (levelB) {
			case 0:
				chance = chances[0];
				break;
			case 1:
				chance = chances[1];
				break;
			case 2:
				chance = chances[3];
				break;
			default:
				break;
			}
		} else if (levelA == 1) {
			switch (levelB) {
			case 0:
				chance = chances[1];
				break;
			case 1:
				chance = chances[2];
				break;
			case 2:
				chance = chances[4];
				break;
			default:
				break;
			}
		} else {
			chance = chances[5];
		}

		// Cumulative thresholds. For pair (1,1) with [0,50,20], a roll of 30 gives level 1, 65
		// gives level 2, and 80 fails.
		int roll = GameUtils.randomInt(GameUtils.random, 100);
		int card = -1;
		int level = -1;
		if (roll < chance[0]) {
			level = 0;
		} else if (roll < chance[0] + chance[1]) {
			level = 1;
		} else if (roll < chance[0] + chance[1] + chance[2]) {
			level = 2;
		}

		// The id range depends on the set: below 90 for set 0 and below 60 for set 1.
		if (level >= 0) {
			if (slot == 0) {
				card = GameUtils.randomInt(GameUtils.random, 90);
			} else {
				card = GameUtils.randomInt(GameUtils.random, 60);
			}
		}

		// Only set 0 results go through the recipe table.
		if (slot == 0 && card >= 0) {
			card = this.recipeResult(card);
		}

		// A result that would be the third copy of the same id and level in this set counts as
		// failure.
		if (card >= 0 && level >= 0 && this.hasDuplicate(slot, card, level)) {
			card = -1;
		}

		return card >= 0 && level >= 0 ? new int[] { card, level } : null;
	}

	// 固定配方：前两行是素材卡，第三行是结果；随机结果不能直接得到配方卡。
	private int recipeResult(int card) {
		int[][] recipes = { { 45, 62, 28, 6, 20 }, { 50, 60, 36, 11, 25 }, { 82, 89, 83, 80, 81 } };
		// Entries 1 and 4 of the material record are the two material ids.
		int[] picked = this.model.indexes;
		for (int i = 0; i < recipes[0].length; ++i) {
			if ((picked[1] == recipes[0][i] && picked[4] == recipes[1][i])
					|| (picked[1] == recipes[1][i] && picked[4] == recipes[0][i])) {
				return recipes[2][i];
			}
		}

		// No recipe matched. A random roll that lands on a recipe product fails, so products come
		// only from their recipes. For example, 45 with 62 gives 28.
		for (int i = 0; i < recipes[0].length; ++i) {
			if (card == recipes[2][i]) {
				return -1;
			}
		}

		return card;
	}

	// handleMenuKey — 卡片合成界面的键盘事件。
	private void handleMenuKey(int key) {
		// Fusion keys act only in phase 100.
		if (this.state[1] == 100) {
			switch (key) {
			case 9:
				if (this.state[3] > 0) {
					this.state[3] = 0;
				} else {
					this.setState(-1, 1000, 0, 0);
				}
				break;
			case 35:
			case 42:
				this.setState(-1, 2000, 0, -1);
				break;
			case 48:
				this.state[3] = this.state[3] == 0 ? 1 : 0;
				break;
			case 52:
			case 54:
			case 142:
			case 145:
				int i = key != 142 && key != 52 ? 1 : -1;
				this.moveCursor(this.model.slotCount, 1, i);
				break;
			// Only key 131 picks a material. The -10 keeps state[3], so the overlay setting
			// survives.
			case 131:
				this.setState(-1, 300, 0, -10);
			}
		}

	}

	/**
	 * info and opp choose the left and right frames (card 200 with level -1) at ±40% of the width.
	 * A picked material is drawn x pixels from the centre, with cost as the animation argument.
	 */
	private void drawArrows(Graphics g, boolean info, boolean opp, int cost, int x) {
		int row = this.model.globalState[3] - 5;
		if (info) {
			this.model.drawCardAligned(g, 200, -1, GameUtils.screenWidth / 2 - GameUtils.percentWidth(40), row,
					3, 0);
			if (this.model.indexes[0] != -1) {
				this.model.drawCardAt(g, this.model.indexes[1], this.model.indexes[2],
						GameUtils.screenWidth / 2 - x, row, 3, cost, this.model.slotCount);
			}
		}

		if (opp) {
			this.model.drawCardAligned(g, 200, -1, GameUtils.screenWidth / 2 + GameUtils.percentWidth(40), row,
					3, 0);
			if (this.model.indexes[3] != -1) {
				this.model.drawCardAt(g, this.model.indexes[4], this.model.indexes[5],
						GameUtils.screenWidth / 2 + x, row, 3, cost, this.model.slotCount);
			}
		}

	}

	/**
	 * oldCost is the set, cost the id and tile the level. Matches are counted over the full arrays
	 * of both rows, and two or more count as duplicate.
	 */
	public final boolean hasDuplicate(int oldCost, int cost, int tile) {
		int cols = 0;
		int[][] slots = this.model.cardGrid[0][oldCost];

		int row;
		for (row = 0; row < slots[0].length; ++row) {
			if (slots[0][row] == cost && slots[1][row] == tile) {
				++cols;
			}
		}

		slots = this.model.cardGrid[1][oldCost];

		for (row = 0; row < slots[0].length; ++row) {
			if (slots[0][row] == cost && slots[1][row] == tile) {
				++cols;
			}
		}

		if (cols >= 2) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the first -1 id within the usable capacity of that row and set, or -1 when there is
	 * none.
	 */
	public final int findEmptySlot(int index, int data) {
		int[] slots = this.getSlotData(index, data, 0);
		int counter = 0;

		for (int i = this.countSlots(slots); counter < i; ++counter) {
			if (slots[counter] == -1) {
				return counter;
			}
		}

		return -1;
	}

	/**
	 * pos is the live stateData pair {visible column, scroll offset}, so the changes persist. The
	 * loop steps until it lands on a filled slot or runs out of steps.
	 */
	private void moveCursor(int set, int row, int step) {
		int cols = this.model.getColumns();
		int[] ids = this.getSlotData(row, set, 0);
		int capacity = this.countSlots(ids);
		int[] pos = this.getSlotPos(row, set);
		int limit = 0;
		// The step budget is the array length plus 1 while any slot is filled. An all-empty row
		// gets one step.
		if (step > 0) {
			limit = slotLimit(ids);

			for (int i = 0; i < limit; ++i) {
				// Forward movement scrolls while the cursor is on the second-to-last column and
				// more slots remain. With 5 columns and 16 usable slots, {3,0} scrolls to {3,11},
				// moves to {4,11} (index 15), and then wraps to {0,0}.
				if (pos[0] == cols - 2 && pos[1] + cols < capacity) {
					++pos[1];
				} else if (pos[0] < cols - 1) {
					++pos[0];
				} else if (pos[1] + cols < capacity) {
					++pos[1];
				} else {
					pos[1] = 0;
					pos[0] = 0;
				}

				if (ids[pos[0] + pos[1]] != -1) {
					break;
				}
			}

		} else if (step < 0) {
			limit = slotLimit(ids);

			for (int i = 0; i < limit; ++i) {
				// Backward movement mirrors this: it scrolls while on column 1 and offset > 0,
				// then moves the column, then scrolls. From {0,0} it wraps to the last column of
				// the last window.
				if (pos[0] == 1 && pos[1] > 0) {
					--pos[1];
				} else if (pos[0] > 0) {
					--pos[0];
				} else if (pos[1] > 0) {
					--pos[1];
				} else {
					pos[1] = capacity - cols;
					pos[0] = cols - 1;
				}

				if (ids[pos[0] + pos[1]] != -1) {
					break;
				}
			}

		}
	}

	/**
	 * The number of steps moveCursor may take: length+1 once any entry is filled, otherwise 1.
	 */
	private static int slotLimit(int[] array) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] != -1) {
				return array.length + 1;
			}
		}

		return 1;
	}

	/**
	 * Writes an id and level into row 1 of a set.
	 */
	private void setSlot(int to, int set, int index, int card, int level) {
		// A value of -1 means the first empty slot of row 1 in that set.
		if (index == -1) {
			for (int i = 0; i < this.model.cardGrid[1][set][0].length; ++i) {
				if (this.model.cardGrid[1][set][0][i] == -1) {
					index = i;
					break;
				}
			}
		}

		// Passing card and level -1 empties the slot, which is how fusion removes materials.
		this.model.cardGrid[1][set][0][index] = card;
		this.model.cardGrid[1][set][1][index] = level;
	}

	/**
	 * Returns the model's own array, not a copy, so callers' changes move the cursor.
	 */
	private int[] getSlotPos(int cost, int index) {
		return this.model.stateData[cost][index];
	}

	/**
	 * Also returns a live array from cardGrid.
	 */
	private int[] getSlotData(int slot, int amt, int value) {
		return this.model.cardGrid[slot][amt][value];
	}

	/**
	 * Counts -1 ids in the usable prefix given by countSlots.
	 */
	private int countEmpty(int[] array) {
		int from = 0;
		int counter = 0;

		for (int i = this.countSlots(array); from < i; ++from) {
			if (array[from] == -1) {
				++counter;
			}
		}

		return counter;
	}

	/**
	 * Arrays of 24 or 12 entries are capped by level. Level index 3 gives 18 of 24 or 9 of 12.
	 * Other lengths count in full.
	 */
	private int countSlots(int[] x) {
		int cols;
		if (x.length == 24) {
			cols = this.sizes[GameUtils.getLevelIndex(GameUtils.stageScores[0])] << 1;
		} else if (x.length == 12) {
			cols = this.sizes[GameUtils.getLevelIndex(GameUtils.stageScores[0])];
		} else {
			cols = x.length;
		}

		return cols;
	}

	/**
	 * Id under the cursor of the active row (state[2]) in the current set. The argument is not
	 * read.
	 */
	private int currentValue(int track) {
		int[] grid = this.model.cardGrid[this.state[2]][this.model.slotCount][0];
		int[] pos = this.model.stateData[this.state[2]][this.model.slotCount];
		return grid[pos[0] + pos[1]];
	}

	/**
	 * Clears to black, then draws image 001 bottom-anchored one image height below the centre and
	 * image 002 bottom-anchored at the centre.
	 */
	public static void drawSplash(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		Image studioLogo = GameUtils.createImageFromPath("/etc/001.png");
		GameUtils.drawImageAnchored(g, studioLogo, GameUtils.screenWidth / 2,
				GameUtils.screenHeight / 2 + studioLogo.getHeight(), 33);
		Image titleLogo = GameUtils.createImageFromPath("/etc/002.png");
		GameUtils.drawImageAnchored(g, titleLogo, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 33);
		GameUtils.getCachedImage(1, 321);
		// mainMenuRects 5 is image 321 at the top-right corner (anchor 24). pointerPressed turns a
		// tap on it into key 9, which opens screen 10000.
		GameUtils.setHitRect(GameUtils.mainMenuRects, 5, 1, 321, GameUtils.screenWidth, 0, 24);
	}

	private void handleKeyMenu(int key) {
		switch (this.state[1]) {
		case 100:
			switch (key) {
			// Key 9 hands the screen to GameUtils (state 10000) and keeps the phase, so the map
			// resumes afterwards.
			case 9:
				this.setState(10000, -1, -1, -1);
				break;
			case 50:
			case 52:
			case 54:
			case 56:
			case 141:
			case 142:
			case 145:
			case 146:
				// 方向键映射到地图上的据点。
				int dir = key;
				switch (key) {
				case 50:
				case 141:
					dir = 0;
					break;
				case 52:
				case 142:
					dir = 2;
					break;
				case 54:
				case 145:
					dir = 3;
					break;
				case 56:
				case 146:
					dir = 1;
					break;
				default:
					break;
				}
				// Keys select fixed locations: 50 and 141 give 3, 56 and 146 give 0, 52 and 142
				// give 1, and 54 and 145 give 4.
				this.state[2] = new byte[] { 3, 0, 1, 4 }[dir];
				break;
			case 53:
			case 131:
				this.setState(-1, 1000, -1, -1);
			}
			break;
		case 2000:
			// In the message phase, any key returns to the map.
			if (key == 8) {
				System.out.println("111111111");
			}

			this.setState(-1, 100, -1, 0);
		default:
		}
	}

	/**
	 * Returns 1 when too few cards are in row 0, 2 when fewer than two level-0 entries remain, and
	 * otherwise 0.
	 */
	private int checkLevel(int index) {
		int fail = 0;
		int[] slot1 = this.getSlotData(0, 0, 0);
		int[] slot2 = this.getSlotData(0, 1, 0);
		int cols1 = this.countSlots(slot1) - this.countEmpty(slot1);
		int cols2 = this.countSlots(slot2) - this.countEmpty(slot2);
		// Locations 0 and 2 need 16 filled slots in set 0 and 8 in set 1, and location 1 needs 24
		// and 12. With 20 and 10, location 1 returns 1.
		switch (index) {
		case 0:
		case 2:
			if (cols1 < 16 || cols2 < 8) {
				return 1;
			}
			break;
		case 1:
			if (cols1 < 24 || cols2 < 12) {
				return 1;
			}
		}

		// Level-0 entries are counted over the whole level array of row 0 in set 0, not only its
		// usable part.
		fail = 0;
		int[] stateData = this.getSlotData(0, 0, 1);

		for (int j = 0; j < stateData.length; ++j) {
			if (stateData[j] == 0) {
				++fail;
			}
		}

		if (fail < 2) {
			return 2;
		}

		return 0;
	}

	/**
	 * Save screen. Phase 0 loads the slot list once, 100 redraws it, 200 asks before overwriting,
	 * and 1000 saves and leaves.
	 */
	private void paintResult(Graphics g) {
		switch (this.state[1]) {
		case 0:
			this.game.menuScreen.loadSaveSlots();
			this.setState(-1, 100, 0, 0);
			this.game.menuScreen.drawSaveSlots(g, this.state[3], false);
			this.game.flushBackBuffer();
			GameCanvas.sleepMillis(100);
			return;
		case 100:
			this.game.menuScreen.drawSaveSlots(g, this.state[3], false);
			this.game.flushBackBuffer();
			GameCanvas.sleepMillis(100);
			return;
		case 200:
			String[] message = GameUtils.getTextSlice(18, 5);
			GameUtils.drawMessageBox(g, message, 0, false);
			GameUtils.drawCursor(g, 1, GameUtils.screenWidth / 2 - 20, GameUtils.getLineY(message, 3 + this.state[2]), 217);
			int rows = message.length;
			int h = GameUtils.halfScaledHeight(rows * 15) + 10;

			// The last two lines get tap rects half the screen wide, starting a quarter in from
			// the left, each h/(rows+1) high and centred on its line. pauseRects 2 is the
			// bottom-right back button.
			for (int row = rows - 2; row < rows; ++row) {
				int idx = row - (rows - 2);
				GameUtils.setHitRect(GameUtils.pauseRects, idx, GameUtils.screenWidth / 2, h / (rows + 1),
						GameUtils.screenWidth / 4, GameUtils.getLineY(message, row) - h / (rows + 1) / 2,
						0);
			}

			GameUtils.setHitRect(GameUtils.pauseRects, 2, 50, 22, GameUtils.screenWidth - 50, GameUtils.screenHeight - 22,
					0);
			this.game.flushBackBuffer();
			return;
		case 1000:
			// Saves to the slot in state[3], then phase 10000 returns to the deck menu with entry
			// 2 highlighted.
			this.model.saveGame(this.state[3]);
			GameUtils.drawMessageBox(g, GameUtils.getTextSlice(23, 1), 0, true);
			this.setState(-1, 10000, 0, 0);
			return;
		case 2000:
			switch (this.state[2]) {
			case 0:
				this.game.menuScreen.drawHeader(g, false);
				return;
			case 100:
				return;
			case 2000:
				byte[] record = null;
				if (record[0] != 127) {
					GameUtils.drawMessageBox(g, GameUtils.getTextSlice(23, 1), 0, true);
				} else {
					String[] lines = ResourceLoader.wrapText(GameUtils.halfScaledWidth(110),
							new String(record, 2, record.length - 2));
					GameUtils.drawMessageBox(g, lines, 0, true);
				}

				this.setState(-1, 10000, 0, 0);
			default:
				return;
			}
		case 10000:
			this.setState(5000, 100, 2, 0);
		default:
		}
	}

	/**
	 * Stage selector across pages 0 to 7, where state[3] is the page. Phase 200 slides between
	 * pages, 900 confirms, and 10000 starts the battle.
	 */
	private void paintSelect(Graphics g) {
		int from;
		int to;
		int offX1;
		int offX2;
		switch (this.state[1]) {
		case 0:
			// Opens on the highest page unlocked by stageScores[0].
			this.state[3] = GameUtils.getLevelIndex(GameUtils.stageScores[0]);
			this.setState(-1, 100, 0, -1);
		case 100:
			int index = this.state[3];
			GameUtils.drawTitleBar(g, GameUtils.halfScaledHeight(70), -1, 0);
			drawPage(g, index, GameUtils.screenWidth / 2, true);
			this.game.flushBackBuffer();
			return;
		case 200:
			from = 0;
			to = 0;
			// state[2] == 1 moves to the next page, and anything else moves to the previous one.
			if (this.state[2] == 1) {
				from = this.state[3];
				to = this.state[3] + 1;
			} else {
				from = this.state[3];
				to = this.state[3] - 1;
			}

			// Four frames move both pages by a fifth of the width. With width 240 moving forward,
			// the first frame puts the current page at 72 and the new page at 312.
			for (int i = 1; i < 5; ++i) {
				offX1 = this.state[2] == 1 ? GameUtils.screenWidth / 2 - GameUtils.screenWidth / 5 * i
						: GameUtils.screenWidth / 2 + GameUtils.screenWidth / 5 * i;
				offX2 = this.state[2] == 1 ? offX1 + GameUtils.screenWidth : offX1 - GameUtils.screenWidth;
				GameUtils.drawTitleBar(g, GameUtils.halfScaledHeight(70), -1, 0);
				drawPage(g, from, offX1, false);
				drawPage(g, to, offX2, false);
				this.game.flushBackBuffer();
			}

			// The page index changes only after the animation, then the idle phase draws the new
			// page.
			if (this.state[2] == 1) {
				++this.state[3];
			} else {
				--this.state[3];
			}

			this.setState(-1, 100, 0, -1);
			return;
		case 900:
			String[] type = new String[] { "AT", "CA", "HP" };
			int[] defaultUnit = CardTable.getUnitDefaults(this.state[3]);
			// defaultUnit[1] picks AT, CA or HP, so it must be 0 to 2. defaultUnit[0] is offset by
			// 5 into skillLabels.
			String[] message = new String[] { this.model.skillLabels[5 + defaultUnit[0]]
					+ GameUtils.getTextSlice(98, 1)[0],
					type[defaultUnit[1]] + "+" + defaultUnit[2]
							+ GameUtils.getTextSlice(99, 1)[0],
					GameUtils.getTextSlice(100, 1)[0], GameUtils.getTextSlice(101, 1)[0] };
			GameUtils.drawMessageBox(g, message, 0, false);
			GameUtils.drawCursor(g, 1, GameUtils.screenWidth / 2 - GameUtils.halfScaledHeight(20),
					GameUtils.getLineY(message, 2 + this.state[2]), 217);
			int rows = message.length;
			int h = GameUtils.halfScaledHeight(rows * 15) + 10;

			for (int row = rows - 2; row < rows; ++row) {
				int idx = row - (rows - 2);
				GameUtils.setHitRect(GameUtils.trayRects, idx, GameUtils.screenWidth / 2, h / (rows + 1),
						GameUtils.screenWidth / 4, GameUtils.getLineY(message, row) - h / (rows + 1) / 2,
						0);
			}

			GameUtils.setHitRect(GameUtils.trayRects, 2, 50, 22, GameUtils.screenWidth - 50, GameUtils.screenHeight - 22,
					0);
			this.game.flushBackBuffer();
			return;
		case 910:
			// A locked page shows a two-line message, then returns to browsing.
			GameUtils.drawMessageBox(g, GameUtils.getTextSlice(24, 2), 0, true);
			this.setState(-1, 100, 0, -1);
			return;
		case 1000:
			// Confirmed stages pass through phase 10000, which hands off to a BattleMenu with
			// cursor 0.
			this.setState(-1, 10000, -1, -1);
			return;
		case 1050:
			return;
		case 1060:
			return;
		case 10000:
			this.model.cursor = 0;
			this.game.battleMenu = new BattleMenu(this.game, this.model, null);
			this.game.setScreenState(3000, 0, 0, 0);
			this.setState(1000, 0, 0, 0);
			return;
		case 20000:
			// Back to the map with location 0 selected, zooming out from it.
			this.setState(1000, 0, 0, 0);
			GameUtils.zoomOut(slotPos[0][0], slotPos[0][1]);
		default:
			return;
		}
	}

	/**
	 * Keys for the stage selector. Pages 0 to 7 are bounded, not wrapped.
	 */
	private void handleKeyPicker(int key) {
		switch (this.state[1]) {
		case 100:
			switch (key) {
			case 9:
				this.setState(-1, 20000, 0, -1);
				break;
			case 52:
			case 142:
				if (this.state[3] > 0) {
					this.setState(-1, 200, 0, -1);
				}
				break;
			case 53:
			case 131:
				// Pages up to the unlocked level index open the confirm dialog and set
				// GameUtils.level. Higher pages show the locked message.
				if (this.state[3] <= GameUtils.getLevelIndex(GameUtils.stageScores[0])) {
					this.setState(-1, 900, 0, -1);
					GameUtils.level = this.state[3];
				} else {
					this.setState(-1, 910, 0, -1);
				}
				break;
			case 54:
			case 145:
				if (this.state[3] < 7) {
					this.setState(-1, 200, 1, -1);
				}
				break;
			// Under the score condition, key 190 sets stageScores[0] to 29.
			case 190:
				if ((GameUtils.score == 2 || GameUtils.score >= 10) && key == 190) {
					GameUtils.stageScores[0] = 29;
				}
				break;
			default:
				break;
			}

			return;
		// Confirm dialog: option 0 sets the level and starts, option 1 returns to browsing.
		case 900:
			switch (key) {
			case 9:
				this.setState(-1, 100, 0, -1);
				break;
			case 50:
			case 56:
			case 141:
			case 146:
				this.state[2] = this.state[2] == 0 ? 1 : 0;
				break;
			case 53:
			case 131:
				if (this.state[2] == 0) {
					GameUtils.level = this.state[3];
					this.setState(-1, 1000, -1, -1);
				} else {
					this.setState(-1, 100, 0, -1);
				}
			}
		}

	}

	// 绘制选择页：页面图片、名称与完成度。
	private void drawPage(Graphics g, int page, int x, boolean arrows) {
		// Images are cached in iconImages at page + 130. Pages up to the level index of
		// stageScores[0] load directly, and higher pages go through game.imageFilter.grayscale first.
		if (this.model.iconImages[page + 130] == null) {
			if (page <= GameUtils.getLevelIndex(GameUtils.stageScores[0])) {
				this.model.iconImages[page + 130] = GameUtils.getCachedImage(1, page + 130);
			} else {
				byte[] raw = GameUtils.loadCardBytes(1, page + 130);
				byte[] decoded = this.game.imageFilter.grayscale(raw);
				this.model.iconImages[page + 130] = Image.createImage(decoded, 0, decoded.length);
			}
		}

		// The clip window follows x while the sprite is drawn at the screen centre. During a slide
		// the clip moves and reveals or hides the picture.
		g.setClip(x - (GameUtils.screenWidth / 2 - 10), 0, GameUtils.screenWidth - 20, GameUtils.screenHeight);
		// The image is drawn twice at the centre, anchored top-right (24) and top-left (20), so
		// the two copies meet at the middle.
		GameUtils.drawSprite(g, 1, page + 130, GameUtils.screenWidth / 2,
				GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(23) - 10, 24);
		GameUtils.drawSprite(g, 1, page + 130, GameUtils.screenWidth / 2,
				GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(23) - 10, 20);
		GameUtils.applyScreenClip(g);
		// Arrows are drawn only on the idle page and only where a neighbour page exists.
		if (arrows) {
			if (page < 7) {
				GameUtils.drawSprite(g, 1, 212, GameUtils.screenWidth - 5,
						GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(23), 3);
			}

			if (page > 0) {
				GameUtils.drawSprite(g, 1, 211, 5, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(23), 3);
			}
		}

		// White text: the page hint label and then the completion percentage from
		// getStageProgress.
		g.setColor(16777215);
		GameUtils.drawAnchoredString(g, this.model.hintLabels[page], x,
				GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(5), 3);
		GameUtils.drawAnchoredString(g, GameUtils.getTextSlice(102, 1)[0] + GameUtils.getStageProgress(page) + "%", x,
				GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(23), 3);
		if (arrows) {
			// Both arrow rects are cleared first, so a missing neighbour leaves an empty rect.
			// Rect 2 is the page area that confirms, and rect 3 is the bottom-right back button.
			GameUtils.setHitRect(GameUtils.gridRects, 0, 0, 0, 0, 0, 0);
			GameUtils.setHitRect(GameUtils.gridRects, 1, 0, 0, 0, 0, 0);
			if (page > 0) {
				GameUtils.setHitRect(GameUtils.gridRects, 0, 1, 211, 5,
						GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(23), 3);
			}

			if (page < 7) {
				GameUtils.setHitRect(GameUtils.gridRects, 1, 1, 212, GameUtils.screenWidth - 5,
						GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(23), 3);
			}
		}

		GameUtils.setHitRect(GameUtils.gridRects, 2, GameUtils.screenWidth - 40,
				GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(70) / 2, 20, GameUtils.halfScaledHeight(70), 0);
		GameUtils.setHitRect(GameUtils.gridRects, 3, 1, 324, GameUtils.screenWidth - 2, GameUtils.screenHeight - 2, 40);
	}

	/**
	 * Shop. Phase 0 resets the cursor, 100 runs the purchase flow through state[2], and 3000
	 * returns to the map.
	 */
	private void paintRanking(Graphics g) {
		switch (this.state[1]) {
		case 0:
			// A new int[2], so both the selected and the first visible offer start at 0.
			this.picker.cursor = new int[2];
			this.setState(-1, 100, 0, 0);
			return;
		case 100:
			// picker.cursor[0] is the selected item and cursor[1] the first visible one. Each item is
			// {set, card id, level}.
			int[] x = this.picker.items[this.picker.cursor[0]];
			// Offer price from Shop.pricing, checked against stageScores[1] below.
			int price = Shop.pricing(this.picker, x);
			// The cursor column is the selection minus the first visible offer.
			int x4 = this.picker.cursor[0] - this.picker.cursor[1];
			int cols = this.model.getColumns();
			int a0 = (GameUtils.screenWidth - (this.model.cardWidth + 1) * cols) / 2
					+ this.model.cardWidth / 2 + x4 * (this.model.cardWidth + 1);
			int y2 = GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(32);
			GameUtils.drawTitleBar(g, GameUtils.halfScaledHeight(110), 0, 0);
			this.model.drawCardRow(g, this.picker.items, this.picker.cursor,
					y2);
			GameUtils.drawSprite(g, 1, 259 + GameUtils.frameCount % 2, a0, y2, 3);
			this.model.drawCardInfo(g, x[1], x[2], x[0],
					GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(14), GameUtils.halfScaledHeight(16), true);
			// Sub-phase 0 redraws and resets the dialog choice in state[3].
			switch (this.state[2]) {
			case 0:
				this.setState(-1, -1, 0, 0);
				this.game.flushBackBuffer();
				return;
			case 100:
				// An offer whose set is -1 has already been bought and can't be bought again.
				if (x[0] == -1) {
					this.setState(-1, -1, 0, -1);
				} else if (GameUtils.stageScores[1] >= price && this.countEmpty(this.model.cardGrid[1][x[0]][0]) != 0) {
					this.setState(-1, -1, 200, -1);
				} else {
					this.setState(-1, -1, 210, -1);
				}
				return;
			case 200:
				String[] message = new String[] {
						GameUtils.getTextSlice(106, 1)[0] + GameUtils.stageScores[1]
								+ GameUtils.getTextSlice(107, 1)[0],
						GameUtils.getTextSlice(108, 1)[0] + price
								+ GameUtils.getTextSlice(107, 1)[0], " ",
						GameUtils.getTextSlice(109, 1)[0], GameUtils.getTextSlice(110, 1)[0] };
				GameUtils.drawMessageBox(g, message, 0, false);
				GameUtils.drawCursor(g, 1, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20),
						GameUtils.getLineY(message, 3 + this.state[3]), 217);
				int rows = message.length;
				int h = GameUtils.halfScaledHeight(rows * 15) + 10;

				for (int row = rows - 2; row < rows; ++row) {
					int idx = row - (rows - 2);
					GameUtils.setHitRect(GameUtils.slotRects, idx, GameUtils.screenWidth / 2, h / (rows + 1),
							GameUtils.screenWidth / 4, GameUtils.getLineY(message, row) - h / (rows + 1) / 2,
							0);
				}

				GameUtils.setHitRect(GameUtils.slotRects, 2, 50, 22, GameUtils.screenWidth - 50, GameUtils.screenHeight - 22,
						0);
				this.game.flushBackBuffer();
				return;
			case 210:
				String[] lines = null;
				// Not enough currency shows balance and price. A full row shows the four-line text
				// instead.
				if (GameUtils.stageScores[1] < price) {
					lines = new String[] { GameUtils.getTextSlice(106, 1)[0]
							+ GameUtils.stageScores[1]
							+ GameUtils.getTextSlice(107, 1)[0],
							GameUtils.getTextSlice(108, 1)[0] + price
									+ GameUtils.getTextSlice(107, 1)[0], "",
							GameUtils.getTextSlice(111, 1)[0] };
				} else if (this.countEmpty(this.model.cardGrid[1][x[0]][0]) == 0) {
					lines = GameUtils.getTextSlice(26, 4);
				}

				GameUtils.drawMessageBox(g, lines, 0, false);
				GameUtils.drawCursor(g, 1, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20),
						GameUtils.getLineY(lines, 3), 217);
				rows = lines.length;
				h = GameUtils.halfScaledHeight(rows * 15) + 10;
				// closeRects 0 covers only the last line, and tapping it dismisses the message.
				GameUtils.setHitRect(GameUtils.closeRects, 0, GameUtils.screenWidth / 2, h / (rows + 1),
						GameUtils.screenWidth / 4, GameUtils.getLineY(lines, rows - 1) - h / (rows + 1) / 2, 0);
				this.game.flushBackBuffer();
				return;
			case 300:
				// Pays the price, then places the card in the first empty row-1 slot of its set.
				GameUtils.stageScores[1] -= price;
				this.setSlot(1, x[0], -1, x[1], x[2]);
				// The bought offer is replaced with an array from createFilledIntArray.
				this.picker.items[this.picker.cursor[0]] = GameUtils.createFilledIntArray(x.length);
				this.setState(-1, -1, 0, 0);
			default:
				return;
			}
		case 3000:
			// Back to the map with location 4 selected, zooming out from it.
			this.setState(1000, 0, 4, 0);
			GameUtils.zoomOut(slotPos[4][0], slotPos[4][1]);
		default:
		}
	}

	/**
	 * PIN-entry screen. Phase 0 is the option menu, 90 the confirmation, 100 a battle without a
	 * PIN, 200 typing, and 210 a battle with the typed PIN.
	 */
	private void paintNameEntry(Graphics g) {
		switch (this.state[1]) {
		case 0:
			// A new blank PIN on every phase-0 frame, so leaving the typing phase discards partial
			// input.
			this.pinBuffer = new StringBuffer("____");
			GameUtils.drawTitleBar(g, GameUtils.halfScaledHeight(80), -1, 0);

			for (int i = 0; i < 2; ++i) {
				int y = GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(15)
						+ i * GameUtils.halfScaledHeight(30);
				GameUtils.drawSprite(g, 1, 104 + i, GameUtils.screenWidth / 2, y, 3);
				if (this.state[2] == i) {
					GameUtils.drawCursor(g, 1, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20), y, 217);
				}
			}

			this.game.flushBackBuffer();
			return;
		case 90:
			this.game.menuScreen.drawHeader(g, false);
			return;
		case 100:
			this.model.cursor = 2;
			this.game.battleMenu = new BattleMenu(this.game, this.model, null);
			this.game.setScreenState(3000, 0, 0, 0);
			this.setState(1000, 0, 0, 0);
			return;
		case 200:
			if (this.texts == null) {
				this.texts = GameUtils.getTextSlice(30, 3);
			}

			// The typed PIN replaces the third line and is drawn in white.
			this.texts[2] = this.pinBuffer.toString();
			GameUtils.drawTitleBar(g, GameUtils.halfScaledHeight(80), -1, 0);
			GameUtils.drawTextLines(g, this.texts, 0, 0, 16777215);
			// Once all four characters are filled, the next paint goes to 210. Clearing texts
			// makes the key handler ignore further keys.
			if (this.pinBuffer.charAt(0) != '_' && this.pinBuffer.charAt(1) != '_'
					&& this.pinBuffer.charAt(2) != '_' && this.pinBuffer.charAt(3) != '_') {
				this.setState(-1, 210, 0, -1);
				this.texts = null;
			}

			this.game.flushBackBuffer();
			GameCanvas.sleepMillis(200);
			return;
		case 210:
			this.model.cursor = 2;
			this.model.reset();
			this.game.battleMenu = new BattleMenu(this.game, this.model, this.pinBuffer.toString());
			// The PIN string has already been passed to the BattleMenu, so the buffer is dropped.
			this.pinBuffer = null;
			this.game.setScreenState(3000, 0, 0, 0);
			this.setState(1000, 0, 0, 0);
			return;
		case 1000:
			// Back to the map with location 2 selected, zooming out from it.
			this.setState(1000, 0, 2, 0);
			GameUtils.zoomOut(slotPos[2][0], slotPos[2][1]);
		default:
		}
	}

	/**
	 * Negative arguments keep the old entry. setState(-1, 300, 0, -10) sets the phase to 300 and
	 * state[2] to 0, and leaves the screen and state[3] unchanged.
	 */
	public final void setState(int slot, int y, int x, int cost) {
		if (slot >= 0) {
			this.state[0] = slot;
		}

		if (y >= 0) {
			this.state[1] = y;
		}

		if (x >= 0) {
			this.state[2] = x;
		}

		if (cost >= 0) {
			this.state[3] = cost;
		}

	}

	// 处理触屏按下事件。
	public final void pointerPressed(int x, int y) {
		// Taps are checked against rect tables filled during the last paint. findHit stores the
		// matched index in GameUtils.hitIndex. In most lists the first tap selects an item and a
		// second tap on it confirms.
		switch (this.state[0]) {
		case 0:
			return;
		case 1000:
			switch (this.state[1]) {
			case 100:
				// Hits 0 to 4 are the map locations, and hit 5 is the splash icon, which acts like
				// key 9.
				GameUtils.findHit(GameUtils.mainMenuRects, x, y);
				switch (GameUtils.hitIndex) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					if (this.state[2] == GameUtils.hitIndex) {
						this.setState(-1, 1000, -1, -1);
					} else {
						this.state[2] = GameUtils.hitIndex;
					}
					break;
				case 5:
					this.handleKeyMenu(9);
				}
				break;
			case 2000:
				if (GameUtils.containsPoint(GameUtils.titleRects[0][0], GameUtils.titleRects[0][1],
						GameUtils.titleRects[0][2], GameUtils.titleRects[0][3], x, y)) {
					this.setState(-1, 100, -1, 0);
				}
			}
			break;
		case 2000:
			switch (this.state[1]) {
			case 100:
				// gridRects from drawPage: 0 and 1 turn pages, 2 confirms the stage, and 3 goes
				// back.
				GameUtils.findHit(GameUtils.gridRects, x, y);
				switch (GameUtils.hitIndex) {
				case 0:
					if (this.state[3] > 0) {
						this.setState(-1, 200, 0, -1);
					}
					break;
				case 1:
					if (this.state[3] < 7) {
						this.setState(-1, 200, 1, -1);
					}
					break;
				case 2:
					if (this.state[3] <= GameUtils.getLevelIndex(GameUtils.stageScores[0])) {
						this.setState(-1, 900, 0, -1);
						GameUtils.level = this.state[3];
					} else {
						this.setState(-1, 910, 0, -1);
					}
					break;
				case 3:
					this.setState(-1, 20000, 0, -1);
				}
				break;
			case 900:
				// trayRects: 0 and 1 are the dialog choices, and 2 cancels.
				GameUtils.findHit(GameUtils.trayRects, x, y);
				switch (GameUtils.hitIndex) {
				case 0:
				case 1:
					if (this.state[2] == GameUtils.hitIndex) {
						if (this.state[2] == 0) {
							GameUtils.level = this.state[3];
							this.setState(-1, 1000, -1, -1);
						} else {
							this.setState(-1, 100, 0, -1);
						}
					} else {
						this.state[2] = GameUtils.hitIndex;
					}
					break;
				case 2:
					this.setState(-1, 100, 0, -1);
				}
				break;
			case 1060:
				// buttonRects index 0 acts as confirm key 131, and 1 and 2 act as back key 9.
				GameUtils.findHit(GameUtils.buttonRects, x, y);
				switch (GameUtils.hitIndex) {
				case 0:
					this.handleKeyPicker(131);
					break;
				case 1:
				case 2:
					this.handleKeyPicker(9);
				}
			}
			break;
		case 5000:
			switch (this.state[1]) {
			case 100:
				// Hits 0 to 2 select or open the menu entries, and hit 3 goes back to the map.
				GameUtils.findHit(GameUtils.boardRects, x, y);
				switch (GameUtils.hitIndex) {
				case 0:
				case 1:
				case 2:
					if (this.state[2] == GameUtils.hitIndex) {
						this.setState(-1, 1000, -1, 0);
					} else {
						this.state[2] = GameUtils.hitIndex;
					}
					break;
				case 3:
					this.setState(-1, 2000, 0, 0);
				}
			}
			break;
		case 5100:
			// With the overlay on, its arrows step the cursor as keys 142 and 145 would, and hit 2
			// closes it. An empty slot uses listRects from drawBlankDisplay.
			if (this.state[3] > 0) {
				if (this.state[1] == 100) {
					if (this.currentValue(0) != -1) {
						if (this.state[2] == 1) {
							GameUtils.findHit(GameUtils.dialogRects, x, y);
						} else {
							GameUtils.findHit(GameUtils.cardRects, x, y);
						}

						switch (GameUtils.hitIndex) {
						case 0:
							this.handleKeyEdit(142);
							break;
						case 1:
							this.handleKeyEdit(145);
							break;
						case 2:
							this.state[3] = 0;
						}
					} else {
						GameUtils.findHit(GameUtils.listRects, x, y);
						switch (GameUtils.hitIndex) {
						case 0:
							this.handleKeyEdit(142);
							break;
						case 1:
							this.handleKeyEdit(145);
							break;
						case 2:
							this.state[3] = 0;
						}
					}
				}
			} else if (this.state[1] == 100) {
				// Without the overlay, tileRects from drawBoard apply. Hits 2 to 5 select a row
				// and then step as the matching key would.
				GameUtils.findHit(GameUtils.tileRects, x, y);
				switch (GameUtils.hitIndex) {
				case 0:
				case 1:
					this.model.slotCount = 1 - this.model.slotCount;
					break;
				case 2:
					this.state[2] = 0;
					this.handleKeyEdit(142);
					break;
				case 3:
					this.state[2] = 0;
					this.handleKeyEdit(145);
					break;
				case 4:
					this.state[2] = 1;
					this.handleKeyEdit(142);
					break;
				case 5:
					this.state[2] = 1;
					this.handleKeyEdit(145);
					break;
				case 6:
					// The tapped column assumes a 41-pixel pitch, so 100 pixels in gives column 2.
					// Tapping the cursor's column again requests a swap, while another column only
					// moves the cursor.
					int index = (x - this.game.getLeftMargin()) / 41;
					if (this.state[2] == 0) {
						if (this.model.stateData[0][this.model.slotCount][0] != index) {
							this.model.stateData[0][this.model.slotCount][0] = index;
						} else if (this.currentValue(0) != -1) {
							this.model.swapRequested = true;
						}
					} else {
						this.state[2] = 0;
						this.model.stateData[0][this.model.slotCount][0] = index;
					}
					break;
				case 7:
					index = (x - this.game.getLeftMargin()) / 41;
					if (this.state[2] == 1) {
						if (this.model.stateData[1][this.model.slotCount][0] != index) {
							this.model.stateData[1][this.model.slotCount][0] = index;
						} else if (this.currentValue(0) != -1) {
							this.model.swapRequested = true;
						}
					} else {
						this.state[2] = 1;
						this.model.stateData[1][this.model.slotCount][0] = index;
					}
					break;
				case 8:
					this.state[3] = this.state[3] == 0 ? 1 : 0;
					break;
				case 9:
					this.setState(-1, 1000, -1, -1);
				}
			}
			break;
		case 5200:
			// Fusion taps follow the same scheme, using only row 1. Tapping the selected column
			// again picks the material through phase 300.
			if (this.state[3] > 0) {
				if (this.state[1] == 100) {
					if (this.currentValue(0) != -1) {
						GameUtils.findHit(GameUtils.dialogRects, x, y);
						switch (GameUtils.hitIndex) {
						case 0:
							this.handleMenuKey(142);
							break;
						case 1:
							this.handleMenuKey(145);
							break;
						case 2:
							this.state[3] = 0;
						}
					} else {
						GameUtils.findHit(GameUtils.listRects, x, y);
						switch (GameUtils.hitIndex) {
						case 0:
							this.handleMenuKey(142);
							break;
						case 1:
							this.handleMenuKey(145);
							break;
						case 2:
							this.state[3] = 0;
						}
					}
				}
			} else if (this.state[1] == 100) {
				GameUtils.findHit(GameUtils.tileRects, x, y);
				switch (GameUtils.hitIndex) {
				case 0:
				case 1:
					this.setState(-1, 2000, 0, -1);
					break;
				case 4:
					this.handleMenuKey(142);
					break;
				case 5:
					this.handleMenuKey(145);
					break;
				case 7:
					int index = (x - this.game.getLeftMargin()) / 41;
					if (this.model.stateData[1][this.model.slotCount][0] != index) {
						this.model.stateData[1][this.model.slotCount][0] = index;
					} else if (this.currentValue(0) != -1) {
						this.setState(-1, 300, 0, -10);
					}
					break;
				case 8:
					this.state[3] = this.state[3] == 0 ? 1 : 0;
					break;
				case 9:
					this.setState(-1, 1000, -1, -1);
					break;
				default:
					break;
				}
			}
			break;
		case 5300:
			switch (this.state[1]) {
			case 100:
				// optionRects 0 to 2 pick save slots (a second tap saves or asks before
				// overwriting), and 3 leaves the save screen.
				GameUtils.findHit(GameUtils.optionRects, x, y);
				switch (GameUtils.hitIndex) {
				case 0:
				case 1:
				case 2:
					if (this.state[3] == GameUtils.hitIndex) {
						if (GameUtils.storeExists("save" + this.state[3])) {
							this.setState(-1, 200, -1, -1);
						} else {
							this.setState(-1, 1000, -1, -1);
						}
					} else {
						this.state[3] = GameUtils.hitIndex;
					}
					break;
				case 3:
					this.setState(-1, 10000, 0, 0);
				}
				break;
			case 200:
				// pauseRects 0 and 1 are the overwrite choices, and 2 leaves the save screen.
				GameUtils.findHit(GameUtils.pauseRects, x, y);
				switch (GameUtils.hitIndex) {
				case 0:
				case 1:
					if (this.state[2] == GameUtils.hitIndex) {
						if (this.state[2] == 0) {
							this.setState(-1, 1000, -1, -1);
						} else {
							this.setState(-1, 100, 0, -1);
						}
					} else {
						this.state[2] = GameUtils.hitIndex;
					}
					break;
				case 2:
					this.setState(-1, 10000, 0, 0);
					break;
				default:
					break;
				}
			}
			break;
		case 6000:
			switch (this.state[1]) {
			case 100:
				switch (this.state[2]) {
				case 0:
					GameUtils.findHit(GameUtils.popupRects, x, y);
					switch (GameUtils.hitIndex) {
					case 0:
						// The shop row uses a 40-pixel pitch from the first visible offer, cost[1].
						int slot = this.picker.cursor[1] + (x - this.game.getLeftMargin()) / 40;
						if (this.picker.cursor[0] != slot) {
							this.picker.cursor[0] = slot;
						} else if (this.picker.items[this.picker.cursor[0]][0] != -1) {
							this.setState(-1, -1, 100, -1);
						}
						break;
					case 1:
						this.setState(-1, 3000, 0, 0);
					}
					break;
				case 200:
					// slotRects 0 and 1 are yes and no in the purchase dialog, and 2 leaves the
					// shop.
					GameUtils.findHit(GameUtils.slotRects, x, y);
					switch (GameUtils.hitIndex) {
					case 0:
					case 1:
						if (this.state[3] != GameUtils.hitIndex) {
							this.state[3] = GameUtils.hitIndex;
						} else {
							this.setState(-1, -1, this.state[3] == 0 ? 300 : 0, -1);
						}
						break;
					case 2:
						this.setState(-1, 3000, 0, 0);
					}
					break;
				case 210:
					GameUtils.findHit(GameUtils.closeRects, x, y);
					switch (GameUtils.hitIndex) {
					case 0:
						this.setState(-1, -1, 0, 0);
					}
				}
			}
			break;
		case 10000:
			// GameUtils owns pointer input while its screen is active.
			GameUtils.handlePointer(x, y);
		}

	}
}
