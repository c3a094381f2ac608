/*
 * Runs a pairs (memory) card game on the shared PuzzleBoard grid as a Widget. setMode either deals
 * a new board or restores one from GameData. getStatus is polled once per frame and moves a small
 * state machine through these states: 1 picking, 2 comparing, 3 waiting before flipping back, 4
 * clearing a match, 9 won and 10 out of time. It consumes the key stored by setKey or
 * pointerPressed. getStatus returns 18 once an exit is requested, 0 while play continues, and 23
 * after it has published the score text and recorded the score. release copies an unfinished game
 * into GameData and saves it.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;

// Game A: pairs, levels 1-10 (ScreenManager.selectedLevel 0-9)
public final class MenuScreen implements Widget {
   /**
    * Holds the last key code. getStatus clears it at the end of each poll, so one press acts only
    * once.
    */
   private int keyCode;
   /**
    * A row-major cell index, so the row is cursor / columns and the column is cursor % columns.
    */
   private int cursor;
   private int level;
   private boolean exitRequested;
   private int difficulty;
   private int columns;
   private int rows;
   private int tileCount;
   private short[] tiles;
   /**
    * firstPick and secondPick hold the indices of the face-up picks, or -1 when there is none.
    */
   private int firstPick;
   private int secondPick;
   /**
    * Counts cells already out of play, including cells that were not face down at the deal. The
    * game is won when this reaches tileCount.
    */
   private int matchedCount;
   private int moves;
   private int timeLeft;
   /**
    * combo counts matches in a row since the last miss; combos counts how many combo bonuses have
    * been awarded.
    */
   private int combo;
   private int combos;
   private int bonus;
   /**
    * Counts polls to keep a mismatched pair visible. endDelay counts idle polls after the game
    * ends, before the result is returned.
    */
   private int delay;
   private int endDelay;
   private int state = 0;

   public final void setKey(int key) {
      this.keyCode = key;
   }

   /**
    * The argument is ignored; any pending key is cleared.
    */
   public final void clearKey(int key) {
      this.keyCode = 0;
   }

   public final void setRange(int width, int height, int unused) {
      PuzzleBoard.layout(true);
   }

   public final void notifyPause(int value) {
      if(value == 1) {
         this.exitRequested = true;
         PuzzleBoard.markPauseStart();
      }

   }

   /**
    * Mode 1 only reloads the board. Mode 0 deals a new game and mode 3 restores the saved one. Any
    * other mode re-reads the level and board size but keeps the cards, picks and counters.
    */
   public final void setMode(int mode) {
      if(mode == 1) {
         PuzzleBoard.reloadBoard();
      } else {
         Utils.setClipDepth(0);
         this.state = 0;
         if(!PuzzleBoard.initialized) {
            PuzzleBoard.init();
         }

         PuzzleBoard.releaseBoard();
         PuzzleBoard.setScrolling(false);
         this.level = mode == 3 ? GameData.level : ScreenManager.selectedLevel;
         // Levels 0-2 map to 0, 3-6 to 1 and 7 and above to 2; for example, level 5 selects preset
         // row 1.
         this.difficulty = this.level < 3 ? 0 : (this.level < 7 ? 1 : 2);
         // In each boardSizes row, [0] is columns, [1] is rows and [2] is the time limit. Entries
         // [3] to [7] feed the score formula in getStatus.
         PuzzleBoard.setTimeLimit(PuzzleBoard.boardSizes[this.difficulty][2]);
         this.columns = PuzzleBoard.boardSizes[this.difficulty][0];
         this.rows = PuzzleBoard.boardSizes[this.difficulty][1];
         this.tileCount = this.columns * this.rows;
         this.keyCode = 0;
         this.cursor = 0;
         this.delay = 0;
         this.endDelay = 0;
         if(mode == 0) {
            this.firstPick = -1;
            this.secondPick = -1;
            this.matchedCount = 0;
            this.moves = 0;
            this.combo = 0;
            this.combos = 0;
            this.bonus = 0;
            this.tiles = new short[this.tileCount];
            byte[] typeUses = new byte[16];

            // random pairs: the 16 card types are used once each before any is used twice
            for(int pair = 0; pair < this.tileCount / 2; ++pair) {
               short tileType;
               do {
                  // The cap pair / 16 allows a second use of a type only from pair 16 on. For
                  // example, at pair 20 the cap is 1, so any type used at most once is accepted.
                  // Before pair 16, some type is always still unused, so the loop ends.
                  tileType = (short)Utils.randomInt(0, 15);
               } while(typeUses[tileType] > pair / 16);

               ++typeUses[tileType];
               this.tiles[pair << 1] = tileType;
               this.tiles[(pair << 1) + 1] = tileType;
            }

            // Runs 40 full Fisher-Yates passes over the card array.
            Utils.shuffle(this.tiles, 40);
            PuzzleBoard.startTileBoard(this.columns, this.rows, this.tiles, this.level);
            byte[] odd = new byte[16];

            // the board clears the cells under the soft keys: count them and keep the playable cells in whole pairs
            for(int index = 0; index < this.tileCount; ++index) {
               // State -1 marks a face-down, playable cell. Each such cell toggles the parity of
               // its type, so an odd parity means one card of that type sits in a removed cell.
               if(PuzzleBoard.tileStates[index] == -1) {
                  odd[this.tiles[index]] ^= 1;
               } else {
                  ++this.matchedCount;
               }
            }

            for(int index = 0; index < this.tileCount; ++index) {
               // Swaps an odd playable card with a removed card of a different odd type, which
               // makes both parities even. For example, with one playable A whose twin was removed
               // and one playable B in the same situation, the playable A becomes B, so the two
               // playable Bs form a pair.
               if(PuzzleBoard.tileStates[index] == -1 && odd[this.tiles[index]] == 1) {
                  for(int other = 0; other < this.tileCount; ++other) {
                     if(PuzzleBoard.tileStates[other] != -1 && odd[this.tiles[other]] == 1 && this.tiles[other] != this.tiles[index]) {
                        odd[this.tiles[index]] = 0;
                        odd[this.tiles[other]] = 0;
                        short swap = this.tiles[index];
                        this.tiles[index] = this.tiles[other];
                        this.tiles[other] = swap;
                        break;
                     }
                  }
               }
            }
         } else if(mode == 3) {
            // A restored game takes its size from GameData instead of the preset.
            this.columns = GameData.width;
            this.rows = GameData.height;
            this.tileCount = GameData.itemCount;
            this.tiles = new short[this.tileCount];

            for(int index = 0; index < this.tileCount; ++index) {
               this.tiles[index] = GameData.typeCodes[index];
            }

            PuzzleBoard.startTileBoard(this.columns, this.rows, this.tiles, this.level);

            // The saved states overwrite the ones startTileBoard just set, so matched and face-up
            // cards come back as they were.
            for(int index = 0; index < this.tileCount; ++index) {
               this.tiles[index] = GameData.typeCodes[index];
               PuzzleBoard.tileStates[index] = GameData.itemFlags[index];
            }

            this.firstPick = GameData.firstPick;
            this.secondPick = GameData.secondPick;
            this.moves = GameData.moves;
            this.combos = GameData.combos;
            this.timeLeft = GameData.timer;
            this.bonus = GameData.bonus;
            this.matchedCount = GameData.matchedCount;
            this.combo = GameData.combo;
            // Shifts the board timer by the saved time minus the full limit; for example, a limit
            // of 90 with 40 saved gives addTime(-50).
            PuzzleBoard.addTime(this.timeLeft - PuzzleBoard.boardSizes[this.difficulty][2]);
         }

         Utils.setSoftKeys(1, 0);
         // A game saved with two picks face up resumes at the compare step.
         this.state = this.secondPick != -1 ? 2 : 1;
      }

      this.exitRequested = false;
      this.keyCode = 0;
      Utils.setSwipeEnabled(false);
      EffectManager.stop();
      EffectManager.play(1, -1);
   }

   public final void release() {
      // Only an exit request saves. A game still in play (state below 9) goes to slot currentSlot
      // + 1 and its saved flag is set. Store 0 is written in every exit case.
      if(this.exitRequested) {
         if(this.state < 9) {
            GameData.hasSavedGame[GameData.currentSlot][0] = true;
            GameData.level = this.level;
            GameData.width = this.columns;
            GameData.height = this.rows;
            GameData.firstPick = this.firstPick;
            GameData.secondPick = this.secondPick;
            GameData.moves = this.moves;
            GameData.combos = this.combos;
            GameData.timer = PuzzleBoard.remainingSeconds();
            GameData.itemCount = this.tileCount;
            GameData.bonus = this.bonus;
            GameData.matchedCount = this.matchedCount;
            GameData.combo = this.combo;
            GameData.enemyCount = 0;
            GameData.typeCodes = new byte[this.tileCount];
            GameData.itemFlags = new byte[this.tileCount];

            // animations are not saved: cards turning or fading are stored as they will end
            for(int index = 0; index < this.tileCount; ++index) {
               short tileState = PuzzleBoard.tileStates[index];
               GameData.typeCodes[index] = (byte)PuzzleBoard.tileTypes[index];
               // States 2 and 5 are stored as -1 (face down), 3 and 6 as 1, and 4 as 0; any other
               // state is stored unchanged.
               GameData.itemFlags[index] = (byte)(tileState == 2 || tileState == 5 ? -1 : (tileState == 3 || tileState == 6 ? 1 : (tileState == 4 ? 0 : tileState)));
            }

            Utils.saveGame(GameData.currentSlot + 1);
         }

         Utils.saveGame(0);
         PuzzleBoard.disposeImages();
      } else {
         PuzzleBoard.releaseBoard();
      }

      this.exitRequested = false;
   }

   public final int getStatus() {
      // After the game ends, endDelay counts down only while the board is idle, so closing
      // animations finish first.
      if(this.state >= 9 && !PuzzleBoard.isBusy() && this.endDelay > 0) {
         --this.endDelay;
      }

      if(this.state < 9 || PuzzleBoard.isBusy() || this.endDelay > 0) {
         if(this.keyCode == -6) {
            this.exitRequested = true;
            PuzzleBoard.markPauseStart();
         }

         if(this.exitRequested) {
            return 18;
         }

         // -7 skips a COMBO banner and is not a pick then
         boolean skip = this.keyCode == -7 && PuzzleBoard.effectTimer >= 0;
         // updateTimer still receives the -7 before it is cleared, so the skip reaches the board.
         PuzzleBoard.updateTimer(this.keyCode);
         if(skip) {
            this.keyCode = 0;
         }

         if(this.state >= 9) {
            Utils.setSoftKeys(2, -1);
         }

         if(this.state == 1 && !PuzzleBoard.isBusy()) {
            // Moves stop at the edges. With 5 columns and 4 rows, cursor 17 is in row 3, so down
            // is refused. Right is refused in the last column, where (cursor + 1) % columns is 0.
            if(this.keyCode == -2 && this.cursor / this.columns + 1 < this.rows) {
               this.cursor += this.columns;
            }

            if(this.keyCode == -1 && this.cursor / this.columns > 0) {
               this.cursor -= this.columns;
            }

            if(this.keyCode == -4 && (this.cursor + 1) % this.columns != 0) {
               ++this.cursor;
            }

            if(this.keyCode == -3 && this.cursor % this.columns != 0) {
               --this.cursor;
            }

            // Fire, '5' and the right soft key all pick a card, but only a face-down cell whose
            // flip succeeds counts. The second pick completes a move.
            if((this.keyCode == -5 || this.keyCode == 53 || this.keyCode == -7) && PuzzleBoard.tileStates[this.cursor] == -1 && PuzzleBoard.flipCard(this.cursor)) {
               if(this.firstPick == -1) {
                  this.firstPick = this.cursor;
               } else {
                  this.secondPick = this.cursor;
                  ++this.moves;
                  this.state = 2;
               }
            }
         } else if(this.state == 2 && !PuzzleBoard.isBusy()) {
            if(this.tiles[this.firstPick] == this.tiles[this.secondPick]) {
               PuzzleBoard.markTilesOfType(this.tiles[this.firstPick]);
               this.state = 4;
            } else {
               // Keeps the mismatched pair visible for 10 idle polls.
               this.delay = 10;
               this.state = 3;
            }
         } else if(this.state == 3 && !PuzzleBoard.isBusy()) {
            if(this.delay > 0) {
               --this.delay;
            } else {
               PuzzleBoard.flipCard(this.firstPick);
               PuzzleBoard.flipCard(this.secondPick);
               this.firstPick = -1;
               this.secondPick = -1;
               this.combo = 0;
               this.state = 1;
            }
         } else if(this.state == 4 && !PuzzleBoard.isBusy()) {
            PuzzleBoard.markTile(this.firstPick);
            PuzzleBoard.markTile(this.secondPick);
            this.matchedCount += 2;
            this.firstPick = -1;
            this.secondPick = -1;
            ++this.combo;
            // A third match in a row adds 1 bonus and a fourth adds 3, then combo resets. So five
            // matches in a row score bonuses at the third and fourth, and the fifth starts a new
            // streak at 1.
            if(this.combo == 3) {
               PuzzleBoard.showPopup(0);
               this.bonus += 1;
               ++this.combos;
            } else if(this.combo == 4) {
               PuzzleBoard.showPopup(1);
               this.bonus += 3;
               ++this.combos;
               this.combo = 0;
            }

            if(this.matchedCount >= this.tileCount) {
               this.timeLeft = PuzzleBoard.remainingSeconds();
               this.endDelay = 28;
               this.state = 9;
            } else {
               this.state = 1;
            }
         }

         if(this.state >= 9) {
            PuzzleBoard.selectCell(-1);
         } else if(PuzzleBoard.moveStep == -1) {
            PuzzleBoard.selectCell(this.cursor);
         }

         // Running out of time ends the game in state 10, which scores 0.
         if(PuzzleBoard.remainingSeconds() <= 0 && this.state < 9) {
            this.timeLeft = 0;
            this.state = 10;
         }

         this.keyCode = 0;
         return 0;
      }

      int[] preset = PuzzleBoard.boardSizes[this.difficulty];
      MemoGameScreen.sawIntro = this.state == 9;
      this.timeLeft = this.timeLeft < 0 ? 0 : this.timeLeft;
      int moveBonus = preset[4] - this.moves > 0 ? preset[4] - this.moves : 0;
      // Score = timeLeft × p[3] + max(p[4] − moves, 0) × p[5] + bonus × p[6] + combos × p[7]. For
      // example, with p[4] = 20 and 12 moves, the move bonus is 8 × p[5].
      int score = this.state != 9 ? 0 : this.timeLeft * preset[3] + moveBonus * preset[5] + this.bonus * preset[6] + this.combos * preset[7];
      String text = new StringBuffer().append(PuzzleBoard.textRenderer.stringOf(27)).append(" ").append(score).append("\n\n").append(PuzzleBoard.textRenderer.stringOf(75))
            .append(" ").append(this.timeLeft).append("\n").append(PuzzleBoard.textRenderer.stringOf(76)).append(" ").append(this.moves).append("\n")
            .append(PuzzleBoard.textRenderer.stringOf(77)).append(" ").append(this.bonus).append("\n").toString();
      MemoGameScreen.sharedText = PuzzleBoard.textRenderer.encode(text);
      // Clears the saved flag so a finished game cannot be resumed.
      GameData.hasSavedGame[GameData.currentSlot][0] = false;
      MemoGameScreen.gameOver = GameData.recordScore(ScreenManager.selectedLevel, score);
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
      PuzzleBoard.drawBoard(g);
      PuzzleBoard.drawTimerBar(g);
      PuzzleBoard.drawHud(g, true);
      PuzzleBoard.drawTitle(g, 42);
   }

   public final void pointerPressed(int x, int y) {
      // Taps count only while picking. A tap on the cursor cell queues a fire key for the next
      // poll; a tap on another cell moves the cursor; -1, outside the grid, is ignored.
      if(this.state == 1) {
         int cell;
         if((cell = PuzzleBoard.cellAt(x, y)) == this.cursor) {
            this.keyCode = -5;
         }

         if(cell != -1) {
            this.cursor = cell;
         }
      }

   }

   public final void pointerDragged(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }
}
