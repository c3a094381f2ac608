/*
 * Wraps a glyph-encoded char array into lines that fit the view width, and keeps a clamped
 * vertical scroll offset. setBounds does the wrapping and stores each line as a packed int.
 * handleKey scrolls one line height at a time and recomputes the flags that show whether more text
 * lies above or below. The constructor wraps before setStyle can run, so the scroll bar width only
 * reduces the wrap width at a later setBounds call.
 */
package com.SolraRia;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// Scrolling text box painted by Pane: wrapped lines of glyph indices, scroll bar and arrows.
public final class TextLayout {
    public BitmapFont font;
    public char[] text;
    /**
     * Each entry is an Integer packed as start << 16 | length; for example, start 12 with length
     * 30 gives 786462.
     */
    public Vector lines;
    public int left;
    public int top;
    public int viewWidth;
    public int viewHeight;
    public int contentHeight;
    public int scrollY;
    public int align;
    public boolean showScrollBar;
    /**
     * Bit 1 is set when content lies above the view, bit 2 when content lies below it.
     */
    public int scrollFlags;
    public int scrollBarGap;
    public int scrollBarWidth;
    public int scrollBarColor;
    public int scrollBarBorderColor;
    public boolean showArrows;
    public Image arrowImage;
    public int upArrowX;
    public int upArrowY;
    public int downArrowX;
    public int downArrowY;

    public TextLayout(BitmapFont f, char[] text, int x, int y, int w, int h, int align) {
        this.font = f;
        this.text = text;
        this.align = align;
        setBounds(x, y, w, h);
    }

    public final void setArrowOffsets(int upX, int upY, int downX, int downY) {
        this.upArrowX = upX;
        this.upArrowY = upY;
        this.downArrowX = downX;
        this.downArrowY = downY;
    }

    public final void setStyle(boolean bar, int gap, int width, int color, int border) {
        this.showScrollBar = bar;
        this.scrollBarGap = gap;
        this.scrollBarWidth = width;
        this.scrollBarColor = color;
        this.scrollBarBorderColor = border;
    }

    public final void setArrows(boolean arrows, Image arrow) {
        this.showArrows = arrows;
        this.arrowImage = arrow;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.left = x;
        this.top = y;
        this.viewWidth = w - (this.showScrollBar ? this.scrollBarGap + this.scrollBarWidth : 0);
        this.viewHeight = h;
        this.lines = new Vector();
        char newline = this.font.encode("\n")[0];
        char space = this.font.encode(" ")[0];
        // The negated width of an empty string is taken off each measured width before it is
        // compared with the view width.
        int spacing = -this.font.measure(new char[0]);
        int start = 0;
        int width = 0;
        int lastSpace = -1;
        for (int i = 0; i < this.text.length; i++) {
            char ch = this.text[i];
            if (ch == newline) {
                // A newline ends the line and is kept in it, as end is i + 1.
                addLine(start, i + 1);
                start = i + 1;
                width = 0;
                lastSpace = -1;
                continue;
            }
            if (ch == space) {
                lastSpace = i;
            }
            width += this.font.glyphAdvance(ch);
            // Wraps at the last space after the line start and drops that space; with no such
            // space, it breaks before the current glyph. The i > start test keeps a single
            // over-wide glyph on its own line. The width is then recomputed for the carried-over
            // glyphs. Ignoring spacing, with 10-pixel glyphs, a width of 50 and "abc def": at 'e'
            // the width is 60, so "abc" is emitted and the width restarts at 20.
            if (width - spacing > this.viewWidth && i > start) {
                if (lastSpace > start) {
                    addLine(start, lastSpace);
                    start = lastSpace + 1;
                } else {
                    addLine(start, i);
                    start = i;
                }
                lastSpace = -1;
                width = 0;
                for (int j = start; j <= i; j++) {
                    width += this.font.glyphAdvance(this.text[j]);
                }
            }
        }
        if (start < this.text.length) {
            addLine(start, this.text.length);
        }
        this.contentHeight = this.lines.size() * this.font.getLineHeight();
        // Re-clamps the scroll offset and recomputes the flags after the text is rewrapped.
        scrollBy(0);
    }

    private void addLine(int start, int end) {
        this.lines.addElement(new Integer(start << 16 | (end - start)));
    }

    public final void handleKey(int key) {
        if (key == -1) {
            scrollBy(-this.font.getLineHeight());
        } else if (key == -2) {
            scrollBy(this.font.getLineHeight());
        }
    }

    private void scrollBy(int dy) {
        // When the content fits, max is negative. The final check then clamps scrollY to 0 and
        // both flags stay clear; for example, content 40 in a view of 100 gives max -60 and
        // scrollY 0.
        int max = this.contentHeight - this.viewHeight;
        this.scrollY += dy;
        if (this.scrollY > max) {
            this.scrollY = max;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        this.scrollFlags = (this.scrollY > 0 ? 1 : 0) | (this.scrollY < max ? 2 : 0);
    }
}
