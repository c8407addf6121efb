import java.util.Date;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu {
    private void animateMove(Graphics g, int side, int skillSlot, int targetSlot, int targetCol) {
        // Evict old unit image from cache if present
        if (targetSlot != -1) {
            int oldImageId = slots[side].units[targetSlot][0];
            if (oldImageId != -1) {
                GameUtils.clearImageCache(0, side * 100 + oldImageId);
            }
        }

        setSlotPlan(side, 0, slots[side].cursor[0], skillSlot);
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
            flashHighlight(g, 0, moveData, side == 0);
        }

        // Determine animation direction and place card
        int direction = state[0] < 1000 ? 1 : -1;
        // The slot is read back after removeUnit, so it is whatever count holds after that call,
        // not necessarily targetSlot.
        int slot = slots[side].count;
        CardTable cards = rules;
        GameState current = slots[side];
        current.units[slot] = GameUtils.createFilledIntArray(current.units[slot].length);
        int[] newEntry = current.units[slot];
        newEntry[13] = direction;
        newEntry[0] = moveData[0];
        newEntry[1] = moveData[1];
        current.count = slot;

        // Copy the side's counters into the entry when the table allows it
        int nextCard = slots[side].counters[0];
        int typeCode = cards.readStat(moveData[0], cards.kindIndex);
        // A negative counters[0] means nothing is copied; the table column is typeCode + 6.
        if (slots[side].counters[0] >= 0 && nextCard >= 0 && cards.readGrowth(nextCard, typeCode + 6) == 1) {
            newEntry[11] = nextCard;
            newEntry[12] = slots[side].counters[1];
        }

        // Recalculate slots after placing
        recalcSlots(side, slot);

        game.sound.play(false, 4);

        // Four-frame placement animation
        int screenX = cellX(side, slot);
        int screenY = cellY(side, slot);
        slots[side].units[slot][2] = 0;
        for (int frame = 0; frame < 4; frame++) {
            if (frame == 3) {
                drawSlotRow(g, side, -1);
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

    private void shuffle(int[] array) {
        // Five random swaps per element; an empty array makes no random calls, and a and b may be
        // equal.
        int total = array.length * 5;
        for (int step = 0; step < total; step++) {
            int a = GameUtils.randomInt(GameUtils.random, array.length);
            int b = GameUtils.randomInt(GameUtils.random, array.length);
            swapAt(array, a, b);
        }
    }

    private boolean[] computeMovable(int side, int depth) {
        boolean[] flags = new boolean[5];
        for (int slot = 0; slot < 5; slot++) {
            int uid = slots[side].units[slot][0];
            if (uid >= 0) {
                int kind = rules.readStat(uid, rules.typeIndex);
                // Empty slots have a negative id and are never marked movable.
                if (rules.readGrowth(depth, kind + 1) == 1) {
                    flags[slot] = true;
                }
            }
        }
        return flags;
    }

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

    private GameCanvas game;
    private boolean tryAutoMove(Graphics graphics, int side) {
        try {
            int opponent = (side == 0) ? 1 : 0;

            while (true) {
                int[] mySlots = collectTopCards(side);
                int[] opSlots = compactIndices(opponent);
                int best = -1;
                int second = -1;

                // Try easy kill
                int[] move = null;
                outer: for (int i = 0; i < mySlots.length; i++) {
                    int[] my = GameState.cardRow(slots[side], mySlots[i]);
                    for (int j = 0; j < opSlots.length; j++) {
                        int[] op = GameState.cardRow(slots[opponent], opSlots[j]);
                        if (my[0] >= op[2]) {
                            move = new int[]{i, j};
                            break outer;
                        }
                    }
                }

                // Try a pair that reaches the threshold and beats the defence
                if (move == null) {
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
                            int[] op = GameState.cardRow(slots[opponent], opSlots[t]);
                            for (int i = 0; i < mySlots.length - 2; i++) {
                                int[] a = GameState.cardRow(slots[side], mySlots[i]);
                                for (int j = i + 1; j < mySlots.length - 1; j++) {
                                    int[] b = GameState.cardRow(slots[side], mySlots[j]);
                                    for (int k = i + 2; k < mySlots.length; k++) {
                                        int[] c = GameState.cardRow(slots[side], mySlots[k]);
                                        // The member that gets the move is the first whose element
                                        // 2 exceeds the opponent's element 1; if none does, the
                                        // last member is used.
                                        if (a[0] + b[0] + c[0] >= op[2]) {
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
                            int[] op = GameState.cardRow(slots[opponent], opSlots[t]);
                            for (int i = 0; i < mySlots.length - 2; i++) {
                                int[] a = GameState.cardRow(slots[side], mySlots[i]);
                                for (int j = i + 1; j < mySlots.length - 1; j++) {
                                    int[] b = GameState.cardRow(slots[side], mySlots[j]);
                                    for (int k = i + 2; k < mySlots.length; k++) {
                                        int[] c = GameState.cardRow(slots[side], mySlots[k]);
                                        for (int m = i + 3; m < mySlots.length; m++) {
                                            int[] d = GameState.cardRow(slots[side], mySlots[m]);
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

                // A move holds indices into mySlots and opSlots, not slot numbers; they are mapped
                // to slots only when the move is executed.
                if (move != null) {
                    best = move[0];
                    second = move[1];
                }
                if (second == -1) {
                    return false;
                }

                // Execute move
                int col = columnOffset(opponent, opSlots[second]);
                int newSlot = mySlots[best];
                int oppSlot = opSlots[second];
                try {
                    // The counts are set before drawMarker, so they keep their new values even if
                    // the drawing throws and the exception is swallowed.
                    int otherSlot = side == 0 ? 1 : 0;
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
                if (mySlots.length == 1) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    private int[] findPairMove(int side, int mode, int[] mySlots, int[] opSlots) {
        // Fewer than two own cards means no pair, so the caller falls through to the next tier.
        if (mySlots.length < 2) return null;
        int opponent = (side == 0) ? 1 : 0;

        for (int j = 0; j < opSlots.length; j++) {
            int [] op = GameState.cardRow(slots[opponent], opSlots[j]);
            for (int i = 0; i < mySlots.length - 1; i++) {
                int[] a = GameState.cardRow(slots[side], mySlots[i]);
                for (int k = i + 1; k < mySlots.length; k++) {
                    int[] b = GameState.cardRow(slots[side], mySlots[k]);

                    boolean strong = a[0] + b[0] >= op[2];
                    boolean safe = a[2] > op[1] || b[2] > op[1];

                    if (mode == 0) {
                        if (strong && safe) {
                            // Mode 0 needs the pair to reach the opponent's element 2 and one
                            // card's element 2 to beat its element 1, and picks the card with the
                            // larger element 2, with ties going to k. Mode 1 only needs the sum
                            // and always returns the first card of the pair.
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

    private int[] collectTopCards(int side) {
        int cnt = GameState.countUnits(slots[side], 11);
        // The result length comes from countUnits with argument 11, while the loop below applies
        // its own filter, so both must agree on which slots count.
        int[] result = GameUtils.createFilledIntArray(cnt);
        int idx = 0;
        for (int i = 0; i < 5; i++) {
            int[] slot = slots[side].units[i];
            // Only occupied slots with element 3 negative and element 2 equal to -1 qualify;
            // animateMove sets element 2 to 0 on a placed unit, so it stays out of this list until
            // clearFlags resets it to -1.
            if (slot[0] >= 0 && slot[3] < 0 && slot[2] == -1) {
                result[idx++] = i;
            }
        }
        return result;
    }

    private int[] compactIndices(int side) {
        int[] tmp = GameUtils.createFilledIntArray(5);
        for (int i = 0; i < 5; i++) {
            if (slots[side].units[i][0] >= 0) tmp[i] = i;
        }
        // An occupied slot 3 hides slots 0 and 1, and an occupied slot 4 hides slots 1 and 2. With
        // slots 0 to 3 occupied the result is {2, 3}; with 3 and 4 occupied it is {3, 4}.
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

    public int state[] = {0,0,0,0,0,0};

    private void clearFlags(int side) {
        for (int i = 0; i < 5; i++) {
            slots[side].units[i][2] = -1;
        }
    }

    public CardTable rules;
    private GameState[] slots;
    private static int counter = 0;


    private int choice;
    private int[] cardCounts2;

    private int[] counters = new int[5];

    private int count;

    private byte[] buffer;

    private boolean needsRedraw = false;
    private boolean[] enabled;

    // slot order per side, sorted by each slot's key
    private int[][] cardCounts = new int[2][5];


    private Date startTime;

    private boolean[] flags = new boolean[5];

    private boolean[][] blocked = new boolean[2][5];


    private void sortPiles() {
        int[][] table = slots[0].cards;
        // Each empty row among 0 to 6 takes the contents of the last filled row after it, so gaps
        // close from the end and row order is not kept. With rows A, empty, B, C, row 1 gets C.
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
     * The arrays are expected to have equal length, since each copy uses the destination's length.
     */
    private static void swapContents(int[] a, int[] b) {
        int[] tmp = new int[a.length];
        System.arraycopy(a, 0, tmp, 0, tmp.length);
        System.arraycopy(b, 0, a, 0, a.length);
        System.arraycopy(tmp, 0, b, 0, b.length);
    }

    /**
     * Returns an index into candidates whose entry is non-negative and which no deck row in
     * [start, end) already holds in element 3; -1 only when every entry is negative.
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


    private void paintBoard(Graphics graphics, int[][] matrix, int[] pos, int filter) {
        int cols = game.sceneRenderer.rules.getColumns(); // number of columns
        int cursor = pos[0];           // main position index

        // draw background
        int bgId = GameUtils.halfScaledHeight(115);
        GameUtils.drawImage(graphics, bgId, 0, 0);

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
            // Example: screenWidth 240, cardWidth 30 and 5 columns give boardX 42 and center 57;
            // cursor 3 with pos[1] at 1 puts the marker at 57 + 2 * 31 = 119.
            int boardX = (GameUtils.screenWidth - (rules.cardWidth + 1) * cols) / 2;
            int center = boardX + rules.cardWidth / 2;
            int offset = (cursor - pos[1]) * (rules.cardWidth + 1);
            int worldX = center + offset;
            // The cell is 40 pixels wide, and counter is static, so it is shared by every
            // instance.
            int cell = (worldX - game.getLeftMargin()) / 40;
            if (cell != counter) {
                counter = cell;
            }
            int markerY = GameUtils.screenHeight / 2 - GameUtils.halfScaledHeight(25);
            // Alternates between sprites 259 and 260 on successive frames.
            int spriteId = 259 + GameUtils.frameCount % 2;
            GameUtils.drawSprite(graphics, 1, spriteId, worldX, markerY, 3);
        }

        // draw card info panel
        if (filter != 3) {
            int attack = matrix[cursor][1];
            int hp = matrix[cursor][2];
            int flag = matrix[cursor][0];
            int infoY = GameUtils.screenHeight / 2 - 18 + GameUtils.halfScaledHeight(9);
            rules.drawCardInfo(graphics, attack, hp, flag, infoY, GameUtils.halfScaledHeight(15), true);
        }

        // set clickable area for the whole board
        GameUtils.setHitRect(
                GameUtils.menuRects,
                0,
                game.sceneRenderer.rules.cardWidth * cols,
                game.sceneRenderer.rules.cardHeight,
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

    private void clearColumn(int side) {
        int[][] map = slots[side].slots;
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

    private void drawBlock(Graphics graphics, int side) {
        // set clip area using lastMove data
        int x = slots[side].lastMove[0];
        int w = slots[side].lastMove[1];
        // The clip is a full-height strip and stays set on the Graphics until changed.
        graphics.setClip(x, 0, w, GameUtils.screenHeight);
    }
}
