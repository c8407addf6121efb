import javax.microedition.lcdui.Graphics;

public final class BattleMenu {
    private GameCanvas game;
    public CardTable rules;
    private GameState[] slots;
    private int labelMode;
    private int turn;
    private int[] cursors;
    private int[] counters = new int[5];
    private int count;
    private byte[] buffer;
    private boolean active = false;
    private boolean[] enabled;
    private int[][] cardCounts = new int[2][5];
    private boolean[] choiceEnabled = new boolean[5];
    private boolean[][] blocked = new boolean[2][5];

    private void drawUnits(Graphics g, int type, boolean drawLabels, int x, int y) {
        for (int i = 0; i < 5; i++) {
            int index = this.cardCounts[type][i];
            int drawX = this.slots[type].positions[index][0] + x;
            int drawY = this.slots[type].positions[index][1];
            int sprite = this.slots[type].units[index][0];
            if (sprite >= 0) {
                // Side 1 sprite ids are offset by 100 from side 0.
                if ((type == 1) && (sprite < 100)) {
                    sprite += 100;
                }
                // Unrevealed opponent cards are drawn face down
                if ((type == 1) && (this.slots[type].units[index][13] == -1) && (this.slots[type].units[index][0] < 209)) {
                    GameUtils.drawSprite(g, 0, 209, drawX, drawY, 33);
                } else {
                    GameUtils.drawSprite(g, 0, sprite, drawX, drawY, 33);
                    // State 0 in field 13 means just revealed. Side 1 gets the sprite 1/3 overlay
                    // for one draw, and then the state moves to 1.
                    if (this.slots[type].units[index][13] == 0) {
                        if (type == 1) {
                            GameUtils.drawSprite(g, 1, 3, drawX, drawY, 33);
                        }
                        this.slots[type].units[index][13] = 1;
                    }
                }

                if (this.slots[type].units[index][2] == 0) {
                    int anchor = (type == 0 ? 10 : 6);
                    if (type == 0) {
                        GameUtils.drawSprite(g, 1, 228, drawX, drawY - this.rules.cardHeight + 17, anchor);
                    }
                }
            }
            if (this.slots[type].units[index][3] >= 0) {
                GameUtils.drawSprite(g, 1, 213, drawX, drawY, 33);
            }
            // Maps draw order to hit-rect order: 0→0, 1→3, 2→1, 3→4, 4→2. Side 1's rects follow at
            // 5–9.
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
                    if (this.labelMode > 0) {
                        int labelX = pos[0];
                        int labelY = pos[1] - this.rules.cardHeight;
                        boolean hidden = false;
                        // Unrevealed opponent cards show "? ? ?" instead of their values
                        if ((type == 1) && (this.slots[type].units[index][13] == -1)) {
                            byte[] text = "? ? ?".getBytes();
                            int width = text.length * this.game.charWidth;

                            g.setColor(0);
                            g.fillRect(labelX - width / 2, labelY, width, this.game.charHeight + 2);
                            GameUtils.drawCodeString(g, labelX, labelY + 1, 17, text);
                            hidden = true;
                        }
                        // From stage 10 on, the real values are drawn over the "? ? ?" placeholder
                        // instead of being skipped.
                        if (GameUtils.stage >= 10) {
                            hidden = false;
                        }
                        if (hidden) {
                            continue;
                        }
                    }
                    if (unit[0] >= 0) {
                        // An empty 5-byte buffer only sizes the background to five characters for
                        // the three numbers.
                        byte[] label = new byte[5];

                        switch (this.labelMode) {
                            case 1: {
                                int[] temp = GameState.unitStats(this.slots[type], index);

                                drawLabelBackground(g, pos[0], pos[1], label);
                                GameUtils.drawNumber(g, 311, pos[0] - (this.game.charWidth << 1) + 2, pos[1] - this.rules.cardHeight, 17, temp[0]);
                                GameUtils.drawNumber(g, 311, pos[0] + 1, pos[1] - this.rules.cardHeight, 17, temp[1]);
                                GameUtils.drawNumber(g, 311, pos[0] + (this.game.charWidth << 1), pos[1] - this.rules.cardHeight, 17, temp[2]);
                                break;
                            }
                            case 2: {
                                // Levels are stored zero-based, so 0 is shown as LEV1.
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

    private void drawLabelBackground(Graphics g, int x, int y, byte[] buffer) {
        g.setColor(0);
        int width = buffer.length * this.game.charWidth;
        // The box is centred on x and sits one pixel above the label baseline, which is cardHeight
        // above the card.
        g.fillRect(x - width / 2, y - this.rules.cardHeight - 1, width + 1, this.game.charHeight + 2);
    }

    private int cellX(int type, int index) {
        return this.slots[type].positions[index][0];
    }

    private int cellY(int type, int index) {
        return this.slots[type].positions[index][1];
    }

    private void drawCursor(Graphics g, int type, int index, boolean blink) {
        // An index of -1 means the slot's current selection in count.
        int slot = index == -1 ? this.slots[type].count : index;
        int x = this.slots[type].positions[slot][0];
        int y = this.slots[type].positions[slot][1];
        int side = type == 0 ? 90 : 96;

        GameUtils.drawCursor(g, type, x, y - GameUtils.halfScaledHeight(15), side);
    }

    private static void drawIcon(Graphics g, int index, int x, int y) {
        GameUtils.drawCursor(g, 1, x, y, 217);
    }

    private void drawMarkers(Graphics g, int type, boolean[] buffer) {
        for (int i = 0; i < 5; i++) {
            // A null buffer falls back to this side's blocked flags.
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

    private void drawChoiceDialog(Graphics g, int index) {
        g.setColor(0);
        g.fillRect(GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(45), GameUtils.screenHeight / 2 - 15, GameUtils.halfScaledWidth(90), 30);
        GameUtils.drawSprite(g, 1, 170, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(45), GameUtils.screenHeight / 2, 10);
        GameUtils.drawSprite(g, 1, 171, GameUtils.screenWidth / 2 + GameUtils.halfScaledWidth(45), GameUtils.screenHeight / 2, 6);

        // The three options sit 30 scaled pixels apart around the centre and get action rects 0–2.
        // Rect 3 covers the whole box.
        for (int i = 0; i < 3; i++) {
            GameUtils.drawSprite(g, 1, i + 224, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(30) + i * GameUtils.halfScaledWidth(30), GameUtils.screenHeight / 2, 3);
            GameUtils.setHitRect(GameUtils.actionRects, i, 1, i + 224, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(30) + i * GameUtils.halfScaledWidth(30), GameUtils.screenHeight / 2, 3);
        }

        GameUtils.setHitRect(GameUtils.actionRects, 3, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(45), GameUtils.screenHeight / 2 - 15, GameUtils.halfScaledWidth(90), 30, 0);

        // The selection cursor is drawn every other frame, so it blinks.
        if (GameUtils.frameCount % 2 == 0) {
            GameUtils.drawSprite(g, 1, 227, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(30) + index * GameUtils.halfScaledWidth(30), GameUtils.screenHeight / 2, 3);
        }

        int itemA = this.slots[0].units[this.slots[0].count][2];
        int itemB = this.slots[0].units[this.slots[0].count][3];
        // Sprite 189 marks the first option when the current unit holds something in field 2 or 3.
        if ((itemA != -1) || (itemB != -1)) {
            GameUtils.drawSprite(g, 1, 189, GameUtils.screenWidth / 2 - GameUtils.halfScaledWidth(30), GameUtils.screenHeight / 2, 3);
        }
    }

    private int[] removeUnit(int type, int index) {
        // The position and the table coordinates are read before the card row is replaced.
        int[] temp = GameState.cardPosition(this.slots[type], index);
        int i = this.slots[type].cards[index][0];
        int j = this.slots[type].cards[index][3];
        this.slots[type].tables[i][0][j] = -1;
        this.slots[type].tables[i][1][j] = -1;

        this.slots[type].cards[index] = GameUtils.createFilledIntArray(this.slots[type].cards[index].length);
        return temp;
    }

    private void flashHighlight(Graphics g, int type, int[] buffer, boolean dim) {
        // Side 1 images use ids offset by 500.
        int tempIndex = type == 0 ? buffer[0] : buffer[0] + 500;
        if (!dim) {
            tempIndex = -1;
        }

        // Frames 8, 0, 8 with pauses of 50, 500 and 50 ms give about 0.6 s of flash.
        int[] animationFrames = {8, 0, 8};
        drawBattleScreen(g, true);
        for (int i = 0; i < 3; i++) {
            this.rules.drawCardAligned(g, tempIndex, buffer[1], GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 3, animationFrames[i]);
            this.game.flushBackBuffer();
            GameCanvas.sleepMillis(i == 1 ? 500 : 50);
        }
        drawBattleScreen(g, true);
        this.game.flushBackBuffer();

        // The side 1 image is dropped from the cache after the flash.
        if ((type == 1) && (tempIndex >= 0)) {
            GameUtils.clearImageCache(0, tempIndex);
        }
    }

    private void drawCellGroup(Graphics g, int type, int index1, int index2) {
        int[] tempA = {this.slots[type].positions[index1][0], this.slots[type].positions[index1][1]};
        int[] tempB = {this.slots[type].positions[index2][0], this.slots[type].positions[index2][1]};

        int speed = (this.slots[type].positions[index1][0] - this.slots[type].positions[index2][0]) / 5;
        int speedY = (this.slots[type].positions[index1][1] - this.slots[type].positions[index2][1]) / 5;
        // With options[2] == 2 the animation skips straight to the final snap step.
        int start = GameUtils.options[2] == 2 ? 4 : 0;

        redrawField(g, false);
        for (int i = start; i < 5; i++) {
            if (i < 4) {
                this.slots[type].positions[index1][0] -= speed;
                this.slots[type].positions[index1][1] -= speedY;
                this.slots[type].positions[index2][0] += speed;
                this.slots[type].positions[index2][1] += speedY;
            } else {
                // The last step snaps to the exact target because the /5 steps lose the remainder.
                // For example, a 42-pixel gap gives a speed of 8, which covers only 32 pixels in
                // four steps.
                this.slots[type].positions[index1][0] = tempB[0];
                this.slots[type].positions[index1][1] = tempB[1];
                this.slots[type].positions[index2][0] = tempA[0];
                this.slots[type].positions[index2][1] = tempA[1];
            }

            refreshSide(type);

            // Redrawing is clipped to this side's half of the screen.
            g.setClip(type == 0 ? 0 : GameUtils.screenWidth / 2, 0, GameUtils.screenWidth / 2, GameUtils.screenHeight);
            this.game.drawFrontBuffer();

            GameUtils.applyScreenClip(g);

            drawUnits(g, type, false, 0, 0);
            if (type == 1) {
                drawOpponentInfo(g);
            }

            this.game.flushBackBuffer();
            GameCanvas.sleepMillis(50);
        }

        // The loop moved the two position arrays in place. Putting the original arrays back keeps
        // each slot's screen position fixed, and swapping the unit rows below is what actually
        // exchanges the cards.
        this.slots[type].positions[index1] = tempA;
        this.slots[type].positions[index2] = tempB;

        refreshSide(type);

        int[][] units = this.slots[type].units;
        swapContents(units[index1], units[index2]);
    }

    private void drawMarker(Graphics g, int type, int index) {
        try {
            int otherType = type == 0 ? 1 : 0;
            int myIndex = this.slots[type].count;
            int otherIndex = this.slots[otherType].count;
            // tempA is the live position array, so the card moves in place. animateMove later
            // returns it to its createTable home.
            int[] tempA = this.slots[type].positions[myIndex];
            int[] tempB = createTable(otherType)[otherIndex];

            // The card stops 20 scaled pixels short of the target, on whichever side it approaches
            // from, so the two cards don't overlap.
            int space = tempA[0] < tempB[0] ? -GameUtils.halfScaledWidth(20) : GameUtils.halfScaledWidth(20);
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

                refreshSide(type);
                redrawField(g, false);
                this.game.flushBackBuffer();
                GameCanvas.sleepMillis(20);
            }

            int attackerIndex = this.slots[type].count;
            int defenderIndex = this.slots[otherType].count;
            try {
                int[] basicAttrs = GameState.unitStats(this.slots[otherType], this.slots[otherType].count);
                int[] attrs = GameState.unitStats(this.slots[type], this.slots[type].count);

                if (this.slots[otherType].units[attackerIndex][13] == -1) {
                    this.slots[otherType].units[attackerIndex][13] = 0;
                }
                if (this.slots[type].units[defenderIndex][13] == -1) {
                    this.slots[type].units[defenderIndex][13] = 0;
                }

                // The moving unit's health (delta index 2) drops by the other unit's first stat.
                GameState.setUnitStats(this.slots[type], true, this.slots[type].count, new int[]{0, 0, -basicAttrs[0]});

                this.game.sound.playMidi(false, 5);

                // count adds up the damage dealt by side 0's units, in both the first hit and the
                // counter-hit.
                if (otherType == 0) {
                    this.count += basicAttrs[0];
                }
                // Five frames of 100 ms each. Vibration starts on frame 1 and stops on frame 4.
                for (int i = 0; i < 5; i++) {
                    if (i == 1) {
                        SoundManager.vibrate(300);
                    } else if (i == 4) {
                        SoundManager.stopVibration();
                    }
                    drawUnitState(g, type, attackerIndex, defenderIndex, i, new int[]{type, i, basicAttrs[0], this.slots[type].units[defenderIndex][10]});
                    this.game.flushBackBuffer();
                    GameCanvas.sleepMillis(100);
                }

                // Counter-attack when the attacker's health outlasts the damage taken
                if (attrs[2] - basicAttrs[0] > 0) {
                    if (type == 0) {
                        this.count += attrs[1];
                    }

                    // The other unit takes the moving unit's second stat as damage, and only while
                    // the moving unit survived the first hit.
                    GameState.setUnitStats(this.slots[otherType], true, this.slots[otherType].count, new int[]{0, 0, -attrs[1]});
                    this.game.sound.playMidi(false, 5);

                    for (int i = 0; i < 5; i++) {
                        if (i == 1) {
                            SoundManager.vibrate(300);
                        } else if (i == 4) {
                            SoundManager.stopVibration();
                        }
                        drawUnitState(g, type, attackerIndex, defenderIndex, i, new int[]{otherType, i, attrs[1], this.slots[otherType].units[attackerIndex][10]});
                        this.game.flushBackBuffer();
                        GameCanvas.sleepMillis(100);
                    }
                }

                animateSlots(g);

                // Field 2 set to 0 makes drawUnits put sprite 228 above this card on side 0.
                this.slots[type].units[attackerIndex][2] = 0;
            } catch (Exception e) {
            }
            // This runs even if the exchange above threw, so the card still returns to its home
            // position.
            animateMove(g, type, this.slots[type].count);
            applyPendingEffect(g, type, index);
            return;
        } catch (Exception e) {
            return;
        }
    }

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
            refreshSide(type);
            redrawField(g, false);
            this.game.flushBackBuffer();
            GameCanvas.sleepMillis(20);
        }
    }

    private boolean applyPendingEffect(Graphics g, int type, int deltaX) {
        try {
            int attackerType = type == 0 ? 1 : 0;
            int attackerIndex = this.slots[attackerType].count;
            int defenderIndex = this.slots[type].count;
            if ((this.slots[type].units[defenderIndex][0] == -1) || (this.slots[attackerType].units[attackerIndex][0] == -1)) {
                return false;
            }
            int effect = this.slots[attackerType].units[attackerIndex][6];
            // A value of -1 in field 6 means there is no pending effect, and the method reports
            // false.
            if (effect == -1) {
                return false;
            }
            if (effect >= 0) {
                int pos = this.slots[attackerType].units[attackerIndex][7];
                int iconId = this.rules.readGrowth(effect, 21);

                drawSlotEffect(g, iconId, type, this.slots[type].count, effect, pos, deltaX);

                // Fields 6 and 7 are cleared after drawing, so the effect fires only once.
                this.slots[attackerType].units[attackerIndex][6] = -1;
                this.slots[attackerType].units[attackerIndex][7] = -1;
            }

            updateSide(0, 0);

            // Field 10 at zero or below means the unit has no health left, so its side is updated.
            if (this.slots[attackerType].units[attackerIndex][10] <= 0) {
                updateSide(attackerType, 0);
            }

            animateMove(g, type, this.slots[type].count);

            animateSlots(g);
        } catch (Exception e) {
        }
        // True is returned even when an exception was swallowed above.
        return true;
    }

    /**
     * buffer holds {side taking the hit, frame, damage, health left}.
     */
    private void drawUnitState(Graphics g, int type, int otherIndex, int index, int stage, int[] buffer) {
        int otherType = type == 0 ? 1 : 0;

        int[] tempB = this.slots[otherType].positions[otherIndex];
        int[] tempA = this.slots[type].positions[index];
        redrawField(g, false);
        // On frame 0 the card of the side being hit is redrawn from its image bytes with mode 8.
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
            // Frames 0 to 2 show the hit sprite. The 247 series is used once the remaining health
            // is zero or below.
            GameUtils.drawSprite(g, 1, (buffer[3] > 0 ? 242 : 247) + stage, temp[0], temp[1] - 15, 3);
        }
        if (stage > 1) {
            int[] temp = buffer[0] == otherType ? tempB : tempA;
            // From frame 2 on, the damage number rises one pixel per frame.
            GameUtils.drawNumber(g, 301, temp[0], temp[1] - this.rules.cardHeight - buffer[1], 3, buffer[2]);
        }
    }

    private void drawUnitInfo(Graphics g, int type, int increase, int delay, int amount, int pos, int category) {
        int tableIndex = this.rules.readGrowth(amount, 22);
        int effectSprite = this.rules.readGrowth(amount, 21);
        // A table value of 1 forces effect sprite 7.
        if (tableIndex == 1) {
            effectSprite = 7;
        }
        // The image id is offset only when this is not a side 1 card with increase 1.
        flashHighlight(g, 1, new int[]{amount, pos}, !((type == 1) && (increase == 1)));
        drawSlotEffect(g, effectSprite, increase, delay, amount, pos, category);
    }

}
