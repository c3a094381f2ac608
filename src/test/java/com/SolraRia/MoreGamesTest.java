/*
 * Opens the second main-menu item and checks that the scene is in state 10. It then catches
 * MicroEmulator's message for the address requested by -7, and -6 returns to the main menu.
 */
package com.SolraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
   private final StringBuffer messages = new StringBuffer();

   @Test
   public void moreGamesOpensTheJadLinkOnRightSoftKeyAndGoesBackOnLeft() throws Exception {
      // The listener collects every message text so the test can wait for it.
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            messages.append(text);
         }
      });
      GameRunner.start(GameRunner.JAD);
      GameRunner.toMainMenu();
      GameRunner.press(-2);
      GameRunner.press(-5);
      assertEquals(10, GameRunner.field(GameRunner.scene(), "state"));
      GameRunner.press(-7);
      for (int i = 0; i < 50 && messages.length() == 0; i++) {
         Thread.sleep(20);
      }
      assertTrue(messages.toString(), messages.toString().endsWith(" http://localhost:8080/games"));
      GameRunner.press(-6);
      assertEquals(0, GameRunner.menuState());
   }
}
