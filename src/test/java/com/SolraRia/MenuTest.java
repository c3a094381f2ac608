/*
 * Drives the main menu of one MIDlet run shared by all its tests, each of which starts and ends on
 * the main menu. It checks that the options set sound and language and that both survive an exit
 * and a new run. It also checks that help shows the general page and each game's rules, and that
 * About shows the JAD version and the credits.
 */
package com.SolraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
   @BeforeClass
   public static void start() throws Exception {
      GameRunner.start(GameRunner.JAD);
      GameRunner.toMainMenu();
   }

   @Test
   public void optionsSetSoundAndLanguageAndExitSavesThemForTheNextRun() throws Exception {
      GameRunner.choose(2);
      GameRunner.choose(0);
      assertTrue(Utils.isSoundOn());
      GameRunner.choose(1);
      GameRunner.choose(2);
      assertEquals(2, Utils.getLanguage());
      assertEquals("Sprache", PuzzleBoard.textRenderer.stringOf(12));
      // Goes back twice to the main menu. Item 6 with -6 cancels the exit, and item 6 with -7
      // confirms it, after which no more frames run.
      GameRunner.press(-6, 2);
      GameRunner.choose(6);
      GameRunner.press(-6);
      assertEquals(0, GameRunner.menuState());
      GameRunner.choose(6);
      GameRunner.press(-7);
      int frame = GameScreen.frameCount;
      GameRunner.frames(3);
      assertEquals(frame, GameScreen.frameCount);
      GameRunner.newRun();
      for (int i = 0; i < 100 && GameRunner.field(GameRunner.scene(), "state") == 0; i++) {
         GameRunner.frames(1);
      }
      // With the language already stored, start-up goes past the language question (state 1) to
      // state 2.
      assertEquals(2, GameRunner.field(GameRunner.scene(), "state"));
      assertTrue(Utils.isSoundOn());
      assertEquals(2, Utils.getLanguage());
      GameRunner.toMainMenu();
   }

   @Test
   public void helpShowsTheGeneralPageAndTheRulesOfEachGame() throws Exception {
      GameRunner.choose(3);
      // String indices of the page each help item shows.
      int[] pages = {59, 53, 54, 55};
      for (int i = 0; i < 4; i++) {
         GameRunner.choose(i);
         assertEquals(GameScreen.langCache[pages[i]], GameRunner.shownText());
         GameRunner.press(-5);
      }
      GameRunner.press(-6);
   }

   @Test
   public void aboutShowsTheVersionOfTheJadAndTheCredits() throws Exception {
      GameRunner.choose(5);
      String text = GameRunner.shownText();
      assertTrue(text.startsWith(new String(PuzzleBoard.textRenderer.encode("1.0.0\n\n"))));
      assertTrue(text.endsWith(GameScreen.langCache[17]));
      GameRunner.press(-5);
      assertEquals(0, GameRunner.menuState());
   }
}
