/*
 * A rectangular window that paints, in order, a background (a tiled or single image, else a solid
 * fill), a frame (an eight-frame sprite skin, else a one-pixel rectangle), an optional OptionList,
 * and a scrollable TextLayout. setBounds works out the inner clip rectangle from the skin's edge
 * frames, or a one-pixel inset without a skin, and then resizes the content to fit it. Key events
 * are passed to both menu and content, and only while visible is set.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pane {

	private boolean visible;
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;

	// background
	private boolean tiled;
	private int tileWidth;
	private int tileHeight;
	private int padding;
	private Image image;
	private int backgroundColor;
	private boolean hasBackground;
	public Sprite skin = null;

	// border
	public int borderColor;
	public boolean hasBorder;

	// contents
	public OptionList menu;
	public TextLayout content;

	public Pane() {
		hasBorder = false;
		borderColor = 0xFF00FF;
		tiled = false;
		tileWidth = tileHeight = padding = 0;
		image = null;
		hasBackground = false;
		backgroundColor = 0xFF0000;
		visible = true;
	}

	public final void setBounds(int x0, int y0, int width0, int height0) {
		x = x0;
		y = y0;
		width = width0;
		height = height0;
		if (skin == null) {
			clipX = x0 + 1;
			clipY = y0 + 1;
			clipWidth = width0 - 2;
			clipHeight = height0 - 2;
		} else {
			// Skin frames are 0 to 3 for the top-left, top-right, bottom-left and bottom-right
			// corners, 4 and 5 for the top and bottom edges, and 6 and 7 for the left and right
			// edges.
			clipX = x0 + skin.getFrameWidth(6);
			clipY = y0 + skin.getFrameHeight(4);
			clipWidth = width0 - skin.getFrameWidth(7) - skin.getFrameWidth(6);
			clipHeight = height0 - skin.getFrameHeight(4) - skin.getFrameHeight(5);
		}
		// Applies the new clip rectangle to any existing content so the text area follows the
		// pane.
		setContent(content);
	}

	public final void setBackgroundColor(int color) {
		// 0x666666 works as a no-background colour: setting it turns the fill off.
		hasBackground = (color != 0x666666);
		backgroundColor = color;
	}

	public final void setBackground(Image tiled0, boolean isTiled) {
		image = tiled0;
		tileWidth = Utils.getImageWidth(image);
		tileHeight = Utils.getImageHeight(image);
		tiled = isTiled;
	}

	public final void setSkin(Sprite skin0) {
		skin = skin0;
		// Runs setBounds again because the clip insets depend on the skin's frame sizes.
		setBounds(x, y, width, height);
	}

	public final void setContent(TextLayout content0) {
		content = content0;
		if (content != null)
			content.setBounds(clipX, clipY, clipWidth, clipHeight);
	}

	public final void handleKey(int event) {
		if (!visible) {
			return;
		}
		if (menu != null) {
			menu.moveFocus(event);
		}
		if (content != null) {
			content.handleKey(event);
		}
	}

	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		if (image != null) {
			Utils.pushClip(g);
			Utils.setClip(g, x, y, width, height);
			if (tiled) {
				// One extra column and row cover the partial tiles at the right and bottom; the
				// clip cuts off the overflow. For example, a 50-wide pane with 16-pixel tiles
				// draws 50 / 16 + 1 = 4 columns.
				int cols = width / tileWidth + 1;
				int rows = height / tileHeight + 1;
				for (int j = 0; j < rows; j++) {
					for (int i = 0; i < cols; i++) {
						Utils.drawImage(g, image, x + i * tileWidth, y + j
								* tileHeight);
					}
				}
			} else {
				int xx = 0;
				int yy = 0;
				Utils.drawImage(g, image, x + xx, y + yy);
			}
			Utils.popClip(g);
		} else if (hasBackground) {
			// Without an image, the fill covers only the clip rectangle inside the frame.
			Utils.fillRectColored(g, clipX, clipY, clipWidth, clipHeight,
					backgroundColor);
		}
		if (skin != null) {
			Utils.pushClip(g);
			// horizontal edges
			int innerWidth = width - (skin.getFrameWidth(0) << 1);
			Utils.setClip(g, x + skin.getFrameWidth(0), y, innerWidth, height);
			for (int dx = skin.getFrameWidth(0); dx <= innerWidth + skin.getFrameWidth(0); dx += skin
					.getFrameWidth(4)) {
				skin.draw(g, 4, x + dx, y);
				skin.draw(g, 5, x + dx, y + height - skin.getFrameHeight(5));
			}
			// vertical edges
			int innerHeight = height - (skin.getFrameHeight(0) << 1);
			Utils.setClip(g, x, y + skin.getFrameHeight(0), width, innerHeight);
			for (int dy = skin.getFrameHeight(0); dy <= innerHeight + skin.getFrameHeight(0); dy += skin
					.getFrameHeight(7)) {
				skin.draw(g, 6, x, y + dy);
				skin.draw(g, 7, x + width - skin.getFrameWidth(7), y + dy);
			}
			// corners
			Utils.setClip(g, x, y, width, height);
			int rightX = x + width - skin.getFrameWidth(1);
			int bottomY = y + height - skin.getFrameHeight(2);
			skin.draw(g, 1, rightX, y);
			skin.draw(g, 0, x, y);
			skin.draw(g, 3, rightX, bottomY);
			skin.draw(g, 2, x, bottomY);
			Utils.popClip(g);
		} else if (hasBorder) {
			Utils.drawRectColored(g, x, y, width - 1, height - 1, borderColor);
		}
		if (menu != null) {
			menu.draw(g);
		}
		if (content != null) {
			TextLayout box = content;
			if (box.lines != null) {
				int top = box.top;
				// center text that is shorter than the view
				if (box.contentHeight - box.viewHeight < 0) {
					top += (box.viewHeight - box.contentHeight) / 2;
				}
				Utils.pushClip(g);
				Utils.setClip(g, box.left, top, box.viewWidth, box.viewHeight);
				for (int line = 0; line < box.lines.size(); line++) {
					// Each line sits one line height below the previous one, moved up by scrollY,
					// and is drawn only if it overlaps the view (lineY between -lineHeight and
					// viewHeight).
					int lineY = line * box.font.getLineHeight() - box.scrollY;
					if (-box.font.getLineHeight() < lineY && lineY < box.viewHeight) {
						// each entry packs the start offset (high 16 bits) and length (low 16 bits)
						int range = ((Integer) box.lines.elementAt(line)).intValue();
						int start = range >> 16;
						int length = range & 0xFFFF;
						if (length > 1) {
							char[] chars = new char[length];
							System.arraycopy(box.text, start, chars, 0, length);
							box.font.drawChars(g, chars, box.left, top + lineY,
									box.viewWidth, box.viewHeight, box.align, false);
						}
					}
				}
				Utils.popClip(g);
				// scroll bar
				if (box.showScrollBar && box.scrollFlags != 0) {
					// Fixed point with 16 fraction bits. For example, a 100-pixel view of 400
					// pixels of text gives ratio 16384 and a 25-pixel bar, and scrollY 200 places
					// the bar 50 pixels below top.
					int ratio = (box.viewHeight << 16) / box.contentHeight;
					int barHeight = box.viewHeight * ratio >> 16;
					int barY = (box.scrollY * ratio >> 16) + box.top;
					Utils.fillRectColored(g, box.left + box.scrollBarGap
							+ box.viewWidth, barY, box.scrollBarWidth, barHeight,
							box.scrollBarColor);
					Utils.drawRectColored(g, box.left + box.scrollBarGap
							+ box.viewWidth, barY, box.scrollBarWidth, barHeight,
							box.scrollBarBorderColor);
				}
				// scroll arrows
				if (box.showArrows && box.arrowImage != null) {
					int centerX = box.left + (box.viewWidth >> 1);
					int arrowTop = box.top;
					int arrowBottom = box.top + box.viewHeight;
					// scrollFlags bit 1 shows the up arrow at the top edge and bit 2 the down
					// arrow at the bottom edge, both centred on the view plus their own offsets.
					if ((box.scrollFlags & 1) == 1) {
						Utils.drawImageFlipped(g, box.arrowImage, centerX
								+ box.upArrowX, arrowTop + box.upArrowY, 33, 0);
					}
					if ((box.scrollFlags & 2) == 2) {
						Utils.drawImageFlipped(g, box.arrowImage, centerX
								+ box.downArrowX, arrowBottom + box.downArrowY, 17, 3);
					}
				}
			}
		}
	}

	/**
	 * With a skin, these insets match those setBounds uses for the clip. Without one they are 1
	 * only when hasBorder is set, whereas setBounds always insets by 1.
	 */
	public final int getTopInset() {
		if (skin != null) {
			return skin.getFrameHeight(4);
		}
		return hasBorder ? 1 : 0;
	}

	public final int getBottomInset() {
		if (skin != null) {
			return skin.getFrameHeight(5);
		}
		return hasBorder ? 1 : 0;
	}

	public final int getRightInset() {
		if (skin != null) {
			return skin.getFrameWidth(7);
		}
		return hasBorder ? 1 : 0;
	}

	public final int getLeftInset() {
		if (skin != null) {
			return skin.getFrameWidth(6);
		}
		return hasBorder ? 1 : 0;
	}
}
