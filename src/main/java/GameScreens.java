/*
 * Runs the front-end screens as a state machine held in the four-slot state array: render draws
 * one frame for the current screen and phase, and handleKey and handlePointer move between phases
 * and screens through setState. The front-end screens are the splash, a five-column icon menu, new
 * game, the save-slot picker, the exit dialog, the help pages, the ranking, a web-channel prompt
 * and a gift prompt. Drawing code registers hit rectangles in GameUtils arrays, and pointer
 * handlers resolve taps against them with findHit and then reuse the key handlers. Help screens
 * run a second machine in listState through updateList and handleListKey. Starting or loading a
 * game leaves this class through startGame, which hands control to the canvas's setup screen.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreens {
	private GameCanvas canvas;
	/**
	 * Slot 0 is the screen id, 1 the phase within it, 2 a section (the menu column, or a sub-phase
	 * on the load screen) and 3 the selected row; setState writes only the non-negative arguments.
	 */
	public int[] state = { 0, 0, 0, 0 };

	/**
	 * One row of sprite ids per menu column; the row lengths 3, 3, 1, 3 and 1 bound the cursor in
	 * that column and the icon hit rectangles 2 to 4.
	 */
	private byte[][] menuIcons;

	/**
	 * Static and only ever set to true in this class, so once the second exit page has been shown,
	 * later exit dialogs open on it.
	 */
	private static boolean showWebInfo = false;

	/**
	 * One entry per row of scrolling splash sprites, as {sprite variant, x, y, speed}; it is null
	 * outside the splash.
	 */
	private int[][] streams;
	/**
	 * Entries 0 and 1 tell whether save0 and save1 exist and entry 2 comes from text slice 12;
	 * comparing an entry with text slice 11 is how empty slots are refused.
	 */
	private String[] saveLabels;

	public int[] listState = new int[3];

	/**
	 * Lines of the help topic loaded in list phase 1000, paged five at a time in phase 1100.
	 */
	private String[] pageItems;

	/**
	 * Only touched in handlePointer, where a value above 4 is raised to 30.
	 */
	private int idleTicks;

	public GameScreens(GameCanvas canvas) {
		this.canvas = canvas;
		this.menuIcons = new byte[][] { { 20, 21, 51 }, { 22, 23, 24 }, { 28 },
				{ 25, 26, 27 }, { 30 } };
	}

	public final void render(Graphics graphics) {
		switch (this.state[0]) {
		case 0:
			// The certify store is written with one zero byte only when it is missing, so later
			// launches keep whatever it holds.
			if (!GameUtils.storeExists("certify")) {
				GameUtils.writeRecordStore("certify", new byte[] { 0 });
			}

			this.state[0] = 1000;
			this.setState(1000, 0, 0, 0);
			return;
		case 500:
			return;
		case 1000:
			switch (this.state[1]) {
			case 0:
				// Phase 0 builds the streams, bakes the backdrop into the front buffer, starts
				// music and moves to phase 100, which then falls through to the per-frame drawing
				// below.
				this.initStreams();
				this.drawBackdrop(false);
				this.canvas.drawFrontBuffer();
				this.setState(-1, 100, 0, 0);
				this.canvas.sound.playMidi(true, 0);
				break;
			case 100:
				break;
			// Phase 1000 follows a key or tap in phase 100; one last stream frame is baked into
			// the front buffer before streams is dropped, so the backdrop the menu restores still
			// shows them.
			case 1000:
				this.canvas.sound.closePlayer();
				this.drawStreams(this.canvas.frontGraphics);
				this.streams = null;
				this.setState(2000, 0, 0, 0);
				return;
			default:
				return;
			}

			// Each frame restores the front buffer and then overlays the moving streams and the
			// title sprites.
			this.canvas.drawFrontBuffer();
			this.drawStreams(graphics);
			GameUtils.drawSprite(graphics, 1, 50, GameUtils.screenWidth,
					GameUtils.screenHeight, 40);
			// On 120-pixel-wide screens the title is raised by 25 percent of the height instead of
			// 10.
			GameUtils.drawSprite(
					graphics,
					1,
					9,
					GameUtils.screenWidth / 2,
					GameUtils.screenHeight / 2
							- (GameUtils.screenWidth == 120 ? GameUtils
									.percentHeight(25) : GameUtils
									.percentHeight(10)), 3);
			// The prompt sprite is skipped when frameCount is a multiple of 7, so it blinks off
			// for one frame in seven.
			if (GameUtils.frameCount % 7 != 0) {
				GameUtils.drawSprite(graphics, 1, 10,
						GameUtils.screenWidth / 2, GameUtils.screenHeight
								/ 2 + GameUtils.percentHeight(20), 3);
			}

			this.canvas.flushBackBuffer();
			return;
		case 2000:
			switch (this.state[1]) {
			case 0:
				// setState resets the row to 0 first, and only then is row 1 preselected when
				// either record store named by labels 1 or 2 exists.
				this.setState(-1, 100, 0, 0);
				if (GameUtils.storeExists(GameUtils.getLabel(1))
						|| GameUtils.storeExists(GameUtils.getLabel(2))) {
					this.state[3] = 1;
				}
				return;
			case 100:
				this.canvas.drawFrontBuffer();
				this.drawIconColumn(graphics, this.state[2], this.state[3], 0);
				// Column 3 also draws the current option values beside its rows.
				if (this.state[2] == 3) {
					drawLevelBar(graphics, -5, GameUtils.halfScaledHeight(20));
				}

				this.canvas.flushBackBuffer();
				return;
			// Phase 200+n slides to column n with the old column moving right, and 300+n slides it
			// left. Each half is five blocking frames of 20 ms, so about 200 ms out and 200 ms in.
			case 200:
			case 201:
			case 202:
			case 203:
			case 204:
			case 205:
			case 300:
			case 301:
			case 302:
			case 303:
			case 304:
			case 305:
				for (int step = 0; step < 5; ++step) {
					int offset = this.state[1] < 300 ? step : -step;
					this.drawIconColumn(graphics, this.state[2], this.state[3], offset);
					this.canvas.flushBackBuffer();
					GameCanvas.sleepMillis(20);
				}

				// The target column is recovered from the phase, so 203 and 303 both land on
				// column 3, with the cursor back on row 0.
				this.state[2] = this.state[1] % 100;
				this.state[3] = 0;

				for (int step = 4; step >= 0; --step) {
					int offset = this.state[1] < 300 ? -step : step;
					this.drawIconColumn(graphics, this.state[2], this.state[3], offset);
					this.canvas.flushBackBuffer();
					GameCanvas.sleepMillis(20);
				}

				this.setState(-1, 100, -1, -1);
				return;
			// Column and row become a screen id: column 0 row 1 gives 3000 + 0 + 100 = 3100
			// (load), and column 1 row 2 gives 3000 + 1000 + 200 = 4200 (third help topic).
			case 1000:
				this.setState(3000 + this.state[2] * 1000 + this.state[3] * 100,
						0, 0, 0);
				return;
			default:
				return;
			}
		case 3000:
			switch (this.state[1]) {
			case 0: {
				this.canvas.drawTransition(graphics);
				byte[] bannerData = this.canvas.resourceLoader.readResource(GameUtils.getLabel(3));

				// Six banner frames 100 ms apart, with the last argument running -10, -8, -6, -4,
				// -2 and 0.
				for (int frame = 0; frame < 6; ++frame) {
					this.canvas.drawImageBytes(
							graphics,
							bannerData,
							GameUtils.screenWidth / 2,
							GameUtils.screenHeight / 2
									- GameUtils.halfScaledHeight(40), 3,
							-10 + (frame << 1));
					this.canvas.flushBackBuffer();
					GameCanvas.sleepMillis(100);
				}

				// Phase 0 and phase 100 both fall through to showStory and then set phase 1000, so
				// the next render starts a new game with no save data.
				this.setState(-1, 100, 0, 0);
				break;
			}
			case 100:
				break;
			case 1000:
				this.startGame(null);
				return;
			default:
				return;
			}

			GameUtils.showStory(graphics, 99, 0);
			this.setState(-1, 1000, 0, 0);
			return;
		case 3100:
			switch (this.state[1]) {
			case 0:
				// loadSaveSlots must run before the first drawSaveSlots, because drawing reads
				// saveLabels.
				this.loadSaveSlots();
				this.drawSaveSlots(graphics, this.state[3], true);
				this.setState(-1, 100, 0, 0);
				return;
			case 100:
				this.drawSaveSlots(graphics, this.state[3], true);
				this.canvas.flushBackBuffer();
				return;
			case 1000:
				// The slot index is 0 or 1 here, because the key and pointer handlers only reach
				// phase 1000 from those rows.
				this.startGame(GameUtils.loadRecord("save" + this.state[3]));
				return;
			case 2000:
				switch (this.state[2]) {
				case 0:
					this.drawHeader(graphics, true);
					return;
				case 100:
					return;
				case 200:
					if (((byte[]) null)[0] == 114) {
						byte[] payload = new byte[((Object[]) null).length - 1];
						System.arraycopy(null, 1, payload, 0, payload.length);
						this.startGame(payload);
						return;
					}

					GameUtils.drawMessageBox(graphics,
							ResourceLoader.wrapText(GameUtils.halfScaledWidth(110),
									new String((byte[]) null, 2, ((Object[]) null).length - 2)),
							0, true);
					this.setState(-1, -1, 2100, -1);
					return;
				case 2000:
					// After the message is drawn, the break falls through to restore phase 100
					// with row 0.
					GameUtils.drawMessageBox(graphics, GameUtils.getTextSlice(10, 1),
							0, true);
					break;
				case 2100:
					break;
				default:
					return;
				}
				this.setState(-1, 100, 0, 0);
				return;
			// Back from the load screen returns to menu column 0 with row 1, the load entry,
			// highlighted.
			case 3000:
				this.setState(2000, 100, 0, 1);
				return;
			default:
				return;
			}
		case 3200:
			drawExitDialog(graphics);
			return;
		case 4000:
			drawHelpScreen(graphics, 0);
			return;
		case 4100:
			drawHelpScreen(graphics, 1);
			return;
		case 4200:
			drawHelpScreen(graphics, 2);
			return;
		case 5000:
			switch (this.state[1]) {
			case 0:
				// Phase 0 clears the shared score and buffer; while score equals 1, each frame
				// shows the buffer text in a message box.
				GameUtils.score = 0;
				GameUtils.buffer = new StringBuffer();
				this.setState(-1, 100, 0, 0);
				return;
			case 100:
				this.canvas.drawFrontBuffer();
				GameUtils.drawTextBlock(graphics, new String[] { "你确定要访问游戏频道",
						"并退出游戏吗？", "", "", "" });
				GameUtils.drawSprite(graphics, 1, 341, 2,
						GameUtils.screenHeight - 2, 36);
				if (GameUtils.score == 1) {
					GameUtils.drawMessageBox(graphics, new String[] { GameUtils.buffer
							.toString() }, 0, false);
				}

				// Rectangle 0 sits bottom-right and rectangle 1 bottom-left, matching the pointer
				// handler: 0 goes back and 1 visits the channel.
				GameUtils.setHitRect(GameUtils.confirmRects, 0, 1, 324,
						GameUtils.screenWidth - 2,
						GameUtils.screenHeight - 2, 40);
				GameUtils.setHitRect(GameUtils.confirmRects, 1, 1, 341, 2,
						GameUtils.screenHeight - 2, 36);
				this.canvas.flushBackBuffer();
				return;
			case 1000:
				GameUtils.buffer = null;
				// Leaving returns to menu column 2, row 0.
				this.setState(2000, 100, 2, 0);
				return;
			default:
				return;
			}
		case 6000:
			drawRanking(graphics, 0);
			return;
		case 6100:
			drawRanking(graphics, 1);
			return;
		case 7000:
			switch (this.state[1]) {
			case 0:
				GameUtils.score = 0;
				GameUtils.buffer = new StringBuffer();
				this.setState(-1, 100, 0, 0);
				return;
			case 100:
				this.canvas.drawFrontBuffer();
				// Text slice 0 to 4 with only a back rectangle; phase 1000 returns to menu column
				// 4, row 0.
				GameUtils.drawTextBlock(graphics, GameUtils.getTextSlice(0, 4));
				if (GameUtils.score == 1) {
					GameUtils.drawMessageBox(graphics, new String[] { GameUtils.buffer
							.toString() }, 0, false);
				}

				GameUtils.setHitRect(GameUtils.exitRects, 0, 1, 324,
						GameUtils.screenWidth - 2,
						GameUtils.screenHeight - 2, 40);
				this.canvas.flushBackBuffer();
				return;
			case 1000:
				GameUtils.buffer = null;
				this.setState(2000, 100, 4, 0);
				return;
			default:
				return;
			}
		case 7100: {
			String[] items = new String[] { "送礼物 进入游戏" };
			switch (this.state[1]) {
			case 0:
				this.canvas.drawFrontBuffer();
				GameUtils.drawTextBlock(graphics, items);
				GameUtils.drawCursor(graphics, 1, GameUtils.screenWidth / 2
						- GameUtils.halfScaledWidth(20),
						GameUtils.getLineY(items, this.state[2]), 217);
				this.canvas.flushBackBuffer();
				return;
			case 10:
			case 20: {
				String item = this.state[1] == 10 ? items[0] : items[1];
				String[] lines = new String[] { "< " + item + " >",
						"连接时", "将支付话费", "1连接2 取消" };
				this.canvas.drawFrontBuffer();
				GameUtils.drawTextBlock(graphics, lines);
				this.canvas.flushBackBuffer();
				// Once the prompt is drawn, phase 100 leaves the screen as it is until a key
				// arrives; the -1 keeps the chosen row.
				this.setState(-1, 100, -1, 0);
				return;
			}
			case 100:
				return;
			case 1000:
				// Returns to menu column 4 with row 1 selected.
				this.setState(2000, 100, 4, 1);
				return;
			default:
				return;
			}
		}
		case 8000:
			drawExitDialog(graphics);
			break;
		default:
			break;
		}
	}

	private void drawExitDialog(Graphics graphics) {
		// Color 0 is black and -1 is white. Anchors 33, 36 and 40 are bottom edges centred, left
		// and right, and 17 is top centred.
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		graphics.setColor(-1);
		// The first page asks for confirmation with 25x25 touch areas in the bottom corners; the
		// second page shows the channel text with 45-wide areas.
		if (!showWebInfo) {
			graphics.drawString("确认退出？", GameUtils.screenWidth >> 1,
					GameUtils.screenHeight >> 1, 33);
			graphics.drawString("是", 2, GameUtils.screenHeight - 2, 36);
			graphics.drawString("否", GameUtils.screenWidth - 2,
					GameUtils.screenHeight - 2, 40);
			GameUtils.setHitRect(GameUtils.buttonRects, 0, 25, 25, 2,
					GameUtils.screenHeight - 27, 0);
			GameUtils.setHitRect(GameUtils.buttonRects, 1, 25, 25,
					GameUtils.screenWidth - 27, GameUtils.screenHeight - 27, 0);
		} else {
			graphics.drawString("更多精彩游戏", GameUtils.screenWidth >> 1,
					(GameUtils.screenHeight >> 1) - 14, 33);
			graphics.drawString("尽在游戏频道", GameUtils.screenWidth >> 1,
					(GameUtils.screenHeight >> 1) - 10, 17);
			graphics.drawString("wap.portal.example", GameUtils.screenWidth >> 1,
					(GameUtils.screenHeight >> 1) + 14, 17);
			graphics.drawString("确定", 2, GameUtils.screenHeight - 2, 36);
			graphics.drawString("退出", GameUtils.screenWidth - 2,
					GameUtils.screenHeight - 2, 40);
			GameUtils.setHitRect(GameUtils.buttonRects, 0, 45, 25, 2,
					GameUtils.screenHeight - 27, 0);
			GameUtils.setHitRect(GameUtils.buttonRects, 1, 45, 25,
					GameUtils.screenWidth - 47, GameUtils.screenHeight - 27, 0);
		}

		this.canvas.flushBackBuffer();
	}

	public final void handleKey(int key) {
		switch (this.state[0]) {
		case 500:
			return;
		case 1000:
			// Any key ends the splash, but only in phase 100, after its setup has run.
			if (this.state[1] == 100) {
				this.setState(-1, 1000, 0, 0);
			}
			return;
		case 2000:
			this.handleMenuKey(key);
			return;
		case 3000:
			switch (this.state[1]) {
			case 100:
				GameUtils.onStoryKey(key);
				break;
			default:
				break;
			}
			return;
		case 3100:
			switch (this.state[1]) {
			case 100:
				switch (key) {
				// Key 9 leaves through phase 3000, which render turns into menu column 0 row 1.
				case 9:
					this.setState(-1, 3000, 0, 0);
					return;
				case 50:
				case 56:
				case 141:
				case 146: {
					// Keys 141 and 50 step back and 56 and 146 step forward, wrapping over two
					// rows: from row 0, back gives row 1.
					int step = key != 141 && key != 50 ? 1 : -1;
					this.state[3] = GameUtils.wrapIndex(this.state[3], step, 2);
					return;
				}
				case 53:
				case 131:
					// Row 2 can be chosen only by pointer; selecting it switches to phase 2000,
					// which draws the header.
					if (this.state[3] != 0 && this.state[3] != 1) {
						this.setState(-1, 2000, 0, 0);
						return;
					}
					// A slot whose label still equals the empty-slot text ignores select; this
					// depends on loadSaveSlots storing exactly that slice for missing records.
					if (!this.saveLabels[this.state[3]].equals(GameUtils
							.getTextSlice(11, 1)[0])) {
						this.setState(-1, 1000, -1, -1);
					}
					return;
				default:
					return;
				}
			case 2000:
				switch (this.state[2]) {
				case 0:
					switch (key) {
					// Key 8 and the non-zero choice both return to the slot list with row 2;
					// choosing row 0 moves to section 100, which draws nothing.
					case 8:
						this.setState(-1, 100, 0, 2);
						return;
					case 50:
					case 56:
					case 141:
					case 146:
						this.state[3] = GameUtils.wrapIndex(this.state[3], 1, 2);
						return;
					case 53:
					case 131:
						if (this.state[3] == 0) {
							this.setState(-1, -1, 100, 0);
						} else {
							this.setState(-1, 100, 0, 2);
						}
						return;
					default:
						return;
					}
				default:
					return;
				}
			default:
				return;
			}
		case 3200:
		case 8000:
			// On the first page the select keys only switch to the second page and 9 returns to
			// the menu; on the second page select opens the channel and 9 skips it, and both then
			// quit.
			if (!showWebInfo) {
				switch (key) {
				case 8:
				case 53:
				case 131:
					showWebInfo = true;
					return;
				case 9:
					this.setState(2000, 0, 0, 0);
					return;
				default:
					return;
				}
			}

			switch (key) {
			case 8:
			case 53:
			case 131:
				this.launchUrl("http://portal.example/go/channel");
				break;
			case 9:
				break;
			default:
				return;
			}

			this.canvas.midlet.quit();
			return;
		case 4000:
		case 4100:
		case 4200:
			this.handleListKey(key);
			return;
		case 5000:
			visitWebsite(key);
			return;
		case 6000:
		case 6100:
			// In phase 0 the choice toggles between two rows; row 0 selects phase 100 and row 1
			// leaves through phase 1000.
			switch (this.state[1]) {
			case 0:
				switch (key) {
				case 9:
					this.setState(-1, 1000, 0, 0);
					return;
				case 50:
				case 56:
				case 141:
				case 146:
					this.state[3] = GameUtils.wrapIndex(this.state[3], 1, 2);
					return;
				case 53:
				case 131:
					if (this.state[3] == 0) {
						this.setState(-1, 100, 0, -1);
						return;
					}
					this.setState(-1, 1000, 0, 0);
					return;
				default:
					return;
				}
			case 200:
				if (key == 8) {
					System.out.println("33333333333");
				}
				// In phase 200 any key leaves through phase 1000.
				this.setState(-1, 1000, 0, 0);
				return;
			default:
				return;
			}
		case 7000:
			switch (this.state[1]) {
			case 100:
				if (key == 9) {
					this.setState(-1, 1000, 0, 0);
				}
				break;
			default:
				break;
			}
			return;
		case 7100:
			switch (this.state[1]) {
			case 0:
				switch (key) {
				case 8:
					this.setState(-1, 1000, 0, 0);
					return;
				case 50:
				case 56:
				case 141:
				case 146:
					// The gift screen lists one item, so the cursor stays on row 0.
					this.state[2] = GameUtils.wrapIndex(this.state[2],
							key == 141 ? -1 : 1, 1);
					return;
				case 53:
				case 131:
					// Row 0 opens the confirm prompt as phase 10; the third argument -1 keeps the
					// row so the prompt can read it.
					this.setState(-1, this.state[2] == 0 ? 10 : 20, -1, 0);
					return;
				default:
					return;
				}
			case 100:
				// Only keys 50 and 8 leave the prompt; any other key keeps it on screen.
				if (key != 49
						&& (key == 50 || key == 8)) {
					System.out.println("5555555555");
					this.setState(-1, 1000, 0, 0);
				}
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	private void initStreams() {
		// One stream per 20 pixels of sky above the ground band: for a sky 146 pixels high, 146 /
		// 20 = 7 rows at y = 0, 20, ..., 120.
		this.streams = new int[(GameUtils.screenHeight - GameUtils
				.percentHeight(30)) / 20][4];

		for (int i = 0; i < this.streams.length; ++i) {
			// The first value picks sprite 172 or the next one up; the last is a speed offset by 1
			// so that no stream stands still.
			this.streams[i][0] = GameUtils
					.randomInt(GameUtils.random, 2);
			this.streams[i][1] = GameUtils.randomInt(
					GameUtils.random, GameUtils.screenWidth);
			this.streams[i][2] = i * 20;
			this.streams[i][3] = GameUtils.randomInt(
					GameUtils.random, 4) + 1;
		}
	}

	private void drawStreams(Graphics graphics) {
		// Each sprite is drawn before it moves, so the shown position lags the stored one by one
		// step of its speed.
		for (int i = 0; i < this.streams.length; ++i) {
			GameUtils.drawSprite(graphics, 1,
					172 + this.streams[i][0], this.streams[i][1],
					this.streams[i][2], 3);
			this.streams[i][1] -= this.streams[i][3];
			// wrap around once fully off the left edge
			if (this.streams[i][1] < -15) {
				this.streams[i][1] = GameUtils.screenWidth + 15;
			}
		}
	}

	/**
	 * Paints into the front buffer, not the frame's Graphics, so screens can restore it each frame
	 * with drawFrontBuffer.
	 */
	public final void drawBackdrop(boolean withStreams) {
		this.canvas.frontGraphics.setColor(4784382);
		this.canvas.frontGraphics.fillRect(0, 0, GameUtils.screenWidth,
				GameUtils.screenHeight);

		// Ground-edge sprites are tiled every 4 pixels along the top of the lower 30 percent band.
		for (int x = 0; x <= GameUtils.screenWidth; x += 4) {
			GameUtils.drawSprite(this.canvas.frontGraphics, 1, 8,
					x,
					GameUtils.screenHeight
							- GameUtils.percentHeight(30), 33);
		}

		GameUtils.drawSprite(this.canvas.frontGraphics, 1, 131, 0,
				GameUtils.screenHeight - GameUtils.percentHeight(30), 36);
		this.canvas.frontGraphics.setColor(11983701);
		this.canvas.frontGraphics.fillRect(0,
				GameUtils.screenHeight - GameUtils.percentHeight(30),
				GameUtils.screenWidth, GameUtils.percentHeight(30));
		// With withStreams, one frame of streams is baked in and then dropped, so nothing keeps
		// animating.
		if (withStreams) {
			this.initStreams();
			this.drawStreams(this.canvas.frontGraphics);
			this.streams = null;
		}

		// These two sprite images are drawn only here, so their cache entries are released once
		// they are in the buffer.
		GameUtils.clearImageCache(1, 8);
		GameUtils.clearImageCache(1, 131);
	}

	/**
	 * offset counts slide steps of halfScaledWidth(15): 0 is centred, and ±4 is the edge of the
	 * slide animation.
	 */
	private void drawIconColumn(Graphics graphics, int column, int selected, int offset) {
		GameUtils.drawTitleBar(graphics,
				GameUtils.halfScaledHeight(75), 2, -1);
		int top = GameUtils.screenHeight / 2
				- GameUtils.halfScaledHeight(25);
		int arrowY = GameUtils.screenHeight / 2
				+ GameUtils.halfScaledHeight(30);
		// Rectangles 0 and 1 are the left and right arrows; rectangles 2 and up follow the icons
		// as they slide, so taps match what is drawn.
		GameUtils.setHitRect(GameUtils.levelRects, 0, 1, 18,
				GameUtils.screenWidth / 2
						- GameUtils.halfScaledWidth(50), arrowY, 3);
		GameUtils.setHitRect(GameUtils.levelRects, 1, 1, 19,
				GameUtils.screenWidth / 2
						+ GameUtils.halfScaledWidth(50), arrowY, 3);

		for (int i = 0; i < this.menuIcons[column].length; ++i) {
			int y = top + i
					* GameUtils.halfScaledHeight(20);
			int x = GameUtils.screenWidth / 2 + GameUtils.halfScaledWidth(15)
					* offset;
			GameUtils.setHitRect(GameUtils.levelRects, i + 2, 1,
					this.menuIcons[column][i], x, y, 3);
			GameUtils.drawSprite(graphics, 1, this.menuIcons[column][i],
					x, y, 3);
			// The column label is drawn once under the first icon, clipped to a window 80 scaled
			// pixels wide; at offset 4 it is shifted by 60 scaled pixels, past the 40 half-width,
			// so it disappears during slides.
			if (i == 0) {
				graphics.setClip(GameUtils.screenWidth / 2
						- GameUtils.halfScaledWidth(40), 0, GameUtils.halfScaledWidth(80),
						GameUtils.screenHeight);
				GameUtils.drawSprite(graphics, 1, column + 33, x, arrowY, 3);
				GameUtils.applyScreenClip(graphics);
			}
		}

		GameUtils.drawSprite(graphics, 1, 18,
				GameUtils.screenWidth / 2
						- GameUtils.halfScaledWidth(50), arrowY, 3);
		GameUtils.drawSprite(graphics, 1, 19,
				GameUtils.screenWidth / 2
						+ GameUtils.halfScaledWidth(50), arrowY, 3);
		// The cursor is drawn only at rest, not during the slide frames.
		if (offset == 0) {
			GameUtils.drawCursor(graphics, 1, GameUtils.screenWidth / 2 - 20,
					top + selected * GameUtils.halfScaledHeight(20), 217);
		}
	}

	private void handleMenuKey(int key) {
		switch (this.state[1]) {
		case 100:
			// Column 3 toggles options and column 2 may quit through visitWebsite before the
			// general key switch runs, so select in column 2 leaves the app.
			if (this.state[2] == 3) {
				this.setOption(key, this.state[3]);
			} else if (this.state[2] == 2) {
				this.visitWebsite(key);
			}

			switch (key) {
			case 8:
			case 53:
			case 131:
				// Select goes to phase 1000 for columns 0, 1, 2 and 4; column 3 stays here,
				// because its select only toggled an option above.
				switch (this.state[2]) {
				case 0:
				case 1:
				case 2:
				case 4:
					this.setState(-1, 1000, -1, -1);
					return;
				default:
					return;
				}
			case 50:
			case 56:
			case 141:
			case 146:
				this.state[3] = GameUtils.wrapIndex(this.state[3],
						key != 141 && key != 50 ? 1 : -1,
						this.menuIcons[this.state[2]].length);
				return;
			// The target column is packed into the phase: left from column 0 wraps to column 4 and
			// gives phase 204, and right gives phase 300 plus the next column.
			case 52:
			case 142:
				this.setState(-1,
						GameUtils.wrapIndex(this.state[2], -1, this.menuIcons.length) + 200, -1,
						-1);
				return;
			case 54:
			case 145:
				this.setState(-1,
						GameUtils.wrapIndex(this.state[2], 1, this.menuIcons.length) + 300, -1,
						-1);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	private void visitWebsite(int key) {
		switch (key) {
		case 8:
		case 53:
		case 131:
			// The channel is requested first and the app then quits whether or not the request
			// succeeded.
			this.launchUrl("http://portal.example/go/channel");
			this.canvas.midlet.quit();
			break;
		default:
			break;
		}
	}

	private void launchUrl(String url) {
		// If the platform request throws, the app is destroyed instead; callers still call quit
		// afterwards.
		try {
			this.canvas.midlet.platformRequest(url);
		} catch (Exception e) {
			try {
				this.canvas.midlet.destroyApp(true);
			} catch (Exception destroyError) {
				destroyError.printStackTrace();
			}
		}
	}

	public static void drawLoading(Graphics graphics) {
		int y = GameUtils.screenHeight / 2
				- GameUtils.halfScaledHeight(40);
		// The eight-entry table plays sprites 13 to 17 and back, so frameCount % 8 = 5 shows
		// sprite 16 on the way down.
		GameUtils.drawSprite(graphics, 1,
				(new byte[] { 13, 14, 15, 16, 17, 16, 15, 14 })[GameUtils.frameCount % 8],
				GameUtils.screenWidth / 2, y, 3);
		GameUtils.drawSprite(graphics, 1, 5, GameUtils.screenWidth / 2, y, 3);
	}

	public final void drawHeader(Graphics graphics, boolean restore) {
		if (restore) {
			this.canvas.drawFrontBuffer();
		}

		GameUtils.drawTitleBar(graphics,
				GameUtils.halfScaledHeight(80), -1, 0);
		GameUtils.drawTextLines(graphics, GameUtils.getTextSlice(0, 4), 0, 0, 16777215);
		this.canvas.flushBackBuffer();
	}

	private void startGame(byte[] data) {
		// Save labels are dropped because they are rebuilt on the next visit to the load screen.
		// The model is loaded before the setup screen is reset, and only then does the canvas
		// switch to screen 2000.
		this.saveLabels = null;
		this.canvas.setupScreen.model.loadGame(data);
		this.canvas.setupScreen.setState(0, 0, 0, 0);
		this.canvas.setScreenState(2000, 0, 0, 0);
	}

	public final void loadSaveSlots() {
		this.saveLabels = new String[3];
		// Only the first two records are read; the third label is fixed text, not a save.
		byte[][] records = new byte[3][];

		for (int i = 0; i < 2; ++i) {
			records[i] = GameUtils.readRecordStore("save" + i);
			if (records[i] == null) {
				this.saveLabels[i] = GameUtils.getTextSlice(11, 1)[0];
			} else {
				this.saveLabels[i] = "已保存";
			}
		}

		// The third entry is the text shown for the non-save row.
		this.saveLabels[2] = GameUtils.getTextSlice(12, 1)[0];
	}

	public final void drawSaveSlots(Graphics graphics, int selected, boolean restore) {
		if (restore) {
			this.canvas.drawFrontBuffer();
		}

		GameUtils.drawTitleBar(graphics,
				GameUtils.halfScaledHeight(110) + (this.canvas.setupScreen.model.cardHeight - 38), -1, 0);

		for (int i = 0; i < 2; ++i) {
			// Rows sit halfScaledHeight(35) apart, starting halfScaledHeight(35) above centre and
			// 15 pixels lower.
			int y = GameUtils.screenHeight / 2
					- GameUtils.halfScaledHeight(35)
					+ GameUtils.halfScaledHeight(35) * i + 15;
			graphics.setColor(16777215);
			GameUtils.drawAnchoredString(graphics, "记录 " + (i + 1),
					GameUtils.screenWidth / 2 - 20, y - 8, 6);
			GameUtils.drawAnchoredString(graphics, this.saveLabels[i],
					GameUtils.screenWidth / 2 - 20, y + 8, 6);
			// Each slot's touch area is 80x40 and centred on its row, with its top-left corner at
			// (centre - 40, y - 20).
			GameUtils.setHitRect(GameUtils.optionRects, i, 80, 40,
					GameUtils.screenWidth / 2 - 40, y - 20, 0);
			if (selected == i) {
				GameUtils.drawCursor(graphics, 1,
						GameUtils.screenWidth / 2 - 20, y, 217);
			}
		}

		GameUtils.setHitRect(GameUtils.optionRects, 3, 1, 120,
				GameUtils.screenWidth - 2, GameUtils.screenHeight - 2, 40);
		GameUtils.drawSprite(graphics, 1, 42, GameUtils.screenWidth / 2,
				GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(17) + 15,
				3);
	}

	private void drawRanking(Graphics graphics, int mode) {
		switch (this.state[1]) {
		case 0:
			this.drawHeader(graphics, true);
			return;
		case 100:
			// Phase 100 polls nextPhase each frame: -1 returns to the menu and 1 moves on to phase
			// 200; other values keep waiting.
			switch (GameUtils.nextPhase()) {
			case -1:
				this.setState(-1, 1000, -1, -1);
				return;
			case 1:
				this.setState(-1, 200, -1, -1);
				break;
			default:
				break;
			}
			return;
		case 200: {
			if (((byte[]) null)[0] == 127) {
				GameUtils.drawMessageBox(graphics,
						ResourceLoader.wrapText(GameUtils.halfScaledWidth(110),
								new String((byte[]) null, 2, ((Object[]) null).length - 2)),
						0, true);
				this.setState(-1, 1000, 0, 0);
				return;
			}

			int[] ranks = new int[6];
			String[] names = new String[6];
			int[] scores = new int[6];

			// each entry is 12 bytes after the status byte: rank, name, score
			for (int i = 0; i < 4; ++i) {
				int base = i * 12;
				ranks[i] = ResourceLoader.bytesToInt(new byte[] {
						((byte[]) null)[base + 1], ((byte[]) null)[base + 2],
						((byte[]) null)[base + 3], ((byte[]) null)[base + 4] });
				names[i] = new String(new byte[] {
						((byte[]) null)[base + 5], ((byte[]) null)[base + 6],
						((byte[]) null)[base + 7], ((byte[]) null)[base + 8] });
				scores[i] = ResourceLoader.bytesToInt(new byte[] {
						((byte[]) null)[base + 9], ((byte[]) null)[base + 10],
						((byte[]) null)[base + 11], ((byte[]) null)[base + 12] });
			}

			GameUtils.drawTextBlock(graphics, new String[] { "", "", "", "", "" });
			graphics.setColor(16777215);
			GameUtils.drawAnchoredString(graphics, "排名 TOP3", GameUtils.screenWidth / 2,
					GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(30), 3);
			// Mode 0 labels values with "pt", and mode 1 uses the other fixed unit.
			String unit = mode == 0 ? "pt" : "胜";

			for (int i = 0; i < 4; ++i) {
				// Row 0 is drawn at the bottom, halfScaledHeight(30) below centre; rows 1 to 3 run
				// down from halfScaledHeight(30) above centre in steps of halfScaledHeight(15).
				int y = i != 0 ? GameUtils.screenHeight / 2
						- GameUtils.halfScaledHeight(30)
						+ GameUtils.halfScaledHeight(i * 15)
						: GameUtils.screenHeight / 2
								+ GameUtils.halfScaledHeight(30);
				GameUtils.drawAnchoredString(graphics, ranks[i] + "等",
						GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(55), y, 6);
				GameUtils.drawAnchoredString(graphics,
						i == 0 ? "内排名" : "**" + names[i],
						GameUtils.screenWidth / 2 - 5, y, 3);
				GameUtils.drawAnchoredString(graphics, scores[i] + unit,
						GameUtils.screenWidth / 2 + GameUtils.halfScaledWidth(55), y, 10);
			}

			this.canvas.flushBackBuffer();
			return;
		}
		case 1000:
			// Leaving returns to menu column 3 with the row equal to mode.
			this.setState(2000, 100, 3, mode);
			return;
		default:
			return;
		}
	}

	private void drawHelpScreen(Graphics graphics, int topic) {
		if (!this.updateList(graphics, new int[] { 1000, topic, 0 })) {
			// updateList returns false only after its back phase. This then returns to column 1 on
			// the row equal to topic, matching 4000 + topic * 100.
			this.setState(2000, 100, 1, topic);
		}
	}

	/**
	 * listState[0] is the phase, [1] the highlighted entry and [2] the page. In phase 0 a non-null
	 * request replaces listState outright, so the {1000, topic, 0} from drawHelpScreen goes
	 * straight to loading that page. Returns false once, in phase 2000, after resetting listState.
	 */
	public final boolean updateList(Graphics graphics, int[] request) {
		switch (this.listState[0]) {
		case 0:
			if (request == null) {
				this.listState[0] = 100;
				break;
			}
			this.listState = request;
			break;
		case 100: {
			this.canvas.drawFrontBuffer();
			String[] items = GameUtils.getTextSlice(13, 3);
			// Three topics give height = 10 + halfScaledHeight(45); each touch band is a quarter
			// of that and is centred on the i+1 quarter line.
			int height = 10 + GameUtils.halfScaledHeight(items.length * 15);
			int top = GameUtils.screenHeight / 2 - height / 2;
			for (int i = 0; i < items.length; ++i) {
				GameUtils.setHitRect(GameUtils.gameRects, i, 80, height / (items.length + 1),
						GameUtils.screenWidth / 2 - 40,
						top + height / (items.length + 1) * (i + 1) - height / (items.length + 1) / 2, 0);
			}
			GameUtils.setHitRect(GameUtils.gameRects, 3, 1, 324,
					GameUtils.screenWidth - 2, GameUtils.screenHeight - 2, 40);
			GameUtils.drawTextBlock(graphics, GameUtils.getTextSlice(13, 3));
			GameUtils.drawCursor(graphics, 1, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20),
					GameUtils.getLineY(GameUtils.getTextSlice(13, 3), this.listState[1]), 217);
			this.canvas.flushBackBuffer();
			break;
		}
		case 1000:
			// The highlighted topic picks its page text, and the next call draws page
			// listState[2].
			this.pageItems = CardGameStrings.battleRulesText[this.listState[1]];
			this.listState[0] = 1100;
			break;
		case 1100: {
			String[] items = this.pageItems;
			int page = this.listState[2];
			String[] lines = new String[6];
			// The empty catch lets the hit rectangles and the flush still run.
			try {
				// The page index wraps in both directions. A last page that is not whole counts,
				// so 12 lines give 3 pages and lines past the end are drawn empty.
				if (page < 0) {
					page = (items.length + 4) / 5 - 1;
				} else if (page >= (items.length + 4) / 5) {
					page = 0;
				}

				this.canvas.drawFrontBuffer();
				for (int i = 0; i < 5; ++i) {
					lines[i] = page * 5 + i < items.length ? items[page * 5 + i] : "";
				}

				// For page 0 of 12 lines this reads "<< 1/3 >>".
				lines[5] = "<< " + (page + 1) + "/" + (items.length + 4) / 5 + " >>";
				GameUtils.drawTextBlock(graphics, lines);
			} catch (Exception e) {
			}

			// Rectangle 0 is back; rectangles 1 and 2 split the bottom indicator line into a
			// previous-page area and a next-page area.
			GameUtils.setHitRect(GameUtils.helpRects, 0, 1, 324,
					GameUtils.screenWidth - 2, GameUtils.screenHeight - 2, 40);
			int height = 10 + GameUtils.halfScaledHeight(lines.length * 15);
			GameUtils.setHitRect(GameUtils.helpRects, 1, GameUtils.screenWidth / 4,
					height / lines.length, GameUtils.screenWidth / 4,
					GameUtils.getLineY(lines, lines.length - 1) - height / lines.length / 2, 0);
			GameUtils.setHitRect(GameUtils.helpRects, 2, GameUtils.screenWidth / 2,
					height / lines.length, GameUtils.screenWidth / 4,
					GameUtils.getLineY(lines, lines.length - 1) - height / lines.length / 2, 0);
			this.canvas.flushBackBuffer();
			break;
		}
		case 2000:
			this.listState = new int[3];
			return false;
		default:
			break;
		}

		return true;
	}

	public final void handleListKey(int key) {
		switch (this.listState[0]) {
		case 100:
			switch (key) {
			case 9:
				// Back from the topic chooser moves to phase 2000, where the next updateList
				// resets listState and returns false.
				this.listState[0] = 2000;
				break;
			case 50:
			case 56:
			case 141:
			case 146:
				this.listState[1] = GameUtils.wrapIndex(this.listState[1], key == 141 || key == 50 ? -1 : 1,
						GameUtils.getTextSlice(13, 3).length);
				return;
			case 53:
			case 131:
				this.listState[0] = 1000;
				return;
			default:
				break;
			}
			return;
		case 1100:
			switch (key) {
			case 9:
				// Back from a page returns to phase 0 with page 0, where a caller's request
				// restarts that request's phase; while the canvas's own screen is 1000 it leaves
				// the list through phase 2000 instead.
				this.listState[0] = 0;
				this.listState[2] = 0;
				if (this.canvas.screenState[0] == 1000) {
					this.listState[0] = 2000;
				}
				return;
			case 52:
			case 54:
			case 142:
			case 145: {
				// Keys 142 and 52 go one page back and 54 and 145 one page forward, wrapping over
				// ceil(lines / 5) pages: from page 0 of 3, back gives page 2.
				int step = key != 142 && key != 52 ? 1 : -1;
				this.listState[2] = GameUtils.wrapIndex(this.listState[2], step,
						(this.pageItems.length + 4) / 5);
				return;
			}
			default:
				return;
			}
		default:
			break;
		}
	}

	public static void drawLevelBar(Graphics graphics, int offset, int spacing) {
		int y = GameUtils.screenHeight / 2 - spacing
				+ GameUtils.halfScaledHeight(offset);
		// Options 0 and 1 each show sprite 82 when they are 0 and sprite 83 otherwise, on rows
		// spacing pixels apart.
		if (GameUtils.options[0] == 0) {
			GameUtils.drawSprite(graphics, 1, 82, GameUtils.screenWidth / 2 + 30, y, 6);
		} else {
			GameUtils.drawSprite(graphics, 1, 83, GameUtils.screenWidth / 2 + 30, y, 6);
		}

		GameUtils.drawSprite(graphics, 1,
				GameUtils.options[1] == 0 ? 82 : 83, GameUtils.screenWidth / 2 + 30, y + spacing,
				6);

		// Option 2 runs 0 to 2 and is drawn as 1 to 3 pips, 6 pixels apart, on the third row.
		for (int i = 0; i < GameUtils.options[2] + 1; ++i) {
			GameUtils.drawSprite(graphics, 1, 81, GameUtils.screenWidth / 2 + 30 + i * 6,
					y + (spacing << 1), 6);
		}
	}

	public final void setOption(int key, int option) {
		switch (key) {
		case 8:
		case 53:
		case 131:
			// Options 0 and 1 flip between two states and option 2 cycles through three; enabling
			// vibration gives a 500 ms pulse as feedback.
			switch (option) {
			case 0:
				GameUtils.options[0] = GameUtils.wrapIndex(GameUtils.options[0], 1, 2);
				this.canvas.sound.setMusicEnabled(GameUtils.options[0] != 0);
				break;
			case 1:
				GameUtils.options[1] = GameUtils.wrapIndex(GameUtils.options[1], 1, 2);
				SoundManager.setVibrateEnabled(GameUtils.options[1] != 0);
				if (GameUtils.options[1] == 1) {
					SoundManager.vibrate(500);
				}
				break;
			case 2:
				GameUtils.options[2] = GameUtils.wrapIndex(GameUtils.options[2], 1, 3);
				break;
			default:
				break;
			}
			// Every select press is saved, even when option holds a value that changes nothing.
			GameUtils.saveOptions();
			break;
		// Left and right are consumed here so they change no option; the menu's own switch still
		// handles them afterwards.
		case 52:
		case 54:
		case 142:
		case 145:
			return;
		default:
			break;
		}
	}

	/**
	 * A negative argument leaves that slot unchanged, which is how callers pass -1 to keep the
	 * column or row.
	 */
	public final void setState(int screen, int phase, int section, int selection) {
		if (screen >= 0) {
			this.state[0] = screen;
		}

		if (phase >= 0) {
			this.state[1] = phase;
		}

		if (section >= 0) {
			this.state[2] = section;
		}

		if (selection >= 0) {
			this.state[3] = selection;
		}
	}

	public final void handleListPointer(int x, int y) {
		switch (this.listState[0]) {
		case 100:
			GameUtils.findHit(GameUtils.gameRects, x, y);
			switch (GameUtils.hitIndex) {
			case 0:
			case 1:
			case 2:
				// The first tap highlights a topic and a second tap on the same topic opens it, as
				// key 131 does.
				if (this.listState[1] == GameUtils.hitIndex) {
					this.handleListKey(131);
					return;
				}
				this.listState[1] = GameUtils.hitIndex;
				return;
			case 3:
				this.handleListKey(9);
				break;
			default:
				break;
			}
			return;
		case 1100:
			GameUtils.findHit(GameUtils.helpRects, x, y);
			switch (GameUtils.hitIndex) {
			// Page taps reuse the key handler: rectangle 0 acts as back, 1 as previous page and 2
			// as next page.
			case 0:
				this.handleListKey(9);
				return;
			case 1:
				this.handleListKey(142);
				return;
			case 2:
				this.handleListKey(145);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	public final void handlePointer(int x, int y) {
		switch (this.state[0]) {
		case 0:
		case 300:
		case 500:
			if (this.idleTicks > 4) {
				this.idleTicks = 30;
			}
			return;
		case 1000:
			if (this.state[1] == 100) {
				// A tap in splash phase 100 breaks out to the setState at the end, ending the
				// splash as a key does.
				break;
			}
			return;
		case 2000:
			switch (this.state[1]) {
			case 100:
				GameUtils.findHit(GameUtils.levelRects, x, y);
				switch (GameUtils.hitIndex) {
				case 0:
					// Arrow taps reuse the left and right keys, so they start the same slide
					// animation.
					this.handleMenuKey(142);
					return;
				case 1:
					this.handleMenuKey(145);
					return;
				case 2:
				case 3:
				case 4:
					// The check drops taps on icon rectangles beyond this column's row count, such
					// as rectangles 3 and 4 in a one-icon column.
					if (GameUtils.hitIndex - 2 < this.menuIcons[this.state[2]].length) {
						if (this.state[3] == GameUtils.hitIndex - 2) {
							if (this.state[2] == 3) {
								this.setOption(131, this.state[3]);
								return;
							}
							if (this.state[2] == 2) {
								this.visitWebsite(8);
								return;
							}
							if (this.state[2] != 5) {
								this.setState(-1, 1000, -1, -1);
								return;
							}
						} else {
							this.state[3] = GameUtils.hitIndex - 2;
						}
					}
					return;
				default:
					return;
				}
			default:
				break;
			}
			return;
		case 3000:
			switch (this.state[1]) {
			case 100:
				// A tap in the 48x21 bottom-right corner sends key 9 to the story; a tap anywhere
				// else sends key 131.
				if (GameUtils.containsPoint(GameUtils.screenWidth - 48,
						GameUtils.screenHeight - 21, 48, 21, x, y)) {
					GameUtils.onStoryKey(9);
					return;
				}
				GameUtils.onStoryKey(131);
				break;
			default:
				break;
			}
			return;
		case 3100:
			GameUtils.findHit(GameUtils.optionRects, x, y);
			switch (GameUtils.hitIndex) {
			case 0:
			case 1:
			case 2:
				// Tapping the highlighted slot loads it unless it is empty, in which case nothing
				// happens; tapping another slot only highlights it.
				if (this.state[3] == GameUtils.hitIndex) {
					if (!this.saveLabels[this.state[3]]
							.equals(GameUtils.getTextSlice(11, 1)[0])) {
						this.setState(-1, 1000, -1, -1);
						return;
					}
					break;
				}
				this.state[3] = GameUtils.hitIndex;
				return;
			case 3:
				// Rectangle 3 is back and goes through phase 3000, as key 9 does.
				this.setState(-1, 3000, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 3200:
		case 8000:
			GameUtils.findHit(GameUtils.buttonRects, x, y);
			switch (GameUtils.hitIndex) {
			case 0:
				// The two buttons mirror handleKey: the left one first shows the second page and
				// then opens the channel, the right one returns to the menu or skips the channel,
				// and the second page ends in quit.
				if (!showWebInfo) {
					showWebInfo = true;
					return;
				}
				this.launchUrl("http://portal.example/go/channel");
				break;
			case 1:
				if (!showWebInfo) {
					this.setState(2000, 0, 0, 0);
					return;
				}
				break;
			default:
				return;
			}
			this.canvas.midlet.quit();
			return;
		case 4000:
		case 4100:
		case 4200:
			this.handleListPointer(x, y);
			return;
		case 5000:
			GameUtils.findHit(GameUtils.confirmRects, x, y);
			System.out.println("keyID---" + GameUtils.hitIndex);
			switch (GameUtils.hitIndex) {
			case 0:
				this.setState(-1, 1000, 0, 0);
				return;
			case 1:
				this.visitWebsite(8);
				break;
			default:
				break;
			}
			return;
		case 6000:
			GameUtils.findHit(GameUtils.backRects, x, y);
			switch (GameUtils.hitIndex) {
			// Only hit index -1 acts; row 0 selects phase 100 and other rows leave through phase
			// 1000, as select does.
			case -1:
				if (this.state[3] == 0) {
					this.setState(-1, 100, 0, -1);
					return;
				}
				this.setState(-1, 1000, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 7000:
			GameUtils.findHit(GameUtils.exitRects, x, y);
			switch (GameUtils.hitIndex) {
			case 0:
				this.setState(-1, 1000, 0, 0);
				return;
			default:
				return;
			}
		default:
			return;
		}

		// Only the splash case reaches this line; it ends the splash by moving to phase 1000.
		this.setState(-1, 1000, 0, 0);
	}
}
