/*
 * Runs a timed tile-matching round in which each tile type sits on four tiles and the player
 * uncovers them two picks at a time to gather all four. getStatus is the per-frame driver: it
 * consumes the key left by setKey or pointerPressed and advances a state machine (1 idle, 2
 * register a pick, 3 test the pair, 4 and 8 score a full set, 5 undo a mismatch, 6 and 7 arrow
 * animations that flip tiles around the picks, 9 won, 10 out of time). PuzzleBoard holds the tile
 * states, images and timer. setMode must run first; progress is copied to GameData whenever the
 * machine idles, so mode 3 can resume it.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen implements Widget {
   /**
    * Last key code received; getStatus acts on it once and then zeroes it, so each press is
    * handled at most once.
    */
   private int keyCode;
   /**
    * Highlighted cell in row-major order, cell = row * columns + col.
    */
   private int cursor;
   private int level;
   private boolean exitRequested;
   private int moves;
   private int timeLeft;
   private int bonus;
   private int difficulty;
   private int revealRange;
   private int columns;
   private int rows;
   private int tileCount;
   /**
    * Tile type per cell, in the same row-major order as cursor.
    */
   private short[] tiles;
   /**
    * Counts picks within the current pair; when it reaches 2 the pair is compared and the count
    * goes back to 0.
    */
   private int pickCount;
   private int previousPick;
   /**
    * A new pick shifts currentPick into previousPick; -1 means no pick.
    */
   private int currentPick;
   /**
    * Face-up tiles as tracked here: a tile state of -1 counts as closed and 1 as open.
    */
   private int openCount;
   /**
    * Tiles taken out of play, grown four at a time; reaching tileCount wins the round.
    */
   private int matchedCount;
   private int tileTypes;
   /**
    * Cells picked toward the current set of four, in pick order, with -1 in unused slots; the same
    * array object is handed to PuzzleBoard.setHighlight.
    */
   private int[] selected;
   private int selectedCount;
   /**
    * Calls left before a won round ends; -1 means no count is running.
    */
   private int endDelay;
   private boolean needsSave;
   private int state = 0;
   /**
    * Sets of four found in a row, capped at 6; a mismatch resets it to 0.
    */
   private int combo;
   /**
    * Wait, in getStatus calls, between flipping tiles around currentPick and starting the
    * animation around previousPick; -1 when no wait is running.
    */
   private int revealDelay;
   private Sprite arrowSprite;
   /**
    * Frames left in the arrow animation, counting down from 7; paint draws arrows only while it is
    * above 0.
    */
   private int animFrames;
   private int arrowX;
   private int arrowY;
   /**
    * Grows from 0 to animDistance, which is the width of revealRange cells, over the 7 frames.
    */
   private int animOffset;
   private int animDistance;
   /**
    * Starting edges of the four arrows around the animated cell.
    */
   private int arrowTop;
   private int arrowBottom;
   private int arrowRight;
   private int arrowLeft;
   /**
    * Grid bounds; an arrow is drawn only while it stays inside them.
    */
   private int gridTop;
   private int gridBottom;
   private int gridRight;
   private int gridLeft;

   public final void setKey(int key) {
      this.keyCode = key;
   }

   public final void clearKey(int key) {
      this.keyCode = 0;
   }

   /**
    * Re-lays out the board and, while an arrow animation is running, recomputes its anchors and
    * grid bounds from the new geometry so the arrows stay on the picked cell; width and height are
    * not used directly.
    */
   public final void setRange(int width, int height, int unused) {
      PuzzleBoard.layout(true);
      // State 6 animates around currentPick and state 7 around previousPick; animOffset is left as
      // is, so the animation carries on where it was.
      if(this.state == 6) {
         int col = this.currentPick % this.columns;
         int row = this.currentPick / this.columns;
         int stepX = PuzzleBoard.gapX + PuzzleBoard.tileWidth;
         int stepY = PuzzleBoard.gapY + PuzzleBoard.tileHeight;
         // With 4 columns, cell 6 is column 2, row 1, so its left edge is boardX + 2 * (gapX +
         // tileWidth).
         int cellX = PuzzleBoard.boardX + col * stepX;
         int cellY = PuzzleBoard.boardY + row * stepY;
         // The up arrow starts just above the cell and the left arrow just left of it, sized by
         // frame 0's height and frame 3's width; the down and right arrows start at the cell's far
         // edges.
         this.arrowTop = cellY - this.arrowSprite.getFrameHeight(0);
         this.arrowBottom = cellY + PuzzleBoard.tileHeight;
         this.arrowRight = cellX + PuzzleBoard.tileWidth;
         this.arrowLeft = cellX - this.arrowSprite.getFrameWidth(3);
         this.arrowX = cellX + (PuzzleBoard.tileWidth - this.arrowSprite.getFrameWidth(0)) / 2;
         this.arrowY = cellY + (PuzzleBoard.tileHeight - this.arrowSprite.getFrameHeight(3)) / 2;
         this.animDistance = stepX * this.revealRange;
         this.gridTop = PuzzleBoard.boardY;
         // Grid edges leave out the trailing gap: with 3 rows, tileHeight 18 and gapY 2, the
         // bottom is boardY + 58.
         this.gridBottom = PuzzleBoard.boardY + stepY * this.rows - PuzzleBoard.gapY;
         this.gridRight = PuzzleBoard.boardX + stepX * this.columns - PuzzleBoard.gapX;
         this.gridLeft = PuzzleBoard.boardX;
      }

      if(this.state == 7) {
         int col = this.previousPick % this.columns;
         int row = this.previousPick / this.columns;
         int stepX = PuzzleBoard.gapX + PuzzleBoard.tileWidth;
         int stepY = PuzzleBoard.gapY + PuzzleBoard.tileHeight;
         int cellX = PuzzleBoard.boardX + col * stepX;
         int cellY = PuzzleBoard.boardY + row * stepY;
         this.arrowTop = cellY - this.arrowSprite.getFrameHeight(0);
         this.arrowBottom = cellY + PuzzleBoard.tileHeight;
         this.arrowRight = cellX + PuzzleBoard.tileWidth;
         this.arrowLeft = cellX - this.arrowSprite.getFrameWidth(3);
         this.arrowX = cellX + (PuzzleBoard.tileWidth - this.arrowSprite.getFrameWidth(0)) / 2;
         this.arrowY = cellY + (PuzzleBoard.tileHeight - this.arrowSprite.getFrameHeight(3)) / 2;
         this.animDistance = stepX * this.revealRange;
         this.gridTop = PuzzleBoard.boardY;
         this.gridBottom = PuzzleBoard.boardY + stepY * this.rows - PuzzleBoard.gapY;
         this.gridRight = PuzzleBoard.boardX + stepX * this.columns - PuzzleBoard.gapX;
         this.gridLeft = PuzzleBoard.boardX;
      }

   }

   /**
    * Value 1 asks to leave the round, so the next getStatus returns 18; other values are ignored.
    */
   public final void notifyPause(int value) {
      if(value == 1) {
         this.exitRequested = true;
         PuzzleBoard.markPauseStart();
      }

   }

   /**
    * Mode 1 only reloads the board after a pause and keeps the current state. Any other mode
    * resets the round: mode 0 deals new tiles and mode 3 restores the GameData snapshot. Every
    * mode recreates the arrow sprite, clears pending input and restarts playback.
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
         // Levels 10 to 12 map to difficulty 0, 13 to 16 to 1, and 17 to 19 to 2; any other level
         // keeps the previous difficulty, which is 0 on a fresh instance.
         if(10 <= ScreenManager.selectedLevel && ScreenManager.selectedLevel < 13) {
            this.difficulty = 0;
         } else if(13 <= ScreenManager.selectedLevel && ScreenManager.selectedLevel < 17) {
            this.difficulty = 1;
         } else if(17 <= ScreenManager.selectedLevel && ScreenManager.selectedLevel < 20) {
            this.difficulty = 2;
         }

         // Each tileLayouts row supplies columns, rows, time limit and reveal range here; entries
         // 3 to 6 weight the final score in getStatus.
         PuzzleBoard.setTimeLimit(PuzzleBoard.tileLayouts[this.difficulty][2]);
         this.columns = PuzzleBoard.tileLayouts[this.difficulty][0];
         this.rows = PuzzleBoard.tileLayouts[this.difficulty][1];
         this.revealRange = PuzzleBoard.tileLayouts[this.difficulty][8];
         this.level = ScreenManager.selectedLevel;
         this.keyCode = 0;
         this.endDelay = -1;
         this.animFrames = 0;
         this.previousPick = -1;
         this.currentPick = -1;
         this.revealDelay = -1;
         this.bonus = 0;
         this.moves = 0;
         this.selectedCount = 0;
         this.matchedCount = 0;
         this.pickCount = 0;
         this.cursor = 0;
         this.openCount = 0;
         this.tileCount = this.columns * this.rows;
         this.tiles = new short[this.tileCount];
         this.tileTypes = 16;
         this.selected = new int[4];
         short tileType = -1;
         // Counts how often each type was dealt, so random draws use each type at most once.
         byte[] typeUses = new byte[this.tileTypes];

         if(mode == 0) {
            // every chosen tile type fills four consecutive slots before shuffling
            for(short group = 0; group < this.tileCount / 4; ++group) {
               // When there are as many types as cells, types are dealt in order 0, 1, 2 and so
               // on. Otherwise a type is drawn again until an unused one comes up, which needs
               // tileCount / 4 to be no more than tileTypes.
               if(this.tileTypes == this.tileCount) {
                  ++tileType;
               } else {
                  do {
                     tileType = (short)Utils.randomInt(0, this.tileTypes - 1);
                  } while(typeUses[tileType] > 0);
               }

               // group << 2 is group * 4, so group 3 fills cells 12 to 15.
               this.tiles[group << 2] = tileType;
               this.tiles[(group << 2) + 1] = tileType;
               this.tiles[(group << 2) + 2] = tileType;
               this.tiles[(group << 2) + 3] = tileType;
               ++typeUses[tileType];
            }

            // Shuffling happens only after all groups are laid out, so each type still occurs
            // exactly four times.
            Utils.shuffle(this.tiles, 40);
            PuzzleBoard.startTileBoard(this.columns, this.rows, this.tiles, this.level);
            // With the wide overlap, four tiles are counted as matched up front and tiles are
            // swapped within the array. Copies of the last cell's type go to both ends of row rows
            // - 2, and copies of the next-to-last cell's type go to the cells just inside them.
            if(PuzzleBoard.softkeyOverlapWide) {
               this.matchedCount += 4;
               int[] positions = new int[4];
               short found = 0;
               short foundSecond = 2;

               for(int index = 0; index < this.tileCount; ++index) {
                  // Skips the last cell itself and the first cell of the last row, so only copies
                  // elsewhere are collected.
                  if(this.tiles[index] == this.tiles[this.columns * this.rows - 1] && index != this.columns * this.rows - 1 && index != this.columns * (this.rows - 1)) {
                     positions[found] = index;
                     ++found;
                  }
               }

               // On a 4 by 4 board the targets are cells 11 and 8 here, then 10 and 9 for the
               // second type.
               short swap = this.tiles[positions[0]];
               this.tiles[positions[0]] = this.tiles[this.columns * (this.rows - 1) - 1];
               this.tiles[this.columns * (this.rows - 1) - 1] = swap;
               swap = this.tiles[positions[1]];
               this.tiles[positions[1]] = this.tiles[this.columns * (this.rows - 2)];
               this.tiles[this.columns * (this.rows - 2)] = swap;

               for(int index = 0; index < this.tileCount; ++index) {
                  // Here the excluded cells are the next-to-last cell and the second cell of the
                  // last row, cells 14 and 13 on a 4 by 4 board.
                  if(this.tiles[index] == this.tiles[this.columns * this.rows - 2] && index != this.columns * this.rows - 2 && index != this.columns * (this.rows - 1) + 1) {
                     positions[foundSecond] = index;
                     ++foundSecond;
                  }
               }

               swap = this.tiles[positions[2]];
               this.tiles[positions[2]] = this.tiles[this.columns * (this.rows - 1) - 2];
               this.tiles[this.columns * (this.rows - 1) - 2] = swap;
               swap = this.tiles[positions[3]];
               this.tiles[positions[3]] = this.tiles[this.columns * (this.rows - 2) + 1];
               this.tiles[this.columns * (this.rows - 2) + 1] = swap;
            } else if(PuzzleBoard.softkeyOverlap) {
               this.matchedCount += 4;
               int[] positions = new int[2];
               short found = 0;

               for(int index = 0; index < this.tileCount; ++index) {
                  if(this.tiles[index] == this.tiles[this.columns * this.rows - 1] && index != this.columns * this.rows - 1 && index != this.columns * (this.rows - 1)) {
                     positions[found] = index;
                     ++found;
                  }
               }

               short swap = this.tiles[positions[0]];
               this.tiles[positions[0]] = this.tiles[0];
               this.tiles[0] = swap;
               swap = this.tiles[positions[1]];
               this.tiles[positions[1]] = this.tiles[this.columns - 1];
               this.tiles[this.columns - 1] = swap;
               PuzzleBoard.markTile(0);
               PuzzleBoard.markTile(this.columns - 1);
            }

            // A fresh deal starts with an empty selection.
            for(int index = 0; index < 4; ++index) {
               this.selected[index] = -1;
            }
         } else if(mode == 3) {
            // Restoring uses the GameData arrays themselves, not copies, for tiles, selected and
            // the board's tile types and states.
            this.tiles = GameData.gameBTileTypes;
            this.level = GameData.gameBLevel;
            PuzzleBoard.startTileBoard(this.columns, this.rows, this.tiles, this.level);
            this.moves = GameData.gameBMoves;
            this.timeLeft = GameData.gameBTimeLeft;
            this.bonus = GameData.gameBBonus;
            this.pickCount = GameData.gameBPickCount;
            this.previousPick = GameData.gameBPreviousPick;
            this.currentPick = GameData.gameBCurrentPick;
            this.openCount = GameData.gameBOpenCount;
            this.matchedCount = GameData.gameBMatchedCount;
            this.tileTypes = GameData.gameBTypeCount;
            this.selectedCount = GameData.gameBSelectedCount;
            this.combo = GameData.gameBCombo;
            this.selected = GameData.gameBSelected;
            this.tileCount = GameData.gameBTileCount;
            PuzzleBoard.tileTypes = GameData.gameBTileTypes;
            PuzzleBoard.tileStates = GameData.gameBTileStates;
            // setTimeLimit already granted the full limit, so only the difference is added: a 120
            // second limit with 45 saved gives addTime(-75).
            PuzzleBoard.addTime(this.timeLeft - PuzzleBoard.tileLayouts[this.difficulty][2]);
         }

         PuzzleBoard.setHighlight(Utils.createImage(66, 46), this.selected);
         Utils.setSoftKeys(1, 0);
         // Forces a GameData snapshot on the first idle frame.
         this.needsSave = true;
         this.state = 1;
      }

      this.arrowSprite = new Sprite(11, 11, 1, 4);
      this.exitRequested = false;
      this.keyCode = 0;
      Utils.setSwipeEnabled(false);
      EffectManager.stop();
      EffectManager.play(1, -1);
   }

   /**
    * After an exit request the round is saved for resuming unless it already ended in state 9 or
    * 10, and the board images are disposed. Without one, the highlight, sprite and board are
    * dropped instead.
    */
   public final void release() {
      if(this.exitRequested) {
         if(this.state != 9 && this.state != 10) {
            // Flags the second saved-game entry of the current slot, then writes slot index + 1
            // before the common save 0.
            GameData.hasSavedGame[GameData.currentSlot][1] = true;
            Utils.saveGame(GameData.currentSlot + 1);
         }

         Utils.saveGame(0);
         PuzzleBoard.disposeImages();
      } else {
         PuzzleBoard.setHighlight(null, null);
         this.arrowSprite = null;
         PuzzleBoard.releaseBoard();
      }

      this.exitRequested = false;
   }

   /**
    * Toggles a tile near a pick and keeps openCount in step: a tile at 1 leaves the count and one
    * at -1 joins it. The two current picks themselves are skipped.
    */
   private void flipTile(int index) {
      if(this.currentPick != index && this.previousPick != index) {
         if(PuzzleBoard.tileStates[index] == 1) {
            --this.openCount;
         } else if(PuzzleBoard.tileStates[index] == -1) {
            ++this.openCount;
         }

         PuzzleBoard.flipCard(index);
      }

   }

   /**
    * Per-frame step. It returns 18 for an exit request, 0 while the round goes on, and 23 once it
    * has finished, after building the result text and recording the score. Each state block acts
    * only when the board is not busy, so one animation completes before the next state moves on.
    */
   public final int getStatus() {
      // The first call in state 9 starts a count of 28. The round ends on the call that takes it
      // from 0 to -1, the 29th, if the board is idle then; otherwise the following call restarts
      // the count.
      if(this.state == 9) {
         if(this.endDelay == -1) {
            this.endDelay = 28;
         }

         if(this.endDelay >= 0) {
            --this.endDelay;
         }
      }

      // Play continues unless the round is over (state 9 or 10), the board is idle and no end
      // count is pending; a timeout ends on the next idle call.
      if(this.state != 9 && this.state != 10 || PuzzleBoard.isBusy() || this.endDelay != -1) {
         // -6 requests the exit the same way notifyPause(1) does.
         if(this.keyCode == -6) {
            this.exitRequested = true;
            PuzzleBoard.markPauseStart();
         }

         if(this.exitRequested) {
            return 18;
         }

         PuzzleBoard.updateTimer(this.keyCode);
         if(this.state == 9) {
            Utils.setSoftKeys(2, -1);
         }

         // Blocks are checked in the order 1, 7, 6, 8, 4, 5, 3, 2, so a state set by an earlier
         // block can run later in the same call: a pick made here is registered by the state 2
         // block at once if the board is idle.
         if(this.state == 1 && !PuzzleBoard.isBusy()) {
            // Arrays are copied into new GameData arrays so further play can't change the
            // snapshot. needsSave is set by setMode and by each accepted pick, so one snapshot is
            // taken per resolved move.
            if(this.needsSave) {
               GameData.gameBLevel = this.level;
               GameData.gameBMoves = this.moves;
               GameData.gameBTimeLeft = PuzzleBoard.remainingSeconds();
               GameData.gameBBonus = this.bonus;
               GameData.gameBPickCount = this.pickCount;
               GameData.gameBPreviousPick = this.previousPick;
               GameData.gameBCurrentPick = this.currentPick;
               GameData.gameBOpenCount = this.openCount;
               GameData.gameBMatchedCount = this.matchedCount;
               GameData.gameBTypeCount = this.tileTypes;
               GameData.gameBSelectedCount = this.selectedCount;
               GameData.gameBCombo = this.combo;
               GameData.gameBTileCount = this.tileCount;
               GameData.gameBSelected = new int[4];
               GameData.gameBTileTypes = new short[this.tileCount];
               GameData.gameBTileStates = new short[this.tileCount];
               System.arraycopy(this.selected, 0, GameData.gameBSelected, 0, 4);
               System.arraycopy(PuzzleBoard.tileTypes, 0, GameData.gameBTileTypes, 0, this.tileCount);
               System.arraycopy(PuzzleBoard.tileStates, 0, GameData.gameBTileStates, 0, this.tileCount);
            }

            this.needsSave = false;
            // The cursor moves one row or column and stops at edges: with 4 columns, cell 7 can't
            // move right since (7 + 1) % 4 is 0, and cell 8 can't move left since (8 + 4) % 4 is
            // 0.
            if(this.keyCode == -2 && this.cursor / this.columns + 1 < this.rows) {
               this.cursor += this.columns;
            }

            if(this.keyCode == -1 && this.cursor / this.columns > 0) {
               this.cursor -= this.columns;
            }

            if(this.keyCode == -4 && (this.cursor + 1) % this.columns != 0) {
               ++this.cursor;
            }

            if(this.keyCode == -3 && (this.cursor + this.columns) % this.columns != 0) {
               --this.cursor;
            }

            // -5, 53 (the key code for digit 5) and -7 all pick the cursor cell.
            if(this.keyCode == -5 || this.keyCode == 53 || this.keyCode == -7) {
               boolean alreadySelected = false;

               for(int index = 0; index < 4; ++index) {
                  if(this.cursor == this.selected[index]) {
                     alreadySelected = true;
                  }
               }

               // A cell already in the selection or with tile state 0 can't be picked.
               if(!alreadySelected && PuzzleBoard.tileStates[this.cursor] != 0) {
                  ++this.moves;
                  this.previousPick = this.currentPick;
                  this.currentPick = this.cursor;
                  this.state = 2;
                  this.needsSave = true;
               }
            }
         }

         // A seven-frame arrow animation from previousPick; then the tiles within revealRange in
         // its row and column are toggled and input resumes.
         if(this.state == 7 && !PuzzleBoard.isBusy()) {
            if(this.animFrames == 0) {
               this.animFrames = 7;
               int col = this.previousPick % this.columns;
               int row = this.previousPick / this.columns;
               int stepX = PuzzleBoard.gapX + PuzzleBoard.tileWidth;
               int stepY = PuzzleBoard.gapY + PuzzleBoard.tileHeight;
               int cellX = PuzzleBoard.boardX + col * stepX;
               int cellY = PuzzleBoard.boardY + row * stepY;
               this.arrowTop = cellY - this.arrowSprite.getFrameHeight(0);
               this.arrowBottom = cellY + PuzzleBoard.tileHeight;
               this.arrowRight = cellX + PuzzleBoard.tileWidth;
               this.arrowLeft = cellX - this.arrowSprite.getFrameWidth(3);
               this.arrowX = cellX + (PuzzleBoard.tileWidth - this.arrowSprite.getFrameWidth(0)) / 2;
               this.arrowY = cellY + (PuzzleBoard.tileHeight - this.arrowSprite.getFrameHeight(3)) / 2;
               this.animDistance = stepX * this.revealRange;
               this.animOffset = 0;
               this.gridTop = PuzzleBoard.boardY;
               this.gridBottom = PuzzleBoard.boardY + stepY * this.rows - PuzzleBoard.gapY;
               this.gridRight = PuzzleBoard.boardX + stepX * this.columns - PuzzleBoard.gapX;
               this.gridLeft = PuzzleBoard.boardX;
            }

            if(this.animFrames > 0) {
               --this.animFrames;
               // With animDistance 40 the offsets run 5, 11, 17, 22, 28, 34 and 40, thanks to
               // integer division.
               this.animOffset = (7 - this.animFrames) * this.animDistance / 7;
            }

            if(this.animFrames == 0) {
               // flip the tiles in the same row and column around the pick
               for(int distance = 1; distance <= this.revealRange; ++distance) {
                  int col = this.previousPick % this.columns;
                  int row = this.previousPick / this.columns;
                  // Bounds are checked by column and row, so a pick in column 0 flips nothing to
                  // its left instead of wrapping to the previous row.
                  if(col - distance >= 0) {
                     this.flipTile(this.previousPick - distance);
                  }

                  if(col + distance < this.columns) {
                     this.flipTile(this.previousPick + distance);
                  }

                  if(row - distance >= 0) {
                     this.flipTile(this.previousPick - distance * this.columns);
                  }

                  if(row + distance < this.rows) {
                     this.flipTile(this.previousPick + distance * this.columns);
                  }
               }

               this.state = 1;
            }
         }

         // Follows the first pair of a set: animate from currentPick, toggle the tiles around it,
         // wait, then hand over to state 7 for previousPick.
         if(this.state == 6 && !PuzzleBoard.isBusy()) {
            // revealDelay of -1 separates a fresh start from the wait after flipping, so the
            // animation isn't restarted during the wait.
            if(this.animFrames == 0 && this.revealDelay == -1) {
               this.animFrames = 7;
               int col = this.currentPick % this.columns;
               int row = this.currentPick / this.columns;
               int stepX = PuzzleBoard.gapX + PuzzleBoard.tileWidth;
               int stepY = PuzzleBoard.gapY + PuzzleBoard.tileHeight;
               int cellX = PuzzleBoard.boardX + col * stepX;
               int cellY = PuzzleBoard.boardY + row * stepY;
               this.arrowTop = cellY - this.arrowSprite.getFrameHeight(0);
               this.arrowBottom = cellY + PuzzleBoard.tileHeight;
               this.arrowRight = cellX + PuzzleBoard.tileWidth;
               this.arrowLeft = cellX - this.arrowSprite.getFrameWidth(3);
               this.arrowX = cellX + (PuzzleBoard.tileWidth - this.arrowSprite.getFrameWidth(0)) / 2;
               this.arrowY = cellY + (PuzzleBoard.tileHeight - this.arrowSprite.getFrameHeight(3)) / 2;
               this.animOffset = 0;
               this.animDistance = stepX * this.revealRange;
               this.gridTop = PuzzleBoard.boardY;
               this.gridBottom = PuzzleBoard.boardY + stepY * this.rows - PuzzleBoard.gapY;
               this.gridRight = PuzzleBoard.boardX + stepX * this.columns - PuzzleBoard.gapX;
               this.gridLeft = PuzzleBoard.boardX;
            }

            if(this.animFrames > 0) {
               --this.animFrames;
               this.animOffset = (7 - this.animFrames) * this.animDistance / 7;
            }

            if(this.animFrames == 0) {
               if(this.revealDelay == -1) {
                  for(int distance = 1; distance <= this.revealRange; ++distance) {
                     int col = this.currentPick % this.columns;
                     int row = this.currentPick / this.columns;
                     if(col - distance >= 0) {
                        this.flipTile(this.currentPick - distance);
                     }

                     if(col + distance < this.columns) {
                        this.flipTile(this.currentPick + distance);
                     }

                     if(row - distance >= 0) {
                        this.flipTile(this.currentPick - distance * this.columns);
                     }

                     if(row + distance < this.rows) {
                        this.flipTile(this.currentPick + distance * this.columns);
                     }
                  }

                  // Set to 7 and decremented in the same call, so 6 more calls pass before state 7
                  // begins.
                  this.revealDelay = 7;
               }

               if(this.revealDelay >= 0) {
                  --this.revealDelay;
               }

               if(this.revealDelay == 0) {
                  this.revealDelay = -1;
                  this.state = 7;
               }
            }
         }

         if(this.state == 8 && !PuzzleBoard.isBusy()) {
            // combo was already raised in state 4: the first set after a reset gives combo 1,
            // bonus +0, popup 2 and 10 seconds; a third set in a row gives bonus +2, popup 4 and
            // 30 seconds.
            this.bonus += this.combo - 1;
            if(this.combo == 1) {
               PuzzleBoard.showPopup(2);
            } else if(this.combo == 2) {
               PuzzleBoard.showPopup(3);
            } else if(this.combo == 3) {
               PuzzleBoard.showPopup(4);
            } else if(this.combo == 4) {
               PuzzleBoard.showPopup(5);
            } else if(this.combo == 5) {
               PuzzleBoard.showPopup(6);
            } else if(this.combo == 6) {
               PuzzleBoard.showPopup(7);
            }

            PuzzleBoard.addTime(10 * this.combo);
            this.state = 1;
         }

         if(this.state == 4 && !PuzzleBoard.isBusy()) {
            // all four tiles of a kind found
            this.matchedCount += 4;
            this.selectedCount = 0;

            for(int index = 0; index < 4; ++index) {
               PuzzleBoard.markTile(this.selected[index]);
               this.selected[index] = -1;
            }

            // A win stores the remaining time for the score; otherwise the combo grows up to 6 and
            // state 8 rewards it.
            if(this.matchedCount == this.tileCount) {
               this.timeLeft = PuzzleBoard.remainingSeconds();
               this.state = 9;
            } else {
               if(this.combo < 6) {
                  ++this.combo;
               }

               this.state = 8;
            }
         }

         // Mismatch: both picks turn back and the selection and combo are cleared, while
         // previousPick is kept.
         if(this.state == 5 && !PuzzleBoard.isBusy()) {
            PuzzleBoard.flipCard(this.currentPick);
            PuzzleBoard.flipCard(this.previousPick);
            this.openCount -= 2;
            this.selectedCount = 0;

            for(int index = 0; index < 4; ++index) {
               this.selected[index] = -1;
            }

            this.combo = 0;
            this.currentPick = -1;
            this.state = 1;
         }

         // A matching pair either completes a set, shown by a filled fourth slot, and pops with 4,
         // or is the first pair of a set, pops with 2 and starts the reveal animations.
         if(this.state == 3 && !PuzzleBoard.isBusy()) {
            if(this.selected[3] != -1) {
               PuzzleBoard.startPop(this.tiles[this.currentPick], (byte)4);
               this.state = 4;
            } else {
               PuzzleBoard.startPop(this.tiles[this.currentPick], (byte)2);
               this.state = 6;
            }
         }

         // Registers the pick and turns it over if it was closed; every second pick is compared
         // with the one before it.
         if(this.state == 2 && !PuzzleBoard.isBusy()) {
            this.selected[this.selectedCount] = this.currentPick;
            ++this.selectedCount;
            ++this.pickCount;
            if(PuzzleBoard.tileStates[this.currentPick] == -1) {
               PuzzleBoard.flipCard(this.currentPick);
               ++this.openCount;
            }

            if(this.pickCount == 2) {
               this.pickCount = 0;
               if(this.tiles[this.currentPick] == this.tiles[this.previousPick]) {
                  this.state = 3;
               } else {
                  this.state = 5;
               }
            } else {
               // a third pick that doesn't fit the first pair starts a new selection
               if(this.selectedCount == 3 && this.tiles[this.selected[0]] != this.tiles[this.selected[2]]) {
                  for(int index = 0; index < 4; ++index) {
                     this.selected[index] = -1;
                  }

                  // The current pick starts a new set, so with pickCount at 1 the next pick is
                  // compared with it.
                  this.selectedCount = 1;
                  this.pickCount = 1;
                  this.selected[0] = this.currentPick;
                  this.combo = 0;
               }

               this.state = 1;
            }
         }

         // A won board shows no cursor; otherwise the cursor is passed on only when
         // PuzzleBoard.moveStep is -1.
         if(this.state == 9) {
            PuzzleBoard.selectCell(-1);
         } else if(PuzzleBoard.moveStep == -1) {
            PuzzleBoard.selectCell(this.cursor);
         }

         // Running out of time ends the round even in the middle of an animation; the state 10
         // exit then waits until the board is idle.
         if(PuzzleBoard.remainingSeconds() <= 0 && this.state != 9) {
            this.state = 10;
            this.timeLeft = 0;
         }

         this.keyCode = 0;
         return 0;
      }

      // Reached once when the round ends; sawIntro records whether it ended in a win.
      MemoGameScreen.sawIntro = this.state == 9;
      this.timeLeft = this.timeLeft < 0?0:this.timeLeft;
      // Moves under the layout's entry 4 earn a bonus: 40 with 32 moves gives 8. The total is
      // timeLeft * entry 3 + 8 * entry 5 + bonus * entry 6, and the score is 0 when no time
      // remains.
      int moveBonus = PuzzleBoard.tileLayouts[this.difficulty][4] - this.moves > 0?PuzzleBoard.tileLayouts[this.difficulty][4] - this.moves:0;
      int total = this.timeLeft * PuzzleBoard.tileLayouts[this.difficulty][3] + moveBonus * PuzzleBoard.tileLayouts[this.difficulty][5] + this.bonus * PuzzleBoard.tileLayouts[this.difficulty][6];
      int score = this.timeLeft <= 0?0:total;
      String text = new StringBuffer().append(PuzzleBoard.textRenderer.stringOf(27)).append(" ").append(score).append("\n\n").append(PuzzleBoard.textRenderer.stringOf(75))
            .append(" ").append(this.timeLeft).append("\n").append(PuzzleBoard.textRenderer.stringOf(76)).append(" ").append(this.moves).append("\n")
            .append(PuzzleBoard.textRenderer.stringOf(77)).append(" ").append(this.bonus).append("\n").toString();
      MemoGameScreen.sharedText = PuzzleBoard.textRenderer.encode(text);
      // The saved round is discarded since it has ended, and recordScore's result is passed on
      // through MemoGameScreen.gameOver.
      GameData.hasSavedGame[GameData.currentSlot][1] = false;
      MemoGameScreen.gameOver = GameData.recordScore(ScreenManager.selectedLevel, score);
      return 23;
   }

   public final void enter() {
   }

   public final void leave() {
   }

   /**
    * Draws background, frame, board, timer bar, HUD and title in that order, then puts the arrows
    * on top while they animate.
    */
   public final void paint(Graphics g) {
      Utils.setClip(g, 0, 0, PuzzleBoard.screenWidth, PuzzleBoard.screenHeight);
      PuzzleBoard.drawBackground(g);
      PuzzleBoard.getBoardFrame().paint(g);
      PuzzleBoard.drawBoard(g);
      PuzzleBoard.drawTimerBar(g);
      PuzzleBoard.drawHud(g, true);
      PuzzleBoard.drawTitle(g, 43);
      if(this.animFrames > 0) {
         Utils.setClip(g, 0, 0, PuzzleBoard.screenWidth, PuzzleBoard.screenHeight);
         // Each arrow is drawn only while it lies inside the grid, so arrows vanish as they pass
         // its edges; frame 0 is used going up, 1 down, 3 right and 2 left.
         if(this.gridTop < this.arrowTop - this.animOffset) {
            this.arrowSprite.draw(g, 0, this.arrowX, this.arrowTop - this.animOffset);
         }

         if(this.gridBottom > this.arrowBottom + this.animOffset) {
            this.arrowSprite.draw(g, 1, this.arrowX, this.arrowBottom + this.animOffset);
         }

         if(this.gridRight > this.arrowRight + this.animOffset) {
            this.arrowSprite.draw(g, 3, this.arrowRight + this.animOffset, this.arrowY);
         }

         if(this.gridLeft < this.arrowLeft - this.animOffset) {
            this.arrowSprite.draw(g, 2, this.arrowLeft - this.animOffset, this.arrowY);
         }
      }

   }

   /**
    * Acts only in the idle state. Tapping the cursor's cell counts as the select key on the next
    * getStatus, tapping another cell moves the cursor there, and a tap outside the grid (cellAt
    * gives -1) changes nothing.
    */
   public final void pointerPressed(int x, int y) {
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
