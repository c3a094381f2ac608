/*
 * A rectangular UI panel that paints, in order, a plain or tiled image or else a background fill,
 * a nine-piece skin frame or one-pixel border, an optional overlay, and an optional scrolling text
 * list with scroll bar and arrows. setBounds derives a content rectangle inset by the skin's edge
 * pieces or by one pixel, and hands it to the list so the list's layout follows the panel.
 * handleKey forwards key presses to the overlay and then to the list while the widget is visible.
 * The inset getters report the frame thickness on each side.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget
{
    public int x;
    public int y;
    private int width;
    private int height;
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    private boolean visible;
    private boolean tiled;
    private int tileWidth;
    private int tileHeight;
    private int tileOffset;
    private Image image;
    int backgroundColor;
    boolean hasBackground;
    public Skin skin;
    public int borderColor;
    public boolean hasBorder;
    public Overlay overlay;
    /**
     * Its fields supply the text, packed line table, font, scroll position, and bar and arrow
     * settings that paint reads.
     */
    public Callback scrollList;

    public Widget()
    {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        skin = null;
        hasBorder = false;
        borderColor = 0xff00ff;
        tiled = false;
        tileWidth = 0;
        tileHeight = 0;
        tileOffset = 0;
        image = null;
        hasBackground = false;
        backgroundColor = 0xff0000;
        visible = true;
    }

    /**
     * Without a skin, the content area is inset one pixel per side: bounds (10, 20, 100, 50) give
     * content (11, 21, 98, 48). With a skin, the left, top, right and bottom insets are the widths
     * or heights of pieces 7, 4, 6 and 5. Re-setting the current list pushes the new content
     * rectangle to it.
     */
    public final void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if(skin == null)
        {
            contentX = x + 1;
            contentY = y + 1;
            contentWidth = width - 2;
            contentHeight = height - 2;
        }
        else
        {
            contentX = x + skin.getPieceWidth(7);
            contentY = y + skin.getPieceHeight(4);
            contentWidth = width - skin.getPieceWidth(7) - skin.getPieceWidth(6);
            contentHeight = height - skin.getPieceHeight(4) - skin.getPieceHeight(5);
        }
        setScrollList(scrollList);
    }

    /**
     * Tile size is taken from the image itself, so paint repeats the image at its own width and
     * height.
     */
    public final void setImage(Image image, boolean tiled)
    {
        this.image = image;
        tileWidth = GraphicsUtil.imageWidth(this.image);
        tileHeight = GraphicsUtil.imageHeight(this.image);
        this.tiled = tiled;
    }

    /**
     * Re-running setBounds recomputes the content area for the new skin's edge pieces.
     */
    public final void setSkin(Skin skin)
    {
        this.skin = skin;
        setBounds(x, y, width, height);
    }

    public final void setScrollList(Callback callback)
    {
        scrollList = callback;
        if(scrollList != null)
        {
            scrollList.setBounds(contentX, contentY, contentWidth, contentHeight);
        }
    }

    public final void handleKey(int key)
    {
        if(visible)
        {
            if(overlay != null)
            {
                overlay.update(key);
            }
            if(scrollList != null)
            {
                scrollList.update(key);
            }
        }
    }

    public final void paint(Graphics g)
    {
        if(visible)
        {
            if(image != null)
            {
                GraphicsUtil.saveClip(g);
                GraphicsUtil.clipRect(g, x, y, width, height);

                if(tiled)
                {
                    // One extra column and row cover the remainder: width 100 with 32-pixel tiles
                    // draws 4 columns (128 pixels), and the clip trims the overflow.
                    int cols = (width / tileWidth) + 1;
                    int rows = (height / tileHeight) + 1;
                    for(int i = 0; i < rows; i++)
                    {
                        for(int j = 0; j < cols; j++)
                        {
                            GraphicsUtil.drawImage(g, image, x + j * tileWidth, y + i * tileHeight);
                        }
                    }

                }
                else
                {
                    GraphicsUtil.drawImage(g, image, x, y);
                }

                GraphicsUtil.restoreClip(g);
            }
            else if(hasBackground)
            {
                // The fill covers only the content rectangle, not the full bounds.
                GraphicsUtil.fillRect(g, contentX, contentY, contentWidth, contentHeight, backgroundColor);
            }


            if(skin != null)
            {
                Graphics g1 = g;
                Widget widget = this;
                GraphicsUtil.saveClip(g1);

                // Top and bottom edges repeat pieces 4 and 5 every piece-4 width, clipped to leave
                // a piece-0 width free at each end for the corners.
                int w = widget.width - (widget.skin.getPieceWidth(0) << 1);
                GraphicsUtil.clipRect(g1, widget.x + widget.skin.getPieceWidth(0), widget.y, w, widget.height);
                for(int i = widget.skin.getPieceWidth(0); i <= w + widget.skin.getPieceWidth(0); i += widget.skin.getPieceWidth(4))
                {
                    widget.skin.drawPiece(g1, 4, widget.x + i, widget.y);
                    widget.skin.drawPiece(g1, 5, widget.x + i, (widget.y + widget.height) - widget.skin.getPieceHeight(5));
                }

                // Left and right edges repeat pieces 6 and 7 every piece-7 height, clipped to
                // leave a piece-0 height free at the top and bottom.
                int h = widget.height - (widget.skin.getPieceHeight(0) << 1);
                GraphicsUtil.clipRect(g1, widget.x, widget.y + widget.skin.getPieceHeight(0), widget.width, h);
                for(int i = widget.skin.getPieceHeight(0); i <= h + widget.skin.getPieceHeight(0); i += widget.skin.getPieceHeight(7))
                {
                    widget.skin.drawPiece(g1, 6, widget.x, widget.y + i);
                    widget.skin.drawPiece(g1, 7, (widget.x + widget.width) - widget.skin.getPieceWidth(7), widget.y + i);
                }

                // Corners are drawn last over the full bounds: 0 top-left, 1 top-right, 2
                // bottom-left, 3 bottom-right. The right and bottom positions are set back by the
                // width of piece 1 and the height of piece 2.
                GraphicsUtil.clipRect(g1, widget.x, widget.y, widget.width, widget.height);
                int ix = (widget.x + widget.width) - widget.skin.getPieceWidth(1);
                int iy = (widget.y + widget.height) - widget.skin.getPieceHeight(2);
                widget.skin.drawPiece(g1, 1, ix, widget.y);
                widget.skin.drawPiece(g1, 0, widget.x, widget.y);
                widget.skin.drawPiece(g1, 3, ix, iy);
                widget.skin.drawPiece(g1, 2, widget.x, iy);

                GraphicsUtil.restoreClip(g1);
            }
            else if(hasBorder)
            {
                GraphicsUtil.drawRect(g, x, y, width - 1, height - 1, borderColor);
            }
            if(overlay != null)
            {
                overlay.paint(g);
            }
            
            if(scrollList != null)
            {
                Callback list = scrollList;
                Graphics graphics = g;
                if(list.entries != null)
                {
                    int top = list.top;
                    // Text shorter than the view is centred vertically: with a view of 80 and text
                    // of 40, it moves down 20 pixels.
                    if((list.textHeight - list.viewHeight) < 0)
                    {
                        top += (list.viewHeight - list.textHeight) / 2;
                    }
                    GraphicsUtil.saveClip(graphics);
                    GraphicsUtil.clipRect(graphics, list.textX, top, list.viewWidth, list.viewHeight);
                    for(int i = 0; i < list.entries.size(); i++)
                    {
                        // Line i sits i line heights down, less the scroll offset; only lines at
                        // least partly inside the view pass the test.
                        int offest = (i * list.font.getLineHeight()) - list.scrollOffset;
                        if((-list.font.getLineHeight() < offest && offest < list.viewHeight))
                        {
                            // each entry packs the start offset (high 16 bits) and length (low 16 bits)
                            int packed = ((Integer)list.entries.elementAt(i)).intValue();
                            // Example: packed 0x000A0005 gives start 10 and length 5.
                            int start = packed >> 16;
                            int len = packed & 0xffff;
                            // Lines of length 0 or 1 are not drawn.
                            if(len > 1)
                            {
                                char text[] = new char[len];
                                System.arraycopy(list.text, start, text, 0, len);
                                list.font.drawText(graphics, text, list.textX, top + offest, list.viewWidth, list.viewHeight, list.textColor, false);
                            }
                        }
                    }
                    GraphicsUtil.restoreClip(graphics);
                    Graphics g2 = graphics;
                    Callback list1 = list;
                    if(list.showBar && list1.arrowFlags != 0)
                    {
                        // Bar size and position use 16.16 fixed point. A view of 80 over text of
                        // 160 gives ratio 32768 (one half) and a 40-pixel bar, and a scroll offset
                        // of 40 places it 20 pixels below list.top. The bar sits barOffset to the
                        // right of the text view and appears only when showBar is set and
                        // arrowFlags is nonzero.
                        int ratio = (list1.viewHeight << 16) / list1.textHeight;
                        int barH = (list1.viewHeight * ratio) >> 16;
                        int barY = ((list1.scrollOffset * ratio) >> 16) + list1.top;
                        GraphicsUtil.fillRect(g2, list1.textX + list1.barOffset + list1.viewWidth, barY, list1.barWidth, barH, list1.barFillColor);
                        GraphicsUtil.drawRect(g2, list1.textX + list1.barOffset + list1.viewWidth, barY, list1.barWidth, barH, list1.barColor);
                    }
                    Graphics g3 = graphics;
                    Callback list2 = list;
                    if(list.hasArrows && list2.arrowImage != null)
                    {
                        int centerX = list2.textX + (list2.viewWidth >> 1);
                        int topY = list2.top;
                        int bottomY = list2.top + ( list2.viewHeight);
                        // Bit 1 of arrowFlags draws the arrow at the top edge; bit 2 draws it at
                        // the bottom edge with transform 3 instead of 0. The anchor values 33 and
                        // 17 equal MIDP's HCENTER|BOTTOM and HCENTER|TOP.
                        if((list2.arrowFlags & 1) == 1)
                        {
                            GraphicsUtil.drawImageTransformed(g3, list2.arrowImage, centerX + list2.arrowTopX, topY + list2.arrowTopY, 33, 0);
                        }
                        if((list2.arrowFlags & 2) == 2)
                        {
                            GraphicsUtil.drawImageTransformed(g3, list2.arrowImage, centerX + list2.arrowBottomX, bottomY + list2.arrowBottomY, 17, 3);
                        }
                    }
                }
            }
            
        }
    }

    /**
     * Frame thickness on the left: the skin piece that setBounds uses for that edge, else 1 with a
     * border, else 0.
     */
    public final int getLeftInset()
    {
        if(skin != null)
        {
            return skin.getPieceWidth(7);
        }
        if(hasBorder)
        {
            return 1;
        }
        return 0;
    }

    /**
     * The right side uses piece 6, as setBounds does.
     */
    public final int getRightInset()
    {
        if(skin != null)
        {
            return skin.getPieceWidth(6);
        }
        if(hasBorder)
        {
            return 1;
        }
        return 0;
    }

    /**
     * The bottom uses piece 5, as setBounds does.
     */
    public final int getBottomInset()
    {
        if(skin != null)
        {
            return skin.getPieceHeight(5);
        }
        if(hasBorder)
        {
            return 1;
        }
        return 0;
    }

    /**
     * The top uses piece 4, as setBounds does.
     */
    public final int getTopInset()
    {
        if(skin != null)
        {
            return skin.getPieceHeight(4);
        }
        if(hasBorder)
        {
            return 1;
        }
        return 0;
    }
}
