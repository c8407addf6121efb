/*
 * Runs one card battle between side 0, dealt from the player's deck, and side 1, dealt from data
 * or at random, as a state machine that paint, handleKey and handlePointer advance. state[0] holds
 * the phase (setup, side 0's turn at 3000, side 1's turn at 4000, results at 5000) and state[1] to
 * state[5] hold its sub-steps, all changed through setState. Each side's GameState keeps its hand
 * tables, dealt cards and five board slots, and the methods edit these in place. Input drives side
 * 0 through drawOverlay and drawHeader, and drawColumn plays a side automatically. After each hit,
 * findFreeSlot decides whether runStateMachine scores the battle.
 */
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation methods draw a frame, call flushBackBuffer and sleep in a loop. A call such as
 * drawMarker or animateMove therefore returns only after its whole animation and the state changes
 * that follow it.
 */
public final class BattleMenu
{
	/**
	 * These values serve both state[0] and state[1]. As phases, 3000, 4000 and 5000 are side 0's
	 * turn, side 1's turn and the result screens. As bounds on state[1] in phase 3000, values
	 * below 2000 go to drawOverlay, 2000 up to 3999 go to drawHeader, and 10000 hands input to
	 * GameUtils.
	 */
	private static final int STATE_GAME_MAIN = 2000;
	private static final int STATE_LOGIC_ADVANCE = 3000;
	private static final int STATE_LOGIC_MOVE = 4000;
	private static final int STATE_LOGIC_TURN_END = 5000;
	private static final int STATE_TURN_MAIN = 10000;

	/**
	 * Battle results carried across a stage: [0] counts wins of side 0, [1] wins of side 1 and [2]
	 * battles fought, and runStateMachine raises each of them. paint reloads them from
	 * stageScores[5..7] in state 0 for an open stage in mode 0, and setParams writes them back.
	 */
	private int[] winCounts;
	
	/**
	 * When true, drawCachedLabel shows lines of CardGameStrings.tutorialDialogue, each one time,
	 * and several key and pointer paths do nothing until a given line index is marked in enabled.
	 * paint state 100 clears it for every new battle, and refresh sets it from the player's answer
	 * in state 500.
	 */
	private boolean needsRedraw = false;

	private GameCanvas game;
	/**
	 * rules.cursor selects the battle kind throughout. 0 uses a data deck for side 1 and the stage
	 * records, 1 uses a random deck and the rank record, and 2 uses the 60-second turn bar and the
	 * 150, 910 and 4000 wait states.
	 */
	public CardTable rules;
	/**
	 * The two sides, index 0 and 1. paint state 100 replaces both GameState objects for every
	 * battle, so nothing stored in them outlives one battle.
	 */
	private GameState[] slots;

	/**
	 * Side whose turn it is, 0 or 1. beginTurn flips it, paint state 2000 uses it to pick phase
	 * 3000 or 4000, and drawModeBanner shows a banner while it is 1.
	 */
	private int mode;
	/**
	 * Set in drawOverlay state 1400 for the magic card being played: [0] target side, [1] the
	 * card's column-22 value, [2] its range mode (0 one slot, 1 a row, 2 all five), [3] card id
	 * and [4] card level.
	 */
	private int[] counters = new int[5];
	/**
	 * Label mode of drawUnits. 1 draws three stat numbers over each unit, 2 draws a level text,
	 * and other values draw none. Any value above 0 also makes unrevealed side-1 units show a
	 * masked label.
	 */
	private int cursor;
	/**
	 * Per side, the five slot indices ordered by screen y from top to bottom, built by
	 * clearColumn. drawUnits draws in this order, so units lower on screen are drawn over higher
	 * ones. Any change to a slot's position must be followed by clearColumn.
	 */
	private int[][] cardCounts = new int[2][5];

	/**
	 * Column of the hand row under the marker, as last computed by paintBoard, shared by all
	 * instances. handlePointer plays a card when the tapped column equals it.
	 */
	private static int counter = 0;

	private int step;

	/**
	 * Card ids for the four opening placements made in paint state 900: [0] and [1] for side 0,
	 * [2] and [3] for side 1. They come from getRowBounds and are narrowed to byte, so -1 stays
	 * -1.
	 */
	private byte[] buffer;

	/**
	 * Highlighted entry, 0 to 2, of the action dialog shown in state 2101. Entry 0 leads to 2200,
	 * 1 to 2300 and 2 to 2400.
	 */
	private int choice;
	
	/**
	 * Dialogue lines drawn by drawCachedLabel, filled from CardGameStrings.tutorialDialogue on
	 * first use.
	 */
	private String[] labels;
	
	// marks the dialogue lines that have already been shown
	private boolean[] enabled;	

	/**
	 * Start of the current turn. In rules.cursor 2, phase 3000 measures 60 000 ms from it for the
	 * time bar.
	 */
	private Date startTime;
	/**
	 * Damage dealt by side 0 in drawMarker, counting both its own hits and its counter-hits.
	 * drawAnimation turns half of it into the reward, and paint state 100 resets it for each
	 * battle.
	 */
	private int damageDealt;
	/**
	 * Per own slot, whether the magic card chosen in state 1400 may be used on it, taken from
	 * computeMovable. State 1450 refuses a target whose entry is false.
	 */
	private boolean[] flags = new boolean[5];

	/**
	 * Per side and slot, true when the slot may be picked in the current step. updateSelectable
	 * rebuilds it, moveSelection and the pointer handlers only land on true slots, and drawMarkers
	 * marks those slots.
	 */
	private boolean[][] blocked = new boolean[2][5];
	/**
	 * Six-entry state vector changed through setState. [0] is the phase and [1] the step within
	 * it. [2] often holds the active side or prompt row, and [5] the sub-step of the target
	 * choices.
	 */
	public int[] state = { 0, 0, 0, 0, 0, 0 };

	/**
	 * rules.reset() runs before anything else. paint's state 0 builds the rest of the battle on
	 * the first frame.
	 */
	public BattleMenu(GameCanvas gameCanvas, CardTable round, String level)
	{
		this.game = gameCanvas;
		this.rules = round;
		this.rules.reset();
	}

	/**
	 * Returns new home positions for the five slots of one side. Slots 0-2 form a column 17% of
	 * the width in from that side's edge, at -36%, 0 and +36% of the height around centerY. Slots
	 * 3-4 stand 42% in at ±18%, so they are nearer the middle. Type 0 is the left side and any
	 * other value the mirrored right side. The arrays are fresh on each call, so drawMarker and
	 * animateMove can use them as the rest positions a moved unit returns to.
	 */
	private static int[][] createTable(int type)
	{
		int[][] ret = null;
		// Vertical centre of the board, set below the screen middle by halfScaledHeight(25).
		int centerY = GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(25);
		if(type == 0)
		{
			ret = new int[][]{
					{GameUtils.percentWidth(17), centerY - GameUtils.percentHeight(36)},
					{GameUtils.percentWidth(17), centerY},
					{GameUtils.percentWidth(17), centerY + GameUtils.percentHeight(36)},
					{GameUtils.percentWidth(42), centerY - GameUtils.percentHeight(18)},
					{GameUtils.percentWidth(42), centerY + GameUtils.percentHeight(18)}
			};
		}
		else
		{
			ret = new int[][]{
					{GameUtils.screenWidth - GameUtils.percentWidth(17), centerY - GameUtils.percentHeight(36)},
					{GameUtils.screenWidth - GameUtils.percentWidth(17), centerY},
					{GameUtils.screenWidth - GameUtils.percentWidth(17), centerY + GameUtils.percentHeight(36)},
					{GameUtils.screenWidth - GameUtils.percentWidth(42), centerY - GameUtils.percentHeight(18)},
					{GameUtils.screenWidth - GameUtils.percentWidth(42), centerY + GameUtils.percentHeight(18)}
			};
		}
		return ret;
	}

	/**
	 * Picks two random table-0 entries of a side that hold a card (id >= 0) with level 0, and
	 * returns their ids, with -1 marking a result not filled. It makes up to 100 random draws. The
	 * second pick must come from a different index, though it may hold the same id. With fewer
	 * than two such entries, one or both results stay -1.
	 */
	private int[] getRowBounds(int groupId)
	{
		int[] bounds = GameUtils.createFilledIntArray(2);
		int firstIndex = -1;
		for(int attempts = 0; attempts < 100; attempts++)
		{
			int idx = GameUtils.randomInt(GameUtils.random, slots[groupId].tables[0][0].length);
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
	

	/**
	 * Summons card onto board slot bank for side (state 900 uses slots 3 and 4). It finds the
	 * card's table-0 index and lets animateMove deal it through hand row cursor[0].
	 */
	private void drawCells(Graphics g, int side, int bank, int card)
	{
		// In rules.cursor 2, side 1's card is written into table entry 0 with level 0, so the
		// search below finds it there.
		if(this.rules.cursor == 2 && side == 1)
		{
			this.slots[side].tables[0][0][0] = card;
			this.slots[side].tables[0][1][0] = 0;
		}
		int idx = -1;
		int[][] grid = this.slots[side].tables[0];
		// Keeps the last index whose id is card and whose level is 0; with no match, idx stays -1.
		for(int i = 0; i < grid[0].length; i++)
		{
			if(grid[0][i] != card || grid[1][i] != 0)
			{
				continue;
			}
			idx = i;
		}
		// A target column of -1 means no second slot is cleared for this placement.
		animateMove(g, side, idx, bank, -1);
	}


	/**
	 * Registers the corner buttons in GameUtils.itemRects as hit entries 12 (sprite 322, top
	 * left), 11 (323, top right) and 13 (324, bottom right). The pointer handlers use 12 to cycle
	 * the label mode, 13 to cancel a choice and 11, in state 2010, to open the menu.
	 */
	private static void drawCornerIcons(Graphics g, boolean topLeft, boolean topRight, boolean bottomRight)
	{
		if(topLeft)
		{
			GameUtils.setHitRect(GameUtils.itemRects, 12, 1, 322, 0, 0, 20);
		}
		if(topRight)
		{
			GameUtils.setHitRect(GameUtils.itemRects, 11, 1, 323, GameUtils.screenWidth - 62, 0, 20);
		}
		if(bottomRight)
		{
			GameUtils.setHitRect(GameUtils.itemRects, 13, 1, 324, GameUtils.screenWidth - 45, GameUtils.screenHeight - 20, 20);
		}
		
	}




	/**
	 * Turning the dialogue on allocates a fresh 100-entry enabled array, so every line can show
	 * again. Turning it off keeps the old array.
	 */
	private void refresh(boolean flag)
	{
		this.needsRedraw = flag;
		if(flag)
		{
			this.enabled = new boolean[100];
		}
	}

	/**
	 * Shows dialogue line idx at most once while needsRedraw is on. method picks what is redrawn
	 * first: 0 both sides of the board, 1 side 0's hand, 2 the front buffer, and any other value
	 * nothing. The line then appears over the current picture.
	 */
	private void drawCachedLabel(Graphics g, int idx, int method)
	{
		if(this.needsRedraw && !this.enabled[idx])
		{
			switch(method)
			{
				case 0:
					this.drawBothSides(g, false);
					break;
				case 1:
					this.paintBoard(g, this.slots[0].cards, this.slots[0].cursor, -1);
					break;
				case 2:
					this.game.drawFrontBuffer();
					break;
			}
			if(this.labels == null)
			{
				this.labels = CardGameStrings.tutorialDialogue;
			}
			if(idx > 34 && idx < 41)
			{
				drawCornerIcons(g, true, false, false);
			}
			GameUtils.showChatLine(g, this.labels[idx], false, true);
			// Marking the line after showChatLine keeps it from showing again on the next frame.
			this.enabled[idx] = true;
		}
	}

	/**
	 * Plays a blocking hand animation of steps frames at 300 ms each. With cards null, the row is
	 * drawn at side 0's own cursor. Otherwise cards serves as the cursor, and its first entry
	 * steps through f, f+1, f+2, f+3 and back. n is passed to paintBoard as the filter: a positive
	 * n on even frames and 0 on odd frames, or a negative n on every frame.
	 */
	private void animateCards(Graphics g, int[] cards, int n, int steps)
	{
		int f = cards != null ? cards[0] : 0;
		for(int i = 0; i < steps; i++)
		{
			// For n of 2 and 6 steps, the filters are 2, 0, 2, 0, 2, 0. Filter 2 skips the card
			// row, so the row blinks.
			int n1 = n > 0 && i % 2 == 0 ? n : 0;
			if(n < 0)
			{
				n1 = n;
			}
			int[] array = cards == null ? this.slots[0].cursor : cards;
			if(cards != null)
			{
				// This writes into the caller's array, and each call site passes a new one.
				array[0] = f + i % 4;
			}
			this.paintBoard(g, this.slots[0].cards, array, n1);
			this.game.flushBackBuffer();
			GameCanvas.sleepMillis(300);
		}
	}

	/**
	 * Draws one frame and advances the battle by state[0]. Some cases fall through on purpose (100
	 * into 110, 190 into 200, 900 into 910), so a setup step and the next one run in the same
	 * frame.
	 */
	public final void paint(Graphics g)
	{
		switch(this.state[0])
		{
		default: 
			break;
		case 0:
			// winCounts starts at zero each time state 0 runs; only an open stage in mode 0
			// restores the saved counts.
			this.winCounts = new int[]{0, 0, 0};
			if(this.rules.cursor == 0 && GameUtils.isCurrentStageOpen())
			{
				this.winCounts[0] = GameUtils.stageScores[5];
				this.winCounts[1] = GameUtils.stageScores[6];
				this.winCounts[2] = GameUtils.stageScores[7];
			}
			// The stage story plays only for the first battle of a stage that has no progress yet.
			if(this.winCounts[2] == 0 && this.rules.cursor == 0 && GameUtils.getStageProgress(GameUtils.level) == 0)
			{
				GameUtils.showStory(g, GameUtils.level, 1);
			}
			this.setState(100, 0, 0, 0, 0, 0);
			return;
		case 100: 
			// Per-battle reset: the dialogue flag, the setup screen's picker and the damage sum
			// start fresh.
			this.needsRedraw = false;
			this.step = 0;
			this.game.setupScreen.picker = null;
			this.damageDealt = 0;
			this.slots = new GameState[2];
			this.slots[0] = new GameState(this);
			this.slots[1] = new GameState(this);
			for(int side = 0; side < 2; side++)
			{
				this.slots[side].units = GameUtils.createGrid(5, 14);
				this.slots[side].scores = GameUtils.createFilledIntArray(2);
			}
			// lastMove holds each side's clip strip as an x and a width: side 0 gets the left half
			// and side 1 the right half. drawBlock clips to it so one side can be redrawn alone.
			this.slots[0].lastMove[0] = 0;
			this.slots[0].lastMove[1] = GameUtils.screenWidth / 2;
			this.slots[1].lastMove[0] = GameUtils.screenWidth / 2;
			this.slots[1].lastMove[1] = GameUtils.screenWidth / 2;
			this.slots[0].positions = createTable(0);
			this.slots[1].positions = createTable(1);
			// Builds the top-to-bottom draw order from the new positions.
			this.clearColumn(0);
			this.clearColumn(1);
			this.setState(110, 0, 0, 0, 0, 0);
			// falls through to build the card tables
		case 110: 
			// tables[0] holds 24 main cards and tables[1] 12 side cards, each as a row of ids and
			// a row of levels.
			for(int side = 0; side < 2; side++)
			{
				this.slots[side].tables = new int[2][2][];
				this.slots[side].tables[0] = GameUtils.createGrid(2, 24);
				this.slots[side].tables[1] = GameUtils.createGrid(2, 12);
				int[][] mainTable = this.slots[side].tables[0];
				int[][] sideTable = this.slots[side].tables[1];
				int[][] source;
				if(side == 0)
				{
					// copy of the player's own deck
					int[][][] deck = this.rules.cardGrid[0];
					// Side 0 gets copies of the player's deck rows, so the battle can erase cards
					// without touching rules.cardGrid.
					int[][] copy = new int[4][];
					copy[0] = GameUtils.createFilledIntArray(24);
					copy[1] = GameUtils.createFilledIntArray(24);
					copy[2] = GameUtils.createFilledIntArray(12);
					copy[3] = GameUtils.createFilledIntArray(12);
					System.arraycopy(deck[0][0], 0, copy[0], 0, copy[0].length);
					System.arraycopy(deck[0][1], 0, copy[1], 0, copy[1].length);
					System.arraycopy(deck[1][0], 0, copy[2], 0, copy[2].length);
					System.arraycopy(deck[1][1], 0, copy[3], 0, copy[3].length);
					source = copy;
				}
				else
				{
					// opponent deck: loaded from data in mode 0, random in mode 1
					int level = (GameUtils.level > 0 ? GameUtils.levelThresholds[GameUtils.level - 1] : 0) + GameUtils.getLevelRemainder();
					int deckId = level >= 30 ? 29 : level;
					int[][] copy = new int[4][];
					copy[0] = GameUtils.createFilledIntArray(24);
					copy[1] = GameUtils.createFilledIntArray(24);
					copy[2] = GameUtils.createFilledIntArray(12);
					copy[3] = GameUtils.createFilledIntArray(12);
					if(this.rules.cursor == 0)
					{
						// Mode 0 reads deck file cd<deckId> as four int rows. If a row is shorter
						// than its copy, the trailing fill entries stay in place.
						int[][] loaded = this.game.resourceLoader.readIntTable("/data/com/cd" + deckId, 4);
						System.arraycopy(loaded[0], 0, copy[0], 0, loaded[0].length);
						System.arraycopy(loaded[1], 0, copy[1], 0, loaded[1].length);
						System.arraycopy(loaded[2], 0, copy[2], 0, loaded[2].length);
						System.arraycopy(loaded[3], 0, copy[3], 0, loaded[3].length);
						// With stageScores[0] at 29 and one loss already counted in winCounts[1],
						// side 1 plays with the player's own deck instead.
						if(GameUtils.stageScores[0] == 29 && this.winCounts[1] == 1)
						{
							int[][][] deck = this.rules.cardGrid[0];
							System.arraycopy(deck[0][0], 0, copy[0], 0, loaded[0].length);
							System.arraycopy(deck[0][1], 0, copy[1], 0, loaded[1].length);
							System.arraycopy(deck[1][0], 0, copy[2], 0, loaded[2].length);
							System.arraycopy(deck[1][1], 0, copy[3], 0, loaded[3].length);
						}
					}
					else if(this.rules.cursor == 1)
					{
						// Mode 1 builds 24 random main ids in 0..89 with levels rolled below, and
						// 12 side ids in 0..59, all at level 2.
						for(int i = 0; i < 24; i++)
						{
							copy[0][i] = GameUtils.randomInt(GameUtils.random, 90);
							// The roll range grows by 5 per winCounts[2] and is capped at 100.
							// At 0 the range is 70, so every flag is 0. At 4 it is 90, so 20 of 90
							// rolls give 1. Flag 2 needs a range above 90, which takes
							// winCounts[2] of 5 or more.
							int max = Math.min(70 + this.winCounts[2] * 5, 100);
							int roll = GameUtils.randomInt(GameUtils.random, max);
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
							copy[2][i] = GameUtils.randomInt(GameUtils.random, 60);
							copy[3][i] = 2;
						}
					}
					source = copy;
				}
				// The grids point at fresh copies, so changes to tables never reach rules.cardGrid.
				mainTable[0] = source[0];
				mainTable[1] = source[1];
				sideTable[0] = source[2];
				sideTable[1] = source[3];
			}
			// Opening ids are drawn only after both sides' tables exist, because getRowBounds
			// reads table 0 directly.
			this.buffer = new byte[]{-1, -1, -1, -1};
			int[] leftBounds = this.getRowBounds(0);
			this.buffer[0] = (byte) leftBounds[0];
			this.buffer[1] = (byte) leftBounds[1];
			int[] rightBounds = this.getRowBounds(1);
			this.buffer[2] = (byte) rightBounds[0];
			this.buffer[3] = (byte) rightBounds[1];
			// Mode 2 waits in state 150 before the board is drawn; the other modes draw the
			// background at 190.
			this.setState(this.rules.cursor == 2 ? 150 : 190, 0, 0, 0, 0, 0);
			return;
		// Mode-2 wait screen: step 0 moves to 100, which shows a message box every frame until
		// handleKey leaves through state 5000 step 10000.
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
				GameUtils.drawMessageBox(g, GameUtils.getTextSlice(45, 1), 0, true);
				return;
			}
		// The background is drawn once into the front buffer, and later frames copy it with
		// drawFrontBuffer. This case falls through into 200.
		case 190: 
			GameUtils.shakeIn();
			this.drawBackground(this.game.frontGraphics);
			GameUtils.shakeOut();
			this.setState(200, 0, 0, 0, 0, 0);
		case 200: 
			this.game.drawFrontBuffer();
			// Only the first battle of a mode-0 stage shows the stage chat, and only then can the
			// dialogue prompt in state 500 appear.
			if(this.rules.cursor == 0 && this.winCounts[2] == 0)
			{
				int stageIdx = GameUtils.isCurrentStageOpen() ? 0 : GameUtils.level;
				String chatLabel = GameUtils.getStageText();
				GameUtils.showChat(g, "chat_" + chatLabel, stageIdx, true) ;
				this.setState(500, 0, 0, 0, 0, 0);
				return;
			}
			this.setState(900, 0, 0, 0, 0, 0);
			return;
		// Step 0 skips the prompt unless this is stage 0, mode 0 and the first battle. Step 100
		// draws a two-choice box, and handleKey or handlePointer applies the answer through
		// refresh.
		case 500: 
			switch(this.state[1])
			{
			default: 
				return;
			case 0: 
				if(GameUtils.stageScores[0] != 0 || this.rules.cursor != 0 || this.winCounts[2] != 0)
				{
					this.setState(900, 0, 0, 0, 0, 0);
					return;
				}
				this.setState(-1, 100, 0, 0, 0, 0);
				return;
			case 100: 
				this.game.drawFrontBuffer();
				String[] infoItems = GameUtils.getTextSlice(71, 5);
				GameUtils.drawMessageBox(g, infoItems, 0, false);
				GameUtils.drawCursor(g, 1, GameUtils.screenWidth / 2 - 40 - 10 + GameUtils.selection * 75, GameUtils.getLineY(infoItems, 4), 217);
				int topMargin = GameUtils.halfScaledHeight(infoItems.length * 15) + 10;
				// The left and right quarters of the width become toggle hit entries 0 and 1,
				// matching GameUtils.selection 0 and 1.
				GameUtils.setHitRect(GameUtils.toggleRects, 0, GameUtils.screenWidth / 4, topMargin / (infoItems.length + 1), GameUtils.screenWidth / 4, GameUtils.getLineY(infoItems, infoItems.length - 1) - topMargin / (infoItems.length + 1) / 2, 0);
				GameUtils.setHitRect(GameUtils.toggleRects, 1, GameUtils.screenWidth / 2, topMargin / (infoItems.length + 1), GameUtils.screenWidth / 4, GameUtils.getLineY(infoItems, infoItems.length - 1) - topMargin / (infoItems.length + 1) / 2, 0);
				this.game.flushBackBuffer();
				return;
			}
		// Modes 0 and 1 first show the battle number for one second.
		case 900: 
			if(this.rules.cursor == 0 || this.rules.cursor == 1)
			{
				this.game.drawFrontBuffer();
				GameUtils.drawSprite(g, 1, 7, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20), GameUtils.screenHeight / 2, 17);
				// Shows winCounts[2] plus one, so 0 displays as 1.
				GameUtils.drawNumber(g, 301, GameUtils.screenWidth / 2 + 20, GameUtils.screenHeight / 2, 17, this.winCounts[2] + 1);
				GameUtils.clearImageCache(1, 7);
				this.game.flushBackBuffer();
				GameCanvas.sleepMillis(1000);
			}
			this.game.drawFrontBuffer();
			// Two opening cards per side go to slots 3 and 4. Because state[0] is still 900, below
			// 1000, animateMove places them face up and without the centre flash.
			this.drawCells(g, 0, 3, this.buffer[0]);
			this.drawCells(g, 0, 4, this.buffer[1]);
			// Mode 2 places only side 0's cards and parks in state 910, which does nothing in
			// paint.
			if(this.rules.cursor != 2)
			{
				this.drawCells(g, 1, 3, this.buffer[2]);
				this.drawCells(g, 1, 4, this.buffer[3]);
				this.setState(1000, 0, 0, 0, 0, 0);
				return;
			}
			this.setState(910, 0, 0, 0, 0, 0);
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
				this.drawBothSides(g, false);
			}
			this.setState(2000, 0, 0, 0, 0, 0);
			return;
		// Starts a turn for side mode. The stats of all five of its slots are rebuilt, its
		// placement count (turn) and magic count (phase) are reset, and the turn clock restarts.
		// If a side already has no living unit, the results take over at once.
		case 2000: 
			this.drawBothSides(g, true);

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
			// findFreeSlot returns the winner, or -1 while both sides still have a unit with
			// positive health.
			if(findFreeSlot() >= 0)
			{
				this.setState(STATE_LOGIC_TURN_END, 0, 0, 0, 0, 0);
			}
			return;
		case STATE_LOGIC_ADVANCE:
			// A score above 10 hands side 0 to the automatic player. The star key in handleKey
			// sets the score to 20 to turn this on and to 10 to turn it off.
			if(GameUtils.score > 10)
			{
				drawColumn(g, 0);
			}
			else if(this.state[1] == STATE_TURN_MAIN)
			{
				// Step 10000 is the GameUtils menu screen. Mode 2 refuses it with a message and
				// returns to 2010; otherwise the screen stays until updateScreen returns false.
				if(rules.cursor == 2)
				{
					GameUtils.drawMessageBox(g, new String[] {"双重模式","不能","打开菜单"}, 0, true);
					this.setState(-1, 2010, -1, -1, -1, -1);
				}
				else if(!GameUtils.updateScreen(g))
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
					// Milliseconds left of the 60-second turn, scaled to a bar. With 30 000 ms
					// left on a 240-pixel screen, the bar is 120 pixels wide. On side 0's turn,
					// once the bar is a quarter of the width or less, it is skipped on frames
					// where frameCount % 3 is 0, which makes it blink.
					int count = (int) (60000L - (new Date().getTime() - startTime.getTime()));
					g.setColor(0);
					g.fillRect(0, GameUtils.screenHeight - 5, GameUtils.screenWidth, 5);
					
					int width = GameUtils.screenWidth * count / 60000;
					if(this.mode == 1  || width > GameUtils.screenWidth / 4 || GameUtils.frameCount % 3 != 0)
					{
						g.setColor(0xFF0000);
						g.fillRect(0, GameUtils.screenHeight - 4, width, 3);
						g.setColor(0xFF9200);
						g.drawLine(0, GameUtils.screenHeight - 3, width - 1, GameUtils.screenHeight - 3);
					}
					// When time runs out on side 0's turn, the turn passes to side 1. graphics is
					// null, so beginTurn plays no extra effect.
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
		// Modes 0 and 1 let drawColumn play side 1. Mode 2 waits on steps set outside paint, and
		// its step 100 redraws the board and checks for a finished battle.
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
					this.drawBothSides(g, true);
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


  /**
   * Applies one key to the current phase. In phase 3000, keys 50, 52, 53, 54 and 56 are first
   * turned into the action codes 141, 142, 131, 145 and 146; phase 5000 receives keys as they come
   * and tests both codes. 9 goes back and 48 cycles the label mode. After the phase handling, the
   * star key (42) and key 190 are checked in every phase.
   */
  public final void handleKey(int key)
  {
    switch (this.state[0])
    {
    // Story-screen keys go to GameUtils only in mode 0.
    case 0:
      if (rules.cursor == 0) {
        GameUtils.onStoryKey(key);
      }
      break;
    // Any key leaves the mode-2 wait screen for the exit step 10000 of the results.
    case 150:
      if (this.state[1] == 200 && key == 8) {
        System.out.println("11 11 11 11");
      }
      setState(5000, 10000, 0, 0, 0, 0);
      break;
    // Left and right pick the answer, and confirm applies it; answer 0 turns the dialogue on.
    case 500:
      if (this.state[1] == 100) {
        if (key == 52 || key == 142) {
          GameUtils.selection = 0;
        } else if (key == 54 || key == 145) {
          GameUtils.selection = 1;
        } else if (key == 53 || key == 131) {
          refresh(GameUtils.selection == 0);
          setState(900, 0, 0, 0, 0, 0);
        }
      }
      break;
    case 3000:
      {
        // Step 10000 is the GameUtils menu, which takes raw keys.
        if (this.state[1] == 10000) {
          GameUtils.handleInput(key);
          break;
        }
        // 数字键映射为方向/确认动作码
        int action;
        switch (key)
        {
        case 50:
          action = 141;
          break;
        case 52:
          action = 142;
          break;
        case 53:
          action = 131;
          break;
        case 54:
          action = 145;
          break;
        case 56:
          action = 146;
          break;
        default:
          action = key;
          break;
        }
        if (this.state[1] < 2000) {
          switch (this.state[1])
          {
          // Hand step: 9 ends the hand phase (1800), confirm plays the card under the cursor
          // (1120), and left and right move the cursor.
          case 1110:
            switch (action)
            {
            case 9:
              setState(-1, 1800, 0, 0, 0, 0);
              break;
            case 53:
            case 131:
              setState(-1, 1120, 0, 0, 0, 0);
              break;
            case 142:
            case 145:
              if (this.needsRedraw && !this.enabled[10]) {
                this.slots[0].cursor[0] = GameUtils.wrapIndex(this.slots[0].cursor[0], action == 142 ? -1 : 1, 4);
                break;
              }
              this.rules.moveCursor(action, this.slots[0].cards, this.slots[0].cursor);
              break;
            default:
              break;
            }
            break;
          // Choosing the board slot for a summon: up and down move across selectable own slots,
          // confirm places the card (1250), and 9 returns to the hand.
          case 1210:
            GameState.cardRow(this.slots[0], this.slots[0].cursor[0]);
            switch (action)
            {
            case 9:
              setState(-1, 1101, -1, -1, -1, -1);
              break;
            case 48:
              this.cursor = GameUtils.wrapIndex(this.cursor, 1, 2);
              break;
            case 50:
            case 56:
            case 141:
            case 146:
              moveSelection(0, action != 141 && action != 50 ? 1 : -1);
              break;
            case 53:
            case 131:
              setState(-1, 1250, -1, -1, -1, -1);
              break;
            default:
              break;
            }
            break;
          // Choosing the target of a magic card. In single mode (counters[2] 0), up and down move
          // between selectable slots of side counters[0]. In row mode (1), left picks the 3-4 row
          // by slot 4 and right picks the 0-2 row by slot 0. Confirm goes to 1450.
          case 1410:
            switch (action)
            {
            case 9:
              setState(-1, 1101, -1, -1, -1, -1);
              break;
            case 48:
              this.cursor = GameUtils.wrapIndex(this.cursor, 1, 2);
              break;
            case 50:
            case 56:
            case 141:
            case 146:
              if (this.counters[2] == 0) {
                int step = action != 141 && action != 50 ? 1 : -1;
                moveSelection(this.counters[0], step);
              }
              break;
            case 52:
            case 54:
            case 142:
            case 145:
              if (this.counters[2] == 1) {
                int index = action != 145 && action != 54 ? 4 : 0;
                this.slots[this.counters[0]].count = index;
              }
              break;
            case 53:
            case 131:
              setState(-1, 1450, -1, -1, -1, -1);
              break;
            default:
              break;
            }
            break;
          default:
            break;
          }
        } else if (this.state[1] < 4000) {
          switch (this.state[1])
          {
          case 2010:
            if (this.needsRedraw && !this.enabled[40]) {
              break;
            }
            switch (action)
            {
            case 9:
              setState(-1, 10000, -1, -1, -1, -1);
              break;
            case 35:
              if (this.needsRedraw && !this.enabled[48]) {
                break;
              }
              setState(-1, 3000, -1, -1, -1, -1);
              break;
            case 48:
              this.cursor = GameUtils.wrapIndex(this.cursor, 1, 2);
              break;
            case 50:
            case 56:
            case 141:
            case 146:
              if (action != 141 && action != 50) {
                moveSelection(this.state[2], 1);
                break;
              }
              moveSelection(this.state[2], -1);
              break;
            case 52:
            case 142:
              if (this.state[2] == 1) {
                this.state[2] = 0;
              }
              break;
            case 53:
            case 131:
              if (this.state[2] == 0) {
                setState(-1, 2100, -1, -1, -1, -1);
                break;
              }
              setState(-1, 2400, -1, -1, -1, -1);
              break;
            case 54:
            case 145:
              if (this.state[2] == 0) {
                this.state[2] = 1;
              }
              break;
            default:
              break;
            }
            break;
          // Action dialog: first and second are the current unit's acted marker (column 2) and
          // timer (column 3). If either is set, left and right step over entry 0, so that unit
          // cannot choose 2200.
          case 2101:
            {
              int first = this.slots[0].units[this.slots[0].count][2];
              int second = this.slots[0].units[this.slots[0].count][3];
              switch (action)
              {
              case 9:
                setState(-1, 2102, -1, -1, -1, 0);
                break;
              case 52:
              case 142:
                this.choice = GameUtils.wrapIndex(this.choice, -1, 3);
                // 当前卡无可用项时跳过第 0 项
                if (first == -1 && second == -1 || this.choice != 0) {
                  break;
                }
                this.choice = GameUtils.wrapIndex(this.choice, -1, 3);
                break;
              // Confirm: 0 picks a target on side 1 (2200), 1 picks an own slot to swap with
              // (2300, with state[4] and state[5] reset), and 2 shows the card (2400).
              case 53:
              case 131:
                switch (this.choice)
                {
                case 0:
                  setState(-1, 2200, -1, -1, -1, -1);
                  break;
                case 1:
                  setState(-1, 2300, -1, -1, 0, 0);
                  break;
                case 2:
                  setState(-1, 2400, -1, -1, -1, -1);
                  break;
                default:
                  break;
                }
                break;
              case 54:
              case 145:
                this.choice = GameUtils.wrapIndex(this.choice, 1, 3);
                if (first == -1 && second == -1 || this.choice != 0) {
                  break;
                }
                this.choice = GameUtils.wrapIndex(this.choice, 1, 3);
                break;
              default:
                break;
              }
              break;
            }
          // Target step for a hit on side 1: up and down move among selectable side-1 slots,
          // confirm sets state[5] to 100, and key 8 cancels to 2000.
          case 2210:
            switch (this.state[5])
            {
            case 0:
              isTargetLocked(0);
              switch (action)
              {
              case 8:
                setState(-1, 2000, -1, -1, -1, 0);
                break;
              case 48:
                this.cursor = GameUtils.wrapIndex(this.cursor, 1, 2);
                break;
              case 50:
              case 56:
              case 141:
              case 146:
                moveSelection(1, action != 141 && action != 50 ? 1 : -1);
                break;
              case 53:
              case 131:
                // Only state[5] changes, so drawHeader stays in 2210 and runs the hit in its step
                // 100.
                setState(-1, -1, -1, -1, -1, 100);
                break;
              default:
                break;
              }
              break;
            default:
              break;
            }
            break;
          // Swap step: confirm sets state[5] to 200, which drawHeader turns into drawCellGroup; 9
          // sets 1000, which cancels.
          case 2300:
            switch (this.state[5])
            {
            case 100:
              switch (action)
              {
              case 9:
                setState(-1, -1, -1, -1, -1, 1000);
                break;
              case 50:
              case 56:
              case 141:
              case 146:
                moveSelection(0, action != 141 && action != 50 ? 1 : -1);
                break;
              case 53:
              case 131:
                setState(-1, -1, -1, -1, -1, 200);
                break;
              default:
                break;
              }
              break;
            default:
              break;
            }
            break;
          // Card view: any key closes it through 2450.
          case 2410:
            if (action == 8) {
              System.out.println("12 12 12 12");
            }
            setState(-1, 2450, -1, -1, -1, -1);
            break;
          default:
            break;
          }
        }
        break;
      }
    // In mode 2, key 48 cycles the label mode during side 1's turn.
    case 4000:
      if (rules.cursor == 2 && key == 48) {
        this.cursor = GameUtils.wrapIndex(this.cursor, 1, 2);
      }
      break;
    case 5000:
      switch (this.state[1])
      {
      // Result prompts. In 1000, confirm continues to the next battle (9000); in 1100, confirm
      // leaves (10000). In 1200, up and down toggle the row in state[2], and confirm treats row 0
      // as continue and row 1 as leave.
      case 1000:
        if (key != 131 && key != 53) {
          break;
        }
        setState(-1, 9000, 0, 0, 0, 0);
        break;
      case 1100:
        if (key != 131 && key != 53) {
          break;
        }
        setState(-1, 10000, 0, 0, 0, 0);
        break;
      case 1200:
        switch (key)
        {
        case 50:
        case 56:
        case 141:
        case 146:
          this.state[2] = this.state[2] == 0 ? 1 : 0;
          break;
        case 53:
        case 131:
          if (this.state[2] == 0) {
            setState(-1, 9000, 0, 0, 0, 0);
            break;
          }
          setState(-1, 10000, 0, 0, 0, 0);
          break;
        default:
          break;
        }
        break;
      // Ending story: keys go to GameUtils while state[2] is 0.
      case 20000:
        switch (this.state[2])
        {
        case 0:
          GameUtils.onStoryKey(key);
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    // “*”键切换自动/一般模式
    if (mode == 0 && key == 42 && GameUtils.score >= 10) {
      // A score of 20 is above 10, so the restarted phase 3000 plays side 0 with drawColumn from
      // its first step.
      GameUtils.score = 20;
      GameUtils.drawMessageBox(game.backBufferGraphics, new String[] { "\u81ea\u52a8" }, 0, true);
      setState(3000, 0, 0, 0, 0, 0);
      return;
    }
    // During side 1's turn, the star key only sets the score back to 10, and drawColumn keeps
    // playing side 1.
    if (mode == 1 && GameUtils.score >= 10 && key == 42) {
      GameUtils.drawMessageBox(game.backBufferGraphics, new String[] { "\u4e00\u822c" }, 0, true);
      GameUtils.score = 10;
      return;
    }
    // 重新随机分配敌方手牌
    if (mode == 0 && rules.cursor == 0 && GameUtils.score >= 10 && key == 190) {
      // Key 190, pressed on side 0's turn in mode 0 with a score of 10 or more, empties all five
      // of side 1's board slots and ends the turn. At the next paint, state 2000's findFreeSlot
      // then names side 0 the winner.
      for (int i = 0; i < 5; i++) {
        slots[1].units[i] = GameUtils.createFilledIntArray(slots[1].units[i].length);
      }
      beginTurn(null, 0);
    }
  }

  /**
   * Paints the static battlefield: sky, backdrop, tiled ground, scenery, slot pads for both sides
   * and the top bar. Mode 1 picks a random terrain 0..7, while the other modes use
   * GameUtils.level. The caller draws into the front buffer once, and the images are evicted from
   * the cache afterwards.
   */
  private void drawBackground(Graphics graphics)
  {
    int terrain = 0;
    switch (rules.cursor)
    {
    case 0:
      terrain = GameUtils.level;
      break;
    case 1:
      terrain = GameUtils.randomInt(GameUtils.random, 8);
      break;
    case 2:
      terrain = GameUtils.level;
      break;
    default:
      break;
    }
    // Indexed by terrain, so terrain must stay within 0..7; mode 1 draws from that range, and
    // modes 0 and 2 rely on GameUtils.level staying in it.
    int[] skyColors = { 2396927, 2396927, 2396927, 7171499, 7152895, 2396927, 7152895, 4802987 };
    // The horizon sits at half the screen height, and the sky fills down to 20 pixels above it.
    int horizon = GameUtils.percentHeight(50);
    graphics.setColor(skyColors[terrain]);
    graphics.fillRect(0, 0, GameUtils.screenWidth, horizon - 20);
    int backdropImage = terrain + 130;
    // Backdrop copies stand 176 pixels apart, at x 88, 264 and 440; the second and third are added
    // only when the screen is wider than 176 and 352.
    GameUtils.drawSprite(graphics, 1, backdropImage, 88, horizon, 33);
    if (GameUtils.screenWidth > 176) {
      GameUtils.drawSprite(graphics, 1, backdropImage, 264, horizon, 33);
    }
    if (GameUtils.screenWidth > 352) {
      GameUtils.drawSprite(graphics, 1, backdropImage, 440, horizon, 33);
    }
    // 地面图块：首行用边缘图块，其余随机变化
    for (int y = horizon; y < GameUtils.screenHeight; y += 16) {
      for (int x = 0; x < GameUtils.screenWidth; x += 16) {
        // Tile 140+3*terrain edges the first row. Below it, each 16-pixel tile is variant 1, or
        // variant 2 for about one roll in ten.
        int variant = GameUtils.randomInt(GameUtils.random, 10) == 0 ? 2 : 1;
        if (y == horizon) {
          GameUtils.drawSprite(graphics, 1, 140 + terrain * 3, x, y, 20);
        } else {
          GameUtils.drawSprite(graphics, 1, 140 + terrain * 3 + variant, x, y, 20);
        }
      }
    }
    GameUtils.drawSprite(graphics, 1, 172, GameUtils.screenWidth / 2 - GameUtils.percentWidth(19), horizon - GameUtils.percentHeight(21), 3);
    GameUtils.drawSprite(graphics, 1, 173, GameUtils.screenWidth / 2 - GameUtils.percentWidth(40), horizon - GameUtils.percentHeight(43), 3);
    GameUtils.drawSprite(graphics, 1, 173, GameUtils.screenWidth / 2 + GameUtils.percentWidth(47), horizon - GameUtils.percentHeight(27), 3);
    // The pads come from createTable, not from the GameState positions, so they always mark home
    // positions.
    for (int side = 0; side < 2; side++) {
      int[][] positions = createTable(side);
      for (int i = 0; i < 5; i++) {
        GameUtils.drawSprite(graphics, 1, 229, positions[i][0], positions[i][1], 3);
      }
    }
    GameUtils.drawSprite(graphics, 1, 335, GameUtils.screenWidth / 2 - 360, 0, 20);
    GameUtils.drawSprite(graphics, 1, 336, 0, 1, 20);
    GameUtils.drawSprite(graphics, 1, 337, GameUtils.screenWidth - GameUtils.getCachedImage(1, 337).getWidth(), 1, 20);
    GameUtils.clearImageCache(1, 335);
    GameUtils.clearImageCache(1, 336);
    GameUtils.clearImageCache(1, 337);
    GameUtils.clearImageCache(1, backdropImage);
    GameUtils.clearImageCache(1, terrain + 130);
    GameUtils.clearImageCache(1, terrain + 130 + 1);
    GameUtils.clearImageCache(1, terrain + 130 + 2);
    GameUtils.clearImageCache(1, 172);
    GameUtils.clearImageCache(1, 173);
    GameUtils.clearImageCache(1, 229);
  }

	/**
	 * Indices into state used by drawOverlay and drawHeader: [1] is the step, [2] the side or mode
	 * value, and [5] the target sub-step.
	 */
	private static final int STATE_PHASE = 1;

	private static final int STATE_MODE = 2;

	private static final int STATE_CONFIRM = 5;

	/**
	 * Hand phase of the side in mode, run by paint while state[1] is below 2000. Step 0 deals,
	 * 1101 tidies the hand and may end the phase, and 1110 waits for the card choice. 1120 sorts
	 * the choice into a summon (1200) or a magic card (1400). 1800 and 1900 discard the hand and
	 * move to the board phase.
	 */
	private void drawOverlay(Graphics graphics) {
		switch (state[STATE_PHASE]) {
		case 0: {
			// Deals up to four main cards into hand rows 0..3 and up to four side cards after
			// them. Each row holds [0] table, [1] id, [2] level and [3] table index, and rows left
			// unfilled keep the empty marker.
			slots[mode].cards = GameUtils.createGrid(8, 4);

			int aiCount = 0;

			aiCount = GameState.countOptions(slots[mode], 0);
			if (aiCount > 4) {
				aiCount = 4;
			}

			int aiIndex;
			int cardSlot;

			for (aiIndex = 0; aiIndex < aiCount; ++aiIndex) {
				// pickRandomIndex skips indices already dealt into rows 0..aiCount-1, so no main
				// entry is dealt twice.
				cardSlot = pickRandomIndex(mode,
						slots[mode].tables[0][0], 0, aiCount);
				slots[mode].cards[aiIndex][3] = cardSlot;
				if (slots[mode].cards[aiIndex][3] >= 0) {
					slots[mode].cards[aiIndex][0] = 0;
					slots[mode].cards[aiIndex][1] = slots[mode].tables[0][0][cardSlot];
					slots[mode].cards[aiIndex][2] = slots[mode].tables[0][1][cardSlot];
				}
			}

			int secondCount = GameState.countOptions(slots[mode], 1);
			if (secondCount > 4) {
				secondCount = 4;
			}

			// Side cards fill the rows from aiCount onward, for example rows 4..7 when four main
			// cards were dealt.
			for (aiIndex = aiCount; aiIndex < aiCount + secondCount; ++aiIndex) {
				cardSlot = pickRandomIndex(mode,
						slots[mode].tables[1][0], aiCount, aiCount + secondCount);
				slots[mode].cards[aiIndex][3] = cardSlot;
				if (slots[mode].cards[aiIndex][3] >= 0) {
					slots[mode].cards[aiIndex][0] = 1;
					slots[mode].cards[aiIndex][1] = slots[mode].tables[1][0][cardSlot];
					slots[mode].cards[aiIndex][2] = slots[mode].tables[1][1][cardSlot];
				}
			}

			setState(-1, 1000, 0, 0, 0, 0);
		}
		// falls through
		case 1000:
			drawBothSides(graphics, true);
			setState(-1, 1100, 0, 0, 0, 0);
			// falls through
		case 1100:
			// Steps 1000, 1100 and 1101 all run in this one frame and end in the shared code after
			// the switch.
			setState(-1, 1101, 0, 0, 0, 0);
			// falls through
		case 1101:
			break;
		// Waiting for input; handleKey and handlePointer move the cursor or confirm.
		case 1110:
			paintBoard(graphics, slots[0].cards,
					slots[0].cursor, -1);
			return;
		// cardRow's first value sorts the card under the cursor: -1 means nothing to play, 0 a
		// summon and 1 a magic card.
		case 1120:
			int[] cardSelection = GameState
					.cardRow(slots[0],
							slots[0].cursor[0]);
			switch (cardSelection[0]) {
			case -1:
				setState(-1, 1110, -1, -1, -1, -1);
				return;
			case 0:
				setState(-1, 1200, -1, -1, -1, -1);
				return;
			case 1:
				setState(-1, 1400, -1, -1, -1, -1);
				return;
			default:
				return;
			}
		// Checks that a summon of the card's level can be paid. Level 0 is refused when
		// GameState.countUnits(…, 0) is 5, level 1 when countUnits(…, 1) is 0, and level 2 when
		// countUnits(…, 1) is below 2 and countUnits(…, 2) is 0. A refused card shows a chat line
		// and returns to 1110.
		case 1200:
			int[] card = GameState
					.cardPosition(slots[0],
							slots[0].cursor[0]);
			boolean allowed = true;

			if (needsRedraw && card[1] >= 1) {
				for (int idx = 14; idx <= 17; ++idx) {
					drawCachedLabel(graphics, idx, 1);
				}
			}

			if (card[1] == 0) {
				if (GameState.countUnits(slots[0], 0) == 5) {
					allowed = false;
					drawBothSides(graphics, false);
					GameUtils.showChatLine(graphics, "00\u6ca1\u6709\u53ec\u5524\u7684\u5730\u65b9",
							false, false);
					drawBothSides(graphics, false);
				}
			} else if (card[1] == 1) {
				if (GameState.countUnits(slots[0], 1) == 0) {
					allowed = false;
					drawBothSides(graphics, false);
					GameUtils.showChatLine(graphics,
							"00\u4e3a\u4e86\u53ec\u5524\u800c\u727a\u7272\u7684\u751f\u7269\u4e0d\u8db3",
							false, false);
					drawBothSides(graphics, false);
				}
			} else if (card[1] == 2
					&& GameState.countUnits(slots[0], 1) < 2
					&& GameState.countUnits(slots[0], 2) == 0) {
				allowed = false;
				drawBothSides(graphics, false);
				GameUtils.showChatLine(graphics,
						"00\u4e3a\u4e86\u53ec\u5524\u800c\u727a\u7272\u7684\u751f\u7269\u4e0d\u8db3",
						false, false);
				drawBothSides(graphics, false);
			}

			if (!allowed) {
				setState(-1, 1110, 0, 0, 0, 0);
				slots[0].selected = -1;
				return;
			}
			// selected holds the first slot chosen for a two-slot summon; it starts empty for each
			// card.
			slots[0].selected = -1;
			// Modes 20, 21 and 22 of updateSelectable mark the slots allowed for card levels 0, 1
			// and 2.
			updateSelectable(0, 20 + card[1]);
			setState(-1, 1210, 0, 0, 0, 0);
			// falls through
		case 1210:
			drawCachedLabel(graphics, 13, 0);
			drawBothSides(graphics, true);
			drawMarkers(graphics, 0, null);
			drawCursor(graphics, 0, -1, true);

			if (slots[0].selected != -1) {
				drawCursor(graphics, 0, slots[0].selected, false);
			}

			drawCornerIcons(graphics, true, false, true);
			return;
		case 1250: {
			int cardLevel = GameState
					.cardPosition(slots[0],
							slots[0].cursor[0])[1];
			int occupied = slots[0].units[slots[0].count][1];

			// A level-2 summon can take two level-0 units. When the slot just chosen holds a
			// level-0 unit and nothing is stored yet, that slot goes into selected, and mode 22
			// asks for the second one.
			if (cardLevel == 2 && occupied == 0
					&& slots[0].selected == -1) {
				slots[0].selected = slots[0].count;
				setState(-1, 1210, -1, -1, -1, -1);
				updateSelectable(0, 22);
				return;
			}
			// Places the card: animateMove deals hand row cursor[0] from its table index onto slot
			// count and clears slot selected, which is -1 for one-slot summons.
			int sourceIndex = slots[0].cursor[0];
			int cardType = slots[0].cards[sourceIndex][3];
			animateMove(graphics, 0, cardType,
					slots[0].count,
					slots[0].selected);
			setState(-1, 1101, -1, -1, -1, -1);
			return;
		}
		// Sets up a magic card. Column 22 of value 1 aims it at own slots; otherwise it aims at
		// side 1, except that a column-19 effect of 0 takes its side from isPlayable. Column 20 is
		// the range mode, forced to a single slot for own-side card ids above 11.
		case 1400:
			int[] info = GameState
					.cardPosition(slots[0],
							slots[0].cursor[0]);

			int actorId = rules.readGrowth(
					info[0], 22);
			int rangeMode = rules.readGrowth(
					info[0], 20);
			int effect = rules.readGrowth(
					info[0], 19);

			if (info[0] > 11 && actorId == 1) {
				rangeMode = 0;
			}

			int slotIndex = actorId == 1 ? 0 : 1;
			if (effect == 0) {
				slotIndex = isPlayable(info[0]) ? 0 : 1;
			}

			counters = new int[] {
					slotIndex,
					actorId,
					rangeMode,
					info[0],
					info[1]
			};

			// flags marks the own slots whose unit type the card allows. The target cursor then
			// moves to an occupied slot of the target side.
			flags = computeMovable(0, info[0]);
			updateSelectable(slotIndex, 0);

			// Some card ids bring their own dialogue lines the first time they are played.
			switch (info[0]) {
			case 4:
				drawCachedLabel(graphics, 18, 0);
				break;
			case 12:
				drawCachedLabel(graphics, 19, 0);
				drawCachedLabel(graphics, 20, 0);
				drawCachedLabel(graphics, 21, 0);
				break;
			case 16:
				drawCachedLabel(graphics, 22, 0);
				break;
			case 28:
				drawCachedLabel(graphics, 23, 0);
				drawCachedLabel(graphics, 24, 0);
				drawCachedLabel(graphics, 25, 0);
				drawCachedLabel(graphics, 26, 0);
				break;
			case 35:
				drawCachedLabel(graphics, 27, 0);
				drawCachedLabel(graphics, 28, 0);
				drawCachedLabel(graphics, 29, 0);
				break;
			case 40:
				drawCachedLabel(graphics, 30, 0);
				break;
			case 52:
				drawCachedLabel(graphics, 31, 0);
				break;
			case 58:
				drawCachedLabel(graphics, 32, 0);
				drawCachedLabel(graphics, 33, 0);
				drawCachedLabel(graphics, 34, 0);
				break;
			default:
				break;
			}
			setState(-1, 1410, -1, -1, -1, -1);
			// falls through
		case 1410:
			drawBothSides(graphics, true);

			if ((counters
					[1]) == 1) {
				drawMarkers(graphics, 0, flags);
			}

			// Cursor slot of the target side. Range mode 1 marks its whole row (0-2 or 3-4), and
			// mode 2 marks all five slots.
			int slot = slots[(counters
					[0])].count;
			// Range mode 0 draws the plain cursor, 1 draws slots clampLow..clampHigh-1 around
			// the current slot, and 2 draws all five slots.
			switch ((counters
					[2])) {
			case 0:
				drawCursor(graphics, (counters
						[0]), -1, false);
				break;
			case 1:
				int start = clampLow((counters
						[2]), slot);
				int end = clampHigh((counters
						[2]), slot);
				for (int i = start; i < end; ++i) {
					drawCursor(graphics, (counters
							[0]), i, false);
				}
				break;
			case 2:
				for (int i = 0; i < 5; ++i) {
					drawCursor(graphics, (counters
							[0]), i, false);
				}
				break;
			default:
				break;
			}
			drawCornerIcons(graphics, true, false, true);
			return;
		// Plays the chosen magic card. An own-side card is refused when flags says the unit under
		// the cursor cannot take it.
		case 1450: {
			int selectedType = GameState
					.cardPosition(slots[0],
							slots[0].cursor[0])[0];
			if (rules.readGrowth(selectedType, 22) == 1
					&& !flags[slots[0].count]) {
				GameUtils.showChatLine(graphics, "00\u8fd9\u4e2a\u751f\u7269\u4e0d\u80fd\u4f7f\u7528\u9b54\u6cd5",
						false, false);
				setState(-1, 1410, -1, -1, -1, -1);
				return;
			}
			// phase counts the magic cards used this turn; the shared code after the switch
			// discards the side cards once it reaches 2.
			slots[0].phase++;
			int removeIndex = slots[0].cursor[0];
			int hit = 0;
			// removeUnit returns the card's id and level, read before it erases the hand row and
			// the table entry.
			int[] unit = removeUnit(0, removeIndex);
			// hit is 1 when the roll falls below the first monster stat. A stat of 30
			// succeeds for rolls 0-29 out of 100.
			hit = GameUtils.randomInt(GameUtils.random, 100) < rules
					.getMonsterStats(unit[0], unit[1])[0] ? 1
					: 0;
			// drawUnitInfo animates and applies the effect on the target side's cursor slot; hit
			// becomes the applyFlag that effects 7 and 8 test.
			drawUnitInfo(graphics, 0,
					(counters[0]),
					slots[(counters[0])].count,
					unit[0], unit[1], hit);
			drawBothSides(graphics, true);
			// Moves side 0's board cursor on to the next selectable slot.
			moveSelection(0, 1);
			if (findFreeSlot() >= 0) {
				setState(5000, 0, 0, 0, 0, 0);
			} else {
				setState(-1, 1101, -1, -1, -1, -1);
			}
			return;
		}
		case 1800:
			drawCachedLabel(graphics, 58, -1);
			// falls through
		case 1900:
			// Both piles of the hand are discarded. The board phase then starts with state[2] set
			// to mode, so the board cursor begins on that side.
			commitActions(0);
			commitActions(1);
			if (needsRedraw) {
				if (!enabled[35]) {
					for (int i = 35; i <= 45; i++) {
						switch (i) {
						case 35:
							cursor = 0;
							break;
						case 38:
							cursor = 1;
							break;
						default:
							break;
						}
						drawCachedLabel(graphics, i, 0);
					}
				}
				if (enabled[51]) {
					drawCachedLabel(graphics, 53, 0);
				}
			}
			setState(-1, 2000, mode, 0, 0, 0);
			return;
		default:
			return;
		}

		// turn counts the placements made by animateMove. After two, the remaining main cards
		// leave the hand and the empty rows are packed forward.
		if (slots[0].turn == 2) {
			commitActions(0);
			sortPiles();
			if (needsRedraw && !enabled[10]) {
				drawCachedLabel(graphics, 10, -1);
				drawBothSides(graphics, false);
			}
		}
		if (slots[0].phase == 2) {
			commitActions(1);
			sortPiles();
		}

		// With no main and no side cards left in the hand, the hand phase ends through 1900.
		if (GameState
				.countCardsOfType(slots[0], 0) == 0
				&& GameState.countCardsOfType(
						slots[0], 1) == 0) {
			drawCachedLabel(graphics, 11, -1);
			drawCachedLabel(graphics, 12, 0);
			setState(-1, 1900, 0, 0, 0, 0);
			return;
		}

		if (needsRedraw && !enabled[3]) {
			for (int i = 3; i <= 9; ++i) {
				game.drawFrontBuffer();
				switch (i) {
				case 3:
					paintBoard(graphics,
							slots[0].cards,
							slots[0].cursor, -1);
					break;
				case 4:
				case 5:
				case 6:
					animateCards(graphics, null, i - 3, 6);
					break;
				case 7:
					animateCards(graphics, new int[] { 0, 0 }, -1,
							8);
					break;
				case 8:
					// The cursor array {4, columns} steps the position through 4..7 with a scroll
					// of 8 minus the model's column count.
					int columns = 8 - game.setupScreen.model
							.getColumns();
					animateCards(graphics, new int[] { 4, columns }, -1,
							8);
					break;
				case 9:
					paintBoard(graphics,
							slots[0].cards,
							slots[0].cursor, -1);
					break;
				default:
					break;
				}
				drawCachedLabel(graphics, i, -1);
			}
			game.drawFrontBuffer();
		}

		// Normal end of the tidy step: wait for a choice in 1110.
		setState(-1, 1110, 0, 0, 0, 0);
		paintBoard(graphics, slots[0].cards,
				slots[0].cursor, -1);
	}

	/**
	 * Discards every hand row of side 0 that came from table index (0 main, 1 side) and evicts its
	 * card image. It then resets the hand cursor and the scroll to 0.
	 */
	private void commitActions(int index) {
		int[][] cards = slots[0].cards;

		for (int idx = 0; idx < 8; ++idx) {
			if (cards[idx][0] == index) {
				GameUtils.clearImageCache(0,
						cards[idx][1]);
				swapContents(cards[idx],
						GameUtils
								.createFilledIntArray(cards[idx].length));
			}
		}

		slots[0].cursor = new int[2];
	}

	/**
	 * Board phase of side 0, run while state[1] is 2000..3999. 2000 makes all occupied slots
	 * selectable and moves to the wait step 2010, which draws in the code after the switch.
	 * 2100/2101 show the action dialog, 2200/2210 aim and run a hit, 2300 swaps two own slots,
	 * 2400/2410/2450 show a card, and 3000 ends the turn.
	 */
	private void drawHeader(Graphics graphics) {
		switch (state[STATE_PHASE]) {
		case 2000:
			updateSelectable(0, 0);
			updateSelectable(1, 0);
			setState(-1, 2010, -1, -1, -1, -1);
			break;
		case 2010:
			break;
		// The dialog starts on entry 1 when the unit already acted or has a timer, because entry 0
		// is skipped for such a unit.
		case 2100:
			int row = slots[0].units[slots[0].count][2];
			int col = slots[0].units[slots[0].count][3];
			if (row == -1 && col == -1) {
				choice = 0;
			} else {
				choice = 1;
			}
			drawBothSides(graphics, true);
			setState(-1, 2101, -1, -1, -1, -1);
			// falls through
		case 2101:
			if (needsRedraw && enabled[53] && !enabled[54]) {
				drawChoiceDialog(graphics, choice);
				drawCachedLabel(graphics, 54, -1);
				drawBothSides(graphics, false);
			}
			drawChoiceDialog(graphics, choice);
			return;
		case 2102:
			setState(-1, 2000, -1, -1, -1, 0);
			return;
		// Aiming a hit. Normally only the side-1 slots allowed by updateSelectable mode 3 can be
		// chosen: occupied and not covered by slot 3 or 4. When isTargetLocked is true, every
		// occupied side-1 slot can be chosen.
		case 2200:
			if (needsRedraw) {
				for (int i = 55; i <= 57; i++) {
					drawCachedLabel(graphics, i, 0);
				}
			}
			boolean open = isTargetLocked(0);
			updateSelectable(1, open ? 0 : 3);
			setState(-1, 2210, -1, -1, -1, -1);
			// falls through
		case 2210:
			switch (state[STATE_CONFIRM]) {
			case 0:
				drawBothSides(graphics, true);
				drawMarkers(graphics, 1, null);
				drawCursor(graphics, 1, -1, true);
				break;
			// The hit itself. columnOffset rolls the target's pending effect (1 success, 0 fail,
			// -1 none), and drawMarker runs the attack, counter-hit, deaths and the effect. A
			// finished battle then goes to 5000; otherwise play returns to the board.
			case 100:
				int[] attackerIds = { slots[0].count, slots[1].count };
				int column = columnOffset(1, attackerIds[1]);
				drawMarker(graphics, 0, column);

				if (findFreeSlot() >= 0) {
					setState(5000, 0, 0, 0, 0, 0);
				} else {
					setState(-1, 2000, -1, -1, -1, 0);
				}
			default:
				break;
			}
			drawCornerIcons(graphics, true, false, true);
			return;
		// Swap: the current unit is stored in selected, and every other own slot becomes
		// selectable. Step 200 swaps selected with the new cursor slot, and step 1000 cancels.
		case 2300:
			int index = 0;

			switch (state[STATE_CONFIRM]) {
			case 0: {
				if (needsRedraw && !enabled[46]) {
					for (int i = 46; i <= 48; i++) {
						switch (i) {
						case 47:
							cursor = 1;
							break;
						default:
							break;
						}
						drawCachedLabel(graphics, i, 0);
					}
				}
				slots[0].selected = slots[0].count;
				updateSelectable(0, -10);
				setState(-1, -1, -1, -1, -1,
						100);
			}
			// falls through
			case 100: {
				drawBothSides(graphics, true);
				drawMarkers(graphics, 0, null);
				drawCursor(graphics, 0,
						slots[0].selected, false);
				drawCursor(graphics, 0, -1, true);
				break;
			}
			case 200: {
				index = slots[0].count;
				int newIndex = slots[0].selected;
				drawCellGroup(graphics, 0, newIndex,
						index);
				updateSelectable(0, 0);
				setState(-1, 2000, -1, -1, 0, 0);
			}
				break;
			case 1000:
				slots[0].selected = -1;
				updateSelectable(0, 0);
				setState(-1, 2000, -1, -1, -1, 0);
			default:
				break;
			}
			drawCornerIcons(graphics, false, false, true);
			return;
		// Card view of the cursor slot on side state[2]; a side-1 unit that is still face down
		// (column 13 is -1) is not shown.
		case 2400:
			int phase = state[STATE_MODE];
			int count = slots[phase].count;

			if (state[STATE_MODE] == 1
					&& slots[phase].units[count][13] == -1) {
				setState(-1, 2010, -1, -1, -1, -1);
				return;
			}

			phase = state[STATE_MODE];
			count = slots[phase].count;

			int cardId = slots[phase].units[count][0];
			int grade = slots[phase].units[count][1];

			if (cardId != -1) {
				int gap = GameUtils
						.halfScaledHeight(17);
				GameUtils.drawTitleBar(graphics,
						GameUtils.halfScaledHeight(75), -1, 0);
				rules.drawCardInfo(graphics, cardId, grade, 0,
						GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(37),

						gap, true);
			}
			setState(-1, 2410, -1, -1, -1, -1);
			return;
		// After the card view, own units return to the action dialog and side-1 units to the
		// board.
		case 2450:
			drawBothSides(graphics, true);
			if (state[STATE_MODE] == 0) {
				setState(-1, 2100, -1, -1, -1, -1);
			} else {
				setState(-1, 2010, -1, -1, -1, -1);
			}
			return;
		// Ends side 0's turn; beginTurn sets state 2000, so the next frame starts side 1.
		case 3000:
			beginTurn(graphics, 0);
			// falls through
		default:
			return;
		}

		// Wait step 2010: hit entry 10 (sprite 222) is the end-turn button, which handlePointer
		// reads.
		GameUtils.setHitRect(GameUtils.itemRects, 10, 1, 222,
				GameUtils.screenWidth / 2, GameUtils.screenHeight - 3, 33);
		drawBothSides(graphics, true);
		drawCursor(graphics,
				state[STATE_MODE], -1, true);
		if (!needsRedraw) {
			GameUtils.drawSprite(graphics, 1, 222,
					GameUtils.screenWidth / 2, 40, 33);
			GameUtils.drawSprite(graphics, 1, 323,
					GameUtils.screenWidth - 2, GameUtils.screenHeight - 2,
					40);
		}
		if (needsRedraw) {
			if (enabled[52] && !enabled[53]) {
				// blink every third frame
				if (GameUtils.frameCount % 3 != 0) {
					GameUtils.drawSprite(graphics, 1, 222,
							GameUtils.screenWidth / 2, 40, 33);
				}
				GameUtils.drawSprite(graphics, 1, 323,
						GameUtils.screenWidth - 2, GameUtils.screenHeight
								- 2, 40);
			} else if (enabled[54]) {
				GameUtils.drawSprite(graphics, 1, 222,
						GameUtils.screenWidth / 2, 40, 33);
				GameUtils.drawSprite(graphics, 1, 323,
						GameUtils.screenWidth - 2, GameUtils.screenHeight
								- 2, 40);
			}
			GameUtils.drawSprite(graphics, 1, 323,
					GameUtils.screenWidth - 2, GameUtils.screenHeight - 2,
					40);
			if (enabled[48]) {
				for (int i = 49; i <= 52; i++) {
					drawCachedLabel(graphics, i, 0);
				}
			}
		}
		drawCornerIcons(graphics, true, true, false);
	}

	/**
	 * Ends the turn of side turn and hands play to the other side. state returns to 2000 and both
	 * sides' acted markers clear. The timers (column 3) of the side that moved count down by one
	 * while not negative, so a timer of 0 becomes -1 and frees the unit.
	 */
	private void beginTurn(Graphics graphics, int turn) {
		setState(2000, 0, 0, 0, 0, 0);
		clearFlags(0);
		clearFlags(1);
		mode = (turn == 0) ? 1 : 0;

		// count down the per-unit timers of the side that just moved
		for (int i = 0; i < 5; ++i) {
			if (slots[turn].units[i][3] >= 0) {
				slots[turn].units[i][3]--;
			}
		}

		int type = turn;

		// In mode 1 from the 40th battle on, each turn end with graphics given fires one of four
		// card effects, chosen by frameCount. It hits a random slot of the side that just moved,
		// at level 3.
		if (graphics != null && rules.cursor == 1 && winCounts[2] >= 40) {
			int[] lightningIds = new int[] { 21, 18, 26, 27 };
			int cardId = lightningIds[GameUtils.frameCount % lightningIds.length];
			game.drawFrontBuffer();
			drawUnits(graphics, 0, false, 0, 0);
			drawUnits(graphics, 1, false, 0, 0);
			int unitIndex = GameUtils.randomInt(GameUtils.random, 5);
			int growth = rules.readGrowth(cardId,
					21);
			drawAction(graphics, growth, type, unitIndex,
					cardId, 3, 1);
		}
	}

	/**
	 * True when side 0's current unit carries an attached card (column 4) whose column-19 effect
	 * is 6.
	 */
	private boolean isTargetLocked(int param1)
	{
		int card;
		if((card = slots[0].units[slots[0].count][4]) != -1)
		{
			if(rules.readGrowth(card, 19) == 6)
				return true;
		}
		return false;
	}	
	
	/**
	 * Automatic play for a side, one step per frame: 100 summons, 200 plays side cards, 300
	 * attacks, 400 rearranges units and 1000 ends the turn. Steps 200 and 300 jump to 5000 when a
	 * side is out, and steps 100 to 400 end with a repaint.
	 */
	private void drawColumn(Graphics graphics, int side)
	{
		switch(state[1])
		{		
		case 0: 
			setState(-1, 100, 0, 0, 0, 0);
			return;
			
		case 100: 
		{
			boolean acted;
			// turn is the number of placements made this turn; at 2, no more are made.
			if(slots[side].turn != 2)
			{
				int slot = -1;
				int secondSlot = -1;
				int[] typeCounts = new int[3];
				int[] freeCounts = new int[3];
				int emptySlots = 0;
				int[] options = slots[side].tables[0][1];
				// Counts the hand entries per level; options must hold only -1 or levels 0..2,
				// since levels index typeCounts.
				for(int i = 0; i < options.length; i++)
				{
					if(options[i] >= 0)
						typeCounts[options[i]]++;
				}
				// Counts free units per level: occupied and without the acted marker.
				for(int i = 0; i < 5; i++)
				{
					int kind = slots[side].units[i][1];
					int link = slots[side].units[i][2];
					if(kind >= 0 && link == -1)
						freeCounts[kind]++;
				}
				for(int i = 0; i < 5; i++)
				{
					if(slots[side].units[i][0] == -1)
						emptySlots++;
				}
				// A level-0 card needs an empty slot, level 1 a free level-0 unit, and level 2 two
				// free level-0 units or one free level-1 unit.
				boolean canPlace = typeCounts[0] > 0 && emptySlots > 0;
				boolean canAttach = typeCounts[1] > 0 && freeCounts[0] > 0;
				boolean canCombine = typeCounts[2] > 0 && freeCounts[0] > 1;
				if(typeCounts[2] > 0 && freeCounts[1] > 0)
					canCombine = true;
				boolean[] usable = { canPlace, canAttach, canCombine };
				
				// Lists the hand indices whose level can be paid now and shuffles them.
				int usableCount = 0;
				for(int i = 0; i < options.length; i++)
				{
					if(options[i] >= 0 && usable[options[i]])
						usableCount++;
				}
				int[] picks;
				if(usableCount == 0)
					picks = null;
				else
				{
					picks = new int[usableCount];
					int n = 0;
					for(int i = 0; i < options.length; i++)
					{
						if(options[i] != -1 && usable[options[i]])
						{
							picks[n] = i;
							n++;
						}
					}
					shuffle(picks);
				}
				
				if(picks != null)
				{
					int kind;
					// When the first pick is not level 0, the list is shuffled once more, giving a
					// level-0 card a second chance to come first.
					if((kind = slots[side].tables[0][1][picks[0]]) > 0)
					{
						shuffle(picks);
						kind = slots[side].tables[0][1][picks[0]];
					}
					int[][] units = slots[side].units;
					switch(kind)
					{
					// Level 0 takes the first slot whose level is -1, meaning an empty slot.
					case 0: 
						for(int i = 0; i < 5; i++)
						{
							if(units[i][1] == -1)
							{
								slot = i; 
								break;
							}
						}
						break;
						
					// Level 1 takes the first free level-0 unit, which the new card replaces.
					case 1: 
						for(int i = 0; i < 5; i++)
						{
							if(units[i][1] == 0 && units[i][2] == -1) 
							{
								slot = i;
								break;
							}
						}
						break;
						
					// Level 2 takes the first free level-1 unit, or else a pair of free level-0
					// units.
					case 2: 
						for(int i = 0; i < 5; i++)
						{
							if(units[i][1] == 1 && units[i][2] == -1)
							{
								slot = i; 
								break;
							}
						}
						// No free unit of type 1: two free units of type 0 are needed instead
						if(slot == -1)
						{
							for(int i = 0; i < 5; i++)
							{
								if(units[i][1] == 0 && units[i][2] == -1)
								{
									slot = i; 
									break;
								}
							}
							for(int i = 0; i < 5; i++)
							{
								if(i != slot && units[i][1] == 0 && units[i][2] == -1)
								{
									secondSlot = i; 
									break;
								}
							}
							// The pair counts only when both slots were found. Otherwise both are
							// reset so animateMove never gets half a pair.
							if(slot != -1 && secondSlot != -1)
								break;
							slot = -1;
							secondSlot = -1;
						}
						break;
						
					default:
						break;
					}
					
					// After a success, the step repeats on the next frame, so up to two placements
					// are made. With nothing placed, the side-card step follows.
					if(slot >= 0)
					{
						animateMove(graphics, side, picks[0], slot, secondSlot);
						acted = true;
					}
					else
						acted = false;
				}
				else 
				{
					acted = false;
				}
			}
			else
			{
				acted = false;
			}
			
			if(!acted)
				setState(-1, 200, 0, 0, 0, 0);
			repaint(graphics, true);
			return;
		}
											
		case 200: 
		{
			// At most 6 tries and 2 side cards per turn; each try shuffles the side cards and
			// considers the first one.
			int attempts = 6;
			int remaining = 2;
			boolean ended;
			while(true)
			{
				int optionCount;
				int[] picks;
				if((optionCount = GameState.countOptions(slots[side], 1)) == 0) 
					picks = null;
				else 
				{
					picks = GameUtils.createFilledIntArray(optionCount);
					int[][] table = slots[side].tables[1];
					int n = 0;
					for(int i = 0; i < table[0].length; i++)
					{
						if(table[0][i] >= 0)
						{
							picks[n] = i;
							n++;
						}
					}
					shuffle(picks);
				}
				if(picks != null)
				{
					int card = slots[side].tables[1][0][picks[0]];
					int effect = rules.readGrowth(card, 19);
					int needsSlot = rules.readGrowth(card, 22);
					int[] target;
					// Own-side cards go to a random allowed own slot, and only when that slot's
					// attachment field is free: column 4 for effects 5 and 6, column 6 otherwise.
					if(needsSlot != 0)
					{
						int[] order = {0, 1, 2, 3, 4};
						shuffle(order);
						int chosen = -1;
						boolean[] movable = computeMovable(side, card);
						for(int i = 0; i < 5; i++)
						{
							if(movable[order[i]])
							{
								chosen = order[i];
								break;
							}
						}
						target = chosen != -1 && (effect != 5 && effect != 6 ? slots[side].units[chosen][6]
								: slots[side].units[chosen][4]) == -1 ? new int[]{chosen, side} : new int[]{-1, -1};
					}
					else
					{
						// Other cards aim at the opponent, except effect 0, whose side comes from
						// isPlayable. ownSlots lists the acting side's ready units, and enemySlots
						// the opponent slots an attack can reach.
						int opponent = side == 0 ? 1 : 0;
						target = new int[]{-1, side};
						int range = rules.readGrowth(card, 20);
						int power = Math.abs(rules.readGrowth(card, 13));
						int[] ownSlots = collectTopCards(side);
						int[] enemySlots = compactIndices(opponent);
						int totalStrength = 0;
						int frontCount = 0;
						int backCount = 0;
						for(int i = 0; i < 5; i++)
						{
							if(slots[opponent].units[i][0] != -1)
							{
								if(i < 3)
									frontCount++;
								else
									backCount++;
							}
						}
						// Effect 0 targets a whole side, and ids that are not playable go to the
						// opponent. With no field card on the target side, the card is played at
						// slot 0, except on the opponent from stageScores[0] 5 on. When the target
						// side already has a field card, target[0] stays -1 and the card is kept.
						if(effect == 0)
						{
							boolean playable;
							if(!(playable = isPlayable(card)))
								target[1] = opponent;
							if(slots[target[1]].scores[0] == -1)
							{
								if(GameUtils.stageScores[0] < 5 || target[1] != opponent)
									target[0] = 0;
							}
							else if(isPlayable(slots[target[1]].scores[0]) != playable)
								target[1] = 0;
						}
						else
						{
							target[1] = opponent;
							int[][] units = slots[opponent].units;
							for(int i = 0; i < ownSlots.length; i++)
								totalStrength += units[ownSlots[i]][8];
							// target[0] is set only when an effect finds a slot worth playing on;
							// -1 leaves the card in hand.
							switch(effect)
							{
							// Effect 2 works on units whose kind the card lists (column kind+6 is
							// 1). Range 0 takes the last matching slot. Range 1 takes slot 0 when
							// more than one of slots 0-2 match, otherwise slot 3 when slot 3 or 4
							// matches. Range 2 takes slot 0 when more than two slots match.
							case 2:
							{
								int[] matches = new int[5];
								for(int i = 0; i < 5; i++)
								{
									int type = units[i][0] != -1 ? rules.readStat(units[i][0], rules.kindIndex) : -1;
									int hit;
									if(type != -1)
									{
										if(rules.readGrowth(card, type + 6) == 1)
											hit = 1;
										else
											hit = 0;
									}
									else
										hit = 0;
									matches[i] = hit;
								}
								if(range == 0)
								{
									for(int i = 0; i < 5; i++)
									{
										if(matches[i] != 0)
											target[0] = i;
									}
									break;
								}
								if(range == 1)
								{
									if(matches[0] + matches[1] + matches[2] > 1)
									{
										target[0] = 0;
										break;
									}
									if(matches[3] + matches[4] > 0)
										target[0] = 3;
									break;
								}
								if(matches[0] + matches[1] + matches[2] + matches[3] + matches[4] > 2)
									target[0] = 0;
								break;
							}
							
							// Effect 3 prefers a unit the card's power kills outright (health
							// above 0 and below power), taking the last such slot. Failing that,
							// it falls back to reachable enemies compared by a column-8 value,
							// then against totalStrength.
							case 3:
								for(int i = 0; i < 5; i++)
								{
									int health;
									if((health = units[i][10]) > 0 && health < power)
										target[0] = i;
								}
								if(target[0] < 0)
								{
									for(int i = 0; i < enemySlots.length; i++)
									{
										int enemy = enemySlots[i];
										int health = units[enemy][10];
										for(int j = 0; j < ownSlots.length; j++)
										{
											if(health - power < units[ownSlots[j]][8])
												target[0] = enemy;
										}
									}
									if(target[0] < 0)
									{
										for(int i = 0; i < enemySlots.length; i++)
										{
											int enemy = enemySlots[i];
											if(units[enemy][10] - power < totalStrength)
												target[0] = enemy;
										}
									}
								}
								break;
								
							// Effect 4: range 0 takes the unit of slots 0-2 with the highest
							// column 8 and no timer. Range 1 takes the row holding more units: 0
							// when slots 0-2 have more, else 3. Range 2 takes slot 0.
							case 4:
								if(range == 0)
								{
									int best = 0;
									for(int i = 0; i < 3; i++)
									{
										if(units[i][8] > best && units[i][3] == -1)
										{
											best = units[i][8];
											target[0] = i;
										}
									}
									break;
								}
								if(range == 1)
								{
									target[0] = frontCount > backCount ? 0 : 3;
									break;
								}
								target[0] = 0;
								break;
								
							// Effect 7 counts attachments per slot (columns 4 and 6). Range 0
							// takes the last slot with any. Range 1 takes slot 3 when slots 3-4
							// hold any, else slot 0 when slots 0-2 do. Range 2 takes slot 0 when
							// more than two exist in total.
							case 7:
							{
								int[] attached = new int[5];
								for(int i = 0; i < 5; i++)
								{
									if(units[i][4] != -1)
										attached[i]++;
									if(units[i][6] != -1)
										attached[i]++;
								}
								if(range == 0)
								{
									for(int i = 0; i < 5; i++)
									{
										if(attached[i] > 0)
											target[0] = i;
									}
									break;
								}
								if(range == 1)
								{
									if(attached[0] != 0 || attached[1] != 0 || attached[2] != 0)
										target[0] = 0;
									if(attached[3] == 0 && attached[4] == 0)
										break;
									target[0] = 3;
									break;
								}
								int total = 0;
								for(int i = 0; i < 5; i++)
								{
									if(attached[i] > 0)
										total += attached[i];
								}
								if(total > 2)
									target[0] = 0;
								break;
							}
							
							// Effect 8 aims at units above level 0: range 0 takes the last such
							// slot, and range 2 takes slot 0 when there is any. Range 1 leaves the
							// card in hand.
							case 8:
								if(range == 0)
								{
									for(int i = 0; i < 5; i++)
									{
										if(units[i][1] > 0)
											target[0] = i;
									}
									break;
								}
								if(range == 2)
								{
									for(int i = 0; i < 5; i++)
									{
										if(units[i][1] > 0)
											target[0] = 0;
									}
								}
								break;
								
							// Other effects: best is the last unit the power kills outright, then
							// a reachable enemy by the column-8 test, then one by totalStrength.
							// Range 0 plays on best, range 1 on the row of best (0 for slots 0-2,
							// 3 for slots 3-4), and range 2 on slot 0.
							default:
							{
								int best = -1;
								for(int i = 0; i < 5; i++)
								{
									int health;
									if((health = units[i][10]) > 0 && health < power)
										best = i;
								}
								if(best == -1)
								{
									for(int i = 0; i < enemySlots.length; i++)
									{
										int enemy = enemySlots[i];
										int health = units[enemy][10];
										for(int j = 0; j < ownSlots.length; j++)
										{
											if(health - power < units[ownSlots[j]][8])
												best = enemy;
										}
									}
								}
								if(best == -1)
								{
									for(int i = 0; i < enemySlots.length; i++)
									{
										int enemy = enemySlots[i];
										if(units[enemy][10] - power < totalStrength)
											best = enemy;
									}
								}
								if(target[0] == -1)
								{
									if(range == 0)
									{
										if(best != -1)
											target[0] = best;
										break;
									}
									if(range == 1)
									{
										if(best != -1 && best < 3)
										{
											target[0] = 0;
											break;
										}
										if(best != -1 & best >= 3)
											target[0] = 3;
										break;
									}
									if(best != -1)
										target[0] = 0;
								}
								break;
							}
							}
						}
					}
					
					// A target was found: the side card is dealt into hand row cursor[0], removed
					// from hand and table, and played on the target.
					if(target[0] != -1)
					{
						remaining--;
						// setSlotPlan writes the side card into hand row cursor[0], so removeUnit
						// can find and erase its table entry.
						setSlotPlan(side, 1, slots[side].cursor[0], picks[0]);
						int[] source = removeUnit(side, slots[side].cursor[0]);
						slots[target[1]].count = target[0];
						int sourceSlot = source[0];
						int sourceIndex = source[1];
						// 1 = roll succeeded, 0 = failed, -1 = no source
						int hit = sourceSlot >= 0 ? (GameUtils.randomInt(GameUtils.random, 100) < rules.getMonsterStats(sourceSlot, sourceIndex)[0] ? 1 : 0) : -1;
						// hit is the effect's success roll, passed on as applyFlag.
						drawUnitInfo(graphics, side, target[1], target[0], source[0], source[1], hit);
					}
					// A battle decided by the card ends the turn at once, through the results.
					if(findFreeSlot() >= 0)
					{
						ended = true;
						break;
					}
					// Another try runs only while both tries and uses remain; otherwise the attack
					// step follows.
					if(--attempts > 0 && remaining > 0)
						continue;
				}
				ended = false;
				break;
			}
			
			if(ended)
				setState(5000, 0, 0, 0, 0, 0);
			else
				setState(-1, 300, 0, 0, 0, 0);
			repaint(graphics, true);
			return;					
		}
				
		// Attacks until nothing more can be done; true means a side was wiped out.
		case 300: 
			if(tryAutoMove(graphics, side))
				setState(5000, 0, 0, 0, 0, 0);
			else
				setState(-1, 400, 0, 0, 0, 0);
			repaint(graphics, true);
			return;

		// Reorders units by health. The healthiest unit goes to the first preferred slot, the next
		// to the second, and so on; for three units that is slots 3, 0 and 1.
		case 400: 	
		{
			int[] preferred = null;
			int unitCount;
			switch(unitCount = GameState.countUnits(slots[side], 0))
			{
			case 2: 
				preferred = new int[] { 3, 1 }; 
				break;
			case 3: 
				preferred = new int[] { 3, 0, 1 }; 
				break;
			case 4: 
				preferred = new int[] { 3, 4, 0, 1 }; 
				break;
			case 5: 
				preferred = new int[] { 3, 4, 2, 0, 1 }; 
				break;
			default:
				break;
			}
			
			if(unitCount >= 2)
			{
				for(int i = 0; i < preferred.length; i++)
				{
					// Slots ordered by descending value of column 10
					int[] values = new int[5];
					// The ranking is rebuilt each round, because drawCellGroup swaps units between
					// rounds.
					int[] ranking = new int[5];
					for(int j = 0; j < 5; j++)
					{
						values[j] = slots[side].units[j][10];
						ranking[j] = j;
					}
					// Bubble sort, descending by health (column 10); equal values keep their slot
					// order.
					for(int pass = 1; pass < 5; pass++)
					{
						for(int j = 0; j < 4; j++)
						{
							if(values[j] < values[j + 1])
							{
								swapAt(values, j, j + 1);
								swapAt(ranking, j, j + 1);
							}
						}
					}
					// Reaching an empty slot in the ranking ends the reordering.
					if(slots[side].units[ranking[i]][0] == -1)
						break;
					if(preferred[i] != ranking[i])
					{
						int[] wanted = GameState.unitStats(slots[side], preferred[i]);
						int[] actual = GameState.unitStats(slots[side], ranking[i]);
						// Units are swapped only when they differ in stat 2, or when the unit in
						// the preferred slot has more of stat 1; equal units stay where they are.
						if(wanted[2] != actual[2] || wanted[1] > actual[1])
						{
							drawCellGroup(graphics, side, preferred[i], ranking[i]);
							GameCanvas.sleepMillis(50);
						}
					}
				}
			}
			setState(-1, 1000, 0, 0, 0, 0); 
			repaint(graphics, true);
			return;
		}

		// Ends the automatic turn.
		case 1000:
			beginTurn(graphics, side);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Redraws both halves of the board with labels, and shows the back buffer when flush is true.
	 */
	private void repaint(Graphics graphics, boolean flush)
	{
		selectCardSound(graphics, 0);
		selectCardSound(graphics, 1);
		
		if(flush)
			game.flushBackBuffer();	
	}	
	
	/**
	 * Writes entry option of table into hand row slot as [table, id, level, option]. removeUnit
	 * later reads [0] and [3] to find the table entry to erase.
	 */
	private void setSlotPlan(int player, int table, int slot, int option)
	{
		slots[player].cards[slot][0] = table;
		slots[player].cards[slot][1] = slots[player].tables[table][0][option];
		slots[player].cards[slot][2] = slots[player].tables[table][1][option];
		slots[player].cards[slot][3] = option;
	}
    /**
     * Summons a card. Hand row cursor[0] is refilled from table-0 index skillSlot, erased from
     * hand and table, and placed as a new unit on targetSlot. targetCol, when not -1, is cleared
     * as a second sacrificed slot. The new unit gets fresh stats, any matching field card, the
     * acted marker and a four-frame landing, and turn goes up by one.
     */
    private void animateMove(Graphics g, int side, int skillSlot, int targetSlot, int targetCol) {
        // Evict old unit image from cache if present
        if (targetSlot != -1) {
            // The image of the unit being replaced is evicted; side 1's images use ids 100 and up.
            int oldImageId = slots[side].units[targetSlot][0];
            if (oldImageId != -1) {
                GameUtils.clearImageCache(0, side * 100 + oldImageId);
            }
        }

        setSlotPlan(side, 0, slots[side].cursor[0], skillSlot);
        // count must point at the target before removeUnit and the placement below.
        slots[side].count = targetSlot;
        int[] moveData = removeUnit(side, slots[side].cursor[0]);

        // Clear old slot (if any)
        if (targetCol != -1) {
            int clearImageId = slots[side].units[targetCol][0];
            if (clearImageId != -1) {
                GameUtils.clearImageCache(0, side * 100 + clearImageId);
            }
            slots[side].units[targetCol] = GameUtils.createFilledIntArray(slots[side].units[targetCol].length);
        }

        // Highlight the move when state[0] is above 1000
        if (state[0] > 1000) {
            // After the opening (state[0] above 1000), every summon is shown large in the middle;
            // for side 1, flashHighlight gets -1 instead of the id.
            flashHighlight(g, 0, moveData, side == 0);
        }

        // Determine animation direction and place card
        int direction = state[0] < 1000 ? 1 : -1;
        int slot = slots[side].count;
        CardTable cards = rules;
        GameState current = slots[side];
        // The slot gets a fresh entry, so no stat or attachment of the sacrificed unit survives.
        current.units[slot] = GameUtils.createFilledIntArray(current.units[slot].length);
        int[] newEntry = current.units[slot];
        // Column 13 is the reveal state: 1 (face up) for the opening cards placed while state[0]
        // is below 1000, -1 (face down) for later ones. drawUnits hides side-1 units at -1.
        newEntry[13] = direction;
        newEntry[0] = moveData[0];
        newEntry[1] = moveData[1];
        current.count = slot;

        // Copy the side's counters into the entry when the table allows it
        int nextCard = slots[side].scores[0];
        int typeCode = cards.readStat(moveData[0], cards.kindIndex);
        // The side's field card (scores) carries over to the new unit when the field card lists
        // the unit's kind.
        if (slots[side].scores[0] >= 0 && nextCard >= 0 && cards.readGrowth(nextCard, typeCode + 6) == 1) {
            newEntry[11] = nextCard;
            newEntry[12] = slots[side].scores[1];
        }

        // Recalculate slots after placing
        recalcSlots(side, slot);

        game.sound.playMidi(false, 4);

        // Four-frame placement animation
        int screenX = cellX(side, slot);
        int screenY = cellY(side, slot);
        // Marks the new unit as acted this turn, so it cannot attack or be sacrificed until
        // beginTurn clears the marker.
        slots[side].units[slot][2] = 0;
        for (int frame = 0; frame < 4; frame++) {
            // Frames 0-2 draw sprites 214-216 over the slot, and frame 3 redraws the side with the
            // new unit.
            if (frame == 3) {
                repaintSide(g, side, -1);
            }
            if (frame < 3) {
                GameUtils.drawSprite(g, 1, 214 + frame, screenX, screenY + 5, 33);
            }
            if (frame == 3) {
                drawUnits(g, side, true, 0, 0);
            }
            game.flushBackBuffer();
            GameCanvas.sleepMillis(50);
        }
        slots[side].turn++;
    }

    /**
     * Shuffles in place with five random swaps per element; an empty array is left as it is.
     */
    private void shuffle(int[] array) {
        int total = array.length * 5;
        for (int step = 0; step < total; step++) {
            int a = GameUtils.randomInt(GameUtils.random, array.length);
            int b = GameUtils.randomInt(GameUtils.random, array.length);
            swapAt(array, a, b);
        }
    }

    /**
     * Per slot of side, true when the slot holds a unit and card depth lists that unit's type
     * (column type+1 of the card is 1).
     */
    private boolean[] computeMovable(int side, int depth) {
        boolean[] flags = new boolean[5];
        for (int slot = 0; slot < 5; slot++) {
            int uid = slots[side].units[slot][0];
            if (uid >= 0) {
                int kind = rules.readStat(uid, rules.typeIndex);
                if (rules.readGrowth(depth, kind + 1) == 1) {
                    flags[slot] = true;
                }
            }
        }
        return flags;
    }

    /**
     * True for card ids 0, 3, 4, 5, 10 and 11; callers use it to choose which side a card is aimed
     * at.
     */
    private static boolean isPlayable(int type) {
        switch (type) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 10:
            case 11: {
                return true;
            }
        }
        return false;
    }
    /**
     * Automatic attacks for side. Each round finds one attack and runs it with drawMarker. The
     * loop ends when a side is out (true), when no attack is found, or after the attack of a
     * single ready unit (false). The search tries, in order: a single unit whose stat 0 reaches a
     * defender's stat 2, then pairs, threes and fours whose summed stat 0 reaches it. When it can,
     * it sends an attacker that outlasts the counter-hit. Any exception ends the turn's attacks
     * with false.
     */
    private boolean tryAutoMove(Graphics graphics, int side) {
        try {
            int opponent = (side == 0) ? 1 : 0;

            while (true) {
                // Both lists are rebuilt each round: attackers gain the acted marker and drop out
                // of mySlots, and deaths change both lists.
                int[] mySlots = collectTopCards(side);
                int[] opSlots = compactIndices(opponent);
                int best = -1;
                int second = -1;

                // Try easy kill
                int[] move = null;
                // Single kill: for example, a stat 0 of 5 against a stat 2 of 4 attacks at once
                // with that unit.
                outer: for (int i = 0; i < mySlots.length; i++) {
                    int[] my = GameState.unitStats(slots[side], mySlots[i]);
                    for (int j = 0; j < opSlots.length; j++) {
                        int[] op = GameState.unitStats(slots[opponent], opSlots[j]);
                        if (my[0] >= op[2]) {
                            move = new int[]{i, j};
                            break outer;
                        }
                    }
                }

                // Try a pair that reaches the threshold and beats the defence
                if (move == null) {
                    // Mode 0 also requires a unit whose stat 2 exceeds the defender's stat 1, so
                    // that it survives the counter-hit.
                    move = findPairMove(side, 0, mySlots, opSlots);
                }
                // Try any pair that reaches the threshold
                if (move == null) {
                    move = findPairMove(side, 1, mySlots, opSlots);
                }
                // Try triple
                if (move == null) {
                    int[] tryMove = null;
                    if (mySlots.length >= 3) {
                        outer: for (int t = 0; t < opSlots.length; t++) {
                            int[] op = GameState.unitStats(slots[opponent], opSlots[t]);
                            for (int i = 0; i < mySlots.length - 2; i++) {
                                int[] a = GameState.unitStats(slots[side], mySlots[i]);
                                for (int j = i + 1; j < mySlots.length - 1; j++) {
                                    int[] b = GameState.unitStats(slots[side], mySlots[j]);
                                    for (int k = j + 1; k < mySlots.length; k++) {
                                        int[] c = GameState.unitStats(slots[side], mySlots[k]);
                                        if (a[0] + b[0] + c[0] >= op[2]) {
                                            // The attacker is the first of the three whose stat 2
                                            // exceeds the defender's stat 1, else the last one.
                                            if (a[2] > op[1]) tryMove = new int[]{i, t};
                                            else if (b[2] > op[1]) tryMove = new int[]{j, t};
                                            else if (c[2] > op[1]) tryMove = new int[]{k, t};
                                            else tryMove = new int[]{k, t};
                                            break outer;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    move = tryMove;
                }
                // Try quad
                if (move == null) {
                    int[] tryMove = null;
                    if (mySlots.length >= 4) {
                        outer: for (int t = 0; t < opSlots.length; t++) {
                            int[] op = GameState.unitStats(slots[opponent], opSlots[t]);
                            for (int i = 0; i < mySlots.length - 2; i++) {
                                int[] a = GameState.unitStats(slots[side], mySlots[i]);
                                for (int j = i + 1; j < mySlots.length - 1; j++) {
                                    int[] b = GameState.unitStats(slots[side], mySlots[j]);
                                    for (int k = j + 1; k < mySlots.length; k++) {
                                        int[] c = GameState.unitStats(slots[side], mySlots[k]);
                                        for (int m = k + 1; m < mySlots.length; m++) {
                                            int[] d = GameState.unitStats(slots[side], mySlots[m]);
                                            if (a[0] + b[0] + c[0] + d[0] >= op[2]) {
                                                if (a[2] > op[1]) tryMove = new int[]{i, t};
                                                else if (b[2] > op[1]) tryMove = new int[]{j, t};
                                                else if (c[2] > op[1]) tryMove = new int[]{k, t};
                                                else if (d[2] > op[1]) tryMove = new int[]{m, t};
                                                else tryMove = new int[]{m, t};
                                                break outer;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    move = tryMove;
                }

                if (move != null) {
                    best = move[0];
                    second = move[1];
                }
                // No attack found: second is still -1.
                if (second == -1) {
                    return false;
                }

                // Execute move
                int col = columnOffset(opponent, opSlots[second]);
                // best and second index into mySlots and opSlots; setting count on both sides
                // tells drawMarker who attacks whom.
                int newSlot = mySlots[best];
                int oppSlot = opSlots[second];
                try {
                    int otherSlot = side == 0 ? 1 : 0;
                    // Exceptions from the attack itself are ignored, so the loop can go on with
                    // the next round.
                    slots[side].count = newSlot;
                    slots[otherSlot].count = oppSlot;
                    drawMarker(graphics, side, col);
                } catch (Exception e) {
                    // swallow
                }

                // Done once a free slot is found; a single candidate is tried only once
                if (findFreeSlot() >= 0) {
                    return true;
                }
                // With a single ready unit, the loop stops after one attack.
                if (mySlots.length == 1) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks for two ready units whose summed stat 0 reaches a defender's stat 2, checking
     * defenders in order. Mode 0 also needs one of the pair to have stat 2 above the defender's
     * stat 1, and it sends the one with more stat 2 (the second on a tie). Mode 1 sends the first.
     * For example, with stats 2 of 6 and 4 against a stat 1 of 5, 6 > 5 passes and index i
     * attacks.
     */
    private int[] findPairMove(int side, int mode, int[] mySlots, int[] opSlots) {
        if (mySlots.length < 2) return null;
        int opponent = (side == 0) ? 1 : 0;

        for (int j = 0; j < opSlots.length; j++) {
            int [] op = GameState.unitStats(slots[opponent], opSlots[j]);
            for (int i = 0; i < mySlots.length - 1; i++) {
                int[] a = GameState.unitStats(slots[side], mySlots[i]);
                for (int k = i + 1; k < mySlots.length; k++) {
                    int[] b = GameState.unitStats(slots[side], mySlots[k]);

                    boolean strong = a[0] + b[0] >= op[2];
                    boolean safe = a[2] > op[1] || b[2] > op[1];

                    if (mode == 0) {
                        if (strong && safe) {
                            int idx = a[2] > b[2] ? i : k;
                            return new int[]{idx, j};
                        }
                    } else if (strong) {
                        return new int[]{i, j};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Slots of side that can attack now: occupied, no timer (column 3 negative) and no acted
     * marker. The array is sized by GameState.countUnits(side, 11), and the loop fills it in slot
     * order.
     */
    private int[] collectTopCards(int side) {
        int cnt = GameState.countUnits(slots[side], 11);
        int[] result = GameUtils.createFilledIntArray(cnt);
        int idx = 0;
        for (int i = 0; i < 5; i++) {
            int[] slot = slots[side].units[i];
            if (slot[0] >= 0 && slot[3] < 0 && slot[2] == -1) {
                result[idx++] = i;
            }
        }
        return result;
    }

    /**
     * Occupied slots of side that an attack can reach. A unit in slot 3 covers slots 0 and 1, and
     * one in slot 4 covers slots 1 and 2. For example, with slots 0-3 occupied and slot 4 empty,
     * the result is {2, 3}.
     */
    private int[] compactIndices(int side) {
        int[] tmp = GameUtils.createFilledIntArray(5);
        for (int i = 0; i < 5; i++) {
            if (slots[side].units[i][0] >= 0) tmp[i] = i;
        }
        if (tmp[3] != -1) {
            tmp[0] = -1; tmp[1] = -1;
        }
        if (tmp[4] != -1) {
            tmp[1] = -1; tmp[2] = -1;
        }
        int len = 0;
        for (int i = 0; i < 5; i++) {
            if (tmp[i] != -1) len++;
        }
        int[] result = GameUtils.createFilledIntArray(len);
        int idx = 0;
        for (int i = 0; i < 5; i++) {
            if (tmp[i] != -1) result[idx++] = tmp[i];
        }
        return result;
    }

    private static void swapAt(int[] array, int a, int b) {
        int tmp = array[a];
        array[a] = array[b];
        array[b] = tmp;
    }

    /**
     * Clears the acted marker of all five slots of side.
     */
    private void clearFlags(int side) {
        for (int i = 0; i < 5; i++) {
            slots[side].units[i][2] = -1;
        }
    }


    /**
     * Packs side 0's hand. Each empty row up to row 6 swaps with the last filled row after it, so
     * filled rows move forward, though not in their old order. For rows {A, empty, B, C}, row 1
     * takes C, giving {A, C, B, empty}.
     */
    private void sortPiles() {
        int[][] table = slots[0].cards;
        for (int i = 0; i < 7; i++) {
            if (table[i][0] == -1) {
                int free = i;
                int solid = 0;
                for (int j = i + 1; j < 8; j++) {
                    if (table[j][0] != -1) solid = j;
                }
                if (free < solid) {
                    swapContents(table[free], table[solid]);
                }
            }
        }
    }

    /**
     * Exchanges the contents of two rows in place, so references to the row arrays stay valid; the
     * rows are expected to be equal in length.
     */
    private static void swapContents(int[] a, int[] b) {
        int[] tmp = new int[a.length];
        System.arraycopy(a, 0, tmp, 0, tmp.length);
        System.arraycopy(b, 0, a, 0, a.length);
        System.arraycopy(tmp, 0, b, 0, b.length);
    }

    /**
     * Returns a random index of candidates that holds a non-negative value and that no hand row
     * start..end-1 already uses as its source index. It returns -1 when candidates holds only -1.
     * It keeps drawing until such an index turns up, so callers cap the number of picks at the
     * entries available.
     */
    private int pickRandomIndex(int side, int[] candidates, int start, int end) {
        int[][] deck = slots[side].cards;
        int found = -1;
        int total = 0;
        for (int v : candidates) {
            if (v != -1) total++;
        }
        if (total <= 0) return found;

        while (found == -1) {
            int pick = GameUtils.randomInt(GameUtils.random, candidates.length);
            if (candidates[pick] < 0) continue;

            boolean conflict = false;
            for (int i = start; i < end; i++) {
                if (deck[i][3] == pick) {
                    conflict = true;
                    break;
                }
            }
            if (!conflict) found = pick;
        }
        return found;
    }


    /**
     * Draws side 0's hand panel: counts of main and side cards, the card row, the marker under the
     * cursor and the info for the card under it. filter hides one part (1 the counts, 2 the card
     * row, 3 the info), and -1 adds the marker. It also registers menuRects 0 (the whole row), 1
     * and 2 (edge arrows) and 3 (bottom-right button).
     */
    private void paintBoard(Graphics graphics, int[][] matrix, int[] pos, int filter) {
        int cols = game.setupScreen.model.getColumns(); // number of columns
        int cursor = pos[0];           // main position index

        // draw background
        int barHeight = GameUtils.halfScaledHeight(115);
        GameUtils.drawTitleBar(graphics, barHeight, 0, 0);

        // draw HUD icons (if not filtered)
        if (filter != 1) {
            int hudY = GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(52);
            int iconW = GameUtils.getCachedImage(1, 311).getWidth();
            GameUtils.drawSprite(graphics, 1, 88, GameUtils.percentWidth(1), hudY, 6);
            GameUtils.drawSprite(graphics, 1, 89, GameUtils.screenWidth - (iconW << 2), hudY, 10);
            GameUtils.drawNumber(graphics, 311, GameUtils.getCachedImage(1, 88).getWidth() + iconW * 3, hudY, 3, GameState.countOptions(slots[0], 0));
            GameUtils.drawNumber(graphics, 311, GameUtils.screenWidth - iconW - 1, hudY, 3, GameState.countOptions(slots[0], 1));
        }

        // draw cards row
        if (filter != 2) {
            int rowY = GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(25);
            rules.drawCardRow(graphics, matrix, pos, rowY);
        }

        // draw highlight or marker (if filter == -1)
        if (filter == -1) {
            // Marker x: the row is centred, each card takes cardWidth + 1, and pos[1] is the
            // scroll offset. With a 240-pixel screen, cardWidth 39 and 5 columns, the row starts
            // at 20 and the first centre is 39; cursor minus scroll of 2 puts the marker at 119.
            int boardX = (GameUtils.screenWidth - (rules.cardWidth + 1) * cols) / 2;
            int center = boardX + rules.cardWidth / 2;
            int offset = (cursor - pos[1]) * (rules.cardWidth + 1);
            int worldX = center + offset;
            // counter records the 40-pixel column under the marker for handlePointer.
            int cell = (worldX - game.getLeftMargin()) / 40;
            if (cell != counter) {
                counter = cell;
            }
            int markerY = GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(25);
            int spriteId = 259 + GameUtils.frameCount % 2;
            GameUtils.drawSprite(graphics, 1, spriteId, worldX, markerY, 3);
        }

        // draw card info panel
        if (filter != 3) {
            // Info for the card under the cursor: [1] id, [2] level, [0] table.
            int cardId = matrix[cursor][1];
            int level = matrix[cursor][2];
            int table = matrix[cursor][0];
            int infoY = GameUtils.screenHeight / 2 - 18 + GameUtils.halfScaledHeight(9);
            rules.drawCardInfo(graphics, cardId, level, table, infoY, GameUtils.halfScaledHeight(15), true);
        }

        // set clickable area for the whole board
        GameUtils.setHitRect(
                GameUtils.menuRects,
                0,
                game.setupScreen.model.cardWidth * cols,
                game.setupScreen.model.cardHeight,
                (GameUtils.screenWidth - (rules.cardWidth + 1) * cols) / 2,
                GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(25) - rules.cardHeight / 2,
                0
        );

        // set clickable areas at the left and right edges
        int midY = GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(25);
        GameUtils.setHitRect(GameUtils.menuRects, 1, 1, 211, game.getLeftMargin() / 2, midY, 3);
        GameUtils.setHitRect(GameUtils.menuRects, 2, 1, 212, GameUtils.screenWidth - game.getLeftMargin() / 2, midY, 3);

        // set clickable area in the bottom-right corner
        int exitX = GameUtils.screenWidth - 2;
        int exitY = GameUtils.screenHeight - 2;
        GameUtils.setHitRect(GameUtils.menuRects, 3, 1, 324, exitX, exitY, 40);
    }

    /**
     * Sorts the five slots of side by their current y and stores the order in cardCounts; ties
     * keep the lower index first. With the createTable layout, the order is 0, 3, 1, 4, 2 from top
     * to bottom.
     */
    private void clearColumn(int side) {
        int[][] map = slots[side].positions;
        int[] order = {0, 1, 2, 3, 4};
        int[] keys = {map[0][1], map[1][1], map[2][1], map[3][1], map[4][1]};

        // simple bubble sort by keys
        for (int i = 0; i < keys.length - 1; i++) {
            for (int j = 0; j < keys.length - 1; j++) {
                if (keys[j] > keys[j + 1]) {
                    swapAt(keys, j, j + 1);
                    swapAt(order, j, j + 1);
                }
            }
        }

        // store result for this side
        cardCounts[side] = order;
    }

    /**
     * Clips to the side's half of the screen, from lastMove; GameUtils.applyScreenClip removes the
     * clip.
     */
    private void drawBlock(Graphics graphics, int side) {
        // set clip area using lastMove data
        int x = slots[side].lastMove[0];
        int w = slots[side].lastMove[1];
        graphics.setClip(x, 0, w, GameUtils.screenHeight);
    }

    /**
     * Draws the five units of side in cardCounts order, shifted horizontally by x, with face-down,
     * reveal, acted and timer overlays. It registers each slot in itemRects, and with drawLabels
     * also draws the labels chosen by cursor.
     */
    private void drawUnits(Graphics g, int type, boolean drawLabels, int x, int y) {
        for (int i = 0; i < 5; i++) {
            int index = this.cardCounts[type][i];
            int drawX = this.slots[type].positions[index][0] + x;
            int drawY = this.slots[type].positions[index][1];
            int sprite = this.slots[type].units[index][0];
            if (sprite >= 0) {
                // Side 1's unit images use ids 100 higher; ids of 100 or more are drawn as given.
                if ((type == 1) && (sprite < 100)) {
                    sprite += 100;
                }
                // Unrevealed opponent cards are drawn face down
                if ((type == 1) && (this.slots[type].units[index][13] == -1) && (this.slots[type].units[index][0] < 209)) {
                    GameUtils.drawSprite(g, 0, 209, drawX, drawY, 33);
                } else {
                    GameUtils.drawSprite(g, 0, sprite, drawX, drawY, 33);
                    // Reveal state 0 is shown for one frame, with overlay sprite 3 on side 1, and
                    // then becomes 1.
                    if (this.slots[type].units[index][13] == 0) {
                        if (type == 1) {
                            GameUtils.drawSprite(g, 1, 3, drawX, drawY, 33);
                        }
                        this.slots[type].units[index][13] = 1;
                    }
                }

                // Side 0's units that acted this turn get sprite 228 above them.
                if (this.slots[type].units[index][2] == 0) {
                    int anchor = (type == 0 ? 10 : 6);
                    if (type == 0) {
                        GameUtils.drawSprite(g, 1, 228, drawX, drawY - this.rules.cardHeight + 17, anchor);
                    }
                }
            }
            // A running timer (column 3 not negative) draws sprite 213 over the slot.
            if (this.slots[type].units[index][3] >= 0) {
                GameUtils.drawSprite(g, 1, 213, drawX, drawY, 33);
            }
            // idx maps draw position i back to a slot number using the default top-to-bottom order
            // 0, 3, 1, 4, 2. While the order is the default, hit entry k (side 0) or k+5 (side 1)
            // means slot k.
            int idx = 0;
            switch (i) {
                case 1:
                    idx = 3;
                    break;
                case 2:
                    idx = 1;
                    break;
                case 3:
                    idx = 4;
                    break;
                case 4:
                    idx = 2;
            }

            GameUtils.setHitRect(GameUtils.itemRects, idx + type * 5, 0, 209, drawX, drawY, 33);
        }

        if (drawLabels) {
            for (int i = 0; i < 5; i++) {
                int index = this.cardCounts[type][i];
                int[] pos = this.slots[type].positions[index];
                int[] unit = this.slots[type].units[index];

                if (unit[0] >= 0) {
                    if (this.cursor > 0) {
                        int labelX = pos[0];
                        int labelY = pos[1] - this.rules.cardHeight;
                        boolean hidden = false;
                        // Unrevealed opponent cards show "? ? ?" instead of their values
                        if ((type == 1) && (this.slots[type].units[index][13] == -1)) {
                            byte[] text = "? ? ?".getBytes();
                            int width = text.length * this.game.cellWidth;

                            g.setColor(0);
                            g.fillRect(labelX - width / 2, labelY, width, this.game.cellHeight + 2);
                            GameUtils.drawCodeString(g, labelX, labelY + 1, 17, text);
                            hidden = true;
                        }
                        // With a score of 10 or more, face-down units show their real values.
                        if (GameUtils.score >= 10) {
                            hidden = false;
                        }
                        if (hidden) {
                            continue;
                        }
                    }
                    if (unit[0] >= 0) {
                        byte[] label = new byte[5];

                        // Mode 1 draws stats 0, 1 and 2 from left to right. Mode 2 draws LEV
                        // followed by level + 1, so level 0 reads LEV1.
                        switch (this.cursor) {
                            case 1: {
                                int[] temp = GameState.unitStats(this.slots[type], index);

                                drawLabelBackground(g, pos[0], pos[1], label);
                                GameUtils.drawNumber(g, 311, pos[0] - (this.game.cellWidth << 1) + 2, pos[1] - this.rules.cardHeight, 17, temp[0]);
                                GameUtils.drawNumber(g, 311, pos[0] + 1, pos[1] - this.rules.cardHeight, 17, temp[1]);
                                GameUtils.drawNumber(g, 311, pos[0] + (this.game.cellWidth << 1), pos[1] - this.rules.cardHeight, 17, temp[2]);
                                break;
                            }
                            case 2: {
                                byte[] text = ("LEV" + (1 + unit[1])).getBytes();

                                drawLabelBackground(g, pos[0], pos[1], text);
                                GameUtils.drawCodeString(g, pos[0], pos[1] - this.rules.cardHeight, 17, text);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Black box behind a label, one cell width per byte of buffer, placed above the card.
     */
    private void drawLabelBackground(Graphics g, int x, int y, byte[] buffer) {
        g.setColor(0);
        int width = buffer.length * this.game.cellWidth;
        g.fillRect(x - width / 2, y - this.rules.cardHeight - 1, width + 1, this.game.cellHeight + 2);
    }

    private int cellX(int type, int index) {
        return this.slots[type].positions[index][0];
    }

    private int cellY(int type, int index) {
        return this.slots[type].positions[index][1];
    }

    /**
     * Draws the selection cursor over slot index of side type, or over its current count when
     * index is -1. The value 90 for side 0 or 96 for side 1 goes to GameUtils.drawCursor.
     */
    private void drawCursor(Graphics g, int type, int index, boolean blink) {
        int slot = index == -1 ? this.slots[type].count : index;
        int x = this.slots[type].positions[slot][0];
        int y = this.slots[type].positions[slot][1];
        int side = type == 0 ? 90 : 96;

        GameUtils.drawCursor(g, type, x, y - GameUtils.halfScaledHeight(15), side);
    }

    /**
     * Draws GameUtils' cursor sprite 217 at x, y for the result prompts.
     */
    private static void drawIcon(Graphics g, int index, int x, int y) {
        GameUtils.drawCursor(g, 1, x, y, 217);
    }

    /**
     * Draws a marker beside each slot of side type that buffer marks, or that blocked marks when
     * buffer is null. Screens 240 pixels wide or more use sprite 93 and others sprite 265. Side 1
     * uses the next sprite and the opposite offset.
     */
    private void drawMarkers(Graphics g, int type, boolean[] buffer) {
        for (int i = 0; i < 5; i++) {
            if (buffer != null ? buffer[i] : this.blocked[type][i]) {
                int x = this.slots[type].positions[i][0];
                int y = this.slots[type].positions[i][1];
                int sprite = GameUtils.screenWidth >= 240 ? 93 : 265;

                if (type == 0) {
                    GameUtils.drawSprite(g, 1, sprite, x + 12, y - GameUtils.halfScaledHeight(15), 3);
                } else {
                    GameUtils.drawSprite(g, 1, sprite + 1, x - 12, y - GameUtils.halfScaledHeight(15), 3);
                }
            }
        }
    }

    /**
     * Draws the three-entry action dialog in the middle. It registers actionRects 0-2 for the
     * entries and 3 for the whole box, so handlePointer can tell a tap inside the box from one
     * outside it. The highlight on entry index blinks on even frames, and sprite 189 covers entry
     * 0 when the current unit already acted or has a timer.
     */
    private void drawChoiceDialog(Graphics g, int index) {
        g.setColor(0);
        g.fillRect(GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(45), GameUtils.screenHeight / 2 - 15, GameUtils.halfScaledWidth(90), 30);
        GameUtils.drawSprite(g, 1, 170, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(45), GameUtils.screenHeight / 2, 10);
        GameUtils.drawSprite(g, 1, 171, GameUtils.screenWidth / 2 + GameUtils.halfScaledWidth(45), GameUtils.screenHeight / 2, 6);

        for (int i = 0; i < 3; i++) {
            GameUtils.drawSprite(g, 1, i + 224, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(30) + i * GameUtils.halfScaledWidth(30), GameUtils.screenHeight / 2, 3);
            GameUtils.setHitRect(GameUtils.actionRects, i, 1, i + 224, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(30) + i * GameUtils.halfScaledWidth(30), GameUtils.screenHeight / 2, 3);
        }

        // Entry 3 covers the whole box.
        GameUtils.setHitRect(GameUtils.actionRects, 3, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(45), GameUtils.screenHeight / 2 - 15, GameUtils.halfScaledWidth(90), 30, 0);

        if (GameUtils.frameCount % 2 == 0) {
            GameUtils.drawSprite(g, 1, 227, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(30) + index * GameUtils.halfScaledWidth(30), GameUtils.screenHeight / 2, 3);
        }

        int itemA = this.slots[0].units[this.slots[0].count][2];
        int itemB = this.slots[0].units[this.slots[0].count][3];
        if ((itemA != -1) || (itemB != -1)) {
            GameUtils.drawSprite(g, 1, 189, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(30), GameUtils.screenHeight / 2, 3);
        }
    }

    /**
     * Erases hand row index of side type and the table entry it came from ([0] table, [3] index).
     * It returns cardPosition's values, read before the erase.
     */
    private int[] removeUnit(int type, int index) {
        int[] temp = GameState.cardPosition(this.slots[type], index);
        int i = this.slots[type].cards[index][0];
        int j = this.slots[type].cards[index][3];
        this.slots[type].tables[i][0][j] = -1;
        this.slots[type].tables[i][1][j] = -1;

        this.slots[type].cards[index] = GameUtils.createFilledIntArray(this.slots[type].cards[index].length);
        return temp;
    }

    /**
     * Shows a card large in the middle for three frames, passing values 8, 0 and 8 to
     * drawCardAligned and holding the middle frame for 500 ms, then redraws the board. type 1 adds
     * 500 to the id, the numbering of side-card images, and dim false passes -1 instead.
     */
    private void flashHighlight(Graphics g, int type, int[] buffer, boolean dim) {
        int tempIndex = type == 0 ? buffer[0] : buffer[0] + 500;
        if (!dim) {
            tempIndex = -1;
        }

        int[] animationFrames = {8, 0, 8};
        drawBothSides(g, true);
        for (int i = 0; i < 3; i++) {
            this.rules.drawCardAligned(g, tempIndex, buffer[1], GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 3, animationFrames[i]);
            this.game.flushBackBuffer();
            GameCanvas.sleepMillis(i == 1 ? 500 : 50);
        }
        drawBothSides(g, true);
        this.game.flushBackBuffer();

        if ((type == 1) && (tempIndex >= 0)) {
            GameUtils.clearImageCache(0, tempIndex);
        }
    }

    /**
     * Animates two slots of side type trading places, then swaps their unit data. Each of four
     * frames moves each position a fifth of the gap, and the fifth frame snaps them to each
     * other's spot. For a 100-pixel gap that is 20 per frame, 80 in total, then the snap. With
     * GameUtils.options[2] at 2, only the final frame is drawn.
     */
    private void drawCellGroup(Graphics g, int type, int index1, int index2) {
        int[] tempA = {this.slots[type].positions[index1][0], this.slots[type].positions[index1][1]};
        int[] tempB = {this.slots[type].positions[index2][0], this.slots[type].positions[index2][1]};

        int speed = (this.slots[type].positions[index1][0] - this.slots[type].positions[index2][0]) / 5;
        int speedY = (this.slots[type].positions[index1][1] - this.slots[type].positions[index2][1]) / 5;
        int start = GameUtils.options[2] == 2 ? 4 : 0;

        drawBothSides(g, false);
        for (int i = start; i < 5; i++) {
            if (i < 4) {
                this.slots[type].positions[index1][0] -= speed;
                this.slots[type].positions[index1][1] -= speedY;
                this.slots[type].positions[index2][0] += speed;
                this.slots[type].positions[index2][1] += speedY;
            } else {
                this.slots[type].positions[index1][0] = tempB[0];
                this.slots[type].positions[index1][1] = tempB[1];
                this.slots[type].positions[index2][0] = tempA[0];
                this.slots[type].positions[index2][1] = tempA[1];
            }

            clearColumn(type);

            g.setClip(type == 0 ? 0 : GameUtils.screenWidth / 2, 0, GameUtils.screenWidth / 2, GameUtils.screenHeight);
            this.game.drawFrontBuffer();

            GameUtils.applyScreenClip(g);

            drawUnits(g, type, false, 0, 0);
            if (type == 1) {
                drawModeBanner(g);
            }

            this.game.flushBackBuffer();
            GameCanvas.sleepMillis(50);
        }

        // tempA and tempB are copies, so the slots get their home coordinates back as new arrays
        // and only the units change places.
        this.slots[type].positions[index1] = tempA;
        this.slots[type].positions[index2] = tempB;

        clearColumn(type);

        int[][] units = this.slots[type].units;
        // The unit data follows the move, so each unit ends up at the other slot.
        swapContents(units[index1], units[index2]);
    }

    /**
     * Runs one attack. The unit at count of side type moves next to the unit at count of the other
     * side and hits it for its stat 0. If the defender outlasts the hit, the attacker takes the
     * defender's stat 1 back. Dead units are removed, the attacker is marked as acted and walks
     * home, and then the defender's pending effect may strike with index as its roll (1, 0 or -1).
     * Exceptions end the attack without a message.
     */
    private void drawMarker(Graphics g, int type, int index) {
        try {
            int otherType = type == 0 ? 1 : 0;
            int myIndex = this.slots[type].count;
            int otherIndex = this.slots[otherType].count;
            int[] tempA = this.slots[type].positions[myIndex];
            int[] tempB = createTable(otherType)[otherIndex];

            // The attacker stops 20 scaled pixels short of the target, on the side it came from.
            int space = tempA[0] < tempB[0] ? -GameUtils.halfScaledWidth(20) : GameUtils.halfScaledWidth(20);
            // Four steps of a fifth each, then a snap onto the stop point; with options[2] at 2,
            // only the snap is drawn.
            int start = GameUtils.options[2] == 2 ? 5 : 1;
            int speed = (tempB[0] + space - tempA[0]) / 5;
            int speedY = (tempB[1] - tempA[1]) / 5;
            for (int i = start; i < 6; i++) {
                if (i < 5) {
                    tempA[0] += speed;
                    tempA[1] += speedY;
                } else {
                    tempA[0] = tempB[0] + space;
                    tempA[1] = tempB[1];
                }

                clearColumn(type);
                drawBothSides(g, false);
                this.game.flushBackBuffer();
                GameCanvas.sleepMillis(20);
            }

            int attackerIndex = this.slots[type].count;
            int defenderIndex = this.slots[otherType].count;
            try {
                int[] basicAttrs = GameState.unitStats(this.slots[type], this.slots[type].count);
                int[] attrs = GameState.unitStats(this.slots[otherType], this.slots[otherType].count);

                // Both units become revealed (reveal state 0) once they meet.
                if (this.slots[otherType].units[defenderIndex][13] == -1) {
                    this.slots[otherType].units[defenderIndex][13] = 0;
                }
                if (this.slots[type].units[attackerIndex][13] == -1) {
                    this.slots[type].units[attackerIndex][13] = 0;
                }

                // The other unit's health (delta index 2) drops by the moving unit's first stat.
                GameState.setUnitStats(this.slots[otherType], true, this.slots[otherType].count, new int[]{0, 0, -basicAttrs[0]});

                this.game.sound.playMidi(false, 5);

                // damageDealt sums the damage dealt by side 0's units, in both the first hit and the
                // counter-hit.
                if (type == 0) {
                    this.damageDealt += basicAttrs[0];
                }
                // Vibration runs from the second frame to the fifth.
                for (int i = 0; i < 5; i++) {
                    if (i == 1) {
                        SoundManager.vibrate(300);
                    } else if (i == 4) {
                        SoundManager.stopVibration();
                    }
                    // drawUnitState receives {side hit, frame, damage, health left}.
                    drawUnitState(g, type, defenderIndex, attackerIndex, i, new int[]{otherType, i, basicAttrs[0], this.slots[otherType].units[defenderIndex][10]});
                    this.game.flushBackBuffer();
                    GameCanvas.sleepMillis(100);
                }

                // Counter-attack when the other unit's health outlasts the damage taken
                if (attrs[2] - basicAttrs[0] > 0) {
                    if (otherType == 0) {
                        this.damageDealt += attrs[1];
                    }

                    // The moving unit takes the other unit's second stat as damage, and only while
                    // the other unit survived the first hit.
                    GameState.setUnitStats(this.slots[type], true, this.slots[type].count, new int[]{0, 0, -attrs[1]});
                    this.game.sound.playMidi(false, 5);

                    for (int i = 0; i < 5; i++) {
                        if (i == 1) {
                            SoundManager.vibrate(300);
                        } else if (i == 4) {
                            SoundManager.stopVibration();
                        }
                        drawUnitState(g, type, defenderIndex, attackerIndex, i, new int[]{type, i, attrs[1], this.slots[type].units[attackerIndex][10]});
                        this.game.flushBackBuffer();
                        GameCanvas.sleepMillis(100);
                    }
                }

                // Removes every unit whose health dropped to 0 or below, with its fade animation.
                animateSlots(g);

                // The acted marker takes the attacker out of collectTopCards and out of the
                // dialog's entry 0.
                this.slots[type].units[attackerIndex][2] = 0;
            } catch (Exception e) {
            }
            // The attacker's position array was moved in place; this walks it back to its
            // createTable home.
            animateMove(g, type, this.slots[type].count);
            // The defender's pending effect fires on the attacker only when both units are still
            // on the board.
            applyPendingEffect(g, type, index);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Walks the position of slot index of side type back to its createTable home in five steps, or
     * jumps there at once when options[2] is 2. The last step always lands exactly on the home
     * position.
     */
    private void animateMove(Graphics g, int type, int index) {
        int[] startPos = this.slots[type].positions[index];
        int[] endPos = createTable(type)[index];

        int speed = (endPos[0] - startPos[0]) / 5;
        int speedY = (endPos[1] - startPos[1]) / 5;

        int start = GameUtils.options[2] == 2 ? 5 : 1;
        for (int i = start; i < 6; i++) {
            startPos[0] += speed;
            startPos[1] += speedY;
            if (i == 5) {
                startPos[0] = endPos[0];
                startPos[1] = endPos[1];
            }
            clearColumn(type);
            drawBothSides(g, false);
            this.game.flushBackBuffer();
            GameCanvas.sleepMillis(20);
        }
    }

    /**
     * Fires the pending effect held by the unit that was just hit (column 6, level in column 7) at
     * the attacking unit, with deltaX as its applyFlag, then clears it. Nothing happens, and false
     * is returned, when either unit is gone or no effect is pending. Here type is the attacker's
     * side, and attackerType names the side that was hit.
     */
    private boolean applyPendingEffect(Graphics g, int type, int deltaX) {
        try {
            int attackerType = type == 0 ? 1 : 0;
            int attackerIndex = this.slots[attackerType].count;
            int defenderIndex = this.slots[type].count;
            // A unit removed by the hit or the counter-hit leaves its slot empty, which stops the
            // effect.
            if ((this.slots[type].units[defenderIndex][0] == -1) || (this.slots[attackerType].units[attackerIndex][0] == -1)) {
                return false;
            }
            int effect = this.slots[attackerType].units[attackerIndex][6];
            if (effect == -1) {
                return false;
            }
            if (effect >= 0) {
                int pos = this.slots[attackerType].units[attackerIndex][7];
                int iconId = this.rules.readGrowth(effect, 21);

                drawAction(g, iconId, type, this.slots[type].count, effect, pos, deltaX);

                this.slots[attackerType].units[attackerIndex][6] = -1;
                this.slots[attackerType].units[attackerIndex][7] = -1;
            }

            // After the effect, side 0's selectable slots are reset to its occupied ones.
            updateSelectable(0, 0);

            if (this.slots[attackerType].units[attackerIndex][10] <= 0) {
                updateSelectable(attackerType, 0);
            }

            animateMove(g, type, this.slots[type].count);

            animateSlots(g);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Draws one frame of a hit on the pair of units. On frame 0, the unit named in buffer[0] is
     * drawn with image effect 8. Frames 0-2 add a hit sprite: 242+frame while health stays above
     * 0, 247+frame otherwise. From frame 2 on, the damage is shown, rising one pixel per frame.
     */
    private void drawUnitState(Graphics g, int type, int otherIndex, int index, int stage, int[] buffer) {
        int otherType = type == 0 ? 1 : 0;

        int[] tempB = this.slots[otherType].positions[otherIndex];
        int[] tempA = this.slots[type].positions[index];
        drawBothSides(g, false);
        if ((buffer[0] == otherType) && (buffer[1] == 0)) {
            int unitIndex = this.slots[otherType].units[otherIndex][0];
            if (type == 0) {
                unitIndex += 100;
            }
            byte[] tempC = GameUtils.loadCardBytes(0, unitIndex);
            this.game.drawImageBytes(g, tempC, tempB[0], tempB[1], 33, 8);
        }
        if ((buffer[0] == type) && (buffer[1] == 0)) {
            int unitIndex = this.slots[type].units[index][0];
            if (type == 1) {
                unitIndex += 100;
            }
            byte[] tempC = GameUtils.loadCardBytes(0, unitIndex);
            this.game.drawImageBytes(g, tempC, tempA[0], tempA[1], 33, 8);
        } else if ((type == 1) && (this.slots[type].units[index][13] == -1)) {
            GameUtils.drawSprite(g, 0, 209, tempA[0], tempA[1], 33);
        }
        if (this.slots[type].units[index][3] >= 0) {
            GameUtils.drawSprite(g, 1, 213, tempA[0], tempA[1], 33);
        }
        if (stage < 3) {
            int[] temp = buffer[0] == otherType ? tempB : tempA;
            GameUtils.drawSprite(g, 1, (buffer[3] > 0 ? 242 : 247) + stage, temp[0], temp[1] - 15, 3);
        }
        if (stage > 1) {
            int[] temp = buffer[0] == otherType ? tempB : tempA;
            GameUtils.drawNumber(g, 301, temp[0], temp[1] - this.rules.cardHeight - buffer[1], 3, buffer[2]);
        }
    }

    /**
     * Plays a side card. Its kind comes from column 21, or is 7 for cards whose column 22 is 1.
     * The card is flashed as a side-card image, with -1 when side 1 plays onto its own side.
     * drawAction then runs on side increase at column delay, with level pos and applyFlag
     * category.
     */
    private void drawUnitInfo(Graphics g, int type, int increase, int delay, int amount, int pos, int category) {
        int tableIndex = this.rules.readGrowth(amount, 22);
        int effectSprite = this.rules.readGrowth(amount, 21);
        if (tableIndex == 1) {
            effectSprite = 7;
        }
        flashHighlight(g, 1, new int[]{amount, pos}, !((type == 1) && (increase == 1)));
        drawAction(g, effectSprite, increase, delay, amount, pos, category);
    }

    // Image bank of the battle sprites.
    private static final int globalsId = 1;

    // Plays the animation of a card effect of the given kind on one side of
    // the board, then applies the effect to the affected columns.
    private void drawAction(Graphics g, int kind, int side, int column, int cardId, int level,
                            int applyFlag) {
        // Range mode comes from column 20, but kind 7 always hits one slot.
        int rollNum = rules.readGrowth(cardId, 20);
        if (kind == 7) rollNum = 0;
        if (kind == 7) {
            game.sound.playMidi(false, 7);
        } else {
            game.sound.playMidi(false, 6);
        }
        // count is set to the aimed slot first, because applyCard's effect 3 and drawAnimatedRow
        // read it as the main target.
        slots[side].count = column;
        switch (kind) {
        // Kind 0 covers the whole side. Image cardId+230 is stamped on all five slots with effect
        // values 12, 9, 6, 3 and 0, then the effect runs on slots 0-4 without stats.
        case 0: {
            byte[] card = GameUtils.loadCardBytes(globalsId, cardId + 230);
            for (int step = 0; step < 5; step++) {
                for (int cell = 0; cell < 5; cell++) {
                    int x = cellX(side, cell);
                    int y = cellY(side, cell);
                    game.drawImageBytes(game.frontGraphics, card, x, y, 3, 12 - step * 3);
                }
                repaintSide(g, side, -1);
                drawUnits(g, side, false, 0, 0);
                game.flushBackBuffer();
                GameCanvas.sleepMillis(50);
            }
            applyCard(g, side, 0, 5, cardId, level, null, rules.readGrowth(cardId, 19), -1);
            break;
        }
        case 1: {
            // The affected slots are from..to-1, as given by clampLow and clampHigh.
            int from = clampLow(rollNum, column), to = clampHigh(rollNum, column);
            for (int ph = 4; ph >= 0; --ph) {
                selectCardSound(g, side);
                for (int cell = from; cell < to; cell++) {
                    int x = cellX(side, cell);
                    int y = cellY(side, cell) - ph * GameUtils.halfScaledHeight(15);
                    GameUtils.drawSprite(g, globalsId, 250, x, y, 33);
                }
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
            }
            for (int step = 0; step < 3; step++) {
                selectCardSound(g, side);
                drawBlock(g, side);
                for (int cell = from; cell < to; cell++) {
                    int x = cellX(side, cell);
                    int y = cellY(side, cell);
                    drawSlotImage(g, side, cell, x, y);
                    GameUtils.drawSprite(g, globalsId, step + 180, x, y - 7, 33);
                }
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
                GameUtils.applyScreenClip(g);
            }
            // The numbers show stat 2 of the card's stats, which applyCard then adds.
            int[] stats = rules.getMonsterStats(cardId, level);
            drawAnimatedRow(g, side, from, to, stats[2], cardId, -1);
            applyCard(g, side, from, to, cardId, level, stats, rules.readGrowth(cardId, 19), -1);
            for (int step = 0; step < 3; ++step) {
                GameUtils.clearImageCache(globalsId, step + 180);
            }
            break;
        }
        case 2: {
            int from = clampLow(rollNum, column), to = clampHigh(rollNum, column);
            for (int ph = 4; ph >= 0; --ph) {
                selectCardSound(g, side);
                for (int cell = from; cell < to; cell++) {
                    int x = cellX(side, cell);
                    int y = cellY(side, cell) - ph * GameUtils.halfScaledHeight(15);
                    GameUtils.drawSprite(g, globalsId, 251, x, y, 33);
                }
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
            }
            for (int step = 0; step < 3; ++step) {
                selectCardSound(g, side);
                for (int cell = from; cell < to; cell++) {
                    int x = cellX(side, cell);
                    int y = cellY(side, cell);
                    drawSlotImage(g, side, cell, x, y);
                    GameUtils.drawSprite(g, globalsId, step + 183, x, y - 10, 33);
                }
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
            }
            int[] stats = rules.getMonsterStats(cardId, level);
            drawAnimatedRow(g, side, from, to, stats[2], cardId, -1);
            applyCard(g, side, from, to, cardId, level, stats, rules.readGrowth(cardId, 19), -1);
            for (int step = 0; step < 3; ++step) {
                GameUtils.clearImageCache(globalsId, step + 183);
            }
            break;
        }
        case 3: {
            int from = clampLow(rollNum, column), to = clampHigh(rollNum, column);
            // When the effect value is 3, the range comes from getRange(from) and the clamped
            // to is discarded.
            if (rules.readGrowth(cardId, 19) == 3) {
                int[] range = getRange(from);
                from = range[0];
                to = range[1];
            }
            for (int step = 0; step < 6; step++) {
                repaintSide(g, side, -1);
                drawUnits(g, side, false, 0, 0);
                drawBlock(g, side);
                for (int cell = from; cell < to; cell++) {
                    int x = cellX(side, cell);
                    int y = cellY(side, cell);
                    drawSlotImage(g, side, cell, x, y);
                    GameUtils.drawSprite(g, globalsId, 174 + step % 3, x, y, 33);
                }
                GameUtils.applyScreenClip(g);
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
            }
            int[] stats = rules.getMonsterStats(cardId, level);
            drawAnimatedRow(g, side, from, to, stats[2], cardId, -1);
            applyCard(g, side, from, to, cardId, level, stats, rules.readGrowth(cardId, 19), -1);
            for (int step = 0; step < 3; step++) {
                GameUtils.clearImageCache(globalsId, step + 174);
            }
            break;
        }
        // Kind 4 shakes the side for 10 frames while vibrating for up to 2 s.
        case 4: {
            int from = clampLow(rollNum, column), to = clampHigh(rollNum, column);
            SoundManager.vibrate(2000);
            // Shake the screen left and right.
            for (int step = 0; step < 10; step++) {
                int dx = step % 2 == 0 ? -4 : 4;
                // Random.nextInt() may be negative, so nextInt() % 2 adds -1, 0 or 1. Frame 0
                // shifts the side by -5 to -3 and frame 1 by 3 to 5.
                dx = GameUtils.random.nextInt() % 2 + dx;
                int dy = 0;
                drawBlock(g, side);
                g.setColor(0);
                // The side's half is blacked out, and the front buffer is redrawn shifted by dx.
                g.fillRect(slots[side].lastMove[0], 0, slots[side].lastMove[1], GameUtils.screenHeight);
                GameUtils.drawImageAnchored(game.backBufferGraphics, game.frontBuffer,
                        GameUtils.screenWidth / 2 + dx, GameUtils.screenHeight / 2 + dy, 3);
                GameUtils.applyScreenClip(g);
                drawModeBanner(g);
                drawUnits(g, side, false, dx, dy);
                game.flushBackBuffer();
                GameCanvas.sleepMillis(30 + GameUtils.randomInt(GameUtils.random, 50));
            }
            SoundManager.stopVibration();
            int[] stats = rules.getMonsterStats(cardId, level);
            if (rules.readGrowth(cardId, 19) == 3) {
                int[] range = getRange(from);
                from = range[0];
                to = range[1];
            }
            drawAnimatedRow(g, side, from, to, stats[2], cardId, -1);
            applyCard(g, side, from, to, cardId, level, stats, rules.readGrowth(cardId, 19), -1);
            break;
        }
        // Kind 5 drops a column of sprites starting at 177 over the range.
        case 5: {
            int from = clampLow(rollNum, column);
            int to = clampHigh(rollNum, column);
            if (rules.readGrowth(cardId, 19) == 3) {
                int[] range = getRange(from);
                from = range[0];
                to = range[1];
            }
            drawPiece(g, side, from, to, 177);
            int[] stats = rules.getMonsterStats(cardId, level);
            drawAnimatedRow(g, side, from, to, stats[2], cardId, -1);
            applyCard(g, side, from, to, cardId, level, stats, rules.readGrowth(cardId, 19), -1);
            break;
        }
        // Kind 6 draws beams (252) on the aimed column only, then sets timers on every occupied
        // slot in range through applyCard, passing flag 6.
        case 6: {
            int from = clampLow(rollNum, column), to = clampHigh(rollNum, column);
            drawPiece(g, side, column, column + 1, 252);
            for (int step = 0; step < 3; step++) {
                selectCardSound(g, side);
                for (int cell = from; cell < to; cell++) {
                    if (slots[side].units[cell][0] != -1) {
                        int x = cellX(side, cell);
                        int y = cellY(side, cell);
                        g.setClip(x - 20, y - 21 - 7 - (step << 3), x + 40, 14 + (step << 4));
                        GameUtils.drawSprite(g, globalsId, 213, x + step % 2, y, 33);
                        GameUtils.applyScreenClip(g);
                    }
                }
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
            }
            int[] stats = rules.getMonsterStats(cardId, level);
            applyCard(g, side, from, to, cardId, level, stats, rules.readGrowth(cardId, 19), kind);
            break;
        }
        // Kind 7 attaches the card to the aimed unit. applyCard's effect 5 stores it as an
        // attachment when its column 19 is 5 or 6, and as the unit's pending effect otherwise.
        case 7: {
            int x = cellX(side, column), y = cellY(side, column);
            drawPiece(g, side, column, column + 1, 252);
            for (int step = 0; step < 3; step++) {
                selectCardSound(g, side);
                GameUtils.drawSprite(g, globalsId, step + 204, x, y, 33);
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
            }
            applyCard(g, side, column, column + 1, cardId, level, null, 5, -1);
            break;
        }
        // Kinds 8 and 9 pass applyFlag on, so their effects act only when it is nonzero; a failed
        // roll passes 0.
        case 8: {
            int from = clampLow(rollNum, column), to = clampHigh(rollNum, column);
            drawPiece(g, side, from, to, 252);
            for (int step = 0; step < 3; step++) {
                selectCardSound(g, side);
                for (int cell = from; cell < to; cell++) {
                    if (slots[side].units[cell][0] != -1) {
                        int x = cellX(side, cell);
                        int y = cellY(side, cell);
                        if (slots[side].units[cell][0] != -1) {
                            GameUtils.drawSprite(g, globalsId, step + 186, x, y, 33);
                        }
                    }
                }
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
            }
            drawAnimatedRow(g, side, from, to, 0, cardId, applyFlag);
            applyCard(g, side, from, to, cardId, level, null, rules.readGrowth(cardId, 19), applyFlag);
            for (int step = 0; step < 3; ++step) {
                GameUtils.clearImageCache(globalsId, step + 186);
            }
            break;
        }
        case 9: {
            int from = clampLow(rollNum, column), to = clampHigh(rollNum, column);
            for (int step = 0; step < 6; step++) {
                selectCardSound(g, side);
                for (int cell = from; cell < to; cell++) {
                    if (slots[side].units[cell][0] != -1) {
                        int x = cellX(side, cell);
                        int y = cellY(side, cell);
                        if (slots[side].units[cell][0] != -1) {
                            GameUtils.drawSprite(g, globalsId, 209, x - 5, y - rules.cardHeight, 33);
                            GameUtils.drawSprite(g, globalsId, 210, x + 5, y - rules.cardHeight + (step % 2 << 1), 33);
                        }
                    }
                }
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
            }
            drawAnimatedRow(g, side, from, to, 0, cardId, applyFlag);
            applyCard(g, side, from, to, cardId, level, null, rules.readGrowth(cardId, 19), applyFlag);
            for (int step = 0; step < 3; ++step) {
                GameUtils.clearImageCache(globalsId, step + 209);
            }
            break;
        }
        default:
            break;
        }
    }

    // Applies an effect to the occupied columns from..to-1 of one side,
    // then repaints the board.
    private void applyCard(Graphics g, int side, int from, int to, int cardId,
                           int level, int[] stats, int effect, int flag) {
        // Applies the effect to each occupied slot from..to-1 of side, then removes units left
        // without health.
        for (int cell = from; cell < to; cell++) {
            int unitId;
            if ((unitId = slots[side].units[cell][0]) != -1) {
                switch (effect) {
                // Effect 0 sets the side's field card and level. It attaches the card to units
                // whose kind it lists and detaches it from the others, and updateGrowth carries
                // each unit's health change.
                case 0: {
                    slots[side].scores[0] = cardId;
                    slots[side].scores[1] = level;
                    int kindValue = rules.readStat(unitId, rules.kindIndex);
                    if (rules.readGrowth(cardId, kindValue + 6) == 1) {
                        int oldA = slots[side].units[cell][11];
                        int oldB = slots[side].units[cell][12];
                        slots[side].units[cell][11] = cardId;
                        slots[side].units[cell][12] = level;
                        updateGrowth(side, cell, oldA, oldB, cardId, level);
                        break;
                    }
                    int oldA = slots[side].units[cell][11];
                    int oldB = slots[side].units[cell][12];
                    slots[side].units[cell][11] = -1;
                    slots[side].units[cell][12] = -1;
                    updateGrowth(side, cell, oldA, oldB, -1, -1);
                    break;
                }
                // Effect 1 adds stats to every unit in range and reveals face-down ones.
                case 1:
                    GameState.setUnitStats(slots[side], true, cell, stats);
                    if (slots[side].units[cell][13] == -1) {
                        slots[side].units[cell][13] = 0;
                    }
                    break;
                // Effect 2 adds stats only to units of a kind the card lists.
                case 2:
                    if (canPlace(unitId, cardId)) {
                        GameState.setUnitStats(slots[side], true, cell, stats);
                        if (slots[side].units[cell][13] == -1) {
                            slots[side].units[cell][13] = 0;
                        }
                    }
                    break;
                // Effect 3 gives the aimed slot the full stats and every other slot half of stat 2
                // only: 8 gives 4, and 7 gives 3.
                case 3:
                    if (cell == slots[side].count) {
                        GameState.setUnitStats(slots[side], true, cell, stats);
                    } else {
                        GameState.setUnitStats(slots[side], true, cell, new int[]{0, 0, stats[2] / 2});
                    }
                    if (slots[side].units[cell][13] == -1) {
                        slots[side].units[cell][13] = 0;
                    }
                    break;
                // Effect 4 sets the unit's timer to stat 0, and beginTurn counts it down.
                case 4:
                    slots[side].units[cell][3] = stats[0];
                    break;
                // Effects 5 and 6 always write slot from, however many slots are in range. A card
                // whose column 19 is 5 or 6 goes into columns 4-5, the attachment recalcSlots
                // adds, with updateGrowth. Any other card goes into columns 6-7 as the pending
                // effect.
                case 5:
                case 6: {
                    int oldA = slots[side].units[from][4];
                    int oldB = slots[side].units[from][5];
                    int switchVal = rules.readGrowth(cardId, 19);
                    if (switchVal != 5 && switchVal != 6) {
                        slots[side].units[from][6] = cardId;
                        slots[side].units[from][7] = level;
                        break;
                    }
                    slots[side].units[from][4] = cardId;
                    slots[side].units[from][5] = level;
                    updateGrowth(side, from, oldA, oldB, cardId, level);
                    break;
                }
                // Effect 7 removes the attachment and the pending effect when flag is nonzero,
                // taking back the attachment's health change through updateGrowth.
                case 7:
                    if (flag != 0) {
                        int oldA = slots[side].units[cell][4];
                        int oldB = slots[side].units[cell][5];
                        slots[side].units[cell][4] = -1;
                        slots[side].units[cell][5] = -1;
                        slots[side].units[cell][6] = -1;
                        slots[side].units[cell][7] = -1;
                        updateGrowth(side, cell, oldA, oldB, -1, -1);
                    }
                    break;
                // Effect 8 lowers a unit above level 0 by one level when flag is nonzero. Stats
                // are rebuilt for the new level, but health never rises above its old value:
                // health 5 rebuilt to 7 stays 5, and rebuilt to 3 becomes 3.
                case 8: {
                    int[] unit;
                    if (flag != 0 && (unit = slots[side].units[cell])[1] > 0) {
                        unit[1]--;
                        int previous = unit[10];
                        recalcSlots(side, cell);
                        unit[10] = Math.min(unit[10], previous);
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
        // Units whose health reached 0 fade out here.
        animateSlots(g);
    }

    /**
     * Repaints one side's half from the front buffer and draws its units with labels.
     */
    private void selectCardSound(Graphics g, int side) {
        repaintSide(g, side, -1);
        drawUnits(g, side, true, 0, 0);
    }

    /**
     * Full redraw: background, both sides' units (with labels when paintOnly is true) and the
     * banner.
     */
    private void drawBothSides(Graphics g, boolean paintOnly) {
        game.drawFrontBuffer();
        drawUnits(g, 0, paintOnly, 0, 0);
        drawUnits(g, 1, paintOnly, 0, 0);
        drawModeBanner(g);
    }

    /**
     * While side 1 moves, a black strip from y 19 and sprite 218 mark the top of the screen.
     */
    private void drawModeBanner(Graphics g) {
        if (mode == 1) {
            g.setColor(0);
            Image image = GameUtils.getCachedImage(globalsId, 218);
            g.fillRect(0, 19, GameUtils.screenWidth, image.getHeight() + 2);
            GameUtils.drawSprite(g, globalsId, 218, GameUtils.screenWidth / 2, 20, 17);
        }
    }

    /**
     * Restores the side's half from the front buffer under a clip, then removes the clip and
     * redraws the banner.
     */
    private void repaintSide(Graphics g, int side, int unused) {
        drawBlock(g, side);
        game.drawFrontBuffer();
        GameUtils.applyScreenClip(g);
        drawModeBanner(g);
    }

    // Recomputes a unit after its equipment changed from (oldA, oldB) to
    // (newA, newB), carrying the change of the third stat over to unit[10].
    private void updateGrowth(int side, int index, int oldA, int oldB, int newA, int newB) {
        // recalcSlots rebuilds the stats, and column 10 is then set to the health from before the
        // rebuild plus the change, so earlier damage is kept. For example, health 4 with an old
        // stat 2 of 3 and a new one of 5 becomes 6.
        int[] unit = slots[side].units[index];
        int[] before = computeBounds(unit[0], unit[1], oldA, oldB);
        int[] after;
        int delta = (after = computeBounds(unit[0], unit[1], newA, newB))[2] - before[2];
        int previous = unit[10];
        recalcSlots(side, index);
        if (unit[0] >= 0) {
            unit[10] = previous + delta;
        }
    }

    /**
     * Returns the stat change of attachment variantA at level variantB for a unit with id page and
     * level rarity. Ids 44-46 scale the unit's base stats by percent; for example, a base stat 2
     * of 20 with 150 gives 30. Other ids give their stats as listed.
     */
    private int[] computeBounds(int page, int rarity, int variantA, int variantB) {
        int[] cap = this.rules.getMonsterStats(variantA, variantB);
        int[] base = this.rules.getUnitStats(page, rarity);
        // modifiers 44-46 are percentages of the unit's base stats
        if (variantA == 44 || variantA == 45 || variantA == 46) {
            return new int[]{base[0] * cap[0] / 100, base[1] * cap[1] / 100, base[2] * cap[2] / 100};
        }
        return cap;
    }

    /**
     * clampLow and clampHigh turn a range mode and an aimed slot into the half-open slot range
     * [low, high). Mode 0 gives the slot alone (2 gives 2..3), mode 1 its row (slot 1 gives 0..3,
     * slot 4 gives 3..5), and mode 2 all five (0..5). Other modes give the empty range 0..0.
     */
    private static int clampLow(int kind, int value) {
        switch (kind) {
            case 0: {
                return value;
            }
            case 1: {
                return value < 3 ? 0 : 3;
            }
            case 2: {
                return 0;
            }
        }
        return 0;
    }

    private static int clampHigh(int kind, int value) {
        switch (kind) {
            case 0: {
                return value + 1;
            }
            case 1: {
                return value < 3 ? 3 : 5;
            }
            case 2: {
                return 5;
            }
        }
        return 0;
    }

    /**
     * Fixed slot ranges for effect-3 cards, keyed by the clamped start slot: 0 gives 0..2, 1 gives
     * 0..3, 2 gives 1..3, and 3 and 4 give 3..5. Other values give null.
     */
    private static int[] getRange(int kind) {
        switch (kind) {
            case 0: {
                return new int[]{0, 2};
            }
            case 1: {
                return new int[]{0, 3};
            }
            case 2: {
                return new int[]{1, 3};
            }
            case 3:
            case 4: {
                return new int[]{3, 5};
            }
        }
        return null;
    }

    /**
     * Shows the effect's numbers or markers over each occupied slot from i to end-1 for three
     * frames, rising one pixel per frame, plus a fourth frame without them. Effects 7 and 8 show
     * sprite 263 plus or minus index (the roll). Effect 2 shows only over matching kinds, and
     * effect 3 shows the full value on the aimed slot and half elsewhere, as applyCard applies it.
     */
    private void drawAnimatedRow(Graphics graphics, int side, int i, int end, int screenY, int kindCell, int index) {
        for (int step = 0; step < 4; ++step) {
            this.selectCardSound(graphics, side);
            this.drawBlock(graphics, side);
            for (int ii = i; ii < end; ++ii) {
                int cardId = this.slots[side].units[ii][0];
                if (cardId < 0) continue;
                int xPos = this.cellX(side, ii);
                int yPos = this.cellY(side, ii);
                switch (this.rules.readGrowth(kindCell, 19)) {
                    case 7: {
                        if (step >= 3) continue;
                        GameUtils.drawSprite(graphics, 1, index + 263, xPos, yPos - this.rules.cardHeight - step, 3);
                        continue;
                    }
                    case 8: {
                        if (step >= 3) continue;
                        GameUtils.drawSprite(graphics, 1, 263 - index, xPos, yPos - this.rules.cardHeight - step, 3);
                        continue;
                    }
                    case 2: {
                        if (!this.canPlace(cardId, kindCell)) continue;
                        if (step >= 3) continue;
                        GameUtils.drawNumber(graphics, 301, xPos, yPos - this.rules.cardHeight - step, 3, screenY);
                        continue;
                    }
                    case 3: {
                        if (ii == this.slots[side].count) {
                            if (step >= 3) continue;
                            GameUtils.drawNumber(graphics, 301, xPos, yPos - this.rules.cardHeight - step, 3, screenY);
                            continue;
                        }
                        if (step >= 3) continue;
                        GameUtils.drawNumber(graphics, 301, xPos, yPos - this.rules.cardHeight - step, 3, screenY / 2);
                        continue;
                    }
                }
                if (step >= 3) continue;
                GameUtils.drawNumber(graphics, 301, xPos, yPos - this.rules.cardHeight - step, 3, screenY);
            }
            game.flushBackBuffer();
            GameCanvas.sleepMillis(100);
            GameUtils.applyScreenClip(graphics);
        }
    }

    /**
     * True when card kindCell lists the kind of unit id slot (column kind+6 is 1).
     */
    private boolean canPlace(int slot, int kindCell) {
        int kindIndex = this.rules.readStat(slot, this.rules.kindIndex);
        return this.rules.readGrowth(kindCell, kindIndex + 6) == 1;
    }

    /**
     * Draws a side's unit straight from its image bytes with a random effect value 0..9, revealing
     * it first; side 1 uses ids 100 higher.
     */
    private void drawSlotImage(Graphics graphics, int slot, int var, int screenX, int screenY) {
        if (this.slots[slot].units[var][0] < 0) {
            return;
        }
        if (this.slots[slot].units[var][13] == -1) {
            this.slots[slot].units[var][13] = 0;
        }
        int cardId = this.slots[slot].units[var][0];
        if (slot == 1) {
            cardId += 100;
        }
        byte[] bytes = GameUtils.loadCardBytes(0, cardId);
        game.drawImageBytes(graphics, bytes, screenX, screenY, 33, GameUtils.randomInt(GameUtils.random, 10));
    }

    /**
     * Draws a column of sprite frames from each slot from i to end-1 up to the top of the screen.
     * Sprite 252 plays 3 frames (0, 1, 2), and other kinds play 5 frames (0, 1, 2, 1, 0).
     */
    private void drawPiece(Graphics graphics, int side, int i, int end, int kind) {
        int n = kind == 252 ? 3 : 5;
        for (int ii = 0; ii < n; ++ii) {
            this.selectCardSound(graphics, side);
            this.drawUnits(graphics, side, false, 0, 0);
            this.drawBlock(graphics, side);
            for (int ix = i; ix < end; ++ix) {
                int xPos = this.cellX(side, ix);
                int posY = this.cellY(side, ix);
                int let = ii >= 3 ? 4 - ii : ii;
                Image image = GameUtils.getCachedImage(1, kind + let);
                int height = image.getHeight();
                for (int stage = posY; stage > 0; stage -= height) {
                    GameUtils.drawSprite(graphics, 1, kind + let, xPos, stage, 33);
                }
            }
            GameUtils.applyScreenClip(graphics);
            game.flushBackBuffer();
            GameCanvas.sleepMillis(70);
        }
    }

    /**
     * Rebuilds the selectable slots of side for one step, with button picking the rule. It then
     * moves count to the first selectable slot when the current slot is not selectable; a negative
     * count is left alone.
     */
    private void updateSelectable(int side, int button) {
        this.blocked[side] = new boolean[5];
        int cur = this.slots[side].count;
        int sel = this.slots[side].selected;
        for (int i = 0; i < 5; ++i) {
            int[] unit = this.slots[side].units[i];
            switch (button) {
                // -10: every slot but the current one, for choosing a swap partner.
                case -10: {
                    if (i == cur) break;
                    this.blocked[side][i] = true;
                    break;
                }
                // -1: all slots.
                case -1: {
                    this.blocked[side][i] = true;
                    break;
                }
                // 22: sacrifices for a level-2 summon. With both kinds of payment possible and
                // nothing chosen yet, any free level-0 or level-1 unit. With two level-0 units
                // possible, a free level-0 unit other than the first choice. Otherwise, a free
                // level-1 unit.
                case 22: {
                    boolean judge2 = GameState.countUnits(this.slots[side], 1) >= 2;
                    boolean judge1 = GameState.countUnits(this.slots[side], 2) >= 1;
                    if (judge2 && judge1 && sel == -1) {
                        if (unit[1] >= 0 && unit[1] < 2 && unit[2] == -1) {
                            this.blocked[side][i] = true;
                            break;
                        }
                        break;
                    }
                    if (judge2) {
                        if (unit[1] != 0 || unit[2] != -1 || sel == i) break;
                        this.blocked[side][i] = true;
                        break;
                    }
                    if (!judge1) break;
                    if (unit[1] != 1 || unit[2] != -1) break;
                    this.blocked[side][i] = true;
                    break;
                }
                // 21: a free level-0 unit other than the chosen one, for level-1 summons.
                case 21: {
                    if (unit[0] < 0 || unit[1] >= 1 || unit[2] != -1 || sel == i) break;
                    this.blocked[side][i] = true;
                    break;
                }
                // 20: an empty slot, for level-0 summons.
                case 20: {
                    if (unit[0] != -1 || sel == i) break;
                    this.blocked[side][i] = true;
                    break;
                }
                // 3: occupied slots not covered by a unit in slot 3 (covering 0 and 1) or in slot
                // 4 (covering 1 and 2), the same rule as compactIndices.
                case 3: {
                    if (unit[0] < 0) break;
                    boolean[] cell = new boolean[]{true, true, true, true, true};
                    if (this.slots[side].units[3][0] != -1) {
                        cell[0] = false;
                        cell[1] = false;
                    }
                    if (this.slots[side].units[4][0] != -1) {
                        cell[1] = false;
                        cell[2] = false;
                    }
                    for (int j = 0; j < 5; ++j) {
                        if (this.slots[side].units[j][0] != -1) continue;
                        cell[j] = false;
                    }
                    if (!cell[i]) break;
                    this.blocked[side][i] = true;
                    break;
                }
                // 2: occupied slots without the acted marker.
                case 2: {
                    if (unit[0] < 0 || unit[2] != -1) break;
                    this.blocked[side][i] = true;
                    break;
                }
                // 1: empty slots.
                case 1: {
                    if (unit[0] != -1) break;
                    this.blocked[side][i] = true;
                    break;
                }
                // 0: occupied slots.
                case 0: {
                    if (unit[0] < 0) break;
                    this.blocked[side][i] = true;
                }
            }
        }
        // keep the cursor on a selectable cell
        if (cur < 0 || this.blocked[side][cur]) {
            return;
        }
        // The first selectable slot takes the cursor; with none, count stays unchanged.
        for (int i = 0; i < 5; ++i) {
            if (!this.blocked[side][i]) continue;
            this.slots[side].count = i;
            break;
        }
    }

    /**
     * Moves count of side d steps through the top-to-bottom order 0, 3, 1, 4, 2, wrapping around,
     * and stops at the first selectable slot. For example, from slot 3 with d of 1, slot 1 blocked
     * and slot 4 selectable, count becomes 4. With no selectable slot, count stays unchanged.
     */
    private void moveSelection(int side, int d) {
        int i;
        int[] arr = new int[]{0, 3, 1, 4, 2};
        int fk = 0;
        for (i = 0; i < 5; ++i) {
            if (this.slots[side].count != arr[i]) continue;
            fk = i;
            break;
        }
        for (i = 0; i < 5; ++i) {
            if ((fk += d) < 0) {
                fk = 4;
            }
            if (fk >= 5) {
                fk = 0;
            }
            if (!this.blocked[side][arr[fk]]) continue;
            this.slots[side].count = arr[fk];
            break;
        }
    }

    /**
     * Rebuilds the stats of slot i of side, or of all five slots when i is negative. First come
     * the base stats for the unit's id and level. Then its attachment is added (column 4 taken
     * modulo 100, level in column 5, with 44-46 as percentages), then the side's field card when
     * the unit carries it (column 11), then the stage bonus.
     */
    private void recalcSlots(int side, int i) {
        int ii = i < 0 ? 0 : i;
        int end = i < 0 ? 5 : i + 1;
        for (i = ii; i < end; ++i) {
            int[] unit = this.slots[side].units[i];
            if (unit[0] < 0) continue;
            int[] unit2 = this.rules.getUnitStats(unit[0], unit[1]);
            GameState.setUnitStats(this.slots[side], false, i, unit2);
            int modifier = unit[4];
            int level = unit[5];
            if (modifier >= 0) {
                int modId = modifier % 100;
                int[] base = unit2;
                if (base == null) {
                    base = this.rules.getUnitStats(this.slots[side].units[i][0], this.slots[side].units[i][1]);
                }
                if (modId != 44 && modId != 45 && modId != 46) {
                    GameState.setUnitStats(this.slots[side], true, i, this.rules.getMonsterStats(modId, level));
                } else {
                    // modifiers 44-46 are percentages of the unit's base stats
                    int[] cap = this.rules.getMonsterStats(modId, level);
                    GameState.setUnitStats(this.slots[side], true, i, new int[]{base[0] * cap[0] / 100, base[1] * cap[1] / 100, base[2] * cap[2] / 100});
                }
            }
            if (this.slots[side].units[i][0] >= 0 && this.slots[side].scores[0] >= 0 && this.slots[side].units[i][11] >= 0) {
                GameState.setUnitStats(this.slots[side], true, i, this.rules.getMonsterStats(this.slots[side].scores[0], this.slots[side].scores[1]));
            }
            // getUnitDefaults gives {kind, column offset, amount}: units of that kind get amount
            // added to column 8 plus the offset, so {k, 2, 3} adds 3 to column 10.
            int[] a2 = CardTable.getUnitDefaults(GameUtils.level);
            if (this.rules.readStat(unit[0], this.rules.kindIndex) == a2[0]) {
                unit[8 + a2[1]] += a2[2];
            }
        }
    }

    /**
     * Removes every occupied unit of both sides whose health is 0 or less, with a five-frame fade.
     * Three copies of its image, brightened by 0, -4 and -8, are shown through image slot 297,
     * then the fixed images 298 and 299. The slot is then cleared and the card image evicted.
     */
    private void animateSlots(Graphics graphics) {
        for (int slot = 0; slot < 2; ++slot) {
            for (int var = 0; var < 5; ++var) {
                int[][] units = this.slots[slot].units;
                if (units[var][0] < 0 || units[var][10] > 0) continue;
                this.drawBothSides(graphics, false);
                int cardId = units[var][0];
                if (slot == 1) {
                    cardId += 100;
                }
                byte[] bytes = GameUtils.loadCardBytes(0, cardId);
                if (this.rules.cardImages[298] == null) {
                    this.rules.cardImages[298] = GameUtils.createImageFromPath(GameUtils.getLabel(12));
                }
                if (this.rules.cardImages[299] == null) {
                    this.rules.cardImages[299] = GameUtils.createImageFromPath(GameUtils.getLabel(13));
                }
                game.sound.playMidi(false, 8);
                // three colour-shifted frames of the card, then the fixed frames 298 and 299
                for (int i2 = 0; i2 < 5; ++i2) {
                    if (i2 < 3) {
                        byte[] a2 = game.imageFilter.brighten(bytes, -(i2 << 2));
                        this.rules.cardImages[297] = GameUtils.createImageFromBytes(a2);
                        // The unit's id points at the fade images while they play. Ids 297-299 are
                        // at least 209, so drawUnits never draws them face down, and at least 100,
                        // so side 1 adds no offset.
                        units[var][0] = 297;
                    } else {
                        int sub = i2 - 3;
                        units[var][0] = 298 + sub;
                    }
                    this.drawBothSides(graphics, false);
                    game.flushBackBuffer();
                    GameCanvas.sleepMillis(50);
                }
                // Clearing the row ends the fade, and the slot then reads as empty everywhere.
                units[var] = GameUtils.createFilledIntArray(units[var].length);
                if (this.rules.cardImages[cardId] == null) continue;
                GameUtils.clearImageCache(0, cardId);
            }
        }
    }

    /**
     * Result phase, driven by state[1]. Step 0 counts the win for the side findFreeSlot names,
     * flashes the result and picks the mode's next step: 100/200 in mode 0, 500/600 in mode 1,
     * 700/800 in mode 2, the second of each pair when side 1 won. Those steps score the outcome
     * through drawAnimation and move to a prompt (1000, 1100 or 1200). 9000 starts the next
     * battle, 10000 leaves and 20000 plays the ending.
     */
    private void runStateMachine(Graphics graphics) {
        switch (this.state[1]) {
            case 0: {
                this.drawBothSides(graphics, false);
                // i is the winner, and it indexes winCounts.
                int i = this.findFreeSlot();
                this.winCounts[i]++;
                this.winCounts[2]++;
                int backdropId = i == 0 ? 267 : 268;
                game.sound.playMidi(false, backdropId == 267 ? 2 : 3);
                byte[] backdrop = GameUtils.loadCardBytes(1, backdropId);
                // Six frames of the win image (267) or the loss image (268), 50 ms each, then a
                // one-second pause.
                for (int k = 0; k <= 5; ++k) {
                    try {
                        Image image = Image.createImage(backdrop, 0, backdrop.length);
                        int centerX = GameUtils.screenWidth / 2;
                        int centerY = GameUtils.screenHeight / 2;
                        GameUtils.drawImageAnchored(graphics, image, centerX, centerY, 3);
                        game.flushBackBuffer();
                        GameCanvas.sleepMillis(50);
                    }
                    catch (Exception e) {}
                }
                GameCanvas.sleepMillis(1000);
                int adjust = 0;
                switch (this.rules.cursor) {
                    case 0: {
                        adjust = 100;
                        break;
                    }
                    case 1: {
                        adjust = 500;
                        break;
                    }
                    case 2: {
                        adjust = 700;
                    }
                }
                this.rules.reset();
                GameCanvas.adjustMix(10);
                // For example, mode 1 with side 1 winning gives 500 + 100 = 600.
                this.setState(-1, adjust + i * 100, 0, 0, 0, 0);
                return;
            }
            case 100: {
                this.mode = 0;
                game.drawFrontBuffer();
                if (GameUtils.isCurrentStageOpen()) {
                    String text = GameUtils.getStageText();
                    String testTag = new StringBuffer().append("chat_").append(text).toString();
                    // The first and second wins use different chat pages, 1 and 3.
                    int page2 = this.winCounts[0] == 2 ? 3 : 1;
                    GameUtils.showChat(graphics, testTag, page2, true);
                    // On the first win of the stage, progress is saved and the reward is shown
                    // with a continue-or-leave prompt. On the second win, the saved counts reset,
                    // the stage number advances and a prize card is given; at stage 30 the ending
                    // starts instead.
                    switch (this.winCounts[0]) {
                        case 1: {
                            this.setParams(this.winCounts[0], this.winCounts[1], this.winCounts[2]);
                            this.drawAnimation(graphics, 0, 2, 1);
                            this.setState(-1, 1200, 0, 0, 0, 0);
                            return;
                        }
                        case 2: {
                            this.setParams(0, 0, 0);
                            GameUtils.stageScores[0]++;
                            if (GameUtils.stageScores[0] == 30) {
                                game.drawTransition(graphics);
                                this.setState(-1, 20000, 0, 0, 0, 0);
                                return;
                            }
                            GameUtils.level = GameUtils.getLevelIndex(GameUtils.stageScores[0]);
                            this.drawAnimation(graphics, 2, 2, 1);
                            this.setState(-1, 1200, 0, 0, 0, 0);
                        }
                    }
                } else {
                    this.drawAnimation(graphics, 0, 1, 1);
                    this.setState(-1, 1100, 0, 0, 0, 0);
                }
                return;
            }
            // The first loss saves progress, takes the penalty and offers continue or leave. The
            // second loss resets the counts and offers only leaving.
            case 200: {
                this.mode = 1;
                game.drawFrontBuffer();
                if (GameUtils.isCurrentStageOpen()) {
                    String text = GameUtils.getStageText();
                    String firstTag = new StringBuffer().append("chat_").append(text).toString();
                    int secondWin = this.winCounts[1] == 2 ? 4 : 2;
                    GameUtils.showChat(graphics, firstTag, secondWin, true);
                    switch (this.winCounts[1]) {
                        case 1: {
                            this.setParams(this.winCounts[0], this.winCounts[1], this.winCounts[2]);
                            this.drawAnimation(graphics, 1, 2, 1);
                            this.setState(-1, 1200, 0, 0, 0, 0);
                            return;
                        }
                        case 2: {
                            this.setParams(0, 0, 0);
                            this.drawAnimation(graphics, 1, 1, 1);
                            this.setState(-1, 1100, 0, 0, 0, 0);
                        }
                    }
                } else {
                    this.drawAnimation(graphics, 1, 1, 1);
                    this.setState(-1, 1100, 0, 0, 0, 0);
                }
                return;
            }
            // Prompt screens redraw the choice cursor every frame, on row state[2] for the
            // two-choice prompt.
            case 1000:
            case 1100:
            case 1200: {
                graphics.setColor(0);
                graphics.fillRect(GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20) - 24 - 20, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(6), 41, GameUtils.halfScaledHeight(33));
                if (this.state[1] != 1200) {
                    this.drawIcon(graphics, 1, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20), GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(23));
                } else {
                    this.drawIcon(graphics, 1, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20), GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(15) + this.state[2] * GameUtils.halfScaledHeight(15));
                }
                game.flushBackBuffer();
                return;
            }
            // A mode-1 win keeps the highest total battle count in the stored rank record.
            case 500: {
                int[] arr = new int[]{0};
                if (GameUtils.storeExists("rank")) {
                    arr = GameUtils.loadIntArray("rank", true);
                }
                if (this.winCounts[2] > arr[0]) {
                    GameUtils.saveIntArray("rank", new int[]{this.winCounts[2]}, true);
                }
                this.mode = 0;
                this.drawAnimation(graphics, 0, 2, 1);
                this.setState(-1, 1200, 0, 0, 0, 0);
                return;
            }
            case 600: {
                this.drawAnimation(graphics, 1, 1, 1);
                this.setState(-1, 1100, 0, 0, 0, 0);
                return;
            }
            // Mode 2: step 0 moves state[2] to 100 and waits there. At 200, the reward is shown
            // with rate 4 when side 0 won, 2 otherwise.
            case 700: 
            case 800: {
                int j = this.state[1] == 700 ? 0 : 1;
                switch (this.state[2]) {
                    case 0: {
                        this.state[2] = 100;
                        return;
                    }
                    case 100: {
                        return;
                    }
                    case 200: {
                        this.drawAnimation(graphics, 0, 0, j == 0 ? 4 : 2);
                        this.setState(-1, 1100, 0, 0, 0, 0);
                    }
                }
                return;
            }
            // The ending runs over three frames: the story, then chats 80 and 81, then the exit
            // step.
            case 20000: {
                switch (this.state[2]) {
                    case 0: {
                        GameUtils.showStory(graphics, 8, 0);
                        game.drawTransition(graphics);
                        this.setState(-1, -1, 100, 0, 0, 0);
                        return;
                    }
                    case 100: {
                        GameUtils.showChat(graphics, "chat_80", 0, true);
                        game.drawTransition(graphics);
                        this.rules.reset();
                        SetupScreen.drawSplash(game.frontGraphics);
                        this.setState(-1, -1, 200, 0, 0, 0);
                        return;
                    }
                    case 200: {
                        GameUtils.showChat(graphics, "chat_81", 0, true);
                        game.drawTransition(graphics);
                        this.setState(-1, 10000, 0, 0, 0, 0);
                        game.menuScreen.drawBackdrop(true);
                        this.rules.reset();
                        return;
                    }
                }
                return;
            }
            // Next battle: after a second stage win in mode 0, state 0 reloads the counts, which
            // setParams has reset; otherwise state 100 rebuilds the battle and keeps them.
            case 9000: {
                if (this.needsRedraw) {
                    for (int i = 59; i <= 63; ++i) {
                        this.drawCachedLabel(graphics, i, 2);
                    }
                }
                if (this.rules.cursor == 0 && this.winCounts[0] == 2) {
                    this.setState(0, 0, 0, 0, 0, 0);
                    return;
                }
                this.setState(100, 0, 0, 0, 0, 0);
                return;
            }
            // Leaving. When stageScores[1], which rewards and penalties change, is 0 or below, a
            // message shows for 2 s and the menu opens. Otherwise the setup screen opens for the
            // same mode.
            case 10000: {
                if (this.needsRedraw) {
                    for (int l2 = 59; l2 <= 63; ++l2) {
                        this.drawCachedLabel(graphics, l2, 2);
                    }
                }
                GameUtils.resetState();
                if (GameUtils.stageScores[1] <= 0) {
                    String[] text = GameUtils.getTextSlice(57, 3);
                    GameUtils.drawTitleBar(graphics, GameUtils.halfScaledHeight(55), -1, -1);
                    GameUtils.drawTextLines(graphics, text, 0, 0, 0xFFFFFF);
                    game.flushBackBuffer();
                    GameCanvas.sleepMillis(2000);
                    this.game.setScreenState(1000, 0, 0, 0);
                    game.menuScreen.setState(2000, 0, 0, 0);
                    this.rules.reset();
                    game.menuScreen.drawBackdrop(true);
                } else {
                    this.game.setScreenState(2000, 0, 0, 0);
                    game.setupScreen.setState(0, 0, this.rules.cursor, 0);
                }
            }
        }
    }

    /**
     * Returns the winning side: the other side of the first side that has no unit with positive
     * health, checking side 0 first, or -1 while both sides have one. If both sides are empty, 1
     * is returned.
     */
    private int findFreeSlot() {
        for (int i = 0; i < 2; ++i) {
            int j;
            boolean b = false;
            for (j = 0; j < 5; ++j) {
                if (this.slots[i].units[j][10] <= 0) continue;
                b = true;
            }
            if (b) continue;
            j = i == 0 ? 1 : 0;
            return j;
        }
        return -1;
    }

    public final void setState(int n, int n2, int n3, int n4, int n5, int n6) {
	if (n >= 0) {
	    this.state[0] = n;
	}
	if (n2 >= 0) {
	    this.state[1] = n2;
	}
	if (n3 >= 0) {
	    this.state[2] = n3;
	}
	if (n4 >= 0) {
	    this.state[3] = n4;
	}
	if (n5 >= 0) {
	    this.state[4] = n5;
	}
	if (n6 >= 0) {
	    this.state[5] = n6;
	}
    }

    private int columnOffset(final int side, final int index) {
	final int[] unit = this.slots[side].units[index];
	if (unit[6] >= 0) {
	    if (GameUtils.randomInt(GameUtils.random, 100) < this.rules.getMonsterStats(unit[6], unit[7])[0]) {
		return 1;
	    } else {
		return 0;
	    }
	}
	return -1;
    }

    private static void setParams(final int wins0, final int wins1, final int total) {
	GameUtils.stageScores[5] = wins0;
	GameUtils.stageScores[6] = wins1;
	GameUtils.stageScores[7] = total;
    }

    public final void handlePointer(final int x, final int y) {
	switch (this.state[0]) {
	case 0:
	    if (this.rules.cursor == 0) {
		GameUtils.findHit(GameUtils.okRects, x, y);
		if (GameUtils.hitIndex == 0) {
		    GameUtils.onStoryKey(9);
		} else {
		    GameUtils.onStoryKey(131);
		}
		return;
	    }
	    break;
	case 500:
	    if (this.state[1] == 100) {
		GameUtils.findHit(GameUtils.toggleRects, x, y);
		if (GameUtils.hitIndex != 0 && GameUtils.hitIndex != 1) {
		    return;
		}
		if (GameUtils.selection == GameUtils.hitIndex) {
		    this.refresh(GameUtils.hitIndex == 0);
		    this.setState(900, 0, 0, 0, 0, 0);
		    GameUtils.selection = 0;
		    return;
		}
		GameUtils.selection = GameUtils.hitIndex;
	    }
	    break;
	case 5000:
	    switch (this.state[1]) {
	    case 100:
	    case 200:
		return;
	    case 1000:
		// hintRects[0] is the single prompt button that drawAnimation registers when its prompt is 0
		// or 1.
		GameUtils.findHit(GameUtils.hintRects, x, y);
		if (GameUtils.hitIndex == 0) {
		    this.setState(-1, 9000, 0, 0, 0, 0);
		    return;
		}
		break;
	    case 1100:
		GameUtils.findHit(GameUtils.hintRects, x, y);
		if (GameUtils.hitIndex == 0) {
		    this.setState(-1, 10000, 0, 0, 0, 0);
		    return;
		}
		break;
	    case 1200:
		// iconRects 0 and 1 are the two prompt buttons registered by drawAnimation when prompt is 2.
		// The first tap moves state[2] and a repeat tap confirms.
		GameUtils.findHit(GameUtils.iconRects, x, y);
		switch (GameUtils.hitIndex) {
		case 0:
		case 1:
		    if (GameUtils.hitIndex != this.state[2]) {
			this.state[2] = GameUtils.hitIndex;
			return;
		    }
		    if (this.state[2] == 0) {
			this.setState(-1, 9000, 0, 0, 0, 0);
			return;
		    }
		    this.setState(-1, 10000, 0, 0, 0, 0);
		    return;
		default:
		    return;
		}
	    case 20000:
		GameUtils.findHit(GameUtils.okRects, x, y);
		if (GameUtils.hitIndex == 0) {
		    GameUtils.onStoryKey(9);
		    return;
		}
		GameUtils.onStoryKey(131);
		break;
	    default:
		return;
	    }
	    break;
	case 3000:
	    if (this.state[1] == 10000) {
		GameUtils.handlePointer(x, y);
		return;
	    }
	    if (this.state[1] < 2000) {
		switch (this.state[1]) {
		case 1110: {
		    GameUtils.findHit(GameUtils.menuRects, x, y);
		    switch (GameUtils.hitIndex) {
		    case 0: {
			int column = (x - this.game.getLeftMargin()) / 40;
			if (column < 0 || column > 4) {
			    return;
			}
			this.slots[0].cursor[0] = this.slots[0].cursor[1] + column;
			if (column == BattleMenu.counter) {
			    this.setState(-1, 1120, 0, 0, 0, 0);
			    return;
			}
			return;
		    }
		    case 1:
			// Case 1 shares the code below with case 2. The edge checks run for both, and key then
			// differs by hitIndex.
			if (this.slots[0].cursor[0] - this.slots[0].cursor[1] == 0) {
			    ++this.slots[0].cursor[0];
			}
		    case 2:
			if (this.slots[0].cursor[0] - this.slots[0].cursor[1] == 4) {
			    --this.slots[0].cursor[0];
			}
			int key;
			if (GameUtils.hitIndex == 1) {
			    key = 142;
			} else {
			    key = 145;
			}
			if (this.needsRedraw && !this.enabled[10]) {
			    int delta;
			    if (key == 142) {
				delta = -1;
			    } else {
				delta = 1;
			    }
			    this.slots[0].cursor[0] = GameUtils.wrapIndex(this.slots[0].cursor[0], delta, 4);
			    return;
			}
			this.rules.moveCursor(key, this.slots[0].cards, this.slots[0].cursor);
			return;
		    case 3:
			this.setState(-1, 1800, 0, 0, 0, 0);
			return;
		    default:
			return;
		    }
		}
		case 1210:
		    GameUtils.findHit(GameUtils.itemRects, x, y);
		    switch (GameUtils.hitIndex) {
		    case 12:
			this.cursor = GameUtils.wrapIndex(this.cursor, 1, 5);
			return;
		    case 13:
			this.setState(-1, 1101, -1, -1, -1, -1);
			return;
		    case 0:
		    case 1:
		    case 2:
		    case 3:
		    case 4:
			if (this.slots[0].count != GameUtils.hitIndex) {
			    if (this.blocked[0][GameUtils.hitIndex]) {
				this.slots[0].count = GameUtils.hitIndex;
				return;
			    }
			    return;
			} else {
			    this.setState(-1, 1250, -1, -1, -1, -1);
			}
		    case 5:
		    case 6:
		    case 7:
		    case 8:
		    case 9:
		    case 10:
		    case 11:
			return;
		    default:
			return;
		    }
		case 1410:
		    GameUtils.findHit(GameUtils.itemRects, x, y);
		    switch (GameUtils.hitIndex) {
		    case 12:
			this.cursor = GameUtils.wrapIndex(this.cursor, 1, 5);
			return;
		    case 13:
			this.setState(-1, 1101, -1, -1, -1, -1);
			return;
		    case 0:
		    case 1:
		    case 2:
		    case 3:
		    case 4: {
			if (this.counters[0] == 0) {
			    if (this.counters[2] == 0) {
				if (this.slots[this.counters[0]].count != GameUtils.hitIndex) {
				    if (this.blocked[this.counters[0]][GameUtils.hitIndex]) {
					this.slots[this.counters[0]].count = GameUtils.hitIndex;
					return;
				    }
				    return;
				} else {
				    this.setState(-1, 1450, -1, -1, -1, -1);
				}
				return;
			    }
			    if (this.counters[2] != 1) {
				this.setState(-1, 1450, -1, -1, -1, -1);
				return;
			    }
			    if (this.slots[this.counters[0]].count == 0) {
				if (GameUtils.hitIndex == 3 || GameUtils.hitIndex == 4) {
				    this.slots[this.counters[0]].count = 4;
				    return;
				}
				this.setState(-1, 1450, -1, -1, -1, -1);
				return;
			    } else {
				if (GameUtils.hitIndex == 1 || GameUtils.hitIndex == 2 || GameUtils.hitIndex == 1) {
				    this.slots[this.counters[0]].count = 0;
				    return;
				}
				this.setState(-1, 1450, -1, -1, -1, -1);
			    }
			}
			return;
		    }
		    case 5:
		    case 6:
		    case 7:
		    case 8:
		    case 9: {
			final int row = GameUtils.hitIndex - 5;
			if (this.counters[0] == 1) {
			    if (this.counters[2] == 0) {
				if (this.slots[this.counters[0]].count != row) {
				    if (this.blocked[this.counters[0]][row]) {
					this.slots[this.counters[0]].count = row;
					return;
				    }
				    return;
				} else {
				    this.setState(-1, 1450, -1, -1, -1, -1);
				}
				return;
			    }
			    if (this.counters[2] != 1) {
				this.setState(-1, 1450, -1, -1, -1, -1);
				return;
			    }
			    if (this.slots[this.counters[0]].count == 0) {
				if (row == 3 || row == 4) {
				    this.slots[this.counters[0]].count = 4;
				    return;
				}
				this.setState(-1, 1450, -1, -1, -1, -1);
				return;
			    } else {
				if (row == 1 || row == 2 || row == 1) {
				    this.slots[this.counters[0]].count = 0;
				    return;
				}
				this.setState(-1, 1450, -1, -1, -1, -1);
			    }
			}
			return;
		    }
		    case 10:
		    case 11:
			return;
		    default:
			return;
		    }
		}
	    } else if (this.state[1] < 4000) {
		switch (this.state[1]) {
		case 2010:
		    if (this.needsRedraw && !this.enabled[40]) {
			return;
		    }
		    GameUtils.findHit(GameUtils.itemRects, x, y);
		    switch (GameUtils.hitIndex) {
		    case 0:
		    case 1:
		    case 2:
		    case 3:
		    case 4:
			if (this.state[2] == 1) {
			    this.state[2] = 0;
			    if (this.slots[this.state[2]].count != GameUtils.hitIndex) {
				if (this.blocked[this.state[2]][GameUtils.hitIndex]) {
				    this.slots[this.state[2]].count = GameUtils.hitIndex;
				    return;
				}
				return;
			    }
			} else {
			    if (this.slots[this.state[2]].count != GameUtils.hitIndex) {
				if (this.blocked[this.state[2]][GameUtils.hitIndex]) {
				    this.slots[this.state[2]].count = GameUtils.hitIndex;
				    return;
				}
				return;
			    }
			    this.setState(-1, 2100, -1, -1, -1, -1);
			}
			break;
		    case 5:
		    case 6:
		    case 7:
		    case 8:
		    case 9: {
			final int row = GameUtils.hitIndex - 5;
			if (this.state[2] == 0) {
			    this.state[2] = 1;
			    if (this.slots[this.state[2]].count != row) {
				if (this.blocked[this.state[2]][row]) {
				    this.slots[this.state[2]].count = row;
				    return;
				}
				return;
			    }
			} else {
			    if (this.slots[this.state[2]].count != row) {
				if (this.blocked[this.state[2]][row]) {
				    this.slots[this.state[2]].count = row;
				    return;
				}
				return;
			    }
			    this.setState(-1, 2400, -1, -1, -1, -1);
			}
			break;
		    }
		    case 10:
			if (this.needsRedraw && !this.enabled[48]) {
			    return;
			}
			this.setState(-1, 3000, -1, -1, -1, -1);
			return;
		    case 11:
			this.setState(-1, 10000, -1, -1, -1, -1);
			return;
		    case 12:
			this.cursor = GameUtils.wrapIndex(this.cursor, 1, 5);
			break;
		    default:
			return;
		    }
		    break;
		case 2101: {
		    final int first = this.slots[0].units[this.slots[0].count][2];
		    final int second = this.slots[0].units[this.slots[0].count][3];
		    GameUtils.findHit(GameUtils.actionRects, x, y);
		    switch (GameUtils.hitIndex) {
		    case 0:
		    case 1:
		    case 2:
			if (this.choice != GameUtils.hitIndex) {
			    if (GameUtils.hitIndex == 0) {
				if (first == -1 && second == -1) {
				    this.choice = GameUtils.hitIndex;
				}
				return;
			    }
			    this.choice = GameUtils.hitIndex;
			    return;
			} else {
			    switch (this.choice) {
			    case 0:
				this.setState(-1, 2200, -1, -1, -1, -1);
				return;
			    case 1:
				this.setState(-1, 2300, -1, -1, 0, 0);
				return;
			    case 2:
				this.setState(-1, 2400, -1, -1, -1, -1);
				return;
			    default:
				return;
			    }
			}
		    case 3:
			return;
		    default:
			this.setState(-1, 2102, -1, -1, -1, 0);
			return;
		    }
		}
		case 2210: {
		    switch (this.state[5]) {
		    case 0: {
			GameUtils.findHit(GameUtils.itemRects, x, y);
			switch (GameUtils.hitIndex) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 9: {
			    final int row = GameUtils.hitIndex - 5;
			    if (this.slots[1].count != row) {
				if (this.blocked[1][row]) {
				    this.slots[1].count = row;
				    return;
				}
				return;
			    }
			    this.setState(-1, -1, -1, -1, -1, 100);
			    return;
			}
			case 12:
			    this.cursor = GameUtils.wrapIndex(this.cursor, 1, 5);
			    return;
			case 13:
			    this.setState(-1, 2000, -1, -1, -1, 0);
			    return;
			default:
			    return;
			}
		    }
		    default:
			return;
		    }
		}
		case 2300: {
		    switch (this.state[5]) {
		    case 100: {
			GameUtils.findHit(GameUtils.itemRects, x, y);
			switch (GameUtils.hitIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			    if (this.slots[0].count != GameUtils.hitIndex) {
				if (this.blocked[0][GameUtils.hitIndex]) {
				    this.slots[0].count = GameUtils.hitIndex;
				    return;
				}
				return;
			    }
			    this.setState(-1, -1, -1, -1, -1, 200);
			    return;
			case 13:
			    this.setState(-1, -1, -1, -1, -1, 1000);
			default:
			    return;
			}
		    }
		    default:
			return;
		    }
		}
		case 2410:
		    GameUtils.findHit(GameUtils.confirmRects, x, y);
		    if (GameUtils.hitIndex == 3) {
			this.setState(-1, 2450, -1, -1, -1, -1);
			return;
		    }
		    break;
		}
	    }
	    break;
	}
    }

    /**
     * result chooses the result shown and prompt chooses the prompt buttons. The score and
     * inventory change while drawing, so each call applies the result again.
     */
    private void drawAnimation(Graphics graphics, final int result, int prompt, final int rate) {
	this.game.drawFrontBuffer();
	GameUtils.drawTitleBar(graphics, GameUtils.halfScaledHeight(80), 1, -1);
	GameUtils.drawSprite(graphics, 1, 42, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(5), 3);
	graphics.setColor(16777215);
	switch (result) {
	case 0: {
	    // For example, damageDealt 7 and rate 20 give 100 + 3 * 20 = 160, because damageDealt / 2
	    // uses integer division.
	    final int reward = 100 + this.damageDealt / 2 * rate;
	    GameUtils.stageScores[1] += reward;
	    final String rewardText = reward + GameUtils.getTextSlice(76, 1)[0];
	    final String zeroText = 0 + GameUtils.getTextSlice(76, 1)[0];
	    if (this.rules.cursor < 2) {
		GameUtils.drawAnchoredString(graphics, rewardText, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(22), 3);
		break;
	    }
	    GameUtils.drawAnchoredString(graphics, rewardText, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(29), 3);
	    GameUtils.drawAnchoredString(graphics, zeroText, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(15), 3);
	    prompt = 1;
	    break;
	}
	case 1: {
	    GameUtils.stageScores[1] -= 10;
	    GameUtils.drawAnchoredString(graphics, GameUtils.getTextSlice(77, 1)[0], GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(22), 3);
	    break;
	}
	case 2: {
	    final int[] prize = new int[2];
	    do {
		prize[0] = GameUtils.randomInt(GameUtils.random, 2);
		prize[1] = prize[0] == 0 ? GameUtils.randomInt(GameUtils.random, 80) : GameUtils.randomInt(GameUtils.random, 57);
	    } while (this.game.setupScreen.hasDuplicate(prize[0], prize[1], 0));
	    final int[][] items = this.game.setupScreen.model.cardGrid[1][prize[0]];
	    final int slot = this.game.setupScreen.findEmptySlot(1, prize[0]);
	    final String message = slot >= 0 ? GameUtils.getTextSlice(78, 1)[0] : GameUtils.getTextSlice(79, 1)[0];
	    if (slot >= 0) {
		items[0][slot] = prize[1];
		items[1][slot] = 0;
		final int itemId = prize[0] == 1 ? prize[1] + 500 : prize[1];
		this.rules.drawCardAligned(graphics, itemId, 0, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(30), GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(18), 3, 0);
	    }
	    GameUtils.drawAnchoredString(graphics, message, GameUtils.screenWidth / 2 + 20, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(22), 3);
	    break;
	}
	default:
	    break;
	}
	final String[] prompts = GameUtils.getTextSlice(80, 2);
	switch (prompt) {
	case 0:
	    GameUtils.setHitRect(GameUtils.hintRects, 0, GameUtils.screenWidth / 2, GameUtils.halfScaledHeight(15), GameUtils.screenWidth / 4, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(16), 0);
	    GameUtils.drawAnchoredString(graphics, prompts[0], GameUtils.screenWidth / 2 - 30, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(23), 6);
	    break;
	case 1:
	    GameUtils.setHitRect(GameUtils.hintRects, 0, GameUtils.screenWidth / 2, GameUtils.halfScaledHeight(15), GameUtils.screenWidth / 4, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(16), 0);
	    GameUtils.drawAnchoredString(graphics, prompts[1], GameUtils.screenWidth / 2 - 30, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(23), 6);
	    break;
	case 2:
	    GameUtils.setHitRect(GameUtils.iconRects, 0, GameUtils.screenWidth / 2, GameUtils.halfScaledHeight(15), GameUtils.screenWidth / 4, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(8), 0);
	    GameUtils.drawAnchoredString(graphics, prompts[0], GameUtils.screenWidth / 2 - 30, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(15), 6);
	    GameUtils.setHitRect(GameUtils.iconRects, 1, GameUtils.screenWidth / 2, GameUtils.halfScaledHeight(15), GameUtils.screenWidth / 4, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(23), 0);
	    GameUtils.drawAnchoredString(graphics, prompts[1], GameUtils.screenWidth / 2 - 30, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(30), 6);
	    break;
	default:
	    break;
	}
	this.game.flushBackBuffer();
    }
}
