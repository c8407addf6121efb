import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu {
    private GameCanvas game;
    public CardTable rules;
    private GameState[] slots;
    public int[] state = new int[]{0, 0, 0, 0, 0, 0};
    private static int sharedCounter = 0;
    private int mode;
    private int choice;
    private int[] cardCounts2;
    private int count;
    private byte[] buffer;
    private boolean needsRedraw = false;
    private boolean[] enabled;
    private String[] labels;
    private int[][] cardCounts = new int[2][5];
    private Date startTime;
    private boolean[][] blocked = new boolean[2][5];

    private int[] computeBounds(int page, int rarity, int variantA, int variantB) {
        int[] cap = this.rules.getMonsterStats(variantA, variantB);
        int[] base = this.rules.getUnitStats(page, rarity);
        // modifiers 44-46 are percentages of the unit's base stats
        if (variantA == 44 || variantA == 45 || variantA == 46) {
            // Integer division truncates the result. For example, a base of 250 at 30 percent
            // gives 75.
            return new int[]{base[0] * cap[0] / 100, base[1] * cap[1] / 100, base[2] * cap[2] / 100};
        }
        return cap;
    }

    /**
     * Lower bound per kind. Kind 0 keeps the value. Kind 1 gives 0 below 3 and 3 from 3 up. Kind 2
     * and any other kind give 0.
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

    /**
     * Upper bound matching clampLow. Kind 0 gives value + 1. Kind 1 gives 3 below 3 and 5 from 3
     * up. Kind 2 gives 5, and any other kind gives 0.
     */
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
     * Returns null for any kind outside 0 to 4, so callers must check the result.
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

    private void drawAnimatedRow(Graphics graphics, int side, int i, int end, int screenY, int kindCell, int index) {
        // Step 3 draws no number, only the header and block again, so the last of the four frames
        // clears the number. On frames 0 to 2 the number rises by 0, 1 and 2 pixels.
        for (int step = 0; step < 4; ++step) {
            this.drawSideHeader(graphics, side);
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
                        // Under growth type 2, a cell shows nothing unless its card's kind is
                        // allowed in this growth row.
                        if (!this.canPlace(cardId, kindCell)) continue;
                        if (step >= 3) continue;
                        GameUtils.drawNumber(graphics, 301, xPos, yPos - this.rules.cardHeight - step, 3, screenY);
                        continue;
                    }
                    case 3: {
                        // Only the cursor cell shows the full value. Every other cell shows half
                        // of it, rounded down.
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

    private boolean canPlace(int slot, int kindCell) {
        int kindIndex = this.rules.readStat(slot, this.rules.kindIndex);
        // The growth row keeps one flag per card kind, starting at column 6. A kind index of 2
        // therefore reads column 8.
        return this.rules.readGrowth(kindCell, kindIndex + 6) == 1;
    }

    private void drawSlotImage(Graphics graphics, int slot, int var, int screenX, int screenY) {
        if (this.slots[slot].units[var][0] < 0) {
            return;
        }
        // A -1 in column 13 is reset to 0 before drawing.
        if (this.slots[slot].units[var][13] == -1) {
            this.slots[slot].units[var][13] = 0;
        }
        int cardId = this.slots[slot].units[var][0];
        // Cards for side 1 are stored 100 ids above those for side 0.
        if (slot == 1) {
            cardId += 100;
        }
        byte[] bytes = GameUtils.loadCardBytes(0, cardId);
        game.drawImageBytes(graphics, bytes, screenX, screenY, 33, GameUtils.randomInt(GameUtils.random, 10));
    }

    private void drawPiece(Graphics graphics, int side, int i, int end, int kind) {
        int n = kind == 252 ? 3 : 5;
        for (int ii = 0; ii < n; ++ii) {
            this.drawSideHeader(graphics, side);
            this.drawUnits(graphics, side, false, 0, 0);
            this.drawBlock(graphics, side);
            for (int ix = i; ix < end; ++ix) {
                int xPos = this.cellX(side, ix);
                int posY = this.cellY(side, ix);
                // Frames run 0, 1, 2, 1, 0 for five-frame pieces, and 0, 1, 2 for kind 252.
                int let = ii >= 3 ? 4 - ii : ii;
                Image image = GameUtils.getCachedImage(1, kind + let);
                int height = image.getHeight();
                // Tiles the sprite upward from the cell to the top of the screen. This relies on
                // the image height being positive.
                for (int stage = posY; stage > 0; stage -= height) {
                    GameUtils.drawSprite(graphics, 1, kind + let, xPos, stage, 33);
                }
            }
            GameUtils.applyScreenClip(graphics);
            game.flushBackBuffer();
            GameCanvas.sleepMillis(70);
        }
    }

    private void updateSelectable(int side, int button) {
        // Starts from an all-false row, so any button value not listed below leaves every cell of
        // this side unselectable.
        this.blocked[side] = new boolean[5];
        int cur = this.slots[side].count;
        int sel = this.slots[side].selected;
        for (int i = 0; i < 5; ++i) {
            int[] unit = this.slots[side].units[i];
            switch (button) {
                // Every cell except the current cursor cell becomes selectable, so the check below
                // always moves the cursor off its own cell when it is 0 to 4.
                case -10: {
                    if (i == cur) break;
                    this.blocked[side][i] = true;
                    break;
                }
                case -1: {
                    this.blocked[side][i] = true;
                    break;
                }
                case 22: {
                    // Three rules, checked in order. With at least two of type 1, at least one of
                    // type 2 and nothing selected, any free cell whose unit[1] is 0 or 1
                    // qualifies. With only the type-1 condition, unit[1] must be 0 and the cell
                    // must not be the selected one. With only the type-2 condition, unit[1] must
                    // be 1, and the selected cell is not excluded.
                    boolean judge2 = GameState.countByType(this.slots[side], 1) >= 2;
                    boolean judge1 = GameState.countByType(this.slots[side], 2) >= 1;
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
                case 21: {
                    if (unit[0] < 0 || unit[1] >= 1 || unit[2] != -1 || sel == i) break;
                    this.blocked[side][i] = true;
                    break;
                }
                case 20: {
                    if (unit[0] != -1 || sel == i) break;
                    this.blocked[side][i] = true;
                    break;
                }
                case 3: {
                    if (unit[0] < 0) break;
                    // An occupied cell 3 rules out cells 0 and 1, and an occupied cell 4 rules out
                    // cells 1 and 2. Empty cells are always ruled out.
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
                case 2: {
                    if (unit[0] < 0 || unit[2] != -1) break;
                    this.blocked[side][i] = true;
                    break;
                }
                case 1: {
                    if (unit[0] != -1) break;
                    this.blocked[side][i] = true;
                    break;
                }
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
        for (int i = 0; i < 5; ++i) {
            if (!this.blocked[side][i]) continue;
            // A true entry in blocked marks a cell the cursor may land on, so this moves the
            // cursor to the first such cell, counting from 0. If no cell is marked, the cursor is
            // left where it is.
            this.slots[side].count = i;
            break;
        }
    }

    private void moveSelection(int side, int d) {
        int i;
        // The cursor visits cells in the order 0, 3, 1, 4, 2 rather than by index. A cursor not
        // found in this order starts from position 0.
        int[] arr = new int[]{0, 3, 1, 4, 2};
        int fk = 0;
        for (i = 0; i < 5; ++i) {
            if (this.slots[side].count != arr[i]) continue;
            fk = i;
            break;
        }
        for (i = 0; i < 5; ++i) {
            // Wrapping sends the position to the opposite end instead of taking a remainder, so d
            // is expected to be -1 or +1. At most five steps are tried, and the cursor stays put
            // when no cell is selectable.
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

    private void recalcSlots(int side, int i) {
        // A negative index recalculates all five cells. Otherwise only cell i is recalculated.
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
                // The modifier id is the value modulo 100, so 145 and 45 select the same modifier.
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
            if (this.slots[side].units[i][0] >= 0 && this.slots[side].bonus[0] >= 0 && this.slots[side].units[i][11] >= 0) {
                GameState.setUnitStats(this.slots[side], true, i, this.rules.getMonsterStats(this.slots[side].bonus[0], this.slots[side].bonus[1]));
            }
            // The level bonus is added into the unit row after the stat writes above. Units of the
            // level's chosen kind gain a2[2] in column 8 + a2[1].
            int[] a2 = CardTable.loadGame(GameUtils.getLevelIndex(GameUtils.level));
            if (this.rules.readStat(unit[0], this.rules.kindIndex) == a2[0]) {
                unit[8 + a2[1]] += a2[2];
            }
        }
    }

    private void animateSlots(Graphics graphics) {
        for (int slot = 0; slot < 2; ++slot) {
            for (int var = 0; var < 5; ++var) {
                int[][] units = this.slots[slot].units;
                if (units[var][0] < 0 || units[var][10] > 0) continue;
                this.drawFrame(graphics, false);
                int cardId = units[var][0];
                if (slot == 1) {
                    cardId += 100;
                }
                byte[] bytes = GameUtils.loadCardBytes(0, cardId);
                // Frames 298 and 299 are built once and then kept in cardImages for later
                // animations.
                if (this.rules.cardImages[298] == null) {
                    this.rules.cardImages[298] = GameUtils.createImageFromBytes(GameUtils.getLabel(12));
                }
                if (this.rules.cardImages[299] == null) {
                    this.rules.cardImages[299] = GameUtils.createImageFromBytes(GameUtils.getLabel(13));
                }
                game.sound.playSound(false, 8);
                // three colour-shifted frames of the card, then the fixed frames 298 and 299
                for (int i2 = 0; i2 < 5; ++i2) {
                    if (i2 < 3) {
                        byte[] a2 = game.decoder.shiftColors(bytes, -(i2 << 2));
                        this.rules.cardImages[297] = GameUtils.createImageFromBytes(a2);
                        units[var][0] = 297;
                    } else {
                        int sub = i2 - 3;
                        units[var][0] = 298 + sub;
                    }
                    this.drawFrame(graphics, false);
                    game.flushBackBuffer();
                    GameCanvas.sleepMillis(50);
                }
                // Replacing the row empties the cell, and the original card id is restored
                // nowhere.
                units[var] = GameUtils.createFilledIntArray(units[var].length);
                if (this.rules.cardImages[cardId] == null) continue;
                GameUtils.unloadCard(0, cardId);
            }
        }
    }

    private void runStateMachine(Graphics graphics) {
        switch (this.state[1]) {
            case 0: {
                this.drawFrame(graphics, false);
                // findFreeSlot returns the side whose opponent has no unit with units[..][10] > 0,
                // checking side 0 first. It returns -1 when both sides still have such a unit, so
                // this state is only valid after one side has none left.
                int i = this.findFreeSlot();
                // [0] and [1] count wins for each side, and [2] rises with either one. The value
                // in [2] is what the "rank" record keeps.
                this.cardCounts2[i]++;
                this.cardCounts2[2]++;
                int backdropId = i == 0 ? 267 : 268;
                game.sound.playSound(false, backdropId == 267 ? 2 : 3);
                byte[] backdrop = GameUtils.loadCardBytes(1, backdropId);
                // The backdrop is decoded again on each of the six frames. A failed decode just
                // skips that frame.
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
                // The next state is the cursor base plus 100 for side 1. For example, cursor 0
                // gives 100 or 200, cursor 1 gives 500 or 600, and cursor 2 gives 700 or 800.
                this.setState(-1, adjust + i * 100, 0, 0, 0, 0);
                return;
            }
            case 100: {
                this.mode = 0;
                game.drawFrontBuffer();
                if (GameUtils.isCurrentStageOpen()) {
                    String text = GameUtils.getStageText();
                    String testTag = new StringBuffer().append("chat_").append(text).toString();
                    int page2 = this.cardCounts2[0] == 2 ? 3 : 1;
                    GameUtils.drawChatSection(graphics, testTag, page2, true);
                    switch (this.cardCounts2[0]) {
                        case 1: {
                            this.setParams(this.cardCounts2[0], this.cardCounts2[1], this.cardCounts2[2]);
                            this.drawAnimation(graphics, 0, 2, 1);
                            this.setState(-1, 1200, 0, 0, 0, 0);
                            return;
                        }
                        case 2: {
                            this.setParams(0, 0, 0);
                            GameUtils.stageScores[0]++;
                            // Reaching exactly 30 leads into the ending sequence at 20000 instead
                            // of the next level. Any other value selects a level from the new
                            // score.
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
            case 200: {
                this.mode = 1;
                game.drawFrontBuffer();
                if (GameUtils.isCurrentStageOpen()) {
                    String text = GameUtils.getStageText();
                    String firstTag = new StringBuffer().append("chat_").append(text).toString();
                    int secondWin = this.cardCounts2[1] == 2 ? 4 : 2;
                    GameUtils.drawChatSection(graphics, firstTag, secondWin, true);
                    switch (this.cardCounts2[1]) {
                        case 1: {
                            this.setParams(this.cardCounts2[0], this.cardCounts2[1], this.cardCounts2[2]);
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
            case 1000:
            case 1100:
            case 1200: {
                graphics.setColor(0);
                graphics.fillRect(GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20) - 24 - 20, GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(6), 41, GameUtils.halfScaledHeight(33));
                // State 1200 places the icon on one of several rows selected by state[2]. States
                // 1000 and 1100 use a fixed row.
                if (this.state[1] != 1200) {
                    this.drawIcon(graphics, 1, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20), GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(23));
                } else {
                    this.drawIcon(graphics, 1, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(20), GameUtils.screenHeight / 2 + GameUtils.halfScaledHeight(15) + this.state[2] * GameUtils.halfScaledWidth(15));
                }
                game.flushBackBuffer();
                return;
            }
            case 500: {
                int[] arr = new int[]{0};
                if (GameUtils.storeExists("rank")) {
                    arr = GameUtils.loadIntArray("rank", true);
                }
                // A missing "rank" store counts as 0. The record is rewritten only when the new
                // total is strictly higher.
                if (this.cardCounts2[2] > arr[0]) {
                    GameUtils.saveIntArray("rank", new int[]{this.cardCounts2[2]}, true);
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
            case 700: 
            case 800: {
                int j = this.state[1] == 700 ? 0 : 1;
                switch (this.state[2]) {
                    // State 0 moves to the waiting sub-state 100, which does nothing. Only
                    // something outside this method can set 200 to finish the state.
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
            case 20000: {
                switch (this.state[2]) {
                    case 0: {
                        GameUtils.drawStoryPages(graphics, 8, 0);
                        game.drawTransition(graphics);
                        this.setState(-1, -1, 100, 0, 0, 0);
                        return;
                    }
                    case 100: {
                        GameUtils.drawChatSection(graphics, "chat_80", 0, true);
                        game.drawTransition(graphics);
                        this.rules.reset();
                        SetupScreen.drawSplash(game.frontGraphics);
                        this.setState(-1, -1, 200, 0, 0, 0);
                        return;
                    }
                    case 200: {
                        GameUtils.drawChatSection(graphics, "chat_81", 0, true);
                        game.drawTransition(graphics);
                        this.setState(-1, 10000, 0, 0, 0, 0);
                        game.menuScreen.drawBackdrop(true);
                        this.rules.reset();
                        return;
                    }
                }
                return;
            }
            case 9000: {
                if (this.needsRedraw) {
                    for (int i = 59; i <= 63; ++i) {
                        this.drawCachedLabel(graphics, i, 2);
                    }
                }
                if (this.rules.cursor == 0 && this.cardCounts2[0] == 2) {
                    this.setState(0, 0, 0, 0, 0, 0);
                    return;
                }
                this.setState(100, 0, 0, 0, 0, 0);
                return;
            }
            case 10000: {
                if (this.needsRedraw) {
                    for (int l2 = 59; l2 <= 63; ++l2) {
                        this.drawCachedLabel(graphics, l2, 2);
                    }
                }
                GameUtils.resetState();
                // With no score left, the player sees a message for two seconds and then returns
                // to the menu. Otherwise the scene renderer takes over, starting at the current
                // cursor.
                if (GameUtils.stageScores[1] <= 0) {
                    String[] text = GameUtils.getSectionLines(57, 3);
                    GameUtils.drawPanel(graphics, GameUtils.halfScaledHeight(55), -1, -1);
                    GameUtils.drawTextLines(graphics, text, 0, 0, 0xFFFFFF);
                    game.flushBackBuffer();
                    GameCanvas.sleepMillis(2000);
                    this.game.setScreenState(1000, 0, 0, 0);
                    game.menuScreen.setState(2000, 0, 0, 0);
                    this.rules.reset();
                    game.menuScreen.drawBackdrop(true);
                } else {
                    this.game.setScreenState(2000, 0, 0, 0);
                    game.sceneRenderer.setState(0, 0, this.rules.cursor, 0);
                }
            }
        }
    }

    private int findFreeSlot() {
        // Side 0 is checked first. When both sides have no remaining unit, the result is 1.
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
}
