/*
 * Draws and animates a board of flippable tiles, the top and bottom bars, popups and a time gauge
 * on a MIDP Graphics, with all state held in static fields of one class. init loads the shared bar
 * images once and lays out the menu screen. startCardGame or startPhotoGame then runs setupBoard,
 * sets the tile size and calls layout(true) to place the board, the cell grid, the hatch clip and
 * the gauge panel. Each cell's value in tileStates, from -1 to 7, decides which pass of drawBoard
 * paints it and which timer moves it to its next value. Every drawBoard call advances each running
 * animation by one step, so the call rate sets their speed. releaseSprites and reloadResources
 * drop and rebuild the images around a pause, and endGame clears the per-game arrays.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one board exists at a time and each start method overwrites the
 * state of the previous game.
 */
public final class PuzzleGame {
	/** Board layouts. */
	public static final int[][] boardLayouts = {
		{ 4, 4, 150, 15, 50, 100, 300, 200 },
		{ 6, 6, 240, 30, 100, 100, 350, 250 },
		{ 8, 8, 600, 75, 250, 100, 400, 300 },
	};

	/** Tile layouts. */
	public static final int[][] tileLayouts = {
		{ 4, 4, 150, 15, 30, 100, 200, 0, 1 },
		{ 6, 6, 210, 15, 80, 100, 200, 0, 2 },
		{ 8, 8, 300, 15, 130, 100, 200, 0, 3 },
	};

	/** Card layouts. */
	public static final int[][] cardLayouts = { { 4, 4, 180, 15, 40, 100, 150, 250 }, { 6, 6, 300, 15, 110, 100, 250, 500 }, };

	/**
	 * Set at the end of init so later calls return at once; nothing in this class sets it back to
	 * false.
	 */
	public static boolean initialized = false;

	public static int screenWidth;

	public static int screenHeight;

	public static TextRenderer textRenderer;

	/** Whether the bottom-left corner of the board is hidden under the soft keys. */
	public static boolean boardOverflow;

	/** Whether the second row and column of that corner are hidden as well. */
	public static boolean boardCramped;

	/** Height of the area above the board. */
	public static int gameAreaHeight;

	/** Number of vertical pixels reserved below the top area. */
	public static int reservedHeight;

	/**
	 * Horizontal shift of the background tiles, raised one pixel per drawBackground call while
	 * scrolling and always kept below backgroundTileWidth.
	 */
	private static int scrollOffset;

	private static boolean scrolling;

	/** Image defining the background. */
	private static Image backgroundTile;

	private static int backgroundTileWidth;

	private static int backgroundTileHeight;

	/** Whether the top bar is hidden. */
	private static boolean topBarHidden = false;

	private static Image topBarTile;

	private static Image barBorderTile;

	private static Image barShadowTile;

	/**
	 * Width of barBorderTile, used as the step when repeating it along both ends of the top bar.
	 */
	private static int borderStep;

	private static int borderHeight;

	private static int shadowStep;

	/**
	 * Width of topBarTile, used to place its right copy so it ends where the right border strip
	 * begins.
	 */
	private static int topBarOffset;

	/**
	 * Vertical position of the centered logo, or -1 when there is not enough room and drawTopBar
	 * skips it.
	 */
	private static int logoY;

	public static Image logoImage;

	private static Image bottomBarTile;

	private static int bottomBarStep;

	private static int bottomBarHeight;

	/**
	 * Top of the bottom bar, or -1 when it does not fit and drawBottomBar draws nothing.
	 */
	private static int bottomBarY;

	/**
	 * Label index drawn last by drawBottomBar; a different index restarts the blink.
	 */
	private static int lastPressedIndex;

	/** Blink counter of the bottom bar label. */
	private static int pressFlash;

	/**
	 * The one board frame reused by every game; layout sets its bounds and setupBoard its
	 * background.
	 */
	private static SpriteCanvas gameCanvas;

	private static Image dialogImage;

	/**
	 * Border sprite handed to gameCanvas; setupBoard adds the sizes of its frames 4 to 7 to the
	 * poster size to get the first board size.
	 */
	public static Sprite frameSprite;

	/** Step of the cursor move animation, <code>-1</code> when idle. */
	public static int cursorMoveStep;

	private static Image cursorImage;

	/**
	 * Animation painted at the moving point while the cursor travels between cells.
	 */
	private static Sprite moveSprite;

	private static int cursorWidth;

	private static int cursorHeight;

	/** Index of the cell the cursor is moving to. */
	private static int pendingTarget;

	/** Length in pixels of the cursor move. */
	private static int moveLength;

	/**
	 * Rectangle of gameCanvas; setupBoard first stores the poster plus frame size here and
	 * layout(true) replaces it with the fitted square.
	 */
	private static int boardX;

	private static int boardY;

	private static int boardWidth;

	private static int boardHeight;

	/** Offset of the top-left cell of the poster, relative to the canvas. */
	public static int cellOriginX;

	public static int cellOriginY;

	/** Image used for the poster. */
	public static Image posterImage;

	/** Sprite cutting the poster into tiles. */
	public static Sprite tileView;

	/** Number of the poster used. */
	private static int posterIndex;

	private static int posterW;

	private static int posterH;

	/**
	 * Size of one poster piece, used to place the pieces shown under state-0 cells and to test
	 * hatch tiles against them.
	 */
	private static int cellStrideX;

	private static int cellStrideY;

	/** Sprite used to hatch the board background. */
	private static Sprite tileSprite;

	/** Arrays of offsets to hatch the board background. */
	private static byte[][] noiseX;

	/**
	 * Built by the first card-mode layout(true) and kept through later layouts until endGame
	 * clears them, so the hatch pattern stays the same when the screen is laid out again.
	 */
	private static byte[][] noiseY;

	/**
	 * Two values from randomInt(2, 5), made to differ; they choose which hatch tiles get a
	 * transform.
	 */
	private static byte hatchModA;

	private static byte hatchModB;

	/**
	 * Set to 45% of a hatch frame width; each hatch tile's box is shrunk by it on every side
	 * before testing it against state-0 cells, so slight overlaps are still painted.
	 */
	private static int hatchMargin;

	/** The clipping area of the hatching. */
	private static int clipX;

	private static int clipY;

	private static int clipW;

	private static int clipH;

	/**
	 * Grid of dotGridSize by dotGridSize frames drawn on face-down cards in card mode, created
	 * only when the smaller board side is even.
	 */
	private static Sprite dotSprite;

	/**
	 * Fade animation for cells in states 4 and 5 in card mode.
	 */
	private static Sprite flashSprite;

	/**
	 * Image centered on face-down cells that get no dot frame, and on the back side during the
	 * photo flip.
	 */
	private static Image markImage;

	/**
	 * Photo-mode pattern tiled over each face-down cell; hatchStepX and hatchStepY hold its size.
	 */
	private static Image tileSetImage;

	/** Images of the cards. */
	private static Image[] tileImages;

	/** Large images of the cards shown on a match. */
	private static Image[] tileShadows;

	/**
	 * True after startPhotoGame and false after startCardGame; it selects the drawing and layout
	 * path in layout, drawBoard, showMatch and reloadResources.
	 */
	private static boolean photoMode;

	/** Space between adjacent tiles. */
	public static int gapX;

	public static int gapY;

	/** Size of the tiles */
	public static int tileWidth;

	public static int tileHeight;

	/** Offset of the tiles of the board, relative to the canvas */
	public static int boardLeft;

	public static int boardTop;

	/**
	 * Set to 6 by the card start when the smaller board side is even; otherwise it keeps its
	 * earlier value, which is 0 until first set.
	 */
	private static int dotGridSize;

	private static int hatchStepY;

	private static int hatchStepX;

	/** Card type of every tile. */
	public static short[] tileIds;

	/** State of every tile. */
	public static short[] tileStates;

	/** Index of the cell at which the cursor is pointing. */
	private static int cursorIndex;

	/** Dimension of the board */
	private static int columns;

	private static int rows;

	/** Number of tiles on the board */
	private static int cellCount;

	/**
	 * Counts drawBoard calls since flashMatched; at 20 the blinking cells go back to state 1 and
	 * it becomes -1.
	 */
	private static int matchFlashTimer;

	/**
	 * Frame count of the fade begun by markCell, -1 when idle; drawBoard ends the fade when it
	 * reaches 10.
	 */
	private static int fadeTimer;

	/**
	 * Total frames of the current popup: 31 for kinds 0 and 1, 28 for kind 8 and for bonus badges.
	 */
	public static int popupDuration;

	/** Countdown of the popup, <code>-1</code> when no popup is shown. */
	public static int popupTimer;

	/**
	 * -1, or 0, 1 or 8 while a banner is shown; update lets key -7 cut these three short.
	 */
	private static int popupKind;

	/**
	 * Width of one popupSprite frame, the spacing between the three parts of the rising badge.
	 */
	private static int popupIconStep;

	/**
	 * Bonus value passed to showPopup, -1 when none; drawBoard draws a middle frame only for 2 to
	 * 7.
	 */
	private static int popupIcon;

	private static int popupX;

	private static int popupY;

	/**
	 * Size of starImage, the title slid across the screen by a kind 8 popup.
	 */
	private static int titleHeight;

	private static int titleWidth;

	/**
	 * Width of an icon frame plus an arrow frame, the width of each sliding line in a kind 0 or 1
	 * popup.
	 */
	private static int messageWidth;

	private static int messageHeight;

	private static int messageSpacing;

	private static Sprite popupSprite;

	private static Sprite iconSprite;

	private static Sprite arrowSprite;

	private static Image starImage;

	/**
	 * Length of the photo-mode flip, copied into animFrames by startPhotoGame.
	 */
	private static int photoFlipFrames = 5;

	/**
	 * In card mode two more than the flip sprite's frame count; the plain old face shows on the
	 * first two steps and the plain new face on the last.
	 */
	private static int animFrames;

	/**
	 * Equals animFrames; drawBoard ends the flip when animCounter reaches it.
	 */
	private static int animTotal;

	private static Sprite flipSprite;

	/** Step of the flip animation, <code>-1</code> when idle. */
	private static int animCounter;

	/**
	 * Frames since showMatch, -1 when idle; drawBoard clears it at 20 and update clears it on key
	 * -7.
	 */
	private static int flashTimer;

	/**
	 * 1 draws one large image in the board center, 2 draws two side by side, and any other value
	 * draws a two by two grid.
	 */
	private static byte flashKindByte;

	/**
	 * Card type whose tileShadows image the match display draws.
	 */
	private static int flashIndex;

	private static int flashW;

	private static int flashH;

	private static int markColor;

	private static Image markedImage;

	/**
	 * Cell indices outlined or badged by drawBoard; entries of -1 are skipped.
	 */
	private static int[] markedCells;

	/**
	 * Time gauge sprite: frames 0 and 4 are drawn at the top and bottom ends, frame 3 repeated
	 * below the level, frame 1 repeated above it and frame 2 at the level itself.
	 */
	private static Sprite bellSprite;

	/**
	 * Same frames, swapped in on every other drawTimeGauge call while progress is under 20.
	 */
	private static Sprite bellAltSprite;

	/**
	 * Heights of gauge frames, used as the repeat steps of the segments and as the end margins of
	 * the 165-pixel gauge.
	 */
	private static int scrollMidStep;

	/**
	 * Width of gauge frame 1; layout also uses it as the margin on each side of the board.
	 */
	private static int gaugeWidth;

	private static int scrollTile;

	private static int bottomGap;

	private static int scrollMarginTop;

	public static int panelX;

	public static int panelY;

	/**
	 * Pixel length the gauge level moves over: 165 less the top and bottom caps.
	 */
	private static int scrollTrack;

	/**
	 * Gauge level from 0 to 100 set by update; 100 when there is no time limit.
	 */
	private static int progress;

	private static boolean blinkToggle;

	/** Start time in seconds; <code>9999</code> means no time limit. */
	public static int startTime;

	/**
	 * Seconds spent paused, subtracted from the elapsed time in update and getRemainingTime.
	 */
	private static int pausedTime;

	private static int pauseStart;

	/**
	 * Seconds allowed; update divides by it whenever startTime is not 9999, so it must be non-zero
	 * before a timed game is updated.
	 */
	private static int timeLimit;

	/**
	 * Number of collectGarbage calls still to skip before memory is checked again.
	 */
	private static int gcCooldown = 0;

	/** Error accumulator of the cursor move (Bresenham). */
	private static int errAcc;

	/**
	 * Current pixel position of the moving cursor, stepped by drawBoard.
	 */
	private static int moveX;

	private static int moveY;

	private static int moveDxAbs;

	private static int moveDyAbs;

	/**
	 * Direction of the cursor move on each axis, +1 or -1.
	 */
	private static int moveStepX;

	private static int moveStepY;

	/**
	 * Loads the images shared by every screen and lays out the menu screen; the guard makes
	 * repeated calls do nothing.
	 */
	public static void init() {
		if (initialized) return;
		scrollOffset = 0;
		backgroundTileWidth = ImageUtil.getWidth(backgroundTile = ImageUtil.loadImage(51, 45));
		backgroundTileHeight = ImageUtil.getHeight(backgroundTile);
		topBarTile = ImageUtil.loadImage(52, 45);
		barBorderTile = ImageUtil.loadImage(53, 45);
		barShadowTile = ImageUtil.loadImage(54, 45);
		borderStep = ImageUtil.getWidth(barBorderTile);
		shadowStep = ImageUtil.getWidth(barShadowTile);
		topBarOffset = ImageUtil.getWidth(topBarTile);
		borderHeight = ImageUtil.getHeight(barBorderTile);
		cursorWidth = ImageUtil.getWidth(cursorImage = ImageUtil.loadImage(48, 45));
		cursorHeight = ImageUtil.getHeight(cursorImage);
		// The canvas must exist before layout(true) reads its insets and before setupBoard sets
		// its background.
		gameCanvas = new SpriteCanvas();
		frameSprite = new Sprite(50, 45, 8, 1);
		gameCanvas.setFrameSprite(frameSprite);
		logoImage = ImageUtil.loadImage(47, 45);
		bottomBarStep = ImageUtil.getWidth(bottomBarTile = ImageUtil.loadImage(49, 45));
		bottomBarHeight = ImageUtil.getHeight(bottomBarTile);
		// Starting at -1 makes the first label shown by drawBottomBar start a blink.
		lastPressedIndex = -1;
		(textRenderer = ImageUtil.createTextRenderer()).setImage(4, ImageUtil.loadImage(16, 11));
		textRenderer.setColor(-1);
		// Menu layout; the game layout runs later from the start methods once the tile size is
		// known.
		layout(false);
		initialized = true;
	}

	/**
	 * Recomputes screen geometry. With inGame false it only sizes the top area; with true it also
	 * places the board, cell grid, hatch clip and gauge panel, so it must run after tileWidth,
	 * tileHeight, columns and rows are set.
	 */
	public static void layout(boolean inGame) {
		screenWidth = ImageUtil.getScreenWidth(0);
		screenHeight = ImageUtil.getScreenHeight(0);
		topBarHidden = false;
		boardOverflow = false;
		boardCramped = false;
		bottomBarY = -1;
		logoY = -1;
		if (inGame) {
			int softKeyHeight = ImageUtil.getSoftKeyHeight();
			int softKeyWidth = ImageUtil.getSoftKeyWidth();
			// The top area starts as a quarter of the screen, e.g. 80 on a 320-high screen, and
			// shrinks to the border height or to 0 when the board and soft keys leave no room.
			int topHeight = screenHeight * 25 / 100;
			if (photoMode) {
				boardWidth = tileWidth * columns + gameCanvas.getLeftInset() + gameCanvas.getRightInset();
				boardHeight = tileHeight * rows + gameCanvas.getBottomInset() + gameCanvas.getTopInset();
			} else {
				// Card mode sizes the board as eight tiles plus 2-pixel gaps each way, whatever
				// columns holds: tileWidth 30 gives (32 << 3) + 2 = 258 before the insets.
				boardWidth = (tileWidth + 2 << 3) + 2 + gameCanvas.getLeftInset() + gameCanvas.getRightInset();
				boardHeight = (tileHeight + 2 << 3) + 2 + gameCanvas.getBottomInset() + gameCanvas.getTopInset();
			}
			int borderH = ImageUtil.getHeight(barBorderTile);
			if (softKeyHeight + boardHeight + topHeight < screenHeight) {
				// The bottom bar sits at the bottom of the top area; the logo is centered only if
				// the space above the bar, less the border, exceeds 80% of the logo height.
				if ((bottomBarY = topHeight - ImageUtil.getHeight(bottomBarTile)) - borderH > ImageUtil.getHeight(logoImage) * 80 / 100) {
					logoY = (topHeight - ImageUtil.getHeight(logoImage)) / 2;
				}
			} else if (softKeyHeight + boardHeight < screenHeight) {
				topHeight = borderH;
			} else {
				topBarHidden = true;
				topHeight = 0;
			}
			int margin = gaugeWidth;
			int availableHeight;
			// The soft key height is taken off only when the board still fits after that;
			// otherwise the board may run under the soft keys, which boardOverflow records below.
			if ((availableHeight = screenHeight - topHeight) > softKeyHeight + boardHeight) {
				availableHeight -= softKeyHeight;
			}
			// The frame starts at 85% of the screen width plus one gauge margin on each side: 240
			// wide with margin 10 gives 204 + 20 = 224.
			int frameWidth = screenWidth * 85 / 100 + (margin << 1);
			int frameHeight;
			// Frame height is 90% of the available height but never less than the board.
			if ((frameHeight = availableHeight * 90 / 100) < boardHeight) {
				frameHeight = boardHeight;
			}
			int frameX = (screenWidth - frameWidth) / 2;
			int frameY = topHeight + (availableHeight - frameHeight) / 2;
			// The board is made square: if the frame is shorter than its width less the margin,
			// both sides take the frame height; otherwise both take the frame width when it is
			// narrower than the screen, and the frame height follows the board.
			if (frameHeight < frameWidth - margin) {
				boardHeight = frameHeight;
				boardWidth = frameHeight;
			} else {
				if (frameWidth < screenWidth) {
					boardHeight = frameWidth;
					boardWidth = frameWidth;
				}
				frameHeight = boardHeight;
				frameY = topHeight + (availableHeight - frameHeight) / 2;
			}
			// A board narrower than the frame is centered with its own margins instead of the
			// frame's.
			if (frameWidth > boardWidth + (margin << 1)) {
				frameX = (screenWidth - (boardWidth + (margin << 1))) / 2;
			}
			boardX = frameX;
			boardY = frameY;
			gameAreaHeight = topHeight;
			gameCanvas.setBounds(boardX, boardY, boardWidth, boardHeight);
			// Photo tiles touch, so the grid is just tile size times count, centered in the board,
			// and the poster origin equals the grid origin.
			if (photoMode) {
				int gridWidth = tileWidth * columns;
				int gridHeight = tileHeight * rows;
				boardLeft = boardX + (boardWidth - gridWidth) / 2;
				boardTop = boardY + (boardHeight - gridHeight) / 2;
				cellOriginX = boardLeft;
				cellOriginY = boardTop;
			} else {
				int innerWidth = boardWidth - (gameCanvas.getLeftInset() + gameCanvas.getRightInset());
				int innerHeight = boardHeight - (gameCanvas.getBottomInset() + gameCanvas.getTopInset());
				// The poster is also centered in the board; this origin places the pieces shown
				// under state-0 cells.
				cellOriginX = boardX + (boardWidth - posterW) / 2;
				cellOriginY = boardY + (boardHeight - posterH) / 2;
				// The spare inner width is split evenly between and around the tiles, with a floor
				// of 2: inner 258 with 4 columns of 50 leaves 58 / 5 = 11.
				gapX = (innerWidth - tileWidth * columns) / (columns + 1);
				if ((gapY = (innerHeight - tileHeight * rows) / (rows + 1)) < 2) {
					gapY = 2;
				}
				if (gapX < 2) {
					gapX = 2;
				}
				int strideX = gapX + tileWidth;
				int strideY = gapY + tileHeight;
				int gridWidth = strideX * columns - gapX;
				int gridHeight = strideY * rows - gapY;
				boardLeft = boardX + (boardWidth - gridWidth) / 2;
				boardTop = boardY + (boardHeight - gridHeight) / 2;
				// Tighten the gaps when the soft keys cover the board or it is wider than the screen.
				if (boardLeft < softKeyWidth && screenHeight - softKeyHeight < boardTop + gridHeight || gridWidth > screenWidth) {
					// Gaps are recomputed so the grid fits between both soft-key widths and above
					// the soft keys with 10 pixels to spare; the smaller of the two results is
					// used on both axes, with a floor of 2.
					int gapForWidth = (screenWidth - (softKeyWidth << 1) - 10 - tileWidth * columns) / (columns - 1);
					int gapForHeight = (screenHeight - softKeyHeight - 10 - tileHeight * rows) / (rows - 1);
					int gap;
					if ((gap = Math.min(gapForHeight, gapForWidth)) < 2) {
						gap = 2;
					}
					gapX = gap;
					gapY = gap;
					strideX = gapX + tileWidth;
					strideY = gapY + tileHeight;
					// Only the height is written back to gridHeight; the two corner tests below
					// use it together with the new strides.
					int fittedWidth = strideX * columns - gapX;
					gridHeight = strideY * rows - gapY;
					boardLeft = boardX + (boardWidth - fittedWidth) / 2;
					boardTop = boardY + (boardHeight - gridHeight) / 2;
				}
				// The bottom-left cell is under the left soft key when the grid starts left of the
				// soft-key width and its bottom lies below the soft-key line.
				if (boardLeft < softKeyWidth && screenHeight - softKeyHeight < boardTop + gridHeight) {
					boardOverflow = true;
				}
				// The same test one stride further right and one row higher covers the second
				// column and the second-to-last row.
				if (boardLeft + strideX < softKeyWidth && screenHeight - softKeyHeight < boardTop + gridHeight - strideY) {
					boardCramped = true;
				}
				// The hatch clip is the board less the canvas insets.
				clipX = boardX + gameCanvas.getLeftInset();
				clipY = boardY + gameCanvas.getTopInset();
				clipW = boardWidth - gameCanvas.getLeftInset() - gameCanvas.getRightInset();
				clipH = boardHeight - gameCanvas.getBottomInset() - gameCanvas.getTopInset();
				hatchMargin = tileSprite.getFrameWidth(0) * 45 / 100;
				// Noise is made once per game; endGame clears it so the next card game draws a new
				// pattern.
				if (noiseX == null) {
					int length = ImageUtil.randomInt(20, 30);
					noiseX = new byte[1][length];
					noiseY = new byte[1][length];
					hatchModA = (byte) ImageUtil.randomInt(2, 5);
					if ((hatchModB = (byte) ImageUtil.randomInt(2, 5)) == hatchModA) {
						hatchModB++;
					}
					// Only one noise set is built, so the outer loop runs for index 0 alone.
					for (int i = 0; i <= 0; i++) {
						for (int j = 0; j < noiseY[i].length; j++) {
							noiseY[i][j] = (byte) ImageUtil.randomInt(0, 15);
						}
						for (int j = 0; j < noiseX[i].length; j++) {
							noiseX[i][j] = (byte) ImageUtil.randomInt(0, 15);
						}
					}
				}
			}
			int panelLeft;
			// The gauge panel goes just right of the board when the board and both margins fit on
			// screen; otherwise it is pinned one margin from the right edge.
			if (frameX + boardWidth + (margin << 1) < screenWidth) {
				panelLeft = frameX + boardWidth + margin;
			} else {
				panelLeft = screenWidth - margin;
			}
			int panelTop;
			// The 165-high panel is centered on the frame, e.g. frameY 60 and frameHeight 200 give
			// 60 + 17 = 77, unless its lower half would reach the soft keys while it sits over the
			// right one; then it ends just above them.
			if (frameY + (frameHeight + 165) / 2 >= screenHeight - softKeyHeight && panelLeft + margin >= screenWidth - softKeyWidth) {
				panelTop = screenHeight - 165 - softKeyHeight;
			} else {
				panelTop = frameY + (frameHeight - 165) / 2;
			}
			panelX = panelLeft;
			panelY = panelTop;
			return;
		}
		// Menu layout: the top area is a quarter of the screen, capped so reservedHeight pixels
		// stay below it, and then drops the logo, the bottom bar, everything but the border, and
		// finally the whole bar as the height runs out.
		gameAreaHeight = screenHeight * 25 / 100;
		if (gameAreaHeight > screenHeight - reservedHeight) {
			gameAreaHeight = screenHeight - reservedHeight;
		}
		int borderH = ImageUtil.getHeight(barBorderTile);
		int iconHeight = ImageUtil.getHeight(logoImage);
		if (gameAreaHeight > borderH + iconHeight * 80 / 100 + bottomBarHeight) {
			bottomBarY = gameAreaHeight - bottomBarHeight;
			logoY = (gameAreaHeight - ImageUtil.getHeight(logoImage)) / 2;
		} else if (gameAreaHeight > borderH + bottomBarHeight) {
			bottomBarY = gameAreaHeight - bottomBarHeight;
		} else if (gameAreaHeight > borderH) {
			gameAreaHeight = borderH;
		} else {
			topBarHidden = true;
			gameAreaHeight = 0;
		}
	}

	/**
	 * Tiles the background over the screen. Columns start at -1 so the strip opened on the left by
	 * scrollOffset is filled: tile width 40 on a 240-wide screen draws columns -1 to 6 while the
	 * offset runs 0 to 39 and wraps.
	 */
	public static void drawBackground(Graphics g) {
		if (scrolling) {
			scrollOffset = (scrollOffset + 1) % backgroundTileWidth;
		} else {
			scrollOffset = 0;
		}
		final int fillCols = screenWidth / backgroundTileWidth + 1;
		final int fillRows = screenHeight / backgroundTileHeight + 1;

		for (int row = 0; row < fillRows; row++) {
			for (int col = -1; col < fillCols; col++) {
				ImageUtil.drawImage(g, backgroundTile, col * backgroundTileWidth + scrollOffset, row * backgroundTileHeight);
			}
		}
	}

	/**
	 * Turning scrolling off snaps the offset back to 0 on the next drawBackground call.
	 */
	public static void setScrolling(final boolean log) {
		scrolling = log;
	}

	public static void drawTopBar(final Graphics g, final boolean enableSound) {
		if (topBarHidden) return;
		// Shadow tiles also start one column left of the screen, so the row has no gap at either
		// edge.
		final int fillCols = screenWidth / shadowStep + 1;
		for (int col = -1; col < fillCols; col++) {
			ImageUtil.drawImage(g, barShadowTile, col * shadowStep, 0);
		}
		// Left border tiles are laid right to left from x = 70 so the first one ends flush at 70;
		// the right ones start at width - 70 and run off the right edge.
		int fillRows = 70 / borderStep + 1;
		for (int row = 1; row < fillRows + 1; row++) {
			ImageUtil.drawImage(g, barBorderTile, 70 - row * borderStep, 0);
		}

		for (int row = 0; row < fillRows; row++) {
			ImageUtil.drawImage(g, barBorderTile, screenWidth - 70 + row * borderStep, 0);
		}

		ImageUtil.drawImage(g, topBarTile, screenWidth - 70 - topBarOffset, 0);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		ImageUtil.drawImage(g, topBarTile, 70, 0, 20, 2);
		// PosterCatalog.current of -1 means no poster is chosen, so neither the name nor the found
		// count out of 25 is drawn.
		if (PosterCatalog.current != -1) {
			textRenderer.drawText(g, textRenderer.prepareText(PosterCatalog.names[PosterCatalog.current]), 2, 0, screenWidth, borderHeight, 8, false);
			textRenderer.drawText(g, textRenderer.prepareText(new StringBuffer().append(PosterCatalog.foundCounts[PosterCatalog.current]).append("/").append(25).toString()), 0, 0,
					screenWidth - 2, borderHeight, 10, false);
		}

		if (logoY != -1) {
			ImageUtil.drawCenteredImage(g, logoImage, logoY);
		}
	}

	/**
	 * Tiles the bottom bar and draws label selectedIndex in it; -1 draws the bar alone and leaves
	 * the blink state untouched.
	 */
	public static void drawBottomBar(Graphics g, int selectedIndex) {
		if (bottomBarY == -1) return;
		final int fillCols = screenWidth / bottomBarStep + 1;
		for (int col = 0; col < fillCols; col++) {
			ImageUtil.drawImage(g, bottomBarTile, col * bottomBarStep, bottomBarY);
		}

		if (selectedIndex != -1) {
			if (selectedIndex != lastPressedIndex) {
				lastPressedIndex = selectedIndex;
				pressFlash = 8;
			}

			// The label is placed from gameAreaHeight, which equals bottomBarY in both layouts.
			final int startY = gameAreaHeight - bottomBarHeight;

			// The label blinks for a few frames after a change.
			if ((pressFlash & 1) == 0) {
				textRenderer.drawText(g, selectedIndex, 0, startY, screenWidth, bottomBarHeight, 12, false);
			}

			if (pressFlash > 0) {
				pressFlash--;
			}
		}
	}

	/**
	 * Hands out the shared board canvas after clearing its layer and event sink.
	 */
	public static SpriteCanvas takeGameCanvas() {
		Layer layer = null;
		gameCanvas.layer = layer;
		if (gameCanvas.layer != null) {
			layer.setBounds(gameCanvas.x, gameCanvas.y, gameCanvas.width, gameCanvas.height);
		}
		gameCanvas.setEventSink((EventSink) null);
		return gameCanvas;
	}

	/**
	 * Loads the poster image of a level.
	 *
	 * @param level the level to load the image for.
	 */
	public static void loadPoster(int level) {
		String filesFolder_ = "";

		if (level > 0 && level <= 10) {
			filesFolder_ = "/posters/Classique_";
		} else if (10 < level && level <= 20) {
			filesFolder_ = "/posters/Reverse_";
		} else if (20 < level) {
			filesFolder_ = "/posters/Puzzle_";
		}

		String fileName_ = filesFolder_;
		if (level >= 0 && level < 10) fileName_ += "0";

		posterImage = null;
		// Levels 1 to 25 map in order to image ids 22 to 46, and the second loadImage argument is
		// level + 19; level 3 gives id 24 and 22. Any other level leaves the id at -1.
		int index = level - 1;
		int imageId = -1;
		switch (index) {
			case 0:
				imageId = 22;
				break;
			case 1:
				imageId = 23;
				break;
			case 2:
				imageId = 24;
				break;
			case 3:
				imageId = 25;
				break;
			case 4:
				imageId = 26;
				break;
			case 5:
				imageId = 27;
				break;
			case 6:
				imageId = 28;
				break;
			case 7:
				imageId = 29;
				break;
			case 8:
				imageId = 30;
				break;
			case 9:
				imageId = 31;
				break;
			case 10:
				imageId = 32;
				break;
			case 11:
				imageId = 33;
				break;
			case 12:
				imageId = 34;
				break;
			case 13:
				imageId = 35;
				break;
			case 14:
				imageId = 36;
				break;
			case 15:
				imageId = 37;
				break;
			case 16:
				imageId = 38;
				break;
			case 17:
				imageId = 39;
				break;
			case 18:
				imageId = 40;
				break;
			case 19:
				imageId = 41;
				break;
			case 20:
				imageId = 42;
				break;
			case 21:
				imageId = 43;
				break;
			case 22:
				imageId = 44;
				break;
			case 23:
				imageId = 45;
				break;
			case 24:
				imageId = 46;
				break;
			default:
				break;
		}
		posterImage = ImageUtil.loadImage(imageId, index + 20);
		// collectGarbage checks memory only on every 15th call and runs System.gc only when at
		// most half of it is free.
		collectGarbage(50);
	}

	/**
	 * Common setup of a board.
	 *
	 * @param columnCount columns of the board.
	 * @param rowCount    rows of the board.
	 * @param ids         card type of every tile.
	 * @param level       index of the level.
	 */
	private static void setupBoard(int columnCount, int rowCount, short[] ids, int level) {
		boardOverflow = false;
		level++;
		loadPoster(level);
		posterW = ImageUtil.getWidth(posterImage);
		posterH = ImageUtil.getHeight(posterImage);

		tileView = new Sprite(posterImage, columnCount, rowCount);
		cellStrideX = tileView.frameWidth;
		cellStrideY = tileView.frameHeight;
		posterIndex = level;

		bellSprite = new Sprite(58, 72, 46);
		bellAltSprite = new Sprite(58, 73, 46);
		scrollMidStep = bellSprite.getFrameHeight(1);
		gaugeWidth = bellSprite.getFrameWidth(1);
		scrollTile = bellSprite.getFrameHeight(3);
		scrollMarginTop = bellSprite.getFrameHeight(0);
		bottomGap = bellSprite.getFrameHeight(4);
		// Track length is the 165-pixel gauge less its top and bottom caps.
		scrollTrack = 165 - scrollMarginTop - bottomGap;

		moveSprite = new Sprite(56, 69, 46);
		cursorMoveStep = -1;
		cursorIndex = -1;

		arrowSprite = new Sprite(60, 46, 3, 1);
		iconSprite = new Sprite(59, 46, 1, 2);
		popupSprite = new Sprite(62, 46, 1, 8);
		titleWidth = ImageUtil.getWidth(starImage = ImageUtil.loadImage(63, 46));
		titleHeight = ImageUtil.getHeight(starImage);
		messageWidth = iconSprite.getFrameWidth(0) + arrowSprite.getFrameWidth(0);
		messageHeight = iconSprite.getFrameHeight(0);
		messageSpacing = arrowSprite.getFrameWidth(0);
		popupIconStep = popupSprite.getFrameWidth(0);
		// Popup, fade and flash timers start at -1, which drawBoard treats as idle.
		popupTimer = -1;
		popupIcon = -1;
		popupKind = -1;
		fadeTimer = -1;
		flashSprite = new Sprite(57, 71, 46);

		columns = columnCount;
		rows = rowCount;
		cellCount = columns * rows;
		tileIds = ids;
		animCounter = -1;
		tileStates = new short[cellCount];
		// Every cell starts face down.
		for (int i = 0; i < cellCount; i++)
			tileStates[i] = -1;

		// Board size starts as the poster plus the frame borders; layout(true) later replaces it.
		boardWidth = posterW + frameSprite.getFrameWidth(7) + frameSprite.getFrameWidth(6);
		boardHeight = posterH + frameSprite.getFrameHeight(4) + frameSprite.getFrameHeight(5);
		flashTimer = -1;
		pausedTime = 0;
		dialogImage = ImageUtil.loadImage(75, 46);
		gameCanvas.setBackground(dialogImage, true);
	}

	/**
	 * Starts a game with card images.
	 *
	 * @param columnCount columns of the board.
	 * @param rowCount    rows of the board.
	 * @param ids         card type of every tile.
	 * @param level       index of the level.
	 */
	public static void startCardGame(int columnCount, int rowCount, short[] ids, int level) {
		// setupBoard runs first because it loads the poster and resets tileStates, which the
		// corner pairing below then changes.
		setupBoard(columnCount, rowCount, ids, level);
		photoMode = false;

		// Images load once per distinct card type present on the board; ids 0 to 15 each load a
		// face image and a large image, and any other id loads nothing.
		tileImages = new Image[16];
		tileShadows = new Image[16];

		collectGarbage(50);
		for (int i = 0; i < cellCount; i++) {
			if (tileImages[tileIds[i]] == null
					|| tileShadows[tileIds[i]] == null)
			{
				switch (tileIds[i]) {
					case 0:
						tileImages[tileIds[i]] = ImageUtil.loadImage(76, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(92, 48);
						break;
					case 1:
						tileImages[tileIds[i]] = ImageUtil.loadImage(77, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(93, 48);
						break;
					case 2:
						tileImages[tileIds[i]] = ImageUtil.loadImage(78, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(94, 48);
						break;
					case 3:
						tileImages[tileIds[i]] = ImageUtil.loadImage(79, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(95, 48);
						break;
					case 4:
						tileImages[tileIds[i]] = ImageUtil.loadImage(80, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(96, 48);
						break;
					case 5:
						tileImages[tileIds[i]] = ImageUtil.loadImage(81, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(97, 48);
						break;
					case 6:
						tileImages[tileIds[i]] = ImageUtil.loadImage(82, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(98, 48);
						break;
					case 7:
						tileImages[tileIds[i]] = ImageUtil.loadImage(83, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(99, 48);
						break;
					case 8:
						tileImages[tileIds[i]] = ImageUtil.loadImage(84, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(100, 48);
						break;
					case 9:
						tileImages[tileIds[i]] = ImageUtil.loadImage(85, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(101, 48);
						break;
					case 10:
						tileImages[tileIds[i]] = ImageUtil.loadImage(86, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(102, 48);
						break;
					case 11:
						tileImages[tileIds[i]] = ImageUtil.loadImage(87, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(103, 48);
						break;
					case 12:
						tileImages[tileIds[i]] = ImageUtil.loadImage(88, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(104, 48);
						break;
					case 13:
						tileImages[tileIds[i]] = ImageUtil.loadImage(89, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(105, 48);
						break;
					case 14:
						tileImages[tileIds[i]] = ImageUtil.loadImage(90, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(106, 48);
						break;
					case 15:
						tileImages[tileIds[i]] = ImageUtil.loadImage(91, 47);
						tileShadows[tileIds[i]] = ImageUtil.loadImage(107, 48);
						break;
					default:
						break;
				}
			}
		}

		// The dot grid is created only when the smaller side is even, e.g. 4 by 4 or 6 by 6;
		// dotGridSize is 6 in both cases, and drawBoard offsets into the grid when the board is
		// smaller.
		final int center = columnCount > rowCount ? rowCount : columnCount;

		if (center % 2 == 0) {
			dotGridSize = 6;
			dotSprite = new Sprite(66, 46, dotGridSize, dotGridSize);
		}
		markImage = ImageUtil.loadImage(67, 46);
		flipSprite = new Sprite(55, 70, 46);
		animFrames = flipSprite.frameCount + 2;
		animTotal = 1 * animFrames;
		tileSprite = new Sprite(74, 46, 3, 1);
		// Tile size comes from the face image of the first cell's type, so every face is taken to
		// share that size.
		tileWidth = ImageUtil.getWidth(tileImages[tileIds[0]]);
		tileHeight = ImageUtil.getHeight(tileImages[tileIds[0]]);
		flashW = ImageUtil.getWidth(tileShadows[tileIds[0]]);
		flashH = ImageUtil.getHeight(tileShadows[tileIds[0]]);
		// layout(true) needs the tile size just set; its result decides whether the corner pairing
		// below runs.
		layout(true);

		int tile;

		// Keep matching pairs in the corner hidden by the soft keys.
		if (boardOverflow) {
			// The first cell holding the same type as the bottom-right cell is swapped with the
			// bottom-left cell, so the two form a pair; both then fade out. On 4 by 4 these are
			// cells 15 and 12. markCell refuses only while fadeTimer is above 0, so all these
			// calls join one fade.
			if (tileIds[columns * rows - 1] != tileIds[columns * (rows - 1)]) {
				for (tile = 0; tileIds[tile] != tileIds[columns * rows - 1]; tile++) ;
				short id = tileIds[tile];
				tileIds[tile] = tileIds[columns * (rows - 1)];
				tileIds[columns * (rows - 1)] = id;
			}
			markCell(columns * rows - 1);
			markCell(columns * (rows - 1));

			// Three more pairs are formed the same way; on 6 by 6 they are cells 34 with 31, 29
			// with 24 and 28 with 25.
			if (boardCramped) {
				if (tileIds[columns * rows - 2] != tileIds[columns * (rows - 1) + 1]) {
					for (tile = 0; tileIds[tile] != tileIds[columns * rows - 2]; tile++) ;
					short id = tileIds[tile];
					tileIds[tile] = tileIds[columns * (rows - 1) + 1];
					tileIds[columns * (rows - 1) + 1] = id;
				}
				markCell(columns * rows - 2);
				markCell(columns * (rows - 1) + 1);
				if (tileIds[columns * (rows - 1) - 1] != tileIds[columns * (rows - 2)]) {
					for (tile = 0; tileIds[tile] != tileIds[columns * (rows - 1) - 1]; tile++) ;
					short id = tileIds[tile];
					tileIds[tile] = tileIds[columns * (rows - 2)];
					tileIds[columns * (rows - 2)] = id;
				}
				markCell(columns * (rows - 1) - 1);
				markCell(columns * (rows - 2));
				if (tileIds[columns * (rows - 1) - 2] != tileIds[columns * (rows - 2) + 1]) {
					for (tile = 0; tileIds[tile] != tileIds[columns * (rows - 1) - 2]; tile++) ;
					short id = tileIds[tile];
					tileIds[tile] = tileIds[columns * (rows - 2) + 1];
					tileIds[columns * (rows - 2) + 1] = id;
				}
				markCell(columns * (rows - 1) - 2);
				markCell(columns * (rows - 2) + 1);
			}
		}
		// Start time in whole seconds; update and getRemainingTime measure from it.
		startTime = (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Starts a game with the poster cut into tiles.
	 *
	 * @param columnCount columns of the board.
	 * @param rowCount    rows of the board.
	 * @param ids         card type of every tile.
	 * @param level       index of the level.
	 */
	public static void startPhotoGame(int columnCount, int rowCount, short[] ids, int level) {
		// Photo tiles are poster pieces, so the tile size is the tileView frame and the gaps are
		// 0; layout(true) then centers the unspaced grid.
		setupBoard(columnCount, rowCount, ids, level);
		photoMode = true;

		markImage = ImageUtil.loadImage(68, 46);
		hatchStepY = ImageUtil.getHeight(tileSetImage = ImageUtil.loadImage(17, 11));
		hatchStepX = ImageUtil.getWidth(tileSetImage);
		// The photo flip lasts photoFlipFrames steps, with no flip sprite.
		animFrames = photoFlipFrames;
		animTotal = 1 * animFrames;
		tileWidth = tileView.getFrameWidth(0);
		tileHeight = tileView.getFrameHeight(0);
		gapX = 0;
		gapY = 0;

		layout(true);
	}

	/**
	 * Releases the resources of the game.
	 */
	public static void endGame() {
		// Clearing noise forces a fresh hatch pattern, and zero columns makes flipCard and
		// markCell return at once.
		releaseSprites();
		noiseX = null;
		noiseY = null;
		markedImage = null;
		tileIds = null;
		tileStates = null;
		markedCells = null;
		columns = 0;
		rows = 0;
		MusicPlayer.stop();
	}

	/**
	 * Reloads the resources released by {@link #releaseSprites()}.
	 */
	public static void reloadResources() {
		// Rebuilds what releaseSprites dropped from the kept posterIndex, columns, rows, tileIds
		// and photoMode; card mode reloads the face images per type as startCardGame does.
		loadPoster(posterIndex);
		tileView = new Sprite(posterImage, columns, rows);
		arrowSprite = new Sprite(60, 46, 3, 1);
		iconSprite = new Sprite(59, 46, 1, 2);
		popupSprite = new Sprite(62, 46, 1, 8);
		starImage = ImageUtil.loadImage(63, 46);
		bellSprite = new Sprite(58, 72, 46);
		bellAltSprite = new Sprite(58, 73, 46);
		moveSprite = new Sprite(56, 69, 46);
		flashSprite = new Sprite(57, 71, 46);
		dialogImage = ImageUtil.loadImage(75, 46);
		gameCanvas.setBackground(dialogImage, true);
		if (photoMode) {
			markImage = ImageUtil.loadImage(68, 46);
			tileSetImage = ImageUtil.loadImage(17, 11);
		} else {
			tileImages = new Image[16];
			tileShadows = new Image[16];
			for (int i = 0; i < cellCount; i++) {
				if (tileImages[tileIds[i]] == null
						|| tileShadows[tileIds[i]] == null)
				{
					switch (tileIds[i]) {
						case 0:
							tileImages[tileIds[i]] = ImageUtil.loadImage(76, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(92, 48);
							break;
						case 1:
							tileImages[tileIds[i]] = ImageUtil.loadImage(77, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(93, 48);
							break;
						case 2:
							tileImages[tileIds[i]] = ImageUtil.loadImage(78, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(94, 48);
							break;
						case 3:
							tileImages[tileIds[i]] = ImageUtil.loadImage(79, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(95, 48);
							break;
						case 4:
							tileImages[tileIds[i]] = ImageUtil.loadImage(80, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(96, 48);
							break;
						case 5:
							tileImages[tileIds[i]] = ImageUtil.loadImage(81, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(97, 48);
							break;
						case 6:
							tileImages[tileIds[i]] = ImageUtil.loadImage(82, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(98, 48);
							break;
						case 7:
							tileImages[tileIds[i]] = ImageUtil.loadImage(83, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(99, 48);
							break;
						case 8:
							tileImages[tileIds[i]] = ImageUtil.loadImage(84, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(100, 48);
							break;
						case 9:
							tileImages[tileIds[i]] = ImageUtil.loadImage(85, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(101, 48);
							break;
						case 10:
							tileImages[tileIds[i]] = ImageUtil.loadImage(86, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(102, 48);
							break;
						case 11:
							tileImages[tileIds[i]] = ImageUtil.loadImage(87, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(103, 48);
							break;
						case 12:
							tileImages[tileIds[i]] = ImageUtil.loadImage(88, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(104, 48);
							break;
						case 13:
							tileImages[tileIds[i]] = ImageUtil.loadImage(89, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(105, 48);
							break;
						case 14:
							tileImages[tileIds[i]] = ImageUtil.loadImage(90, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(106, 48);
							break;
						case 15:
							tileImages[tileIds[i]] = ImageUtil.loadImage(91, 47);
							tileShadows[tileIds[i]] = ImageUtil.loadImage(107, 48);
							break;
						default:
							break;
					}
				}
			}

			final int center = columns > rows ? rows : columns;

			if (center % 2 == 0) {
				dotGridSize = 6;
				dotSprite = new Sprite(66, 46, dotGridSize, dotGridSize);
			}
			markImage = ImageUtil.loadImage(67, 46);
			flipSprite = new Sprite(55, 70, 46);
			tileSprite = new Sprite(74, 46, 3, 1);
		}

		// Do not count the time spent paused.
		if (startTime != 9999) {
			// pauseStart comes from pause(); paused at 1000 s and resumed at 1012 s adds 12 to
			// pausedTime.
			pausedTime += (int) (System.currentTimeMillis() / 1000) - pauseStart;
		}

		// Geometry is recomputed from the current screen size before play resumes.
		layout(true);

		MusicPlayer.stop();

		MusicPlayer.play(1, -1);
	}

	/**
	 * Pauses the game.
	 */
	public static void pause() {
		// Only records the time; reloadResources later adds the gap to pausedTime.
		pauseStart = (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Releases the sprites and images of the game.
	 */
	public static void releaseSprites() {
		// Releases sprites and drops image references, leaving them null until reloadResources or
		// a new start; tileStates, tileIds and the noise are kept, so the board resumes as it was.
		MusicPlayer.stop();

		if (bellSprite != null) {
			bellSprite.release();
			bellSprite = null;
		}
		if (bellAltSprite != null) {
			bellAltSprite.release();
			bellAltSprite = null;
		}
		if (dotSprite != null) {
			dotSprite.release();
			dotSprite = null;
		}
		markImage = null;

		if (flipSprite != null) {
			flipSprite.release();
			flipSprite = null;
		}
		if (flashSprite != null) {
			flashSprite.release();
			flashSprite = null;
		}
		if (moveSprite != null) {
			moveSprite.release();
			moveSprite = null;
		}
		if (tileSprite != null) {
			tileSprite.release();
			tileSprite = null;
		}
		if (tileView != null) {
			tileView.release();
			tileView = null;
		}
		arrowSprite = null;
		iconSprite = null;
		popupSprite = null;
		starImage = null;
		posterImage = null;
		dialogImage = null;
		tileSetImage = null;
		if (tileImages != null) {
			// Each slot is cleared before the arrays themselves are dropped.
			for (int i = 0; i < 16; i++)
				tileImages[i] = null;
			tileImages = null;
		}
		if (tileShadows != null) {
			for (int i = 0; i < 16; i++)
				tileShadows[i] = null;
			tileShadows = null;
		}
	}

	// Update progress bar

	public static void update(int key) {
		int seconds;

		if (startTime == 9999) {
			progress = 100;
		} else {
			seconds = (int) (System.currentTimeMillis() / 1000) - startTime;
			seconds -= pausedTime;
			// Remaining time maps to 110 points less 10, so the gauge is empty for about the last
			// eleventh of the limit: limit 60 with 30 s elapsed gives 30 * 110 / 60 - 10 = 45.
			progress = ((timeLimit - seconds) * 110 / timeLimit) - 10;
			if (progress > 100) {
				progress = 100;
			}
			if (progress < 0) {
				progress = 0;
			}
		}

		// While a popup of kind 0, 1 or 8 or a match display is up, setSoftKey(2, 1) is used,
		// otherwise (2, 0). A popup timer of 0 lets drawBoard draw one last frame and reset it on
		// the next call.
		if (popupTimer >= 0 && (popupKind == 0 || popupKind == 1 || popupKind == 8)) {
			ImageUtil.setSoftKey(2, 1);
			if (key == -7) {
				popupTimer = 0;
				return;
			}
		} else if (flashTimer > 0) {
			ImageUtil.setSoftKey(2, 1);
			if (key == -7) {
				// The match display stops at once; drawBoard skips it from the next frame.
				flashTimer = -1;
				return;
			}
		} else {
			ImageUtil.setSoftKey(2, 0);
		}
	}

	/**
	 * Draws the board and advances its animations.
	 */
	public static void drawBoard(Graphics g) {
		// minXAbs and minYAbs count the columns and rows outside the centered dot block on each
		// side, e.g. 8 columns gives 1. When the board is smaller they go negative and k3 starts
		// inside the dot frames: on 4 by 4, k3 starts at 6, each row end adds 2, and the cells
		// show frames 7 to 10, 13 to 16, 19 to 22 and 25 to 28, the middle of the 6 by 6 grid.
		int minXAbs = (columns - dotGridSize) / 2;
		int minYAbs = (rows - dotGridSize) / 2;

		int strideX = gapX + tileWidth;
		int strideY = gapY + tileHeight;

		int k3 = -1;
		if (minXAbs < 0 || minYAbs < 0) {
			k3 = dotGridSize * -minYAbs;
		}

		if (!photoMode) {
			// Uncovered parts of the poster.
			for (int i = 0; i < cellCount; i++) {
				// A state-0 cell shows the poster piece of the same index at its poster position,
				// not on the tile grid.
				if (tileStates[i] != 0) continue;

				final int x = i % columns;
				final int y = i / columns;

				tileView.paint(g, i, cellOriginX + x * cellStrideX, cellOriginY + y * cellStrideY);
			}

			Graphics g1 = g;

			// The clip is saved and narrowed to the hatch area; popClip below restores it.
			ImageUtil.pushClip(g);
			ImageUtil.clipRect(g1, clipX, clipY, clipW, clipH);

			int type = 0;

			// Hatch the rest of the board, leaving the uncovered cells visible.
			for (int k = 0; k <= 0; k++) {
				// Start indices come from the first noise values and advance by one per hatch
				// tile, and type starts at 0 each call, so the same pattern is drawn every frame.
				int randY = noiseY[k][0] % noiseY[k].length;
				int randX = noiseX[k][0] % noiseX[k].length;
				int loop = 0;
				for (int a1 = 0; a1 < clipW; a1 += tileSprite.getFrameWidth(type)) {
					for (int a2 = 0; a2 < clipH; a2 += tileSprite.getFrameHeight(type)) {
						int transform;
						// Every hatchModA-th tile gets transform 2 and every other hatchModB-th
						// tile transform 7; A wins where both divide the count.
						if (loop % hatchModA == 0) {
							transform = 2;
						} else if (loop % hatchModB == 0) {
							transform = 7;
						} else {
							transform = 0;
						}
						// Each tile is shifted up and left by a noise value from randomInt(0, 15).
						int b6 = clipX + a1 - noiseX[k][randX];
						int b7 = clipY + a2 - noiseY[k][randY];
						boolean good = true;

						// A hatch tile is skipped if its box, shrunk by hatchMargin on every side,
						// touches any state-0 cell; the scan stops at the first hit.
						for (int j = 0; j < cellCount && good; j++) {
							if (tileStates[j] == 0) {
								final int x = j % columns;
								final int y = j / columns;
								final int cellX = cellOriginX + x * cellStrideX;
								final int cellY = cellOriginY + y * cellStrideY;
								final int innerX = b6 + hatchMargin;
								final int innerY = b7 + hatchMargin;
								final int innerW = tileSprite.getFrameWidth(0) - 2 * hatchMargin;
								final int innerH = tileSprite.getFrameHeight(0) - 2 * hatchMargin;
								if (cellX + cellStrideX >= innerX && cellY + cellStrideY >= innerY && innerX + innerW >= cellX
										&& innerY + innerH >= cellY) {
									good = false;
								}
							}
						}

						if (good) {
							tileSprite.paint(g1, type, b6, b7, 20, transform);
						}

						loop++;
						randY = (randY + 1) % noiseY[k].length;
						randX = (randX + 1) % noiseX[k].length;

						// The next frame type, 0 to 2, mixes the tile count with two noise values.
						type = (loop + noiseX[k][randY] + noiseY[k][randY]) % 3;
					}
				}
			}

			ImageUtil.popClip(g1);
		}

		// Face-down cards.
		for (int i = 0; i < cellCount; i++) {
			final int x = i % columns;
			final int y = i / columns;

			if ((minXAbs < 0 || minYAbs < 0) && x == 0) {
				k3 -= minXAbs + 1;
			}
			boolean mark = false;
			// With dotGridSize still 0 every cell falls outside the block, so dotSprite is not
			// used; photo mode also marks every cell.
			if (minXAbs > 0 && (x < minXAbs || x >= dotGridSize + minXAbs)) {
				mark = true;
			}
			if (minYAbs > 0 && (y < minYAbs || y >= dotGridSize + minYAbs)) {
				mark = true;
			}
			if (photoMode) {
				mark = true;
			}

			if (!mark) {
				k3++;
			}

			// A cell shows its back when face down, late in a flip down, early in a flip up, or
			// late in a fade back to -1; the face-up pass below covers the opposite steps.
			if (tileStates[i] == -1 || tileStates[i] == 2 && animCounter >= 1 * (animFrames - 1)
					|| tileStates[i] == 3 && animCounter <= 1 || tileStates[i] == 5 && fadeTimer >= 5) {
				if (mark) {
					if (photoMode) {
						// The photo back is the pattern clipped to the tile, then an outline, then
						// markImage centered on it.
						final int b2 = boardLeft + x * strideX;
						final int b3 = boardTop + y * strideY;

						ImageUtil.pushClip(g);
						ImageUtil.clipRect(g, b2, b3, tileWidth, tileHeight);

						for (int either = 0; either < tileWidth / hatchStepX + 1; either++) {
							for (int bonusStep = 0; bonusStep < tileHeight / hatchStepY + 1; bonusStep++) {
								ImageUtil.drawImage(g, tileSetImage, b2 + either * hatchStepX, b3 + bonusStep * hatchStepY);
							}
						}

						ImageUtil.popClip(g);

						ImageUtil.drawRect(g, boardLeft + x * strideX, boardTop + y * strideY, tileWidth, tileHeight, 9868950);
					}

					ImageUtil.drawImage(g, markImage, boardLeft + tileWidth / 2 + x * strideX, boardTop + tileHeight / 2 + y * strideY, 3, 0);
				} else {
					dotSprite.paint(g, k3, boardLeft + tileWidth / 2 + x * strideX, boardTop + tileHeight / 2 + y * strideY, 3, 0);
				}
			}
			if ((minXAbs < 0 || minYAbs < 0) && x == columns - 1) {
				k3 -= minXAbs - 1;
			}
		}
		// Face-up cards.
		for (int i = 0; i < cellCount; i++) {
			// Face-up cells include the early flip-down and late flip-up steps, early fade-in,
			// photo state 0, state 6 on four ticks out of every eight, and state 7 always.
			if (tileStates[i] == 1 || tileStates[i] == 3 && animCounter >= 1 * (animFrames - 1)
					|| tileStates[i] == 2 && animCounter <= 1 || tileStates[i] == 4 && fadeTimer <= 5
					|| tileStates[i] == 0 && photoMode
					|| tileStates[i] == 6 && (RandomState.ticks & 7) > 3
					|| tileStates[i] == 7) {
				final int x = i % columns;
				final int y = i / columns;

				// In photo mode the piece drawn comes from tileIds, so a cell can show any piece
				// of the poster.
				if (photoMode) {
					tileView.paint(g, tileIds[i], boardLeft + x * strideX, boardTop + y * strideY);
					ImageUtil.drawRect(g, boardLeft + x * strideX, boardTop + y * strideY, tileWidth, tileHeight, 9868950);
				} else {
					ImageUtil.drawImage(g, tileImages[tileIds[i]], boardLeft + x * strideX, boardTop + y * strideY);
				}
			}
		}
		// Fade animation.
		if (fadeTimer >= 0) {
			// Photo mode has no fade sprite: the timer jumps to 10 and the state change below
			// happens in the same frame.
			if (photoMode) {
				fadeTimer = 10;
			} else {
				for (int i = 0; i < cellCount; i++) {
					if (tileStates[i] != 4 && tileStates[i] != 5) continue;
					final int x = i % columns;
					final int y = i / columns;

					// The timer's 0 to 9 range is scaled over the sprite frames and reversed for
					// state 5: with 5 frames, fadeTimer 2 gives frame 1 for state 4 and 3 for
					// state 5.
					int l = fadeTimer * flashSprite.frameCount / 10;
					if (tileStates[i] == 5) l = flashSprite.frameCount - l - 1;

					flashSprite.paint(g, flashSprite.getSequenceFrame(l), boardLeft + x * strideX, boardTop + y * strideY);
				}

				fadeTimer++;
			}
		}
		// At 10 fading-in cells settle at state 0 and fading-out cells at -1.
		if (fadeTimer == 10) {
			fadeTimer = -1;

			for (int i = 0; i < cellCount; i++) {
				if (tileStates[i] == 4) {
					tileStates[i] = 0;
				} else if (tileStates[i] == 5) {
					tileStates[i] = -1;
				}
			}
		}

		// Flip animation.
		if (animCounter >= 0) {
			// Card mode paints the flip sprite only on the middle steps, since the two passes
			// above draw the still faces; photo mode paints every step itself.
			if ((animCounter > 1 && animCounter < 1 * (animFrames - 1)) || photoMode) {
				for (int i = 0; i < cellCount; i++) {
					if (tileStates[i] != 3 && tileStates[i] != 2) continue;

					final int x = i % columns;
					final int y = i / columns;

					if (photoMode) {
						// The back covers the tile right of decalage: tile 40 wide at step 2 of 5
						// gives 16, so a flip up shows the face on the left 16 pixels, and a flip
						// down uses 40 - 16.
						int decalage = tileWidth * animCounter / (1 * animFrames);
						if (tileStates[i] == 2) {
							decalage = tileWidth - decalage;
						}

						tileView.paint(g, tileIds[i], boardLeft + x * strideX, boardTop + y * strideY);

						ImageUtil.pushClip(g);
						ImageUtil.clipRect(g, boardLeft + decalage + x * strideX, boardTop + y * strideY, tileWidth - decalage, tileHeight);
						ImageUtil.fillRect(g, boardLeft + x * strideX, boardTop + y * strideY, tileWidth, tileHeight, 277248);
						ImageUtil.drawImage(g, markImage, boardLeft + tileWidth / 2 + x * strideX, boardTop + tileHeight / 2 + y * strideY, 3, 0);
						ImageUtil.popClip(g);

						ImageUtil.drawRect(g, boardLeft + x * strideX, boardTop + y * strideY, tileWidth, tileHeight, 9868950);
					} else {
						// The sprite frame is the step less one, run backwards for a flip down.
						int l = animCounter - 1;
						if (tileStates[i] == 2) l = animFrames - 3 - l;

						flipSprite.paint(g, flipSprite.getSequenceFrame(l), boardLeft + x * strideX, boardTop + y * strideY);
					}
				}
			}
			animCounter++;
		}
		// After animTotal calls, cells flipping up settle at 1 and cells flipping down at -1.
		if (animCounter == animTotal) {
			animCounter = -1;

			for (int i = 0; i < cellCount; i++) {
				if (tileStates[i] == 3) {
					tileStates[i] = 1;
				} else if (tileStates[i] == 2) {
					tileStates[i] = -1;
				}
			}
		}
		// Marked cells.
		Graphics g1 = g;
		// Without an image each mark is a two-pixel frame drawn as two rectangles; with one, the
		// image is centered one pixel up and left of the cell center.
		if (markedCells != null) {
			int markStrideX = gapX + tileWidth;
			int markStrideY = gapY + tileHeight;

			for (int i = 0; i < markedCells.length; i++) {
				if (markedCells[i] == -1) continue;
				final int x = markedCells[i] % columns;
				final int y = markedCells[i] / columns;
				if (markedImage == null) {
					ImageUtil.drawRect(g1, boardLeft + x * markStrideX, boardTop + y * markStrideY, tileWidth, tileHeight, markColor);
					ImageUtil.drawRect(g1, boardLeft + x * markStrideX - 1, boardTop + y * markStrideY - 1, tileWidth + 2, tileHeight + 2, markColor);
				} else {
					ImageUtil.drawImage(g1, markedImage, boardLeft + tileWidth / 2 + x * markStrideX - 1, boardTop + tileHeight / 2 + y * markStrideY - 1, 3, 0);
				}
			}
		}
		// Cursor at rest.
		if (cursorIndex != -1 && animCounter < 0 && cursorMoveStep == -1 && fadeTimer <= 0) {
			final int x = cursorIndex % columns;
			final int y = cursorIndex / columns;

			ImageUtil.drawImage(g, cursorImage, boardLeft + (tileWidth - cursorWidth) / 2 + x * strideX, boardTop + (tileHeight - cursorHeight) / 2 + y * strideY);
		}
		// Cursor moving along a line in three steps.
		if (cursorMoveStep >= 0) {
			// Each call walks a third of moveLength and the third call takes the remainder: length
			// 100 moves 33, 33, then 34.
			cursorMoveStep++;
			int steps;
			if ((steps = moveLength / 3) * (cursorMoveStep + 1) > moveLength) {
				steps += moveLength - steps * cursorMoveStep;
			}
			for (int i = 0; i < steps; i++) {
				// The longer axis moves every step and the error term decides when the shorter one
				// moves.
				if (moveDxAbs > moveDyAbs) {
					moveX += moveStepX;
					if ((errAcc += moveDyAbs) >= moveDxAbs) {
						errAcc -= moveDxAbs;
						moveY += moveStepY;
					}
				} else {
					moveY += moveStepY;
					if ((errAcc += moveDxAbs) >= moveDyAbs) {
						errAcc -= moveDyAbs;
						moveX += moveStepX;
					}
				}
			}

			// The three steps are spread over the move sprite's frames.
			int frame = (cursorMoveStep - 1) * moveSprite.frameCount / 3;

			moveSprite.paint(g, moveSprite.getSequenceFrame(frame), moveX, moveY);
		}

		// After the third step the cursor settles on the target; a target of -1 hides it.
		if (cursorMoveStep == 3) {
			cursorMoveStep = -1;
			cursorIndex = pendingTarget;
		}

		// Large images of a matched card.
		if (flashTimer >= 0) {
			int spaceX;
			int spaceY;
			// Two images split the spare width in three: board 240 and image 60 give gaps of 40,
			// so images sit at 40 and 140.
			if (flashKindByte == 1) {
				spaceX = (boardWidth - flashW) / 2;
				spaceY = (boardHeight - flashH) / 2;
				ImageUtil.drawImage(g, tileShadows[flashIndex], boardX + spaceX, boardY + spaceY);
			} else {
				spaceX = (boardWidth - (flashW << 1)) / 3;
				if (flashKindByte == 2) {
					spaceY = (boardHeight - flashH) / 2;
				} else {
					spaceY = (boardHeight - (flashH << 1)) / 3;
					ImageUtil.drawImage(g, tileShadows[flashIndex], boardX + (spaceX << 1) + flashW, boardY + (spaceY << 1) + flashH);
					ImageUtil.drawImage(g, tileShadows[flashIndex], boardX + spaceX, boardY + (spaceY << 1) + flashH);
				}
				ImageUtil.drawImage(g, tileShadows[flashIndex], boardX + (spaceX << 1) + flashW, boardY + spaceY);
				ImageUtil.drawImage(g, tileShadows[flashIndex], boardX + spaceX, boardY + spaceY);
			}
			// The display lasts 20 calls unless update clears it.
			flashTimer++;
		}
		if (flashTimer == 20) {
			flashTimer = -1;
		}
		if (matchFlashTimer >= 0) {
			// Blinking cells from flashMatched return to face up after 20 calls.
			matchFlashTimer++;
		}
		if (matchFlashTimer == 20) {
			for (int i = 0; i < cellCount; i++) {
				if (tileStates[i] == 6) {
					tileStates[i] = 1;
				}
			}
			matchFlashTimer = -1;
		}

		// Popups.
		g1 = g;

		if (popupTimer >= 0) {
			// The countdown falls once per call; elapsed below runs from 1 up to popupDuration.
			popupTimer--;
			if (popupKind != 1 && popupKind != 0) {
				if (popupKind == 8) {
					int elapsed = popupDuration - popupTimer;
					int titleX;
					// For kind 8 with duration 28, the title slides in over (28 - 14) / 2 = 7
					// frames, shakes one pixel for three frames at the center, holds until frame
					// 21, then slides out to the right.
					if (elapsed >= 0 && elapsed < (popupDuration - 14) / 2) {
						titleX = elapsed * (screenWidth / 2 + titleWidth) / ((popupDuration - 14) / 2) - 3 * titleWidth / 2;
					} else if ((popupDuration + 14) / 2 <= elapsed && elapsed < popupDuration + 3) {
						titleX = (elapsed - (popupDuration + 14) / 2) * (screenWidth / 2 + titleWidth) / ((popupDuration - 14) / 2) + (screenWidth - titleWidth) / 2;
					} else {
						// Shake once the title reaches the center.
						int temporaryX = 0;
						if (elapsed == (popupDuration - 14) / 2) {
							temporaryX = 1;
						} else if (elapsed == (popupDuration - 14) / 2 + 1) {
							temporaryX = -1;
						} else if (elapsed == (popupDuration - 14) / 2 + 2) {
							temporaryX = 1;
						}
						titleX = (screenWidth - titleWidth) / 2 + temporaryX;
					}

					// The band grows by twice the screen width over the popup, so it spans the
					// screen halfway through.
					ImageUtil.fillRect(g1, 0, (screenHeight - titleHeight) / 2, (elapsed * screenWidth << 1) / popupDuration, titleHeight, 14906998);
					ImageUtil.drawImage(g1, starImage, titleX, (screenHeight - titleHeight) / 2);
				}
			} else {
				int elapsed = popupDuration - popupTimer;
				// With duration 31, segment is 5: the top line slides in over frames 0 to 4 and
				// shakes at 5 to 7, the bottom line slides in over 5 to 10 and shakes at 11 to 13,
				// and from frame 25 the top leaves right and the bottom leaves left.
				int firstStop = (popupDuration - 14) / 3;
				int secondStop = 2 * (popupDuration - 14) / 3;
				int leave = 2 * (popupDuration - 14) / 3 + 14;
				int segment = (popupDuration - 14) / 3;

				int topX;
				if (elapsed >= 0 && elapsed < firstStop) {
					topX = elapsed * (screenWidth / 2 + messageWidth) / segment - 3 * messageWidth / 2;
				} else if (leave <= elapsed && elapsed < popupDuration + 3) {
					topX = (elapsed - leave) * (screenWidth / 2 + messageWidth) / segment + (screenWidth - messageWidth) / 2;
				} else {
					int temporaryavecX = 0;
					if (elapsed == firstStop) {
						temporaryavecX = 1;
					} else if (elapsed == firstStop + 1) {
						temporaryavecX = -1;
					} else if (elapsed == firstStop + 2) {
						temporaryavecX = 1;
					}
					topX = (screenWidth - messageWidth) / 2 + temporaryavecX;
				}

				int bottomX;
				if (elapsed >= 0 && elapsed < firstStop) {
					bottomX = screenWidth;
				} else if (firstStop <= elapsed && elapsed < secondStop) {
					bottomX = screenWidth - (elapsed - firstStop) * (screenWidth + messageWidth) / 2 / segment;
				} else if (leave <= elapsed && elapsed < popupDuration + 3) {
					bottomX = (screenWidth - messageWidth) / 2 - (elapsed - leave) * (screenWidth + messageWidth) / 2 / segment;
				} else {
					int temporaryavecY = 0;
					if (elapsed == secondStop) {
						temporaryavecY = 1;
					} else if (elapsed == secondStop + 1) {
						temporaryavecY = -1;
					} else if (elapsed == secondStop + 2) {
						temporaryavecY = 1;
					}
					bottomX = (screenWidth - messageWidth) / 2 - temporaryavecY;
				}

				int bandX;
				if (elapsed > firstStop) {
					// The lower band slides in from the right once the top line has arrived, at
					// three screen widths per popup length.
					if ((elapsed - firstStop) * screenWidth * 3 / popupDuration < screenWidth) {
						bandX = screenWidth - (elapsed - firstStop) * screenWidth * 3 / popupDuration;
					} else {
						bandX = 0;
					}
				} else {
					bandX = screenWidth;
				}

				// The upper band grows from the left at the same rate from the first frame.
				ImageUtil.fillRect(g1, 0, screenHeight / 2 - messageHeight, elapsed * screenWidth * 3 / popupDuration, messageHeight, 14906998);
				ImageUtil.fillRect(g1, bandX, screenHeight / 2 + messageHeight, screenWidth, messageHeight, 14906998);

				// The two kinds differ only in which arrow frames are drawn on each line.
				if (popupKind == 1) {
					iconSprite.paint(g1, 1, topX, screenHeight / 2 - messageHeight);
					arrowSprite.paint(g1, 2, topX + messageWidth - messageSpacing, screenHeight / 2 - messageHeight);
					iconSprite.paint(g1, 0, bottomX, screenHeight / 2 + messageHeight);
					arrowSprite.paint(g1, 1, bottomX + messageWidth - messageSpacing, screenHeight / 2 + messageHeight);
				} else if (popupKind == 0) {
					iconSprite.paint(g1, 1, topX, screenHeight / 2 - messageHeight);
					arrowSprite.paint(g1, 1, topX + messageWidth - messageSpacing, screenHeight / 2 - messageHeight);
					iconSprite.paint(g1, 0, bottomX, screenHeight / 2 + messageHeight);
					arrowSprite.paint(g1, 0, bottomX + messageWidth - messageSpacing, screenHeight / 2 + messageHeight);
				}
			}

			// Bonus icon rising beside the time gauge, blinking near its end.
			if (popupIcon != -1 && (popupTimer > popupDuration / 4 + popupDuration / 2 || (RandomState.ticks & 7) > 3)) {
				// The badge stays solid while the timer is above three quarters of the duration,
				// 28 / 4 + 28 / 2 = 21, then shows on four ticks out of eight; it rises one pixel
				// on each frame it is drawn.
				popupSprite.paint(g1, 0, popupX, popupY);
				popupSprite.paint(g1, 1, popupX + 2 * popupIconStep, popupY);

				if (popupIcon == 2) {
					popupSprite.paint(g1, 2, popupX + popupIconStep, popupY);
				} else if (popupIcon == 3) {
					popupSprite.paint(g1, 3, popupX + popupIconStep, popupY);
				} else if (popupIcon == 4) {
					popupSprite.paint(g1, 4, popupX + popupIconStep, popupY);
				} else if (popupIcon == 5) {
					popupSprite.paint(g1, 5, popupX + popupIconStep, popupY);
				} else if (popupIcon == 6) {
					popupSprite.paint(g1, 6, popupX + popupIconStep, popupY);
				} else if (popupIcon == 7) {
					popupSprite.paint(g1, 7, popupX + popupIconStep, popupY);
				}
				popupY--;
			}
		} else {
			// Once the countdown is spent, the kind and badge are cleared so update stops offering
			// the skip key.
			popupTimer = -1;
			popupIcon = -1;
			popupKind = -1;
		}
	}

	/**
	 * Starts moving the cursor to a cell.
	 *
	 * @param center index of the target cell.
	 */
	public static void moveCursor(int center) {
		// Targets -1 to cellCount - 1 are accepted; -1 slides the cursor to one stride left of
		// cell 0, since Java's % and / give column -1 and row 0, and then hides it.
		if (-1 <= center && center < cellCount) {
			// Moves are ignored while a flip is past its first step.
			if (animCounter > 0) return;
			if (cursorIndex == -1 && center == -1) return;
			// A hidden cursor starts its move from cell 0.
			if (cursorIndex == -1) {
				cursorIndex = 0;
			}
			// A request made during a move is dropped, not queued.
			if (cursorIndex != center && cursorMoveStep == -1) {
				pendingTarget = center;
				cursorMoveStep = 0;
				int strideX = gapX + tileWidth;
				int strideY = gapY + tileHeight;

				final int cursorXFrom = cursorIndex % columns;
				final int cursorYFrom = cursorIndex / columns;
				final int cursorXAbsFrom = boardLeft + (tileWidth - cursorWidth) / 2 + cursorXFrom * strideX;
				final int cursorYAbsFrom = boardTop + (tileHeight - cursorHeight) / 2 + cursorYFrom * strideY;

				final int cursorXTo = pendingTarget % columns;
				final int cursorYTo = pendingTarget / columns;
				final int cursorXAbsTo = boardLeft + (tileWidth - cursorWidth) / 2 + cursorXTo * strideX;
				final int cursorYAbsTo = boardTop + (tileHeight - cursorHeight) / 2 + cursorYTo * strideY;

				moveX = cursorXAbsFrom;
				moveY = cursorYAbsFrom;

				// Signed deltas give the step directions before being made absolute.
				moveDxAbs = cursorXAbsTo - cursorXAbsFrom;
				moveDyAbs = cursorYAbsTo - cursorYAbsFrom;

				moveStepX = (moveDxAbs > 0) ? 1 : -1;
				moveStepY = (moveDyAbs > 0) ? 1 : -1;

				moveDxAbs = Math.abs(moveDxAbs);
				moveDyAbs = Math.abs(moveDyAbs);

				int max;
				if (moveDxAbs > moveDyAbs) {
					// The error term starts at half the longer axis, the usual midpoint rounding
					// of Bresenham's line.
					errAcc = moveDxAbs / 2;
					max = moveDxAbs;
				} else {
					errAcc = moveDyAbs / 2;
					max = moveDyAbs;
				}

				moveLength = max;
			}
		}
	}

	/**
	 * Flips a card.
	 *
	 * @param center index of the cell.
	 * @return whether the flip started.
	 */
	public static boolean flipCard(int center) {
		// An animCounter of 0 still passes, so two flips started before the next drawBoard run in
		// step.
		if (animCounter > 0) return false;
		if (columns == 0) return false;
		if (center < 0 || center >= cellCount) return false;

		// Only face-down and face-up cells can flip; any other state returns false and starts
		// nothing.
		if (tileStates[center] == -1) {
			tileStates[center] = 3;
		} else if (tileStates[center] == 1) {
			tileStates[center] = 2;
		} else return false;
		animCounter = 0;

		return true;
	}

	/**
	 * Returns the tile under the provided point or -1 if there isn't any.
	 */
	public static int cellAt(int x, int y) {
		int column = -1;
		int row = -1;
		int strideX = gapX + tileWidth;
		int strideY = gapY + tileHeight;
		int i1 = 0;
		for (; i1 < columns && column == -1; i1++) {
			// A column spans its tile only, so points in the gap after it match none: boardLeft
			// 10, tile 50, gap 5 makes column 1 cover x 65 to 115.
			if (boardLeft + i1 * strideX <= x && x <= boardLeft - gapX + (i1 + 1) * strideX) {
				column = i1;
			}
		}

		for (i1 = 0; i1 < rows && row == -1; i1++) {
			if (boardTop + i1 * strideY <= y && y <= boardTop - gapY + (i1 + 1) * strideY) {
				row = i1;
			}
		}

		if (column == -1 || row == -1) return -1;
		return row * columns + column;
	}

	/**
	 * Starts fading a cell in or out.
	 *
	 * @param center index of the cell.
	 */
	public static void markCell(int center) {
		// A fadeTimer of 0 still passes, so several calls before the next drawBoard share one
		// fade, as the corner pairing in startCardGame does.
		if (fadeTimer > 0) return;

		if (center < 0 || center >= cellCount) return;
		if (columns == 0) return;

		// State 0 fades back to -1; any other state, face up included, fades toward 0.
		if (tileStates[center] == 0) {
			tileStates[center] = 5;
		} else {
			tileStates[center] = 4;
		}
		fadeTimer = 0;
	}

	/**
	 * Tells whether an animation of the board is running.
	 */
	public static boolean isAnimating() {
		// The cursor move and popups are not counted.
		if (animCounter < 0 && fadeTimer < 0 && flashTimer < 0 && matchFlashTimer < 0) return false;
		return true;
	}

	/**
	 * Shows the large images of a matched card.
	 *
	 * @param idx  card type.
	 * @param mode number of images (1 to 3 or more).
	 */
	public static void showMatch(int idx, byte mode) {
		// Ignored in photo mode, which loads no large images, and while a display is past its
		// first frame.
		if (flashTimer > 0) return;
		if (photoMode) return;

		flashTimer = 0;
		flashIndex = idx;
		flashKindByte = mode;
	}

	/**
	 * Makes the face-up cards of a type blink.
	 *
	 * @param cardTypeId card type.
	 */
	public static void flashMatched(int cardTypeId) {
		// Only face-up cells of the type blink; the timer restarts even when none match.
		for (int i = 0; i < cellCount; i++) {
			if (tileStates[i] != 1 || tileIds[i] != cardTypeId) continue;
			tileStates[i] = 6;
		}

		matchFlashTimer = 0;
	}

	/**
	 * Marks cells with an image.
	 */
	public static void setMarks(Image markImage, int[] cellIndices) {
		// The array is stored by reference, so later changes to it show on the next frame.
		markedImage = markImage;
		markedCells = cellIndices;
	}

	/**
	 * Marks cells with a colored frame.
	 */
	public static void setMarks(int markColor, int[] indices) {
		// markedImage is left as it is, so the colored frames are drawn only while it is null, as
		// after endGame.
		PuzzleGame.markColor = markColor;
		markedCells = indices;
	}

	/**
	 * Shows a popup or a bonus icon.
	 *
	 * @param icon popup kind (0, 1 or 8) or bonus icon.
	 */
	public static void showPopup(int icon) {
		if (icon != 0 && icon != 1 && icon != 8) {
			// Other values start a badge at the gauge level, three icon widths left of the panel:
			// progress 50 on a track of 145 puts it 145 - 72 = 73 pixels below the panel top.
			int l1 = (progress * scrollTrack) / 100;
			int i2 = scrollTrack - l1;

			popupIcon = icon;
			popupX = panelX - (3 * popupIconStep);
			popupY = panelY + i2;
			popupDuration = 28;
		} else {
			popupKind = icon;
			if (icon == 0) {
				popupDuration = 31;
			}
			if (icon == 1) {
				popupDuration = 31;
			}
			if (icon == 8) {
				popupDuration = 28;
			}
		}
		// Badges and banners share this one countdown, so a new popup restarts it.
		popupTimer = popupDuration;
	}

	/**
	 * Draws the time gauge.
	 */
	public static void drawTimeGauge(Graphics g) {
		// The level is measured down from the top of the track: progress 100 gives 0 and progress
		// 0 the full track.
		int i1 = (progress * scrollTrack) / 100;

		int i2 = scrollTrack - i1;

		final Sprite gauge;

		// Below 20 the sprite alternates on every call, so the gauge blinks.
		if (progress < 20) {
			blinkToggle = !blinkToggle;
		} else {
			blinkToggle = false;
		}

		if (blinkToggle) {
			gauge = bellAltSprite;
		} else {
			gauge = bellSprite;
		}

		ImageUtil.pushClip(g);
		// The clip keeps the repeated segments inside the track, between the two caps.
		ImageUtil.clipRect(g, panelX, panelY + scrollMarginTop, gaugeWidth, scrollTrack);

		// Segments of frame 3 repeat from the level downward, one more than needed to cover the
		// filled length; segments of frame 1 repeat from the level upward.
		int i5 = i1 / scrollTile + 1;
		for (int j2 = 0; j2 < i5; j2++)
			gauge.paint(g, 3, panelX, panelY + i2 + scrollMarginTop + scrollTile * j2);

		int i4 = i2 / scrollMidStep + 2;
		for (int k2 = 1; k2 < i4; k2++)
			gauge.paint(g, 1, panelX, panelY + i2 + scrollMarginTop - scrollMidStep * k2);

		// Frame 2 marks the level only in a timed game below 100; otherwise frame 3 is drawn there
		// like the rest.
		if (startTime != 9999 && progress <= 99) {
			gauge.paint(g, 2, panelX, panelY + i2 + scrollMarginTop);
		} else {
			gauge.paint(g, 3, panelX, panelY + i2 + scrollMarginTop);
		}

		ImageUtil.popClip(g);
		// The caps are drawn after the clip is restored, outside the track.
		gauge.paint(g, 0, panelX, panelY);
		gauge.paint(g, 4, panelX, panelY + 165 - bottomGap);
	}

	/**
	 * Returns the remaining time in seconds.
	 */
	public static int getRemainingTime() {
		// Uses the same elapsed time as update but without clamping, so it goes negative once the
		// limit has passed.
		int i1 = (int) (System.currentTimeMillis() / 1000) - startTime;
		i1 -= pausedTime;
		int i2 = timeLimit - i1;
		return i2;
	}

	public static void setTimeLimit(int timeLimitSeconds) {
		timeLimit = timeLimitSeconds;
	}

	public static void shiftStartTime(int timeLimitSeconds) {
		// A positive value moves the start later and adds that many seconds to the remaining time;
		// a negative one takes time away.
		startTime += timeLimitSeconds;
	}

	/**
	 * Runs the garbage collector when less than half of the memory is free, at most every 15 calls.
	 */
	private static void collectGarbage(int unused) {
		// After a check the next 14 calls only count down, so memory is checked on every 15th
		// call.
		if (gcCooldown > 0) {
			gcCooldown--;
			return;
		}
		gcCooldown = 14;
		long totalMemory = Runtime.getRuntime().totalMemory();
		// Collection runs only when free memory is at most half the total; 1,000,000 total with
		// 400,000 free triggers System.gc.
		if (Runtime.getRuntime().freeMemory() > totalMemory * 50L / 100L) {
			return;
		}
		System.gc();
	}
}
