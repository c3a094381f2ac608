/*
 * Runs a timed picture puzzle in which board position i is solved when tiles[i] holds i, and the
 * player picks two positions at a time to swap their pieces. startGame either builds a solved
 * board and enters an opening phase that shows, shuffles and hides the picture, or restores a
 * saved game. update is then called once per frame and drives an integer state machine whose steps
 * each wait for Board to stop animating. paint draws the board, the sliding swap and the bonus
 * overlay from the same fields. When the puzzle is solved or the clock runs out, update builds the
 * results, and endGame either writes a save slot or releases the board.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas implements GameScreen
{ 


/**
 * Piece index held at each board position, row-major (position = row * columns + column). In mode
 * 3 it is the same array as SaveData.savedTiles and Board.tileOrder.
 */
private short[] tiles;


/**
 * Delay after a win, -1 when idle; update sets it to 28 and runs it down to -1 before building the
 * results.
 */
private int timer;

/**
 * Picks made in the current pair: 1 after the first pick, and reaching 2 starts the swap and
 * resets it to 0.
 */
private int pairStep;
/**
 * Each new pick moves selectedB into selectedA and becomes selectedB, so these hold the two
 * positions of the latest pair.
 */
private int selectedA;
private int selectedB;
/**
 * Position picked before lastCursor; it is only stored and saved with the game.
 */
private int previousCursor;
private int lastCursor;
/**
 * Positions locked in place; the puzzle is won when this equals tileCount.
 */
private int matchedCount;
private int tileCount;

/**
 * Frames left of the perfect-swap flash, -1 when idle; paint derives the overlay frame from it.
 */
private int flashTimer;
/**
 * 10 opening, 1 waiting for input, 5/2 handling a pick, 3 swapping, 6/4 checking the swap, 7/9/8
 * bonuses, 11 won, 12 out of time.
 */
private int state;


/**
 * Up to two positions left out of place by the last swap, shown with a red highlight; -1 marks an
 * empty slot.
 */
private int[] highlightsA;
/**
 * Single entry holding the first pick of a pair, shown with a green highlight.
 */
private int[] highlightsB;

private int rows;
private int columns;








/**
 * Counts every accepted pick; the results compare it with the level's move par.
 */
private static int moves;
/**
 * Saved remaining time after a restore, remaining time at a win, 0 after a time-out.
 */
private int score;
private static int streakBonuses;
private static int perfectBonuses;

/**
 * Row of Board.levels: [0] columns, [1] rows, [2] starting time, [3] time multiplier, [4] move
 * par, [5] points per move under par, [6] per streak bonus, [7] per perfect bonus.
 */
private int levelIndex;
private int level;
/**
 * Opening countdown from 182 down to 0, -1 when the opening is not running.
 */
private int phaseTimer;



/**
 * Last key code received; update consumes it and clears it at the end of each frame.
 */
private int pendingKey;
private boolean saveRequested;

private int cursor;











/**
 * Overlay for the perfect-swap flash; its frame-5 size is used to keep it on screen.
 */
private Sprite overlay;
private int spriteWidth;
private int spriteHeight;


/**
 * Consecutive swaps that placed at least one piece; reaching 3 earns a streak bonus.
 */
private int placeStreak;

/**
 * Swap animation countdown, -1 when no swap is running.
 */
private int swapTimer;

public GameCanvas(){
  state = 0;
}

    public final void setKey(int key)
    {
       pendingKey = key;
    }

    /**
     * Any release clears the pending key, whichever key is passed.
     */
    public final void clearKey(int key)
    {
       pendingKey = 0;
    }

    /**
     * The arguments are ignored; only Board is paused.
     */
    public final void setPaused(int x, int y, int width)
    {
       Board.setPaused(true);
    }

    /**
     * Choice 1 asks for save-and-quit, so update returns 18 on its next call.
     */
    public final void onSelect(int x)
    {
        if(x == 1)
        {      
           saveRequested = true;
           Board.onQuit();
        }
    }

    /**
     * Mode 1 only resumes Board and keeps every field. Any other mode resets the game; then mode 0
     * builds a new board and opens with state 10, and mode 3 restores the saved game straight into
     * input state 1. All modes recreate the overlay and clear the key and the save request.
     */
    public final void startGame(int mode)
    {

       if(mode == 1)
       {
           Board.resume();
       }
       else
       {
           Util.stopSound(0);
           state = 0;
           if(!Board.loaded)
           {
             Board.load();
           }
           Board.reset();
           Board.setActive(false);
           // Levels 20–21 use row 0 and levels 22–24 use row 1; any other level keeps the previous
           // levelIndex.
           if(Settings.level >= 20 && Settings.level < 22)
           {
              levelIndex = 0;
           }
           else if(Settings.level >= 22 && Settings.level < 25)
           {
              levelIndex = 1;
           }
                  
           Board.setTime(Board.levels[levelIndex][2]);
           columns = Board.levels[levelIndex][0];
           rows = Board.levels[levelIndex][1];
           level = Settings.level;
           pendingKey = 0;
           phaseTimer = -1;
           swapTimer = -1;
           flashTimer = -1;
           timer = -1;
           selectedA = -1;
           selectedB = -1;
           previousCursor = -1;
           lastCursor = -1;
           cursor=-1;
           streakBonuses = 0;
           perfectBonuses = 0;
           moves = 0;
           placeStreak = 0;
           matchedCount = 0;
           pairStep = 0;
           tileCount = columns * rows;
           tiles = new short[tileCount];
           highlightsA = new int[2];
           highlightsB = new int[1];
           // 9999 marks that the clock has not been started yet
           Board.startTime = 9999;
           
           for(int i = 0; i < 2; i++)
           {
              highlightsA[i]=-1;
           }
           
           if(mode == 0)
           { 
              // Start from the solved order; the opening phase shuffles it.
              for(short i = 0; i < tileCount; i++)
              {
                 tiles[i] = i;
              }
              Board.init(columns, rows, tiles, level);
              // Pre-counted positions mean fewer placements are needed to reach tileCount.
              if(Board.fixedTwo)
              {
                  matchedCount += 2;
              }
              if(Board.fixedSix)
              {
                  matchedCount += 6;
              }
              state = 10;
           }
           else if(mode == 3)
           {
              // continue a saved game
              tiles = SaveData.savedTiles; 
              level = SaveData.savedLevel;
              Board.init(columns, rows, tiles, level);

              level = SaveData.savedLevel;
              moves = SaveData.savedMoves;
              score = SaveData.savedTime;
              streakBonuses = SaveData.savedHints;
              perfectBonuses = SaveData.savedPenalties;
              pairStep = SaveData.savedPairStep;
              selectedA = SaveData.savedSelectedA;
              selectedB = SaveData.savedSelectedB; 
              previousCursor = SaveData.savedPreviousCursor;
              lastCursor = SaveData.savedLastCursor;
              matchedCount = SaveData.savedMatchedCount;
              highlightsA = SaveData.savedHighlightsA;
              highlightsB = SaveData.savedHighlightsB;
              tileCount = SaveData.savedTileCount;
              // Board takes the saved arrays themselves rather than copies.
              Board.tileOrder = SaveData.savedTiles;
              Board.tileStates = SaveData.savedTileStates;
              // The clock restarts now; adding the saved time minus the level's full time moves
              // the clock to the saved value, e.g. 120 - 300 = -180.
              Board.startTime = (int)(System.currentTimeMillis()/1000);
              Board.addTime(score - Board.levels[levelIndex][2]);
              state = 1;
              cursor = 0;
            
           }
           
           // Sends highlightsA to Board under the red colour, so any earlier red marks are
           // replaced by this list.
           Board.setHighlights(0xff0000, highlightsA);
           Util.playSound(1, 0);
       }
       
       // Created in every mode, resume included, because endGame drops it.
       overlay = new Sprite(60, 46, 3, 2);
       spriteWidth = overlay.getFrameWidth(5);
       spriteHeight = overlay.getFrameHeight(5);
       saveRequested = false;
       pendingKey = 0;
       Util.reset();
       SoftKeys.clear();
       SoftKeys.set(1, -1);
    }


    /**
     * With a save request, a game in progress (not opening, flashing, won or timed out) is written
     * to its slot as record slot + 1; record 0 is written on any save request. Without one, Board
     * is released and reset.
     */
    public final void endGame()
    {
     
       if(saveRequested)
       {
          if(state != 11  && state != 12 && state != 10 && state != 8)
          {
             SaveData.slotFlags[SaveData.slot][2] = true;
             SaveData.savedLevel = level;
             SaveData.savedMoves = moves;
             SaveData.savedTime = Board.getTime();
             SaveData.savedHints = streakBonuses;
             SaveData.savedPenalties = perfectBonuses;
             SaveData.savedPairStep = pairStep;
             SaveData.savedSelectedA = selectedA;
             SaveData.savedSelectedB = selectedB; 
             SaveData.savedPreviousCursor = previousCursor;
             SaveData.savedLastCursor = lastCursor;
             SaveData.savedMatchedCount = matchedCount;
             SaveData.savedTileCount = tileCount;
             
             // Fresh arrays filled by arraycopy keep the saved snapshot apart from the live board.
             SaveData.savedHighlightsA = new int[2];
             SaveData.savedHighlightsB = new int[1];
             SaveData.savedTiles = new short[tileCount];
             SaveData.savedTileStates = new short[tileCount];
                    
             System.arraycopy(Board.tileOrder, 0, SaveData.savedTiles, 0, tileCount);
             System.arraycopy(Board.tileStates, 0, SaveData.savedTileStates, 0, tileCount);
             System.arraycopy(highlightsA, 0, SaveData.savedHighlightsA, 0, 2);
             System.arraycopy(highlightsB, 0, SaveData.savedHighlightsB, 0, 1);

             
             Util.saveRecord(SaveData.slot + 1);
          }

          Util.saveRecord(0);
          Board.finish();
       }
       else
       {
          Board.release(null, null);
          Board.reset();
       }
       overlay = null;
       saveRequested = false;
    }





 


   /**
    * Key codes: -1 up, -2 down, -3 left, -4 right; -5, 53 and -7 pick. Moves stop at the edges,
    * e.g. with 4 columns, cursor 7 is in the last column because (7 + 1) % 4 == 0, so right is
    * ignored.
    */
   private void moveCursor()
   {
       if(pendingKey == -2 && (1 + cursor / columns < rows))
       {
           cursor += columns;
       }

       if(pendingKey == -1 && cursor / columns > 0)
       {
           cursor -= columns;
       }

       if(pendingKey == -4 && (1 + cursor) % columns != 0)
       {
           cursor++;
       }

       // (cursor + columns) % columns equals cursor % columns, so left stops at column 0.
       if(pendingKey == -3 && (cursor + columns) % columns != 0)
       {
           cursor--;
       }

       // Positions whose tileStates is 0 cannot be picked; an accepted pick counts as a move and
       // hands off to state 5.
       if((pendingKey == -5 || pendingKey == 53 || pendingKey == -7)
         && Board.tileStates[cursor] != 0)
       {
           moves++;
           previousCursor = lastCursor;
           lastCursor = cursor;
           state = 5;
       }
   }

   /**
    * Reached from state 9 after three placing swaps: one streak bonus plus 10 time. If the same
    * swap put both pieces home it goes to 7 again, and because placeStreak is now 0, awardBonus
    * then picks the perfect flash.
    */
   private void applyStreakBonus()
   {
       streakBonuses++;
       Board.addTime(10);
       
       if(tiles[selectedA] == selectedA && tiles[selectedB] == selectedB)
       {
           state = 7;
       }
       else
       {
           state = 1;
       }
   }

   /**
    * State 7 with a streak of 3 leads to the streak bonus (9). Otherwise state 7 came from a swap
    * that placed both pieces, which leads to the flash (8).
    */
   private void awardBonus()
   {
       if(placeStreak == 3)
       {
           placeStreak = 0;
           state = 9;
           Board.playEffect(2);
       }
       else
       {
           state = 8;
           Board.playEffect(8);
       }
   }

   /**
    * Locks and counts each swapped position whose piece is now home. A win takes priority, so the
    * final swap earns no bonus. Example: with placeStreak 2, a swap placing one piece makes it 3
    * and goes to 7, then 9. A swap placing nothing resets the streak.
    */
   private void checkPlacedTiles()
   {
       boolean placed = false;

       if(tiles[selectedB] == selectedB)
       {
           placed = true;
           Board.lockTile(selectedB);
           matchedCount++;
       }

       if(tiles[selectedA] == selectedA)
       {
           placed = true;
           Board.lockTile(selectedA);
           matchedCount++;
       }

       if(matchedCount == tileCount)
       {
          score = Board.getTime();
          state = 11;
       }
       else if(placed)
       {
          if(++placeStreak == 3)
          {
             state = 7;
          }
          else
          {
             if(tiles[selectedA] == selectedA && tiles[selectedB] == selectedB)
             {
               state = 7;
             }
             else
             {
               state = 1;
             }
          }
       }
       else
       {
           placeStreak = 0;
           state = 1;
       }
   }

   /**
    * Runs in state 6 after a swap: slot 0 marks selectedB and slot 1 marks selectedA while their
    * piece is still wrong; correct positions stay -1. Next is state 4.
    */
   private void highlightMisplacedTiles()
   {
       if(tiles[selectedB] != selectedB)
       {
           highlightsA[0] = selectedB;
       }

       if(tiles[selectedA] != selectedA)
       {
           highlightsA[1] = selectedA;
       }
       
       state = 4;
   }

   /**
    * The first call sets 5 and drops it to 4 at once, so calls see 4, 3, 2 and 1, and the fifth
    * call swaps the values and moves to state 6.
    */
   private void swapSelectedTiles()
   {
       if(swapTimer == -1)
       {
           swapTimer = 5;
       }

       if(swapTimer > 0)
       {
           swapTimer--;
       }

       if(swapTimer == 0)
       {
           swapTimer = -1;
           short tempTile = tiles[selectedB];
           tiles[selectedB] = tiles[selectedA];
           tiles[selectedA] = tempTile;
           state = 6;
       }
   }

   /**
    * Runs in state 2 for a newly picked position and calls flipTile on it. The second pick of a
    * pair starts the swap and pushes the emptied red list; the first pick is shown green and input
    * resumes.
    */
   private void highlightSelectedTileB()
   {
       selectedA = selectedB;
       selectedB = lastCursor;
       pairStep++;
       Board.flipTile(selectedB);

       if(pairStep == 2)
       {
           pairStep = 0;
           state = 3;
           Board.setHighlights(0xff0000, highlightsA);
       }
       else
       {
           highlightsB[0] = selectedB;
           state = 1;
           Board.setHighlights(0xff00, highlightsB);
       }
   }
       
   /**
    * Runs in state 5. Calls flipTile on the red-marked positions except the one just picked, then
    * empties highlightsA. A picked position with tileStates 1 is handled here: one that was not
    * red-marked cancels the pending pick, and one that was red-marked becomes a pick without
    * calling flipTile again. Any other position goes on to state 2.
    */
   private void updateSelectedTiles()
   {
       boolean hasLast = false;

       for(int i = 0; i < 2; i++)
       {
           if(lastCursor != highlightsA[i])
           {
               if(highlightsA[i] != -1)
               {
                   Board.flipTile(highlightsA[i]);
               }
           }
           else
           {
               hasLast = true;
           }

           highlightsA[i] = -1;
       }

       if(Board.tileStates[lastCursor] == 1)
       {
           if(!hasLast)
           {
               pairStep--;
               highlightsB[0] = -1;
               Board.setHighlights(0xff00, highlightsB);
               Board.flipTile(lastCursor);
           }
           else
           {
              selectedA = selectedB;
              selectedB = lastCursor;
              highlightsB[0] = selectedB;
              pairStep++;
              Board.setHighlights(0xff00, highlightsB);
           }

           state = 1;
       }
       else
       {
          state = 2;
       }

   }

   /**
    * Called once per frame; returns 0 for an ordinary frame, 18 once a save is requested, and 23
    * when the results are ready.
    */
   public final int update()
    {
       if(state == 11)
       {
          // The countdown runs 27, 26 … 0, -1, so results follow on the 29th frame of state 11;
          // state 12 never sets the timer, so a time-out reaches the results on the next call.
          if(timer == -1)
          {
              timer = 28;
          }

          if(timer >= 0)
          {
              timer--;
          }
       }

       // the results are shown once a finished game's delay has run out
       if(state != 11 && state != 12 || timer != -1)
       {
    // -6 asks for save-and-quit from any state.
    if(pendingKey == -6)
    {
       saveRequested = true;
       Board.onQuit();
    }

    if(saveRequested)
    {
       return 18;
    }
    
    // -7 ends the flash early. In the opening it skips ahead: from the preview to 111, from the
    // shuffle to 71 after 30 shuffles at once (the next decrement to 70 then spreads the pieces),
    // and otherwise straight to 0. The key is then cleared, so Board and moveCursor never see it.
    if(pendingKey == -7)
    {
       if(state == 8 && flashTimer != -1)
       {
          flashTimer = 0;
       }

       if(state == 10)
       {
          if(182 >= phaseTimer && phaseTimer > 112)
          {
              phaseTimer = 111;
          }
          else if(112 >= phaseTimer && phaseTimer > 70)
          {
              Util.shuffle(tiles, 30);
              phaseTimer = 71;
          }
          else if(phaseTimer <= 70)
          {
              phaseTimer = 0;
          }
          pendingKey = 0;
       }
    }

     Board.handleKey(pendingKey);


    if(state == 11)
    {
      Util.playSound(2, -1);
    }
       
    // States are tested in sequence within one call, so a step that sets a state tested later can
    // run in the same frame, e.g. 9 sets 7, which is tested next; 4 sets 7, which was already
    // tested, so that step waits a frame.
    if(state == 1 )
    {
        if(!Board.isAnimating())
        {
            moveCursor();
        }
    }

    // The first pass counts the bonus, adds 5 time, starts a 70-frame flash and sets every -1
    // position to 1. When the flash ends, every position at 1 goes to -1 and input resumes;
    // positions at 0 are never touched.
    if(state == 8)
    {
        if(!Board.isAnimating() && Board.flipTimer < 0)
        {
             if(flashTimer == -1)
             {
                 perfectBonuses++;
                 Board.addTime(5);
                 flashTimer = 70;
                 for(int i=0; i < tileCount; i++)
                 {
                     if(Board.tileStates[i] == -1)
                     {
                         Board.tileStates[i] = 1;
                     }
                 }
             }
             
             if(flashTimer > 0)
             {
               flashTimer--;
               Util.playSound(2, 1);
             }
             
             if(flashTimer == 0)
             {
                flashTimer = -1;
                for(int i=0; i < tileCount; i++)
                {
                    if(Board.tileStates[i] == 1)
                    {
                        Board.tileStates[i] = -1;
                    }
                }
                state = 1; 
             }

        }
    }

    if(state == 9)
    {
      if(!Board.isAnimating())
      {
          applyStreakBonus();
      }
    }

    if(state == 7 )
    {
       if(!Board.isAnimating())
       {
          awardBonus();
       }
    }

    
    if(state == 4)
    {
       if(!Board.isAnimating())
       {
          checkPlacedTiles();
       }
    }

    if(state == 6)
    {
       if(!Board.isAnimating())
       {
          highlightMisplacedTiles();
       }
    }
       
    if(state == 3)
    {
       if(!Board.isAnimating())
       {
          swapSelectedTiles();
       }
    }

    if(state == 2)
    {
       if(!Board.isAnimating())
       {
          highlightSelectedTileB();
       }
    }

    if(state == 5)
    {
       if(!Board.isAnimating())
       {
          updateSelectedTiles();
       }
    }
       
    if(state == 10)
    {
        // opening phase: show the picture, shuffle it, then turn the tiles over
        if(phaseTimer == -1)
        {
           // Every selectable position is set to 1 for the preview.
           for(int i = 0; i < tileCount; i++)
           {
               if(Board.tileStates[i] != 0)
               {
                   Board.tileStates[i] = 1;
               }
           }
           phaseTimer = 182;
        }

        // While phaseTimer is above 112, paint shows the full picture. From 111 to 71 each frame
        // makes one shuffle step, and at 70 the pieces are spread.
        if(phaseTimer > 0)
        {
           phaseTimer--;

           if(112 > phaseTimer && phaseTimer > 70)
           {
              Util.shuffle(tiles, 1);
           }

           if(phaseTimer == 70)
           {
               // move any tile still in its home position away from it
               for(int i = 0; i < (tileCount-1); i++)
               {
                   if(tiles[i] == i)
                   {
                       short tempTileB = tiles[i];
                       tiles[i] = tiles[i+1];
                       tiles[i+1] = tempTileB;
                   }
               }

               // The last position cannot swap forward, so it swaps with position 0; when tiles
               // holds each index once, no position keeps its own index afterwards.
               if(tiles[tileCount - 1] == tileCount - 1)
               {
                  short tempTileC = tiles[0];
                  tiles[0] = tiles[tileCount - 1];
                  tiles[tileCount - 1] = tempTileC;
               }
                   
           }
        }

        // Replacing 9999 with the current second starts the clock and enables the time-out check
        // below.
        if(phaseTimer == 0)
        {
           for(int i = 0; i < tileCount; i++)
           {
               if(Board.tileStates[i] != 0)
               {
                 Board.tileStates[i] = -1;
               }
           }
           cursor = 0;
           Board.setCursor(cursor); 
           Board.startTime = (int)(System.currentTimeMillis()/1000);
           phaseTimer = -1;
           state = 1;
        }
        Util.playSound(2, 1);
    }


       // A win hides the cursor; otherwise the cursor is sent again whenever Board's cursorTile is
       // -1.
       if(state == 11)
       {
           Board.setCursor(-1);
       }
       else
       {
          if(Board.cursorTile == -1)
          {
              Board.setCursor(cursor);
          }
       }

       // startTime is still 9999 during the opening, so the opening cannot time out, and a won
       // game is never switched to a time-out.
       if(Board.getTime() <= 0 && Board.startTime != 9999 && !(state == 11))
       {
           state =  12;
           score = 0;
       }

      pendingKey = 0;
      return 0;
       }

      ResultScreen.won = state == 11;
      
      int win_score = 0;
      int rank_score = 0;
      int bonus_score = 0;

      bonus_score = streakBonuses + perfectBonuses;

      // Moves under par earn points, never a negative amount.
      if(Board.levels[levelIndex][4] - moves > 0)
      {
           rank_score = Board.levels[levelIndex][4] - moves;
      }
      else
      {
           rank_score = 0;
      }

      // Example: score 40 × 10, par 30 with 25 moves → 5 × 5, two streaks × 20 and one perfect ×
      // 50 give 400 + 25 + 40 + 50 = 515.
      win_score = score * Board.levels[levelIndex][3] + rank_score * Board.levels[levelIndex][5];
      win_score += streakBonuses * Board.levels[levelIndex][6] + perfectBonuses * Board.levels[levelIndex][7];

      // A time-out leaves score at 0, which zeroes the total whatever bonuses were earned.
      if(score <= 0)
      {
         win_score = 0;
      }
      
      // Each line pairs a text entry with a value: total, time, moves and bonus count.
      String stats = String.valueOf(Board.text.get(27));
      stats += " ";
      stats += win_score;
      stats += "\n\n";
      stats += String.valueOf(Board.text.get(75));
      stats += " ";
      stats += score;
      stats += "\n";
      stats += String.valueOf(Board.text.get(76));
      stats += " ";
      stats += moves;
      stats += "\n";
      stats += String.valueOf(Board.text.get(77));
      stats += " ";
      stats += bonus_score;
      stats += "\n";
      
      ResultScreen.text = Board.text.wrap(stats);

      score = score < 0?0:score;
      // A finished game clears the slot's resume flag.
      SaveData.slotFlags[SaveData.slot][2] = false;

      ResultScreen.record = SaveData.submitScore(Settings.level, win_score);

      return 23;
   }

    public final void onShow()
    {
    }

    public final void onHide()
    {
    }

    /**
     * The full picture replaces the tiles while the preview is running (phaseTimer above 112) and
     * after a win; during play phaseTimer is -1.
     */
    public final void paint(Graphics g)
    {
       int movingBX = 0;
       int ax = 0;
       int ay = 0;
       int bx = 0;
       int by = 0;
       int column = 0;
       int movingAY = 0;
       int row = 0;
       int movingBY = 0;
       int stepX = 0;
       int stepY = 0;
       int movingAX = 0;
       int overlayX = 0;
       int overlayY = 0;
       int frame = 0;

       Util.drawBackground(g, 0, 0, Board.screenWidth, Board.screenHeight);
       Board.paintBackground(g);
       Board.getHud().paint(g);

       if(phaseTimer > 112 || state == 11)
       {
           Util.drawImage(g, Board.previewImage, Board.previewX, Board.previewY);
       }
       else
       {
           Board.paintTiles(g);
       }
       Board.paintSelection(g);

       if(swapTimer > 0)
       {
          // slide the two swapped tiles towards each other
          column = selectedA % columns;
          row = selectedA / columns;
          stepX = Board.gapX + Board.tileWidth;
          stepY = Board.gapY + Board.tileHeight;
          ax = Board.boardX + column * stepX;
          ay = Board.boardY + row * stepY;

          column = selectedB % columns;
          row = selectedB / columns;
          stepX = Board.gapX + Board.tileWidth;
          stepY = Board.gapY + Board.tileHeight;
          bx = Board.boardX + column * stepX;
          by = Board.boardY + row * stepY;

          // The piece from B slides towards A, and the piece from A slides towards B, e.g. with ax
          // 10 and bx 60, swapTimer 4 puts B's piece at 50 and swapTimer 1 puts it at 20.
          movingBX = ax + (bx - ax) * swapTimer / 5;
          movingAX = bx + (ax - bx) * swapTimer / 5;
          movingBY = ay + (by - ay) * swapTimer / 5;
          movingAY = by + (ay - by) * swapTimer / 5;

          Board.tileSprite.paint(g, tiles[selectedB], movingBX, movingBY);
          Util.drawRect(g, movingBX, movingBY, Board.tileWidth, Board.tileHeight, 0x969696);
          Board.tileSprite.paint(g, tiles[selectedA], movingAX, movingAY);
          Util.drawRect(g, movingAX, movingAY, Board.tileWidth, Board.tileHeight, 0x969696);
       }


       // The overlay sits just above the cursor and is pulled 2 pixels inside any screen edge it
       // would cross.
       if(flashTimer > 0)
       {
          overlayX = Board.cursorX;
          overlayY = Board.cursorY - spriteHeight;

          if(overlayX + spriteWidth > Board.screenWidth)
          {
            overlayX = Board.screenWidth - spriteWidth - 2;
          }

          if(overlayY + spriteHeight > Board.screenHeight)
          {
            overlayY = Board.screenHeight - spriteHeight - 2;
          }


          // Integer steps: flashTimer 69 gives 4, then 3, then sprite frame 4; 55 gives 3, then 2,
          // then sprite 3; 30 gives 2, then 1; below 14 gives 0, raised to 1, then 0.
          frame = (flashTimer * 5) / 70;

          if(frame == 0)
          {
             frame = 1;
          }

          frame--;

          if(frame == 0)
          {
              frame = 0;
          }
          else if(frame == 1)
          {
              frame = 1;
          }
          else if(frame == 2)
          {
              frame = 3;
          }
          else if(frame == 3)
          {
              frame = 4;
          }

          // update drops flashTimer from 70 to 69 in the same frame, so 69 is the first flash
          // frame painted, and it shows sprite frame 2 once.
          if(flashTimer == 69)
          {
              overlay.paint(g, 2, overlayX, overlayY);
          }
          else if((frame == 1 && (Engine.frames & 7) > 3) || frame == 3 || frame == 4)
          {
              overlay.paint(g, frame, overlayX, overlayY);
          }
          else if((Engine.frames & 7) > 3)
          {
              overlay.paint(g, 0, overlayX, overlayY);
          }
          else if(frame == 0)
          {
              overlay.paint(g, 5, overlayX, overlayY);
          }
       }

       // Status and soft keys are painted last, so they appear over the board and the overlay.
       Board.paintStatus(g, true);
       Board.paintSoftkeys(g, 44);
    }
}
