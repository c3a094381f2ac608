/*
 * Records a viewport's position and size; width and height are public for callers to read, while x
 * and y stay private.
 */
package com.SolraRia;

public final class OffscreenBuffer {
   private int x;
   private int y;
   public int width;
   public int height;

   public OffscreenBuffer(GameScreen owner) {
   }

   public final void setViewport(int x, int y, int w, int h, int clipW, int clipH) {
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
   }
}
