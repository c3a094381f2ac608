/*
 * Lays out and draws a vertical list of text rows inside a rectangle, each row optionally with a
 * sprite frame at its right edge, and tracks which row has focus. initList sets the count and
 * layout, and setBounds recomputes the row height. moveFocus changes focus from a touch or up and
 * down keys, then sets the scroll so the focus shows. draw paints the rows from scrollOffset on,
 * highlighting the focused row when the list is selectable.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;

public final class OptionList {
   /**
    * Row text used when useLabels is true; otherwise rows are drawn from itemIds.
    */
   public String[] itemLabels;
   private int[] itemIds;
   /**
    * Per row: 1 for text only, 2 once setItemView attaches a sprite.
    */
   private int[] itemStates;
   private Sprite[] itemViews;
   public int[] itemFrames;
   private int itemSize;
   private int areaX = 0;
   private int areaY = 0;
   private int areaWidth = 0;
   private int areaHeight = 0;
   private int itemFlags;
   private BitmapFont itemPainter;
   /**
    * -1 before initList, so the setBounds call inside initList computes no row height.
    */
   private int visibleCount = -1;
   private int hiddenCount;
   private int visibleRows;
   public int focusIndex;
   private int scrollOffset;
   private int itemCount;
   private int rowHeight;
   public boolean useLabels;
   private int layoutMode;
   private boolean wrapAround;
   public boolean selectable;

   /**
    * Rows are drawn from ids, with fixed setup: flags 4, layout 1, selectable and no wrap.
    */
   public final void setItemIds(BitmapFont itemPainter, int[] itemIds, int x, int y, int width, int height, int flags, int mode, boolean selectable, boolean wrap) {
      this.itemIds = itemIds;
      this.useLabels = false;
      this.initList(itemPainter, itemIds.length, x, y, width, height, 4, 1, true, false, 0);
   }

   public void initList(BitmapFont itemPainter, int itemCount, int x, int y, int width, int height, int itemFlags, int layoutMode, boolean selectable, boolean wrapAround, int reserved) {
      this.itemPainter = itemPainter;
      this.itemSize = itemPainter.getLineHeight();
      this.setBounds(x, y, width, height);
      this.focusIndex = 0;
      this.layoutMode = layoutMode;
      this.itemCount = itemCount;
      this.itemStates = new int[itemCount];

      for(int i = 0; i < itemCount; ++i) {
         this.itemStates[i] = 1;
      }

      this.itemViews = new Sprite[itemCount];
      this.itemFrames = new int[itemCount];
      this.itemFlags = itemFlags;
      this.selectable = selectable;
      this.wrapAround = wrapAround;
      this.updateLayout(itemCount, itemCount);
   }

   /**
    * Caps both counts at itemCount; layout 1 splits the height evenly, e.g. 100 pixels over 4 rows
    * gives 25, and layout 2 uses line height plus one. A visibleRows of zero or less keeps the old
    * value.
    */
   private void updateLayout(int visibleCount, int visibleRows) {
      this.visibleCount = this.itemCount > visibleCount ? visibleCount : this.itemCount;
      this.hiddenCount = this.itemCount - this.visibleCount;
      if (visibleRows > 0) {
         this.visibleRows = this.itemCount > visibleRows ? visibleRows : this.itemCount;
      }

      if (this.visibleCount > 0) {
         switch(this.layoutMode) {
         case 1:
            this.rowHeight = this.areaHeight / this.visibleCount;
            break;
         case 2:
            this.rowHeight = this.itemSize + 1;
         }

      }
   }

   public final void setItemView(int id, Sprite sprite) {
      this.itemStates[id] = 2;
      this.itemFrames[id] = 0;
      this.itemViews[id] = sprite;
   }

   public final void setBounds(int x, int y, int width, int height) {
      this.areaX = x;
      this.areaY = y;
      this.areaWidth = width;
      this.areaHeight = height;
      this.updateLayout(this.visibleCount, this.visibleRows);
   }

   public final void moveFocus(int key) {
      boolean touched = false;
      int i;
      if (this.selectable) {
         int rowY;
         // A touch inside row i's rectangle, measured down from areaY, focuses index i.
         if (GameScreen.touchActive) {
            rowY = this.areaY;

            for(i = 0; i < this.visibleCount; ++i) {
               if (Utils.isTouchInRect(this.areaX, rowY, this.areaWidth, this.rowHeight)) {
                  this.focusIndex = i;
                  touched = true;
               }

               rowY += this.rowHeight;
            }
         }

         if (!touched) {
            switch(key) {
            case -2:
               if (!this.wrapAround) {
                  if (this.focusIndex < this.itemCount - 1) {
                     ++this.focusIndex;
                  }
               } else {
                  ++this.focusIndex;
                  if (this.focusIndex > this.itemCount - 1) {
                     this.focusIndex = 0;
                  }
               }
               break;
            case -1:
               if (this.wrapAround) {
                  --this.focusIndex;
                  if (this.focusIndex < 0) {
                     this.focusIndex = this.itemCount - 1;
                  }
               } else if (this.focusIndex > 0) {
                  --this.focusIndex;
               }
            }
         }
      }

      // scroll so that the focused row stays visible
      this.scrollOffset = 0;
      if (this.focusIndex > this.visibleRows - 1) {
         this.scrollOffset = this.focusIndex - (this.visibleRows - 1);
         if (this.scrollOffset > this.hiddenCount) {
            this.scrollOffset = this.hiddenCount;
         }
      }

   }

   /**
    * Text sits vertically centred by half the spare row height, e.g. row height 25 and line height
    * 15 gives 5; sprites are right-aligned and centred the same way. The clip is saved before and
    * restored after.
    */
   public final void draw(Graphics g) {
      Utils.pushClip(g);
      Utils.setClip(g, this.areaX, this.areaY, this.areaWidth, this.areaHeight);
      int itemDrawY = this.visibleCount + this.scrollOffset;
      int i = this.areaY;

      for(int countRows = this.scrollOffset; countRows < itemDrawY; ++countRows) {
         if (this.useLabels) {
            this.itemPainter.drawString(g, this.itemLabels[countRows], this.areaX, i + (this.rowHeight - this.itemSize >> 1), this.areaWidth, this.areaHeight, this.itemFlags, this.selectable && countRows == this.focusIndex);
         } else {
            this.itemPainter.drawStringAt(g, this.itemIds[countRows], this.areaX, i + (this.rowHeight - this.itemSize >> 1), this.areaWidth, this.areaHeight, this.itemFlags, this.selectable && countRows == this.focusIndex);
         }

         if (this.itemStates[countRows] == 2) {
            this.itemViews[countRows].draw(g, this.itemFrames[countRows], this.areaX + this.areaWidth - this.itemViews[countRows].cellWidth, i + (this.rowHeight - this.itemViews[countRows].cellHeight >> 1));
         }

         i += this.rowHeight;
      }

      Utils.popClip(g);
   }
}
