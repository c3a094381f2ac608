/*
 * Keeps one active screen and forwards input, paint and lifecycle calls to it. Each getStatus
 * stores the screen's status code; leave() uses it to release screens, and the next enter() builds
 * or restores the screen that code names. Codes 18 and 23 park the current screen in screen while
 * another runs, and 19 and 20 bring it back with setMode(1) or setMode(0). setMode must run before
 * anything else, since paint, leave and release assume a current screen.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager implements Widget {
   /**
    * Track list handed to EffectManager by setPlaylist.
    */
   private static int[] playlist = new int[]{
      1,
      2
   };
   private Widget currentScreen;
   private int screenStatus;
   /**
    * Last code returned by the current screen; leave copies it to screenStatus for enter.
    */
   private int status;
   /**
    * Holds a parked screen from code 18 or 23 until the 19 or 20 that restores it.
    */
   private Widget screen;
   static int selectedLevel;

   public static final void setPlaylist() {
      EffectManager.setPlaylist(playlist);
   }

   public final void setKey(int key) {
      if(this.currentScreen != null) {
         this.currentScreen.setKey(key);
      }

   }

   public final void clearKey(int key) {
      if(this.currentScreen != null) {
         this.currentScreen.clearKey(key);
      }

   }

   public final void notifyPause(int value) {
      if(this.currentScreen != null) {
         this.currentScreen.notifyPause(value);
      }

   }

   public final void setRange(int width, int height, int extra) {
      if(this.currentScreen != null) {
         this.currentScreen.setRange(width, height, extra);
      }

   }

   public final void pointerPressed(int x, int y) {
      if(this.currentScreen != null) {
         this.currentScreen.pointerPressed(x, y);
      }

   }

   public final void pointerReleased(int x, int y) {
      if(this.currentScreen != null) {
         this.currentScreen.pointerReleased(x, y);
      }

   }

   public final void pointerDragged(int x, int y) {
      if(this.currentScreen != null) {
         this.currentScreen.pointerDragged(x, y);
      }

   }

   public final void setMode(int mode) {
      Utils.setSoftKeyImage(Utils.createImage(16, 11), 4);
      // 11 has no case in enter, so the first enter keeps this MemoGameScreen.
      this.screenStatus = 11;
      this.currentScreen = new MemoGameScreen();
      this.currentScreen.setMode(0);
   }

   public final void enter() {
      // 12 and 13 open MenuScreen, 14 and 15 PuzzleScreen, 16 and 17 MemoryGame; the odd code of
      // each pair passes mode 3 to restore a saved round instead of 0.
      switch(this.screenStatus) {
      case 12:
         this.currentScreen = new MenuScreen();
         this.currentScreen.setMode(0);
         break;
      case 13:
         this.currentScreen = new MenuScreen();
         this.currentScreen.setMode(3);
         break;
      case 14:
         this.currentScreen = new PuzzleScreen();
         this.currentScreen.setMode(0);
         break;
      case 15:
         this.currentScreen = new PuzzleScreen();
         this.currentScreen.setMode(3);
         break;
      case 16:
         this.currentScreen = new MemoryGame();
         this.currentScreen.setMode(0);
         break;
      case 17:
         this.currentScreen = new MemoryGame();
         this.currentScreen.setMode(3);
         break;
      case 18:
         this.screen = this.currentScreen;
         this.currentScreen = new MemoGameScreen();
         this.currentScreen.setMode(1);
         break;
      case 19:
         this.currentScreen = this.screen;
         this.screen = null;
         this.currentScreen.setMode(1);
         break;
      case 20:
         this.currentScreen = this.screen;
         this.screen = null;
         this.currentScreen.setMode(0);
         break;
      case 23:
         this.screen = this.currentScreen;
         this.currentScreen = new MemoGameScreen();
         this.currentScreen.setMode(23);
         break;
      default:
         break;
      }

      this.currentScreen.enter();
   }

   public final int getStatus() {
      // 0 gives -1, 21 gives 10, 22 gives 4, and every other code gives 1, as does having no
      // screen.
      int result = 1;
      if(this.currentScreen != null) {
         this.status = this.currentScreen.getStatus();
         switch(this.status) {
         case 0:
            result = -1;
            break;
         case 12:
         case 14:
         case 16:
         case 18:
         case 19:
         case 20:
            result = 1;
            break;
         case 21:
            result = 10;
            break;
         case 22:
            result = 4;
            break;
         default:
            break;
         }
      }

      return result;
   }

   public final void paint(Graphics g) {
      this.currentScreen.paint(g);
   }

   public final void leave() {
      this.currentScreen.leave();
      // Codes of 10 and above change the screen, so the current one is released. For 19 the parked
      // screen is about to resume and is kept. For 20 it is released but kept, since enter
      // restarts it with setMode(0). Any other code drops it.
      if(this.status >= 10) {
         this.currentScreen.release();
         if(this.screen != null) {
            if(this.status != 19) {
               this.screen.release();
            }

            if(this.status != 19 && this.status != 20) {
               this.screen = null;
            }
         }
      }

      this.screenStatus = this.status;
   }

   public final void release() {
      this.currentScreen.release();
   }
}
