/*
 * Drives the pause menu, the results and the high scores of game A on one MIDlet run. The tests
 * run in name order, and each starts where the last one ended. The class setup leaves the game
 * list open, test a ends on the main menu, and b and c start from there. Test b moves the clock
 * with PuzzleBoard.addTime, and for wins it sets the game's timeLeft and state by reflection.
 */
package com.SolraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
   @BeforeClass
   public static void start() throws Exception {
      GameRunner.start(GameRunner.JAD);
      GameRunner.toMainMenu();
      GameRunner.choose(0);
      GameRunner.choose(0);
   }

   @Test
   public void aPauseMenuResumesRestartsQuitsAndOpensOptionsAndHelp() throws Exception {
      GameRunner.choose(0);
      // Game A from the game list opens its level picker, and fire starts the first level.
      GameRunner.press(-5);
      Object game = GameRunner.screen();
      idle();
      // Fire picks the cell under the cursor, which firstPick then shows as 0.
      GameRunner.press(-5);
      GameRunner.press(-6);
      GameRunner.choose(0);
      assertSame(game, GameRunner.screen());
      assertEquals(0, GameRunner.field(game, "firstPick"));
      // Hiding and then showing the canvas opens the pause menu (state 11) by itself.
      BaseCanvas.screen.hideNotify();
      BaseCanvas.screen.showNotify();
      GameRunner.frames(4);
      assertEquals(11, GameRunner.menuState());
      // Options from the pause menu turn sound on and set language 3; two -6 presses return to the
      // pause menu.
      GameRunner.choose(3);
      GameRunner.choose(0);
      assertTrue(Utils.isSoundOn());
      GameRunner.choose(1);
      GameRunner.choose(3);
      assertEquals(3, Utils.getLanguage());
      GameRunner.press(-6, 2);
      GameRunner.choose(4);
      GameRunner.choose(0);
      assertEquals(GameScreen.langCache[52], GameRunner.shownText());
      GameRunner.press(-5);
      GameRunner.press(-6);
      // Item 1 restarts the level in the same screen object, which sets firstPick back to -1.
      GameRunner.choose(1);
      GameRunner.press(-5);
      assertSame(game, GameRunner.screen());
      assertEquals(-1, GameRunner.field(game, "firstPick"));
      GameRunner.press(-6);
      GameRunner.choose(2);
      GameRunner.press(-5);
      assertEquals(8, GameRunner.menuState());
      // A saved game now exists, so item 1 starts a new one. Item 5 of the pause menu with fire
      // then goes back to the main menu.
      GameRunner.choose(0);
      GameRunner.choose(1);
      GameRunner.press(-5);
      GameRunner.press(-6);
      GameRunner.choose(5);
      GameRunner.press(-5);
      assertEquals(0, GameRunner.menuState());
   }

   @Test
   public void bResultsShowTimeUpUnlockAndRecordThenTheLevelPicker() throws Exception {
      GameRunner.choose(0);
      GameRunner.choose(0);
      GameRunner.choose(1);
      GameRunner.press(-5);
      // Using 999 seconds runs the clock out, and the result shows strings 74 and 73 with an empty
      // line between them.
      end(999, false);
      assertEquals(GameScreen.langCache[74] + text("\n\n") + GameScreen.langCache[73], GameRunner.shownText());
      GameRunner.press(-5);
      assertEquals(36, GameRunner.menuState());
      // Back on the picker, the selection is on index 1.
      assertEquals(1, GameRunner.field(GameRunner.screen(), "selectedIndex"));
      GameRunner.press(-5);
      // A win after 100 seconds shows string 84 first. After the next fire, unlocked[0][0] is set
      // and the poster image is loaded.
      end(100, true);
      assertTrue(GameRunner.shownText().startsWith(GameScreen.langCache[84]));
      GameRunner.press(-5);
      assertTrue(GameData.unlocked[0][0]);
      assertNotNull(PuzzleBoard.posterImage);
      GameRunner.press(-5);
      // A win that uses no time shows string 85 first.
      end(0, true);
      assertTrue(GameRunner.shownText().startsWith(GameScreen.langCache[85]));
      GameRunner.press(-5);
      assertEquals(36, GameRunner.menuState());
      GameRunner.press(-6, 2);
   }

   @Test
   public void cHighScoresShowOneTablePerGameWithScoreAndProfileName() throws Exception {
      GameRunner.choose(4);
      GameRunner.choose(0);
      // The heading string 79 is followed by one line giving the rank, the score padded to five
      // digits and the first slot's name.
      assertEquals(GameScreen.langCache[79] + text(" 1 : " + Utils.formatDigits(GameData.scores[0][0], 5) + " - " + GameData.slotNames[0] + "\n\n"),
            GameRunner.shownText());
      GameRunner.press(-5);
      GameRunner.choose(1);
      // Game B has no score yet, so its table is empty.
      assertEquals("", GameRunner.shownText());
      GameRunner.press(-5);
      GameRunner.press(-6);
      assertEquals(0, GameRunner.menuState());
   }

   // the clock runs on by secondsUsed; won: the game then finds its last pair (its timeLeft and state 9, as it sets them)
   private static void end(int secondsUsed, boolean won) throws Exception {
      Object game = GameRunner.screen();
      PuzzleBoard.addTime(-secondsUsed);
      if (won) {
         set(game, "timeLeft", PuzzleBoard.remainingSeconds());
         set(game, "state", 9);
      }
      // The level is over once the screen changes, and two more frames let the result text show.
      for (int i = 0; i < 100 && GameRunner.screen() == game; i++) {
         GameRunner.frames(1);
      }
      GameRunner.frames(2);
   }

   private static void set(Object o, String name, int value) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.setInt(o, value);
   }

   /**
    * Encodes plain text into the glyph form that shownText returns.
    */
   private static String text(String s) {
      return new String(PuzzleBoard.textRenderer.encode(s));
   }

   /**
    * Waits for up to 100 frames while the board is busy.
    */
   private static void idle() throws Exception {
      for (int i = 0; i < 100 && PuzzleBoard.isBusy(); i++) {
         GameRunner.frames(1);
      }
   }

}
