/*
 * Declares the calls a screen takes: key and pointer events, pause notices, size and orientation,
 * a mode, entering, painting with Graphics, leaving and release.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;

public interface Widget {
   void setKey(int key);

   void clearKey(int key);

   void notifyPause(int notice);

   void setRange(int width, int height, int orientation);

   void pointerPressed(int x, int y);

   void pointerDragged(int x, int y);

   void pointerReleased(int x, int y);

   void setMode(int mode);

   void enter();

   int getStatus();

   void paint(Graphics g);

   void leave();

   void release();
}
