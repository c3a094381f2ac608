/*
 * Asks the platform to open a URL off the UI thread; if the platform requires the app to exit
 * first, it saves slot 0 and exits.
 */
package com.SolraRia;

public final class LinkThread extends Thread {
   private String url;

   public LinkThread(String url) {
      this.url = url;
   }

   public final void run() {
      try {
         if (GameScreen.midlet.platformRequest(this.url)) {
            Utils.saveGame(0);
            GameScreen.midlet.exitApp();
         }
      } catch (Exception ex) {
      }

   }
}
