/*
 * Draws and animates a card-matching board on a MIDP canvas, with all board state held in static
 * fields. init loads the shared tiles once and lays out the menu HUD. startLevel or
 * startPhotoLevel, both going through initBoard, load the images for a level, size the cells and
 * call layout(true) to place the board, the grid and the time gauge. Game code then changes cells
 * through flipCard, markCard, matchType, selectCard, startPreview and showIcon, which set cell
 * states and step counters; each paintBoard call advances those counters and moves cells from
 * transition states to rest states. disposeSprites and reloadLevel drop and rebuild the images
 * around a pause, and markStartTime together with reloadLevel keeps the paused time off the clock.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is static, so only one board exists at a time. init must run before any level starts,
 * because initBoard and layout use the boardWidget and boardSprite that init creates.
 */
public final class PuzzleBoard {
	// Board presets; the first two entries are columns and rows.
	public static final int[][] gridLayouts = { { 4, 4, 150, 15, 50, 100, 300, 200 }, { 6, 6, 240, 30, 100, 100, 350, 250 },
			{ 8, 8, 600, 75, 250, 100, 400, 300 } };

	public static final int[][] gridLayoutsWithIcons = { { 4, 4, 150, 15, 30, 100, 200, 0, 1 }, { 6, 6, 210, 15, 80, 100, 200, 0, 2 },
			{ 8, 8, 300, 15, 130, 100, 200, 0, 3 } };

	public static final int[][] smallGridLayouts = { { 4, 4, 180, 15, 40, 100, 150, 250 }, { 6, 6, 300, 15, 110, 100, 250, 500 } };

	// Total height of the time gauge in pixels.
	private static final int GAUGE_HEIGHT = 121;

	/**
	 * Set only after layout(false) returns, so a call that throws during loading leaves it false
	 * and the next call loads everything again.
	 */
	public static boolean initialized = false;
	/**
	 * Screen size is read again on every layout call, so a layout after the screen size changes
	 * picks up the new size.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Created once in init with its glyph image and a letter spacing of -2; paintBorders and
	 * paintBanner draw all HUD text with it.
	 */
	public static TextFont font;
	// Set when the bottom-left board cell lies under the soft-key area.
	public static boolean cornerBlocked;
	// Set when the 2x2 bottom-left block of cells lies under the soft-key area.
	public static boolean cornerBlockedWide;
	/**
	 * Height of the top HUD band. In game it is 25% of the screen, the edge strip height, or 0;
	 * paintBanner places its text at hudHeight - bannerHeight.
	 */
	public static int hudHeight;
	/**
	 * Set from outside this class; the menu layout caps hudHeight at screenHeight -
	 * reservedHeight.
	 */
	public static int reservedHeight;

	/**
	 * Horizontal offset of the background tiles, kept in the range 0 to bgTileWidth - 1.
	 */
	private static int     bgScroll;
	private static boolean scrolling;
	private static Image   bgTile;
	private static int     bgTileWidth;
	private static int     bgTileHeight;

	private static boolean hidden = false; // true => the whole border HUD is hidden (tiny screens).
	private static Image borderTile;
	private static Image edgeTile;
	private static Image topEdgeTile;
	/**
	 * Tile widths are cached in init so the border loops can step across the screen without asking
	 * the images again.
	 */
	private static int   edgeTileStep;
	private static int   edgeHeight;
	private static int   topTileStep;
	private static int   borderOffset;
	/**
	 * -1 means the shadow image is not drawn; layout sets a y only when the HUD has room for it.
	 */
	private static int   shadowY;
	public  static Image shadowImage;

	private static Image bannerTile;
	private static int   bannerTileStep;
	private static int   bannerHeight;
	/**
	 * -1 means there is no banner strip; paintBanner returns at once in that case.
	 */
	private static int   bannerY;
	/**
	 * -1 after init, so the first text shown always counts as new and blinks.
	 */
	private static int   lastTextId;
	/**
	 * Counts down from 8 to 0; the banner text is drawn only while the value is even.
	 */
	private static int   textBlinkTimer;

	// Board frame.
	private static Widget boardWidget;
	private static Image  frameImage;
	/**
	 * Frames 4 to 7 give the frame edge sizes that initBoard adds to the poster size.
	 */
	public  static Skin   boardSprite;

	// Cursor move animation.
	public  static int   movePhase;
	/**
	 * Cursor size is cached so the cursor can be centred on a cell of any size.
	 */
	private static Image cursorImage;
	private static Skin  moveSprite;
	private static int   cursorWidth;
	private static int   cursorHeight;
	/**
	 * Target cell of a cursor move; paintBoard copies it into cursorIndex once movePhase reaches
	 * 3. movePhase is -1 while no move runs.
	 */
	private static int   pendingIndex;
	/**
	 * Length in pixels of the longer axis of the move line, shared out over the three move phases.
	 */
	private static int   moveSteps;

	/**
	 * Bounds given to boardWidget by layout(true); the card preview is positioned inside them.
	 */
	private static int boardX;
	private static int boardY;
	private static int boardWidth;
	private static int boardHeight;

	// Level poster shown under solved cells.
	public  static int   posterX;
	public  static int   posterY;
	public  static Image posterImage;
	public  static Skin  posterSprite;
	/**
	 * Level number counted from 1, kept so that reloadLevel can load the same poster again.
	 */
	private static int   currentLevel;
	private static int   posterWidth;
	private static int   posterHeight;
	/**
	 * Size of one poster piece; posterSprite slices the poster into a cols by rows sheet.
	 */
	private static int   pieceWidth;
	private static int   pieceHeight;

	// Sparkles drawn over the board frame.
	private static Skin     sparkleSprite;
	/**
	 * One row of random sparkle offsets, 20 to 30 entries long, each taken from randomRange(0,
	 * 15). The tables live on through reloadLevel and are cleared by releaseLevel, so the next
	 * level draws new ones.
	 */
	private static byte[][] scrollX;
	private static byte[][] scrollY;
	/**
	 * Two strides that differ from each other; every strideA-th sparkle gets transform 2,
	 * otherwise every strideB-th gets transform 7.
	 */
	private static byte     strideA;
	private static byte     strideB;
	/**
	 * 45% of the sparkle width, cut from each side of a sparkle before it is tested for overlap
	 * with solved poster pieces.
	 */
	private static int      sparkleInset;
	private static int      sparkleAreaX;
	private static int      sparkleAreaY;
	private static int      sparkleAreaWidth;
	private static int      sparkleAreaHeight;

	// Card sprites.
	private static Skin    coverSprite;
	private static Skin    fadeSprite;
	/**
	 * In classic mode the single cover drawn on plain cells; in photo mode the image centred over
	 * the cover pattern and over the flip wipe.
	 */
	private static Image   coverImage;
	private static Image   coverPattern;
	private static Image[] cardFaces;
	private static Image[] largeCardFaces;
	/**
	 * Chooses between the classic card board and the photo board; paintBoard and layout branch on
	 * it throughout.
	 */
	private static boolean photoMode;

	/**
	 * Size of one cell. In classic mode it comes from the face of the type at index 0, and in
	 * photo mode from the size of one poster piece.
	 */
	public static int cellWidth;
	public static int cellHeight;
	public static int cellPadX;
	public static int cellPadY;
	/**
	 * Top-left of the first cell; cell i sits at gridX + (i % cols) * (cellPadX + cellWidth).
	 */
	public static int gridX; // board origin x.
	public static int gridY; // board origin y.

	/**
	 * 6 when the shorter board side is even, so that a 6x6 cover picture fits the centre cells;
	 * otherwise the earlier value stays.
	 */
	private static int coverSize;
	private static int patternHeight;
	private static int patternWidth;

	// Card type and state per position (-1 covered, 1 face up, 0 removed; other values are transitions).
	public static short[] cellTypes;
	/**
	 * Transition values: 2 is turning face down, 3 is turning face up, 4 is fading to removed, 5
	 * is fading back to covered, 6 is blinking after a match, and 7 is always drawn face up.
	 */
	public static short[] cellStates;

	/**
	 * -1 while no cursor is shown.
	 */
	private static int cursorIndex;
	private static int cols;
	private static int rows;
	private static int cellCount;
	/**
	 * Counts from 0 to 20 after matchType, after which paintBoard sets the blinking cells back to
	 * face up; -1 when idle.
	 */
	private static int matchTimer;
	/**
	 * -1 when idle; counts from 0 to 10 while cells in state 4 or 5 fade.
	 */
	private static int fadeStep;

	// Banner and icon overlays.
	public  static int animFrames;
	/**
	 * Frames left of the current overlay; -1 when no banner or icon is shown.
	 */
	public  static int animFramesLeft;
	/**
	 * -1 for none; kinds 0 and 1 show the two-line title banner, kind 8 shows the single image
	 * banner.
	 */
	private static int bannerType;
	private static int iconWidth;
	/**
	 * -1 for none; kinds 2 to 7 choose the middle frame of the icon.
	 */
	private static int iconKind;
	private static int iconX;
	private static int iconY;
	private static int bannerImageHeight;
	private static int bannerImageWidth;
	private static int titleWidth;
	private static int titleHeight;
	private static int titleTailWidth;
	private static Skin  iconSprite;
	private static Skin  titleSprite;
	private static Skin  titleTailSprite;
	private static Image bannerImage;

	// Card flip animation.
	private static int  photoFlipFrames = 5;
	/**
	 * Number of flip steps. In classic mode it is the flip sprite's frame count plus 2, so that
	 * the first two steps and the last step show still cards.
	 */
	private static int  flipFrames;
	private static int  flipDuration;
	private static Skin flipSprite;
	/**
	 * -1 when idle; counts up to flipDuration while cells in state 2 or 3 turn.
	 */
	private static int  flipStep;

	// Large card preview.
	private static int  previewStep;
	/**
	 * 1 or 2 draws that many copies; any other value draws four copies in a 2x2 block. previewStep
	 * is -1 when idle and runs from 0 to 20.
	 */
	private static byte previewCount;
	private static int  previewType;
	private static int  previewWidth;
	private static int  previewHeight;

	// Highlighted cells.
	private static int   highlightColor;
	private static Image highlightImage;
	/**
	 * Indices of the highlighted cells; entries equal to -1 are skipped.
	 */
	private static int[] highlightCells;

	// Time gauge.
	private static Skin gaugeSprite;
	private static Skin gaugeBlinkSprite;
	/**
	 * Heights of single gauge frames: frame 1 is the fill, frame 3 is the step, and frames 0 and 4
	 * are the top and bottom caps.
	 */
	private static int  gaugeFillHeight;
	private static int  gaugeWidth;
	private static int  gaugeStepHeight;
	private static int  gaugeBottomHeight;
	private static int  gaugeTopHeight;
	public  static int  gaugeX;
	public  static int  gaugeY;
	/**
	 * GAUGE_HEIGHT minus both caps; this is the span in which the fill moves.
	 */
	private static int  gaugeInnerHeight;
	/**
	 * Share of time left, clamped to 0..100, or fixed at 100 for an untimed level.
	 */
	private static int  timePercent;
	private static boolean blinkVisible;

	// Time limit; a start time of 9999 means the level is not timed.
	public  static int startTime;
	/**
	 * Seconds the level spent paused, taken off the elapsed time in updateTimer and remainingTime.
	 */
	private static int pausedSeconds;
	private static int pauseStart;
	private static int timeLimit;
	/**
	 * Number of maybeGc calls still to skip before the heap is checked again.
	 */
	private static int gcCountdown = 0;

	// Line stepping state of the cursor move.
	private static int lineError;
	/**
	 * Current cursor position on the move line; lineError keeps the error of the line stepping
	 * between frames.
	 */
	private static int moveX;
	private static int moveY;
	private static int deltaX;
	private static int deltaY;
	private static int stepX;
	private static int stepY;

	/** One-time inits (tiles, sprites, font). */
	public static void init()
	{
		// Later calls return here, so the tiles, the font and the board widget are made only once.
		if (initialized) return;
		bgScroll = 0;

		// The tile size is cached for paintBackground, which divides by the width when wrapping
		// the scroll.
		bgTileWidth = GraphicsUtil.getWidth(bgTile = GraphicsUtil.loadImage(49, 45));
		bgTileHeight = GraphicsUtil.getHeight(bgTile);

		borderTile = GraphicsUtil.loadImage(50, 45);
		edgeTile   = GraphicsUtil.loadImage(51, 45);
		topEdgeTile      = GraphicsUtil.loadImage(52, 45);
		edgeTileStep    = GraphicsUtil.getWidth(edgeTile);
		topTileStep         = GraphicsUtil.getWidth(topEdgeTile);
		borderOffset       = GraphicsUtil.getWidth(borderTile);
		edgeHeight     = GraphicsUtil.getHeight(edgeTile);

		cursorWidth = GraphicsUtil.getWidth(cursorImage = GraphicsUtil.loadImage(46, 45));
		cursorHeight = GraphicsUtil.getHeight(cursorImage);

		// The widget is created only here and reused across levels; detachLayer hands the same
		// instance out.
		boardWidget = new Widget();
		boardSprite = new Skin(48, 45, 8, 1);
		boardWidget.setSkin(boardSprite);

		shadowImage = GraphicsUtil.loadImage(45, 45);
		bannerTileStep   = GraphicsUtil.getWidth(bannerTile = GraphicsUtil.loadImage(47, 45));
		bannerHeight          = GraphicsUtil.getHeight(bannerTile);

		lastTextId      = -1;
		(font = GraphicsUtil.createFont()).setImage(3, GraphicsUtil.loadImage(14, 11));
		// Negative spacing draws the glyphs closer together than their cell width.
		font.setSpacing(-2);

		// Menu layout, so that hudHeight, bannerY and shadowY hold values before any level starts.
		layout(false);

		initialized = true;
	}

	/** Compute layout from current screen size, for the board ({@code inGame}) or for the menus. */
	public static void layout(boolean inGame)
	{
		// The flags and positions below are reset on every call, so no result from an earlier
		// layout survives.
		screenWidth = GraphicsUtil.getScreenWidth(0);
		screenHeight       = GraphicsUtil.getScreenHeight(0);
		hidden               = false;
		cornerBlocked        = false;
		cornerBlockedWide    = false;
		bannerY             = -1;
		shadowY          = -1;

		if (inGame)
		{
			int bottomMargin = GraphicsUtil.getBottomMargin();
			int sideMargin   = GraphicsUtil.getSideMargin();
			// The default HUD band is a quarter of the screen; for example, a 320 pixel high
			// screen gives 80.
			int hud   = screenHeight * 25 / 100;

			// Photo cells touch each other, so the board is the cell span plus the widget insets.
			if (photoMode)
			{
				boardWidth = cellWidth * cols + boardWidget.getLeftInset() + boardWidget.getRightInset();
				boardHeight = cellHeight * rows + boardWidget.getBottomInset() + boardWidget.getTopInset();
			}
			else
			{
				// The shift binds looser than +, so this is (cellWidth + 2) * 8 + 2 plus insets, a
				// size for eight padded cells whatever the column count; for example, 30 pixel
				// cells give 258.
				boardWidth = (cellWidth + 2 << 3) + 2 + boardWidget.getLeftInset() + boardWidget.getRightInset();
				boardHeight = (cellHeight + 2 << 3) + 2 + boardWidget.getBottomInset() + boardWidget.getTopInset();
			}

			int edge = GraphicsUtil.getHeight(edgeTile);
			// Board has room for top HUD + banner + bottom margin.
			if (bottomMargin + boardHeight + hud < screenHeight)
			{
				// The banner sits at the bottom of the HUD band; the shadow is added only when the
				// gap between the edge strip and the banner exceeds 80% of the shadow height.
				if ((bannerY = hud - GraphicsUtil.getHeight(bannerTile)) - edge > GraphicsUtil.getHeight(shadowImage) * 80 / 100)
				{
					shadowY = (hud - GraphicsUtil.getHeight(shadowImage)) / 2;
				}
			}
			else if (bottomMargin + boardHeight < screenHeight)
			{
				// The HUD shrinks to the edge strip and bannerY stays -1, so no banner is drawn.
				hud = edge;
			}
			else
			{
				hidden = true;
				hud = 0;
			}

			int inset = gaugeWidth;
			int panelW = screenWidth;
			int bodyH;
			// The bottom margin is taken off the body only when the board still fits beside it.
			if ((bodyH = screenHeight - hud) > bottomMargin + boardHeight)
			{
				bodyH -= bottomMargin;
			}

			// The target width is 85% of the screen plus room for a gauge on each side; for
			// example, 240 pixels with a 10 pixel gauge gives 204 + 20 = 224.
			int targetW = panelW * 85 / 100 + (inset << 1);
			int targetH;
			// The target height never goes below the board height computed above.
			if ((targetH = bodyH * 90 / 100) < boardHeight)
			{
				targetH = boardHeight;
			}

			int newX = (screenWidth - targetW) / 2;
			int newY = hud + (bodyH - targetH) / 2;

			// The board is kept square.
			if (targetH < targetW - inset)
			{
				boardHeight = targetH;
				boardWidth = targetH;
			}
			else
			{
				if (targetW < screenWidth)
				{
					boardHeight = targetW;
					boardWidth = targetW;
				}
				targetH = boardHeight;
				newY = hud + (bodyH - targetH) / 2;
			}

			// When the target is wider than the square plus two gauges, x is centred on that
			// narrower span instead.
			if (targetW > boardWidth + (inset << 1))
			{
				int span = boardWidth + (inset << 1);
				newX = (screenWidth - span) / 2;
			}

			boardX = newX;
			boardY = newY;
			hudHeight = hud;
			boardWidget.setBounds(boardX, boardY, boardWidth, boardHeight);

			if (photoMode)
			{
				// The photo grid is centred in the board, and the poster starts at the grid
				// origin.
				int spanX = cellWidth * cols;
				int spanY = cellHeight * rows;
				gridX = boardX + (boardWidth - spanX) / 2;
				gridY = boardY + (boardHeight - spanY) / 2;
				posterX = gridX;
				posterY = gridY;
			}
			else
			{
				// The space left inside the insets is split into cols + 1 gaps of at least 2
				// pixels; for example, 200 pixels, 4 columns and 30 pixel cells give (200 - 120) /
				// 5 = 16.
				int innerW = boardWidth - (boardWidget.getLeftInset() + boardWidget.getRightInset());
				int innerH = boardHeight - (boardWidget.getBottomInset() + boardWidget.getTopInset());
				posterX = boardX + (boardWidth - posterWidth) / 2;
				posterY = boardY + (boardHeight - posterHeight) / 2;
				cellPadX = (innerW - cellWidth * cols) / (cols + 1);
				if ((cellPadY = (innerH - cellHeight * rows) / (rows + 1)) < 2) cellPadY = 2;
				if (cellPadX < 2) cellPadX = 2;

				int colStep = cellPadX + cellWidth;
				int rowStep = cellPadY + cellHeight;
				int spanX = colStep * cols - cellPadX;
				int spanY = rowStep * rows - cellPadY;
				gridX = boardX + (boardWidth - spanX) / 2;
				gridY = boardY + (boardHeight - spanY) / 2;

				// Shrink the padding when the grid runs into the soft-key area or off the screen.
				if (gridX < sideMargin && screenHeight - bottomMargin < gridY + spanY || spanX > screenWidth)
				{
					int padX = (screenWidth - (sideMargin << 1) - 10 - cellWidth * cols) / (cols - 1);
					int padY = (screenHeight - bottomMargin - 10 - cellHeight * rows) / (rows - 1);
					int pad = Math.min(padY, padX);
					if (pad < 2) pad = 2;
					cellPadX = pad;
					cellPadY = pad;

					colStep = cellPadX + cellWidth;
					rowStep = cellPadY + cellHeight;
					int fittedSpanX = colStep * cols - cellPadX;
					spanY = rowStep * rows - cellPadY;
					gridX = boardX + (boardWidth - fittedSpanX) / 2;
					gridY = boardY + (boardHeight - spanY) / 2;
				}

				// cornerBlocked means the first column lies inside the side margin while the last
				// row reaches below the bottom margin; startLevel then removes those corner cells
				// as a solved pair.
				if (gridX < sideMargin && screenHeight - bottomMargin < gridY + spanY)
				{
					cornerBlocked = true;
				}
				// The wide case tests the second column and the bottom of the second-to-last row,
				// which covers a 2x2 block of corner cells.
				if (gridX + colStep < sideMargin && screenHeight - bottomMargin < gridY + spanY - rowStep)
				{
					cornerBlockedWide = true;
				}

				// The sparkle area is the board inside the widget insets; paintBoard clips the
				// sparkles to it.
				sparkleAreaX = boardX + boardWidget.getLeftInset();
				sparkleAreaY = boardY + boardWidget.getTopInset();
				sparkleAreaWidth = boardWidth - boardWidget.getLeftInset() - boardWidget.getRightInset();
				sparkleAreaHeight = boardHeight - boardWidget.getBottomInset() - boardWidget.getTopInset();
				// sparkleSprite must be loaded before a classic layout; startLevel and reloadLevel
				// load it before calling layout(true).
				sparkleInset = sparkleSprite.getWidth(0) * 45 / 100;

				// The tables are filled only when they are null, so a layout again after
				// reloadLevel keeps the same sparkle pattern.
				if (scrollX == null)
				{
					int length = GraphicsUtil.randomRange(20, 30);
					scrollX  = new byte[1][length];
					scrollY  = new byte[1][length];

					// Two different strides decide which sparkles are drawn mirrored.
					strideA   = (byte) GraphicsUtil.randomRange(2, 5);
					// When both strides come out equal, strideB is raised by one, so the two
					// always differ.
					if ((strideB = (byte) GraphicsUtil.randomRange(2, 5)) == strideA) strideB++;

					for (int i = 0; i <= 0; i++)
					{
						for (int j = 0; j < scrollY[i].length; j++)
						{
							scrollY[i][j] = (byte) GraphicsUtil.randomRange(0, 15);
						}
						for (int j = 0; j < scrollX[i].length; j++)
						{
							scrollX[i][j] = (byte) GraphicsUtil.randomRange(0, 15);
						}
					}
				}
			}

			// The gauge sits right of the board, or at the right screen edge.
			int gaugeLeft;
			// The gauge goes one gauge width right of the board when it fits there, and against
			// the right screen edge otherwise.
			if (newX + boardWidth + (inset << 1) < screenWidth)
			{
				gaugeLeft = newX + boardWidth + inset;
			}
			else
			{
				gaugeLeft = screenWidth - inset;
			}

			int gaugeTop;
			// The gauge is centred on the board's height unless its bottom would reach the bottom
			// margin while it sits in the right-hand margin; it is then pinned just above the
			// bottom margin.
			if (newY + (targetH + GAUGE_HEIGHT) / 2 >= screenHeight - bottomMargin && gaugeLeft + inset >= screenWidth - sideMargin)
			{
				gaugeTop = screenHeight - GAUGE_HEIGHT - bottomMargin;
			}
			else
			{
				gaugeTop = newY + (targetH - GAUGE_HEIGHT) / 2;
			}
			gaugeX = gaugeLeft;
			gaugeY = gaugeTop;
			return;
		}

		// Menu layout: the quarter-screen band is capped so that it leaves reservedHeight free,
		// then shrinks step by step to fit banner and shadow, banner only, edge strip only, or
		// nothing.
		if ((hudHeight = screenHeight * 25 / 100) > screenHeight - reservedHeight) hudHeight = screenHeight - reservedHeight;
		int edge = GraphicsUtil.getHeight(edgeTile);
		int shadow = GraphicsUtil.getHeight(shadowImage);
		if (hudHeight > edge + shadow * 80 / 100 + bannerHeight)
		{
			bannerY = hudHeight - bannerHeight;
			shadowY = (hudHeight - GraphicsUtil.getHeight(shadowImage)) / 2;
			return;
		}
		if (hudHeight > edge + bannerHeight)
		{
			bannerY = hudHeight - bannerHeight;
			return;
		}
		if (hudHeight > edge)
		{
			hudHeight = edge;
			return;
		}
		hidden = true;
		hudHeight = 0;
	}

	/** Paint the scrolling/static tiled background. */
	public static void paintBackground(Graphics g)
	{
		// While scrolling is on, the tiles shift one pixel per call and wrap at the tile width.
		if (scrolling) {
			bgScroll = (bgScroll + 1) % bgTileWidth;
		} else {
			bgScroll = 0;
		}

		// One extra tile per axis covers the part of a tile that shows at the right and bottom
		// edges.
		int tilesAcross = screenWidth / bgTileWidth + 1;
		int tilesDown = screenHeight / bgTileHeight + 1;

		for (int i = 0; i < tilesDown; ++i) {
			// The column at -1 fills the gap on the left that opens when bgScroll pushes the tiles
			// right.
			for (int j = -1; j < tilesAcross; ++j) {
				GraphicsUtil.drawImage(g, bgTile, j * bgTileWidth + bgScroll, i * bgTileHeight);
			}
		}
	}

	/** Enable/disable the animated scroll of the background. */
	public  static void setScrolling(boolean enabled) { scrolling = enabled; }

	/** Draw the top border strip with the active profile and its progress. */
	public static void paintBorders(Graphics g, boolean paused)
	{
		// On screens where layout found no room the border strip is skipped entirely.
		if (hidden) return;

		// Edge tiles run outward from 65 pixels in on each side, and the border caps sit at those
		// two points.
		final int centreW = 65;

		// Top bar.
		int repeats = screenWidth / topTileStep + 1;
		// Starting at -1 draws one tile past the left edge, so the row has no gap.
		for (int i = -1; i < repeats; i++)
		{
			GraphicsUtil.drawImage(g, topEdgeTile, i * topTileStep, 0);
		}

		// Edge tiles (left part then right part).
		int cH = centreW / edgeTileStep + 1;
		for (int i = 1; i < cH + 1; i++)
		{
			GraphicsUtil.drawImage(g, edgeTile, centreW - i * edgeTileStep, 0);
		}
		for (int i = 0; i < cH; i++)
		{
			GraphicsUtil.drawImage(g, edgeTile, screenWidth - centreW + i * edgeTileStep, 0);
		}

		// The right cap ends exactly at screenWidth - 65; the left copy starts at x = 65.
		GraphicsUtil.drawImage(g, borderTile, screenWidth - centreW - borderOffset, 0);
		// Mirrored copy on the left side.
		GraphicsUtil.drawImage(g, borderTile, centreW, 0, 20, 2);

		// -1 means there is no active profile, and then no name or count is drawn.
		if (SaveData.currentStamp != -1) {
			// Active slot name and "collected/total" progress.
			font.drawText(g, font.prepare(SaveData.playerNames[SaveData.currentStamp]), 1, 0, screenWidth, edgeHeight, 8, false);
			// The progress is shown as the slot count over a fixed total of 25.
			font.drawText(g, font.prepare("" + SaveData.slotCounts[SaveData.currentStamp] + "/" + 25), 0, 0, screenWidth - 1, edgeHeight, 10, false);
		}

		if (shadowY != -1)
		{
			GraphicsUtil.drawCentered(g, shadowImage, shadowY);
		}
	}

	/**
	 * Draw the banner strip and the given text on it; a newly shown text
	 * blinks for a few frames.
	 */
	public static void paintBanner(Graphics g, int textId)
	{
		if (bannerY == -1) return;

		int step = screenWidth / bannerTileStep + 1;
		for (int i = 0; i < step; ++i) {
			GraphicsUtil.drawImage(g, bannerTile, i * bannerTileStep, bannerY);
		}

		if (textId != -1)
		{
			// A text id that differs from the last one restarts the blink at 8.
			if (textId != lastTextId) {
				lastTextId = textId;
				textBlinkTimer = 8;
			}

			int y = hudHeight - bannerHeight;
			// With the timer at 8 the text shows on the calls where it is 8, 6, 4, 2 and then 0,
			// stays hidden at 7, 5, 3 and 1, and stays shown once the timer rests at 0.
			if ((textBlinkTimer & 1) == 0) {
				font.drawText(g, textId, 0, y, screenWidth, bannerHeight, 12, false);
			}
			if (textBlinkTimer > 0) --textBlinkTimer;
		}
	}

	/** Detach the board-frame widget from its container and return it for reuse. */
	public static Widget detachLayer()
	{
		// The overlay and the scroll list are cleared so the widget carries nothing from its last
		// container.
		boardWidget.overlay = null;
		boardWidget.setScrollList(null);
		return boardWidget;
	}

	/** Load the poster image of the given level (1-based). */
	public static void loadPoster(int level)
	{
		String prefix = "";

		if (level > 0 && level <=  10)
			prefix = "/posters/Classique_";
		else if (10 < level && level <=  20)
			prefix = "/posters/Reverse_";
		else if (20 < level)
			prefix = "/posters/Puzzle_";

		if (level >= 0 && level < 10)
			new StringBuffer().append(prefix).append("0").toString();

		// The previous poster is dropped before loading, so only one poster is held at a time.
		posterImage = null;
		int imageId = -1;
		// Levels 1 to 25 map to image ids 20 to 44; any other level leaves the id at -1.
		switch (level - 1)
		{
			case 0: imageId = 20; break;
			case 1: imageId = 21; break;
			case 2: imageId = 22; break;
			case 3: imageId = 23; break;
			case 4: imageId = 24; break;
			case 5: imageId = 25; break;
			case 6: imageId = 26; break;
			case 7: imageId = 27; break;
			case 8: imageId = 28; break;
			case 9: imageId = 29; break;
			case 10: imageId = 30; break;
			case 11: imageId = 31; break;
			case 12: imageId = 32; break;
			case 13: imageId = 33; break;
			case 14: imageId = 34; break;
			case 15: imageId = 35; break;
			case 16: imageId = 36; break;
			case 17: imageId = 37; break;
			case 18: imageId = 38; break;
			case 19: imageId = 39; break;
			case 20: imageId = 40; break;
			case 21: imageId = 41; break;
			case 22: imageId = 42; break;
			case 23: imageId = 43; break;
			case 24: imageId = 44; break;
			default: break;
		}
		posterImage = GraphicsUtil.loadImage(imageId, level - 1 + 20);

		// Poster swap allocates; collect if memory got tight.
		maybeGc(50);
	}

	/**
	 * Shared setup for both board kinds: the poster, the gauge, the overlay sprites, and the cell
	 * arrays with every cell covered.
	 */
	private static void initBoard(int cols, int rows, short[] types, int levelIndex)
	{
		cornerBlocked = false;
		// The caller passes a 0-based index; from here on the level number counts from 1.
		levelIndex++;
		loadPoster(levelIndex);
		posterWidth = GraphicsUtil.getWidth(posterImage);
		posterHeight = GraphicsUtil.getHeight(posterImage);
		// Slicing the poster into a cols by rows sheet makes frame i the piece for cell i.
		posterSprite = new Skin(posterImage, cols, rows);
		pieceWidth    = posterSprite.frameWidth;
		pieceHeight   = posterSprite.frameHeight;
		currentLevel = levelIndex;

		gaugeSprite = new Skin(56, 70, 46);
		gaugeBlinkSprite = new Skin(56, 71, 46);
		gaugeFillHeight = gaugeSprite.getHeight(1);
		gaugeWidth = gaugeSprite.getWidth(1);
		gaugeStepHeight = gaugeSprite.getHeight(3);
		gaugeTopHeight = gaugeSprite.getHeight(0);
		gaugeBottomHeight = gaugeSprite.getHeight(4);
		// The span the gauge fill can move in, once both caps are taken off.
		gaugeInnerHeight = GAUGE_HEIGHT - gaugeTopHeight - gaugeBottomHeight;

		moveSprite = new Skin(54, 67, 46);

		movePhase = -1;
		cursorIndex = -1;

		titleTailSprite = new Skin(58, 46, 3, 1);
		titleSprite = new Skin(57, 46, 1, 2);
		iconSprite = new Skin(60, 46, 1, 8);
		bannerImageWidth = GraphicsUtil.getWidth(bannerImage = GraphicsUtil.loadImage(61, 46));
		bannerImageHeight = GraphicsUtil.getHeight(bannerImage);
		titleWidth = titleSprite.getWidth(0) + titleTailSprite.getWidth(0);
		titleHeight = titleSprite.getHeight(0);
		titleTailWidth = titleTailSprite.getWidth(0);
		iconWidth = iconSprite.getWidth(0);
		animFramesLeft = -1;
		iconKind = -1;
		bannerType = -1;
		fadeStep = -1;

		fadeSprite = new Skin(55, 69, 46);

		PuzzleBoard.cols = cols;
		PuzzleBoard.rows = rows;
		cellCount = PuzzleBoard.cols * PuzzleBoard.rows;
		// The caller's array is kept, not copied; startLevel may swap entries in it for the
		// blocked corner.
		cellTypes = types;

		flipStep = -1;
		cellStates = new short[cellCount];
		// Every cell starts covered.
		for (int i = 0; i < cellCount; ++i) cellStates[i] = -1;

		// The first board size is the poster plus the frame edges; layout(true) replaces it
		// afterwards.
		boardWidth = posterWidth + boardSprite.getWidth(7) + boardSprite.getWidth(6);
		boardHeight = posterHeight + boardSprite.getHeight(4) + boardSprite.getHeight(5);
		previewStep = -1;
		// A new level starts with no paused time.
		pausedSeconds = 0;

		frameImage = GraphicsUtil.loadImage(73, 46);
		boardWidget.setImage(frameImage, true);
	}

	/** Build the classic card board. */
	public static void startLevel(int cols, int rows, short[] types, int levelIndex)
	{
		initBoard(cols, rows, types, levelIndex);

		photoMode = false;
		// There are 16 card types, so every value in cellTypes must be between 0 and 15.
		cardFaces = new Image[16];
		largeCardFaces = new Image[16];

		// Per-level poster swap; collect before loading the card images.
		maybeGc(50);
		// Load the small and large face image of each card type in use.
		final int[] tileIds  = { 74,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89 };
		final int[] faceIds = { 90,91,92,93,94,95,96,97,98,99,100,101,102,103,104,105 };
		for (int i = 0; i < cellCount; i++) {
			int t = cellTypes[i];
			// Each type is loaded once, however many cells use it.
			if (cardFaces[t] != null && largeCardFaces[t] != null) continue;
			switch (t) {
				case 0: cardFaces[t] = GraphicsUtil.loadImage(tileIds[0], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[0], 48); break;
				case 1: cardFaces[t] = GraphicsUtil.loadImage(tileIds[1], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[1], 48); break;
				case 2: cardFaces[t] = GraphicsUtil.loadImage(tileIds[2], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[2], 48); break;
				case 3: cardFaces[t] = GraphicsUtil.loadImage(tileIds[3], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[3], 48); break;
				case 4: cardFaces[t] = GraphicsUtil.loadImage(tileIds[4], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[4], 48); break;
				case 5: cardFaces[t] = GraphicsUtil.loadImage(tileIds[5], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[5], 48); break;
				case 6: cardFaces[t] = GraphicsUtil.loadImage(tileIds[6], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[6], 48); break;
				case 7: cardFaces[t] = GraphicsUtil.loadImage(tileIds[7], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[7], 48); break;
				case 8: cardFaces[t] = GraphicsUtil.loadImage(tileIds[8], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[8], 48); break;
				case 9: cardFaces[t] = GraphicsUtil.loadImage(tileIds[9], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[9], 48); break;
				case 10: cardFaces[t] = GraphicsUtil.loadImage(tileIds[10], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[10], 48); break;
				case 11: cardFaces[t] = GraphicsUtil.loadImage(tileIds[11], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[11], 48); break;
				case 12: cardFaces[t] = GraphicsUtil.loadImage(tileIds[12], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[12], 48); break;
				case 13: cardFaces[t] = GraphicsUtil.loadImage(tileIds[13], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[13], 48); break;
				case 14: cardFaces[t] = GraphicsUtil.loadImage(tileIds[14], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[14], 48); break;
				case 15: cardFaces[t] = GraphicsUtil.loadImage(tileIds[15], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[15], 48); break;
				default: break;
			}
		}
		// Boards with an even short side get a 6x6 cover picture over their centre cells.
		int smallDim = (cols > rows) ? rows : cols;
		if (smallDim % 2 == 0) {
			coverSize = 6;
			coverSprite = new Skin(64, 46, coverSize, coverSize);
		}
		coverImage = GraphicsUtil.loadImage(65, 46);
		flipSprite = new Skin(53, 68, 46);
		// The two extra steps hold the still card before and after the flip frames.
		flipFrames = flipSprite.frameCount + 2;
		flipDuration = flipFrames;
		sparkleSprite = new Skin(72, 46, 3, 1);

		// The cell and preview sizes are taken from the type at index 0.
		cellWidth = GraphicsUtil.getWidth(cardFaces[cellTypes[0]]);
		cellHeight = GraphicsUtil.getHeight(cardFaces[cellTypes[0]]);
		previewWidth = GraphicsUtil.getWidth(largeCardFaces[cellTypes[0]]);
		previewHeight = GraphicsUtil.getHeight(largeCardFaces[cellTypes[0]]);
		// layout needs cellWidth and sparkleSprite, which are both set above.
		layout(true);

		// Cells under the soft-key area can't be picked, so they become an already solved pair.
		if (cornerBlocked) {
			if (cellTypes[cols * rows - 1] != cellTypes[cols * (rows - 1)]) {
				int k;
				for (k = 0; cellTypes[k] != cellTypes[cols * rows - 1]; k++) {}
				short type = cellTypes[k];
				cellTypes[k] = cellTypes[cols * (rows - 1)];
				cellTypes[cols * (rows - 1)] = type;
			}
			// markCard refuses only while fadeStep > 0, so every call made here before the first
			// paint joins the same fade from solved to removed.
			markCard(cols * rows - 1);
			markCard(cols * (rows - 1));
			if (cornerBlockedWide) {
				if (cellTypes[cols * rows - 2] != cellTypes[cols * (rows - 1) + 1]) {
					int k;
					for (k = 0; cellTypes[k] != cellTypes[cols * rows - 2]; k++) {}
					short type = cellTypes[k];
					cellTypes[k] = cellTypes[cols * (rows - 1) + 1];
					cellTypes[cols * (rows - 1) + 1] = type;
				}
				markCard(cols * rows - 2);
				markCard(cols * (rows - 1) + 1);
				if (cellTypes[cols * (rows - 1) - 1] != cellTypes[cols * (rows - 2)]) {
					int k;
					for (k = 0; cellTypes[k] != cellTypes[cols * (rows - 1) - 1]; k++) {}
					short type = cellTypes[k];
					cellTypes[k] = cellTypes[cols * (rows - 2)];
					cellTypes[cols * (rows - 2)] = type;
				}
				markCard(cols * (rows - 1) - 1);
				markCard(cols * (rows - 2));
				if (cellTypes[cols * (rows - 1) - 2] != cellTypes[cols * (rows - 2) + 1]) {
					int k;
					for (k = 0; cellTypes[k] != cellTypes[cols * (rows - 1) - 2]; k++) {}
					short type = cellTypes[k];
					cellTypes[k] = cellTypes[cols * (rows - 2) + 1];
					cellTypes[cols * (rows - 2) + 1] = type;
				}
				markCard(cols * (rows - 1) - 2);
				markCard(cols * (rows - 2) + 1);
			}
		}

		// The clock starts here in whole seconds; updateTimer measures elapsed time from it.
		startTime = (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Build the photo board: the poster is sliced into a col x row sheet so
	 * each cell renders one piece of it.
	 */
	public static void startPhotoLevel(int cols, int rows, short[] types, int levelIndex)
	{
		initBoard(cols, rows, types, levelIndex);

		photoMode = true;
		// Photo covers are a tiled pattern with the cover image centred on top.
		coverImage = GraphicsUtil.loadImage(66, 46);
		patternHeight = GraphicsUtil.getHeight(coverPattern = GraphicsUtil.loadImage(15, 11));
		patternWidth = GraphicsUtil.getWidth(coverPattern);

		// Photo flips are a fixed 5-step wipe instead of a sprite sequence.
		flipFrames = photoFlipFrames;
		flipDuration = flipFrames;

		// One cell is one poster piece, and the pieces touch with no padding.
		cellWidth = posterSprite.getWidth(0);
		cellHeight = posterSprite.getHeight(0);
		cellPadX = 0;
		cellPadY = 0;
		layout(true);
	}

	public static void releaseLevel()
	{
		disposeSprites();

		// Clearing the sparkle tables makes the next classic layout draw new random ones.
		scrollX = null;
		scrollY  = null;
		highlightImage = null;
		cellTypes    = null;
		cellStates   = null;
		highlightCells = null;
		// With cols at 0, flipCard and markCard refuse every call until a level starts.
		cols = 0;
		rows = 0;
		MusicPlayer.stop();
	}

	/** Recreate the sprites released by disposeSprites() and resume the level. */
	public static void reloadLevel()
	{
		// currentLevel already counts from 1, so it goes to loadPoster as it is.
		loadPoster(currentLevel);
		posterSprite = new Skin(posterImage, cols, rows);
		titleTailSprite = new Skin(58, 46, 3, 1);
		titleSprite = new Skin(57, 46, 1, 2);
		iconSprite = new Skin(60, 46, 1, 8);
		bannerImage = GraphicsUtil.loadImage(61, 46);
		gaugeSprite = new Skin(56, 70, 46);
		gaugeBlinkSprite = new Skin(56, 71, 46);
		moveSprite = new Skin(54, 67, 46);
		fadeSprite = new Skin(55, 69, 46);
		frameImage = GraphicsUtil.loadImage(73, 46);
		boardWidget.setImage(frameImage, true);
		if (photoMode)
		{
			coverImage = GraphicsUtil.loadImage(66, 46);
			coverPattern = GraphicsUtil.loadImage(15, 11);
		}
		else
		{
			final int[] tileIds  = { 74,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89 };
			final int[] faceIds = { 90,91,92,93,94,95,96,97,98,99,100,101,102,103,104,105 };
			cardFaces = new Image[16];
			largeCardFaces = new Image[16];
			// The same per-type loading as in startLevel, driven by the kept cellTypes.
			for (int i = 0; i < cellCount; ++i)
			{
				int t = cellTypes[i];
				if (cardFaces[t] != null && largeCardFaces[t] != null) continue;
				switch (t)
				{
					case 0: cardFaces[t] = GraphicsUtil.loadImage(tileIds[0], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[0], 48); break;
					case 1: cardFaces[t] = GraphicsUtil.loadImage(tileIds[1], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[1], 48); break;
					case 2: cardFaces[t] = GraphicsUtil.loadImage(tileIds[2], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[2], 48); break;
					case 3: cardFaces[t] = GraphicsUtil.loadImage(tileIds[3], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[3], 48); break;
					case 4: cardFaces[t] = GraphicsUtil.loadImage(tileIds[4], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[4], 48); break;
					case 5: cardFaces[t] = GraphicsUtil.loadImage(tileIds[5], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[5], 48); break;
					case 6: cardFaces[t] = GraphicsUtil.loadImage(tileIds[6], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[6], 48); break;
					case 7: cardFaces[t] = GraphicsUtil.loadImage(tileIds[7], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[7], 48); break;
					case 8: cardFaces[t] = GraphicsUtil.loadImage(tileIds[8], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[8], 48); break;
					case 9: cardFaces[t] = GraphicsUtil.loadImage(tileIds[9], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[9], 48); break;
					case 10: cardFaces[t] = GraphicsUtil.loadImage(tileIds[10], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[10], 48); break;
					case 11: cardFaces[t] = GraphicsUtil.loadImage(tileIds[11], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[11], 48); break;
					case 12: cardFaces[t] = GraphicsUtil.loadImage(tileIds[12], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[12], 48); break;
					case 13: cardFaces[t] = GraphicsUtil.loadImage(tileIds[13], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[13], 48); break;
					case 14: cardFaces[t] = GraphicsUtil.loadImage(tileIds[14], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[14], 48); break;
					case 15: cardFaces[t] = GraphicsUtil.loadImage(tileIds[15], 47); largeCardFaces[t] = GraphicsUtil.loadImage(faceIds[15], 48); break;
					default: break;
				}
			}
			int smallDim = (cols > rows) ? rows : cols;
			if (smallDim % 2 == 0) {
				coverSize = 6;
				coverSprite = new Skin(64, 46, coverSize, coverSize);
			}
			coverImage = GraphicsUtil.loadImage(65, 46);
			flipSprite    = new Skin(53, 68, 46);
			sparkleSprite = new Skin(72, 46, 3, 1);
		}
		// For a timed level, the seconds since markStartTime are added to the paused total, so the
		// pause does not use up time.
		if (startTime != 9999)
		{
			pausedSeconds += (int) (System.currentTimeMillis() / 1000) - pauseStart;
		}
		// The layout is worked out again because the screen size may have changed while paused.
		layout(true);
		MusicPlayer.stop();
		MusicPlayer.play(1, -1);
	}

	/** Remember when the level was paused; reloadLevel() adds the paused time. */
	public static void markStartTime() { pauseStart = (int) (System.currentTimeMillis() / 1000); }

	/**
	 * Frees all level images and sprites but keeps the cell arrays, the cursor and the timers, so
	 * reloadLevel can rebuild the level where it stopped.
	 */
	public static void disposeSprites()
	{
		MusicPlayer.stop();

		// Each Skin is released before its reference is cleared; the null checks let this run
		// twice, or before any level.
		if (gaugeSprite != null)      { gaugeSprite.release(); gaugeSprite = null; }
		if (gaugeBlinkSprite != null) { gaugeBlinkSprite.release(); gaugeBlinkSprite = null; }
		if (coverSprite != null)      { coverSprite.release(); coverSprite = null; }
		coverImage = null;
		if (flipSprite != null)     { flipSprite.release(); flipSprite = null; }
		if (fadeSprite != null)     { fadeSprite.release(); fadeSprite = null; }
		if (moveSprite != null)     { moveSprite.release(); moveSprite = null; }
		if (sparkleSprite != null)  { sparkleSprite.release(); sparkleSprite = null; }
		if (posterSprite != null)   { posterSprite.release(); posterSprite = null; }
		titleTailSprite = null;
		titleSprite = null;
		iconSprite = null;
		bannerImage = null;
		posterImage = null;
		frameImage = null;
		coverPattern   = null;
		// The slots are cleared one by one before the arrays themselves are dropped.
		if (cardFaces != null)
		{
			for (int i = 0; i < 16; ++i) cardFaces[i] = null;
			cardFaces = null;
		}
		if (largeCardFaces != null)
		{
			for (int i = 0; i < 16; ++i) largeCardFaces[i] = null;
			largeCardFaces = null;
		}
	}

	/** Recompute the time gauge fill from the clock and handle the skip key of overlays. */
	public static void updateTimer(int key)
	{
		// A start time of 9999 keeps the gauge full.
		if (startTime == 9999) {
			timePercent = 100;
		} else {
			int elapsed = (int) (System.currentTimeMillis() / 1000) - startTime;
			int spent = elapsed - pausedSeconds;
			// percent = (limit - spent) * 110 / limit - 10. For example, with a limit of 100: at 0
			// seconds spent it gives 100, at 50 it gives 45, at 90 it gives 1, and at 91 it gives
			// -1, clamped to 0. The bar therefore empties about a tenth of a second per ten before
			// time runs out, and timeLimit must not be 0 on a timed level.
			if ((timePercent = (timeLimit - spent) * 110 / timeLimit - 10) > 100) {
				timePercent = 100;
			}
			if (timePercent < 0) {
				timePercent = 0;
			}
		}

		// While a banner overlay runs, soft key 2 gets label 1, and key -7 ends the overlay at
		// once; otherwise the same key ends a running preview.
		if (animFramesLeft >= 0 && (bannerType == 0 || bannerType == 1 || bannerType == 8)) {
			GraphicsUtil.setSoftKey(2, 1);
			if (key == -7) {
				animFramesLeft = 0;
				return;
			}
		} else if (previewStep > 0) {
			GraphicsUtil.setSoftKey(2, 1);
			if (key == -7) {
				previewStep = -1;
				return;
			}
		} else {
			GraphicsUtil.setSoftKey(2, 0);
		}
	}

	/** Paint the board: poster, sparkles, cards, animations and overlays. */
	public static void paintBoard(Graphics g)
	{
		// Margins place the 6x6 cover picture in the centre of the board; for example, 8 columns
		// give 1 plain column on each side.
		int marginCols = (cols - coverSize) / 2;
		int marginRows = (rows - coverSize) / 2;
		int cellStepX = cellPadX + cellWidth;
		int cellStepY = cellPadY + cellHeight;
		int coverFrame = -1;

		// A negative margin means the board is smaller than the picture. For 4x4, marginRows = -1
		// starts coverFrame at 6; the row steps below then give row 0 frames 7 to 10, and adding 2
		// at each row end gives row 1 frames 13 to 16, the centre 4x4 of the picture.
		if (marginCols < 0 || marginRows < 0)
		{
			coverFrame = coverSize * -marginRows;
		}

		if (!photoMode)
		{
			// Poster pieces under solved cells.
			for (int i = 0; i < cellCount; ++i)
			{
				if (cellStates[i] == 0)
				{
					int col = i % cols;
					int row = i / cols;
					posterSprite.drawFrame(g, i, posterX + col * pieceWidth, posterY + row * pieceHeight);
				}
			}

			// Sparkles over the frame, skipped where they would cover a poster piece.
			GraphicsUtil.pushClip(g);
			GraphicsUtil.setClip(g, sparkleAreaX, sparkleAreaY, sparkleAreaWidth, sparkleAreaHeight);
			int frame = 0;
			for (int layer = 0; layer <= 0; layer++)
			{
				// The first table entries choose where reading of the offset tables starts.
				int yIndex = scrollY[layer][0] % scrollY[layer].length;
				int xIndex = scrollX[layer][0] % scrollX[layer].length;
				int count = 0;
				for (int x = 0; x < sparkleAreaWidth; x += sparkleSprite.getWidth(frame))
				{
					for (int y = 0; y < sparkleAreaHeight; y += sparkleSprite.getHeight(frame))
					{
						int transform;
						if (count % strideA == 0)
						{
							transform = 2;
						}
						else if (count % strideB == 0)
						{
							transform = 7;
						}
						else
						{
							transform = 0;
						}

						// The table values jitter each sparkle up and left by their value.
						int sx = sparkleAreaX + x - scrollX[layer][xIndex];
						int sy = sparkleAreaY + y - scrollY[layer][yIndex];
						boolean canDraw = true;

						// A sparkle is skipped when its box, shrunk by sparkleInset on each side,
						// touches or overlaps any solved piece; the >= tests count shared edges as
						// overlap.
						for (int cell = 0; cell < cellCount && canDraw; cell++)
						{
							if (cellStates[cell] == 0)
							{
								int cellX = posterX + (cell % cols) * pieceWidth;
								int cellY = posterY + (cell / cols) * pieceHeight;
								int boxX = sx + sparkleInset;
								int boxY = sy + sparkleInset;
								int boxW = sparkleSprite.getWidth(0) - 2 * sparkleInset;
								int boxH = sparkleSprite.getHeight(0) - 2 * sparkleInset;
								if (cellX + pieceWidth >= boxX && cellY + pieceHeight >= boxY && boxX + boxW >= cellX && boxY + boxH >= cellY)
								{
									canDraw = false;
								}
							}
						}

						if (canDraw)
						{
							sparkleSprite.drawFrame(g, frame, sx, sy, 20, transform);
						}

						count++;
						yIndex = (yIndex + 1) % scrollY[layer].length;
						xIndex = (xIndex + 1) % scrollX[layer].length;
						// The next sparkle frame is worked out from the count and two table
						// values, which keeps it between 0 and 2.
						frame = (count + scrollX[layer][yIndex] + scrollY[layer][yIndex]) % 3;
					}
				}
			}
			GraphicsUtil.popClip(g);
		}

		// Covered cells.
		for (int i = 0; i < cellCount; ++i)
		{
			int col = i % cols;
			int row = i / cols;
			if ((marginCols < 0 || marginRows < 0) && col == 0)
			{
				coverFrame -= marginCols + 1;
			}
			boolean plain = false;
			// Cells outside the centre picture, and every cell in photo mode, get the single plain
			// cover.
			if (marginCols > 0 && (col < marginCols || col >= coverSize + marginCols))
			{
				plain = true;
			}
			if (marginRows > 0 && (row < marginRows || row >= coverSize + marginRows))
			{
				plain = true;
			}
			if (photoMode)
			{
				plain = true;
			}
			if (!plain)
			{
				coverFrame++;
			}

			// A cell shows its cover while covered, at the last step of turning face down, at
			// steps 0 and 1 of turning face up, and in the second half of fading back to covered.
			if (cellStates[i] == -1 || cellStates[i] == 2 && flipStep >= flipFrames - 1
					|| cellStates[i] == 3 && flipStep <= 1
					|| cellStates[i] == 5 && fadeStep >= 5)
			{
				if (plain)
				{
					if (photoMode)
					{
						// The pattern is tiled over the cell and clipped to it, then the cell is
						// outlined.
						int x = gridX + col * cellStepX;
						int y = gridY + row * cellStepY;
						GraphicsUtil.pushClip(g);
						GraphicsUtil.setClip(g, x, y, cellWidth, cellHeight);
						for (int px = 0; px < cellWidth / patternWidth + 1; px++)
						{
							for (int py = 0; py < cellHeight / patternHeight + 1; py++)
							{
								GraphicsUtil.drawImage(g, coverPattern, x + px * patternWidth, y + py * patternHeight);
							}
						}
						GraphicsUtil.popClip(g);
						GraphicsUtil.drawRect(g, gridX + col * cellStepX, gridY + row * cellStepY, cellWidth, cellHeight, 9868950);
					}
					// The cover image is drawn centred in the cell.
					GraphicsUtil.drawImage(g, coverImage, gridX + cellWidth / 2 + col * cellStepX, gridY + cellHeight / 2 + row * cellStepY, 3, 0);
				}
				else
				{
					coverSprite.drawFrame(g, coverFrame, gridX + cellWidth / 2 + col * cellStepX, gridY + cellHeight / 2 + row * cellStepY, 3, 0);
				}
			}

			if ((marginCols < 0 || marginRows < 0) && col == cols - 1)
			{
				coverFrame -= marginCols - 1;
			}
		}

		// Face-up cells.
		for (int i = 0; i < cellCount; ++i)
		{
			// Face-up drawing mirrors the cover tests. In addition, solved cells stay visible in
			// photo mode, matched cells blink four frames on and four off, and state 7 always
			// shows.
			if (cellStates[i] == 1 || cellStates[i] == 3 && flipStep >= flipFrames - 1
					|| cellStates[i] == 2 && flipStep <= 1
					|| cellStates[i] == 4 && fadeStep <= 5
					|| cellStates[i] == 0 && photoMode
					|| cellStates[i] == 6 && (GameCanvas.frameCounter & 7) > 3
					|| cellStates[i] == 7)
			{
				int col = i % cols;
				int row = i / cols;
				if (photoMode)
				{
					// In photo mode a cell's type is a poster frame index, so a cell shows the
					// piece that matches its type.
					posterSprite.drawFrame(g, cellTypes[i], gridX + col * cellStepX, gridY + row * cellStepY);
					GraphicsUtil.drawRect(g, gridX + col * cellStepX, gridY + row * cellStepY, cellWidth, cellHeight, 9868950);
				}
				else
				{
					GraphicsUtil.drawImage(g, cardFaces[cellTypes[i]], gridX + col * cellStepX, gridY + row * cellStepY);
				}
			}
		}

		// Fade between covered and solved.
		if (fadeStep >= 0)
		{
			if (photoMode)
			{
				// Photo fades finish at once: fadeStep jumps to 10 and the states settle below on
				// this same call.
				fadeStep = 10;
			}
			else
			{
				for (int i = 0; i < cellCount; ++i)
				{
					if (cellStates[i] == 4 || cellStates[i] == 5)
					{
						int col = i % cols;
						int row = i / cols;
						// The fade frame grows with fadeStep and runs backwards for state 5. For
						// example, with 5 frames at step 4 the frame is 2, and for state 5 it is 5
						// - 2 - 1 = 2.
						int frame = fadeStep * fadeSprite.frameCount / 10;
						if (cellStates[i] == 5)
						{
							frame = fadeSprite.frameCount - frame - 1;
						}
						fadeSprite.drawFrame(g, fadeSprite.getSequenceFrame(frame), gridX + col * cellStepX, gridY + row * cellStepY);
					}
				}
				fadeStep++;
			}
		}

		// After 10 paint calls, fading cells settle: 4 becomes removed (0) and 5 becomes covered
		// (-1).
		if (fadeStep == 10)
		{
			fadeStep = -1;
			for (int i = 0; i < cellCount; ++i)
			{
				if (cellStates[i] == 4)
				{
					cellStates[i] = 0;
				}
				else if (cellStates[i] == 5)
				{
					cellStates[i] = -1;
				}
			}
		}

		// Card flips.
		if (flipStep >= 0)
		{
			// Classic flips draw the sprite only in the middle steps, while photo flips redraw the
			// wipe on every step.
			if (flipStep > 1 && flipStep < flipFrames - 1 || photoMode)
			{
				for (int i = 0; i < cellCount; ++i)
				{
					if (cellStates[i] == 3 || cellStates[i] == 2)
					{
						int col = i % cols;
						int row = i / cols;
						if (photoMode)
						{
							// The cover is clipped to the cell minus a left strip that grows with
							// the step. For example, a 40 pixel cell at step 2 of 5 gives 16
							// pixels, so 16 pixels of the piece show; for state 2 the strip
							// shrinks instead.
							int offset = cellWidth * flipStep / flipFrames;
							if (cellStates[i] == 2)
							{
								offset = cellWidth - offset;
							}
							posterSprite.drawFrame(g, cellTypes[i], gridX + col * cellStepX, gridY + row * cellStepY);
							GraphicsUtil.pushClip(g);
							GraphicsUtil.setClip(g, gridX + offset + col * cellStepX, gridY + row * cellStepY, cellWidth - offset, cellHeight);
							GraphicsUtil.fillRect(g, gridX + col * cellStepX, gridY + row * cellStepY, cellWidth, cellHeight, 277248);
							GraphicsUtil.drawImage(g, coverImage, gridX + cellWidth / 2 + col * cellStepX, gridY + cellHeight / 2 + row * cellStepY, 3, 0);
							GraphicsUtil.popClip(g);
							GraphicsUtil.drawRect(g, gridX + col * cellStepX, gridY + row * cellStepY, cellWidth, cellHeight, 9868950);
						}
						else
						{
							// For example, with 4 sprite frames flipFrames is 6, so steps 2 to 4
							// draw frames 1, 2 and 3 when turning up, and 2, 1 and 0 when turning
							// down.
							int frame = flipStep - 1;
							if (cellStates[i] == 2)
							{
								frame = flipFrames - 3 - frame;
							}
							flipSprite.drawFrame(g, flipSprite.getSequenceFrame(frame), gridX + col * cellStepX, gridY + row * cellStepY);
						}
					}
				}
			}
			flipStep++;
		}

		// After flipDuration paint calls, turning cells settle: 3 becomes face up and 2 becomes
		// covered.
		if (flipStep == flipDuration)
		{
			flipStep = -1;
			for (int i = 0; i < cellCount; ++i)
			{
				if (cellStates[i] == 3)
				{
					cellStates[i] = 1;
				}
				else if (cellStates[i] == 2)
				{
					cellStates[i] = -1;
				}
			}
		}

		// Highlighted cells.
		if (highlightCells != null)
		{
			int cellWidthWithPad = cellPadX + cellWidth;
			int cellHeightWithPad = cellPadY + cellHeight;

			for (int i = 0; i < highlightCells.length; ++i)
			{
				if (highlightCells[i] == -1) continue;
				int col = highlightCells[i] % cols;
				int row = highlightCells[i] / cols;
				// Without an image, each cell gets two outlines, the second one pixel larger on
				// every side.
				if (highlightImage == null)
				{
					GraphicsUtil.drawRect(g, gridX + col * cellWidthWithPad, gridY + row * cellHeightWithPad, cellWidth, cellHeight, highlightColor);
					GraphicsUtil.drawRect(g, gridX + col * cellWidthWithPad - 1, gridY + row * cellHeightWithPad - 1, cellWidth + 2, cellHeight + 2, highlightColor);
				}
				else
				{
					GraphicsUtil.drawImage(g, highlightImage, gridX + cellWidth / 2 + col * cellWidthWithPad - 1, gridY + cellHeight / 2 + row * cellHeightWithPad - 1, 3, 0);
				}
			}
		}

		// Cursor.
		if (cursorIndex != -1 && flipStep < 0 && movePhase == -1 && fadeStep <= 0)
		{
			int col = cursorIndex % cols;
			int row = cursorIndex / cols;
			GraphicsUtil.drawImage(g, cursorImage, gridX + (cellWidth - cursorWidth) / 2 + col * cellStepX, gridY + (cellHeight - cursorHeight) / 2 + row * cellStepY);
		}

		// Cursor moving to its new cell in three steps along a straight line.
		if (movePhase >= 0)
		{
			// movePhase is raised before drawing, so the three drawn phases are 1, 2 and 3.
			movePhase++;
			int phasePixels;
			// Each phase moves a third of the line, and the last phase takes the remainder. For
			// example, 100 pixels split as 33, 33 and 34.
			if ((phasePixels = moveSteps / 3) * (movePhase + 1) > moveSteps)
			{
				phasePixels += moveSteps - phasePixels * movePhase;
			}
			for (int i = 0; i < phasePixels; ++i)
			{
				// Line stepping: the longer axis moves one pixel per step, and the shorter axis
				// moves when the error sum reaches the longer delta.
				if (deltaX > deltaY)
				{
					moveX += stepX;
					if ((lineError += deltaY) >= deltaX)
					{
						lineError -= deltaX;
						moveY += stepY;
					}
				}
				else
				{
					moveY += stepY;
					if ((lineError += deltaX) >= deltaY)
					{
						lineError -= deltaY;
						moveX += stepX;
					}
				}
			}
			int phase = (movePhase - 1) * moveSprite.frameCount / 3;
			moveSprite.drawFrame(g, moveSprite.getSequenceFrame(phase), moveX, moveY);
		}
		// At phase 3 the move ends and the cursor lands on pendingIndex.
		if (movePhase == 3)
		{
			movePhase = -1;
			cursorIndex = pendingIndex;
		}

		// Large card preview (one, two or four copies).
		if (previewStep >= 0)
		{
			if (previewCount == 1)
			{
				// Positions are relative to the board. One copy is centred; for two or four copies
				// the leftover width is split into three gaps. For example, a 200 pixel board with
				// 60 pixel cards gives gaps of 26 and copies at 26 and 112.
				int x = (boardWidth - previewWidth) / 2;
				int y = (boardHeight - previewHeight) / 2;
				GraphicsUtil.drawImage(g, largeCardFaces[previewType], boardX + x, boardY + y);
			}
			else
			{
				int gapX = (boardWidth - (previewWidth << 1)) / 3;
				int gapY;
				if (previewCount == 2)
				{
					gapY = (boardHeight - previewHeight) / 2;
				}
				else
				{
					gapY = (boardHeight - (previewHeight << 1)) / 3;
					GraphicsUtil.drawImage(g, largeCardFaces[previewType], boardX + (gapX << 1) + previewWidth, boardY + (gapY << 1) + previewHeight);
					GraphicsUtil.drawImage(g, largeCardFaces[previewType], boardX + gapX, boardY + (gapY << 1) + previewHeight);
				}
				GraphicsUtil.drawImage(g, largeCardFaces[previewType], boardX + (gapX << 1) + previewWidth, boardY + gapY);
				GraphicsUtil.drawImage(g, largeCardFaces[previewType], boardX + gapX, boardY + gapY);
			}
			previewStep++;
		}

		// The preview closes on its own after 20 paint calls.
		if (previewStep == 20)
		{
			previewStep = -1;
		}

		if (matchTimer >= 0)
		{
			matchTimer++;
		}

		// After 20 paint calls every blinking matched cell goes back to face up.
		if (matchTimer == 20)
		{
			for (int i = 0; i < cellCount; ++i)
				if (cellStates[i] == 6) cellStates[i] = 1;
			matchTimer = -1;
		}

		// Banner and icon overlays.
		if (animFramesLeft >= 0)
		{
			// animFramesLeft is lowered before use, so t runs from 1 up to animFrames + 1 over the
			// overlay's life.
			animFramesLeft--;
			if (bannerType != 1 && bannerType != 0)
			{
				if (bannerType == 8)
				{
					// With 28 frames, the image slides in from the left over t 0 to 6, shakes at t
					// 7, 8 and 9, holds, and slides out to the right from t 21.
					int t = animFrames - animFramesLeft;
					int x;
					if (t >= 0 && t < (animFrames - 14) / 2)
					{
						x = t * (screenWidth / 2 + bannerImageWidth) / ((animFrames - 14) / 2) - 3 * bannerImageWidth / 2;
					}
					else if ((animFrames + 14) / 2 <= t && t < animFrames + 3)
					{
						x = (t - (animFrames + 14) / 2) * (screenWidth / 2 + bannerImageWidth) / ((animFrames - 14) / 2) + (screenWidth - bannerImageWidth) / 2;
					}
					else
					{
						int shake = 0;
						if (t == (animFrames - 14) / 2)
						{
							shake = 1;
						}
						else if (t == (animFrames - 14) / 2 + 1)
						{
							shake = -1;
						}
						else if (t == (animFrames - 14) / 2 + 2)
						{
							shake = 1;
						}
						x = (screenWidth - bannerImageWidth) / 2 + shake;
					}
					// The backing stripe grows from the left and reaches full width halfway
					// through.
					GraphicsUtil.fillRect(g, 0, (screenHeight - bannerImageHeight) / 2, (t * screenWidth << 1) / animFrames, bannerImageHeight, 14906998);
					GraphicsUtil.drawImage(g, bannerImage, x, (screenHeight - bannerImageHeight) / 2);
				}
			}
			else
			{
				int t = animFrames - animFramesLeft;
				// With 31 frames: slideIn = 5, lowerSlideEnd = 11, slideOut = 25 and slideLength =
				// 5. The top line enters from the left over t 0 to 4 and shakes at 5 to 7; the
				// bottom line enters from the right over t 5 to 10 and shakes at 11 to 13; both
				// leave from t 25.
				int slideIn = (animFrames - 14) / 3;
				int lowerSlideEnd = 2 * (animFrames - 14) / 3;
				int slideOut = 2 * (animFrames - 14) / 3 + 14;
				int slideLength = (animFrames - 14) / 3;

				int topX;
				if (t >= 0 && t < slideIn)
				{
					topX = t * (screenWidth / 2 + titleWidth) / slideLength - 3 * titleWidth / 2;
				}
				else if (slideOut <= t && t < animFrames + 3)
				{
					topX = (t - slideOut) * (screenWidth / 2 + titleWidth) / slideLength + (screenWidth - titleWidth) / 2;
				}
				else
				{
					int shake = 0;
					if (t == slideIn)
					{
						shake = 1;
					}
					else if (t == slideIn + 1)
					{
						shake = -1;
					}
					else if (t == slideIn + 2)
					{
						shake = 1;
					}
					topX = (screenWidth - titleWidth) / 2 + shake;
				}

				int bottomX;
				if (t >= 0 && t < slideIn)
				{
					bottomX = screenWidth;
				}
				else if (slideIn <= t && t < lowerSlideEnd)
				{
					bottomX = screenWidth - (t - slideIn) * (screenWidth + titleWidth) / 2 / slideLength;
				}
				else if (slideOut <= t && t < animFrames + 3)
				{
					bottomX = (screenWidth - titleWidth) / 2 - (t - slideOut) * (screenWidth + titleWidth) / 2 / slideLength;
				}
				else
				{
					int shake = 0;
					if (t == lowerSlideEnd)
					{
						shake = 1;
					}
					else if (t == lowerSlideEnd + 1)
					{
						shake = -1;
					}
					else if (t == lowerSlideEnd + 2)
					{
						shake = 1;
					}
					bottomX = (screenWidth - titleWidth) / 2 - shake;
				}

				int stripeX;
				// The lower stripe starts sweeping in from the right once the top line has
				// arrived, at 3 * screenWidth / animFrames pixels per frame.
				if (t > slideIn)
				{
					if ((t - slideIn) * screenWidth * 3 / animFrames < screenWidth)
					{
						stripeX = screenWidth - (t - slideIn) * screenWidth * 3 / animFrames;
					}
					else
					{
						stripeX = 0;
					}
				}
				else
				{
					stripeX = screenWidth;
				}

				GraphicsUtil.fillRect(g, 0, screenHeight / 2 - titleHeight, t * screenWidth * 3 / animFrames, titleHeight, 14906998);
				GraphicsUtil.fillRect(g, stripeX, screenHeight / 2 + titleHeight, screenWidth, titleHeight, 14906998);
				// The two banner kinds differ only in the tail frames drawn on each line.
				if (bannerType == 1)
				{
					titleSprite.drawFrame(g, 1, topX, screenHeight / 2 - titleHeight);
					titleTailSprite.drawFrame(g, 2, topX + titleWidth - titleTailWidth, screenHeight / 2 - titleHeight);
					titleSprite.drawFrame(g, 0, bottomX, screenHeight / 2 + titleHeight);
					titleTailSprite.drawFrame(g, 1, bottomX + titleWidth - titleTailWidth, screenHeight / 2 + titleHeight);
				}
				else if (bannerType == 0)
				{
					titleSprite.drawFrame(g, 1, topX, screenHeight / 2 - titleHeight);
					titleTailSprite.drawFrame(g, 1, topX + titleWidth - titleTailWidth, screenHeight / 2 - titleHeight);
					titleSprite.drawFrame(g, 0, bottomX, screenHeight / 2 + titleHeight);
					titleTailSprite.drawFrame(g, 0, bottomX + titleWidth - titleTailWidth, screenHeight / 2 + titleHeight);
				}
			}

			// Icon rising beside the gauge; blinks during its last quarter.
			if (iconKind != -1 && (animFramesLeft > animFrames / 4 + animFrames / 2 || (GameCanvas.frameCounter & 7) > 3))
			{
				// Frames 0 and 1 form the two ends, one icon width apart, and the middle frame is
				// chosen by iconKind.
				iconSprite.drawFrame(g, 0, iconX, iconY);
				iconSprite.drawFrame(g, 1, iconX + 2 * iconWidth, iconY);
				if (iconKind == 2)
				{
					iconSprite.drawFrame(g, 2, iconX + iconWidth, iconY);
				}
				else if (iconKind == 3)
				{
					iconSprite.drawFrame(g, 3, iconX + iconWidth, iconY);
				}
				else if (iconKind == 4)
				{
					iconSprite.drawFrame(g, 4, iconX + iconWidth, iconY);
				}
				else if (iconKind == 5)
				{
					iconSprite.drawFrame(g, 5, iconX + iconWidth, iconY);
				}
				else if (iconKind == 6)
				{
					iconSprite.drawFrame(g, 6, iconX + iconWidth, iconY);
				}
				else if (iconKind == 7)
				{
					iconSprite.drawFrame(g, 7, iconX + iconWidth, iconY);
				}
				iconY--;
			}
		}
		else
		{
			// Once the overlay has run out, its kind and icon are cleared so the next showIcon
			// starts clean.
			animFramesLeft = -1;
			iconKind = -1;
			bannerType = -1;
		}
	}

	/** Move the cursor to the given cell (-1 for none), animating it along a straight line. */
	public static void selectCard(int index)
	{
		// Out-of-range indices are ignored; -1 is accepted.
		if (index < -1 || index >= cellCount)
		{
			return;
		}

		// Moves are refused while a flip is past its first step.
		if (flipStep > 0) return;

		if (cursorIndex == -1 && index == -1)
		{
			return;
		}

		// A cursor with no position animates in from cell 0.
		if (cursorIndex == -1)
			cursorIndex = 0;

		// A request made while a move is running is dropped, not queued.
		if (cursorIndex != index && movePhase == -1)
		{
			pendingIndex = index;
			movePhase = 0;

			int colStep = cellPadX + cellWidth;
			int rowStep = cellPadY + cellHeight;

			int fromX = gridX + (cellWidth - cursorWidth) / 2 + (cursorIndex % cols) * colStep;
			int fromY = gridY + (cellHeight - cursorHeight) / 2 + (cursorIndex / cols) * rowStep;
			int toX = gridX + (cellWidth - cursorWidth) / 2 + (pendingIndex % cols) * colStep;
			int toY = gridY + (cellHeight - cursorHeight) / 2 + (pendingIndex / cols) * rowStep;

			moveX = fromX;
			moveY = fromY;
			deltaX = toX - fromX;
			deltaY = toY - fromY;

			// Step signs set the direction; a zero delta on one axis never moves that axis,
			// because its error sum stays below the other delta.
			stepX = deltaX > 0 ? 1 : -1;
			stepY = deltaY > 0 ? 1 : -1;

			deltaX = Math.abs(deltaX);
			deltaY = Math.abs(deltaY);

			int longest;
			if (deltaX > deltaY)
			{
				// Starting the error at half the longer delta rounds the shorter axis to the
				// nearest pixel.
				lineError = deltaX / 2;
				longest = deltaX;
			}
			else
			{
				lineError = deltaY / 2;
				longest = deltaY;
			}
			moveSteps = longest;
		}
	}

	/** Turn the card at the given cell face up or face down; false if it can't flip now. */
	public static boolean flipCard(int index)
	{
		// A flip at step 0 can still accept more cards, so cards flipped before the next paint
		// turn together in one animation.
		if (flipStep > 0)
			return false;

		if (cols == 0) return false;

		if (index < 0 || index >= cellCount)
		{
			return false;
		}
		// Only a covered card (-1) or a face-up card (1) can turn; cards in any other state are
		// refused with false.
		if (cellStates[index] == -1)
		{
			cellStates[index] = 3;
		}
		else if (cellStates[index] == 1)
		{
			cellStates[index] = 2;
		} else {
			return false;
		}
		flipStep = 0;

		return true;
	}

	/** Fade the cell at the given index between solved and covered. */
	public static void markCard(int index)
	{
		// As with flipCard, a fade at step 0 still takes more cells, which then fade together.
		if (fadeStep > 0) return;
		if (index < 0 || index >= cellCount) return;
		if (cols == 0) return;

		// A removed cell (0) fades back to covered; any other state fades to removed.
		if (cellStates[index] == 0)
		{
			cellStates[index] = 5;
		}
		else
		{
			cellStates[index] = 4;
		}
		fadeStep = 0;
	}

	/**
	 * Returns true while a flip, a fade, a preview or a match blink runs; cursor moves and
	 * overlays are not counted.
	 */
	public static boolean isAnimating()
	{
		return flipStep >= 0 || fadeStep >= 0 || previewStep >= 0 || matchTimer >= 0;
	}

	/** Show the large preview of a card type; {@code copies} is the number of copies (1, 2 or 4). */
	public static void startPreview(int type, byte copies)
	{
		// A running preview cannot be restarted, and photo levels have no large faces, so no
		// preview is shown there.
		if (previewStep > 0) return;

		if (photoMode) return;
		previewStep = 0;
		previewType = type;
		previewCount = copies;
	}

	/**
	 * Matching face-up cells go to state 6, which blinks for 20 paint calls before they are set
	 * back to face up.
	 */
	public static void matchType(int type)
	{
		// Mark every face-up cell of this type as "matching".
		for (int i = 0; i < cellCount; ++i)
		{
			if (cellStates[i] == 1 && cellTypes[i] == type)
			{
				cellStates[i] = 6;
			}
		}
		matchTimer = 0;
	}

	/**
	 * A null image falls back to highlightColor outlines; the array is kept, not copied.
	 */
	public static void setHighlight(Image image, int[] indices)
	{
		highlightImage  = image;
		highlightCells = indices;
	}

	/**
	 * highlightImage is left as it is, so an image set earlier is still drawn in place of the
	 * colour outlines.
	 */
	public static void setHighlightColor(int color, int[] indices)
	{
		highlightColor = color;
		highlightCells = indices;
	}

	/** Start a banner (kinds 0, 1 and 8) or an icon rising from the gauge level (other kinds). */
	public static void showIcon(int kind)
	{
		// The icon starts three icon widths left of the gauge, at the current fill line. For
		// example, at 50% with a 100 pixel inner height it starts 50 pixels below gaugeY.
		if (kind != 0 && kind != 1 && kind != 8)
		{
			int filled = timePercent * gaugeInnerHeight / 100;
			int top = gaugeInnerHeight - filled;
			iconKind = kind;
			iconX = gaugeX - 3 * iconWidth;
			iconY = gaugeY + top;
			animFrames = 28;
		}
		else
		{
			bannerType = kind;
			if (kind == 0)
			{
				animFrames = 31;
			}
			if (kind == 1)
			{
				animFrames = 31;
			}
			if (kind == 8)
			{
				animFrames = 28;
			}
		}
		// Restarts the overlay countdown, replacing any overlay already running.
		animFramesLeft = animFrames;
	}

	/** Draw the time gauge; it blinks when less than a fifth of the time is left. */
	public static void paintGauge(Graphics g)
	{
		// dY is the empty part above the fill line. For example, at 40% of 100 pixels, 40 pixels
		// are filled and dY = 60.
		int filledHeight = timePercent * gaugeInnerHeight / 100;
		int dY = gaugeInnerHeight - filledHeight;
		// Below 20% the lamp switches between the normal and the blinking skin on every call.
		if (timePercent < 20) blinkVisible = !blinkVisible;
		else                    blinkVisible = false;
		Skin lamp = blinkVisible ? gaugeBlinkSprite : gaugeSprite;

		GraphicsUtil.pushClip(g);
		GraphicsUtil.setClip(g, gaugeX, gaugeY + gaugeTopHeight, gaugeWidth, gaugeInnerHeight);
		// Frame 3 is tiled downward from the fill line and frame 1 upward from it, both clipped to
		// the inner span.
		int nSteps = filledHeight / gaugeStepHeight + 1;
		for (int i = 0; i < nSteps; i++)
		{
			lamp.drawFrame(g, 3, gaugeX, gaugeY + dY + gaugeTopHeight + gaugeStepHeight * i);
		}
		int nFills = dY / gaugeFillHeight + 2;
		for (int i = 1; i < nFills; i++)
		{
			lamp.drawFrame(g, 1, gaugeX, gaugeY + dY + gaugeTopHeight - gaugeFillHeight * i);
		}
		// A timed level that has used any time shows frame 2 at the fill line, in place of frame
		// 3.
		if (startTime != 9999 && timePercent <= 99)
		{
			lamp.drawFrame(g, 2, gaugeX, gaugeY + dY + gaugeTopHeight);
		}
		else
		{
			lamp.drawFrame(g, 3, gaugeX, gaugeY + dY + gaugeTopHeight);
		}
		GraphicsUtil.popClip(g);

		// The caps are drawn after the clip is restored, so they sit outside the inner span.
		lamp.drawFrame(g, 0, gaugeX, gaugeY);
		lamp.drawFrame(g, 4, gaugeX, gaugeY + GAUGE_HEIGHT - gaugeBottomHeight);
	}

	/**
	 * Seconds left; the result goes negative once time runs out, and the value 9999 for untimed
	 * levels is not checked here.
	 */
	public static int remainingTime()
	{
		int elapsed = (int) (System.currentTimeMillis() / 1000) - startTime;
		int spent = elapsed - pausedSeconds;
		return timeLimit - spent;
	}

	/**
	 * Must not be 0 on a timed level, because updateTimer divides by it.
	 */
	public static void setTimeLimit(int seconds) { timeLimit = seconds; }
	/**
	 * A positive value moves the start later, which gives that many seconds back.
	 */
	public static void addStartTime(int seconds) { startTime += seconds; }

	/** Every 15th call, run the garbage collector if less than half of the heap is free. */
	private static void maybeGc(int freePercent)
	{
		// The first call checks the heap, and the next 14 calls skip, so a check runs on every
		// 15th call.
		if (gcCountdown > 0) { gcCountdown--; return; }
		gcCountdown = 14;
		long total = Runtime.getRuntime().totalMemory();
		// The collector runs only when free memory is at most half of the total heap.
		if (Runtime.getRuntime().freeMemory() > total * 50L / 100L) return;
		System.gc();
	}
}
