/*
 * Plays the four-of-a-kind game through the real MIDlet with GameRunner, starting from game B's
 * level picker. One test misses once, then picks all four tiles of each type 0 to 3 to win, and
 * checks the move count, the combo bonus and the stored score. The other pauses after two picks of
 * one type, quits, and continues from the game list. It checks that the board and the move count
 * came back, then runs the clock out for a loss that keeps the old score.
 */
package com.SolraRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game B (PuzzleScreen, four of a kind): a level played from its picker to its result, and the rules it rests on. */
public class GameBTest {
   @Test
   public void playsLevel11FromThePickerToAWinAndBackToThePicker() throws Exception {
      PuzzleScreen game = (PuzzleScreen) GameRunner.startGame(1);
      short[] types = (short[]) PuzzleBoard.tileTypes.clone();
      int other = 1;
      while (types[other] == types[0]) {
         other++;
      }
      GameRunner.pick("cursor", 0, false);
      GameRunner.pick("cursor", other, true);
      GameRunner.settle();
      assertEquals(-1, PuzzleBoard.tileStates[0]);
      assertEquals(-1, PuzzleBoard.tileStates[other]);
      // Types are taken to be 0 to 3, with four tiles each on 16 cells. Every tile of a type is
      // picked before settling, by keys for type 0 and by taps for the rest.
      for (int t = 0; t < 4; t++) {
         for (int c = 0; c < 16; c++) {
            if (types[c] == t) {
               GameRunner.pick("cursor", c, t > 0);
            }
         }
         GameRunner.settle();
         // Stops checking once the screen has left the game after the last quartet.
         for (int c = 0; c < 16 && GameRunner.screen() == game; c++) {
            assertTrue(types[c] != t || PuzzleBoard.tileStates[c] == 0);
         }
      }
      assertEquals(39, GameRunner.menuState());
      assertTrue(MemoGameScreen.sawIntro);
      // one miss and four quartets; combo bonus 0, 1, 2 after the first three
      assertEquals(18, GameRunner.field(game, "moves"));
      assertEquals(3, GameRunner.field(game, "bonus"));
      // Each pick counts as a move, so the total is 2 for the miss plus 16. That gives (30 - 18) *
      // 100 = 1200 and 3 * 200 = 600, plus 15 for each second left.
      assertEquals(GameRunner.field(game, "timeLeft") * 15 + (30 - 18) * 100 + 3 * 200, GameData.scores[1][0]);
      GameRunner.press(-5);
      assertEquals(37, GameRunner.menuState());
   }

   @Test
   public void aPausedGameComesBackAsLeftAndTimeUpThenIsALossWithoutScore() throws Exception {
      PuzzleScreen game = (PuzzleScreen) GameRunner.startGame(1);
      short[] types = (short[]) PuzzleBoard.tileTypes.clone();
      int mate = 1;
      while (types[mate] != types[0]) {
         mate++;
      }
      GameRunner.pick("cursor", 0, false);
      GameRunner.pick("cursor", mate, false);
      GameRunner.settle();
      GameRunner.frames(2);
      short[] states = (short[]) PuzzleBoard.tileStates.clone();
      GameRunner.press(-6);
      GameRunner.choose(2);
      GameRunner.press(-5);
      // Item 1 of the game list is game B, and item 0 then continues its saved game.
      GameRunner.choose(1);
      GameRunner.choose(0);
      game = (PuzzleScreen) GameRunner.screen();
      GameRunner.settle();
      assertArrayEquals(types, PuzzleBoard.tileTypes);
      assertArrayEquals(states, PuzzleBoard.tileStates);
      // Both picks count as moves, even though no quartet is complete.
      assertEquals(2, GameRunner.field(game, "moves"));
      int record = Math.max(GameData.scores[1][0], 0);
      PuzzleBoard.addTime(-200);
      GameRunner.frames(5);
      assertEquals(39, GameRunner.menuState());
      assertFalse(MemoGameScreen.sawIntro);
      assertEquals(record, GameData.scores[1][0]);
      GameRunner.press(-5);
      assertEquals(37, GameRunner.menuState());
   }

}
