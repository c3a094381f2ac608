package com.SolraRia;

import javax.microedition.lcdui.Graphics;

public final class MemoryGame implements Widget {
    private int keyCode;
    private int selectedIndex;
    private int level;
    private boolean saveRequested;
    private static int moves;
    private int score;
    private static int mismatches;
    private static int hintsUsed;
    private int difficulty;
    private int columns;
    private int rows;
    private int cellCount;
    private short[] cards;
    private int pendingFlips;
    private int firstCard;
    private int secondCard;
    private int previousIndex;
    private int currentIndex;
    private int matchedCount;
    private int[] highlightCells;
    private int[] singleHighlight;
    private int timer;
    private int state = 0;
    private int animTimer;
    private Sprite animation;
    private int animWidth;
    private int animHeight;
    private int swapTimer;
    private int failStreak;
    private int hintTimer;

    public final void setIndex(int key) {
        this.keyCode = key;
    }

    public final void setCount(int value) {
        keyCode = 0;
    }

    public final void setRange(int value, int width, int height) {
        Board.layout(true);
    }

    public final void setOffset(int option) {
        if (option == 1) {
            saveRequested = true;
            Board.markStartTime();
        }
    }

    public final void setMode(int mode) {
        if (mode == 1) {
            Board.reloadBoard();
        } else {
            Util.resetViewIndex(0);
            state = 0;
            if (!Board.initialized) {
                Board.init();
            }
            Board.releaseBoard();
            Board.setAnimating(false);
            if (20 <= ScreenManager.pendingScreen && ScreenManager.pendingScreen < 22) {
                difficulty = 0;
            } else if (22 <= ScreenManager.pendingScreen && ScreenManager.pendingScreen < 25) {
                difficulty = 1;
            }
            Board.setTimeLimit(Board.presetLayouts[difficulty][2]);
            columns = Board.presetLayouts[difficulty][0];
            rows = Board.presetLayouts[difficulty][1];
            level = ScreenManager.pendingScreen;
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
            mismatches = 0;
            hintsUsed = 0;
            moves = 0;
            failStreak = 0;
            matchedCount = 0;
            pendingFlips = 0;
            cellCount = columns * rows;
            cards = new short[cellCount];
            highlightCells = new int[2];
            singleHighlight = new int[1];
            Board.startTime = 9999;
            for (int i = 0; i < 2; i++) {
                highlightCells[i] = -1;
            }
            if (mode == 0) {
                for (short s = 0; s < cellCount; s++) {
                    cards[s] = s;
                }
                Board.startImageBoard(columns, rows, cards, level);
                if (Board.edgeLeft) {
                    matchedCount += 2;
                }
                if (Board.edgeRight) {
                    matchedCount += 6;
                }
                state = 10;
            } else if (mode == 3) {
                // Restore a saved game
                cards = SaveData.savedCards;
                level = SaveData.savedLevel;
                Board.startImageBoard(columns, rows, cards, level);
                MemoryGame game = this;
                level = SaveData.savedLevel;
                moves = SaveData.savedMoves;
                game.score = SaveData.savedScore;
                mismatches = SaveData.savedMismatches;
                hintsUsed = SaveData.savedHints;
                game.pendingFlips = SaveData.savedPendingFlips;
                game.firstCard = SaveData.savedFirstCard;
                game.secondCard = SaveData.savedSecondCard;
                game.previousIndex = SaveData.savedPreviousIndex;
                game.currentIndex = SaveData.savedCurrentIndex;
                game.matchedCount = SaveData.savedMatched;
                game.highlightCells = SaveData.savedHighlight;
                game.singleHighlight = SaveData.savedSingle;
                game.cellCount = SaveData.savedCellCount;
                Board.tileTypes = SaveData.savedCards;
                Board.tileStates = SaveData.savedTileStates;
                Board.startTime = (int) System.currentTimeMillis() / 1000;
                Board.addTime(score - Board.presetLayouts[difficulty][2]);
                state = 1;
                selectedIndex = 0;
            }
            Board.setHighlightColor(16711680, highlightCells);
            Util.setTouchPoint(1, 0);
        }
        animation = new Sprite(62, 46, 3, 2);
        animWidth = animation.getFrameWidth(5);
        animHeight = animation.getFrameHeight(5);
        saveRequested = false;
        keyCode = 0;
        Util.setPaused(false);
        Sound.reset();
        Sound.play(1, -1);
    }

    public final void update() {
        if (saveRequested) {
            if (state != 11 && state != 12 && state != 10 && state != 8) {
                MemoryGame game = this;
                SaveData.levelUnlocked[SaveData.currentLevel][2] = true;
                SaveData.savedLevel = game.level;
                SaveData.savedMoves = moves;
                SaveData.savedScore = Board.remainingSeconds();
                SaveData.savedMismatches = mismatches;
                SaveData.savedHints = hintsUsed;
                SaveData.savedPendingFlips = game.pendingFlips;
                SaveData.savedFirstCard = game.firstCard;
                SaveData.savedSecondCard = game.secondCard;
                SaveData.savedPreviousIndex = game.previousIndex;
                SaveData.savedCurrentIndex = game.currentIndex;
                SaveData.savedMatched = game.matchedCount;
                SaveData.savedCellCount = game.cellCount;
                SaveData.savedHighlight = new int[2];
                SaveData.savedSingle = new int[1];
                SaveData.savedCards = new short[game.cellCount];
                SaveData.savedTileStates = new short[game.cellCount];
                System.arraycopy(Board.tileTypes, 0, SaveData.savedCards, 0, game.cellCount);
                System.arraycopy(Board.tileStates, 0, SaveData.savedTileStates, 0, game.cellCount);
                System.arraycopy(game.highlightCells, 0, SaveData.savedHighlight, 0, 2);
                System.arraycopy(game.singleHighlight, 0, SaveData.savedSingle, 0, 1);
                Util.saveGame(SaveData.currentLevel + 1);
            }
            Util.saveGame(0);
            Board.disposeImages();
        } else {
            Board.setHighlight(null, null);
            Board.releaseBoard();
        }
        animation = null;
        saveRequested = false;
    }

    public final int getStatus() {
        if (state == 11) {
            if (timer == -1) {
                timer = 28;
            }
            if (timer >= 0) {
                timer--;
            }
        }
        if (state != 11 && state != 12 || timer != -1) {
            if (keyCode == -6) {
                saveRequested = true;
                Board.markStartTime();
            }
            if (saveRequested) {
                return 18;
            }
            if (keyCode == -7) {
                if (state == 8 && hintTimer != -1) {
                    hintTimer = 0;
                }
                if (state == 10) {
                    // Skip ahead through the opening animation
                    if (182 >= animTimer && animTimer > 112) {
                        animTimer = 111;
                    } else if (112 >= animTimer && animTimer > 70) {
                        Util.shuffle(cards, 30);
                        animTimer = 71;
                    } else if (animTimer <= 70) {
                        animTimer = 0;
                    }
                    keyCode = 0;
                }
            }
            Board.updateTimer(keyCode);
            if (state == 11) {
                Util.setTouchPoint(2, -1);
            }
            if (state == 1 && !Board.isBusy()) {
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
                if ((keyCode == -5 || keyCode == 53 || keyCode == -7) && Board.tileStates[selectedIndex] != 0) {
                    moves++;
                    previousIndex = currentIndex;
                    currentIndex = selectedIndex;
                    state = 5;
                }
            }
            if (state == 8 && !Board.isBusy() && Board.flipIndex < 0) {
                if (hintTimer == -1) {
                    hintsUsed++;
                    Board.addTime(5);
                    hintTimer = 70;
                    for (int i = 0; i < cellCount; i++) {
                        if (Board.tileStates[i] == -1) {
                            Board.tileStates[i] = 1;
                        }
                    }
                }
                if (hintTimer > 0) {
                    hintTimer--;
                    Util.setTouchPoint(2, 1);
                }
                if (hintTimer == 0) {
                    hintTimer = -1;
                    for (int i = 0; i < cellCount; i++) {
                        if (Board.tileStates[i] == 1) {
                            Board.tileStates[i] = -1;
                        }
                    }
                    state = 1;
                }
            }
            if (state == 9 && !Board.isBusy()) {
                mismatches++;
                Board.addTime(10);
                if (cards[firstCard] == firstCard && cards[secondCard] == secondCard) {
                    state = 7;
                } else {
                    state = 1;
                }
            }
            if (state == 7 && !Board.isBusy()) {
                if (failStreak == 3) {
                    failStreak = 0;
                    state = 9;
                    Board.showHint(2);
                } else {
                    state = 8;
                    Board.showHint(8);
                }
            }
            if (state == 4 && !Board.isBusy()) {
                int matched = 0;
                if (cards[secondCard] == secondCard) {
                    Board.markTile(secondCard);
                    matchedCount++;
                    matched = 1;
                }
                if (cards[firstCard] == firstCard) {
                    Board.markTile(firstCard);
                    matchedCount++;
                    matched = 1;
                }
                if (matchedCount == cellCount) {
                    score = Board.remainingSeconds();
                    state = 11;
                } else if (matched != 0) {
                    failStreak++;
                    if (failStreak == 3) {
                        state = 7;
                    } else if (cards[firstCard] == firstCard && cards[secondCard] == secondCard) {
                        state = 7;
                    } else {
                        state = 1;
                    }
                } else {
                    failStreak = 0;
                    state = 1;
                }
            }
            if (state == 6 && !Board.isBusy()) {
                if (cards[secondCard] != secondCard) {
                    highlightCells[0] = secondCard;
                }
                if (cards[firstCard] != firstCard) {
                    highlightCells[1] = firstCard;
                }
                state = 4;
            }
            if (state == 3 && !Board.isBusy()) {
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
            if (state == 2 && !Board.isBusy()) {
                firstCard = secondCard;
                secondCard = currentIndex;
                pendingFlips++;
                Board.moveTile(secondCard);
                if (pendingFlips == 2) {
                    pendingFlips = 0;
                    state = 3;
                    Board.setHighlightColor(16711680, highlightCells);
                } else {
                    singleHighlight[0] = secondCard;
                    state = 1;
                    Board.setHighlightColor(65280, singleHighlight);
                }
            }
            if (state == 5 && !Board.isBusy()) {
                int wasHighlighted = 0;
                for (int i = 0; i < 2; i++) {
                    if (currentIndex != highlightCells[i]) {
                        if (highlightCells[i] != -1) {
                            Board.moveTile(highlightCells[i]);
                        }
                    } else {
                        wasHighlighted = 1;
                    }
                    highlightCells[i] = -1;
                }
                if (Board.tileStates[currentIndex] == 1) {
                    if (wasHighlighted == 0) {
                        pendingFlips--;
                        singleHighlight[0] = -1;
                        Board.setHighlightColor(65280, singleHighlight);
                        Board.moveTile(currentIndex);
                    } else {
                        firstCard = secondCard;
                        secondCard = currentIndex;
                        singleHighlight[0] = secondCard;
                        pendingFlips++;
                        Board.setHighlightColor(65280, singleHighlight);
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
                        if (Board.tileStates[i] != 0) {
                            Board.tileStates[i] = 1;
                        }
                    }
                    animTimer = 182;
                }
                if (animTimer > 0) {
                    animTimer--;
                    if (112 > animTimer && animTimer > 70) {
                        Util.shuffle(cards, 1);
                    }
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
                if (animTimer == 0) {
                    for (int i = 0; i < cellCount; i++) {
                        if (Board.tileStates[i] != 0) {
                            Board.tileStates[i] = -1;
                        }
                    }
                    selectedIndex = 0;
                    Board.selectCell(selectedIndex);
                    Board.startTime = (int) System.currentTimeMillis() / 1000;
                    animTimer = -1;
                    state = 1;
                }
                Util.setTouchPoint(2, 1);
            }
            if (state == 11) {
                Board.selectCell(-1);
            } else if (Board.pickedCell == -1) {
                Board.selectCell(selectedIndex);
            }
            if (Board.remainingSeconds() <= 0 && Board.startTime != 9999 && state != 11) {
                state = 12;
            }
            keyCode = 0;
            return 0;
        }
        Results.sawIntro = state == 11;
        int totalMoves = mismatches + hintsUsed;
        int movePenalty = Board.presetLayouts[difficulty][4] - moves > 0 ? Board.presetLayouts[difficulty][4] - moves : 0;
        int finalScore = score * Board.presetLayouts[difficulty][3] + movePenalty * Board.presetLayouts[difficulty][5] + mismatches * Board.presetLayouts[difficulty][6] + hintsUsed * Board.presetLayouts[difficulty][7];
        if (score <= 0) {
            finalScore = 0;
        }
        String msg = new StringBuffer().append(Board.textRenderer.stringOf(27)).append(" ").append(finalScore).append("\n\n").append(Board.textRenderer.stringOf(75))
                .append(" ").append(score).append("\n").append(Board.textRenderer.stringOf(76)).append(" ").append(moves).append("\n")
                .append(Board.textRenderer.stringOf(77)).append(" ").append(totalMoves).append("\n").toString();
        Results.sharedText = Board.textRenderer.encode(msg);
        score = score < 0 ? 0 : score;
        SaveData.levelUnlocked[SaveData.currentLevel][2] = false;
        Results.gameOver = SaveData.evaluate(ScreenManager.pendingScreen, finalScore);
        return 23;
    }

    public final void hide() {
    }

    public final void show() {
    }

    public final void paint(Graphics g) {
        Util.setClip(g, 0, 0, Board.screenWidth, Board.screenHeight);
        Board.drawBackground(g);
        Board.getBoardFrame().paint(g);
        if (animTimer <= 112 && state != 11) {
            Board.drawBoard(g);
        } else {
            Util.drawImage(g, Board.boardBackground, Board.boardBackgroundX, Board.boardBackgroundY);
        }
        Board.drawTimerBar(g);
        if (swapTimer > 0) {
            // Slide the two swapped tiles towards each other's positions
            Graphics gfx = g;
            MemoryGame game = this;
            int col1 = firstCard % game.columns;
            int row1 = game.firstCard / game.columns;
            int w = Board.spacingX + Board.tileWidth;
            int h = Board.spacingY + Board.tileHeight;
            int x1 = Board.originX + col1 * w;
            int y1 = Board.originY + row1 * h;
            int col2 = game.secondCard % game.columns;
            int row2 = game.secondCard / game.columns;
            w = Board.spacingX + Board.tileWidth;
            h = Board.spacingY + Board.tileHeight;
            int x2 = Board.originX + col2 * w;
            int y2 = Board.originY + row2 * h;
            int ix1 = x1 + (x2 - x1) * game.swapTimer / 5;
            int iy1 = x2 + (x1 - x2) * game.swapTimer / 5;
            int ix2 = y1 + (y2 - y1) * game.swapTimer / 5;
            int iy2 = y2 + (y1 - y2) * game.swapTimer / 5;
            Board.tileSprite.draw(gfx, game.cards[game.secondCard], ix1, ix2);
            Util.drawRectColored(gfx, ix1, ix2, Board.tileWidth, Board.tileHeight, 9868950);
            Board.tileSprite.draw(gfx, game.cards[game.firstCard], iy1, iy2);
            Util.drawRectColored(gfx, iy1, iy2, Board.tileWidth, Board.tileHeight, 9868950);
        }
        if (hintTimer > 0) {
            int x = Board.hudX;
            int y = Board.hudY - animHeight;
            if (x + animWidth > Board.screenWidth) {
                x = Board.screenWidth - animWidth - 2;
            }
            if (y + animHeight > Board.screenHeight) {
                y = Board.screenHeight - animHeight - 2;
            }
            int frame;
            if ((frame = hintTimer * 5 / 70) == 0) {
                frame = 1;
            }
            int frame2 = frame - 1;
            frame = frame2 == 0 ? 0 : (frame2 == 1 ? 1 : (frame2 == 2 ? 3 : (frame2 == 3 ? 4 : frame2)));
            if (hintTimer == 69) {
                animation.draw(g, 2, x, y);
            } else if (frame == 1 && (Ticker.frameCounter & 7) > 3 || frame == 3 || frame == 4) {
                animation.draw(g, frame, x, y);
            } else if ((Ticker.frameCounter & 7) > 3) {
                animation.draw(g, 0, x, y);
            } else if (frame == 0) {
                animation.draw(g, 5, x, y);
            }
        }
        Board.drawHud(g, true);
        Board.drawTitle(g, 44);
    }

    public final void setPosition(int x, int y) {
        if (state == 1) {
            int cell;
            // Tapping the already selected cell acts as the select key
            if ((cell = Board.cellAt(x, y)) == selectedIndex) {
                keyCode = -5;
            }
            if (cell != -1) {
                selectedIndex = cell;
            }
        }
    }

    public final void setSize(int width, int height) {
    }

    public final void setMargin(int top, int right) {
    }
}
