/*
 * Boots the game from its JAD and walks through the start-up scenes, checking the scene class and
 * its private state field after each key, then the language and sound settings in Utils, ending at
 * menu state 0.
 */
package com.SolraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void startsThroughLogoLanguageAndSoundToTheMainMenu() throws Exception {
      GameRunner.start(GameRunner.JAD);
      // The 60 frames let the first scene reach state 1 before any key is sent.
      GameRunner.frames(60);
      assertTrue(GameRunner.scene() instanceof GameScene);
      assertEquals(1, GameRunner.field(GameRunner.scene(), "state"));
      GameRunner.press(-2);
      GameRunner.press(-5);
      assertEquals(1, Utils.getLanguage());
      assertEquals(2, GameRunner.field(GameRunner.scene(), "state"));
      GameRunner.press(-7);
      assertTrue(Utils.isSoundOn());
      assertTrue(GameRunner.scene() instanceof ScreenManager);
      assertEquals(27, GameRunner.menuState());
      GameRunner.press(-5);
      assertEquals(0, GameRunner.menuState());
   }
}
