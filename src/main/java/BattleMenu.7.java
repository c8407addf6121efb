import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Battle board of the two sides: card effect animations and how the effects
// change the units on the board.
public final class BattleMenu {

    // Image bank of the battle sprites.
    private static final int globalsId = 1;

    private GameState[] slots;
    public CardTable rules;
    public int[] state = new int[6];

    /**
     * Two sides with five columns each, as are cardCounts.
     */
    private boolean[][] blocked = new boolean[2][5];

    private int[][] cardCounts = new int[2][5];

    private int selectedIndex;
    private int[] cardCounts2;

    private int count;
    private byte[] buffer;
    private boolean[] enabled;

    private GameCanvas game;
    // 1 shows the banner at the top of the screen.
    private int mode;

    private String[] labels;

    // Plays the animation of a card effect of the given kind on one side of
    // the board, then applies the effect to the affected columns.
    private void drawAction(Graphics g, int kind, int side, int column, int cardId, int level,
                            int applyFlag) {
        int rollNum = rules.readGrowth(cardId, 20);
        // Kind 7 ignores the card's range value and acts on its column alone.
        if (kind == 7) rollNum = 0;
        if (kind == 7) {
            game.sound.playMidi(false, 7);
        } else {
            game.sound.playMidi(false, 6);
        }
        // applyCard effect 3 reads this to choose the column that gets the full stats.
        slots[side].count = column;
        switch (kind) {
        case 0: {
            byte[] card = GameUtils.loadCardBytes(globalsId, cardId + 230);
            for (int step = 0; step < 5; step++) {
                for (int cell = 0; cell < 5; cell++) {
                    int x = cellX(side, cell);
                    int y = cellY(side, cell);
                    // The last argument drops by 3 each step: 12, 9, 6, 3, 0.
                    game.drawImageBytes(game.frontGraphics, card, x, y, 3, 12 - step * 3);
                }
                repaintSide(g, side, -1);
                drawUnits(g, side, false, 0, 0);
                game.flushBackBuffer();
                GameCanvas.sleepMillis(50);
            }
            // Effect 0 covers all five columns, whatever column was picked.
            applyCard(g, side, 0, 5, cardId, level, null, rules.readGrowth(cardId, 19), -1);
            break;
        }
        case 1: {
            int from = clampLow(rollNum, column), to = clampHigh(rollNum, column);
            for (int ph = 4; ph >= 0; --ph) {
                selectCardSound(g, side);
                for (int cell = from; cell < to; cell++) {
                    int x = cellX(side, cell);
                    // The sprite starts four steps of halfScaledHeight(15) above the cell and
                    // reaches it on the last pass.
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
            int[] stats = rules.getMonsterStats(cardId, level);
            drawAnimatedRow(g, side, from, to, stats[2], cardId, -1);
            applyCard(g, side, from, to, cardId, level, stats, rules.readGrowth(cardId, 19), -1);
            for (int step = 0; step < 3; ++step) {
                // Frames 180 to 182 are released once the animation is done with them.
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
            // When the effect value is 3, the range comes from rangeAround(from) and the clamped
            // to is discarded.
            if (rules.readGrowth(cardId, 19) == 3) {
                int[] range = rangeAround(from);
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
                    // step % 3 plays frames 174 to 176 twice over six steps.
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
        case 4: {
            int from = clampLow(rollNum, column), to = clampHigh(rollNum, column);
            SoundManager.vibrate(2000);
            // Shake the screen left and right.
            for (int step = 0; step < 10; step++) {
                int dx = step % 2 == 0 ? -4 : 4;
                // nextInt() may be negative and % keeps the sign, so this adds -1, 0 or 1. dx ends
                // in -5..-3 on even steps and 3..5 on odd steps.
                dx = GameUtils.random.nextInt() % 2 + dx;
                int dy = 0;
                drawBlock(g, side);
                g.setColor(0);
                g.fillRect(slots[side].lastMove[0], 0, slots[side].lastMove[1], GameUtils.screenHeight);
                GameUtils.zoomTransition(game.backBufferGraphics, game.frontBuffer,
                        GameUtils.screenWidth / 2 + dx, GameUtils.screenHeight / 2 + dy, 3);
                GameUtils.applyScreenClip(g);
                drawModeBanner(g);
                drawUnits(g, side, false, dx, dy);
                game.flushBackBuffer();
                GameCanvas.sleepMillis(30 + GameUtils.randomInt(GameUtils.random, 50));
            }
            // Vibration runs only while the screen shakes.
            SoundManager.stopVibration();
            int[] stats = rules.getMonsterStats(cardId, level);
            // The range is widened after the shake, which draws no cells, so only the effect sees
            // the wider range.
            if (rules.readGrowth(cardId, 19) == 3) {
                int[] range = rangeAround(from);
                from = range[0];
                to = range[1];
            }
            drawAnimatedRow(g, side, from, to, stats[2], cardId, -1);
            applyCard(g, side, from, to, cardId, level, stats, rules.readGrowth(cardId, 19), -1);
            break;
        }
        case 5: {
            int from = clampLow(rollNum, column);
            int to = clampHigh(rollNum, column);
            if (rules.readGrowth(cardId, 19) == 3) {
                int[] range = rangeAround(from);
                from = range[0];
                to = range[1];
            }
            drawPiece(g, side, from, to, 177);
            int[] stats = rules.getMonsterStats(cardId, level);
            drawAnimatedRow(g, side, from, to, stats[2], cardId, -1);
            applyCard(g, side, from, to, cardId, level, stats, rules.readGrowth(cardId, 19), -1);
            break;
        }
        case 6: {
            int from = clampLow(rollNum, column), to = clampHigh(rollNum, column);
            // Only the chosen column gets the sprite, but the effect below covers the clamped
            // range.
            drawPiece(g, side, column, column + 1, 252);
            for (int step = 0; step < 3; step++) {
                selectCardSound(g, side);
                for (int cell = from; cell < to; cell++) {
                    if (slots[side].units[cell][0] != -1) {
                        int x = cellX(side, cell);
                        int y = cellY(side, cell);
                        // Each step raises the clip top by 8 and grows its height by 16: 14, 30,
                        // then 46.
                        g.setClip(x - 20, y - 21 - 7 - (step << 3), x + 40, 14 + (step << 4));
                        GameUtils.drawSprite(g, globalsId, 213, x + step % 2, y, 33);
                        GameUtils.applyScreenClip(g);
                    }
                }
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
            }
            int[] stats = rules.getMonsterStats(cardId, level);
            // Passing kind (6) as the flag makes effects 7 and 8 act in applyCard, which skip when
            // the flag is 0.
            applyCard(g, side, from, to, cardId, level, stats, rules.readGrowth(cardId, 19), kind);
            break;
        }
        case 7: {
            int x = cellX(side, column), y = cellY(side, column);
            drawPiece(g, side, column, column + 1, 252);
            for (int step = 0; step < 3; step++) {
                selectCardSound(g, side);
                GameUtils.drawSprite(g, globalsId, step + 204, x, y, 33);
                game.flushBackBuffer();
                GameCanvas.sleepMillis(100);
            }
            // Effect 5 reads no stats, so null is passed and only this column is changed.
            applyCard(g, side, column, column + 1, cardId, level, null, 5, -1);
            break;
        }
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
            // The flag from the caller decides whether effects 7 and 8 change anything.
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
        for (int cell = from; cell < to; cell++) {
            int unitId;
            // Empty columns (-1) are skipped for every effect.
            if ((unitId = slots[side].units[cell][0]) != -1) {
                switch (effect) {
                case 0: {
                    slots[side].scores[0] = cardId;
                    slots[side].scores[1] = level;
                    int kindValue = rules.readStat(unitId, rules.kindIndex);
                    // When the growth entry for the unit's kind is 1, the card goes into slots 11
                    // and 12. Otherwise those slots are cleared, and the growth is recomputed
                    // either way.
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
                case 1:
                    GameState.setUnitStats(slots[side], true, cell, stats);
                    // A -1 in slot 13 is set to 0 once stats are applied. Any other value is kept.
                    if (slots[side].units[cell][13] == -1) {
                        slots[side].units[cell][13] = 0;
                    }
                    break;
                case 2:
                    // Stats are applied only to units that canPlace accepts for this card.
                    if (canPlace(unitId, cardId)) {
                        GameState.setUnitStats(slots[side], true, cell, stats);
                        if (slots[side].units[cell][13] == -1) {
                            slots[side].units[cell][13] = 0;
                        }
                    }
                    break;
                case 3:
                    if (cell == slots[side].count) {
                        GameState.setUnitStats(slots[side], true, cell, stats);
                    } else {
                        // Every occupied column except the one stored in slots[side].count gets
                        // zero for the first two stats and half of the third, rounded down (15
                        // becomes 7). The column from drawAction keeps the full stats.
                        GameState.setUnitStats(slots[side], true, cell, new int[]{0, 0, stats[2] / 2});
                    }
                    if (slots[side].units[cell][13] == -1) {
                        slots[side].units[cell][13] = 0;
                    }
                    break;
                case 4:
                    slots[side].units[cell][3] = stats[0];
                    break;
                case 5:
                case 6: {
                    // Cases 5 and 6 always read and write the unit at column from, whatever cell
                    // the loop is on. The loop only sets how many times this runs.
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
                case 7:
                    // With a zero flag nothing is cleared.
                    if (flag != 0) {
                        int oldA = slots[side].units[cell][4];
                        int oldB = slots[side].units[cell][5];
                        // Slots 4 to 7 are cleared together, but the growth is recomputed only
                        // from the pair in 4 and 5.
                        slots[side].units[cell][4] = -1;
                        slots[side].units[cell][5] = -1;
                        slots[side].units[cell][6] = -1;
                        slots[side].units[cell][7] = -1;
                        updateGrowth(side, cell, oldA, oldB, -1, -1);
                    }
                    break;
                case 8: {
                    int[] unit;
                    // Level 0 is the floor; the level never goes negative.
                    if (flag != 0 && (unit = slots[side].units[cell])[1] > 0) {
                        unit[1]--;
                        int previous = unit[10];
                        recalcSlots(side, cell);
                        // recalcSlots may raise unit[10]; taking the minimum with the old value
                        // means losing a level never raises it.
                        unit[10] = Math.min(unit[10], previous);
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
        // Repaints once after every column is changed, even when none changed.
        animateSlots(g);
    }

    private void selectCardSound(Graphics g, int side) {
        repaintSide(g, side, -1);
        // Unlike drawAction's plain redraws, this passes true for the paintOnly flag.
        drawUnits(g, side, true, 0, 0);
    }

    private void drawBothSides(Graphics g, boolean paintOnly) {
        game.drawFrontBuffer();
        drawUnits(g, 0, paintOnly, 0, 0);
        drawUnits(g, 1, paintOnly, 0, 0);
        // The banner is drawn after both sides so it stays on top.
        drawModeBanner(g);
    }

    private void drawModeBanner(Graphics g) {
        if (mode == 1) {
            g.setColor(0);
            Image image = GameUtils.loadImage(globalsId, 218);
            // Black bar from y 19, two pixels taller than the banner image, behind the sprite
            // drawn at y 20.
            g.fillRect(0, 19, GameUtils.screenWidth, image.getHeight() + 2);
            // Anchor 17 is HCENTER|TOP in MIDP. The 33 used elsewhere is HCENTER|BOTTOM, so those
            // sprites stand on the cell point.
            GameUtils.drawSprite(g, globalsId, 218, GameUtils.screenWidth / 2, 20, 17);
        }
    }

    private void repaintSide(Graphics g, int side, int unused) {
        drawBlock(g, side);
        // The side's block is drawn first, then the front buffer over it, then the banner over
        // both.
        game.drawFrontBuffer();
        GameUtils.applyScreenClip(g);
        drawModeBanner(g);
    }

    // Recomputes a unit after its equipment changed from (oldA, oldB) to
    // (newA, newB), carrying the change of the third stat over to unit[10].
    private void updateGrowth(int side, int index, int oldA, int oldB, int newA, int newB) {
        int[] unit = slots[side].units[index];
        int[] before = unitStats(unit[0], unit[1], oldA, oldB);
        int[] after;
        // Both stat sets come from unitStats with the equipment passed in, so they don't depend on
        // what recalcSlots writes afterwards.
        int delta = (after = unitStats(unit[0], unit[1], newA, newB))[2] - before[2];
        // Saved before recalcSlots, which may overwrite unit[10]. Example: previous 50, third stat
        // 20 before and 35 after, giving 65.
        int previous = unit[10];
        recalcSlots(side, index);
        // An empty column (unit[0] of -1) keeps what recalcSlots left.
        if (unit[0] >= 0) {
            unit[10] = previous + delta;
        }
    }

}
