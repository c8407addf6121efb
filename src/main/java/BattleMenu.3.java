import java.util.Date;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu {

	private static final int STATE_PHASE = 1;

	private static final int STATE_MODE = 2;

	private static final int STATE_CONFIRM = 5;

	private GameCanvas game;

	public CardTable rules;

	private GameState[] phaseData;

	public int[] state = { 0, 0, 0, 0, 0, 0 };

	private static int sharedCounter = 0;

	private int mode;

	private int cursor;

	private int selectedIndex;

	private int[] cardCounts2;

	private int[] counter = new int[5];

	private int storedValue;

	private boolean needsRedraw = false;

	private boolean[] numSettlers;

	private Date date;

	private boolean[] flags = new boolean[5];

	private void drawOverlay(Graphics graphics) {
		// Frame-driven state machine keyed on state[STATE_PHASE]. Steps 0, 1000 and 1100 fall
		// through to 1101 in a single call, and only 1101 breaks out to the shared tail below.
		// Every other step returns before the tail.
		switch (state[STATE_PHASE]) {
		case 0: {
			// The grid has 8 rows because each of the two loops below fills at most 4 rows. Row
			// layout: [0] source table (0 or 1), [1] and [2] copied from that table, [3] the
			// picked slot.
			phaseData[mode].cards = GameUtils.createGrid(8, 4);

			int aiCount = 0;

			aiCount = GameState.countOptions(phaseData[mode], 0);
			if (aiCount > 4) {
				aiCount = 4;
			}

			int aiIndex;
			int cardSlot;

			for (aiIndex = 0; aiIndex < aiCount; ++aiIndex) {
				cardSlot = pickRandomIndex(mode,
						phaseData[mode].tables[0][0], 0, aiCount);
				phaseData[mode].cards[aiIndex][3] = cardSlot;
				// When the picked slot is negative, only column 3 is written and the rest of the
				// row stays as createGrid left it.
				if (phaseData[mode].cards[aiIndex][3] >= 0) {
					phaseData[mode].cards[aiIndex][0] = 0;
					phaseData[mode].cards[aiIndex][1] = phaseData[mode].tables[0][0][cardSlot];
					phaseData[mode].cards[aiIndex][2] = phaseData[mode].tables[0][1][cardSlot];
				}
			}

			int secondCount = GameState.countOptions(phaseData[mode], 1);
			if (secondCount > 4) {
				secondCount = 4;
			}

			// Rows for table 1 start right after the table-0 rows. For example, 3 and 2 options
			// fill rows 0-2, then rows 3-4.
			for (aiIndex = aiCount; aiIndex < aiCount + secondCount; ++aiIndex) {
				cardSlot = pickRandomIndex(mode,
						phaseData[mode].tables[1][0], aiCount, aiCount + secondCount);
				phaseData[mode].cards[aiIndex][3] = cardSlot;
				if (phaseData[mode].cards[aiIndex][3] >= 0) {
					phaseData[mode].cards[aiIndex][0] = 1;
					phaseData[mode].cards[aiIndex][1] = phaseData[mode].tables[1][0][cardSlot];
					phaseData[mode].cards[aiIndex][2] = phaseData[mode].tables[1][1][cardSlot];
				}
			}

			setState(-1, 1000, 0, 0, 0, 0);
		}
		// falls through
		case 1000:
			drawBoardFrame(graphics, true);
			setState(-1, 1100, 0, 0, 0, 0);
			// falls through
		case 1100:
			setState(-1, 1101, 0, 0, 0, 0);
			// falls through
		case 1101:
			break;
		case 1110:
			paintBoard(graphics, phaseData[0].cards,
					phaseData[0].cursor, -1);
			return;
		case 1120:
			int[] cardSelection = GameState
					.cardRow(phaseData[0],
							phaseData[0].cursor[0]);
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
		case 1200:
			int[] card = GameState
					.cardPosition(phaseData[0],
							phaseData[0].cursor[0]);
			boolean allowed = true;

			if (needsRedraw && card[1] >= 1) {
				for (int idx = 14; idx <= 17; ++idx) {
					drawCachedLabel(graphics, idx, 1);
				}
			}

			// Gates by card[1]: 0 needs fewer than 5 units of kind 0, 1 needs at least one of kind
			// 1, and 2 needs two of kind 1 or one of kind 2. A refusal shows a dialog, clears the
			// selection and returns to 1110.
			if (card[1] == 0) {
				if (GameState.countUnits(phaseData[0], 0) == 5) {
					allowed = false;
					renderFrame(graphics, false);
					GameUtils.drawDialogLine(graphics, "00\u6ca1\u6709\u53ec\u5524\u7684\u5730\u65b9",
							false, false);
					renderFrame(graphics, false);
				}
			} else if (card[1] == 1) {
				if (GameState.countUnits(phaseData[0], 1) == 0) {
					allowed = false;
					renderFrame(graphics, false);
					GameUtils.drawDialogLine(graphics,
							"00\u4e3a\u4e86\u53ec\u5524\u800c\u727a\u7272\u7684\u751f\u7269\u4e0d\u8db3",
							false, false);
					renderFrame(graphics, false);
				}
			} else if (card[1] == 2
					&& GameState.countUnits(phaseData[0], 1) < 2
					&& GameState.countUnits(phaseData[0], 2) == 0) {
				allowed = false;
				renderFrame(graphics, false);
				GameUtils.drawDialogLine(graphics,
						"00\u4e3a\u4e86\u53ec\u5524\u800c\u727a\u7272\u7684\u751f\u7269\u4e0d\u8db3",
						false, false);
				renderFrame(graphics, false);
			}

			if (!allowed) {
				setState(-1, 1110, 0, 0, 0, 0);
				phaseData[0].selected = -1;
				return;
			}
			phaseData[0].selected = -1;
			// The selectable mode is 20, 21 or 22, matching card[1].
			updateSelectable(0, 20 + card[1]);
			setState(-1, 1210, 0, 0, 0, 0);
			// falls through
		case 1210:
			drawCachedLabel(graphics, 13, 0);
			drawBoardFrame(graphics, true);
			drawMarkers(graphics, 0, null);
			drawCursor(graphics, 0, -1, true);

			if (phaseData[0].selected != -1) {
				drawCursor(graphics, 0, phaseData[0].selected, false);
			}

			drawCornerIcons(graphics, true, false, true);
			return;
		case 1250: {
			int availableHumans = GameState
					.cardPosition(phaseData[0],
							phaseData[0].cursor[0])[1];
			int occupied = phaseData[0].units[phaseData[0].count][1];

			// A card with card[1] == 2 takes two picks. The first pick is stored in selected and
			// the menu goes back to 1210 in mode 22. The second pick reaches animateMove together
			// with the first.
			if (availableHumans == 2 && occupied == 0
					&& phaseData[0].selected == -1) {
				phaseData[0].selected = phaseData[0].count;
				setState(-1, 1210, -1, -1, -1, -1);
				updateSelectable(0, 22);
				return;
			}
			int sourceIndex = phaseData[0].cursor[0];
			int cardType = phaseData[0].cards[sourceIndex][3];
			animateMove(graphics, 0, cardType,
					phaseData[0].count,
					phaseData[0].selected);
			setState(-1, 1101, -1, -1, -1, -1);
			return;
		}
		case 1400:
			int[] info = GameState
					.cardPosition(phaseData[0],
							phaseData[0].cursor[0]);

			int actorId = rules.getGrowth(
					info[0], 22);
			int isZombie = rules.getGrowth(
					info[0], 20);
			int canSpawn = rules.getGrowth(
					info[0], 19);

			// Above id 11, an actorId of 1 forces range mode 0, so only the single cursor is
			// drawn.
			if (info[0] > 11 && actorId == 1) {
				isZombie = 0;
			}

			int slotIndex = actorId == 1 ? 0 : 1;
			if (canSpawn == 0) {
				slotIndex = isPlayable(info[0]) ? 0 : 1;
			}

			// Layout read by 1410 and 1450: [0] side whose cursor is used, [1] actorId, [2] range
			// mode, [3] card id, [4] card info[1].
			counter = new int[] {
					slotIndex,
					actorId,
					isZombie,
					info[0],
					info[1]
			};

			flags = computeMovable(0, info[0]);
			updateSelectable(slotIndex, 0);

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
			drawBoardFrame(graphics, true);

			if ((counter
					[1]) == 1) {
				drawMarkers(graphics, 0, flags);
			}

			int slot = phaseData[(counter
					[0])].count;
			// Range mode 0 draws the plain cursor, 1 draws slots computeStart..computeEnd-1 around
			// the current slot, and 2 draws all five slots.
			switch ((counter
					[2])) {
			case 0:
				drawCursor(graphics, (counter
						[0]), -1, false);
				break;
			case 1:
				int start = computeStart((counter
						[2]), slot);
				int end = computeEnd((counter
						[2]), slot);
				for (int i = start; i < end; ++i) {
					drawCursor(graphics, (counter
							[0]), i, false);
				}
				break;
			case 2:
				for (int i = 0; i < 5; ++i) {
					drawCursor(graphics, (counter
							[0]), i, false);
				}
				break;
			default:
				break;
			}
			drawCornerIcons(graphics, true, false, true);
			return;
		case 1450: {
			int selectedType = GameState
					.cardPosition(phaseData[0],
							phaseData[0].cursor[0])[0];
			// When actorId is 1, the slot must be marked in flags from computeMovable. Otherwise
			// the menu stays in 1410.
			if (rules.getGrowth(selectedType, 22) == 1
					&& !flags[phaseData[0].count]) {
				GameUtils.drawDialogLine(graphics, "00\u8fd9\u4e2a\u751f\u7269\u4e0d\u80fd\u4f7f\u7528\u9b54\u6cd5",
						false, false);
				setState(-1, 1410, -1, -1, -1, -1);
				return;
			}
			phaseData[0].phase++;
			int removeIndex = phaseData[0].cursor[0];
			int successTwo = 0;
			int[] unit = removeUnit(0, removeIndex);
			// successTwo is 1 when the roll falls below the first monster stat. A stat of 30
			// succeeds for rolls 0-29 out of 100.
			successTwo = GameUtils.randomInt(GameUtils.random, 100) < rules
					.getMonsterStats(unit[0], unit[1])[0] ? 1
					: 0;
			drawUnitInfo(graphics, 0,
					(counter[0]),
					phaseData[(counter[0])].count,
					unit[0], unit[1], successTwo);
			drawBoardFrame(graphics, true);
			moveSelection(0, 1);
			// A free slot hands control to state 5000. Otherwise the menu goes back to 1101 and
			// runs the tail again.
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
			commitActions(0);
			commitActions(1);
			if (needsRedraw) {
				if (!numSettlers[35]) {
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
				if (numSettlers[51]) {
					drawCachedLabel(graphics, 53, 0);
				}
			}
			setState(-1, 2000, mode, 0, 0, 0);
			return;
		default:
			return;
		}

		// Side 0 cards are cleared on turn 2 and side 1 cards on phase 2, and sortPiles runs after
		// each clear.
		if (phaseData[0].turn == 2) {
			commitActions(0);
			sortPiles();
			if (needsRedraw && !numSettlers[10]) {
				drawCachedLabel(graphics, 10, -1);
				renderFrame(graphics, false);
			}
		}
		if (phaseData[0].phase == 2) {
			commitActions(1);
			sortPiles();
		}

		// With no cards of either type left, the hand step is skipped and the menu goes straight
		// to 1900.
		if (GameState
				.countCardsOfType(phaseData[0], 0) == 0
				&& GameState.countCardsOfType(
						phaseData[0], 1) == 0) {
			drawCachedLabel(graphics, 11, -1);
			drawCachedLabel(graphics, 12, 0);
			setState(-1, 1900, 0, 0, 0, 0);
			return;
		}

		// One-time guided sequence for labels 3 to 9. The front buffer is flushed before each step
		// so every label is drawn over its own animation frame.
		if (needsRedraw && !numSettlers[3]) {
			for (int i = 3; i <= 9; ++i) {
				game.drawFrontBuffer();
				switch (i) {
				case 3:
					paintBoard(graphics,
							phaseData[0].cards,
							phaseData[0].cursor, -1);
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
					// The column offset counts from the right edge of an 8-column board.
					int columns = 8 - game.sceneRenderer.rules
							.getColumns();
					animateCards(graphics, new int[] { 4, columns }, -1,
							8);
					break;
				case 9:
					paintBoard(graphics,
							phaseData[0].cards,
							phaseData[0].cursor, -1);
					break;
				default:
					break;
				}
				drawCachedLabel(graphics, i, -1);
			}
			game.drawFrontBuffer();
		}

		setState(-1, 1110, 0, 0, 0, 0);
		paintBoard(graphics, phaseData[0].cards,
				phaseData[0].cursor, -1);
	}

	/**
	 * Clears every grid row whose column 0 equals index and releases the cached image for that
	 * row's id. The shared cursor is reset afterwards, even when no row matched.
	 */
	private void commitActions(int index) {
		int[][] cards = phaseData[0].cards;

		for (int idx = 0; idx < 8; ++idx) {
			if (cards[idx][0] == index) {
				GameUtils.clearImageCache(0,
						cards[idx][1]);
				swapContents(cards[idx],
						GameUtils
								.createFilledIntArray(cards[idx].length));
			}
		}

		phaseData[0].cursor = new int[2];
	}

	private void drawHeader(Graphics graphics) {
		// Only 2000 and 2010 break out to the board drawing at the bottom. Every other step
		// returns.
		switch (state[STATE_PHASE]) {
		case 2000:
			updateSelectable(0, 0);
			updateSelectable(1, 0);
			setState(-1, 2010, -1, -1, -1, -1);
			break;
		case 2010:
			break;
		case 2100:
			int row = phaseData[0].units[phaseData[0].count][2];
			int col = phaseData[0].units[phaseData[0].count][3];
			// Both coordinates at -1 start the choice dialog on entry 0, and anything else starts
			// it on entry 1.
			if (row == -1 && col == -1) {
				selectedIndex = 0;
			} else {
				selectedIndex = 1;
			}
			drawBoardFrame(graphics, true);
			setState(-1, 2101, -1, -1, -1, -1);
			// falls through
		case 2101:
			if (needsRedraw && numSettlers[53] && !numSettlers[54]) {
				drawChoiceDialog(graphics, selectedIndex);
				drawCachedLabel(graphics, 54, -1);
				renderFrame(graphics, false);
			}
			drawChoiceDialog(graphics, selectedIndex);
			return;
		case 2102:
			setState(-1, 2000, -1, -1, -1, 0);
			return;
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
				drawBoardFrame(graphics, true);
				drawMarkers(graphics, 1, null);
				drawCursor(graphics, 1, -1, true);
				break;
			case 100:
				int[] attackerIds = { phaseData[0].count, phaseData[1].count };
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
		case 2300:
			int index = 0;

			switch (state[STATE_CONFIRM]) {
			case 0: {
				if (needsRedraw && !numSettlers[46]) {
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
				phaseData[0].selected = phaseData[0].count;
				updateSelectable(0, -10);
				// Only STATE_CONFIRM changes here, so control falls into 100 and draws the board
				// in the same frame.
				setState(-1, -1, -1, -1, -1,
						100);
			}
			// falls through
			case 100: {
				drawBoardFrame(graphics, true);
				drawMarkers(graphics, 0, null);
				drawCursor(graphics, 0,
						phaseData[0].selected, false);
				drawCursor(graphics, 0, -1, true);
				break;
			}
			case 200: {
				index = phaseData[0].count;
				int newIndex = phaseData[0].selected;
				relocateUnit(graphics, 0, newIndex,
						index);
				updateSelectable(0, 0);
				setState(-1, 2000, -1, -1, 0, 0);
			}
				break;
			case 1000:
				phaseData[0].selected = -1;
				updateSelectable(0, 0);
				setState(-1, 2000, -1, -1, -1, 0);
			default:
				break;
			}
			drawCornerIcons(graphics, false, false, true);
			return;
		case 2400:
			int phase = state[STATE_MODE];
			int count = phaseData[phase].count;

			// On side 1, a unit whose column 13 is -1 skips the info panel.
			if (state[STATE_MODE] == 1
					&& phaseData[phase].units[count][13] == -1) {
				setState(-1, 2010, -1, -1, -1, -1);
				return;
			}

			phase = state[STATE_MODE];
			count = phaseData[phase].count;

			int cardId = phaseData[phase].units[count][0];
			int grade = phaseData[phase].units[count][1];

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
		case 2450:
			drawBoardFrame(graphics, true);
			if (state[STATE_MODE] == 0) {
				setState(-1, 2100, -1, -1, -1, -1);
			} else {
				setState(-1, 2010, -1, -1, -1, -1);
			}
			return;
		case 3000:
			beginTurn(graphics, 0);
			// falls through
		default:
			return;
		}

		GameUtils.drawSpriteFrame(GameUtils.itemRects, 10, 1, 222,
				GameUtils.screenWidth / 2, GameUtils.screenHeight - 3, 33);
		drawBoardFrame(graphics, true);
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
			if (numSettlers[52] && !numSettlers[53]) {
				// blink every third frame
				if (GameUtils.frameCount % 3 != 0) {
					GameUtils.drawSprite(graphics, 1, 222,
							GameUtils.screenWidth / 2, 40, 33);
				}
				GameUtils.drawSprite(graphics, 1, 323,
						GameUtils.screenWidth - 2, GameUtils.screenHeight
								- 2, 40);
			} else if (numSettlers[54]) {
				GameUtils.drawSprite(graphics, 1, 222,
						GameUtils.screenWidth / 2, 40, 33);
				GameUtils.drawSprite(graphics, 1, 323,
						GameUtils.screenWidth - 2, GameUtils.screenHeight
								- 2, 40);
			}
			GameUtils.drawSprite(graphics, 1, 323,
					GameUtils.screenWidth - 2, GameUtils.screenHeight - 2,
					40);
			if (numSettlers[48]) {
				for (int i = 49; i <= 52; i++) {
					drawCachedLabel(graphics, i, 0);
				}
			}
		}
		drawCornerIcons(graphics, true, true, false);
	}

	private void beginTurn(Graphics graphics, int turn) {
		// The menu is reset to 2000 before the timers change. Both sides' flags are cleared and
		// mode passes to the other side.
		setState(2000, 0, 0, 0, 0, 0);
		clearFlags(0);
		clearFlags(1);
		mode = (turn == 0) ? 1 : 0;

		// count down the per-unit timers of the side that just moved
		for (int i = 0; i < 5; ++i) {
			// Only non-negative timers count down, so a timer stops at -1. For example, 0 becomes
			// -1 and then stays.
			if (phaseData[turn].units[i][3] >= 0) {
				phaseData[turn].units[i][3]--;
			}
		}

		int type = turn;

		// A null Graphics skips the effect, so the turn logic can run without drawing.
		if (graphics != null && rules.cursor == 1 && cardCounts2[2] >= 40) {
			int[] lightningIds = new int[] { 21, 18, 26, 27 };
			// The id cycles with the frame count. Frame 6 gives index 2, which is card 26.
			int cardId = lightningIds[GameUtils.frameCount % lightningIds.length];
			game.drawFrontBuffer();
			drawUnits(graphics, 0, false, 0, 0);
			drawUnits(graphics, 1, false, 0, 0);
			int unitIndex = GameUtils.randomInt(GameUtils.random, 5);
			int growth = rules.getGrowth(cardId,
					21);
			drawAnimatedIcon(graphics, growth, type, unitIndex,
					cardId, 3, 1);
		}
	}
}
