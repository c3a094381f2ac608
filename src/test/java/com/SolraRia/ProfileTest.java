/*
 * Drives the game through GameRunner with simulated key presses and menu choices, then checks menu
 * states, the static GameData profile fields and private screen fields read by name. The game is
 * started once for the whole class, so each test continues from the screen and data the previous
 * test left behind. Test a sets and renames slot 1 and leaves it current. Test b restarts the app
 * to check that the saved-game offer survives, then resets the profile. Test c checks the level
 * picker and a direct level start.
 */
package com.SolraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING runs the tests in the order of their a, b, c prefixes; since each relies on the
 * state left by the one before, renaming a test can reorder them and break the chain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
   /**
    * Runs once, so all three tests share one running game and its static GameData.
    */
   @BeforeClass
   public static void start() throws Exception {
      GameRunner.start(GameRunner.JAD);
      GameRunner.toMainMenu();
   }

   @Test
   public void aProfileIsChosenOnFirstPlayRenamedAndChanged() throws Exception {
      GameRunner.choose(0);
      assertEquals(10, GameRunner.menuState());
      GameRunner.choose(1);
      assertEquals(8, GameRunner.menuState());
      assertEquals(1, GameData.currentSlot);
      GameRunner.choose(4);
      GameRunner.choose(0);
      GameRunner.press(-1, 4);
      GameRunner.press(-2);
      GameRunner.press(-4);
      GameRunner.press(-1);
      GameRunner.press(-5);
      // The expected name is the result of exactly the key presses above, so changing any of them
      // changes this string.
      assertEquals("Mkayer 2", GameData.slotNames[1]);
      GameRunner.press(-6);
      GameRunner.choose(3);
      GameRunner.choose(0);
      // choose(3) followed by an index makes that index the current slot; ending on slot 1 matters
      // because test b checks hasSavedGame for slot 1.
      assertEquals(0, GameData.currentSlot);
      GameRunner.choose(3);
      GameRunner.choose(1);
      assertEquals(1, GameData.currentSlot);
      GameRunner.press(-6);
   }

   @Test
   public void bLeftGameIsOfferedAgainAfterARestartUntilTheProfileIsReset() throws Exception {
      GameRunner.choose(0);
      GameRunner.choose(0);
      GameRunner.press(-4);
      GameRunner.press(-5);
      GameRunner.press(-6);
      GameRunner.choose(2);
      GameRunner.press(-5);
      // exitApp, clearing the in-memory level to -1 and a new run simulate an app restart, so the
      // checks that follow depend on what the restart restores rather than on leftover state.
      GameScreen.midlet.exitApp();
      GameData.level = -1;
      GameRunner.newRun();
      GameRunner.toMainMenu();
      GameRunner.choose(0);
      GameRunner.choose(0);
      assertEquals(32, GameRunner.menuState());
      // The expected suffix goes through the same encoder as the shown text. The text names Level
      // 2 while the level field checked below reads 1, so the shown number is one above the stored
      // value.
      assertTrue(GameRunner.shownText().endsWith(new String(PuzzleBoard.textRenderer.encode("( Level 2 ). "))));
      GameRunner.choose(0);
      assertEquals(1, GameRunner.field(GameRunner.screen(), "level"));
      GameRunner.press(-6);
      GameRunner.choose(2);
      GameRunner.press(-5);
      GameRunner.choose(4);
      GameRunner.choose(1);
      GameRunner.press(-5);
      // With the saved game cleared, choosing 0 again gives state 36 instead of the offer state 32
      // seen before the reset.
      assertFalse(GameData.hasSavedGame[1][0]);
      GameRunner.press(-6);
      GameRunner.choose(0);
      assertEquals(36, GameRunner.menuState());
      GameRunner.press(-6, 2);
   }

   @Test
   public void cLevelPickerAndGalleryShowLockedPicturesAndStartAnyLevel() throws Exception {
      GameRunner.choose(0);
      GameRunner.choose(1);
      assertEquals(37, GameRunner.menuState());
      GameRunner.press(-4);
      assertEquals(12, GameRunner.field(GameRunner.screen(), "selectedIndex"));
      assertNotNull(GameRunner.get(GameRunner.screen(), "lockedPosterImage"));
      GameRunner.press(-6);
      GameRunner.choose(5);
      GameRunner.press(-2, 2);
      GameRunner.press(-4);
      GameRunner.press(-5);
      assertTrue(GameRunner.screen() instanceof MemoryGame);
      // The value 21 follows from the presses since the gallery was opened; changing any press
      // changes the expected level.
      assertEquals(21, ScreenManager.selectedLevel);
      GameRunner.press(-6);
      GameRunner.choose(5);
      GameRunner.press(-5);
      // State 0 is the one StartTest reaches at the main menu.
      assertEquals(0, GameRunner.menuState());
   }
}
