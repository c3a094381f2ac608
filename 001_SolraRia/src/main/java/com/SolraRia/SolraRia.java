/*
 * Runs the game's lifecycle. It creates the canvas on the first start and reuses it when the app
 * resumes, pauses it when the platform pauses the app, and on destroy stops its timer and saves
 * slot 0.
 */
package com.SolraRia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SolraRia extends MIDlet {
   private GameScreen canvas;

   protected final void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameScreen(this);
      }

      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.onResume();
   }

   protected final void pauseApp() {
      if (this.canvas != null) {
         this.canvas.onPause();
      }

   }

   protected final void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.stopTimer();
         Utils.saveGame(0);
      }

   }

   /**
    * The game calls this to quit. It runs destroyApp's cleanup itself because the platform does
    * not call destroyApp after notifyDestroyed.
    */
   public final void exitApp() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
