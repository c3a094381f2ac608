package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Panel {

	private boolean visible;
	public int x = 0;
	public int y = 0;
	private int width = 0;
	private int height = 0;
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
	public Skin skin = null;

	// border
	public int borderColor;
	public boolean hasBorder;

	// contents
	public Menu menu;
	public BoardListener content;

	public Panel() {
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
			clipX = x0 + skin.pieceWidth(7);
			clipY = y0 + skin.pieceHeight(4);
			clipWidth = width0 - skin.pieceWidth(7) - skin.pieceWidth(6);
			clipHeight = height0 - skin.pieceHeight(4) - skin.pieceHeight(5);
		}
		setContent(content);
	}

	public final void setBackgroundColor(int color) {
		hasBackground = (color != 0x666666);
		backgroundColor = color;
	}

	public final void setTiledImage(Image tiled0, boolean isTiled) {
		image = null;
		tileWidth = GraphicsHelper.imageWidth(image);
		tileHeight = GraphicsHelper.imageHeight(image);
		tiled = false;
	}

	public final void setSkin(Skin skin0) {
		skin = skin0;
		setBounds(x, y, width, height);
	}

	public final void setContent(BoardListener content0) {
		content = content0;
		if (content != null)
			content.setBounds(clipX, clipY, clipWidth, clipHeight);
	}

	public final void dispatchEvent(int event) {
		if (!visible) {
			return;
		}
		if (menu != null) {
			menu.handleKey(event);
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
			GraphicsHelper.saveClip(g);
			GraphicsHelper.setClip(g, x, y, width, height);
			if (tiled) {
				int cols = width / tileWidth + 1;
				int rows = height / tileHeight + 1;
				for (int j = 0; j < rows; j++) {
					for (int i = 0; i < cols; i++) {
						GraphicsHelper.drawImage(g, image, x + i * tileWidth, y + j
								* tileHeight);
					}
				}
			} else {
				int xx = 0;
				int yy = 0;
				GraphicsHelper.drawImage(g, image, x + xx, y + yy);
			}
			GraphicsHelper.restoreClip(g);
		} else if (hasBackground) {
			GraphicsHelper.fillColoredRect(g, clipX, clipY, clipWidth, clipHeight,
					backgroundColor);
		}
		if (skin != null) {
			GraphicsHelper.saveClip(g);
			// horizontal edges
			int innerWidth = width - (skin.pieceWidth(0) << 1);
			GraphicsHelper.setClip(g, x + skin.pieceWidth(0), y, innerWidth, height);
			for (int dx = skin.pieceWidth(0); dx <= innerWidth + skin.pieceWidth(0); dx += skin
					.pieceWidth(4)) {
				skin.drawPiece(g, 4, x + dx, y);
				skin.drawPiece(g, 5, x + dx, y + height - skin.pieceHeight(5));
			}
			// vertical edges
			int innerHeight = height - (skin.pieceHeight(0) << 1);
			GraphicsHelper.setClip(g, x, y + skin.pieceHeight(0), width, innerHeight);
			for (int dy = skin.pieceHeight(0); dy <= innerHeight + skin.pieceHeight(0); dy += skin
					.pieceHeight(7)) {
				skin.drawPiece(g, 6, x, y + dy);
				skin.drawPiece(g, 7, x + width - skin.pieceWidth(7), y + dy);
			}
			// corners
			GraphicsHelper.setClip(g, x, y, width, height);
			int rightX = x + width - skin.pieceWidth(1);
			int bottomY = y + height - skin.pieceHeight(2);
			skin.drawPiece(g, 1, rightX, y);
			skin.drawPiece(g, 0, x, y);
			skin.drawPiece(g, 3, rightX, bottomY);
			skin.drawPiece(g, 2, x, bottomY);
			GraphicsHelper.restoreClip(g);
		} else if (hasBorder) {
			GraphicsHelper.drawColoredRect(g, x, y, width - 1, height - 1, borderColor);
		}
		if (menu != null) {
			menu.paint(g);
		}
		if (content != null) {
			BoardListener box = content;
			if (box.lines != null) {
				int top = box.top;
				// center text that is shorter than the view
				if (box.contentHeight - box.viewHeight < 0) {
					top += (box.viewHeight - box.contentHeight) / 2;
				}
				GraphicsHelper.saveClip(g);
				GraphicsHelper.setClip(g, box.left, top, box.viewWidth, box.viewHeight);
				for (int line = 0; line < box.lines.size(); line++) {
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
				GraphicsHelper.restoreClip(g);
				// scroll bar
				if (box.showScrollBar && box.scrollFlags != 0) {
					int ratio = (box.viewHeight << 16) / box.contentHeight;
					int barHeight = box.viewHeight * ratio >> 16;
					int barY = (box.scrollY * ratio >> 16) + box.top;
					GraphicsHelper.fillColoredRect(g, box.left + box.scrollBarGap
							+ box.viewWidth, barY, box.scrollBarWidth, barHeight,
							box.scrollBarColor);
					GraphicsHelper.drawColoredRect(g, box.left + box.scrollBarGap
							+ box.viewWidth, barY, box.scrollBarWidth, barHeight,
							box.scrollBarBorderColor);
				}
				// scroll arrows
				if (box.showArrows && box.arrowImage != null) {
					int centerX = box.left + (box.viewWidth >> 1);
					int arrowTop = box.top;
					int arrowBottom = box.top + box.viewHeight;
					if ((box.scrollFlags & 1) == 1) {
						GraphicsHelper.drawImageAnchored(g, box.arrowImage, centerX
								+ box.upArrowX, arrowTop + box.upArrowY, 33, 0);
					}
					if ((box.scrollFlags & 2) == 2) {
						GraphicsHelper.drawImageAnchored(g, box.arrowImage, centerX
								+ box.downArrowX, arrowBottom + box.downArrowY, 17, 3);
					}
				}
			}
		}
	}

	public final int getTopInset() {
		if (skin != null) {
			return skin.pieceHeight(4);
		}
		return hasBorder ? 1 : 0;
	}

	public final int getBottomInset() {
		if (skin != null) {
			return skin.pieceWidth(6);
		}
		return hasBorder ? 1 : 0;
	}

	public final int getRightInset() {
		if (skin != null) {
			return skin.pieceHeight(5);
		}
		return hasBorder ? 1 : 0;
	}

	public final int getLeftInset() {
		if (skin != null) {
			return skin.pieceWidth(7);
		}
		return hasBorder ? 1 : 0;
	}
}
