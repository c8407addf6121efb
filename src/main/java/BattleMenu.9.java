import javax.microedition.lcdui.Graphics;

/**
 * Battle menu state machine: state[0] and state[1] select the screen and step, state[2] to
 * state[5] hold step data, and taps usually select on the first hit and confirm on a second hit of
 * the same item.
 */
public final class BattleMenu {
    private GameCanvas game;

    private GameState[] slots;

    public int[] state = { 0, 0, 0, 0, 0, 0 };

    private static int counter = 0;
    public CardTable rules;
    private int cursor;
    private int choice;
    private boolean[] enabled;
    private int[][] cardCounts = new int[2][5];
    private int[] counters = new int[5];
    private boolean[] flags = new boolean[5];
    private boolean[][] blocked = new boolean[2][5];
    private int count;

    private byte[] buffer;
    private int[] cardCounts2;
    private boolean needsRedraw = false;

    /**
     * A negative argument leaves that element unchanged, so -1 means "keep". For example,
     * setState(-1, 9000, 0, 0, 0, 0) keeps state[0], sets state[1] to 9000 and zeroes the rest.
     */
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

    /**
     * Returns -1 when the unit's entry 6 is negative. Otherwise it returns 1 when a roll below 100
     * falls under the first monster stat, and 0 when it does not.
     */
    private int columnOffset(final int n, final int n2) {
	final int[] array;
	if ((array = this.slots[n].units[n2])[6] >= 0) {
	    int n3;
	    if (GameUtils.randomInt(GameUtils.random, 100) < this.rules.getMonsterStats(array[6], array[7])[0]) {
		n3 = 1;
	    } else {
		n3 = 0;
	    }
	    return n3;
	}
	return -1;
    }

    /**
     * Writes stageScores[5] to stageScores[7] in argument order.
     */
    private static void setParams(final int n, final int n2, final int n3) {
	GameUtils.stageScores[5] = n;
	GameUtils.stageScores[6] = n2;
	GameUtils.stageScores[7] = n3;
    }

    public final void handlePointer(final int n, final int n2) {
	switch (this.state[0]) {
	case 0:
	    if (this.rules.cursor == 0) {
		GameUtils.findHit(GameUtils.okRects, n, n2);
		if (GameUtils.hitIndex == 0) {
		    GameUtils.setScrollKey(9);
		} else {
		    GameUtils.setScrollKey(131);
		}
		return;
	    }
	    break;
	// The first tap on option 0 or 1 only moves the selection, and a second tap on the same option
	// applies it. Taps outside both options are ignored.
	case 500:
	    if (this.state[1] == 100) {
		GameUtils.findHit(GameUtils.toggleRects, n, n2);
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
		// hintRects[0] is the single prompt button that drawAnimation registers when its n2 is 0
		// or 1.
		GameUtils.findHit(GameUtils.hintRects, n, n2);
		if (GameUtils.hitIndex == 0) {
		    this.setState(-1, 9000, 0, 0, 0, 0);
		    return;
		}
		break;
	    case 1100:
		GameUtils.findHit(GameUtils.hintRects, n, n2);
		if (GameUtils.hitIndex == 0) {
		    this.setState(-1, 10000, 0, 0, 0, 0);
		    return;
		}
		break;
	    case 1200:
		// iconRects 0 and 1 are the two prompt buttons registered by drawAnimation when n2 is 2.
		// The first tap moves state[2] and a repeat tap confirms.
		GameUtils.findHit(GameUtils.iconRects, n, n2);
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
		GameUtils.findHit(GameUtils.okRects, n, n2);
		if (GameUtils.hitIndex == 0) {
		    GameUtils.setScrollKey(9);
		    return;
		}
		GameUtils.setScrollKey(131);
		break;
	    default:
		return;
	    }
	    break;
	case 3000:
	    if (this.state[1] == 10000) {
		GameUtils.handlePointer(n, n2);
		return;
	    }
	    if (this.state[1] < 2000) {
		switch (this.state[1]) {
		case 1110: {
		    GameUtils.findHit(GameUtils.menuRects, n, n2);
		    switch (GameUtils.hitIndex) {
		    case 0: {
			// Columns are 40 pixels wide from the left margin. A margin of 10 and a tap at x 95
			// give (95 - 10) / 40 = 2. Only columns 0 to 4 are accepted.
			int n9 = n - this.game.getLeftMargin();
			if ((n9 /= 40) < 0 || n9 > 4) {
			    return;
			}
			// cursor[1] is the first visible position, so cursor[0] becomes an absolute index.
			this.slots[0].cursor[0] = this.slots[0].cursor[1] + n9;
			if (n9 == BattleMenu.counter) {
			    this.setState(-1, 1120, 0, 0, 0, 0);
			    return;
			}
			return;
		    }
		    case 1:
			// Case 1 shares the code below with case 2. The edge checks run for both, and n12 then
			// differs by hitIndex.
			if (this.slots[0].cursor[0] - this.slots[0].cursor[1] == 0) {
			    final int[] cursor = this.slots[0].cursor;
			    final int n10 = 0;
			    ++cursor[n10];
			}
		    case 2:
			if (this.slots[0].cursor[0] - this.slots[0].cursor[1] == 4) {
			    final int[] cursor2 = this.slots[0].cursor;
			    final int n11 = 0;
			    --cursor2[n11];
			}
			int n12;
			if (GameUtils.hitIndex == 1) {
			    n12 = 142;
			} else {
			    n12 = 145;
			}
			// In this mode the cursor wraps within 4 instead of going through rules.moveCursor.
			if (this.needsRedraw && !this.enabled[10]) {
			    int n13;
			    if (n12 == 142) {
				n13 = -1;
			    } else {
				n13 = 1;
			    }
			    this.slots[0].cursor[0] = GameUtils.wrapIndex(this.slots[0].cursor[0], n13, 4);
			    return;
			}
			this.rules.moveCursor(n12, this.slots[0].cards, this.slots[0].cursor);
			return;
		    case 3:
			this.setState(-1, 1800, 0, 0, 0, 0);
			return;
		    default:
			return;
		    }
		}
		case 1210:
		    GameUtils.findHit(GameUtils.itemRects, n, n2);
		    switch (GameUtils.hitIndex) {
		    case 12:
			// Hit 12 steps this.cursor by one through wrapIndex with a bound of 5.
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
			// A different row becomes selected only if blocked[0] is set for it. Tapping the
			// selected row confirms.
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
		    GameUtils.findHit(GameUtils.itemRects, n, n2);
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
			// counters[0] chooses the side the taps act on. Hits 0 to 4 apply only to side 0, and
			// hits 5 to 9 apply only to side 1.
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
			    // With counters[2] at 1, a tap either jumps the selection between 0 and 4 or
			    // confirms. Values other than 0 and 1 confirm on any tap.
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
			// Hits 5 to 9 are the same five rows for side 1, so 5 is subtracted. For example, hit
			// 7 becomes row 2.
			final int n14 = GameUtils.hitIndex - 5;
			if (this.counters[0] == 1) {
			    if (this.counters[2] == 0) {
				if (this.slots[this.counters[0]].count != n14) {
				    if (this.blocked[this.counters[0]][n14]) {
					this.slots[this.counters[0]].count = n14;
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
				if (n14 == 3 || n14 == 4) {
				    this.slots[this.counters[0]].count = 4;
				    return;
				}
				this.setState(-1, 1450, -1, -1, -1, -1);
				return;
			    } else {
				if (n14 == 1 || n14 == 2 || n14 == 1) {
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
		    // While needsRedraw is set, all taps here are ignored unless enabled[40] is set.
		    if (this.needsRedraw && !this.enabled[40]) {
			return;
		    }
		    GameUtils.findHit(GameUtils.itemRects, n, n2);
		    switch (GameUtils.hitIndex) {
		    case 0:
		    case 1:
		    case 2:
		    case 3:
		    case 4:
			// A tap in the other side's column only switches state[2] to that side. It never
			// confirms, even when the row already matches.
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
			final int n15 = GameUtils.hitIndex - 5;
			if (this.state[2] == 0) {
			    this.state[2] = 1;
			    if (this.slots[this.state[2]].count != n15) {
				if (this.blocked[this.state[2]][n15]) {
				    this.slots[this.state[2]].count = n15;
				    return;
				}
				return;
			    }
			} else {
			    if (this.slots[this.state[2]].count != n15) {
				if (this.blocked[this.state[2]][n15]) {
				    this.slots[this.state[2]].count = n15;
				    return;
				}
				return;
			    }
			    this.setState(-1, 2400, -1, -1, -1, -1);
			}
			break;
		    }
		    case 10:
			// Hit 10 is gated the same way by enabled[48].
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
		    // Entries 2 and 3 of the selected unit. Choice 0 can be picked only while both are -1.
		    final int n16 = this.slots[0].units[this.slots[0].count][2];
		    final int n17 = this.slots[0].units[this.slots[0].count][3];
		    GameUtils.findHit(GameUtils.actionRects, n, n2);
		    switch (GameUtils.hitIndex) {
		    case 0:
		    case 1:
		    case 2:
			if (this.choice != GameUtils.hitIndex) {
			    if (GameUtils.hitIndex == 0) {
				if (n16 == -1 && n17 == -1) {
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
			// A tap outside every action rect moves to 2102 and clears state[5].
			this.setState(-1, 2102, -1, -1, -1, 0);
			return;
		    }
		}
		case 2210: {
		    // state[5] is the sub-step. Step 0 picks a target on side 1, and confirming moves it
		    // to 100.
		    switch (this.state[5]) {
		    case 0: {
			GameUtils.findHit(GameUtils.itemRects, n, n2);
			switch (GameUtils.hitIndex) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 9: {
			    final int n20 = GameUtils.hitIndex - 5;
			    if (this.slots[1].count != n20) {
				if (this.blocked[1][n20]) {
				    this.slots[1].count = n20;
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
		    // Step 100 picks one of the player's own units. Confirming moves to 200, and hit 13
		    // moves to 1000.
		    case 100: {
			GameUtils.findHit(GameUtils.itemRects, n, n2);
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
		    GameUtils.findHit(GameUtils.confirmRects, n, n2);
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
     * n chooses the result shown and n2 chooses the prompt buttons. The score and inventory change
     * while drawing, so each call applies the result again.
     */
    private void drawAnimation(Graphics graphics, final int n, int n2, final int n3) {
	this.game.drawFrontBuffer();
	GameUtils.drawTitleBar(graphics, GameUtils.halfScaledHeight(80), 1, -1);
	GameUtils.drawSprite(graphics, 1, 42, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(5), 3);
	// 16777215 is 0xFFFFFF, which is white.
	graphics.setColor(16777215);
	switch (n) {
	case 0: {
	    // For example, count 7 and n3 20 give 100 + 3 * 20 = 160, because count / 2 uses integer
	    // division.
	    final int n5 = 100 + this.count / 2 * n3;
	    final int[] stageScores = GameUtils.stageScores;
	    final int n6 = 1;
	    stageScores[n6] += n5;
	    final String string = n5 + GameUtils.getTextSlice(76, 1)[0];
	    final String string2 = 0 + GameUtils.getTextSlice(76, 1)[0];
	    if (this.rules.cursor < 2) {
		GameUtils.drawAnchoredString(graphics, string, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(22), 3);
		break;
	    }
	    GameUtils.drawAnchoredString(graphics, string, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(29), 3);
	    GameUtils.drawAnchoredString(graphics, string2, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(15), 3);
	    // With rules.cursor at 2 or more, the two-line message always uses the second prompt text.
	    n2 = 1;
	    break;
	}
	case 1: {
	    GameUtils.stageScores[1] -= 10;
	    GameUtils.drawAnchoredString(graphics, GameUtils.getTextSlice(77, 1)[0], GameUtils.screenWidth / 2, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(22), 3);
	    break;
	}
	case 2: {
	    final int[] array = new int[2];
	    // Draws a type (0 or 1) and an id below 80 for type 0 or below 57 for type 1, and draws
	    // again while that pair is already in the inventory.
	    do {
		array[0] = GameUtils.randomInt(GameUtils.random, 2);
		array[1] = array[0] == 0 ? GameUtils.randomInt(GameUtils.random, 80) : GameUtils.randomInt(GameUtils.random, 57);
	    } while (this.game.inventory.contains(array[0], array[1], 0));
	    final int[][] items = this.game.inventory.record.items[1][array[0]];
	    final int slot;
	    final String message = (slot = this.game.inventory.freeSlot(1, array[0])) >= 0 ? GameUtils.getTextSlice(78, 1)[0] : GameUtils.getTextSlice(79, 1)[0];
	    if (slot >= 0) {
		items[0][slot] = array[1];
		items[1][slot] = 0;
		// Type 1 ids are offset by 500 for drawing.
		final int itemId = array[0] == 1 ? array[1] + 500 : array[1];
		this.rules.drawItem(graphics, itemId, 0, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(30), GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(18), 3, 0);
	    }
	    GameUtils.drawAnchoredString(graphics, message, GameUtils.screenWidth / 2 + 20, GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(22), 3);
	    break;
	}
	default:
	    break;
	}
	final String[] textSlice2 = GameUtils.getTextSlice(80, 2);
	switch (n2) {
	case 0:
	    // These rects are registered here so that handlePointer can hit-test the buttons drawn on
	    // this frame.
	    GameUtils.setHitRect(GameUtils.hintRects, 0, GameUtils.screenWidth / 2, GameUtils.halfScaledHeight(15), GameUtils.screenWidth / 4, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(16), 0);
	    GameUtils.drawAnchoredString(graphics, textSlice2[0], GameUtils.screenWidth / 2 - 30, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(23), 6);
	    break;
	case 1:
	    GameUtils.setHitRect(GameUtils.hintRects, 0, GameUtils.screenWidth / 2, GameUtils.halfScaledHeight(15), GameUtils.screenWidth / 4, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(16), 0);
	    GameUtils.drawAnchoredString(graphics, textSlice2[1], GameUtils.screenWidth / 2 - 30, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(23), 6);
	    break;
	case 2:
	    GameUtils.setHitRect(GameUtils.iconRects, 0, GameUtils.screenWidth / 2, GameUtils.halfScaledHeight(15), GameUtils.screenWidth / 4, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(8), 0);
	    GameUtils.drawAnchoredString(graphics, textSlice2[0], GameUtils.screenWidth / 2 - 30, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(15), 6);
	    GameUtils.setHitRect(GameUtils.iconRects, 1, GameUtils.screenWidth / 2, GameUtils.halfScaledHeight(15), GameUtils.screenWidth / 4, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(23), 0);
	    GameUtils.drawAnchoredString(graphics, textSlice2[1], GameUtils.screenWidth / 2 - 30, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(30), 6);
	    break;
	default:
	    break;
	}
	this.game.flushBackBuffer();
    }
}
