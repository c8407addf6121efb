/*
 * Draws card art and four-line info panels and reads per-card numbers from two fixed-width text
 * tables, where each column is a slice of ASCII digits. Ids 0–199 select unit records in statTable
 * and ids 500–599 select records in growthTable, and the drawing code chooses its frame and data
 * source by those ranges. saveGame and loadGame move the card groups, the picker rows and several
 * stageScores entries to and from a 450-byte record at fixed offsets. drawCardRow and moveCursor
 * share a two-element selection array, where index 0 is the cursor and index 1 is the first
 * visible deck entry. Both also share getColumns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardTable {
	public boolean visible;
	public int cursor = 0;
	public int slotCount;
	public int cardWidth;
	public Image[] cardImages;
	public Image[] iconImages;
	public int[] indexes;
	public byte[] statTable;
	/**
	 * Card groups indexed as [a][b][c][entry], with group lengths 24, 12, 60 and 60 for [0][0],
	 * [0][1], [1][0] and [1][1]; saveGame packs these at fixed offsets.
	 */
	public int[][][][] cardGrid;
	public int[][][] stateData;
	public int[] globalState;
	public boolean newGame = false;
	public boolean swapRequested = false;
	public String[] skillLabels;
	public String[] hintLabels;
	public String[] cardNames;
	public String[] monsterNames;
	public byte[] growthTable;
	/**
	 * Column indices into a unit record, used by readStat.
	 */
	public byte kindIndex = 1;
	public byte typeIndex = 2;
	public int cardHeight;
	private int columnCount;
	/**
	 * Four-line panel text cached by drawCardInfo, so each type/id/level panel is built only once
	 * until reset.
	 */
	private GameCanvas canvas;
	// Per-card text info cache: [type][cardId][level] -> 4 info lines
	private String[][][][] cellTexts = new String[2][90][3][];
	// Column boundaries inside a 14-byte unit record
	private byte[] statOffsets = new byte[] {
			0, 2, 3, 4, 6, 8, 10, 11, 12
	};
	private byte defaultSlot = 1;
	/**
	 * Base AT, CA and HP sit in columns 3, 4 and 5, and column 7 is the per-level growth added to
	 * each of them.
	 */
	private byte statBase = 3;
	private byte levelField = 7;
	// Column boundaries inside a 35-byte monster record
	private byte[] columnOffsets = new byte[] {
			0, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 16, 18, 20, 22, 24, 26, 29, 30, 31, 32, 33
	};
	/**
	 * Raw PNG bytes loaded on demand by drawCardImage, indexed by image id below 600.
	 */
	private byte[][] cardBytes;

	public CardTable(GameCanvas canvas) {
		this.canvas = canvas;
		cardImages = new Image[600];
		cardBytes = new byte[600][];
		iconImages = new Image[350];

		String[][] attrs = CardGameStrings.cardAttributeTable;
		skillLabels = attrs[0];
		hintLabels = attrs[4];

		// Card 200's image sets the size used for every card layout.
		Image img200 = GameUtils.createImageFromPath("/card/200.png");
		cardWidth = img200.getWidth();
		cardHeight = img200.getHeight();
		// The 2-pixel gap per card sets how many cards fit across, for example 176 / (32 + 2) = 5.
		columnCount = GameUtils.screenWidth / (cardWidth + 2);
	}

	public final int getColumns() { return GameUtils.screenWidth >= 240 ? 5 : columnCount; }

	/**
	 * Builds a fresh table on every call and returns row index; an index outside 0–7 throws.
	 */
	public static int[] getUnitDefaults(int index) {
		return new int[][] {
			{2, 2, 1},
			{0, 1, 2},
			{1, 2, 2},
			{2, 2, 2},
			{3, 0, 3},
			{4, 2, 4},
			{5, 1, 4},
			{6, 2, 5}
		}[index];
	}

	/**
	 * Each value is cut to one byte, except stageScores[1], which takes four bytes. The layout is
	 * groups at 10/34, 60/72 and 100/160/220/280, picker rows at 400–415 and scores at 430–432.
	 */
	public final void saveGame(int slot) {
		byte[] out = new byte[450];
		// basic fields; the second value is stored big-endian at bytes 1..4
		out[0] = (byte)GameUtils.stageScores[0];
		int id = GameUtils.stageScores[1];
		byte[] idb = new byte[4];
		idb[0] = (byte)(id >> 24);
		idb[1] = (byte)(id >> 16);
		idb[2] = (byte)(id >> 8);
		idb[3] = (byte)id;
		System.arraycopy(idb, 0, out, 1, idb.length);

		// card groups, starting at byte 10
		for (int i = 10; i < 34; i++) {
			out[i] = (byte)cardGrid[0][0][0][i - 10];
			out[i + 24] = (byte)cardGrid[0][0][1][i - 10];
		}
		for (int i = 60; i < 72; i++) {
			out[i] = (byte)cardGrid[0][1][0][i - 60];
			out[i + 12] = (byte)cardGrid[0][1][1][i - 60];
		}
		for (int i = 100; i < 160; i++) {
			out[i] = (byte)cardGrid[1][0][0][i - 100];
			out[i + 60] = (byte)cardGrid[1][0][1][i - 100];
			out[i + 120] = (byte)cardGrid[1][1][0][i - 100];
			out[i + 180] = (byte)cardGrid[1][1][1][i - 100];
		}

		// Four rows of four bytes each; the picker must already hold at least four rows.
		int[][] sr = canvas.setupScreen.picker.items;
		for (int i = 0; i < 4; i++) {
			out[400 + (i << 2)] = (byte)sr[i][0];
			out[400 + (i << 2) + 1] = (byte)sr[i][1];
			out[400 + (i << 2) + 2] = (byte)sr[i][2];
			out[400 + (i << 2) + 3] = (byte)sr[i][3];
		}
		out[430] = (byte)GameUtils.stageScores[5];
		out[431] = (byte)GameUtils.stageScores[6];
		out[432] = (byte)GameUtils.stageScores[7];
		GameUtils.saveBytes("save" + slot, out, true);
		GameCanvas.adjustMix(-5);
	}

	/**
	 * With null data the game starts fresh from card_init.txt, and otherwise data is read back
	 * from saveGame's layout. Bytes are signed here, so only values from -128 to 127 come back
	 * unchanged.
	 */
	public final void loadGame(byte[] data) {
		cardGrid = new int[2][2][2][];
		stateData = new int[2][2][2];
		GameUtils.stageScores = new int[10];

		for (int t = 0; t < 2; t++) {
			cardGrid[0][0][t] = GameUtils.createFilledIntArray(24);
			cardGrid[0][1][t] = GameUtils.createFilledIntArray(12);
			cardGrid[1][0][t] = GameUtils.createFilledIntArray(60);
			cardGrid[1][1][t] = GameUtils.createFilledIntArray(60);
		}

		if (data == null) {
			newGame = true;
			GameUtils.stageScores[0] = 0;
			GameUtils.stageScores[1] = 1000;
			// The rows fill the two 24-entry groups and then the two 12-entry groups, in order.
			int[][] start = canvas.resourceLoader.readIntTable("/data/cn1/card_init.txt", 4);
			System.arraycopy(start[0], 0, cardGrid[0][0][0], 0, start[0].length);
			System.arraycopy(start[1], 0, cardGrid[0][0][1], 0, start[1].length);
			System.arraycopy(start[2], 0, cardGrid[0][1][0], 0, start[2].length);
			System.arraycopy(start[3], 0, cardGrid[0][1][1], 0, start[3].length);
		} else {
			byte[] d = data;
			GameUtils.stageScores[0] = d[0];
			// Decodes the big-endian four bytes that saveGame wrote, so 1000 round-trips as
			// 0,0,3,232.
			GameUtils.stageScores[1] = ResourceLoader.bytesToInt(new byte[] {d[1], d[2], d[3], d[4]});
			int[][][][] grid = canvas.setupScreen.model.cardGrid;

			for (int i = 0; i < 24; i++) {
				grid[0][0][0][i] = d[i + 10];
				grid[0][0][1][i] = d[i + 34];
			}
			for (int i = 0; i < 12; i++) {
				grid[0][1][0][i] = d[i + 60];
				grid[0][1][1][i] = d[i + 60 + 12];
			}
			for (int i = 0; i < 60; i++) {
				grid[1][0][0][i] = d[i + 100];
				grid[1][0][1][i] = d[i + 160];
				grid[1][1][0][i] = d[i + 220];
				grid[1][1][1][i] = d[i + 280];
			}

			if (canvas.setupScreen.picker == null) {
				canvas.setupScreen.picker = new Shop(canvas.setupScreen, null);
			}
			int[][] sr = canvas.setupScreen.picker.items;
			// Only as many picker rows as the model shows are restored, at most 4.
			int want = Math.min(4, canvas.setupScreen.model.getColumns());
			for (int i = 0; i < want; i++) {
				sr[i][0] = d[400 + (i << 2)];
				sr[i][1] = d[400 + (i << 2) + 1];
				sr[i][2] = d[400 + (i << 2) + 2];
				sr[i][3] = d[400 + (i << 2) + 3];
			}
			GameUtils.stageScores[5] = d[430];
			GameUtils.stageScores[6] = d[431];
			GameUtils.stageScores[7] = d[432];

			GameCanvas.adjustMix(-5);
		}
	}

	/**
	 * Drops every image, byte and text cache so they reload lazily on next use.
	 */
	public final void reset() {
		resetImages();
		iconImages = new Image[350];
		cardBytes = new byte[600][];
		cellTexts = new String[2][90][3][];
		System.gc();
	}

	public final void resetImages() {
		cardImages = new Image[600];
	}

	public final void drawCardAt(Graphics g, int cardId, int typeId, int midX, int y, int w, int variant, int flags) {
		// Flag 1 moves the id into the 500 range, so the growth-record art is drawn instead.
		int id = flags == 1 ? cardId + 500 : cardId;
		drawCardAligned(g, id, typeId, midX, y, Graphics.HCENTER | Graphics.VCENTER, variant);
	}

	public final void drawCardAligned(Graphics g, int cardId, int typeId, int x, int y, int align, int variant) {
		int leftX = x;
		int topY = y;

		// The final drawing always uses HCENTER|VCENTER, so other anchors are first turned into a
		// centre point by a half-card shift.
		switch (align) {
			case Graphics.LEFT | Graphics.VCENTER: leftX -= cardWidth / 2; break;
			case Graphics.TOP | Graphics.HCENTER: topY -= cardHeight / 2; break;
			case Graphics.TOP | Graphics.LEFT: leftX -= cardWidth / 2; topY -= cardHeight / 2; break;
		}

		// Unit cards draw a frame chosen by their kind column (sprite kind + 210) beneath the card
		// art. A type badge (typeId + 202) is drawn inset 2 px from the top-right corner.
		if (cardId >= 0 && cardId < 200) {
			int kind = readStat(cardId, kindIndex);
			readStat(cardId, typeIndex);
			// Variant 0 uses the shared sprite sheet, and any other variant decodes the PNG bytes
			// through the canvas with that variant.
			if (variant == 0) {
				GameUtils.drawSprite(g, 0, kind + 210, leftX, topY, Graphics.HCENTER | Graphics.VCENTER);
				GameUtils.drawSprite(g, 0, cardId, leftX, topY, Graphics.HCENTER | Graphics.VCENTER);
				if (typeId >= 0) {
					GameUtils.drawSprite(g, 0, typeId + 202, leftX + cardWidth / 2 - 2, topY - cardHeight / 2 + 2, Graphics.TOP | Graphics.RIGHT);
				}
			} else {
				drawCardImage(g, kind + 210, leftX, topY, Graphics.HCENTER | Graphics.VCENTER, variant);
				drawCardImage(g, cardId, leftX, topY, Graphics.HCENTER | Graphics.VCENTER, variant);
				if (typeId >= 0) {
					drawCardImage(g, typeId + 202, leftX + cardWidth / 2 - 2, topY - cardHeight / 2 + 2, Graphics.TOP | Graphics.RIGHT, variant);
				}
			}
		} else if (cardId >= 500 && cardId < 600) {
			readGrowth(cardId, 19);
			if (variant == 0) {
				GameUtils.drawSprite(g, 0, 200, leftX, topY, Graphics.HCENTER | Graphics.VCENTER);
				GameUtils.drawSprite(g, 0, cardId, leftX, topY, Graphics.HCENTER | Graphics.VCENTER);
				if (typeId >= 0) {
					GameUtils.drawSprite(g, 0, typeId + 202, leftX + cardWidth / 2 - 2, topY - cardHeight / 2 + 2, Graphics.TOP | Graphics.RIGHT);
				}
			} else {
				drawCardImage(g, 200, leftX, topY, Graphics.HCENTER | Graphics.VCENTER, variant);
				drawCardImage(g, cardId, leftX, topY, Graphics.HCENTER | Graphics.VCENTER, variant);
				if (typeId >= 0) {
					drawCardImage(g, typeId + 202, leftX + cardWidth / 2 - 2, topY - cardHeight / 2 + 2, Graphics.TOP | Graphics.RIGHT, variant);
				}
			}
		} else {
			// Id -1 means an empty slot and shows the plain frame 200.
			if (cardId == -1) cardId = 200;
			if (variant == 0) GameUtils.drawSprite(g, 0, cardId, leftX, topY, Graphics.HCENTER | Graphics.VCENTER);
			else drawCardImage(g, cardId, leftX, topY, Graphics.HCENTER | Graphics.VCENTER, variant);
		}
	}

	private void drawCardImage(Graphics g, int imgId, int x, int y, int anchor, int variant) {
		if (cardBytes[imgId] == null) {
			cardBytes[imgId] = canvas.resourceLoader.readResource("/card/" + GameUtils.formatThreeDigits(imgId) + ".png");
		}
		canvas.drawImageBytes(g, cardBytes[imgId], x, y, anchor, variant);
	}

	/**
	 * Returns four lines and draws them only when draw is true. Type 0 formats a unit from
	 * statTable, and any other type formats a growth record. Level is shown one-based, so slot 0
	 * prints "LV:1".
	 */
	public final String[] drawCardInfo(Graphics g, int cardId, int slot, int type, int topY, int rowGap, boolean draw) {
		g.setColor(0xFFFFFF);

		// A magic id may come with the art's offset of 500; the texts are kept under the plain id.
		int cid = cardId >= 500 ? cardId - 500 : cardId;
		// Return cached lines if present, drawing them when requested
		if (type >= 0 && cid >= 0 && slot >= 0 && cellTexts[type][cid][slot] != null) {
			// The cache requires type below 2, the plain id below 90 and slot below 3.
			if (draw) drawTextLines(g, cellTexts[type][cid][slot], rowGap, topY);
			return cellTexts[type][cid][slot];
		}

		String[] lines = new String[] { "", "", "", "" };
		StringBuffer[] sbs = new StringBuffer[4];
		for (int i = 0; i < 4; i++) sbs[i] = new StringBuffer();
		// The spacing widens with the screen: three spaces at 240 px or more, two at 176 px or
		// more, else one.
		String sep = GameUtils.screenWidth >= 240 ? "   " : (GameUtils.screenWidth >= 176 ? "  " : " ");

		// An empty slot returns four blank lines, and these are not cached.
		if (cardId == -1) {
			if (draw) drawTextLines(g, lines, rowGap, topY);
			return lines;
		}

		if (type == 0) {
			int[] base = getUnitStats(cardId, slot);
			sbs[0].append("LV:").append(slot + 1).append(sep).append("/").append(sep).append(cardNames[cardId]);
			sbs[1].append("AT:").append(base[0]).append(sep).append("CA:").append(base[1]).append(sep).append("HP:").append(base[2]);
			sbs[2].append(skillLabels[readStat(cardId, typeIndex)]);
			sbs[3].append(skillLabels[5 + readStat(cardId, kindIndex)]).append(GameUtils.getTextSlice(82, 1)[0]);
			for (int i = 0; i < 4; i++) lines[i] = sbs[i].toString().trim();
			cellTexts[type][cardId][slot] = lines;
		} else {
			// Column 19 picks how the effect line reads. Skill 3 shows hp and half of hp, 4 shows
			// at as a turn count, and 7 and 8 show at as a percentage.
			int skill = readGrowth(cid, 19);
			readGrowth(cid, 22);
			int[] base = getMonsterStats(cid, slot);
			sbs[1].append("LV:").append(slot + 1).append(sep).append("/").append(sep).append(monsterNames[cid]);
			String effectText = "";
			int at = base[0];
			int ca = base[1];
			int hp = base[2];
			switch (skill) {
				case 3:
					effectText = GameUtils.getTextSlice(86, 1)[0] + hp + GameUtils.getTextSlice(87, 1)[0] + (hp / 2) + ")";
					break;
				case 4:
					effectText = at + "回合";
					break;
				case 7:
				case 8:
					effectText = GameUtils.getTextSlice(88, 1)[0] + at + "%";
					break;
				default:
					// Records 44–46 show their nonzero stats as percentages, and others show them
					// as plain numbers.
					if (cid == 44 || cid == 45 || cid == 46) {
						if (at != 0) effectText += "AT:" + at + "% ";
						if (ca != 0) effectText += "CA:" + ca + "% ";
						if (hp != 0) effectText += "HP:" + hp + "%";
					} else {
						if (at != 0) effectText += "AT:" + at;
						if (ca != 0) effectText += " CA:" + ca;
						if (hp != 0) effectText += " HP:" + hp;
					}
			}
			sbs[2].append(effectText);
			for (int i = 0; i < 4; i++) lines[i] = sbs[i].toString().trim();
			cellTexts[type][cid][slot] = lines;
		}

		if (draw) drawTextLines(g, lines, rowGap, topY);

		return lines;
	}

	/**
	 * Lines sit at topY + 12 + i * rowGap, with a divider sprite halfway between neighbours. With
	 * rowGap 20, text is at +12, +32, +52 and +72, and dividers are at +22, +42 and +62.
	 */
	private static void drawTextLines(Graphics g, String[] lines, int rowGap, int topY) {
		for (int i = 0; i < 4; i++) {
			GameUtils.drawAnchoredString(g, lines[i], GameUtils.screenWidth / 2, topY + 12 + i * rowGap, Graphics.HCENTER | Graphics.VCENTER);
			if (i < 3) {
				GameUtils.drawSprite(g, 1, 42, GameUtils.screenWidth / 2, topY + 12 + (i * rowGap + (i + 1) * rowGap) / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Each stat is its base column plus the shared growth column times level. For example, base AT
	 * 10, growth 2 and level 3 give 16.
	 */
	public final int[] getUnitStats(int cardId, int level) {
		int[] stats = new int[3];
		stats[0] = readStat(cardId, statBase);
		stats[1] = readStat(cardId, statBase + 1);
		stats[2] = readStat(cardId, statBase + 2);
		stats[0] += readStat(cardId, levelField) * level;
		stats[1] += readStat(cardId, levelField) * level;
		stats[2] += readStat(cardId, levelField) * level;
		return stats;
	}

	/**
	 * Base values come from columns 13–15 and per-level growth from 16–18, and a negative id
	 * yields zeros.
	 */
	public final int[] getMonsterStats(int cardId, int level) {
		if (cardId < 0) return new int[] { 0, 0, 0 };
		int at = readGrowth(cardId, 13);
		int ca = readGrowth(cardId, 14);
		int hp = readGrowth(cardId, 15);
		at += readGrowth(cardId, 16) * level;
		ca += readGrowth(cardId, 17) * level;
		hp += readGrowth(cardId, 18) * level;
		return new int[] { at, ca, hp };
	}

	/**
	 * Ids 100–199 share the records of ids 0–99. For example, card 105, column 3 reads bytes 74–75
	 * of record 5. A blank field makes parseInt throw.
	 */
	public final int readStat(int cardId, int statIndex) {
		int base = cardId >= 100 ? cardId - 100 : cardId;
		int start = base * 14 + statOffsets[statIndex];
		byte[] buf = new byte[statOffsets[statIndex + 1] - statOffsets[statIndex]];
		System.arraycopy(statTable, start, buf, 0, buf.length);
		return Integer.parseInt(new String(buf).trim());
	}

	/**
	 * Records are 35 bytes long, and id 512 column 19 reads the single byte at 12 * 35 + 29 = 449.
	 * Only columns 0–22 have an end offset.
	 */
	public final int readGrowth(int cardId, int statIndex) {
		int base = cardId >= 500 ? cardId - 500 : cardId;
		int start = base * 35 + columnOffsets[statIndex];
		byte[] buf = new byte[columnOffsets[statIndex + 1] - columnOffsets[statIndex]];
		System.arraycopy(growthTable, start, buf, 0, buf.length);
		return Integer.parseInt(new String(buf).trim());
	}

	/**
	 * Draws getColumns() slots centred on the screen, starting at deck entry selection[1], and
	 * fills slots past the deck with the empty frame. It also records the row's touch rectangle in
	 * popupRects.
	 */
	public final void drawCardRow(Graphics g, int[][] deck, int[] selection, int rowY) {
		int columns = getColumns();
		int leftEdge = 0;

		for (int i = 0; i < columns; i++) {
			// For screen 240, card 40 and 5 columns, the margin is (240 - 205) / 2 = 17, so the
			// centres fall at 37, 78, 119 and so on.
			int centerX = (GameUtils.screenWidth - (cardWidth + 1) * columns) / 2 + cardWidth / 2 + i * (cardWidth + 1);
			if (i >= deck.length) {
				drawCardAligned(g, 200, 0, centerX, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else {
				int idx = selection[1] + i;
				int cardId = deck[idx][1];
				int recordType = deck[idx][0];
				// Type-1 entries are shifted into the 500 range unless their id is negative.
				int offset = (recordType == 1 && cardId >= 0) ? 500 : 0;
				drawCardAligned(g, cardId + offset, deck[idx][2], centerX, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
			}
			// The scroll arrows sit halfway between the screen edge and the row's outer edge, and
			// they appear only when the deck is longer than the row.
			if (i == 0) leftEdge = (centerX - cardWidth / 2) / 2;
		}

		if (deck.length > columns) {
			GameUtils.drawSprite(g, 1, 211, leftEdge, rowY, Graphics.HCENTER | Graphics.VCENTER);
			GameUtils.drawSprite(g, 1, 212, GameUtils.screenWidth - leftEdge, rowY, Graphics.HCENTER | Graphics.VCENTER);
		}

		GameUtils.setHitRect(GameUtils.popupRects, 0, (cardWidth + 1) * columns, cardHeight, (GameUtils.screenWidth - (cardWidth + 1) * columns) / 2, rowY - cardHeight / 2, 0);
		GameUtils.setHitRect(GameUtils.popupRects, 1, 1, 324, GameUtils.screenWidth - 2, GameUtils.screenHeight - 2, 40);
	}

	/**
	 * Moves the cursor selection[0] with wraparound and keeps it inside the visible window that
	 * starts at selection[1]. Other keys do nothing.
	 */
	public final void moveCursor(int key, int[][] deck, int[] selection) {
		int columns = getColumns();
		int invalid = -1;
		int count = deck.length;

		// Keys 52 and 142 step back, 54 and 145 step forward; entries marked -1 are skipped
		switch (key) {
			case 52:
			case 54:
			case 142:
			case 145:
				// At most count + 1 steps are taken, so a deck whose every entry is marked -1
				// still ends the loop.
				for (int loop = 0; loop < deck.length + 1; loop++) {
					int delta = (key == 142 || key == 52) ? -1 : 1;
					selection[0] = GameUtils.wrapIndex(selection[0], delta, count);
					if (key == 142 || key == 52) {
						// Wrapping back to the last entry shows the last page, so count 8 with 5
						// columns sets the window start to 3.
						if (selection[0] == count - 1) {
							selection[1] = Math.max(0, count - columns);
						} else if (selection[0] > 0 && selection[0] == selection[1]) {
							selection[1]--;
						}
					} else {
						if (selection[0] == 0) {
							selection[1] = 0;
						} else if (selection[0] < count - 1 && selection[0] == selection[1] + (columns - 1)) {
							selection[1]++;
						}
					}
					if (deck[selection[0]][0] != invalid) break;
				}
				break;
		}
	}
}
