/*
 * Shared static state and helpers for a MIDP card game. The helpers draw panels, sprites, text,
 * digits, stories and chat boxes onto a Graphics, load images on demand into the caches held by
 * game.setupScreen.model, and play zoom and shake transitions between the game's front and back
 * buffers. Int arrays such as the options are persisted through RecordStore. A small menu runs as
 * a state machine on the private phase field: updateScreen draws the current phase and fills hit
 * rectangles with setHitRect, and handleInput and handlePointer (via findHit) change phase,
 * cursorRow and selection. showStory and drawBlinkingArrow block in sleep loops until onStoryKey
 * or onKeyReleased change a static flag, so those callbacks must be able to run while the loops
 * wait.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static members, so every caller shares one copy of the settings, scores, caches and
 * hit rectangles.
 */
public final class GameUtils {
	public static boolean musicEnabled;
	public static boolean soundEnabled;
	/**
	 * Almost every drawing, loading and transition helper dereferences this, so it must be set
	 * before any of them is called.
	 */
	public static GameCanvas game;
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Drives blinking and bobbing: several sprites are skipped when frameCount % 5 == 0, or when
	 * frameCount % 10 is 0, 1 or 2.
	 */
	public static int frameCount;
	public static Random random = new Random();
	public static int score;
	public static StringBuffer buffer;
	/**
	 * Only element 0 is read here; it is the score compared against levelThresholds.
	 */
	public static int[] stageScores;
	public static String[] textLines;
	public static String[] labels;
	// story pager command: 0 waits, 1 turns the page, -1 leaves the story
	private static int storyCommand;
	/**
	 * Filled lazily from CardGameStrings.characterNames by the first chat line that is shown.
	 */
	private static String[] speakerNames;
	/**
	 * Defaults to {1, 1, 1}; options[2] sets transition length (0 full, 1 half, 2 or more none)
	 * and the array is persisted under the store name "option".
	 */
	public static int[] options;
	public static int level;
	/**
	 * Ascending score limits; getLevelIndex returns the position of the first limit above a score.
	 */
	static int[] levelThresholds;
	public static boolean isWaiting;

	public static String[] getTextSlice(int start, int count) {
		String[] lines = new String[count];
		for (int i = 0; i < count; i++) {
			lines[i] = textLines[i + start];
		}
		return lines;
	}

	public static String getLabel(int labelIdx) {
		return labels[labelIdx];
	}

	public static void saveOptions() {
		saveIntArray("option", options, false);
	}

	/**
	 * A missing or unreadable store returns null, and the current options are kept.
	 */
	public static void loadOptions() {
		int[] loaded = loadIntArray("option", false);
		if (loaded != null) {
			options = loaded;
		}
	}

	/**
	 * Percent of the way through a stage: 100 once the score reaches the stage limit; stage 0
	 * gives 33 per point (score 2 gives 66); later stages divide 100 by the stage width before
	 * multiplying, e.g. stage 1 (3..5) with score 4 gives 50 * 1 = 50, stage 2 (5..8) with score 7
	 * gives 33 * 2 = 66. Results below zero are clamped to 0.
	 */
	public static int getStageProgress(int stage) {
		if (stageScores[0] >= levelThresholds[stage]) {
			return 100;
		} else if (stage == 0) {
			int v = 33 * stageScores[0];
			if (v < 0)
				v = 0;
			return v;
		} else {
			int prevThreshold = levelThresholds[stage - 1];
			int v = 100 / (levelThresholds[stage] - prevThreshold) * (stageScores[0] - levelThresholds[stage - 1]);
			if (v < 0)
				v = 0;
			return v;
		}
	}

	/**
	 * Score 4 gives 1 and score 0 gives 0; any score of 30 or more finishes the loop and gets 7,
	 * the same index that 25..29 get.
	 */
	public static int getLevelIndex(int score) {
		for (int i = 0; i < levelThresholds.length; i++) {
			if (score < levelThresholds[i]) {
				return i;
			}
		}
		return 7;
	}

	/**
	 * Points earned past the previous limit, e.g. score 10 has index 3 and returns 10 - 8 = 2;
	 * below the first limit the whole score is returned.
	 */
	public static int getLevelRemainder() {
		if (stageScores[0] < levelThresholds[0]) {
			return stageScores[0];
		} else {
			int idx = getLevelIndex(stageScores[0]);
			return stageScores[0] - levelThresholds[idx - 1];
		}
	}

	/**
	 * True when the score's level index equals level, except that a score of exactly 30, the last
	 * limit, is always reported closed.
	 */
	public static boolean isCurrentStageOpen() {
		boolean open = false;
		if (getLevelIndex(stageScores[0]) == level) {
			open = true;
		}
		if (stageScores[0] == 30) {
			open = false;
		}
		return open;
	}

	/**
	 * Level and remainder are joined with no separator, e.g. level 3 with remainder 2 gives "32".
	 */
	public static String getStageText() {
		String text = "";
		if (isCurrentStageOpen()) {
			int remainder = getLevelRemainder();
			text = new StringBuffer().append("").append(level).append(remainder).toString();
		} else {
			text = "retry";
		}
		return text;
	}

	/**
	 * -1 marks an empty slot; createGrid builds rows of these.
	 */
	public static int[] createFilledIntArray(int length) {
		int[] arr = new int[length];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = -1;
		}
		return arr;
	}

	public static int[][] createGrid(int rows, int cols) {
		int[][] arr = new int[rows][];
		for (int i = 0; i < rows; i++) {
			arr[i] = createFilledIntArray(cols);
		}
		return arr;
	}

	/**
	 * nextInt() % bound lies strictly between -bound and bound, so the absolute value is in [0,
	 * bound); a bound of 0 throws ArithmeticException.
	 */
	public static int randomInt(Random rng, int bound) {
		return Math.abs(rng.nextInt() % bound);
	}

	/**
	 * Restores the full-screen clip after the strip-by-strip drawing in the transitions and
	 * drawCodeString.
	 */
	public static void applyScreenClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Only one step past either end is handled as a wrap: value 0 with delta -1 and limit 4 gives
	 * 3, and 3 with +1 gives 0; a larger jump lands on the nearest end instead, e.g. 1 with -5
	 * gives 3.
	 */
	public static int wrapIndex(int value, int delta, int limit) {
		int idx = value + delta;
		if (idx < 0) {
			idx = limit - 1;
		}
		if (idx >= limit) {
			idx = 0;
		}
		return idx;
	}

	/**
	 * Fills a rounded box, draws a white inner outline and an inner fill, then pins corner sprites
	 * 84..87 to the four corners using the anchor that matches each corner (20 top-left, 24
	 * top-right, 40 bottom-right, 36 bottom-left).
	 */
	private static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(9596160);
		g.fillRoundRect(x, y, w, h, 3, 3);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 3, 3);
		g.setColor(14408619);
		g.fillRect(x + 3, y + 3, w - 6, h - 6);
		drawSprite(g, 1, 84, x, y, 20);
		drawSprite(g, 1, 85, x + w, y, 24);
		drawSprite(g, 1, 86, x + w, y + h, 40);
		drawSprite(g, 1, 87, x, y + h, 36);
	}

	/**
	 * Draws a black band of the given height centred on the screen, caps it with sprites 48/49 on
	 * its edges and 40/41 beyond them, offset by half the height of image 48, then adds the title
	 * and subtitle sprites.
	 */
	public static void drawTitleBar(Graphics g, int height, int titleSprite, int subtitleSprite) {
		g.setColor(0);
		g.fillRect(0, screenHeight / 2 - height / 2, screenWidth, height);
		Image img = getCachedImage(1, 48);
		int iconH = img.getHeight() / 2;
		drawSprite(g, 1, 40, screenWidth / 2, screenHeight / 2 - height / 2 - iconH, 33);
		drawSprite(g, 1, 41, screenWidth / 2, screenHeight / 2 + height / 2 + iconH, 17);
		drawSprite(g, 1, 48, screenWidth / 2, screenHeight / 2 - height / 2, 33);
		drawSprite(g, 1, 49, screenWidth / 2, screenHeight / 2 + height / 2, 17);

		// Title codes 0..4 are mapped to sprite indices; any other value passes through unchanged,
		// so -1 draws no title.
		switch (titleSprite) {
		case 0:
			titleSprite = 111;
			break;
		case 1:
			titleSprite = 110;
			break;
		case 2:
			titleSprite = 112;
			break;
		case 3:
			titleSprite = 113;
			break;
		case 4:
			titleSprite = 114;
			break;
		}

		switch (subtitleSprite) {
		case 0:
			subtitleSprite = 324;
			break;
		case 1:
			subtitleSprite = 121;
			break;
		}

		// Gap between band edge and title or subtitle: 7 pixels on screens narrower than 240, else
		// 12.
		int offset = screenWidth < 240 ? 7 : 12;

		if (titleSprite >= 0) {
			drawSprite(g, 1, titleSprite, screenWidth / 2, screenHeight / 2 - (height / 2 + offset), 3);
		}
		// For either subtitle code, sprite 324 goes in the bottom-right corner; only code 1 also
		// draws sprite 121 below the band.
		if (subtitleSprite >= 0) {
			drawSprite(g, 1, 324, screenWidth - 2, screenHeight - 2, 40);
			if (subtitleSprite == 121) {
				drawSprite(g, 1, 121, screenWidth / 2, screenHeight / 2 + height / 2 + offset, 3);
			}
		}

		// Title codes 3 and 4 get blinking side sprites 207 and 208, each halfScaledWidth(50) from
		// the centre.
		if (titleSprite == 113 || titleSprite == 114) {
			if (frameCount % 10 > 2) {
				drawSprite(g, 1, 207, screenWidth / 2 - halfScaledWidth(50), screenHeight / 2 - (height / 2 + offset), 3);
			}
			if (frameCount % 10 > 2) {
				drawSprite(g, 1, 208, screenWidth / 2 + halfScaledWidth(50), screenHeight / 2 - (height / 2 + offset), 3);
			}
		}
	}

	/**
	 * The panel is sized at 22 pixels per line, but drawTextLines places the text with its own
	 * 15-pixel layout centred on the screen, in colour 0.
	 */
	public static void drawMessageBox(Graphics g, String[] lines, int direction, boolean pause) {
		int boxHeight = 10 + halfScaledHeight(lines.length * 22);
		int y = screenHeight / 2 - boxHeight / 2;
		drawPanel(g, screenWidth / 2 - halfScaledWidth(60), y, halfScaledWidth(120), boxHeight);
		drawTextLines(g, lines, 0, 0, 0);
		if (pause) {
			// pause holds the finished box on screen for one second.
			game.flushBackBuffer();
			GameCanvas.sleepMillis(1000);
		}
	}

	/**
	 * Position 17 moves the box up and 33 moves it down by half of (halfScaledHeight(110) +
	 * cardHeight - 38) less half the box height; other values leave it centred. Two blinking
	 * sprites sit near the bottom of the box.
	 */
	public static void drawCenteredMessage(Graphics g, String[] lines, int position, boolean withArrow) {
		int centerY = screenHeight / 2;
		int totalHeight = 10 + halfScaledHeight(lines.length * 15);
		int y = centerY - totalHeight / 2;
		int offset = 0;
		if (position == 17) {
			offset = -((halfScaledHeight(110) + (game.setupScreen.model.cardHeight - 38)) / 2 - totalHeight / 2);
		}
		if (position == 33) {
			offset = (halfScaledHeight(110) + (game.setupScreen.model.cardHeight - 38)) / 2 - totalHeight / 2;
		}
		drawPanel(g, screenWidth / 2 - halfScaledWidth(60), y + offset, halfScaledWidth(120), totalHeight + 10);
		drawTextLines(g, lines, 0, offset, 0);
		int arrowY = y + totalHeight + offset - 15;
		if (frameCount % 5 != 0) {
			drawSprite(g, 1, 211, screenWidth / 2 - halfScaledWidth(50), arrowY, 3);
		}
		if (frameCount % 5 != 0) {
			drawSprite(g, 1, 212, screenWidth / 2 + halfScaledWidth(50), arrowY, 3);
		}
	}

	/**
	 * Black band with subtitle code 0, so sprite 324 is drawn in the corner, then the lines in
	 * white.
	 */
	public static void drawTextBlock(Graphics g, String[] lines) {
		int blockHeight = 8 + halfScaledHeight(lines.length * 15);
		drawTitleBar(g, blockHeight, -1, 0);
		drawTextLines(g, lines, 0, 0, 0xFFFFFF);
	}

	/**
	 * Spreads n lines evenly over a block of height 10 + halfScaledHeight(15n) centred on the
	 * screen. For n = 3 on a 320-high screen: halfScaledHeight(45) = (100 + 45) / 2 = 72, block
	 * 82, start 160 - 41 = 119, spacing 82 / 4 = 20, so lines sit at 139, 159 and 179.
	 */
	public static void drawTextLines(Graphics g, String[] lines, int xOffset, int yOffset, int color) {
		int totalHeight = 10 + halfScaledHeight(lines.length * 15);
		int startY = screenHeight / 2 - totalHeight / 2 + yOffset;
		g.setColor(color);
		for (int i = 0; i < lines.length; i++) {
			int lineY = startY + totalHeight / (lines.length + 1) * (i + 1);
			drawAnchoredString(g, lines[i], screenWidth / 2 + xOffset, lineY, 3);
		}
	}

	/**
	 * Same arithmetic as drawTextLines with no y offset, plus 3; cursors and hit rectangles use it
	 * so they line up with the drawn text rather than with the panel.
	 */
	public static int getLineY(String[] lines, int index) {
		int totalHeight = 10 + halfScaledHeight(lines.length * 15);
		int startY = screenHeight / 2 - totalHeight / 2;
		return startY + totalHeight / (lines.length + 1) * (index + 1) + 3;
	}

	/**
	 * A missing image or any exception from the load or draw is ignored, so a bad sprite index
	 * simply draws nothing.
	 */
	public static void drawSprite(Graphics g, int set, int index, int x, int y, int anchor) {
		try {
			Image img = getCachedImage(set, index);
			if (img != null) {
				drawImageAnchored(g, img, x, y, anchor);
			}
		} catch (Exception e) {
		}
	}

	public static void drawImageAnchored(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, toAnchor(anchor));
	}

	/**
	 * On failure it calls freeMemory and returns null without retrying; the caller sees null.
	 */
	public static Image createImageFromBytes(byte[] data) {
		Image img = null;
		try {
			img = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			freeMemory();
		}
		return img;
	}

	public static Image createImageFromPath(String path) {
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (Exception e) {
			freeMemory();
		}
		return img;
	}

	/**
	 * Asks the setup model to reset and requests a garbage collection, so cached images may need
	 * reloading afterwards.
	 */
	public static void freeMemory() {
		game.setupScreen.model.reset();
		System.gc();
	}

	/**
	 * Graphics.drawString does not accept VCENTER, so the vertically centred anchors 3, 6 and 10
	 * become the top anchors 17, 20 and 24 with y raised by 6 pixels.
	 */
	public static void drawAnchoredString(Graphics g, String text, int x, int y, int anchor) {
		switch (anchor) {
		case 3:
			anchor = 17;
			y -= 6;
			break;
		case 6:
			anchor = 20;
			y -= 6;
			break;
		case 10:
			anchor = 24;
			y -= 6;
			break;
		}
		g.drawString(text, x, y, toAnchor(anchor));
	}

	/**
	 * Returns every input unchanged; the listed values are the MIDP anchor sums used in this class
	 * (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM), e.g. 3 is HCENTER|VCENTER and 40
	 * is BOTTOM|RIGHT.
	 */
	private static int toAnchor(int anchor) {
		switch (anchor) {
		case 3:
			anchor = 3;
			break;
		case 6:
			anchor = 6;
			break;
		case 10:
			anchor = 10;
			break;
		case 17:
			anchor = 17;
			break;
		case 20:
			anchor = 20;
			break;
		case 24:
			anchor = 24;
			break;
		case 33:
			anchor = 33;
			break;
		case 36:
			anchor = 36;
			break;
		case 40:
			anchor = 40;
			break;
		}
		return anchor;
	}

	/**
	 * Zero-pads to three digits: 7 gives "007", 42 gives "042", 123 stays "123".
	 */
	public static String formatThreeDigits(int value) {
		String s = null;
		if (value < 10) {
			s = new StringBuffer().append("00").append(value).toString();
		} else if (value < 100) {
			s = new StringBuffer().append("0").append(value).toString();
		} else {
			s = new StringBuffer().append("").append(value).toString();
		}
		return s;
	}

	/**
	 * Set 0 reads /card/NNN.png, and indices 100..199 read the file of index - 100 and pass it
	 * through imageFilter.fixPngData, e.g. 105 reads "/card/005.png"; any other set reads
	 * /etc/NNN.png.
	 */
	public static byte[] loadCardBytes(int set, int index) {
		byte[] data = null;
		if (set == 0) {
			if (index >= 100 && index < 200) {
				byte[] raw = game.resourceLoader
						.readResource(new StringBuffer().append("/card/").append(formatThreeDigits(index - 100)).append(".png").toString());
				data = game.imageFilter.fixPngData(raw, 0, true);
			} else {
				data = game.resourceLoader.readResource(new StringBuffer().append("/card/").append(formatThreeDigits(index)).append(".png").toString());
			}
		} else {
			data = game.resourceLoader.readResource(new StringBuffer().append("/etc/").append(formatThreeDigits(index)).append(".png").toString());
		}
		return data;
	}

	/**
	 * Set 0 caches in model.cardImages and set 1 in model.iconImages; a slot is filled on first
	 * request and kept until clearImageCache or a model reset. A failed load leaves the slot null,
	 * so the next call tries again. Any other set leaves cards null and the final read throws
	 * NullPointerException, which drawSprite swallows.
	 */
	public static Image getCachedImage(int set, int index) {
		Image[] cards = null;
		if (set == 0) {
			cards = game.setupScreen.model.cardImages;
			if (cards[index] == null) {
				// Index 105 asks loadCardBytes for 5, which reads "/card/005.png" unfiltered; the
				// bytes are filtered once here and cached in slot 105.
				if (set == 0 && index >= 100 && index < 200) {
					byte[] raw = loadCardBytes(0, index - 100);
					byte[] data = game.imageFilter.fixPngData(raw, 0, true);
					cards[index] = createImageFromBytes(data);
				} else {
					cards[index] = createImageFromPath(new StringBuffer().append("/card/").append(formatThreeDigits(index)).append(".png").toString());
				}
			}
		} else if (set == 1) {
			cards = game.setupScreen.model.iconImages;
			if (cards[index] == null) {
				cards[index] = createImageFromPath(new StringBuffer().append("/etc/").append(formatThreeDigits(index)).append(".png").toString());
			}
		}
		return cards[index];
	}

	/**
	 * Draws the absolute value with digit sprites baseIndex + digit. The hundreds digit (value /
	 * 100 % 10) appears only when nonzero; the tens digit is always drawn, so 7 shows as "07".
	 * Tens sit right-anchored at x - 1 and ones left-anchored at x, so the pair meets at x.
	 */
	public static void drawNumber(Graphics g, int baseIndex, int x, int y, int anchor, int value) {
		try {
			value = Math.abs(value);
			int hundreds = value / 100;
			if (hundreds > 0) {
				drawSprite(g, 1, baseIndex + hundreds % 10, x - 5, y, 24);
			}
			// Centred anchors are split into a right-anchored tens digit and a left-anchored ones
			// digit: 17 becomes 24 then 20, and 3 becomes 10 then 6; other anchors are used for
			// both digits.
			if (anchor == 17) {
				anchor = 24;
			} else if (anchor == 3) {
				anchor = 10;
			}
			drawSprite(g, 1, baseIndex + value / 10 % 10, x - 1, y, anchor);
			if (anchor == 24) {
				anchor = 20;
			} else if (anchor == 10) {
				anchor = 6;
			}
			drawSprite(g, 1, baseIndex + value % 10, x, y, anchor);
		} catch (Exception e) {
		}
	}

	/**
	 * Image 223 is a strip of 44 equal glyph cells. Each character is drawn by clipping to one
	 * cell and drawing the strip shifted left by frameX cells, then restoring the full clip.
	 */
	public static void drawCodeString(Graphics g, int x, int y, int anchor, byte[] text) {
		int charWidth = getCachedImage(1, 223).getWidth() / 44;
		int charHeight = getCachedImage(1, 223).getHeight();
		int len = text.length;
		int dx = 0;
		int dy = 0;
		int w = charWidth;
		int h = charHeight;
		int count = len;

		// Characters are laid out to the left of baseX, so baseX is the right edge: centred
		// anchors add half the text width and left anchors add the full width. Vertically centred
		// anchors lift y by half a glyph and 36 by a whole one. Anchors not listed, such as 24 and
		// 40, keep x as the right edge and y as the top.
		switch (anchor) {
		case 3:
			dx += w * count / 2;
			dy -= h / 2;
			break;
		case 6:
			dx += w * count;
			dy -= h / 2;
			break;
		case 10:
			dy -= h / 2;
			break;
		case 17:
			dx += w * count / 2;
			break;
		case 20:
			dx += w * count;
			break;
		case 36:
			dx += w * count;
			dy -= h;
			break;
		}

		int baseX = x + dx;
		int baseY = y + dy;
		for (int i = 0; i < len; i++) {
			int frameX = 0;
			// Cell index: '?' 0, '%' 1, ' ' 2, '+' 3, '-' 4, ':' 5; characters up to '9' use c -
			// 46 + 6, so '.' is 6 and '0'..'9' are 8..17; anything else uses c - 65 + 18, so
			// 'A'..'Z' are 18..43.
			if (text[i] == '?') {
				frameX = 0;
			} else if (text[i] == '%') {
				frameX = 1;
			} else if (text[i] == ' ') {
				frameX = 2;
			} else if (text[i] == '+') {
				frameX = 3;
			} else if (text[i] == '-') {
				frameX = 4;
			} else if (text[i] == ':') {
				frameX = 5;
			} else if (text[i] <= '9') {
				frameX = (text[i] - 46) + 6;
			} else {
				frameX = (text[i] - 65 + 12) + 6;
			}
			// With width 6 and three characters at anchor 20, x = 10: baseX = 28, and character 0
			// starts at 28 - 3 * 6 = 10.
			int offsetX = baseX - (len - i) * charWidth;
			g.setClip(offsetX, baseY, charWidth + 1, charHeight);
			drawSprite(g, 1, 223, offsetX - frameX * charWidth, baseY, 20);
			applyScreenClip(g);
		}
	}

	/**
	 * Blocks until the story is done: it shows three lines per page, advancing when storyCommand
	 * becomes positive and leaving when it becomes negative or the lines run out. It redraws and
	 * sleeps about 100 ms per pass. Index 99 selects the intro text; other indices select
	 * storyPages.
	 */
	public static void showStory(Graphics g, int storyIndex, int mode) {
		storyCommand = 0;
		String[] story;
		if (storyIndex == 99) {
			story = CardGameStrings.introStoryText;
		} else if (storyIndex == 8) {
			story = CardGameStrings.storyPages[8];
		} else {
			story = CardGameStrings.storyPages[storyIndex];
		}
		int firstLine = 0;
		// fade[0]: frames since the page was shown, fade[1]: first line of that page
		int[] fade = new int[2];
		int[] colors = new int[3];
		// storyCommand is changed only through onStoryKey while this loop sleeps; a positive value
		// turns the page and a negative one ends the loop.
		while (storyCommand >= 0) {
			if (storyCommand > 0) {
				firstLine += 3;
				storyCommand = 0;
				colors = new int[3];
			}
			if (firstLine >= story.length) {
				return;
			}
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Mode 0 draws the loading screen and advances frameCount; any other mode draws
			// portrait 130 + level twice, right-anchored and then left-anchored at the screen
			// centre.
			if (mode == 0) {
				frameCount++;
				GameScreens.drawLoading(g);
			} else {
				int portrait = 130 + level;
				getCachedImage(1, portrait).getWidth();
				drawSprite(g, 1, portrait, screenWidth / 2, screenHeight / 2 - halfScaledHeight(30), 24);
				drawSprite(g, 1, portrait, screenWidth / 2, screenHeight / 2 - halfScaledHeight(30), 20);
			}
			int length = story.length;
			int[] lineColors = colors;
			// A new page restarts the fade counter and clears the line colours.
			if (firstLine != fade[1]) {
				fade[1] = firstLine;
				fade[0] = 0;
				lineColors = new int[3];
			}
			// each line fades in one frame after the previous one
			for (int i = 0; i < 3; i++) {
				// Line i starts brightening i frames after the page appears, growing by a fixed
				// step for five frames and then keeping its last colour.
				if (fade[0] - i > 0 && fade[0] - i <= 5) {
					lineColors[i] = 3355443 * (fade[0] - i);
				}
			}
			fade[0]++;
			for (int i = 0; i < 3; i++) {
				g.setColor(lineColors[i]);
				if (firstLine + i < length) {
					drawAnchoredString(g, story[firstLine + i], screenWidth / 2, screenHeight / 2 + 5 + i * halfScaledHeight(15), 3);
				}
			}
			// Records a touch rectangle around sprite 325 in the bottom-right corner in
			// okRects[0].
			setHitRect(okRects, 0, 1, 325, screenWidth, screenHeight, 40);
			drawSprite(g, 1, 325, screenWidth, screenHeight, 40);
			game.flushBackBuffer();
			GameCanvas.sleepMillis(100);
		}
	}

	/**
	 * Key 9 leaves the story; keys 131 and 53 (keypad 5) turn the page; other keys are ignored.
	 */
	public static void onStoryKey(int keyCode) {
		if (keyCode == 9) {
			storyCommand = -1;
			return;
		}
		if (keyCode == 131 || keyCode == 53) {
			storyCommand = 1;
		}
	}

	// Returns the block-th run of lines between blank lines; if it is not found, the whole script.
	private static String[] getScriptBlock(String[] script, int block) {
		// Blocks are numbered from 0 and end at a line that is blank after trim, e.g. ["a", "b",
		// "", "c", ""] with block 1 gives ["c"]. A run of lines with no blank line after it is not
		// counted as a block, so asking for it returns the whole script; an empty script returns
		// null.
		String[] result = null;
		try {
			int start = 0;
			int blockIndex = 0;
			for (int i = 0; i < script.length; i++) {
				if (script[i].trim().equals("")) {
					if (blockIndex == block) {
						result = new String[i - start];
						for (int j = start; j < i; j++) {
							result[j - start] = script[j];
						}
						return result;
					}
					blockIndex++;
					start = i + 1;
				} else {
					result = script;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Looks up the dialogue array for the key and shows each line of the chosen block with a
	 * redraw and a wait for a key. An unknown key leaves lines null, and the loop then throws
	 * NullPointerException.
	 */
	public static void showChat(Graphics g, String scriptKey, int block, boolean blocking) {
		String[] lines = null;
		if (scriptKey.equals("99")) {
			lines = getScriptBlock(CardGameStrings.chapter01Dialogue, block);
		} else if (scriptKey.equals("98")) {
			lines = getScriptBlock(CardGameStrings.authenticationNotice, block);
		} else if (scriptKey.equals("chat_00")) {
			lines = getScriptBlock(CardGameStrings.preBattleDialogue, block);
		} else if (scriptKey.equals("chat_01")) {
			lines = getScriptBlock(CardGameStrings.chapter02Dialogue, block);
		} else if (scriptKey.equals("chat_02")) {
			lines = getScriptBlock(CardGameStrings.chapter03Dialogue, block);
		} else if (scriptKey.equals("chat_10")) {
			lines = getScriptBlock(CardGameStrings.chapter04Dialogue, block);
		} else if (scriptKey.equals("chat_11")) {
			lines = getScriptBlock(CardGameStrings.chapter05Dialogue, block);
		} else if (scriptKey.equals("chat_20")) {
			lines = getScriptBlock(CardGameStrings.chapter06Dialogue, block);
		} else if (scriptKey.equals("chat_21")) {
			lines = getScriptBlock(CardGameStrings.chapter07Dialogue, block);
		} else if (scriptKey.equals("chat_22")) {
			lines = getScriptBlock(CardGameStrings.chapter08Dialogue, block);
		} else if (scriptKey.equals("chat_30")) {
			lines = getScriptBlock(CardGameStrings.chapter09Dialogue, block);
		} else if (scriptKey.equals("chat_31")) {
			lines = getScriptBlock(CardGameStrings.chapter10Dialogue, block);
		} else if (scriptKey.equals("chat_32")) {
			lines = getScriptBlock(CardGameStrings.chapter11Dialogue, block);
		} else if (scriptKey.equals("chat_33")) {
			lines = getScriptBlock(CardGameStrings.chapter12Dialogue, block);
		} else if (scriptKey.equals("chat_40")) {
			lines = getScriptBlock(CardGameStrings.chapter13Dialogue, block);
		} else if (scriptKey.equals("chat_41")) {
			lines = getScriptBlock(CardGameStrings.chapter14Dialogue, block);
		} else if (scriptKey.equals("chat_42")) {
			lines = getScriptBlock(CardGameStrings.chapter15Dialogue, block);
		} else if (scriptKey.equals("chat_43")) {
			lines = getScriptBlock(CardGameStrings.chapter16Dialogue, block);
		} else if (scriptKey.equals("chat_44")) {
			lines = getScriptBlock(CardGameStrings.chapter17Dialogue, block);
		} else if (scriptKey.equals("chat_50")) {
			lines = getScriptBlock(CardGameStrings.chapter18Dialogue, block);
		} else if (scriptKey.equals("chat_51")) {
			lines = getScriptBlock(CardGameStrings.chapter19Dialogue, block);
		} else if (scriptKey.equals("chat_52")) {
			lines = getScriptBlock(CardGameStrings.chapter20Dialogue, block);
		} else if (scriptKey.equals("chat_53")) {
			lines = getScriptBlock(CardGameStrings.chapter21Dialogue, block);
		} else if (scriptKey.equals("chat_60")) {
			lines = getScriptBlock(CardGameStrings.chapter22Dialogue, block);
		} else if (scriptKey.equals("chat_61")) {
			lines = getScriptBlock(CardGameStrings.chapter23Dialogue, block);
		} else if (scriptKey.equals("chat_62")) {
			lines = getScriptBlock(CardGameStrings.chapter24Dialogue, block);
		} else if (scriptKey.equals("chat_63")) {
			lines = getScriptBlock(CardGameStrings.chapter25Dialogue, block);
		} else if (scriptKey.equals("chat_70")) {
			lines = getScriptBlock(CardGameStrings.chapter26Dialogue, block);
		} else if (scriptKey.equals("chat_71")) {
			lines = getScriptBlock(CardGameStrings.chapter27Dialogue, block);
		} else if (scriptKey.equals("chat_72")) {
			lines = getScriptBlock(CardGameStrings.chapter28Dialogue, block);
		} else if (scriptKey.equals("chat_73")) {
			lines = getScriptBlock(CardGameStrings.chapter29Dialogue, block);
		} else if (scriptKey.equals("chat_74")) {
			lines = getScriptBlock(CardGameStrings.chapter30Dialogue, block);
		} else if (scriptKey.equals("chat_80")) {
			lines = getScriptBlock(CardGameStrings.epilogueDialogue, block);
		} else if (scriptKey.equals("chat_81")) {
			lines = getScriptBlock(CardGameStrings.endingDialogue, block);
		} else if (scriptKey.equals("chat_retry")) {
			lines = getScriptBlock(CardGameStrings.chapterSummaryDialogue, block);
		}
		for (int i = 0; i < lines.length; i++) {
			showChatLine(g, lines[i], true, true);
		}
	}

	// The first two characters of a chat line hold the speaker index.
	public static void showChatLine(Graphics g, String line, boolean redraw, boolean waitForKey) {
		// e.g. "03Hello" gives speaker 3 and text "Hello"; a negative speaker such as "-1" draws
		// no portrait and no name.
		int speaker = Integer.parseInt(line.substring(0, 2));
		String text = line.substring(2, line.length());
		// The text is wrapped to the screen width less 30 and shown two wrapped lines per page, at
		// most five pages; the loop stops after the page holding the last line.
		String[] wrapped = ResourceLoader.wrapText(screenWidth - 30, text);
		for (int i = 0; i < 10; i += 2) {
			String[] pair = { wrapped[i], i + 1 < wrapped.length ? wrapped[i + 1] : "" };
			if (redraw) {
				game.drawFrontBuffer();
			}
			if (speakerNames == null) {
				speakerNames = CardGameStrings.characterNames;
			}
			if (speaker >= 0) {
				// The portrait is read from /etc/(speaker + 270).png on every page without
				// caching, e.g. speaker 3 reads "/etc/273.png"; speaker 0 is placed at the left
				// edge and others at the right.
				Image portrait = createImageFromPath(new StringBuffer().append("/etc/").append(speaker + 270).append(".png").toString());
				drawImageAnchored(g, portrait, speaker == 0 ? portrait.getWidth() / 2 : screenWidth - portrait.getWidth() / 2,
						screenHeight - 50 - 20 - 40, 33);
			}
			g.setColor(11974315);
			// The dialogue box is 110 pixels tall and starts 110 pixels above the bottom of the
			// screen; the name and the text are drawn inside it.
			g.fillRoundRect(0, screenHeight - 50 - 20 - 40, screenWidth, 110, 10, 10);
			g.setColor(16777215);
			g.fillRoundRect(2, screenHeight - 48 - 20 - 40, screenWidth - 4, 106, 10, 10);
			g.setColor(0);
			if (speaker >= 0) {
				drawAnchoredString(g, new StringBuffer().append("[").append(speakerNames[speaker]).append("]").toString(), 4,
						screenHeight - 45 - 20 - 5 - 40, 20);
			}
			drawWrappedString(g, pair[0] + pair[1], 12, 4, screenHeight - 31 - 20 - 40, 20);
			game.flushBackBuffer();
			// With waitForKey the call blocks in drawBlinkingArrow until a key is released;
			// otherwise each page stays for 600 ms.
			if (waitForKey) {
				drawBlinkingArrow(g);
			} else {
				GameCanvas.sleepMillis(600);
			}
			if (i + 2 >= wrapped.length) {
				break;
			}
		}
	}

	/**
	 * White strip along the bottom 70 pixels; only the first line is drawn, followed by sprite 323
	 * in the corner.
	 */
	public static void drawInfoBar(Graphics g, String[] lines) {
		g.setColor(16777215);
		g.fillRect(0, screenHeight - 70, screenWidth, 70);
		g.setColor(0, 0, 0);
		drawWrappedString(g, lines[0], 12, 4, screenHeight - 65, 20);
		drawSprite(g, 1, 323, screenWidth - 2, screenHeight - 2, 40);
	}

	// Draws the text in pieces of 12 characters, one per row 20 pixels apart, at x 4.
	private static void drawWrappedString(Graphics g, String text, int chunkSize, int x, int y, int anchor) {
		// A 30-character text gives 3 rows: 0..11, 12..23 and 24..29; a 24-character text gives a
		// third, empty row.
		int rows = text.length() / 12 + 1;
		for (int i = 0; i < rows; i++) {
			if (i < rows - 1) {
				g.drawString(text.substring(i * 12, i * 12 + 12), 4, y + i * 20, 20);
			} else {
				g.drawString(text.substring(i * 12), 4, y + i * 20, 20);
			}
		}
	}

	/**
	 * Style 217 uses sprites 219/220, any other style 91/92. Direction 0 draws the first sprite to
	 * the right of x and any other value the second to the left, moving 1..4 pixels with
	 * frameCount and hidden when frameCount % 5 == 0.
	 */
	public static void drawCursor(Graphics g, int dir, int x, int y, int style) {
		int sprite = style == 217 ? 219 : 91;
		if (dir == 0) {
			if (frameCount % 5 != 0) {
				drawSprite(g, 1, sprite, x + 15 - frameCount % 5, y, 3);
			}
		} else if (frameCount % 5 != 0) {
			drawSprite(g, 1, sprite + 1, x - 15 + frameCount % 5, y, 3);
		}
	}

	/**
	 * Screens at least 240 wide use sprites 90/95, narrower ones 217/39; the lower sprite bobs and
	 * blinks, while the upper one is centred one image height above y.
	 */
	public static void drawPointer(Graphics g, int x, int y) {
		int topSprite = screenWidth >= 240 ? 90 : 217;
		int bottomSprite = screenWidth >= 240 ? 95 : 39;
		if (frameCount % 5 != 0) {
			drawSprite(g, 1, bottomSprite, x, y + frameCount % 5, 33);
		}
		drawSprite(g, 1, topSprite, x, y - getCachedImage(1, topSprite).getHeight(), 3);
	}

	/**
	 * Blocks, redrawing every 50 ms and switching between sprites 46 and 47 every five passes,
	 * until onKeyReleased clears isWaiting.
	 */
	private static void drawBlinkingArrow(Graphics g) {
		if (!isWaiting) {
			isWaiting = true;
		}
		for (int i = 0; isWaiting; i++) {
			drawSprite(g, 1, 46 + i / 5 % 2, screenWidth - 15 - 5, screenHeight - 40 - 20 - 40, 3);
			game.flushBackBuffer();
			GameCanvas.sleepMillis(50);
		}
	}

	/**
	 * Any key release while a wait is active clears isWaiting and ends drawBlinkingArrow's loop;
	 * releases outside a wait are ignored.
	 */
	public static void onKeyReleased(int keyCode) {
		if (!isWaiting) {
			return;
		}
		if (keyCode == 131 || keyCode == 53) {
			isWaiting = false;
		}
		if (keyCode == 8) {
			System.out.println("8888888888");
		}
		isWaiting = false;
	}

	/**
	 * Set 1 clears an icon slot and any other set a card slot; the next getCachedImage call
	 * reloads it.
	 */
	public static void clearImageCache(int set, int index) {
		if (set == 1) {
			game.setupScreen.model.iconImages[index] = null;
		} else {
			game.setupScreen.model.cardImages[index] = null;
		}
	}

	/**
	 * options[2] 0 gives 15 steps of 10% (110% up to 250%), 1 gives 7 steps of 20% (120% up to
	 * 240%), and 2 or more skips the effect.
	 */
	public static void zoomIn(int x, int y) {
		if (options[2] < 2) {
			int loops = options[2] == 0 ? 15 : 7;
			for (int i = 1; i <= loops; i++) {
				zoomTransition(game.frontBuffer, game.backBuffer, x, y, 100 + i * (10 + options[2] * 10));
			}
		}
	}

	/**
	 * Runs the same zoom levels in reverse, ending at step 0 with 100%, the unscaled picture.
	 */
	public static void zoomOut(int x, int y) {
		if (options[2] < 2) {
			int loops = options[2] == 0 ? 15 : 7;
			for (int i = loops; i >= 0; i--) {
				zoomTransition(game.frontBuffer, game.backBuffer, x, y, 100 + i * (10 + options[2] * 10));
			}
		}
	}

	/**
	 * Scales a zw by zh window around (x, y), clamped inside the screen, up to the full screen.
	 * With width 240 and zoom 200, zw is 120, and x = 200 gives lx = min(140, 120) = 120, so
	 * columns 120..239 fill the screen.
	 */
	private static void zoomTransition(Image src, Image dst, int x, int y, int zoom) {
		Graphics gg = dst.getGraphics();
		int zw = src.getWidth() * 100 / zoom;
		int zh = src.getHeight() * 100 / zoom;
		int lx = x < screenWidth / 2 ? Math.max(x - zw / 2, 0) : Math.min(x - zw / 2, screenWidth - zw);
		int ly = y < screenHeight / 2 ? Math.max(y - zh / 2, 0) : Math.min(y - zh / 2, screenHeight - zh);

		// Column pass: screen column px takes source column lx + px * 100 / zoom, read from the
		// separate src image.
		for (int px = 0; px < screenWidth; px++) {
			gg.setClip(px, 0, 1, screenHeight);
			drawImageAnchored(gg, src, px - px * 100 / zoom - lx, -ly, 20);
		}
		// Row pass scales dst onto itself; row py reads row py * 100 / zoom, which is never below
		// py, so going bottom-up reads each row before it is overwritten.
		for (int py = screenHeight - 1; py >= 0; py--) {
			gg.setClip(0, py, screenWidth, 1);
			drawImageAnchored(gg, dst, 0, py - py * 100 / zoom, 20);
		}
		applyScreenClip(gg);
		game.flushBackBuffer();
	}

	/**
	 * Copies the back buffer to the front first so the shake reads a stable picture, then raises
	 * the amplitude step by step (0..19, or 0, 2..18 at half length). Steps of 1 or less draw
	 * nothing. Exceptions are swallowed.
	 */
	public static void shakeIn() {
		try {
			if (options[2] < 2) {
				int steps = options[2] == 0 ? 20 : 10;
				int factor = steps == 20 ? 1 : 2;
				drawImageAnchored(game.frontGraphics, game.backBuffer, 0, 0, 20);
				for (int i = 0; i < steps; i++) {
					shakeScreen(game.frontBuffer, game.backBuffer, i * factor);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Lowers the amplitude back to 0, then redraws and flushes the front buffer so the unshaken
	 * picture is restored.
	 */
	public static void shakeOut() {
		try {
			if (options[2] < 2) {
				int steps = options[2] == 0 ? 20 : 10;
				int factor = steps == 20 ? 1 : 2;
				for (int i = steps; i >= 0; i--) {
					shakeScreen(game.frontBuffer, game.backBuffer, i * factor);
				}
				game.drawFrontBuffer();
				game.flushBackBuffer();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Offsets each column, and then each row of the result in place, by a sawtooth in [-offset/2,
	 * offset/2), e.g. offset 6 cycles -3..2.
	 */
	private static void shakeScreen(Image src, Image dst, int offset) {
		if (offset <= 1) {
			return;
		}
		Graphics g = dst.getGraphics();
		for (int x = 0; x < screenWidth; x++) {
			int off = x % offset - offset / 2;
			g.setClip(x, 0, 1, screenHeight);
			drawImageAnchored(g, src, off, 0, 20);
		}
		for (int y = 0; y < screenHeight; y++) {
			int off = y % offset - offset / 2;
			g.setClip(0, y, screenWidth, 1);
			drawImageAnchored(g, dst, 0, off, 20);
		}
		applyScreenClip(g);
		game.flushBackBuffer();
	}

	/**
	 * Draws the current menu phase and returns false once the menu closes (phases 1000 and 2000),
	 * true otherwise. Phase 0 has no break, so it closes the sound player and falls into phase 10
	 * to draw the four-line list from textLines 60..63.
	 */
	public static boolean updateScreen(Graphics g) {
		switch (phase) {
		case 0:
			game.sound.closePlayer();
			phase = 10;
		case 10:
			game.drawFrontBuffer();
			String[] lines = getTextSlice(60, 4);
			drawMessageBox(g, lines, 0, false);
			int cursorY = getLineY(lines, cursorRow);
			drawCursor(g, 1, screenWidth / 2 - 20 - 15, cursorY, 217);
			int boxHeight = 10 + halfScaledHeight(lines.length * 15);
			for (int i = 0; i < lines.length; i++) {
				// Each of the four rows gets an 80-pixel-wide rectangle, one line spacing tall,
				// centred on the line that getLineY places.
				setHitRect(answerRects, i, 80, boxHeight / (lines.length + 1), screenWidth / 2 - 40,
						getLineY(lines, i) - boxHeight / (lines.length + 1) / 2, 0);
			}
			game.flushBackBuffer();
			break;

		case 100:
			// When the list screen reports done, control returns to phase 0 with the cursor on row
			// 1.
			if (!game.menuScreen.updateList(g, null)) {
				phase = 0;
				cursorRow = 1;
			}
			break;

		case 200:
			game.drawFrontBuffer();
			// Equals the line spacing drawTextLines uses for three lines, so the rows below line
			// up with the drawn text: 20-pixel bands centred on each line, plus row 3 around
			// corner sprite 324.
			int step = (10 + halfScaledHeight(45)) / 4;
			lines = getTextSlice(67, 3);
			drawTextBlock(g, lines);
			GameScreens.drawLevelBar(g, 0, step);
			drawCursor(g, 1, screenWidth / 2 - 20, getLineY(lines, cursorRow), 217);
			int startY = screenHeight / 2 - step + halfScaledHeight(0);
			setHitRect(chatRects, 0, 80, 20, screenWidth / 2 - 40, startY - 10, 0);
			setHitRect(chatRects, 1, 80, 20, screenWidth / 2 - 40, startY + step - 10, 0);
			setHitRect(chatRects, 2, 80, 20, screenWidth / 2 - 40, startY + (step << 1) - 10, 0);
			setHitRect(chatRects, 3, 1, 324, screenWidth - 2, screenHeight - 2, 40);
			game.flushBackBuffer();
			break;

		case 300:
			game.drawFrontBuffer();
			drawMessageBox(g, getTextSlice(39, 4), 0, false);
			drawCursor(g, 1, screenWidth / 2 - 40 + selection * 60, getLineY(getTextSlice(39, 4), 2), 217);
			lines = getTextSlice(39, 4);
			int sideBoxHeight = 10 + halfScaledHeight(lines.length * 15);
			// The row at index lines.length - 2 is split into a left half (selection 0) and a
			// right half (selection 1).
			setHitRect(sideRects, 0, halfScaledWidth(120) / 2, sideBoxHeight / (lines.length + 1),
					screenWidth / 2 - halfScaledWidth(120) / 2, getLineY(lines, lines.length - 2) - sideBoxHeight / (lines.length + 1) / 2, 0);
			setHitRect(sideRects, 1, halfScaledWidth(120) / 2, sideBoxHeight / (lines.length + 1), screenWidth / 2,
					getLineY(lines, lines.length - 2) - sideBoxHeight / (lines.length + 1) / 2, 0);
			game.flushBackBuffer();
			break;

		case 1000:
			phase = 0;
			cursorRow = 0;
			// When the screen state is 2000, MIDI playback is started again on the way out.
			int screen = game.screenState[0];
			if (screen == 2000) {
				game.sound.playMidi(true, 1);
			}
			return false;

		case 2000:
			// Drops the picker, resets the model and this menu, then switches the game to screen
			// 1000 and the menu screen to state 2000.
			if (game.setupScreen.picker != null) {
				game.setupScreen.picker = null;
			}
			game.setupScreen.model.reset();
			resetState();
			game.drawTransition(g);
			game.menuScreen.drawBackdrop(true);
			game.setScreenState(1000, 0, 0, 0);
			game.menuScreen.setState(2000, 0, 0, 0);
			return false;
		}
		return true;
	}

	/**
	 * Returns the menu to its entry phase and gives the menu screen a fresh three-element list
	 * state.
	 */
	public static void resetState() {
		phase = 0;
		cursorRow = 0;
		game.menuScreen.listState = new int[3];
	}

	/**
	 * Key handling for each phase. 50 (keypad 2) and 141 move to the previous row and 56 (keypad
	 * 8) and 146 to the next, wrapping; 53 (keypad 5) and 131 confirm; 9 backs out.
	 */
	public static void handleInput(int key) {
		switch (phase) {
		case 10:
			switch (key) {
			case 9:
				phase = 1000;
				break;
			case 50:
			case 56:
			case 141:
			case 146:
				int direction = key != 141 && key != 50 ? 1 : -1;
				cursorRow = wrapIndex(cursorRow, direction, 4);
				break;
			case 53:
			case 131:
				// Rows 0..3 lead to close (1000), the list (100), the three-row screen (200) and
				// the two-choice screen (300).
				switch (cursorRow) {
				case 0:
					phase = 1000;
					return;
				case 1:
					phase = 100;
					return;
				case 2:
					phase = 200;
					cursorRow = 0;
					return;
				case 3:
					phase = 300;
					cursorRow = 0;
					return;
				case 4:
					game.midlet.quit();
					return;
				default:
					return;
				}
			}
			return;

		case 100:
			game.menuScreen.handleListKey(key);
			return;

		case 200:
			switch (key) {
			case 9:
				phase = 0;
				cursorRow = 2;
				break;
			case 50:
			case 56:
			case 141:
			case 146:
				int direction = key != 141 && key != 50 ? 1 : -1;
				cursorRow = wrapIndex(cursorRow, direction, 3);
				break;
			}
			// Every key, including the movement keys already handled, is also passed to the menu
			// screen with the current row.
			game.menuScreen.setOption(key, cursorRow);
			return;

		case 300:
			switch (key) {
			// 52 (keypad 4) and 142 pick the left choice, 54 (keypad 6) and 145 the right one;
			// confirming left enters phase 2000, and right returns to the list with the cursor on
			// row 3.
			case 142:
			case 52:
				selection = 0;
				return;
			case 145:
			case 54:
				selection = 1;
				return;
			case 131:
			case 53:
				if (selection == 0) {
					phase = 2000;
				} else if (selection == 1) {
					phase = 0;
					cursorRow = 3;
				}
			}
			return;
		}
	}

	/**
	 * Scales a value designed for a 143-pixel-high screen to the real height.
	 */
	public static int percentHeight(int scale) {
		return screenHeight * scale / 143;
	}

	/**
	 * Scales a value designed for a 120-pixel-wide screen to the real width.
	 */
	public static int percentWidth(int scale) {
		return screenWidth * scale / 120;
	}

	/**
	 * Averages the base with its scaled value, e.g. height 320 and base 30: 320 * 30 / 143 = 67,
	 * (67 + 30) / 2 = 48.
	 */
	public static int halfScaledHeight(int base) {
		return (percentHeight(base) + base) / 2;
	}

	/**
	 * e.g. width 240 and base 60: 240 * 60 / 120 = 120, (120 + 60) / 2 = 90; at width 120 the base
	 * comes back unchanged.
	 */
	public static int halfScaledWidth(int base) {
		return (percentWidth(base) + base) / 2;
	}

	public static void writeRecordStore(String name, byte[] data) {
		RecordStore rs = null;
		try {
			deleteStore(name);
			rs = RecordStore.openRecordStore(name, true);
			// The store was just deleted, so it holds exactly this one record. Errors are
			// swallowed; a failure after the open leaves the store empty and closed.
			int id = rs.addRecord(data, 0, data.length);
			rs.setRecord(id, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				rs.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * The checksum from imageFilter goes into a separate store named name + "_crc", e.g.
	 * "option_crc".
	 */
	public static void saveBytes(String name, byte[] data, boolean withChecksum) {
		writeRecordStore(name, data);
		if (withChecksum) {
			writeRecordStore(new StringBuffer().append(name).append("_crc").toString(), game.imageFilter.checksum(data, 0, data.length));
		}
	}

	public static byte[] loadRecord(String name) {
		return readRecordStore(name);
	}

	/**
	 * Writes each int as four big-endian bytes, e.g. 258 becomes 00 00 01 02.
	 */
	public static void saveIntArray(String name, int[] values, boolean withChecksum) {
		if (storeExists(name)) {
			deleteStore(name);
		}
		byte[] data = new byte[values.length << 2];
		for (int i = 0; i < values.length; i++) {
			data[i << 2] = (byte) (values[i] >> 24);
			data[(i << 2) + 1] = (byte) (values[i] >> 16);
			data[(i << 2) + 2] = (byte) (values[i] >> 8);
			data[(i << 2) + 3] = (byte) values[i];
		}
		saveBytes(name, data, withChecksum);
	}

	/**
	 * Returns null when the store is missing or any step fails.
	 */
	public static int[] loadIntArray(String name, boolean withChecksum) {
		try {
			if (!storeExists(name)) {
				return null;
			}
			byte[] data = readRecordStore(name);
			int[] result = new int[data.length / 4];
			for (int i = 0; i < data.length; i += 4) {
				// Bytes are signed, so each shifted byte is masked to keep sign extension out of
				// the other positions; e.g. bytes 00 00 01 02 give 258.
				result[i / 4] = data[i] << 24 & 0xFF000000 | data[i + 1] << 16 & 0xFF0000 | data[i + 2] << 8 & 0xFF00 | data[i + 3] & 0xFF;
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	private static void deleteStore(String name) {
		try {
			if (storeExists(name)) {
				RecordStore.deleteRecordStore(name);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opening without create throws when the store is absent, which the catch turns into false.
	 */
	public static boolean storeExists(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			if (rs == null) {
				rs.closeRecordStore();
				return false;
			} else {
				rs.closeRecordStore();
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Concatenates every record, in enumeration order, into one array sized by getSize(); returns
	 * null when the store does not exist.
	 */
	public static byte[] readRecordStore(String name) {
		RecordStore rs = null;
		byte[] result = null;
		int offset = 0;
		try {
			if (storeExists(name)) {
				rs = RecordStore.openRecordStore(name, false);
				RecordEnumeration en = rs.enumerateRecords(null, null, false);
				int size = rs.getSize();
				result = new byte[size];
				rs.getNumRecords();
				while (en.hasNextElement()) {
					int id = en.nextRecordId();
					int len = rs.getRecordSize(id);
					byte[] record = rs.getRecord(id);
					System.arraycopy(record, 0, result, offset, len);
					offset += len;
				}
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			try {
				rs.closeRecordStore();
			} catch (Exception e2) {
			}
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * stepPhase 0 moves to 10 and returns -1; 1000 resets to 0 and returns 1; every other value
	 * returns -1.
	 */
	public static int nextPhase() {
		try {
			switch (stepPhase) {
			case 0:
				stepPhase = 10;
				return -1;
			case 1000:
				stepPhase = 0;
				return 1;
			default:
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	// With anchor 0 the rectangle is taken as given; otherwise it is sized from the image (set, index) plus a margin.
	public static void setHitRect(int[][] rects, int row, int setOrWidth, int indexOrHeight, int x, int y, int anchor) {
		// In this case setOrWidth and indexOrHeight are the width and height, e.g. (80, 20) gives an 80 by 20
		// rectangle at (x, y).
		if (anchor == 0) {
			rects[row][0] = x;
			rects[row][1] = y;
			rects[row][2] = setOrWidth;
			rects[row][3] = indexOrHeight;
			return;
		}
		// The rectangle is the image size plus 10 pixels each way, placed like drawImage with the
		// same anchor; e.g. a 40 by 20 image at anchor 40 and (240, 320) gives (190, 290, 50, 30).
		// A failed load returns null and the next line throws. Anchors not listed leave the row
		// unchanged.
		Image img = getCachedImage(setOrWidth, indexOrHeight);
		int w = img.getWidth() + 10;
		int h = img.getHeight() + 10;

		switch (anchor) {
		case 3:
			rects[row][0] = x - w / 2;
			rects[row][1] = y - h / 2;
			rects[row][2] = w;
			rects[row][3] = h;
			return;
		case 6:
			rects[row][0] = x;
			rects[row][1] = y - h / 2;
			rects[row][2] = w;
			rects[row][3] = h;
			return;
		case 10:
			rects[row][0] = x - w;
			rects[row][1] = y - h / 2;
			rects[row][2] = w;
			rects[row][3] = h;
			return;
		case 17:
			rects[row][0] = x - w / 2;
			rects[row][1] = y;
			rects[row][2] = w;
			rects[row][3] = h;
			return;
		case 20:
			rects[row][0] = x;
			rects[row][1] = y;
			rects[row][2] = w;
			rects[row][3] = h;
			return;
		case 24:
			rects[row][0] = x - w;
			rects[row][1] = y;
			rects[row][2] = w;
			rects[row][3] = h;
			return;
		case 33:
			rects[row][0] = x - w / 2;
			rects[row][1] = y - h;
			rects[row][2] = w;
			rects[row][3] = h;
			return;
		case 36:
			rects[row][0] = x;
			rects[row][1] = y - h;
			rects[row][2] = w;
			rects[row][3] = h;
			break;
		case 40:
			rects[row][0] = x - w;
			rects[row][1] = y - h;
			rects[row][2] = w;
			rects[row][3] = h;
			return;
		}
	}

	/**
	 * Edges are inclusive, so (10, 10, 5, 5) contains (15, 15).
	 */
	public static boolean containsPoint(int x, int y, int width, int height, int pointX, int pointY) {
		if (x <= pointX && x + width >= pointX && y <= pointY && y + height >= pointY) {
			return true;
		}
		return false;
	}

	/**
	 * The first matching row wins; with no match hitIndex keeps its previous value.
	 */
	public static void findHit(int[][] rects, int pointX, int pointY) {
		for (int i = 0; i < rects.length; i++) {
			if (containsPoint(rects[i][0], rects[i][1], rects[i][2], rects[i][3], pointX, pointY)) {
				hitIndex = i;
				return;
			}
		}
	}

	/**
	 * Touch handling mirrors handleInput: tapping a row already under the cursor confirms it, and
	 * tapping another row only moves the cursor there.
	 */
	public static void handlePointer(int x, int y) {
		switch (phase) {
		case 10:
			findHit(answerRects, x, y);
			switch (hitIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (cursorRow == hitIndex) {
					handleInput(131);
				} else {
					cursorRow = hitIndex;
				}
				return;
			}
			break;

		case 100:
			game.menuScreen.handleListPointer(x, y);
			break;

		case 200:
			findHit(chatRects, x, y);
			switch (hitIndex) {
			case 0:
			case 1:
			case 2:
				if (cursorRow == hitIndex) {
					game.menuScreen.setOption(131, cursorRow);
					break;
				}
				cursorRow = hitIndex;
				break;
			case 3:
				// Row 3 is the corner sprite and acts like key 9, going back to phase 0 with the
				// cursor on row 2.
				handleInput(9);
				break;
			}
			break;

		case 300:
			findHit(sideRects, x, y);
			// The first tap on a half selects it and a second tap confirms: left enters phase
			// 2000, right resets selection and returns to the list on row 3.
			switch (hitIndex) {
			case 0:
			case 1:
				if (selection != hitIndex) {
					selection = hitIndex;
					break;
				}
				if (hitIndex == 0) {
					phase = 2000;
					break;
				}
				selection = 0;
				phase = 0;
				cursorRow = 3;
				break;
			}
		}
	}

	/**
	 * Menu state read by updateScreen, handleInput and handlePointer: 0 entry, 10 list, 100 list
	 * screen, 200 three-row screen, 300 two-choice screen, 1000 close, 2000 restart.
	 */
	private static int phase;
	private static int cursorRow;
	private static int stepPhase;
	/**
	 * Each array holds one {x, y, width, height} row per touch target, filled by setHitRect and
	 * tested by findHit; the row counts are set in the static block.
	 */
	static int[][] titleRects;
	static int[][] mainMenuRects;
	static int[][] levelRects;
	static int[][] backRects;
	static int[][] optionRects;
	static int[][] helpRects;
	static int[][] confirmRects;
	static int[][] gameRects;
	private static int[][] chatRects;
	private static int[][] answerRects;
	private static int[][] sideRects;
	static int[][] boardRects;
	static int[][] pauseRects;
	static int[][] tileRects;
	static int[][] dialogRects;
	static int[][] cardRects;
	static int[][] listRects;
	static int[][] popupRects;
	static int[][] slotRects;
	static int[][] closeRects;
	static int[][] gridRects;
	static int[][] trayRects;
	static int[][] okRects;
	static int[][] toggleRects;
	static int[][] menuRects;
	static int[][] itemRects;
	static int[][] actionRects;
	static int[][] iconRects;
	static int[][] hintRects;
	static int[][] buttonRects;
	static int[][] exitRects;
	/**
	 * Row found by the last successful findHit.
	 */
	public static int hitIndex;
	/**
	 * Left (0) or right (1) choice in phase 300.
	 */
	public static int selection;
	static int unusedFlag;
	static int pendingKey;

	static {
		// Fixes the starting values: options of {1, 1, 1} mean half-length transitions until
		// loadOptions replaces them.
		musicEnabled = false;
		soundEnabled = false;
		score = 0;
		stageScores = new int[10];
		storyCommand = 0;
		level = 0;
		levelThresholds = new int[] { 3, 5, 8, 12, 17, 21, 25, 30 };
		isWaiting = false;
		phase = 0;
		cursorRow = 0;
		options = new int[] { 1, 1, 1 };
		titleRects = new int[1][4];
		mainMenuRects = new int[6][4];
		levelRects = new int[5][4];
		backRects = new int[1][4];
		optionRects = new int[4][4];
		helpRects = new int[3][4];
		confirmRects = new int[2][4];
		gameRects = new int[4][4];
		chatRects = new int[4][4];
		answerRects = new int[4][4];
		sideRects = new int[2][4];
		boardRects = new int[4][4];
		pauseRects = new int[3][4];
		tileRects = new int[10][4];
		dialogRects = new int[3][4];
		cardRects = new int[3][4];
		listRects = new int[3][4];
		popupRects = new int[2][4];
		slotRects = new int[3][4];
		closeRects = new int[1][4];
		gridRects = new int[4][4];
		trayRects = new int[3][4];
		okRects = new int[1][4];
		toggleRects = new int[2][4];
		menuRects = new int[4][4];
		itemRects = new int[14][4];
		actionRects = new int[4][4];
		iconRects = new int[2][4];
		hintRects = new int[1][4];
		buttonRects = new int[2][4];
		exitRects = new int[1][4];
		selection = 0;
	}
}
