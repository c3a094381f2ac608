/*
 * Checks music on the real MIDlet through EffectManager, waiting up to a second for each expected
 * state and exiting after each test. Track 0 should pause on hide and resume after show, and track
 * 1 should replace it in a level and follow the pause menu. With sound off nothing should play,
 * and a track that fails should not hold up the next one.
 */
package com.SolraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MusicTest {
   @After
   public void exit() {
      GameScreen.midlet.exitApp();
   }

   @Test
   public void menuTrackPausesAndResumesAndTheGameTrackReplacesIt() throws Exception {
      GameRunner.start(GameRunner.JAD);
      GameRunner.frames(60);
      GameRunner.press(-5);
      // -7 at the sound prompt leaves sound on, since track 0 is then expected to play.
      GameRunner.press(-7);
      assertTrue(playing(0, true));
      BaseCanvas.screen.hideNotify();
      assertFalse(playing(0, false));
      BaseCanvas.screen.showNotify();
      GameRunner.frames(31);
      assertTrue(playing(0, true));
      GameRunner.press(-5, 5);
      assertTrue(GameRunner.screen() instanceof MenuScreen);
      assertTrue(playing(1, true));
      assertFalse(EffectManager.isPlaying(0));
      // The menu track's loader stays, with loop count -1.
      assertEquals(-1, GameRunner.get(EffectManager.getLoaders()[0], "loopCount"));
      GameRunner.press(-6);
      assertFalse(playing(1, false));
      GameRunner.press(-5);
      assertTrue(playing(1, true));
   }

   @Test
   public void nothingPlaysWithSoundOff() throws Exception {
      GameRunner.start(GameRunner.JAD);
      GameRunner.toMainMenu();
      GameRunner.press(-5, 4);
      assertTrue(GameRunner.screen() instanceof MenuScreen);
      assertFalse(playing(1, true));
      // With sound off, no loader for track 0 is ever created.
      assertNull(EffectManager.getLoaders()[0]);
   }

   @Test(timeout = 10000)
   public void aTrackThatCannotPlayHoldsUpNoLaterTrack() throws Exception {
      GameRunner.start(GameRunner.JAD);
      GameRunner.toMainMenu();
      Utils.setSoundOn(true);
      EffectManager.setPlaylist(new int[] {99, 2});
      EffectManager.play(0, -1);
      // Waits until loader 0 exists and reports state -1 for the playlist's first entry.
      while (EffectManager.getLoaders()[0] == null || EffectManager.getLoaders()[0].getState() != -1) {
         Thread.sleep(10);
      }
      // An empty block on the loaders array waits for any thread holding its lock to let go before
      // track 1 is requested.
      synchronized (EffectManager.getLoaders()) {
      }
      EffectManager.play(1, -1);
      assertTrue(playing(1, true));
   }

   // waits up to a second for the track to be playing (or not)
   private static boolean playing(int track, boolean wanted) throws InterruptedException {
      for (int i = 0; i < 50 && EffectManager.isPlaying(track) != wanted; i++) {
         Thread.sleep(20);
      }
      return EffectManager.isPlaying(track);
   }
}
