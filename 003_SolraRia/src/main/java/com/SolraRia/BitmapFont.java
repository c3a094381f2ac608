/*
 * Draws text from one glyph atlas image, loaded from a binary resource that holds a charset
 * string, a line height, a table of glyph rectangles and the bytes of the image. Text is handled
 * as arrays of charset indices, made from a String by encode or taken from the GameData text table
 * by lookupChars. Every draw and measure path uses charWidth, which adds charSpacing to the
 * glyph's stored width. drawChars can align a line, put a padded background behind it, and replace
 * a character that follows the marker character with a cell from the variant image set by
 * setVariants.
 */
package com.SolraRia;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private String charset;
	private int lineHeight;
	private Image glyphImage;
	/**
	 * One row per charset index: the glyph's source x, y, width and height in glyphImage.
	 */
	private short[][] glyphRects;
	private int charSpacing;
	/**
	 * Charset index that switches the next character to its variant glyph; setVariants sets it to
	 * -1 when there is no variant image, so no index matches.
	 */
	private int markerChar;
	private int variantCount;
	private Image variantImage;
	private int variantWidth;
	private int variantHeight;
	/**
	 * Charset indices of the characters that have variant glyphs, in the order of their cells in
	 * variantImage.
	 */
	private int[] variantChars;
	private int padding;
	private Image backgroundImage;
	private int backgroundWidth;
	private int backgroundHeight;
	private int shadowColor;
	private int highlightColor;
	private boolean loadPending;
	/**
	 * Width of the last line drawn by drawChars, widened by twice the padding when a background
	 * was drawn; drawX is that line's left edge, shifted left by the padding.
	 */
	private int textWidth;
	private int drawX;

	public BitmapFont(String fontPath) {
		loadFont(fontPath);
	}

	public final void drawChars(Graphics g, char[] chars, int x, int y,
			int width, int height, int align, boolean hasBackground) {
		int textWidth = measureChars(chars);
		int lineHeight = this.lineHeight;
		// Bit 4 centres horizontally, bit 8 centres vertically and bit 2 right-aligns. For
		// example, width 100 with a 40-pixel text and bit 4 moves x by 50 - 20 = 30.
		if ((align & 4) == 4) {
			x += (width >> 1) - (textWidth >> 1);
		}
		if ((align & 8) == 8) {
			y += (height >> 1) - (lineHeight >> 1);
		}
		if ((align & 2) == 2) {
			x += width - textWidth;
		}
		drawX = x - padding;
		this.textWidth = measureChars(chars);
		if (hasBackground) {

			if (backgroundImage != null) {
				// The background image is centred vertically on the line, so a 20-pixel-high image
				// behind a 12-pixel line starts 4 pixels above y.
				int backgroundY = y
						- (GraphicsHelper.imageHeight(backgroundImage) - this.lineHeight)
						/ 2;
				int backgroundX = x - padding;
				// The image is fitted to the text by drawing its leftmost subWidth columns and
				// then its rightmost subWidth columns, so its two ends frame the text with padding
				// on each side.
				int subWidth = (textWidth / 2) + padding;
				int subHeight = backgroundHeight;

				// draw left portion of background
				GraphicsHelper.drawRegion(g, backgroundImage, backgroundX, backgroundY,
						0, 0, subWidth, subHeight);

				// draw right portion of background
				GraphicsHelper.drawRegion(g, backgroundImage, backgroundX + subWidth,
						backgroundY, backgroundWidth - subWidth, 0, subWidth,
						subHeight);
			} else {
				// fill box
				GraphicsHelper.setColor(g, shadowColor);
				GraphicsHelper.fillRect(g, x - padding, y, textWidth + (padding << 1),
						this.lineHeight);
				// outline box
				GraphicsHelper.setColor(g, highlightColor);
				GraphicsHelper.drawRect(g, x - padding, y, textWidth + (padding << 1),
						this.lineHeight);

			}

			// Moves drawX a further padding to the left and widens the recorded width by the
			// padding on both sides.
			drawX -= padding;
			this.textWidth += (padding << 1);
		}
		char[] buffer = chars;
		int length = buffer.length;
		int i = 0;
		boolean isVariant = false;
		// Variant glyphs are bottom-aligned to the line by moving them down by the height
		// difference.
		int variantDy = lineHeight - variantHeight;
		for (int i0 = 0; i0 < length; i0++) {
			char charIndex = buffer[i];
			int charWidth = charWidth(charIndex);
			// the marker character switches the next character to its variant glyph
			if (charIndex == markerChar) {
				i++;
				isVariant = true;
				continue;
			}
			if (isVariant) {
				isVariant = false;
				int index = -1;

				// Only variantCount - 1 entries exist, because the first character given to
				// setVariants is the marker rather than a variant.
				for (int j = 0; j < variantCount - 1; j++) {
					if (variantChars[j] == charIndex) {
						index = j;
						break;
					}
				}
				// A variant advances x by the cell width plus spacing. A character with no variant
				// falls through and is drawn from the normal atlas.
				if (index != -1) {
					GraphicsHelper.drawRegion(g, variantImage, x, y + variantDy, index
							* variantWidth, 0, variantWidth, variantHeight);
					x += variantWidth + charSpacing;
					i++;
					continue;
				}
			}
			drawGlyph(g, charIndex, x, y);
			x += charWidth;
			i++;
		}
	}

	public final void drawString(Graphics g, String text, int x, int y,
			int width, int height, int align, boolean hasBackground) {
		drawChars(g, encode(text), x, y, width, height, align, hasBackground);
	}

	public final void drawCharCode(Graphics g, int code, int x, int y,
			int width, int height, int align, boolean hasBackground) {
		drawChars(g, lookupChars(code), x, y, width, height, align,
				hasBackground);
	}

	/**
	 * Draws without alignment. At selectedIndex it adds four cells of tagImage: cell 2 above the
	 * glyph, cell 3 below it, cell 0 left of the whole field and cell 1 right of it. The left cell
	 * is skipped for the first character and the right cell for the last.
	 */
	public final void drawHighlighted(Graphics g, Image tagImage,
			char[] chars, int x, int y, int width, int selectedIndex) {
		int lineHeight = this.lineHeight;
		int length = chars.length;
		int startX = x;
		int endX = x + width;
		int tagWidth = GraphicsHelper.imageWidth(tagImage) / 4;
		int tagHeight = GraphicsHelper.imageHeight(tagImage);
		int tagDy = (lineHeight >> 1) - (tagHeight >> 1);
		for (int i0 = 0; i0 < length; i0++) {
			char charIndex = chars[i0];
			int charWidth = charWidth(charIndex);
			drawGlyph(g, charIndex, x, y);
			if (i0 == selectedIndex) {
				int centerDx = (charWidth >> 1) - (tagWidth >> 1);
				GraphicsHelper.drawRegion(g, tagImage, x + centerDx,
						y - tagHeight, tagWidth << 1, 0, tagWidth, tagHeight);
				GraphicsHelper.drawRegion(g, tagImage, x + centerDx, y
						+ lineHeight, tagWidth * 3, 0, tagWidth, tagHeight);
				if (i0 != 0) {
					GraphicsHelper.drawRegion(g, tagImage, startX - tagWidth, y
							+ tagDy, 0, 0, tagWidth, tagHeight);
				}
				if (i0 < length - 1) {
					GraphicsHelper.drawRegion(g, tagImage, endX, y + tagDy, tagWidth,
							0, tagWidth, tagHeight);
				}
			}
			x += charWidth;
		}
	}

	private void drawGlyph(Graphics g, int charIndex, int x, int y) {
		// Masking with 0xFFFF reads each stored short as unsigned, so values from 32768 to 65535
		// stay positive.
		int srcX = glyphRects[charIndex][0] & 0xFFFF;
		int srcY = glyphRects[charIndex][1] & 0xFFFF;
		int srcWidth = glyphRects[charIndex][2] & 0xFFFF;
		int srcHeight = glyphRects[charIndex][3] & 0xFFFF;
		GraphicsHelper.drawRegion(g, glyphImage, x, y, srcX, srcY, srcWidth,
				srcHeight);
	}

	/**
	 * The text's chars are used directly as charset indices, as getString shows by mapping them
	 * back through charset.
	 */
	public static char[] lookupChars(int textIndex) {
		return GameData.texts[textIndex].toCharArray();
	}

	public final String getString(int textIndex) {
		char[] chars = lookupChars(textIndex);
		StringBuffer sb = new StringBuffer(chars.length);
		for (int j = 0; j < chars.length; j++) {
			sb.append(charset.charAt(chars[j]));
		}
		return new String(sb);
	}

	/**
	 * A character missing from charset is skipped, so its slot keeps the array default of index 0.
	 */
	public final char[] encode(String s) {
		char[] encoded = new char[s.length()];
		for (int i = 0; i < encoded.length; i++) {
			int idx = charset.indexOf(s.charAt(i));
			if (idx != -1) {
				encoded[i] = (char) idx;
			} else {
				continue;
			}
		}
		return encoded;
	}

	public final void setBackground(Image image) {
		setBackgroundWithPadding(4, image);
	}

	/**
	 * A null image switches to a black filled box with a green outline and forces padding to 4,
	 * ignoring pad.
	 */
	public final void setBackgroundWithPadding(int pad, Image image) {
		padding = pad;
		if (image != null) {
			backgroundImage = image;
			backgroundWidth = GraphicsHelper.imageWidth(image);
			backgroundHeight = GraphicsHelper.imageHeight(image);
		} else {
			padding = 4;
			shadowColor = 0;
			highlightColor = 0x00FF00;
			backgroundImage = null;
		}
	}

	/**
	 * Removes one spacing so the gap after the last glyph is not counted. For example, three
	 * 6-pixel glyphs at spacing -2 give 3 * 4 - (-2) = 14.
	 */
	public final int measureChars(char[] chars) {
		int width = 0;
		for (int i = 0; i < chars.length; i++) {
			width += charWidth(chars[i]);
		}
		return width - charSpacing;
	}

	public final int measureString(String s) {
		return measureChars(encode(s));
	}

	public final int measureCharCode(int textIndex) {
		return measureChars(lookupChars(textIndex));
	}

	public final int charWidth(int charIndex) {
		return glyphRects[charIndex][2] + charSpacing;
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	public final void setSpacing(int spacing) {
		charSpacing = spacing;
	}

	/**
	 * Fields are read in the fixed order of the resource. Any exception ends the read and is
	 * caught here, so fields after the failing read keep their defaults and loadPending stays
	 * unchanged.
	 */
	private void loadFont(String fontPath) {
		try {
		  InputStream reader = ResourceReader.open(fontPath);
		  DataInputStream dis = new DataInputStream(reader);
		  charset = dis.readUTF();
		  lineHeight = dis.readShort();
		  short glyphCount = dis.readShort();
		  glyphRects = new short[glyphCount][4];
		  for (int i = 0; i < glyphCount; i++) {
			glyphRects[i][0] = dis.readShort();
			glyphRects[i][1] = dis.readShort();
			glyphRects[i][2] = dis.readShort();
			glyphRects[i][3] = dis.readShort();
		  }
		  // The image length is read as an unsigned short, which limits the embedded image to
		  // 65535 bytes.
		  int imgSize = dis.readUnsignedShort();
		  byte[] imgData = new byte[imgSize];
		  dis.readFully(imgData);
		  glyphImage = Image.createImage(imgData, 0, imgData.length);
		  dis.close();
		  loadPending = false;
		} catch (Exception e) {
		}
	}

	/**
	 * The first character of variantChars is the marker and the rest have variants. The image is
	 * split into one equal cell per remaining character, so four characters give three cells of
	 * width imageWidth / 3.
	 */
	public final void setVariants(Image tagImage, String variantChars) {
		variantImage = tagImage;
		if (variantImage != null) {
			variantCount = variantChars.length();
			markerChar = charset.indexOf(variantChars.charAt(0));
			this.variantChars = new int[variantCount];
			variantWidth = GraphicsHelper.imageWidth(variantImage)
					/ (variantCount - 1);
			variantHeight = GraphicsHelper.imageHeight(variantImage);
			for (int i = 0; i < variantCount - 1; i++) {
				this.variantChars[i] = charset
						.indexOf(variantChars.charAt(i + 1));
			}
		} else {
			variantCount = 1;
			markerChar = -1;
		}
	}
}
