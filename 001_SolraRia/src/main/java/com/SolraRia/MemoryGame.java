/*
 * Runs a picture puzzle on the shared PuzzleBoard. The picture is first shown whole, then its
 * tiles are shuffled and hidden, and the player picks two cells at a time to swap until every tile
 * is back at its home index, meaning cards[i] == i. setMode sets up a new or restored round, and
 * getStatus is then called once per frame as a state machine: it reads the last key, advances the
 * round and returns 0 to keep going, 18 to pause and save, or 23 once the round is scored. paint
 * draws the board and the swap and bonus animations from the same fields, pointerPressed turns
 * taps into keyCode, and release either saves the round into GameData or frees the board.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;

public final class MemoryGame implements Widget {
    /**
     * Last key or tap seen, in the platform's key-code numbering; getStatus reads it once and sets
     * it back to 0 at the end of every normal frame.
     */
    private int keyCode;
    /**
     * Cursor cell in row-major order, so row = selectedIndex / columns and column = selectedIndex
     * % columns.
     */
    private int selectedIndex;
    private int level;
    private boolean saveRequested;
    /**
     * Static like the two bonus counters below, so every instance shares these counts; setMode
     * resets all three for a new round.
     */
    private static int moves;
    private int timeLeft;
    private static int streakBonuses;
    private static int perfectBonuses;
    private int difficulty;
    private int columns;
    private int rows;
    private int cellCount;
    /**
     * cards[i] holds the picture tile currently drawn at cell i; a tile is home when its value
     * equals its own index.
     */
    private short[] cards;
    /**
     * Number of picks currently face up and waiting for a partner; state 2 starts the swap when it
     * reaches 2 and then resets it.
     */
    private int pendingFlips;
    /**
     * firstCard and secondCard act as a two-slot history: each new pick moves secondCard into
     * firstCard, so after two picks they name the pair to swap.
     */
    private int firstCard;
    private int secondCard;
    private int previousIndex;
    private int currentIndex;
    /**
     * Tiles counted as placed; the round is won when this equals cellCount.
     */
    private int matchedCount;
    /**
     * Cells left out of place after the last swap, or -1; the next pick flips these back face
     * down.
     */
    private int[] highlightCells;
    /**
     * One-element array holding the single waiting pick, so it can go to setHighlightColor in the
     * same form as highlightCells.
     */
    private int[] singleHighlight;
    /**
     * End-of-round delay: -1 means not started; in state 11 it counts down from 28 before the
     * score is built.
     */
    private int timer;
    /**
     * States: 1 waits for input, 5 handles a pick, 2 flips it, 3 runs the swap slide, 6 and 4
     * check placement, 7, 9 and 8 award bonuses, 10 is the opening, 11 is won and 12 is out of
     * time.
     */
    private int state = 0;
    /**
     * Opening countdown from 182: above 112 the whole picture shows, from 111 to 71 tiles shuffle,
     * at 70 none may stay home, and at 0 play starts.
     */
    private int animTimer;
    private Sprite animation;
    private int animWidth;
    private int animHeight;
    /**
     * Frames left in the swap slide, counting down from 5; -1 when no slide is running.
     */
    private int swapTimer;
    /**
     * Consecutive swaps that placed at least one tile; three in a row earn the streak bonus.
     */
    private int placeStreak;
    /**
     * Frames left in the bonus reveal, counting down from 70; -1 when idle. paint uses it to pick
     * the sprite frame.
     */
    private int hintTimer;

    public final void setKey(int key) {
        this.keyCode = key;
    }

    /**
     * The argument is ignored; any key release clears the stored key.
     */
    public final void clearKey(int value) {
        keyCode = 0;
    }

    /**
     * The size and orientation arguments are ignored; the board recomputes its own layout.
     */
    public final void setRange(int width, int height, int orientation) {
        PuzzleBoard.layout(true);
    }

    /**
     * Option 1 only sets the flag; the next getStatus call sees it and returns 18, and release
     * then writes the save.
     */
    public final void notifyPause(int option) {
        if (option == 1) {
            saveRequested = true;
            PuzzleBoard.markPauseStart();
        }
    }

    /**
     * Mode 1 only reloads the board images. Mode 0 starts a new round, mode 3 restores the round
     * saved in GameData, and both rebuild all round fields first.
     */
    public final void setMode(int mode) {
        if (mode == 1) {
            PuzzleBoard.reloadBoard();
        } else {
            Utils.setClipDepth(0);
            state = 0;
            if (!PuzzleBoard.initialized) {
                PuzzleBoard.init();
            }
            PuzzleBoard.releaseBoard();
            PuzzleBoard.setScrolling(false);
            // Levels 20–21 use layout row 0 and 22–24 use row 1; any other level keeps the
            // previous difficulty value. Row entries are columns, rows, time limit and then the
            // scoring weights used in getStatus.
            if (20 <= ScreenManager.selectedLevel && ScreenManager.selectedLevel < 22) {
                difficulty = 0;
            } else if (22 <= ScreenManager.selectedLevel && ScreenManager.selectedLevel < 25) {
                difficulty = 1;
            }
            PuzzleBoard.setTimeLimit(PuzzleBoard.presetLayouts[difficulty][2]);
            columns = PuzzleBoard.presetLayouts[difficulty][0];
            rows = PuzzleBoard.presetLayouts[difficulty][1];
            level = ScreenManager.selectedLevel;
            keyCode = 0;
            timer = -1;
            swapTimer = -1;
            hintTimer = -1;
            animTimer = -1;
            firstCard = -1;
            secondCard = -1;
            previousIndex = -1;
            currentIndex = -1;
            selectedIndex = -1;
            streakBonuses = 0;
            perfectBonuses = 0;
            moves = 0;
            placeStreak = 0;
            matchedCount = 0;
            pendingFlips = 0;
            cellCount = columns * rows;
            cards = new short[cellCount];
            highlightCells = new int[2];
            singleHighlight = new int[1];
            // 9999 marks the clock as not started: the time-out test in getStatus skips it, so the
            // opening animation uses no play time.
            PuzzleBoard.startTime = 9999;
            for (int i = 0; i < 2; i++) {
                highlightCells[i] = -1;
            }
            if (mode == 0) {
                // Every tile starts at home, so the opening first shows the finished picture.
                for (short s = 0; s < cellCount; s++) {
                    cards[s] = s;
                }
                PuzzleBoard.startImageBoard(columns, rows, cards, level);
                // Extra placed tiles are credited up front when the board reports soft-key
                // overlap, so the matchedCount == cellCount win test is reached with that many
                // fewer placements.
                if (PuzzleBoard.softkeyOverlap) {
                    matchedCount += 2;
                }
                if (PuzzleBoard.softkeyOverlapWide) {
                    matchedCount += 6;
                }
                state = 10;
            } else if (mode == 3) {
                // Restore a saved game
                cards = GameData.gameCTileTypes;
                level = GameData.gameCLevel;
                PuzzleBoard.startImageBoard(columns, rows, cards, level);
                moves = GameData.gameCMoves;
                timeLeft = GameData.gameCTimeLeft;
                streakBonuses = GameData.gameCStreakBonuses;
                perfectBonuses = GameData.gameCPerfectBonuses;
                pendingFlips = GameData.gameCPendingFlips;
                firstCard = GameData.gameCFirstCard;
                secondCard = GameData.gameCSecondCard;
                previousIndex = GameData.gameCPreviousIndex;
                currentIndex = GameData.gameCCurrentIndex;
                matchedCount = GameData.gameCMatchedCount;
                highlightCells = GameData.gameCHighlightCells;
                singleHighlight = GameData.gameCSingleHighlight;
                cellCount = GameData.gameCCellCount;
                PuzzleBoard.tileTypes = GameData.gameCTileTypes;
                PuzzleBoard.tileStates = GameData.gameCTileStates;
                // The clock restarts now and is offset by the saved time minus the full limit; for
                // example, a limit of 120 with 45 saved gives addTime(-75).
                PuzzleBoard.startTime = (int) (System.currentTimeMillis() / 1000);
                PuzzleBoard.addTime(timeLeft - PuzzleBoard.presetLayouts[difficulty][2]);
                state = 1;
                selectedIndex = 0;
            }
            // The pair highlight uses 16711680 and the single waiting pick uses 65280, so the two
            // kinds of highlight are drawn differently.
            PuzzleBoard.setHighlightColor(16711680, highlightCells);
            Utils.setSoftKeys(1, 0);
        }
        // The bonus sprite is rebuilt in every mode, including mode 1, and its frame-5 size is
        // cached for positioning in paint.
        animation = new Sprite(62, 46, 3, 2);
        animWidth = animation.getFrameWidth(5);
        animHeight = animation.getFrameHeight(5);
        saveRequested = false;
        keyCode = 0;
        Utils.setSwipeEnabled(false);
        EffectManager.stop();
        EffectManager.play(1, -1);
    }

    /**
     * With a save request, the round is copied into GameData unless it is in the opening, a bonus
     * reveal, won or out of time. Board and highlight arrays are copied into new arrays so the
     * save keeps its own data. Slot 0 is saved either way.
     */
    public final void release() {
        if (saveRequested) {
            if (state != 11 && state != 12 && state != 10 && state != 8) {
                GameData.hasSavedGame[GameData.currentSlot][2] = true;
                GameData.gameCLevel = level;
                GameData.gameCMoves = moves;
                GameData.gameCTimeLeft = PuzzleBoard.remainingSeconds();
                GameData.gameCStreakBonuses = streakBonuses;
                GameData.gameCPerfectBonuses = perfectBonuses;
                GameData.gameCPendingFlips = pendingFlips;
                GameData.gameCFirstCard = firstCard;
                GameData.gameCSecondCard = secondCard;
                GameData.gameCPreviousIndex = previousIndex;
                GameData.gameCCurrentIndex = currentIndex;
                GameData.gameCMatchedCount = matchedCount;
                GameData.gameCCellCount = cellCount;
                GameData.gameCHighlightCells = new int[2];
                GameData.gameCSingleHighlight = new int[1];
                GameData.gameCTileTypes = new short[cellCount];
                GameData.gameCTileStates = new short[cellCount];
                System.arraycopy(PuzzleBoard.tileTypes, 0, GameData.gameCTileTypes, 0, cellCount);
                System.arraycopy(PuzzleBoard.tileStates, 0, GameData.gameCTileStates, 0, cellCount);
                System.arraycopy(highlightCells, 0, GameData.gameCHighlightCells, 0, 2);
                System.arraycopy(singleHighlight, 0, GameData.gameCSingleHighlight, 0, 1);
                Utils.saveGame(GameData.currentSlot + 1);
            }
            // Written even when the round snapshot is skipped, so the general save stays current
            // on every pause.
            Utils.saveGame(0);
            PuzzleBoard.disposeImages();
        } else {
            PuzzleBoard.setHighlight(null, null);
            PuzzleBoard.releaseBoard();
        }
        animation = null;
        saveRequested = false;
    }

    /**
     * Called once per frame. The state blocks below run in reverse order of the play cycle, so
     * most transitions take effect on the next call, after PuzzleBoard.isBusy() clears. The
     * exceptions are 1 to 5 and 9 to 7, which can both happen in one call.
     */
    public final int getStatus() {
        // On the first won frame the delay starts at 28; it reaches -1 on the 29th call, and only
        // then does scoring begin.
        if (state == 11) {
            if (timer == -1) {
                timer = 28;
            }
            if (timer >= 0) {
                timer--;
            }
        }
        // Normal play continues unless the round is won or out of time with the delay spent. State
        // 12 never starts the delay, so it is scored on the next call.
        if (state != 11 && state != 12 || timer != -1) {
            if (keyCode == -6) {
                saveRequested = true;
                PuzzleBoard.markPauseStart();
            }
            if (saveRequested) {
                return 18;
            }
            if (keyCode == -7) {
                if (state == 8 && hintTimer != -1) {
                    hintTimer = 0;
                }
                // A skip during the opening jumps to the next phase. From the picture phase it
                // jumps to shuffling; from shuffling it does a 30-step shuffle and sets 71, so the
                // next decrement reaches 70 and runs the pass that moves every tile off its home
                // cell.
                if (state == 10) {
                    // Skip ahead through the opening animation
                    if (182 >= animTimer && animTimer > 112) {
                        animTimer = 111;
                    } else if (112 >= animTimer && animTimer > 70) {
                        Utils.shuffle(cards, 30);
                        animTimer = 71;
                    } else if (animTimer <= 70) {
                        animTimer = 0;
                    }
                    // Cleared here so the skip key is not also passed to updateTimer.
                    keyCode = 0;
                }
            }
            PuzzleBoard.updateTimer(keyCode);
            if (state == 11) {
                Utils.setSoftKeys(2, -1);
            }
            if (state == 1 && !PuzzleBoard.isBusy()) {
                // Moves stay inside the grid: down is blocked on the last row, up on row 0, right
                // when the next index starts a new row, and left on column 0. For example, with 4
                // columns, cell 7 cannot move right because 8 % 4 == 0.
                if (keyCode == -2 && selectedIndex / columns + 1 < rows) {
                    selectedIndex += columns;
                }
                if (keyCode == -1 && selectedIndex / columns > 0) {
                    selectedIndex -= columns;
                }
                if (keyCode == -4 && (selectedIndex + 1) % columns != 0) {
                    selectedIndex++;
                }
                if (keyCode == -3 && (selectedIndex + columns) % columns != 0) {
                    selectedIndex--;
                }
                // Cells whose state is 0 cannot be picked; every accepted pick counts as a move.
                if ((keyCode == -5 || keyCode == 53 || keyCode == -7) && PuzzleBoard.tileStates[selectedIndex] != 0) {
                    moves++;
                    previousIndex = currentIndex;
                    currentIndex = selectedIndex;
                    state = 5;
                }
            }
            // Runs once the popup effect has finished. The first frame adds the bonus and 5
            // seconds and turns every hidden tile (-1) face up (1). When hintTimer reaches 0, all
            // face-up tiles are hidden again.
            if (state == 8 && !PuzzleBoard.isBusy() && PuzzleBoard.effectTimer < 0) {
                if (hintTimer == -1) {
                    perfectBonuses++;
                    PuzzleBoard.addTime(5);
                    hintTimer = 70;
                    for (int i = 0; i < cellCount; i++) {
                        if (PuzzleBoard.tileStates[i] == -1) {
                            PuzzleBoard.tileStates[i] = 1;
                        }
                    }
                }
                if (hintTimer > 0) {
                    hintTimer--;
                    Utils.setSoftKeys(2, 1);
                }
                if (hintTimer == 0) {
                    hintTimer = -1;
                    for (int i = 0; i < cellCount; i++) {
                        if (PuzzleBoard.tileStates[i] == 1) {
                            PuzzleBoard.tileStates[i] = -1;
                        }
                    }
                    state = 1;
                }
            }
            // The streak bonus adds 10 seconds. If the last swap also placed both tiles, the round
            // goes to state 7, where placeStreak is now 0, so the perfect bonus follows.
            if (state == 9 && !PuzzleBoard.isBusy()) {
                streakBonuses++;
                PuzzleBoard.addTime(10);
                if (cards[firstCard] == firstCard && cards[secondCard] == secondCard) {
                    state = 7;
                } else {
                    state = 1;
                }
            }
            if (state == 7 && !PuzzleBoard.isBusy()) {
                if (placeStreak == 3) {
                    placeStreak = 0;
                    state = 9;
                    PuzzleBoard.showPopup(2);
                } else {
                    state = 8;
                    PuzzleBoard.showPopup(8);
                }
            }
            if (state == 4 && !PuzzleBoard.isBusy()) {
                int matched = 0;
                // Both cells of the swap are checked, so one swap can place 0, 1 or 2 tiles.
                if (cards[secondCard] == secondCard) {
                    PuzzleBoard.markTile(secondCard);
                    matchedCount++;
                    matched = 1;
                }
                if (cards[firstCard] == firstCard) {
                    PuzzleBoard.markTile(firstCard);
                    matchedCount++;
                    matched = 1;
                }
                if (matchedCount == cellCount) {
                    timeLeft = PuzzleBoard.remainingSeconds();
                    state = 11;
                } else if (matched != 0) {
                    // A third placing swap in a row or a swap placing both tiles leads to a bonus;
                    // a swap that places nothing resets the streak.
                    placeStreak++;
                    if (placeStreak == 3) {
                        state = 7;
                    } else if (cards[firstCard] == firstCard && cards[secondCard] == secondCard) {
                        state = 7;
                    } else {
                        state = 1;
                    }
                } else {
                    placeStreak = 0;
                    state = 1;
                }
            }
            if (state == 6 && !PuzzleBoard.isBusy()) {
                // Tiles still out of place stay face up and are recorded, so the next pick can
                // flip them back.
                if (cards[secondCard] != secondCard) {
                    highlightCells[0] = secondCard;
                }
                if (cards[firstCard] != firstCard) {
                    highlightCells[1] = firstCard;
                }
                state = 4;
            }
            if (state == 3 && !PuzzleBoard.isBusy()) {
                // Five frames of delay drive the slide in paint; the array swap happens only when
                // the count reaches 0.
                if (swapTimer == -1) {
                    swapTimer = 5;
                }
                if (swapTimer > 0) {
                    swapTimer--;
                }
                if (swapTimer == 0) {
                    swapTimer = -1;
                    short temp = cards[secondCard];
                    cards[secondCard] = cards[firstCard];
                    cards[firstCard] = temp;
                    state = 6;
                }
            }
            if (state == 2 && !PuzzleBoard.isBusy()) {
                // Shifts the pick history and flips the new cell face up.
                firstCard = secondCard;
                secondCard = currentIndex;
                pendingFlips++;
                PuzzleBoard.flipCard(secondCard);
                if (pendingFlips == 2) {
                    pendingFlips = 0;
                    state = 3;
                    PuzzleBoard.setHighlightColor(16711680, highlightCells);
                } else {
                    singleHighlight[0] = secondCard;
                    state = 1;
                    PuzzleBoard.setHighlightColor(65280, singleHighlight);
                }
            }
            if (state == 5 && !PuzzleBoard.isBusy()) {
                // Both leftover highlights are cleared first, and each one except the cell just
                // picked is flipped back. Picking a face-up cell that was not a leftover cancels
                // the waiting pick. Picking a leftover keeps it face up and makes it the new
                // waiting pick without flipping it again.
                int wasHighlighted = 0;
                for (int i = 0; i < 2; i++) {
                    if (currentIndex != highlightCells[i]) {
                        if (highlightCells[i] != -1) {
                            PuzzleBoard.flipCard(highlightCells[i]);
                        }
                    } else {
                        wasHighlighted = 1;
                    }
                    highlightCells[i] = -1;
                }
                if (PuzzleBoard.tileStates[currentIndex] == 1) {
                    if (wasHighlighted == 0) {
                        pendingFlips--;
                        singleHighlight[0] = -1;
                        PuzzleBoard.setHighlightColor(65280, singleHighlight);
                        PuzzleBoard.flipCard(currentIndex);
                    } else {
                        firstCard = secondCard;
                        secondCard = currentIndex;
                        singleHighlight[0] = secondCard;
                        pendingFlips++;
                        PuzzleBoard.setHighlightColor(65280, singleHighlight);
                    }
                    state = 1;
                } else {
                    state = 2;
                }
            }
            if (state == 10) {
                // Opening: show all tiles, shuffle them, then hide them again
                if (animTimer == -1) {
                    for (int i = 0; i < cellCount; i++) {
                        if (PuzzleBoard.tileStates[i] != 0) {
                            PuzzleBoard.tileStates[i] = 1;
                        }
                    }
                    animTimer = 182;
                }
                if (animTimer > 0) {
                    animTimer--;
                    if (112 > animTimer && animTimer > 70) {
                        Utils.shuffle(cards, 1);
                    }
                    // For example, [0,2,1,3] becomes [2,0,1,3] in the loop, and the wrap-around
                    // step swaps the last tile with the first, giving [3,0,1,2].
                    if (animTimer == 70) {
                        // Move any tile still in its home position out of it
                        for (int i = 0; i < cellCount - 1; i++) {
                            if (cards[i] == i) {
                                short temp = cards[i];
                                cards[i] = cards[i + 1];
                                cards[i + 1] = temp;
                            }
                        }
                        if (cards[cellCount - 1] == cellCount - 1) {
                            short temp = cards[0];
                            cards[0] = cards[cellCount - 1];
                            cards[cellCount - 1] = temp;
                        }
                    }
                }
                // Hides every tile, puts the cursor on cell 0 and starts the clock only when play
                // begins.
                if (animTimer == 0) {
                    for (int i = 0; i < cellCount; i++) {
                        if (PuzzleBoard.tileStates[i] != 0) {
                            PuzzleBoard.tileStates[i] = -1;
                        }
                    }
                    selectedIndex = 0;
                    PuzzleBoard.selectCell(selectedIndex);
                    PuzzleBoard.startTime = (int) (System.currentTimeMillis() / 1000);
                    animTimer = -1;
                    state = 1;
                }
                Utils.setSoftKeys(2, 1);
            }
            if (state == 11) {
                PuzzleBoard.selectCell(-1);
            } else if (PuzzleBoard.moveStep == -1) {
                PuzzleBoard.selectCell(selectedIndex);
            }
            // The time-out applies only after the clock has started and not to a won round.
            if (PuzzleBoard.remainingSeconds() <= 0 && PuzzleBoard.startTime != 9999 && state != 11) {
                state = 12;
                timeLeft = 0;
            }
            keyCode = 0;
            return 0;
        }
        MemoGameScreen.sawIntro = state == 11;
        int bonus = streakBonuses + perfectBonuses;
        // For example, with timeLeft 40, weight 10, move par 50, 30 moves, move weight 5, one
        // streak bonus at 100 and no perfect bonuses, the score is 400 + 100 + 100 = 600. It drops
        // to 0 when no time is left.
        int moveBonus = PuzzleBoard.presetLayouts[difficulty][4] - moves > 0 ? PuzzleBoard.presetLayouts[difficulty][4] - moves : 0;
        int finalScore = timeLeft * PuzzleBoard.presetLayouts[difficulty][3] + moveBonus * PuzzleBoard.presetLayouts[difficulty][5] + streakBonuses * PuzzleBoard.presetLayouts[difficulty][6] + perfectBonuses * PuzzleBoard.presetLayouts[difficulty][7];
        if (timeLeft <= 0) {
            finalScore = 0;
        }
        String msg = new StringBuffer().append(PuzzleBoard.textRenderer.stringOf(27)).append(" ").append(finalScore).append("\n\n").append(PuzzleBoard.textRenderer.stringOf(75))
                .append(" ").append(timeLeft).append("\n").append(PuzzleBoard.textRenderer.stringOf(76)).append(" ").append(moves).append("\n")
                .append(PuzzleBoard.textRenderer.stringOf(77)).append(" ").append(bonus).append("\n").toString();
        MemoGameScreen.sharedText = PuzzleBoard.textRenderer.encode(msg);
        // The clamp happens after the message is built, so the message shows the value before
        // clamping.
        timeLeft = timeLeft < 0 ? 0 : timeLeft;
        // A scored round clears its saved-game flag, so it cannot be resumed.
        GameData.hasSavedGame[GameData.currentSlot][2] = false;
        MemoGameScreen.gameOver = GameData.recordScore(ScreenManager.selectedLevel, finalScore);
        return 23;
    }

    public final void enter() {
    }

    public final void leave() {
    }

    public final void paint(Graphics g) {
        Utils.setClip(g, 0, 0, PuzzleBoard.screenWidth, PuzzleBoard.screenHeight);
        PuzzleBoard.drawBackground(g);
        PuzzleBoard.getBoardFrame().paint(g);
        // The whole picture is drawn during the first opening phase and after a win; otherwise the
        // tile grid is drawn.
        if (animTimer <= 112 && state != 11) {
            PuzzleBoard.drawBoard(g);
        } else {
            Utils.drawImage(g, PuzzleBoard.posterImage, PuzzleBoard.cellOriginX, PuzzleBoard.cellOriginY);
        }
        PuzzleBoard.drawTimerBar(g);
        if (swapTimer > 0) {
            // Slide the two swapped tiles towards each other's positions
            int col1 = firstCard % columns;
            int row1 = firstCard / columns;
            int w = PuzzleBoard.gapX + PuzzleBoard.tileWidth;
            int h = PuzzleBoard.gapY + PuzzleBoard.tileHeight;
            int x1 = PuzzleBoard.boardX + col1 * w;
            int y1 = PuzzleBoard.boardY + row1 * h;
            int col2 = secondCard % columns;
            int row2 = secondCard / columns;
            int x2 = PuzzleBoard.boardX + col2 * w;
            int y2 = PuzzleBoard.boardY + row2 * h;
            // Each tile starts at its own cell and moves toward the other as swapTimer falls. For
            // example, with x1 10, x2 50 and swapTimer 4, secondX is 10 + 40*4/5 = 42 and firstX
            // is 18.
            int secondX = x1 + (x2 - x1) * swapTimer / 5;
            int firstX = x2 + (x1 - x2) * swapTimer / 5;
            int secondY = y1 + (y2 - y1) * swapTimer / 5;
            int firstY = y2 + (y1 - y2) * swapTimer / 5;
            PuzzleBoard.posterSprite.draw(g, cards[secondCard], secondX, secondY);
            Utils.drawRectColored(g, secondX, secondY, PuzzleBoard.tileWidth, PuzzleBoard.tileHeight, 9868950);
            PuzzleBoard.posterSprite.draw(g, cards[firstCard], firstX, firstY);
            Utils.drawRectColored(g, firstX, firstY, PuzzleBoard.tileWidth, PuzzleBoard.tileHeight, 9868950);
        }
        if (hintTimer > 0) {
            // The bonus sprite sits above the timer bar and is pushed 2 pixels in from the right
            // or bottom edge when it would overflow.
            int x = PuzzleBoard.barX;
            int y = PuzzleBoard.barY - animHeight;
            if (x + animWidth > PuzzleBoard.screenWidth) {
                x = PuzzleBoard.screenWidth - animWidth - 2;
            }
            if (y + animHeight > PuzzleBoard.screenHeight) {
                y = PuzzleBoard.screenHeight - animHeight - 2;
            }
            int frame;
            // hintTimer*5/70 falls from 4 to 0 as the reveal runs, with 0 raised to 1. The remap
            // then turns 1..4 into frames 0, 1, 3 and 4; for example, hintTimer 50 gives 3, then
            // 2, then frame 3.
            if ((frame = hintTimer * 5 / 70) == 0) {
                frame = 1;
            }
            int frame2 = frame - 1;
            frame = frame2 == 0 ? 0 : (frame2 == 1 ? 1 : (frame2 == 2 ? 3 : (frame2 == 3 ? 4 : frame2)));
            // The first drawn frame of the reveal uses frame 2. Frames 3 and 4 then draw steadily,
            // frame 1 blinks on half of every 8 frames, and frame 0 alternates with frame 5.
            if (hintTimer == 69) {
                animation.draw(g, 2, x, y);
            } else if (frame == 1 && (GameScreen.frameCount & 7) > 3 || frame == 3 || frame == 4) {
                animation.draw(g, frame, x, y);
            } else if ((GameScreen.frameCount & 7) > 3) {
                animation.draw(g, 0, x, y);
            } else if (frame == 0) {
                animation.draw(g, 5, x, y);
            }
        }
        PuzzleBoard.drawHud(g, true);
        PuzzleBoard.drawTitle(g, 44);
    }

    public final void pointerPressed(int x, int y) {
        // Taps count only while the round waits for input. Taps outside the grid give -1 and leave
        // the cursor where it is.
        if (state == 1) {
            int cell;
            // Tapping the already selected cell acts as the select key
            if ((cell = PuzzleBoard.cellAt(x, y)) == selectedIndex) {
                keyCode = -5;
            }
            if (cell != -1) {
                selectedIndex = cell;
            }
        }
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }
}
