/*
 * Plays the tile-swap game through the real MIDlet with GameRunner. Once its opening is skipped,
 * every cell holds a hidden tile that belongs elsewhere, and picking two cells swaps them. One
 * test makes a swap that homes nothing, then brings each cell's tile home in order, and checks the
 * stored score against the moves and bonus counters. The other homes tile 0, pauses, quits,
 * continues from the game list, then runs the clock out for a loss that keeps the old score.
 */
package com.SolraRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game C (MemoryGame, picture tile swap): a level played from its picker to its result, and the rules it rests on. */
public class GameCTest {
   @Test
   public void playsLevel21FromThePickerToAWinAndBackToThePicker() throws Exception {
      MemoryGame game = start();
      // This is not a copy: cards follows the live board, so the searches below see each swap.
      short[] cards = PuzzleBoard.tileTypes;
      int p = 1;
      int q = 2;
      // Moves q on until neither tile would land on its own home after the swap. For example, if
      // cards[p] were q, the swap would put that tile home in cell q.
      while (cards[p] == q || cards[q] == p) {
         q++;
      }
      GameRunner.pick("selectedIndex", p, false);
      GameRunner.pick("selectedIndex", q, true);
      GameRunner.settle();
      // a swap that brings no tile home leaves both shown and marked
      assertEquals(1, PuzzleBoard.tileStates[p]);
      assertEquals(1, PuzzleBoard.tileStates[q]);
      // highlightCells holds the two swapped cells in either order, so only their sum is checked.
      assertEquals(q + p, element(game, "highlightCells", 0) + element(game, "highlightCells", 1));
      for (int home = 0; home < 16; home++) {
         if (GameRunner.screen() == game && cards[home] != home) {
            int from = home;
            // Cells below home are already in place, so the tile for home lies further on and the
            // search can start at home.
            while (cards[from] != home) {
               from++;
            }
            GameRunner.pick("selectedIndex", home, home > 0);
            // The first pick of the next swap hides the pair that the earlier miss left marked.
            if (home == 0) {
               GameRunner.settle();
               assertEquals(-1, PuzzleBoard.tileStates[p]);
               assertEquals(-1, PuzzleBoard.tileStates[q]);
            }
            GameRunner.pick("selectedIndex", from, home > 0);
            GameRunner.settle();
            assertTrue(GameRunner.screen() != game || PuzzleBoard.tileStates[home] == 0);
         }
      }
      assertEquals(39, GameRunner.menuState());
      assertTrue(MemoGameScreen.sawIntro);
      int moves = GameRunner.field(game, "moves");
      // The move term is floored at zero, so 40 or more moves add nothing.
      int score = GameRunner.field(game, "timeLeft") * 15 + Math.max(40 - moves, 0) * 100
            + GameRunner.field(game, "streakBonuses") * 150 + GameRunner.field(game, "perfectBonuses") * 250;
      assertEquals(score, GameData.scores[2][0]);
      GameRunner.press(-5);
      assertEquals(38, GameRunner.menuState());
   }

   @Test
   public void aPausedGameComesBackAsLeftAndTimeUpThenIsALossWithoutScore() throws Exception {
      MemoryGame game = start();
      short[] cards = (short[]) PuzzleBoard.tileTypes.clone();
      int from = 1;
      // Finds the cell holding the tile that belongs in cell 0, so the first swap brings it home.
      while (cards[from] != 0) {
         from++;
      }
      GameRunner.pick("selectedIndex", 0, false);
      GameRunner.pick("selectedIndex", from, false);
      GameRunner.settle();
      // Reads the board again after the swap, because the earlier clone no longer matches it.
      cards = (short[]) PuzzleBoard.tileTypes.clone();
      short[] states = (short[]) PuzzleBoard.tileStates.clone();
      GameRunner.press(-6);
      GameRunner.choose(2);
      GameRunner.press(-5);
      // Item 2 of the game list is game C.
      GameRunner.choose(2);
      GameRunner.choose(0);
      game = (MemoryGame) GameRunner.screen();
      GameRunner.settle();
      assertArrayEquals(cards, PuzzleBoard.tileTypes);
      assertArrayEquals(states, PuzzleBoard.tileStates);
      assertEquals(0, PuzzleBoard.tileStates[0]);
      assertEquals(2, GameRunner.field(game, "moves"));
      int record = Math.max(GameData.scores[2][0], 0);
      PuzzleBoard.addTime(-200);
      GameRunner.frames(5);
      assertEquals(39, GameRunner.menuState());
      assertFalse(MemoGameScreen.sawIntro);
      assertEquals(record, GameData.scores[2][0]);
      GameRunner.press(-5);
      assertEquals(38, GameRunner.menuState());
   }

   // level 21 with its opening (show, shuffle, hide) skipped by three presses of -7
   private static MemoryGame start() throws Exception {
      MemoryGame game = (MemoryGame) GameRunner.startGame(2);
      for (int i = 0; i < 50 && GameRunner.field(game, "animTimer") <= 112; i++) {
         GameRunner.frames(1);
      }
      GameRunner.press(-7, 3);
      // State 1 is the state that settle waits for before a pick.
      assertEquals(1, GameRunner.field(game, "state"));
      for (int i = 0; i < 16; i++) {
         assertTrue(PuzzleBoard.tileTypes[i] != i && PuzzleBoard.tileStates[i] == -1);
      }
      return game;
   }

   /**
    * Reads one entry of an int array field by reflection.
    */
   private static int element(Object o, String name, int i) throws Exception {
      return ((int[]) GameRunner.get(o, name))[i];
   }
}
