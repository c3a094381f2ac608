/*
 * Runs a sliding-swap puzzle: each cell of `cards` holds a card number, and a cell counts as
 * placed when `cards[i] == i`. The player picks two cells and their cards swap, and the level is
 * won once `matched` reaches `cardCount`. `start` builds the board and its timing, then each
 * `draw` call advances one frame of a state machine kept in `state`, reading the last key stored
 * by `keyPressed`. `paint` renders the board with `GameLogic` and `CardHelper`, plus the swap
 * slide and the hint countdown. `GameLogic.cellStates` is shared with the board code: this class
 * sets a cell to 1 to show it and -1 to hide it, and skips cells holding 0.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;

public final class MemoryGame implements Screen {
    /**
     * Last key code seen. `draw` clears it at the end of each call, so one press acts on one frame
     * only.
     */
    private int key;
    private int selection;
    private int level;
    private boolean paused;
    /**
     * Static, like the two bonus counters below, so the values outlive this instance until the
     * next full `start`; `draw` reads them for the final score.
     */
    private static int moves;
    private int timeLeft;
    private static int streakBonuses;
    private static int perfectBonuses;
    private int levelIndex;
    private int cols;
    private int rows;
    private int cardCount;
    /**
     * Permutation of 0..cardCount-1 indexed by cell; after the intro shuffle no card sits on its
     * own index.
     */
    private short[] cards;
    private int pairCount;
    /**
     * `firstIndex` and `secondIndex` form a two-slot queue: each new pick moves `secondIndex` into
     * `firstIndex`, and the pair is swapped when `pairCount` reaches 2.
     */
    private int firstIndex;
    private int secondIndex;
    private int cursor;
    private int matched;
    /**
     * Cells from the last swap that still hold the wrong card, drawn in red; -1 marks an empty
     * slot.
     */
    private int[] highlights;
    /**
     * One-slot array for the green mark on the first picked cell, since `GameLogic.highlight`
     * takes an array.
     */
    private int[] pendingHighlight;
    private int countdown;
    /**
     * States as used by `draw`: 10 intro shuffle, 1 waiting for input, 5 a cell was picked, 2 pick
     * registered, 3 swap animation, 6 mark misplaced cells, 4 check placements, 7 choose a bonus,
     * 9 streak bonus, 8 timed reveal, 11 won, 12 out of time.
     */
    private int state = 0;
    /**
     * Intro frame counter: -1 means idle, 182 starts the sequence, and 0 ends it.
     */
    private int timer;
    private int textWidth;
    private int lineHeight;
    private int flipFrame;
    private int placeStreak;
    private int hintTimer;

    public final void keyPressed(int key) {
        this.key = key;
    }

    public final void keyReleased(int key) {
        this.key = 0;
    }

    /**
     * Any event marks the board busy, so the `draw` steps that wait on `GameLogic.isBusy()` hold
     * off.
     */
    public final void onEvent(int type, int x, int y) {
        GameLogic.setBusy(true);
    }

    /**
     * Only code 1 acts: it pauses and asks for an exit, so the next `pause` call resumes the game
     * rather than clearing the board.
     */
    public final void onExit(int code) {
        if (code == 1) {
            this.paused = true;
            GameLogic.requestExit();
        }
    }

    /**
     * Mode 1 only resumes and keeps the board. Any other mode resets every counter and marker, but
     * only mode 0 fills and builds the cards and enters the intro state 10; other modes stay in
     * state 0.
     */
    public final void start(int mode) {
        if (mode == 1) {
            GameLogic.resume();
        } else {
            CardHelper.setHud(0);
            this.state = 0;
            if (!GameLogic.initialized) {
                GameLogic.reset();
            }
            GameLogic.clearBoard();
            GameLogic.setFrozen(false);
            // Difficulty 20–21 selects table row 0 and 22–24 selects row 1; any other value keeps
            // the previous `levelIndex`.
            if (20 <= Settings.difficulty && Settings.difficulty < 22) {
                this.levelIndex = 0;
            } else if (22 <= Settings.difficulty && Settings.difficulty < 25) {
                this.levelIndex = 1;
            }
            // Each `levelTable` row holds columns, rows and start time in columns 0–2, and the
            // scoring factors and move limit in columns 3–7, which `draw` reads.
            GameLogic.setStartTime(GameLogic.levelTable[this.levelIndex][2]);
            this.cols = GameLogic.levelTable[this.levelIndex][0];
            this.rows = GameLogic.levelTable[this.levelIndex][1];
            this.level = Settings.difficulty;
            this.key = 0;
            this.timer = -1;
            this.flipFrame = -1;
            this.hintTimer = -1;
            this.countdown = -1;
            this.firstIndex = -1;
            this.secondIndex = -1;
            this.cursor = -1;
            this.selection = -1;
            streakBonuses = 0;
            perfectBonuses = 0;
            moves = 0;
            this.placeStreak = 0;
            this.matched = 0;
            this.pairCount = 0;
            this.cardCount = this.cols * this.rows;
            this.cards = new short[this.cardCount];
            this.highlights = new int[2];
            this.pendingHighlight = new int[1];
            // 9999 means the clock has not started, which stops the time-out check in `draw` from
            // firing during the intro; state 10 replaces it with the current second.
            GameLogic.timeSnapshot = 9999;
            for (int index = 0; index < 2; ++index) {
                this.highlights[index] = -1;
            }
            // Cards start in solved order (card i in cell i), and the intro later scrambles them.
            if (mode == 0) {
                short value = 0;
                while (value < this.cardCount) {
                    this.cards[value] = value;
                    value = (short)(value + 1);
                }
                GameLogic.build(this.cols, this.rows, this.cards, this.level);
                // These bonuses start `matched` above zero, so fewer placements are needed to
                // reach `cardCount`.
                if (GameLogic.hasSpeedBonus) {
                    this.matched += 2;
                }
                if (GameLogic.hasShieldBonus) {
                    this.matched += 6;
                }
                this.state = 10;
            }
            GameLogic.highlight(0xFF0000, this.highlights);
            CardHelper.setHud(1, 0);
        }
        // Width of one digit and one line height, cached for the hint countdown drawn in `paint`.
        this.textWidth = GameLogic.font.measureWidth("0");
        this.lineHeight = GameLogic.font.lineHeight();
        this.paused = false;
        this.key = 0;
        CardHelper.clear();
        Sounds.playMusic();
    }

    /**
     * If an exit request set `paused`, the game resumes; otherwise the highlights and board are
     * cleared. Both paths leave `paused` false.
     */
    public final void pause() {
        if (this.paused) {
            GameLogic.resumeGame();
        } else {
            GameLogic.highlight(0, null);
            GameLogic.clearBoard();
        }
        this.paused = false;
    }

    /**
     * Advances one frame. Returns 23 once the result has been filled in, 18 while paused, and 0
     * otherwise. State blocks are checked in a fixed order, so moving to a block already passed
     * (for example from 5 to 2) takes effect on the next call, while moving forward (1 to 5) runs
     * in the same call.
     */
    public final int draw() {
        int index;
        // A win keeps the board up for 28 frames before the result. A loss leaves `countdown` at
        // -1, so it goes to the result on the next call.
        if (this.state == 11) {
            if (this.countdown == -1) {
                this.countdown = 28;
            }
            if (this.countdown >= 0) {
                --this.countdown;
            }
        }
        if ((this.state == 11 || this.state == 12) && this.countdown == -1) {
            Result.won = this.state == 11;
            int totalBonuses = streakBonuses + perfectBonuses;
            // Moves left under the table limit, floored at 0; for example a limit of 30 with 20
            // moves used gives 10.
            int unusedMoves = GameLogic.levelTable[this.levelIndex][4] - moves > 0 ? GameLogic.levelTable[this.levelIndex][4] - moves : 0;
            StringBuffer text = new StringBuffer();
            // Score sums time left, unused moves, streak bonuses and perfect bonuses, each times
            // its table factor. For example, 40 seconds with factor 10 and 10 unused moves with
            // factor 5 gives 400 + 50 = 450 before bonuses.
            int total = this.timeLeft * GameLogic.levelTable[this.levelIndex][3] + unusedMoves * GameLogic.levelTable[this.levelIndex][5] + streakBonuses * GameLogic.levelTable[this.levelIndex][6] + perfectBonuses * GameLogic.levelTable[this.levelIndex][7];
            // Running out of time scores nothing, whatever the other terms.
            if (this.timeLeft <= 0) {
                total = 0;
            }
            String summary = text.append(GameLogic.font.getString(27)).append(" ").append(total).append("\n\n").append(GameLogic.font.getString(75)).append(" ").append(this.timeLeft).append("\n").append(GameLogic.font.getString(76)).append(" ").append(moves).append("\n").append(GameLogic.font.getString(77)).append(" ").append(totalBonuses).append("\n").toString();
            Result.resultText = GameLogic.font.wrap(summary);
            this.timeLeft = this.timeLeft < 0 ? 0 : this.timeLeft;
            // Clears flag 2 of the current level entry before the score is converted by
            // `Levels.computeBonus`.
            Levels.unlocked[Levels.current][2] = false;
            Result.score = Levels.computeBonus(Settings.difficulty, total);
            return 23;
        }
        if (this.key == -6) {
            this.paused = true;
            GameLogic.requestExit();
        }
        if (this.paused) {
            return 18;
        }
        // -7 skips the running hint or the opening shuffle animation
        if (this.key == -7) {
            if (this.state == 8 && this.hintTimer != -1) {
                this.hintTimer = 0;
            }
            // Skipping jumps to the next phase of the intro timer. During the reveal (above 112)
            // it goes to 111. During the shuffle it runs 30 shuffle steps and sets 71, so the next
            // tick reaches the 70 pass that moves every card out of place. Later it ends the intro
            // at 0.
            if (this.state == 10) {
                if (182 >= this.timer && this.timer > 112) {
                    this.timer = 111;
                } else if (112 >= this.timer && this.timer > 70) {
                    CardHelper.shuffle(this.cards, 30);
                    this.timer = 71;
                } else if (this.timer <= 70) {
                    this.timer = 0;
                }
                this.key = 0;
            }
        }
        // Every key is also passed on to the shared board handling before the state steps run.
        GameLogic.handleKey(this.key);
        if (this.state == 11) {
            CardHelper.setHud(2, -1);
        }
        // `selection` is a row-major cell index; each move is refused at the edge. For example,
        // with 4 columns, cell 4 is in column 0, so left is blocked because (4 + 4) % 4 == 0.
        if (this.state == 1 && !GameLogic.isBusy()) {
            // -2 down, -1 up, -4 right, -3 left
            if (this.key == -2 && this.selection / this.cols + 1 < this.rows) {
                this.selection += this.cols;
            }
            if (this.key == -1 && this.selection / this.cols > 0) {
                this.selection -= this.cols;
            }
            if (this.key == -4 && (this.selection + 1) % this.cols != 0) {
                ++this.selection;
            }
            if (this.key == -3 && (this.selection + this.cols) % this.cols != 0) {
                --this.selection;
            }
            // Fire, key code 53 or -7 picks the cell, but only cells whose state is nonzero; each
            // pick counts as a move.
            if ((this.key == -5 || this.key == 53 || this.key == -7) && GameLogic.cellStates[this.selection] != 0) {
                ++moves;
                this.cursor = this.selection;
                this.state = 5;
            }
        }
        // Timed reveal after a swap that placed both cards: it adds a perfect bonus and shows
        // every hidden cell for 70 frames.
        if (this.state == 8 && !GameLogic.isBusy() && GameLogic.pendingFlip < 0) {
            if (this.hintTimer == -1) {
                ++perfectBonuses;
                GameLogic.playEffect(5);
                this.hintTimer = 70;
                for (index = 0; index < this.cardCount; ++index) {
                    if (GameLogic.cellStates[index] != -1) continue;
                    GameLogic.cellStates[index] = 1;
                }
            }
            if (this.hintTimer > 0) {
                --this.hintTimer;
                CardHelper.setHud(2, 1);
            }
            // Only cells this reveal turned to 1 are hidden again; cells in other states are left
            // alone.
            if (this.hintTimer == 0) {
                this.hintTimer = -1;
                for (index = 0; index < this.cardCount; ++index) {
                    if (GameLogic.cellStates[index] != 1) continue;
                    GameLogic.cellStates[index] = -1;
                }
                this.state = 1;
            }
        }
        // Streak bonus; if the same swap also placed both cards, it goes on to state 7, where the
        // now-zero streak leads to the perfect-bonus reveal.
        if (this.state == 9 && !GameLogic.isBusy()) {
            ++streakBonuses;
            GameLogic.playEffect(10);
            this.state = this.cards[this.firstIndex] == this.firstIndex && this.cards[this.secondIndex] == this.secondIndex ? 7 : 1;
        }
        // Three placing swaps in a row give the streak bonus; otherwise this state was reached by
        // placing both cards, which gives the reveal.
        if (this.state == 7 && !GameLogic.isBusy()) {
            if (this.placeStreak == 3) {
                this.placeStreak = 0;
                this.state = 9;
                GameLogic.setPhase(2);
            } else {
                this.state = 8;
                GameLogic.setPhase(8);
            }
        }
        // Each swapped cell that now holds its own card is marked and counted, so a single swap
        // can add 0, 1 or 2 to `matched`.
        if (this.state == 4 && !GameLogic.isBusy()) {
            boolean matched = false;
            if (this.cards[this.secondIndex] == this.secondIndex) {
                GameLogic.markMatched(this.secondIndex);
                ++this.matched;
                matched = true;
            }
            if (this.cards[this.firstIndex] == this.firstIndex) {
                GameLogic.markMatched(this.firstIndex);
                ++this.matched;
                matched = true;
            }
            // Reaching `cardCount` wins and freezes the remaining time for scoring.
            if (this.matched == this.cardCount) {
                this.timeLeft = GameLogic.timeRemaining();
                this.state = 11;
            } else if (matched) {
                ++this.placeStreak;
                // `placeStreak` counts consecutive swaps that placed at least one card; a swap
                // that places none resets it.
                if (this.placeStreak == 3) {
                    this.state = 7;
                } else {
                    this.state = this.cards[this.firstIndex] == this.firstIndex && this.cards[this.secondIndex] == this.secondIndex ? 7 : 1;
                }
            } else {
                this.placeStreak = 0;
                this.state = 1;
            }
        }
        // Swapped cells that still hold the wrong card get the red mark, so the player can see
        // which ones failed.
        if (this.state == 6 && !GameLogic.isBusy()) {
            if (this.cards[this.secondIndex] != this.secondIndex) {
                this.highlights[0] = this.secondIndex;
            }
            if (this.cards[this.firstIndex] != this.firstIndex) {
                this.highlights[1] = this.firstIndex;
            }
            this.state = 4;
        }
        // Five-frame slide before the swap; `paint` uses `flipFrame` to move the two cards toward
        // each other's cells.
        if (this.state == 3 && !GameLogic.isBusy()) {
            if (this.flipFrame == -1) {
                this.flipFrame = 5;
            }
            if (this.flipFrame > 0) {
                --this.flipFrame;
            }
            // The swap in `cards` happens only on the last frame, after the slide has been drawn.
            if (this.flipFrame == 0) {
                this.flipFrame = -1;
                short tmp = this.cards[this.secondIndex];
                this.cards[this.secondIndex] = this.cards[this.firstIndex];
                this.cards[this.firstIndex] = tmp;
                this.state = 6;
            }
        }
        // Registers a pick; the second pick starts the swap, while the first only gets the green
        // mark and waits for another.
        if (this.state == 2 && !GameLogic.isBusy()) {
            this.firstIndex = this.secondIndex;
            this.secondIndex = this.cursor;
            ++this.pairCount;
            GameLogic.flip(this.secondIndex);
            if (this.pairCount == 2) {
                this.pairCount = 0;
                this.state = 3;
                GameLogic.highlight(0xFF0000, this.highlights);
            } else {
                this.pendingHighlight[0] = this.secondIndex;
                this.state = 1;
                GameLogic.highlight(65280, this.pendingHighlight);
            }
        }
        // First turns back any red-marked cells other than the one picked. Picking an already
        // shown cell undoes the green pick, unless it was a red-marked cell, which then becomes
        // the new first pick.
        if (this.state == 5 && !GameLogic.isBusy()) {
            boolean sameCard = false;
            for (index = 0; index < 2; ++index) {
                if (this.cursor != this.highlights[index]) {
                    if (this.highlights[index] != -1) {
                        GameLogic.flip(this.highlights[index]);
                    }
                } else {
                    sameCard = true;
                }
                this.highlights[index] = -1;
            }
            // A state of 1 means the cell is already face up, so no new flip is started for it.
            if (GameLogic.cellStates[this.cursor] == 1) {
                if (!sameCard) {
                    --this.pairCount;
                    this.pendingHighlight[0] = -1;
                    GameLogic.highlight(65280, this.pendingHighlight);
                    GameLogic.flip(this.cursor);
                } else {
                    this.firstIndex = this.secondIndex;
                    this.secondIndex = this.cursor;
                    this.pendingHighlight[0] = this.secondIndex;
                    ++this.pairCount;
                    GameLogic.highlight(65280, this.pendingHighlight);
                }
                this.state = 1;
            } else {
                this.state = 2;
            }
        }
        // Intro: shows every card for about 70 frames, shuffles one step per frame while the timer
        // is 111 down to 71, moves all cards out of place at 70, then shows the cards for 70 more
        // frames.
        if (this.state == 10) {
            if (this.timer == -1) {
                for (index = 0; index < this.cardCount; ++index) {
                    if (GameLogic.cellStates[index] == 0) continue;
                    GameLogic.cellStates[index] = 1;
                }
                this.timer = 182;
            }
            if (this.timer > 0) {
                --this.timer;
                if (112 > this.timer && this.timer > 70) {
                    CardHelper.shuffle(this.cards, 1);
                }
                // Each card on its own index swaps with the next one, and the last cell is checked
                // against cell 0. For example, [0,2,1] becomes [2,0,1], so no card stays placed
                // unless the board has only one card.
                if (this.timer == 70) {
                    for (index = 0; index < this.cardCount - 1; ++index) {
                        if (this.cards[index] != index) continue;
                        short tmp = this.cards[index];
                        this.cards[index] = this.cards[index + 1];
                        this.cards[index + 1] = tmp;
                    }
                    if (this.cards[this.cardCount - 1] == this.cardCount - 1) {
                        short tmp = this.cards[0];
                        this.cards[0] = this.cards[this.cardCount - 1];
                        this.cards[this.cardCount - 1] = tmp;
                    }
                }
            }
            // Ends the intro: hides the cards, puts the cursor on cell 0 and starts the game
            // clock.
            if (this.timer == 0) {
                for (index = 0; index < this.cardCount; ++index) {
                    if (GameLogic.cellStates[index] == 0) continue;
                    GameLogic.cellStates[index] = -1;
                }
                this.selection = 0;
                GameLogic.setSelected(this.selection);
                GameLogic.timeSnapshot = (int)(System.currentTimeMillis() / 1000);
                this.timer = -1;
                this.state = 1;
            }
            CardHelper.setHud(2, 1);
        }
        if (this.state == 11) {
            GameLogic.setSelected(-1);
        } else if (GameLogic.pendingSelection == -1) {
            GameLogic.setSelected(this.selection);
        }
        // Time-out only counts once the clock has started and the game has not been won.
        if (GameLogic.timeRemaining() <= 0 && GameLogic.timeSnapshot != 9999 && this.state != 11) {
            this.state = 12;
            this.timeLeft = 0;
        }
        // Clearing here makes each key press act on a single frame.
        this.key = 0;
        return 0;
    }

    public final void hide() {
    }

    public final void show() {
    }

    /**
     * Draws the board, then the panel during a win or the first part of the intro and the overlay
     * otherwise, then the swap slide and the hint countdown.
     */
    public final void paint(Graphics g) {
        int flipStartX;
        int flipEndX;
        int flipEndY;
        CardHelper.drawBoard(g, 0, 0, GameLogic.screenWidth, GameLogic.screenHeight);
        GameLogic.drawBackground(g);
        GameLogic.cardView().draw(g);
        if (this.state == 11 || this.timer > 112) {
            CardHelper.drawPanel(g, GameLogic.panelX, GameLogic.panelY, GameLogic.panelH);
        } else {
            GameLogic.drawOverlay(g);
        }
        GameLogic.drawHud(g);
        // Cell corners come from row-major position times cell size plus gap. As `flipFrame` drops
        // from 5 to 1, each card moves from its own cell toward the other; for example, with x
        // positions 0 and 50 at frame 4, the second card is at 0 + 50*4/5 = 40.
        if (this.flipFrame > 0) {
            int c1 = this.firstIndex % this.cols;
            int r1 = this.firstIndex / this.cols;
            int w1 = GameLogic.cellWidth + GameLogic.gapX;
            int h1 = GameLogic.cellHeight + GameLogic.gapY;
            int sx1 = GameLogic.originX + c1 * w1;
            int sy1 = GameLogic.originY + r1 * h1;
            int c2 = this.secondIndex % this.cols;
            int r2 = this.secondIndex / this.cols;
            int w2 = GameLogic.cellWidth + GameLogic.gapX;
            int h2 = GameLogic.cellHeight + GameLogic.gapY;
            int sx2 = GameLogic.originX + c2 * w2;
            int sy2 = GameLogic.originY + r2 * h2;
            flipStartX = sx1 + (sx2 - sx1) * this.flipFrame / 5;
            flipEndX = sx2 + (sx1 - sx2) * this.flipFrame / 5;
            flipEndY = sy1 + (sy2 - sy1) * this.flipFrame / 5;
            int flipEndY2 = sy2 + (sy1 - sy2) * this.flipFrame / 5;
            GameLogic.cardImages.draw(g, this.cards[this.secondIndex], flipStartX, flipEndY);
            CardHelper.drawCardFrame(g, flipStartX, flipEndY, GameLogic.gapX, GameLogic.gapY, 0x969696);
            GameLogic.cardImages.draw(g, this.cards[this.firstIndex], flipEndX, flipEndY2);
            CardHelper.drawCardFrame(g, flipEndX, flipEndY2, GameLogic.gapX, GameLogic.gapY, 0x969696);
        }
        // The countdown text is clamped to stay inside the screen.
        if (this.hintTimer > 0) {
            flipStartX = GameLogic.textX;
            flipEndX = GameLogic.textY - this.lineHeight;
            if (flipStartX + this.textWidth > GameLogic.screenWidth) {
                flipStartX = GameLogic.screenWidth - this.textWidth - 1;
            }
            if (flipEndX + this.lineHeight > GameLogic.screenHeight) {
                flipEndX = GameLogic.screenHeight - this.lineHeight - 1;
            }
            // Maps the 70-frame reveal to digits: 69 gives 345/70 = 4, shown as 3, and values
            // below 14 give 0, raised to 1 and shown as 0.
            flipEndY = this.hintTimer * 5 / 70;
            if (flipEndY == 0) {
                flipEndY = 1;
            }
            GameLogic.font.drawText(g, String.valueOf(flipEndY - 1), flipStartX, flipEndX, this.textWidth, this.lineHeight, 1, false);
        }
        GameLogic.drawCounter(g, true);
        GameLogic.drawLabel(g, 44);
    }
}
