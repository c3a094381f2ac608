/*
 * Adapts the MIDP Canvas callbacks to abstract hooks that subclasses supply: paint goes to render,
 * key events pass through normalizeKey first, and pointer, show, hide and size events are
 * forwarded as they arrive. A java.util.Timer, started and stopped under a private lock, calls
 * tick and then repaint on its own thread at a fixed period. The constructor stores the newest
 * instance in a static field, which Utils falls back on for the view size when no GameScreen has
 * been set.
 */
package com.SolraRia;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {
   /**
    * Holds the most recently constructed instance, because each constructor overwrites it.
    */
   protected static BaseCanvas screen;
   /**
    * Guards the timer field so that start and stop calls from different threads cannot interleave.
    */
   private final Object timerLock = new Object();
   private Timer timer;

   public BaseCanvas(SolraRia app) {
      screen = this;
   }

   /**
    * Stops any running timer first, so each instance has at most one. Timer.schedule rejects a
    * negative delay or a non-positive period, so both are clamped; for example, startTimer(0, -5)
    * schedules with delay 0 and period 1.
    */
   public final void startTimer(int periodMs, int delayMs) {
      synchronized(this.timerLock) {
         this.stopTimer();
         this.timer = new Timer();
         this.timer.schedule(new TimerTask() {
            public void run() {
               BaseCanvas.this.tick();
               BaseCanvas.this.repaint();
            }
         }, Math.max(delayMs, 0), Math.max(periodMs, 1));
      }
   }

   /**
    * A cancelled java.util.Timer cannot be reused, so the field is cleared and the next start
    * creates a new one.
    */
   public final void stopTimer() {
      synchronized(this.timerLock) {
         if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
         }
      }
   }

   protected final void paint(Graphics g) {
      this.render(g);
   }

   protected final void keyPressed(int keyCode) {
      this.onKeyPressed(this.normalizeKey(keyCode));
   }

   protected final void keyRepeated(int keyCode) {
      this.onKeyRepeated(this.normalizeKey(keyCode));
   }

   protected final void pointerPressed(int x, int y) {
      this.onPointerPressed(x, y);
   }

   protected final void pointerDragged(int x, int y) {
      this.onPointerDragged(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      this.onPointerReleased(x, y);
   }

   protected final void showNotify() {
      this.onShow();
   }

   protected final void hideNotify() {
      this.onHide();
   }

   protected final void sizeChanged(int w, int h) {
      // The new width and height are not passed on; refresh gets no size arguments.
      this.refresh();
   }

   // -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys; letters, digits, * and # unchanged
   private int normalizeKey(int keyCode) {
      // Codes -1 to -7 are returned before getGameAction is tried. ASCII digits, letters, '*' and
      // '#' are also kept, so a number key is never turned into a direction.
      if (keyCode <= -1 && keyCode >= -7) {
         return keyCode;
      }

      if (keyCode >= 48 && keyCode <= 57 || keyCode >= 65 && keyCode <= 90 || keyCode >= 97 && keyCode <= 122 || keyCode == 42 || keyCode == 35) {
         return keyCode;
      }

      int action = 0;

      // getGameAction throws IllegalArgumentException for a code the device does not know. The
      // exception is swallowed, and action 0 falls through to the default case, which returns the
      // raw code.
      try {
         action = this.getGameAction(keyCode);
      } catch (Exception ex) {
      }

      switch(action) {
      case UP:
         return -1;
      case DOWN:
         return -2;
      case LEFT:
         return -3;
      case RIGHT:
         return -4;
      case FIRE:
         return -5;
      default:
         return keyCode;
      }
   }

   protected abstract void refresh();

   protected abstract void updateSize();

   protected abstract void onShow();

   protected abstract void onResume();

   protected abstract void onHide();

   protected abstract void onPause();

   protected abstract void tick();

   protected abstract void render(Graphics g);

   protected abstract void onKeyPressed(int keyCode);

   protected abstract void onKeyRepeated(int keyCode);

   protected abstract void flushCommand();

   protected abstract void onPointerPressed(int x, int y);

   protected abstract void onPointerDragged(int x, int y);

   protected abstract void onPointerReleased(int x, int y);
}
