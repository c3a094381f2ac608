/*
 * Plays the pairs game through the real MIDlet, driven by GameRunner. Level 1 is started from game
 * A's level picker, and tiles are picked by arrow keys or by taps. The board, the counters and the
 * stored scores are then read back, partly by reflection. One test wins after a single miss,
 * checks the score formula, ends the MIDlet from the platform side and finds the unlock still
 * there on a new run. The other pauses mid-level, quits, continues, and then lets the clock run
 * out.
 */
package com.SolraRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Game A (MenuScreen, pairs): a level played from its picker to its result, and the rules it rests on. */
public class GameATest {
   @Test
   public void playsLevel1FromThePickerToAWinKeptWhenThePhoneEndsTheGame() throws Exception {
      MenuScreen game = (MenuScreen) GameRunner.startGame(0);
      short[] types = (short[]) PuzzleBoard.tileTypes.clone();
      int other = 1;
      // Finds the first tile whose type differs from tile 0, so that picking the two is a sure
      // miss.
      while (types[other] == types[0]) {
         other++;
      }
      GameRunner.pick("cursor", 0, false);
      GameRunner.pick("cursor", other, true);
      GameRunner.settle();
      assertEquals(-1, PuzzleBoard.tileStates[0]);
      assertEquals(-1, PuzzleBoard.tileStates[other]);
      for (int a = 0; a < 16; a++) {
         // A mate is marked -1 once matched, and the types[a] >= 0 guard stops the inner loop at
         // once for a tile that was already used as a mate. The first pair goes by keys and the
         // rest by taps.
         for (int b = a + 1; b < 16 && types[a] >= 0; b++) {
            if (types[b] == types[a]) {
               GameRunner.pick("cursor", a, a > 0);
               GameRunner.pick("cursor", b, a > 0);
               GameRunner.settle();
               // After the last pair the game may already have switched to its result screen, so
               // the matched-state check only applies while the game is still shown.
               assertTrue(GameRunner.screen() != game || PuzzleBoard.tileStates[a] == 0 && PuzzleBoard.tileStates[b] == 0);
               types[b] = -1;
            }
         }
      }
      assertEquals(39, GameRunner.menuState());
      assertTrue(MemoGameScreen.sawIntro);
      // 8 pairs in a row after one miss: combos at the 3rd and 4th pair of each run of four
      assertEquals(9, GameRunner.field(game, "moves"));
      assertEquals(8, GameRunner.field(game, "bonus"));
      assertEquals(4, GameRunner.field(game, "combos"));
      // With 9 moves, 8 pairs and 4 combos the fixed part is 4100 + 2400 + 800 = 7300, plus 15 for
      // each second left.
      int score = GameRunner.field(game, "timeLeft") * 15 + (50 - 9) * 100 + 8 * 300 + 4 * 200;
      assertEquals(score, GameData.scores[0][0]);
      GameRunner.press(-5);
      assertEquals(36, GameRunner.menuState());
      // the phone, not the game's menu, ends the MIDlet: the win is there on the next start
      MIDletBridge.getMIDletAccess(GameScreen.midlet).destroyApp(true);
      GameRunner.newRun();
      assertTrue(GameData.unlocked[0][0]);
   }

   @Test
   public void aPausedGameComesBackAsLeftAndTimeUpIsALossWithoutScore() throws Exception {
      GameRunner.startGame(0);
      short[] types = (short[]) PuzzleBoard.tileTypes.clone();
      int mate = 1;
      while (types[mate] != types[0]) {
         mate++;
      }
      GameRunner.pick("cursor", 0, false);
      GameRunner.pick("cursor", mate, false);
      // The third pick opens one tile alone after the pair; it takes tile 2 when the mate is tile
      // 1, so it never reopens the pair.
      GameRunner.pick("cursor", mate == 1 ? 2 : 1, false);
      GameRunner.settle();
      short[] states = (short[]) PuzzleBoard.tileStates.clone();
      // -6 opens the pause menu, and item 2 with -5 quits to the game list (state 8). Items 0 and
      // 0 then pick game A and continue its saved game.
      GameRunner.press(-6);
      GameRunner.choose(2);
      GameRunner.press(-5);
      assertEquals(8, GameRunner.menuState());
      GameRunner.choose(0);
      GameRunner.choose(0);
      MenuScreen game = (MenuScreen) GameRunner.screen();
      GameRunner.settle();
      assertArrayEquals(types, PuzzleBoard.tileTypes);
      assertArrayEquals(states, PuzzleBoard.tileStates);
      // Only the completed pair counts as a move; the lone open tile adds none.
      assertEquals(1, GameRunner.field(game, "moves"));
      assertTrue(PuzzleBoard.remainingSeconds() > 140);
      int record = Math.max(GameData.scores[0][0], 0);
      // Taking 200 seconds off runs the clock out, so within five frames the result screen (39)
      // shows.
      PuzzleBoard.addTime(-200);
      GameRunner.frames(5);
      assertEquals(39, GameRunner.menuState());
      assertFalse(MemoGameScreen.sawIntro);
      assertEquals(record, GameData.scores[0][0]);
      // A lost level leaves no saved game to continue.
      assertFalse(GameData.hasSavedGame[0][0]);
      GameRunner.press(-5);
      assertEquals(36, GameRunner.menuState());
   }

}
