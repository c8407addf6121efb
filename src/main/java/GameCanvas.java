/*
 * Runs a fixed 240x320 game display that draws into an off-screen back buffer, shows it centred on
 * the real screen, and sends key and pointer input to one of three screen objects chosen by
 * screenState[0] (1000 menu, 2000 setup, 3000 battle). The constructor sets shared GameUtils
 * fields, options, text and a one-shot timer task. flushBackBuffer and drawTransition block the
 * calling thread, waiting out pauses and scaling sleeps by the speed option. Pausing is split
 * between this canvas's paused flag, which shows a pause notice until the next key or tap, and the
 * midlet's paused flag, which holds back flushes.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

	/**
	 * Slot 0 picks the active screen for input dispatch; setScreenState always zeroes slots 1 to
	 * 3.
	 */
	public int[] screenState = new int[] {
		1000, 0, 0, 0
	};
	
	public boolean paused;
	
	public Game midlet;
	
	public Graphics backBufferGraphics;
	public Graphics frontGraphics;
	
	public Image frontBuffer;
	public Image backBuffer;
	
	public ImageFilter imageFilter;
	public ResourceLoader resourceLoader;
	public Timer timer;
	
	public GameScreens menuScreen;
	public SetupScreen setupScreen;
	public BattleMenu battleMenu;
	
	public SoundManager sound;
	
	public int cellWidth;
	public int cellHeight;

	private Font font = null;
		
	public GameCanvas(Game midlet) {
		super();
		
		this.paused = false;
		
		setFullScreenMode(true);
		System.gc();
		
		this.midlet = midlet;
		
		GameUtils.screenWidth = 240;
		GameUtils.screenHeight = 320;
		
		// Both buffers match the logical screen size, so copying one onto the other at the centre
		// covers it exactly.
		frontBuffer = Image.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
		backBuffer = Image.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
		
		frontGraphics = frontBuffer.getGraphics();
		backBufferGraphics = backBuffer.getGraphics();
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		backBufferGraphics.setFont(font);
		frontGraphics.setFont(font);
		
		imageFilter = new ImageFilter();
		resourceLoader = new ResourceLoader(this);
		GameUtils.game = this;
		
		timer = new Timer();
		
		setupScreen = new SetupScreen(this);
		menuScreen = new GameScreens(this);
		
		this.midlet.getAppProperty("CPServiceId");
		this.midlet.getAppProperty("ChannelID");
		this.midlet.getAppProperty("XJOY");
		this.midlet.getAppProperty("MORE_ADD");
		this.midlet.getAppProperty("t");
		
		setupScreen.model = new CardTable(this);
		
		battleMenu = new BattleMenu(this, setupScreen.model, null);
		battleMenu = null;
		
		GameUtils.loadOptions();
		
		sound = new SoundManager(this);
		
		GameUtils.textLines = CardGameStrings.menuLabels;

		GameUtils.labels = resourceLoader.readLines("/data/cn1/text_dir.txt");
		// Treats sprite 223 as a strip of 44 equal cells laid side by side.
		cellWidth = GameUtils.getCachedImage(1, 223).getWidth() / 44;
		cellHeight = GameUtils.getCachedImage(1, 223).getHeight();
		
		// Called with 0 so that the first run creates the "mix" record with its starting value.
		adjustMix(0);
		
		// Runs once, one second after construction.
		timer.schedule(new GameTimerTask(this, this), 1000);
	}

	protected final void showNotify() {
		// Clears only the midlet's flag; this canvas's paused flag stays set, so the pause notice
		// remains until a key or tap.
		midlet.paused = false;
	}
	
	protected final void hideNotify() {
		paused = true;
		
		this.midlet.pauseApp();
	}
	
	/**
	 * Adds amount to the stored level and returns the sum, but writes it back only when it is
	 * strictly between 0 and 50. For example, stored 10 plus 5 stores and returns 15, while stored
	 * 48 plus 5 returns 53 and leaves 48 stored. With no record it writes 10 and returns 0.
	 */
	public static int adjustMix(int amount) {
		int level = 0;
		if (GameUtils.storeExists("mix")) {
			byte[] data = GameUtils.readRecordStore("mix");
			level += data[0];
			level += amount;
			
			if (level > 0 && level < 50) { //0x32
				GameUtils.writeRecordStore("mix", new byte[] {(byte) level});
			}
		}
		else {
			GameUtils.writeRecordStore("mix", new byte[] { 0xa });
		}
		
		return level;
	}
	
	/**
	 * Clears the card image cache once more than 100 of its slots are filled.
	 */
	public final void trimImageCache() {
		Image[] cards;
		int total = 0;
		
		cards = setupScreen.model.cardImages;

		for (int i = 0; i < cards.length; i++) {
			if (cards[i] != null) {
				total++;
			}
		}
		if (total > 100) {
			setupScreen.model.resetImages();
		}
	}
	
	/**
	 * While paused, the first key only resumes and is not passed on. Otherwise the digit, star and
	 * pound keys map to fixed codes, cursor game actions are used only when no such key matched,
	 * and the soft keys override both. A key that matches none of these is sent on as -1.
	 */
	public final void keyPressed(int keyCode) {
		if (paused) {
			paused = false;
			resumeGame();
			return;
		}
		
		int key = -1;
		
		int gameAction = getGameAction(keyCode);
		
		switch (keyCode) {
			case KEY_NUM1:
				key = 49;
				break;
			case KEY_NUM2:
				key = 50;
				break;
			case KEY_NUM3:
				key = 51;
				break;
			case KEY_NUM4:
				key = 52;
				break;
			case KEY_NUM5:
				key = 53;
				break;
			case KEY_NUM6:
				key = 54;
				break;
			case KEY_NUM7:
				key = 55;
				break;
			case KEY_NUM8:
				key = 56;
				break;
			case KEY_NUM9:
				key = 57;
				break;
			case KEY_NUM0:
				key = 48;
				break;
			case KEY_STAR:
				key = 42;
				break;
			case KEY_POUND:
				key = 35;
		}
		
		if (key == -1) {
			switch (gameAction) {
				case UP:
					key = 141;
					break;
				case DOWN:
					key = 146;
					break;
				case LEFT:
					key = 142;
					break;
				case RIGHT:
					key = 145;
					break;
				case FIRE:
					key = 131;
			}
		}
		
		// soft keys
		switch (keyCode) {
			case -6:
			case -21:
			case 21:
				key = 8;
				break;
			case -7:
			case -22:
			case 22:
				key = 9;
		}
		
		// While GameUtils is waiting for input, every key goes there and the screen objects see
		// nothing.
		if (GameUtils.isWaiting) {
			GameUtils.onKeyReleased(key);
		}
		else {
			switch (screenState[0]) {
				case 1000:
					menuScreen.handleKey(key);
					return;
				case 2000:
					setupScreen.keyPressed(key);
					return;
				case 3000:
					// battleMenu must be non-null before screenState[0] becomes 3000.
					battleMenu.handleKey(key);
					return;
				default:
					return;
			}
		}
	}
	
	public final void drawImageBytes(Graphics graphics, byte[] data, int x, int y, int anchor, int brightnessBand) {
		data = this.imageFilter.brighten(data, brightnessBand);
		GameUtils.drawImageAnchored(graphics, Image.createImage(data, 0, data.length), x, y, anchor);
	}
	
	public final void paint(Graphics g) {
		
		if (paused) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFFFF);
			g.drawString("游戏暂停", 120, 150, Graphics.HCENTER | Graphics.TOP);
			g.drawString("任意键继续游戏", 120, 180, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		
		int step;

		// On a display larger than 240x320, fills the side margins with two border sprites tiled
		// down the screen. For a 360-wide display the margin is 60, so the left strip ends at x 60
		// and the right strip starts at x 300.
		if (getWidth() > GameUtils.screenWidth || getHeight() > GameUtils.screenHeight) {
			step = GameUtils.getCachedImage(1, 0xf5).getHeight();
			for (int y = 0; y < GameUtils.screenHeight; y += step) {
				GameUtils.drawSprite(g, 1, 0xf5, (getWidth() - GameUtils.screenWidth) / 2, y, Graphics.TOP | Graphics.RIGHT);
				GameUtils.drawSprite(g, 1, 0xf6, getWidth() - (getWidth() - GameUtils.screenWidth) / 2, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// Anchor 3 is HCENTER|VCENTER, which centres the back buffer on the canvas.
		GameUtils.drawImageAnchored(g, backBuffer, getWidth() / 2, getHeight() / 2, 3);
	}

	public final void drawFrontBuffer() {
		GameUtils.drawImageAnchored(backBufferGraphics, frontBuffer, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 3);
	}
	
	public final void flushBackBuffer() {
		// Blocks the caller until the midlet is unpaused, polling in scaled 50 ms steps.
		while (midlet.paused) {
			sleepMillis(50);
		}
		// The buffer lands on itself; paint centres it on a larger display.
		GameUtils.drawImageAnchored(backBufferGraphics, backBuffer, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 3);
		this.repaint();
	}
	
	/**
	 * options[2] scales the delay: 0 makes it 1.5 times longer (50 becomes 75), 2 halves it (50
	 * becomes 25), and any other value leaves it unchanged. An interrupt ends the sleep early
	 * without an error.
	 */
	public static void sleepMillis(int millis) {
		switch (GameUtils.options[2]) {
			case 0:
				millis += millis / 2;
				break;
			case 1:
				break;
			case 2:
				millis /= 2;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
	
	public final void drawTransition(Graphics g) {
		if (GameUtils.options[2] < 2) {
			int x, y;
			
			g.setColor(0);
			for (int i = 0; i < 5; i++) {
				for (x = i; x < GameUtils.screenWidth; x += 5) {
					g.drawLine(x, 0, x, GameUtils.screenHeight);
				}
				for (y = i; y < GameUtils.screenHeight; y += 5) {
					g.drawLine(0, y, GameUtils.screenWidth, y);
				}
				flushBackBuffer();
				sleepMillis(50);
			}
		}
		else {
			g.setColor(0);
			g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
			flushBackBuffer();
		}
	}
	
	public final int getLeftMargin() {
		// Centres a row of cards, each counted as cardWidth+1 wide. With cardWidth 20 and 10
		// columns this gives (240 - 210) / 2 = 15.
		return (GameUtils.screenWidth - (setupScreen.model.cardWidth + 1) * setupScreen.model.getColumns()) / 2;
	}
	
	/**
	 * A negative n0 keeps the current screen. n1 to n3 are not read.
	 */
	public final void setScreenState(int n0, int n1, int n2, int n3) {
		if (n0 >= 0) {
			screenState[0] = n0;
		}
		screenState[1] = 0;
		screenState[2] = 0;
		screenState[3] = 0;
	}
	
	protected final void pointerPressed(int x, int y) {
		if (paused) {
			paused = false;
			resumeGame();
			return;
		}
		
		// Resets the hit index before each tap.
		GameUtils.hitIndex = -1;
		
		if (GameUtils.isWaiting) {
			// While waiting, only taps at y 190 or below count, and they send the same code as the
			// fire action.
			if (y >= 190) {
				GameUtils.onKeyReleased(131);
			}
		}
		else {
			switch (screenState[0]) {
				case 1000:
					menuScreen.handlePointer(x, y);
					return;
				case 2000:
					setupScreen.pointerPressed(x, y);
					return;
				case 3000:
					battleMenu.handlePointer(x, y);
					return;
				default:
					return;
			}
		}
	}
	
	private void resumeGame() {
		// A resume after pauseApp and startApp gets no later showNotify, so the key clears the flag
		// that flushBackBuffer waits on.
		midlet.paused = false;
		// Restarts the looping music for the menu or setup screen only when that screen's own
		// state is 1000.
		if (screenState[0] == 1000) {
			if (menuScreen.state[0] == 1000) {
				GameUtils.game.sound.playMidi(true, 0);
			}
		}
		else if (screenState[0] == 2000) {
			if (setupScreen.state[0] == 1000) {
				sound.playMidi(true, 1);
			}
		}
		else if (screenState[0] == 3000 && battleMenu.rules.cursor == 2) {
			if (battleMenu.state[0] < 5000) {
				battleMenu.setState(5000, 10000, 0, 0, 0, 0);
			}
		}
	}
	
	protected final void pointerReleased(int x, int y) {
		GameUtils.unusedFlag = 0;
		GameUtils.pendingKey = 0;
	}
}
