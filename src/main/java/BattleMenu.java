import java.util.Date;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu
{
	private static final int STATE_GAME_MAIN = 2000;
	private static final int STATE_LOGIC_ADVANCE = 3000;
	private static final int STATE_LOGIC_MOVE = 4000;
	private static final int STATE_LOGIC_TURN_END = 5000;
	private static final int STATE_TURN_MAIN = 10000;

	private int[] cardCounts2;
	
	private boolean needsRedraw = false;

	private GameCanvas game;
	public CardTable rules;
	private GameState[] slots;

	private int mode;
	private int[] counters = new int[5];
	private int cursor;
	private int[][] cardCounts = new int[2][5];

	private static int counter = 0;

	private int step;

	private byte[] buffer;

	private int choice;
	
	private String[] labels;
	
	// marks the dialogue lines that have already been shown
	private boolean[] enabled;	

	private Date startTime;
	private int count;
	private boolean[] flags = new boolean[5];

	private boolean[][] blocked = new boolean[2][5];
	public int[] state = { 0, 0, 0, 0, 0, 0 };

	/**
	 * Only resets the rules. The slots are built later, when paint reaches state 100.
	 */
	public BattleMenu(GameCanvas gameCanvas, CardTable round, String level)
	{
		this.game = gameCanvas;
		this.rules = round;
		this.rules.reset();
	}

	private static int[][] createTable(int type)
	{
		int[][] ret = null;
		// Both sides use the same vertical positions. Three slots sit in a column at 17% of the
		// width and two at 42%, with side 1 mirrored from the right edge.
		int centerY = GameUtil.screenHeight / 2 + GameUtil.halfScaledHeight(25);
		if(type == 0)
		{
			ret = new int[][]{
					{GameUtil.percentWidth(17), centerY - GameUtil.percentHeight(36)},
					{GameUtil.percentWidth(17), centerY},
					{GameUtil.percentWidth(17), centerY + GameUtil.percentHeight(36)},
					{GameUtil.percentWidth(42), centerY - GameUtil.percentHeight(18)},
					{GameUtil.percentWidth(42), centerY + GameUtil.percentHeight(18)}
			};
		}
		else
		{
			ret = new int[][]{
					{GameUtil.screenWidth - GameUtil.percentWidth(17), centerY - GameUtil.percentHeight(36)},
					{GameUtil.screenWidth - GameUtil.percentWidth(17), centerY},
					{GameUtil.screenWidth - GameUtil.percentWidth(17), centerY + GameUtil.percentHeight(36)},
					{GameUtil.screenWidth - GameUtil.percentWidth(42), centerY - GameUtil.percentHeight(18)},
					{GameUtil.screenWidth - GameUtil.percentWidth(42), centerY + GameUtil.percentHeight(18)}
			};
		}
		return ret;
	}

	private int[] getRowBounds(int groupId)
	{
		int[] bounds = GameUtil.createFilledIntArray(2);
		int firstIndex = -1;
		// Makes up to 100 random picks for two distinct entries whose id is not negative and whose
		// flag row holds 0. If fewer than two qualify, the unfilled bounds keep their starting
		// value. A bounds[0] of -1 is read as nothing picked yet.
		for(int attempts = 0; attempts < 100; attempts++)
		{
			int idx = GameUtil.randomInt(GameUtil.random, slots[groupId].tables[0][0].length);
			if(slots[groupId].tables[0][0][idx] >= 0 && slots[groupId].tables[0][1][idx] == 0)
			{
				if(bounds[0] == -1)
				{
					bounds[0] = slots[groupId].tables[0][0][idx];
					firstIndex = idx;
				}
				else if(idx != firstIndex)
				{
					bounds[1] = slots[groupId].tables[0][0][idx];
					break;
				}
			}
		}
		return bounds;
	}
	

	private void drawCells(Graphics g, int side, int bank, int card)
	{
		// With cursor 2, side 1's first main entry is forced to the card with flag 0, so the
		// search below always finds a match.
		if(this.rules.cursor == 2 && side == 1)
		{
			this.slots[side].tables[0][0][0] = card;
			this.slots[side].tables[0][1][0] = 0;
		}
		int idx = -1;
		int[][] grid = this.slots[side].tables[0];
		for(int i = 0; i < grid[0].length; i++)
		{
			// Keeps the last matching index. idx stays -1 when nothing matches, and -1 is passed
			// on to animateMove.
			if(grid[0][i] != card || grid[1][i] != 0)
			{
				continue;
			}
			idx = i;
		}
		animateMove(g, side, idx, bank, -1);
	}


	private static void drawCornerIcons(Graphics g, boolean topLeft, boolean topRight, boolean bottomRight)
	{
		if(topLeft)
		{
			GameUtil.setHitRect(GameUtil.itemRects, 12, 1, 322, 0, 0, 20);
		}
		if(topRight)
		{
			GameUtil.setHitRect(GameUtil.itemRects, 11, 1, 323, GameUtil.screenWidth - 62, 0, 20);
		}
		if(bottomRight)
		{
			GameUtil.setHitRect(GameUtil.itemRects, 13, 1, 324, GameUtil.screenWidth - 45, GameUtil.screenHeight - 20, 20);
		}
		
	}




	private void refresh(boolean flag)
	{
		this.needsRedraw = flag;
		if(flag)
		{
			// A fresh array marks every dialogue line as not yet shown.
			this.enabled = new boolean[100];
		}
	}

	private void drawCachedLabel(Graphics g, int idx, int method)
	{
		// Each line is shown at most once until refresh(true) clears the flags. idx must stay
		// below 100.
		if(this.needsRedraw && !this.enabled[idx])
		{
			switch(method)
			{
				case 0:
					this.renderFrame(g, false);
					break;
				case 1:
					this.animateCardTarget(g, this.slots[0].cards, this.slots[0].cursor, -1);
					break;
				case 2:
					this.game.drawFrontBuffer();
					break;
			}
			if(this.labels == null)
			{
				this.labels = CardGameStrings.tutorialDialogue;
			}
			// Lines 35 to 40 also draw the top-left corner icon.
			if(idx > 34 && idx < 41)
			{
				drawCornerIcons(g, true, false, false);
			}
			GameUtil.drawDialogLine(g, this.labels[idx], false, true);
			this.enabled[idx] = true;
		}
	}

	private void animateCards(Graphics g, int[] cards, int n, int steps)
	{
		int f = cards != null ? cards[0] : 0;
		for(int i = 0; i < steps; i++)
		{
			// A positive n is passed only on even steps and 0 on odd steps, so the target blinks.
			// A negative n is passed on every step.
			int n1 = n > 0 && i % 2 == 0 ? n : 0;
			if(n < 0)
			{
				n1 = n;
			}
			int[] array = cards == null ? this.slots[0].cursor : cards;
			if(cards != null)
			{
				// cards[0] cycles through f..f+3 and is left changed in the caller's array after
				// the loop. Each step waits 300 ms.
				array[0] = f + i % 4;
			}
			this.animateCardTarget(g, this.slots[0].cards, array, n1);
			this.game.flushBackBuffer();
			GameCanvas.sleepMillis(300);
		}
	}

	public final void paint(Graphics g)
	{
		switch(this.state[0])
		{
		default: 
			break;
		case 0:
			// Reset on every entry to state 0. Later states read these three values for random
			// odds, deck choice, chat and the number shown.
			this.cardCounts2 = new int[]{0, 0, 0};
			if(this.rules.cursor == 0 && GameUtil.isCurrentStageOpen())
			{
				this.cardCounts2[0] = GameUtil.stageScores[5];
				this.cardCounts2[1] = GameUtil.stageScores[6];
				this.cardCounts2[2] = GameUtil.stageScores[7];
			}
			if(this.cardCounts2[2] == 0 && this.rules.cursor == 0 && GameUtil.getStageProgress(GameUtil.level) == 0)
			{
				GameUtil.drawStoryPages(g, GameUtil.level, 1);
			}
			this.setState(100, 0, 0, 0, 0, 0);
			return;
		case 100: 
			this.needsRedraw = false;
			this.step = 0;
			this.game.sceneRenderer.currentImage = null;
			this.count = 0;
			this.slots = new GameState[2];
			this.slots[0] = new GameState(this);
			this.slots[1] = new GameState(this);
			for(int side = 0; side < 2; side++)
			{
				this.slots[side].units = GameUtil.createGrid(5, 14);
				this.slots[side].scores = GameUtil.createFilledIntArray(2);
			}
			this.slots[0].lastMove[0] = 0;
			this.slots[0].lastMove[1] = GameUtil.screenWidth / 2;
			this.slots[1].lastMove[0] = GameUtil.screenWidth / 2;
			this.slots[1].lastMove[1] = GameUtil.screenWidth / 2;
			this.slots[0].slots = createTable(0);
			this.slots[1].slots = createTable(1);
			this.clearColumn(0);
			this.clearColumn(1);
			this.setState(110, 0, 0, 0, 0, 0);
			// falls through to build the card tables
		case 110: 
			for(int side = 0; side < 2; side++)
			{
				// Each side has a main table of two rows of 24 and a side table of two rows of 12.
				// Row 0 holds ids and row 1 a flag.
				this.slots[side].tables = new int[2][2][];
				this.slots[side].tables[0] = GameUtil.createGrid(2, 24);
				this.slots[side].tables[1] = GameUtil.createGrid(2, 12);
				int[][] mainTable = this.slots[side].tables[0];
				int[][] sideTable = this.slots[side].tables[1];
				int[][] source;
				if(side == 0)
				{
					// copy of the player's own deck
					int[][][] deck = this.rules.decks[0];
					int[][] copy = new int[4][];
					copy[0] = GameUtil.createFilledIntArray(24);
					copy[1] = GameUtil.createFilledIntArray(24);
					copy[2] = GameUtil.createFilledIntArray(12);
					copy[3] = GameUtil.createFilledIntArray(12);
					System.arraycopy(deck[0][0], 0, copy[0], 0, copy[0].length);
					System.arraycopy(deck[0][1], 0, copy[1], 0, copy[1].length);
					System.arraycopy(deck[1][0], 0, copy[2], 0, copy[2].length);
					System.arraycopy(deck[1][1], 0, copy[3], 0, copy[3].length);
					source = copy;
				}
				else
				{
					// opponent deck: loaded from data in mode 0, random in mode 1
					int level = (GameUtil.level > 0 ? GameUtil.levelOffsets[GameUtil.level - 1] : 0) + GameUtil.getBonusLevel();
					// Opponent deck ids stop at 29. A summed level of 31 still loads deck 29.
					int deckId = level >= 30 ? 29 : level;
					int[][] copy = new int[4][];
					copy[0] = GameUtil.createFilledIntArray(24);
					copy[1] = GameUtil.createFilledIntArray(24);
					copy[2] = GameUtil.createFilledIntArray(12);
					copy[3] = GameUtil.createFilledIntArray(12);
					if(this.rules.cursor == 0)
					{
						int[][] loaded = this.game.resources.loadTables("/data/com/cd" + deckId, 4);
						// Loaded rows longer than 24 or 12 throw on copy. Shorter rows leave the
						// rest at the fill value.
						System.arraycopy(loaded[0], 0, copy[0], 0, loaded[0].length);
						System.arraycopy(loaded[1], 0, copy[1], 0, loaded[1].length);
						System.arraycopy(loaded[2], 0, copy[2], 0, loaded[2].length);
						System.arraycopy(loaded[3], 0, copy[3], 0, loaded[3].length);
						// When both conditions hold, the opponent gets the player's own deck in
						// place of the loaded one.
						if(GameUtil.stageScores[0] == 29 && this.cardCounts2[1] == 1)
						{
							int[][][] deck = this.rules.decks[0];
							System.arraycopy(deck[0][0], 0, copy[0], 0, loaded[0].length);
							System.arraycopy(deck[0][1], 0, copy[1], 0, loaded[1].length);
							System.arraycopy(deck[1][0], 0, copy[2], 0, loaded[2].length);
							System.arraycopy(deck[1][1], 0, copy[3], 0, loaded[3].length);
						}
					}
					else if(this.rules.cursor == 1)
					{
						for(int i = 0; i < 24; i++)
						{
							copy[0][i] = GameUtil.randomInt(GameUtil.random, 90);
							// The roll range grows by 5 per cardCounts2[2] and is capped at 100.
							// At 0 the range is 70, so every flag is 0. At 4 it is 90, so 20 of 90
							// rolls give 1. Flag 2 needs a range above 90, which takes
							// cardCounts2[2] of 5 or more.
							int max = Math.min(70 + this.cardCounts2[2] * 5, 100);
							int roll = GameUtil.randomInt(GameUtil.random, max);
							if(roll < 70)
							{
								copy[1][i] = 0;
							}
							else if(roll < 90)
							{
								copy[1][i] = 1;
							}
							else
							{
								copy[1][i] = 2;
							}
						}
						for(int i = 0; i < 12; i++)
						{
							copy[2][i] = GameUtil.randomInt(GameUtil.random, 60);
							copy[3][i] = 2;
						}
					}
					source = copy;
				}
				// The grids point at fresh copies, so changes to tables never reach rules.decks.
				mainTable[0] = source[0];
				mainTable[1] = source[1];
				sideTable[0] = source[2];
				sideTable[1] = source[3];
			}
			this.buffer = new byte[]{-1, -1, -1, -1};
			int[] leftBounds = this.getRowBounds(0);
			// Narrowed to byte, so ids outside -128..127 wrap. Unset entries stay -1.
			this.buffer[0] = (byte) leftBounds[0];
			this.buffer[1] = (byte) leftBounds[1];
			int[] rightBounds = this.getRowBounds(1);
			this.buffer[2] = (byte) rightBounds[0];
			this.buffer[3] = (byte) rightBounds[1];
			// Cursor 2 goes to state 150 and skips the intro and chat states.
			this.setState(this.rules.cursor == 2 ? 150 : 190, 0, 0, 0, 0, 0);
			return;
		case 150: 
			this.game.drawFrontBuffer();
			switch(this.state[1])
			{
			default: 
				return;
			case 0: 
				this.setState(-1, 100, 0, 0, 0, 0);
				return;
			case 100: 
				GameUtil.drawMessageBox(g, GameUtil.getTextSlice(45, 1), 0, true);
				return;
			}
		case 190: 
			GameUtil.showIntro();
			this.drawBackground(this.game.frontGraphics);
			GameUtil.hideIntro();
			this.setState(200, 0, 0, 0, 0, 0);
		// Case 190 has no return and runs on into the state 200 drawing in the same paint.
		case 200: 
			this.game.drawFrontBuffer();
			if(this.rules.cursor == 0 && this.cardCounts2[2] == 0)
			{
				int stageIdx = GameUtil.isCurrentStageOpen() ? 0 : GameUtil.level;
				String chatLabel = GameUtil.getStageText();
				GameUtil.drawChatSection(g, "chat_" + chatLabel, stageIdx, true) ;
				this.setState(500, 0, 0, 0, 0, 0);
				return;
			}
			this.setState(900, 0, 0, 0, 0, 0);
			return;
		case 500: 
			switch(this.state[1])
			{
			default: 
				return;
			case 0: 
				if(GameUtil.stageScores[0] != 0 || this.rules.cursor != 0 || this.cardCounts2[2] != 0)
				{
					this.setState(900, 0, 0, 0, 0, 0);
					return;
				}
				this.setState(-1, 100, 0, 0, 0, 0);
				return;
			case 100: 
				this.game.drawFrontBuffer();
				String[] infoItems = GameUtil.getTextSlice(71, 5);
				GameUtil.drawMessageBox(g, infoItems, 0, false);
				GameUtil.drawCursor(g, 1, GameUtil.screenWidth / 2 - 40 - 10 + GameUtil.selection * 75, GameUtil.getLineY(infoItems, 4), 217);
				int topMargin = GameUtil.halfScaledHeight(infoItems.length * 15) + 10;
				GameUtil.setHitRect(GameUtil.toggleRects, 0, GameUtil.screenWidth / 4, topMargin / (infoItems.length + 1), GameUtil.screenWidth / 4, GameUtil.getLineY(infoItems, infoItems.length - 1) - topMargin / (infoItems.length + 1) / 2, 0);
				GameUtil.setHitRect(GameUtil.toggleRects, 1, GameUtil.screenWidth / 2, topMargin / (infoItems.length + 1), GameUtil.screenWidth / 4, GameUtil.getLineY(infoItems, infoItems.length - 1) - topMargin / (infoItems.length + 1) / 2, 0);
				this.game.flushBackBuffer();
				return;
			}
		case 900: 
			if(this.rules.cursor == 0 || this.rules.cursor == 1)
			{
				this.game.drawFrontBuffer();
				GameUtil.drawSprite(g, 1, 7, GameUtil.screenWidth / 2 - GameUtil.halfScaledWidth(20), GameUtil.screenHeight / 2, 17);
				// Shows cardCounts2[2] plus one, so 0 displays as 1.
				GameUtil.drawNumber(g, 301, GameUtil.screenWidth / 2 + 20, GameUtil.screenHeight / 2, 17, this.cardCounts2[2] + 1);
				GameUtil.clearImageCache(1, 7);
				this.game.flushBackBuffer();
				GameCanvas.sleepMillis(1000);
			}
			this.game.drawFrontBuffer();
			this.drawCells(g, 0, 3, this.buffer[0]);
			this.drawCells(g, 0, 4, this.buffer[1]);
			if(this.rules.cursor != 2)
			{
				this.drawCells(g, 1, 3, this.buffer[2]);
				this.drawCells(g, 1, 4, this.buffer[3]);
				this.setState(1000, 0, 0, 0, 0, 0);
				return;
			}
			this.setState(910, 0, 0, 0, 0, 0);
		// With cursor 2, case 900 runs on into 910, which only returns.
		case 910: 
			return;
		case 920: 
			return;
		case 1000: 
			if(this.needsRedraw && !this.enabled[0])
			{
				for(int i = 0; i <= 2; i++)
				{
					drawCachedLabel(g, i, 0);
				}
				this.renderFrame(g, false);
			}
			this.setState(2000, 0, 0, 0, 0, 0);
			return;
		case 2000: 
			this.renderFrame(g, true);

			if(mode == 0)
			{
				this.setState(STATE_LOGIC_ADVANCE, 0, 0, 0, 0, 0);
			}
			else
			{
				this.setState(STATE_LOGIC_MOVE, 0, 0, 0, 0, 0);
			}
			this.recalcSlots(this.mode, -1);
			this.slots[this.mode].turn = 0;
			this.slots[this.mode].phase = 0;
			final long currentTimeMillisInLong = new Date().getTime();
			this.startTime = new Date(currentTimeMillisInLong);
			// If findFreeSlot finds a slot right away, play jumps straight to state 5000.
			if(findFreeSlot() >= 0)
			{
				this.setState(STATE_LOGIC_TURN_END, 0, 0, 0, 0, 0);
			}
			return;
		case STATE_LOGIC_ADVANCE:
			if(GameUtil.score > 10)
			{
				drawColumn(g, 0);
			}
			else if(this.state[1] == STATE_TURN_MAIN)
			{
				if(rules.cursor == 2)
				{
					GameUtil.drawMessageBox(g, new String[] {"双重模式","不能","打开菜单"}, 0, true);
					this.setState(-1, 2010, -1, -1, -1, -1);
				}
				else if(!GameUtil.updateScreen(g))
				{
					this.setState(-1, 2010, -1, -1, -1, -1);
				}
			}
			else
			{
				if(this.state[1] < STATE_GAME_MAIN)
				{
					this.drawOverlay(g);
				}
				else if(this.state[1] < STATE_LOGIC_MOVE)
				{
					this.drawHeader(g);
				}
				
				if(rules.cursor == 2)
				{
					// Milliseconds left of a 60000 ms turn counted from startTime, which is set
					// only in state 2000. With 30000 ms left on a 240-pixel screen the bar is 120
					// wide. Below a quarter width in mode 0 it skips every third frame, so it
					// blinks.
					int count = (int) (60000L - (new Date().getTime() - startTime.getTime()));
					g.setColor(0);
					g.fillRect(0, GameUtil.screenHeight - 5, GameUtil.screenWidth, 5);
					
					int width = GameUtil.screenWidth * count / 60000;
					if(this.mode == 1  || width > GameUtil.screenWidth / 4 || GameUtil.frameCount % 3 != 0)
					{
						g.setColor(0xFF0000);
						g.fillRect(0, GameUtil.screenHeight - 4, width, 3);
						g.setColor(0xFF9200);
						g.drawLine(0, GameUtil.screenHeight - 3, width - 1, GameUtil.screenHeight - 3);
					}
					// Once time runs out in mode 0, beginTurn is called with no card.
					if(count < 0 && mode == 0)
					{
						beginTurn(null, mode);
					}
				}
				this.game.flushBackBuffer();
			}
			if(rules.cursor == 2)
			{
				return;
			}
			break;
		case 4000: 
			if(this.rules.cursor < 2)
			{
				drawColumn(g, 1);
			}
			else
			{
				switch(this.state[1])
				{
				default: 
					return;
				case 0: 
					this.setState(-1, 10, 0, 0, 0, 0);
					return;
				case 10: 
					return;
				case 100: 
					this.renderFrame(g, true);
					if(this.findFreeSlot() >= 0)
					{
						this.setState(5000, 0, 0, 0, 0, 0);
					}
					return;
				}
			}
			return;
		case 5000: 
			this.runStateMachine(g);
			break;
	}
		
	}

}
