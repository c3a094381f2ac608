/*
 * Draws text from a font image whose glyph rectangles, charset and line height are read from one
 * resource, where text is held as arrays of charset positions rather than Unicode characters.
 * encode and stringOf convert between Unicode strings and these position arrays, and charsOf
 * fetches position arrays from GameScreen.langCache. measure and glyphAdvance supply the widths
 * that drawChars uses for alignment and for an optional background sized around the text.
 * setSymbols must be called before drawing symbols: it defines a separator position, and a
 * character after the separator is drawn as a sprite column instead of a glyph. drawHighlight
 * draws four-part markers around one selected character.
 */
package com.SolraRia;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private short[][] glyphTable;
    private Image fontImage;
    private int lineHeight;
    private int charSpacing;
    private String charset;
    private int imageWidth;
    private int imageHeight;
    private Image backgroundImage;
    private int fillColor;
    private int borderColor;
    private int xOffset;
    private int cursorX;
    private int textWidth;
    private boolean loaded;
    private int symbolCount;
    private int separatorChar;
    private Image symbolImage;
    private int[] symbolIndexes;
    private int symbolWidth;
    private int symbolHeight;

    public BitmapFont(String resourcePath) {
        load(resourcePath);
    }

    /**
     * The align bits are combined: 4 centres horizontally, 8 centres vertically, 2 right-aligns.
     * For example, width 100 with text 40 wide moves x by 50 - 20 = 30 when centring.
     */
    public final void drawChars(Graphics g, char[] chars, int x, int y, int width, int height, int align, boolean withBackground) {
        int totalWidth = measure(chars);
        int lineH = this.lineHeight;
        
        // Apply alignment
        if ((align & 4) == 4) { // Center horizontally
            x += (width >> 1) - (totalWidth >> 1);
        }
        if ((align & 8) == 8) { // Center vertically
            y += (height >> 1) - (lineH >> 1);
        }
        if ((align & 2) == 2) { // Align right
            x += width - totalWidth;
        }

        boolean isSymbolMode = false; // Flag when processing a symbol character
        cursorX = x - xOffset;
        textWidth = measure(chars);

        // Draw background if needed
        if (withBackground) {
            // With an image, the text width plus xOffset on each side is split into a left half
            // taken from the image's left edge and a right half taken from its right edge. For
            // example, textW 40 and xOffset 4 give halfW 24, so the background spans 48 pixels
            // from x - 4. Without an image, a filled and outlined rectangle of the same width is
            // drawn instead.
            int textW = measure(chars);
            if (backgroundImage != null) {
                int bgH = Utils.getImageHeight(backgroundImage);
                // Centres the background image vertically on the text line.
                int bgY = y - (bgH - lineHeight) / 2;
                int halfW = (textW / 2 + xOffset);
                
                // Left part from the image's left edge, right part from its right edge
                Utils.drawImageRegion(g, backgroundImage, x - xOffset, bgY, 0, 0, halfW, imageHeight);
                Utils.drawImageRegion(g, backgroundImage, x + halfW - xOffset, bgY, imageWidth - halfW, 0, halfW, imageHeight);
            } else {
                Utils.setColor(g, fillColor);
                Utils.fillRect(g, x - xOffset, y, textW + xOffset + xOffset, lineHeight);
                Utils.setColor(g, borderColor);
                Utils.drawRect(g, x - xOffset, y, textW + xOffset + xOffset, lineHeight);
            }
            cursorX -= xOffset;
            textWidth += xOffset + xOffset;
        }

        // Aligns the bottom of each symbol sprite with the bottom of the line.
        int yOffset = this.lineHeight - this.symbolHeight;
        
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            int charWidth = glyphAdvance(ch);
            
            // The separator itself draws nothing and does not move x. It only switches the
            // following character to a symbol lookup.
            if (ch == separatorChar) {
                // This character is a symbol separator - next char is the symbol
                isSymbolMode = true;
            } else {
                if (isSymbolMode) {
                    // Draw symbol instead of normal character
                    isSymbolMode = false;
                    int symbolIndex = -1;
                    // Check if we have this symbol
                    for (int j = 0; j < symbolCount - 1; j++) {
                        if (symbolIndexes[j] == ch) {
                            symbolIndex = j;
                            break;
                        }
                    }
                    if (symbolIndex != -1) {
                        Utils.drawImageRegion(g, symbolImage, x, y + yOffset, symbolIndex * symbolWidth, 0, symbolWidth, symbolHeight);
                        x += symbolWidth + charSpacing;
                    } else {
                        drawGlyph(g, ch, x, y);
                        x += charWidth;
                    }
                } else {
                    drawGlyph(g, ch, x, y);
                    x += charWidth;
                }
            }
        }
    }

    public final void drawString(Graphics g, String text, int x, int y, int width, int height, int align, boolean withBackground) {
        drawChars(g, encode(text), x, y, width, height, align, withBackground);
    }

    public final void drawStringAt(Graphics g, int index, int x, int y, int width, int height, int align, boolean withBackground) {
        drawChars(g, charsOf(index), x, y, width, height, align, withBackground);
    }

    /**
     * The highlight image is four equal columns: left, right, top and bottom markers. The top and
     * bottom markers sit above and below the selected character. The left and right markers sit
     * just outside the x to x + width span, and they are left out when the selection is the first
     * or the last character. For example, charW 10 and a part width of 6 place the top and bottom
     * markers 5 - 3 = 2 pixels right of the glyph.
     */
    public final void drawHighlight(Graphics g, Image highlightImg, char[] chars, int x, int y, int width, int currentIndex) {
        int len = chars.length;
        int lineH = this.lineHeight;
        
        int leftX = x;
        int rightX = x + width;
        
        int imgW = Utils.getImageWidth(highlightImg);
        imgW /= 4; // Four highlight parts side by side
        int imgH = Utils.getImageHeight(highlightImg);
        
        // Centres the left and right markers vertically on the line.
        int offsetY = (lineH >> 1) - (imgH >> 1);

        for (int i = 0; i < len; i++) {
            char ch = chars[i];
            int charW = glyphAdvance(ch);
            
            drawGlyph(g, ch, x, y);
            
            // Draw highlight around current selected character
            if (i == currentIndex) {
                int offsetX = (charW >> 1) - (imgW >> 1);
                int x2 = x + offsetX; // Centered on the selected character
                
                // Above and below the selected character
                Utils.drawImageRegion(g, highlightImg, x2, y - imgH, imgW << 1, 0, imgW, imgH); // Top
                Utils.drawImageRegion(g, highlightImg, x2, y + lineH, imgW * 3, 0, imgW, imgH); // Bottom
                
                // At the left and right ends of the line
                if (i != 0) {
                    Utils.drawImageRegion(g, highlightImg, leftX - imgW, y + offsetY, 0, 0, imgW, imgH); // Left
                }
                if (i < len - 1) {
                    Utils.drawImageRegion(g, highlightImg, rightX, y + offsetY, imgW, 0, imgW, imgH); // Right
                }
            }
            x += charW;
        }
    }

    private void drawGlyph(Graphics g, int index, int x, int y) {
        // The mask reads each stored short as an unsigned value from 0 to 65535.
        int srcX = glyphTable[index][0] & 0xFFFF;
        int srcY = glyphTable[index][1] & 0xFFFF;
        int width = glyphTable[index][2] & 0xFFFF;
        int height = glyphTable[index][3] & 0xFFFF;
        Utils.drawImageRegion(g, fontImage, x, y, srcX, srcY, width, height);
    }

    /**
     * The cached strings hold charset positions, not display characters, so the result can be
     * passed straight to drawChars or measure.
     */
    public static char[] charsOf(int index) {
        return GameScreen.langCache[index].toCharArray();
    }

    /**
     * Maps each charset position back to its character, the inverse of encode.
     */
    public final String stringOf(int index) {
        char[] chars = charsOf(index);
        StringBuffer sb = new StringBuffer(chars.length);
        for (int i = 0; i < chars.length; i++) {
            sb.append(charset.charAt(chars[i]));
        }
        return new String(sb);
    }

    public final char[] encode(String text) {
        int len = text.length();
        char[] result = new char[len];
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            int charIndex = charset.indexOf(ch);
            // Characters missing from the charset keep the array's default value 0, so the result
            // always has the same length as the text.
            if (charIndex == -1) continue; // Character not found
            result[i] = (char) charIndex;
        }
        return result;
    }

    public final void setBackground(Image bgImage) {
        setBackgroundSpacing(4, bgImage);
    }

    /**
     * With an image, the given spacing becomes the horizontal padding and the image size is cached
     * for the split draw. With null, the spacing argument is ignored: padding is forced to 4, and
     * the fill and border colours used by the rectangle background are set.
     */
    public final void setBackgroundSpacing(int spacing, Image bgImage) {
        xOffset = spacing;
        if (bgImage != null) {
            backgroundImage = bgImage;
            imageWidth = Utils.getImageWidth(backgroundImage);
            imageHeight = Utils.getImageHeight(backgroundImage);
        } else {
            // Default: black fill with a green border
            fillColor = 0; // Black
            borderColor = 65280; // Green
            xOffset = 4;
            backgroundImage = null;
        }
    }

    /**
     * Sums every glyph advance, then removes the spacing that follows the last glyph. For example,
     * widths 5, 6 and 7 with spacing -2 give 3 + 4 + 5 + 2 = 14. An empty array returns
     * -charSpacing.
     */
    public final int measure(char[] chars) {
        int width = 0;
        for (char ch : chars) {
            width += glyphAdvance(ch);
        }
        return width - charSpacing; // Subtract last character spacing
    }

    public final int measureIndex(int index) {
        return measure(charsOf(index));
    }

    public final int glyphAdvance(int index) {
        return glyphTable[index][2] + charSpacing;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    /**
     * Changes every later glyphAdvance and measure result, including those used for alignment.
     */
    public final void setSpacing(int spacing) {
        charSpacing = spacing;
    }

    /**
     * Resource layout: a UTF charset, a short line height, a short glyph count, four shorts per
     * glyph (x, y, width, height), an unsigned short image byte length, then the image bytes. Any
     * exception is caught and ignored, so fields not yet read keep their defaults.
     */
    private void load(String resourcePath) {
        try {
            // Load font data from resource
            DataInputStream in = new DataInputStream(ResourceLoader.openStream(resourcePath));
            
            // Read charset
            charset = in.readUTF();
            
            // Read line height
            lineHeight = in.readShort();
            
            // Read glyph table
            short glyphCount = in.readShort();
            glyphTable = new short[glyphCount][4];
            for (int i = 0; i < glyphCount; i++) {
                glyphTable[i][0] = in.readShort(); // X position
                glyphTable[i][1] = in.readShort(); // Y position
                glyphTable[i][2] = in.readShort(); // Width
                glyphTable[i][3] = in.readShort(); // Height
            }
            
            // Read image data
            int imageSize = in.readUnsignedShort();
            byte[] imageData = new byte[imageSize];
            in.readFully(imageData);
            fontImage = Image.createImage(imageData, 0, imageData.length);
            
            in.close();
            loaded = false;
        } catch (Exception e) {
        }
    }

    /**
     * The first character of symbols is the separator, and each later character maps to one
     * equal-width column of the sprite image. For example, "#abc" with a 60-pixel-wide image gives
     * three 20-pixel columns, so 'b' after '#' is drawn from source x 20. With a null image,
     * separatorChar -1 matches no position and the symbol lookup is skipped.
     */
    public final void setSymbols(Image sprites, String symbols) {
        symbolImage = sprites;
        if (symbolImage != null) {
            symbolCount = symbols.length();
            separatorChar = charset.indexOf(symbols.charAt(0));
            symbolIndexes = new int[symbolCount];
            symbolWidth = Utils.getImageWidth(symbolImage) / (symbolCount - 1);
            symbolHeight = Utils.getImageHeight(symbolImage);
            for (int i = 0; i < symbolCount - 1; i++) {
                symbolIndexes[i] = charset.indexOf(symbols.charAt(i + 1));
            }
        } else {
            symbolCount = 1;
            separatorChar = -1;
        }
    }
}
