/*
 * Drives the real MIDlet while MicroEmulator's resizable device is switched between 240x320 and
 * 320x240, and exits the MIDlet after each test. It checks that a wide screen blocks the canvas
 * and stops frames, and that turning back shows the pause menu. It also checks that a quick
 * wide-tall-wide flip starts no music, and that a JAD asking for port-land keeps the menu working
 * when wide.
 */
package com.SolraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class LandscapeTest {
   @After
   public void exit() {
      GameScreen.midlet.exitApp();
   }

   @Test
   public void wideScreenBlocksAndPausesTheGameUntilTurnedBack() throws Exception {
      GameRunner.start(GameRunner.JAD);
      GameRunner.toMainMenu();
      // Four fire presses from the main menu reach a running level of game A.
      GameRunner.press(-5, 4);
      assertTrue(GameRunner.screen() instanceof MenuScreen);
      resize(320, 240);
      int frame = GameScreen.frameCount;
      GameRunner.press(-6);
      assertEquals(Boolean.TRUE, GameRunner.get(BaseCanvas.screen, "landscapeBlocked"));
      // The frame count does not move while wide, even after a key press.
      assertEquals(frame, GameScreen.frameCount);
      resize(240, 320);
      GameRunner.frames(5);
      // State 11 is the pause menu, which the game shows once it is tall again.
      assertEquals(11, GameRunner.menuState());
   }

   @Test
   public void noTrackStartsWhenTurnedWideAgainSoonAfterTurningBack() throws Exception {
      GameRunner.start(GameRunner.JAD);
      GameRunner.frames(60);
      GameRunner.press(-5);
      // This is the same start as in MusicTest, where track 0 then plays.
      GameRunner.press(-7);
      resize(320, 240);
      resize(240, 320);
      resize(320, 240);
      Thread.sleep(3000);
      assertFalse(EffectManager.isPlaying(0));
      resize(240, 320);
   }

   @Test
   public void portLandGoesOnWhenWide() throws Exception {
      File jad = new File("target/port-land.jad");
      FileWriter w = new FileWriter(jad);
      // Copies the JAD and appends an orientation attribute set to port-land.
      w.write(new String(Files.readAllBytes(Paths.get(GameRunner.JAD)), "UTF-8") + "INFUSIO-ORIENTATION-TYPE: port-land\n");
      w.close();
      GameRunner.start(jad.getPath());
      GameRunner.toMainMenu();
      resize(320, 240);
      GameRunner.press(-2);
      // The down key moved the focus, so the menu still runs while wide.
      assertEquals(1, ((OptionList) GameRunner.get(GameRunner.screen(), "listMenu")).focusIndex);
      resize(240, 320);
   }

   // what MicroEmulator's Resize button does to its resizable device
   private static void resize(int w, int h) throws InterruptedException {
      ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
      // sizeChanged lets the MIDlet's display pick up the new rectangle.
      MIDletBridge.getMIDletAccess(GameScreen.midlet).getDisplayAccess().sizeChanged();
      GameRunner.frames(3);
   }
}
