/*
 * Builds and draws a memory-card game screen: a scrolling tiled background, a header with level
 * name and score, a word tray, a framed board of cards, a timer bar and sliding overlays. Every
 * member is static, so there is one screen state. initialize loads the shared header images once.
 * startRandomBoard or startPictureBoard then loads the per-board images and calls
 * layoutBoard(true) to place the frame, grid and timer bar. drawBoard both paints the board and
 * advances the frame-counted flip, reveal, pulse, match and overlay timers, so those animations
 * move only as often as it is called. flipCard, markMismatch and markMatchingFace only set card
 * states and start timers; drawBoard carries out the transitions.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MemoryGameScreen {
    public static final int[][] boardPresets =
    {
        {4, 4, 150, 15, 50, 100, 300, 200},
        {6, 6, 240, 30, 100, 100, 350, 250},
        {8, 8, 600, 75, 250, 100, 400, 300}
    };

    public static final int[][] tilePresets =
    {
        {4, 4, 150, 15, 30, 100, 200, 0, 1},
        {6, 6, 210, 15, 80, 100, 200, 0, 2},
        {8, 8, 300, 15, 130, 100, 200, 0, 3}
    };

    public static final int[][] cardPresets =
    {
        {4, 4, 180, 15, 40, 100, 150, 250},
        {6, 6, 300, 15, 110, 100, 250, 500}
    };
    /**
     * Guards initialize so the header, cursor, frame and tray images are loaded only once; it
     * becomes true only after layoutBoard(false) has run.
     */
    public static boolean initialized = false;
    public static int screenWidth;
    public static int screenHeight;
    public static TextPainter textPainter;
    /**
     * Set by layoutBoard(true) when the grid starts left of the side margin and also runs past the
     * bottom margin; startRandomBoard then turns the two corner cards of the last row into a pair
     * and removes them.
     */
    public static boolean boardClipped;
    /**
     * Set when the grid would still be clipped after giving up one more column and row;
     * startRandomBoard then pairs off and removes three more corner pairs.
     */
    public static boolean extraRowClipped;
    /**
     * Height of the header area at the top of the screen. The menu layout caps it at screenHeight
     * - margin, and the game layout may shrink it to the header bar alone or to 0.
     */
    public static int panelHeight;
    public static int margin;
    /**
     * Horizontal shift of the background tiles in pixels, kept in the range 0 to
     * backgroundTileWidth - 1.
     */
    private static int scrollOffset;
    private static boolean scrolling;
    private static Image backgroundTile;
    private static int backgroundTileWidth;
    private static int backgroundTileHeight;
    /**
     * True when no header fits at all; drawHeader then draws nothing.
     */
    private static boolean tooSmall = false;
    private static Image headerEndTile;
    private static Image headerTile;
    private static Image headerBackground;
    private static int headerTileStep;
    private static int headerTileHeight;
    private static int headerBackgroundWidth;
    private static int headerEndWidth;
    /**
     * Top of the banner image, or -1 when the layout found no room for it; drawHeader skips the
     * banner on -1.
     */
    private static int bannerY;
    public static Image banner;
    private static Image trayTile;
    private static int trayTileWidth;
    private static int trayTileHeight;
    /**
     * Top of the tray strip, or -1 when there is no room; drawTray draws nothing on -1.
     */
    private static int trayY;
    /**
     * Word last passed to drawTray; a different word restarts the blink count.
     */
    private static int lastWordId;
    /**
     * Counts down from 8 to 0, one step per drawTray call. The word is drawn only on even values,
     * so a new word flashes before it stays on screen.
     */
    private static int wordBlink;
    private static Frame frame;
    private static Image frameImage;
    public static Sprite frameSprite;
    /**
     * Kept at -1 by prepareBoard and selectCell; the cursor is drawn only while it is -1.
     */
    public static int moveStep;
    private static Image cursorImage;
    private static Sprite moveSprite;
    private static int cursorWidth;
    private static int cursorHeight;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Top-left of the poster as centred on the board; removed cards in random mode reveal the
     * poster tile found at this origin plus column and row times the tile size.
     */
    public static int cellOriginX;
    public static int cellOriginY;
    public static Image posterImage;
    public static Sprite posterSprite;
    private static int levelNumber;
    private static int posterWidth;
    private static int posterHeight;
    /**
     * Size of one poster tile, taken from posterSprite once it has been split into columns by rows
     * pieces.
     */
    private static int cellStepX;
    private static int cellStepY;
    private static Sprite cellSprite;
    /**
     * One row of random offsets, each from Gfx.randomInt(0, 15), used to scatter the cover tiles.
     * They are built once and kept until release() sets them to null, so the pattern does not
     * change when the layout is recomputed.
     */
    private static byte[][] jitterX;
    private static byte[][] jitterY;
    /**
     * Tile counts at which a cover tile is drawn with transform 2 (period A) or 7 (period B);
     * layoutBoard keeps the two values different.
     */
    private static byte jitterPeriodA;
    private static byte jitterPeriodB;
    /**
     * 45% of the cover tile's width. Only the tile's inner square, shrunk by this amount on every
     * side, is tested against removed cards.
     */
    private static int cellInset;
    /**
     * Interior of the frame; drawBoard clips the cover tiles to it.
     */
    private static int cellAreaX;
    private static int cellAreaY;
    private static int cellAreaWidth;
    private static int cellAreaHeight;
    private static Sprite markerSprite;
    private static Image markerImage;
    private static Image patternTile;
    private static Image[] frontImages;
    private static Image[] backImages;
    /**
     * True for boards built from poster pieces (startPictureBoard), false for boards with a front
     * image per face (startRandomBoard).
     */
    private static boolean pictureMode;
    public static int cardWidth;
    public static int cardHeight;
    /**
     * Spacing between cards; always 0 in picture mode, at least 2 in random mode.
     */
    public static int gapX;
    public static int gapY;
    public static int gridX;
    public static int gridY;
    /**
     * Side of the marker block in cards; startRandomBoard sets it to 6 when the smaller grid side
     * is even, and markerSprite then holds 6 by 6 frames.
     */
    private static int markerSize;
    private static int patternTileHeight;
    private static int patternTileWidth;
    /** Face index of each card. */
    public static short[] cardFaces;
    /**
     * Card states, one per cell.
     * -1 : face down
     * 0 : removed, the poster shows through (face shown in picture mode)
     * 1 : face up
     * 2 : turning face down
     * 3 : turning face up
     * 4 : shown for a moment, then set to 0
     * 5 : hidden for a moment, then set to -1
     * 6 : blinking, then set back to 1
     * 7 : face up
     */
    public static short[] cardStates;
    /**
     * Cell under the cursor, or -1 for no cursor.
     */
    private static int cursorIndex;
    private static int columns;
    private static int rows;
    /**
     * columns * rows; every per-cell loop and every bounds check uses it.
     */
    private static int cellCount;
    /**
     * Frame counter for the blink started by markMatchingFace; it runs from 0 up to 20, then the
     * blinking cards return to state 1 and it goes back to -1.
     */
    private static int matchTimer;
    /**
     * -1 when idle. markMismatch sets it to 0 and drawBoard advances it; at 10 all cards in state
     * 4 become 0 and all in state 5 become -1. Picture mode jumps straight to 10 after the first
     * draw.
     */
    private static int mismatchTimer;
    /**
     * Length in frames of the current overlay or indicator: 31 for kinds 0 and 1, 28 for the rest.
     */
    public static int overlayDuration;
    /**
     * Counts down from overlayDuration by one per drawBoard call; while it is 0 or more, the
     * overlay and indicator are drawn.
     */
    public static int overlayTimer;
    /**
     * Overlay animation in progress: 0 or 1 for the two sliding bars, 8 for the sliding ready
     * image, -1 for none.
     */
    private static int overlayKind;
    private static int indicatorWidth;
    /**
     * Middle frame of the indicator drawn beside the timer bar (2 to 7), or -1 for none.
     */
    private static int indicatorKind;
    private static int indicatorX;
    private static int indicatorY;
    private static int readyImageHeight;
    private static int readyImageWidth;
    private static int slideWidth;
    private static int slideHeight;
    private static int slideInset;
    private static Sprite indicatorSprite;
    private static Sprite slideLeftSprite;
    private static Sprite slideRightSprite;
    private static Image readyImage;
    /**
     * Flip length used by picture boards; random boards use a step of 1 instead.
     */
    private static int defaultFlipStep = 5;
    private static int flipStep;
    /**
     * flipTimer value at which a flip ends: 7 for random boards, 5 for picture boards.
     */
    private static int flipLimit;
    /**
     * -1 when no flip is running. flipCard sets it to 0, and drawBoard adds one after each draw
     * until it reaches flipLimit.
     */
    private static int flipTimer;
    /**
     * Frame counter for the back-image display started by startPulse; it runs 0 to 20, then
     * returns to -1.
     */
    private static int pulseTimer;
    /**
     * 1 shows one back image, 2 shows two side by side, and any other value shows four in a
     * two-by-two block.
     */
    private static byte pulseMode;
    private static int pulseIndex;
    private static int pulseImageWidth;
    private static int pulseImageHeight;
    private static int highlightColor;
    private static Image highlightImage;
    /**
     * Cells to outline; entries of -1 are skipped and null turns highlighting off.
     */
    private static int[] highlightIndices;
    private static Sprite timerBarSprite;
    private static Sprite timerBarBlinkSprite;
    /**
     * Height of one empty-section piece of the timer bar (sprite frame 1); timerBarTick is the
     * height of one filled piece (frame 3).
     */
    private static int timerBarStep;
    private static int timerBarWidth;
    private static int timerBarTick;
    /**
     * Heights of the bottom and top caps (frames 4 and 0), which sit outside the range that moves.
     */
    private static int timerBarBottom;
    private static int timerBarTop;
    public static int timerBarX;
    public static int timerBarY;
    /**
     * Part of the 88-pixel bar that shows the time level: 88 minus both caps.
     */
    private static int timerBarRange;
    /**
     * Time left as 0 to 100, computed by updateTimer; it is pinned at 100 when the timer is off.
     */
    private static int timeLeftPercent;
    private static boolean blinkState;
    /**
     * Start time of the round in seconds; 9999 disables the timer.
     */
    public static int startSeconds;
    /**
     * Seconds spent paused, summed by reloadResources and subtracted from the elapsed time.
     */
    private static int pausedSeconds;
    /**
     * Wall-clock second recorded by markPaused; reloadResources measures the pause from it.
     */
    private static int pauseStartSeconds;
    /**
     * Length of the round in seconds; updateTimer divides by it, so it must be non-zero before a
     * timed round is drawn.
     */
    private static int totalSeconds;
    /**
     * Calls to collectGarbage left to skip before memory is checked again.
     */
    private static int gcCountdown = 0;

    /**
     * Loads the images shared by all screens, builds the frame and the text painter, and lays out
     * the menu header. Later calls return at once.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        scrollOffset = 0;
        backgroundTile = Gfx.loadImage(49, 45);
        backgroundTileWidth = Gfx.imageWidth(backgroundTile);
        backgroundTileHeight = Gfx.imageHeight(backgroundTile);
        headerEndTile = Gfx.loadImage(50, 45);
        headerTile = Gfx.loadImage(51, 45);
        headerBackground = Gfx.loadImage(52, 45);
        headerTileStep = Gfx.imageWidth(headerTile);
        headerBackgroundWidth = Gfx.imageWidth(headerBackground);
        headerEndWidth = Gfx.imageWidth(headerEndTile);
        headerTileHeight = Gfx.imageHeight(headerTile);
        cursorImage = Gfx.loadImage(46, 45);
        cursorWidth = Gfx.imageWidth(cursorImage);
        cursorHeight = Gfx.imageHeight(cursorImage);
        // The frame draws its border from frameSprite, which prepareBoard also reads to size the
        // board.
        frame = new Frame();
        frameSprite = new Sprite(48, 45, 8, 1);
        frame.setBorder(frameSprite);
        banner = Gfx.loadImage(45, 45);
        trayTile = Gfx.loadImage(47, 45);
        trayTileWidth = Gfx.imageWidth(trayTile);
        trayTileHeight = Gfx.imageHeight(trayTile);
        lastWordId = -1;
        textPainter = Gfx.createTextPainter();
        textPainter.setFont(3, Gfx.loadImage(14, 11));
        textPainter.setSpacing(-3);
        // Menu layout, with no board; a board layout comes later from the start methods.
        layoutBoard(false);
        initialized = true;
    }

    /**
     * With inGame false, only the header, banner and tray are placed. With inGame true, it also
     * sizes the framed board, centres it in the space below the header, places the grid of cards
     * and the timer bar, and sets the clip flags. Card size, columns, rows and, in random mode,
     * cellSprite must already be set, because this method reads them.
     */
    public static void layoutBoard(boolean inGame) {
        screenWidth = Gfx.getScreenWidth(0);
        screenHeight = Gfx.getScreenHeight(0);
        tooSmall = false;
        boardClipped = false;
        extraRowClipped = false;
        trayY = -1;
        bannerY = -1;
        if (inGame) {
            int bottomMargin = Gfx.getBottomMargin();
            int sideMargin = Gfx.getSideMargin();
            // The full header takes a quarter of the screen height, for example 80 pixels on a
            // 320-pixel screen.
            int headerHeight = 25 * screenHeight / 100;
            if (pictureMode) {
                // A picture board is exactly the grid of poster tiles plus the frame insets.
                boardWidth = cardWidth * columns + frame.leftInset() + frame.rightInset();
                boardHeight = cardHeight * rows + frame.bottomInset() + frame.topInset();
            }
            else {
                // A random board is always sized for a 6 by 6 grid with 2-pixel gaps, whatever
                // columns and rows are. For 30-pixel cards that is 6 * 32 + 2 = 194 pixels plus
                // insets.
                boardWidth = 6 * (cardWidth + 2) + 2 + frame.leftInset() + frame.rightInset();
                boardHeight = 6 * (cardHeight + 2) + 2 + frame.bottomInset() + frame.topInset();
            }
            int headerBar = Gfx.imageHeight(headerTile);
            // Three cases are tried in order: the full header with tray (and banner if there is
            // room), only the header bar, or no header when even the board alone does not fit.
            if (bottomMargin + boardHeight + headerHeight < screenHeight) {
                trayY = headerHeight - Gfx.imageHeight(trayTile);
                // The banner is shown only when the gap between the header bar and the tray
                // exceeds 80% of the banner height.
                if (trayY - headerBar > 80 * Gfx.imageHeight(banner) / 100) {
                    bannerY = (headerHeight - Gfx.imageHeight(banner)) / 2;
                }
            }
            else if (bottomMargin + boardHeight < screenHeight) {
                headerHeight = headerBar;
            }
            else {
                tooSmall = true;
                headerHeight = 0;
            }
            int barWidth = timerBarWidth;
            int vh;
            // vh is the height left below the header; the bottom margin is taken off only when the
            // board still fits with it.
            if ((vh = screenHeight - headerHeight) > bottomMargin + boardHeight) {
                vh -= bottomMargin;
            }
            // The view is 85% of the screen width plus room for two timer-bar widths. For example,
            // a 240-pixel screen with a 12-pixel bar gives 204 + 24 = 228.
            int vw = 85 * screenWidth / 100 + (barWidth << 1);
            int extra;
            // The board may use 90% of the view height, but never less than its own natural
            // height.
            if ((extra = 90 * vh / 100) < boardHeight) {
                extra = boardHeight;
            }
            int viewX = (screenWidth - vw) / 2;
            int viewY = headerHeight + (vh - extra) / 2;
            // The board is made square. If that height fits across the view minus one bar width,
            // it becomes the side; otherwise the side is the view width, and only when that is
            // narrower than the screen.
            if (extra < vw - barWidth) { // Écran trop large
                boardHeight = boardWidth = extra;
            }
            else { // Écran trop haut
                if (vw < screenWidth) {
                    boardWidth = boardHeight = vw;
                }
                extra = boardHeight;
                viewY = headerHeight + (vh - extra) / 2;
            }
            // When board plus bars is narrower than the view, the pair is centred again on its
            // real width.
            if (vw > boardWidth + (barWidth << 1)) {
                int usedWidth = boardWidth + (barWidth << 1);
                viewX = (screenWidth - usedWidth) / 2;
            }
            boardX = viewX;
            boardY = viewY;
            panelHeight = headerHeight;
            // The frame is moved on every layout, so takeFrame callers see the current bounds.
            frame.setBounds(boardX, boardY, boardWidth, boardHeight);
            if (pictureMode) {
                // With no gaps, the poster tiles are centred as one block inside the board.
                int gridWidth = cardWidth * columns;
                int gridHeight = cardHeight * rows;
                gridX = boardX + (boardWidth - gridWidth) / 2;
                gridY = boardY + (boardHeight - gridHeight) / 2;
                cellOriginX = gridX;
                cellOriginY = gridY;
            }
            else {
                int innerWidth = boardWidth - frame.leftInset() - frame.rightInset();
                int innerHeight = boardHeight - frame.bottomInset() - frame.topInset();
                // The poster is centred on the board, so removed cards show the part of the poster
                // that lies under them.
                cellOriginX = boardX + (boardWidth - posterWidth) / 2;
                cellOriginY = boardY + (boardHeight - posterHeight) / 2;
                // The spare inner width is split into columns + 1 equal gaps. For example, 200
                // pixels inside with six 30-pixel cards gives (200 - 180) / 7 = 2.
                gapX = (innerWidth - cardWidth * columns) / (columns + 1);
                gapY = (innerHeight - cardHeight * rows) / (rows + 1);
                if (gapY < 2) {
                    gapY = 2;
                }
                if (gapX < 2) {
                    gapX = 2;
                }
                int stepX = gapX + cardWidth;
                int stepY = gapY + cardHeight;
                int gridWidth = stepX * columns - gapX;
                int gridHeight = stepY * rows - gapY;
                gridX = boardX + (boardWidth - gridWidth) / 2;
                gridY = boardY + (boardHeight - gridHeight) / 2;
                // Fallback when the grid would run both off the left and below the bottom margin,
                // or is wider than the screen. One gap is recomputed from the screen, less both
                // margins and 10 pixels, over columns - 1 gaps, and the smaller of the width and
                // height results is used, at least 2. A 240-pixel screen, 5-pixel margins and six
                // 30-pixel columns give (240 - 10 - 10 - 180) / 5 = 8.
                if (gridX < sideMargin && screenHeight - bottomMargin < gridY + gridHeight || gridWidth > screenWidth) {

                    int gapForWidth = (screenWidth - (sideMargin << 1) - 10 - cardWidth * columns) / (columns - 1);
                    int gapForHeight;
                    int gap;
                    if ((gap = Math.min(gapForHeight = (screenHeight - bottomMargin - 10 - cardHeight * rows) / (rows - 1), gapForWidth)) < 2) {
                        gap = 2;
                    }
                    gapX = gap;
                    gapY = gap;
                    stepX = gapX + cardWidth;
                    stepY = gapY + cardHeight;
                    int fittedWidth = stepX * columns - gapX;
                    gridHeight = stepY * rows - gapY;
                    gridX = boardX + (boardWidth - fittedWidth) / 2;
                    gridY = boardY + (boardHeight - gridHeight) / 2;
                }
                // stepX and gridHeight now hold the refitted values, so the clip tests below use
                // the final grid.
                if (gridX < sideMargin && screenHeight - bottomMargin < gridY + gridHeight) {
                    boardClipped = true;
                }
                // Same test as above with one column removed from the left and one row removed
                // from the bottom.
                if (gridX + stepX < sideMargin && screenHeight - bottomMargin < gridY + gridHeight - stepY) {
                    extraRowClipped = true;
                }
                cellAreaX = boardX + frame.leftInset();
                cellAreaY = boardY + frame.topInset();
                cellAreaWidth = boardWidth - frame.leftInset() - frame.rightInset();
                cellAreaHeight = boardHeight - frame.bottomInset() - frame.topInset();
                // cellSprite must exist here; startRandomBoard and reloadResources create it
                // before they lay out the board.
                cellInset = 45 * cellSprite.frameWidth(0) / 100;
                // Built only once per board; a new layout keeps the same scattered pattern.
                if (jitterX == null) {
                    int jitterLength = Gfx.randomInt(20, 30);
                    jitterX = new byte[1][jitterLength];
                    jitterY = new byte[1][jitterLength];
                    jitterPeriodA = (byte) Gfx.randomInt(2, 5);
                    // If both periods are equal, B is raised by one so the two transforms do not
                    // always fall on the same tiles.
                    if ((jitterPeriodB = (byte) Gfx.randomInt(2, 5)) == jitterPeriodA) {
                        jitterPeriodB++;
                    }
                    for (int set = 0; set <= 0; set++) {
                        for (int k = 0; k < jitterY[set].length; k++) {
                            jitterY[set][k] = (byte) Gfx.randomInt(0, 15);
                        }
                        for (int k = 0; k < jitterX[set].length; k++) {
                            jitterX[set][k] = (byte) Gfx.randomInt(0, 15);
                        }
                    }
                }
            }
            int posY, posX;
            // The timer bar sits one bar width to the right of the board when it fits there, or
            // else against the right edge of the screen.
            if (viewX + boardWidth + (barWidth << 1) < screenWidth) {
                int boardRight = viewX + boardWidth;
                posX = boardRight + barWidth;
            }
            else {
                posX = screenWidth - barWidth;
            }
            // 88 is the full height of the bar. If the centred bar would run past the bottom
            // margin while also touching the right side margin, it is pinned just above the bottom
            // margin.
            if (viewY + (extra + 88) / 2 >= screenHeight - bottomMargin && posX + barWidth >= screenWidth - sideMargin) {
                posY = screenHeight - 88 - bottomMargin;
            }
            else {
                posY = viewY + (extra - 88) / 2;
            }
            timerBarX = posX;
            timerBarY = posY;
            return;
        }
        // Menu layout: the header takes a quarter of the height, but never more than the screen
        // minus margin.
        if ((panelHeight = 25 * screenHeight / 100) > screenHeight - margin) {
            panelHeight = screenHeight - margin;
        }
        int headerBarHeight = Gfx.imageHeight(headerTile);
        int bannerHeight = Gfx.imageHeight(banner);
        // Enough room for the header bar, 80% of the banner and the tray, so both tray and banner
        // are placed.
        if (panelHeight > headerBarHeight + bannerHeight * 80 / 100 + trayTileHeight) {
            trayY = panelHeight - trayTileHeight;
            bannerY = (panelHeight - Gfx.imageHeight(banner)) / 2;
            return;
        }
        // Room only for the header bar and the tray.
        if (panelHeight > headerBarHeight + trayTileHeight) {
            trayY = panelHeight - trayTileHeight;
        }
        else if (panelHeight > headerBarHeight) {
            panelHeight = headerBarHeight;
        }
        else {
            tooSmall = true;
            panelHeight = 0;
        }
    }

    /**
     * Fills the screen with the background tile, shifted one more pixel per call while scrolling
     * is on and reset to 0 when it is off.
     */
    public static void drawBackground(Graphics g) {
        if (scrolling) {
            scrollOffset = (scrollOffset + 1) % backgroundTileWidth;
        }
        else {
            scrollOffset = 0;
        }
        // One extra column and row cover partial tiles at the right and bottom edges.
        int tilesAcross = screenWidth / backgroundTileWidth + 1;
        int tilesDown = screenHeight / backgroundTileHeight + 1;
        for (int row = 0; row < tilesDown; row++) {
            // Starting at column -1 fills the strip left of the offset. With a 40-pixel tile and
            // offset 10, that column is drawn at -30 and covers pixels 0 to 9.
            for (int column = -1; column < tilesAcross; column++) {
                Gfx.drawImage(g, backgroundTile, column * backgroundTileWidth + scrollOffset, row * backgroundTileHeight);
            }
        }
    }

    /**
     * Turns the background scroll on or off; drawBackground reads it on each call.
     */
    public static void setScrolling(boolean flag) {
        scrolling = flag;
    }

    /**
     * Draws the header: background strip, header-bar tiles filling the 52 pixels at each end, an
     * end tile at each inner edge, then the level name and its score out of 25, then the banner if
     * there was room.
     */
    public static void drawHeader(Graphics g, boolean flag) {
        if (tooSmall) {
            return;
        }
        int backgroundTiles = screenWidth / headerBackgroundWidth + 1;
        for (int j = -1; j < backgroundTiles; j++) {
            Gfx.drawImage(g, headerBackground, j * headerBackgroundWidth, 0);
        }
        // Enough tiles to cover the 52-pixel end zones; the left ones go leftwards from x = 52 and
        // the right ones go rightwards from screenWidth - 52.
        int sideTiles = 52 / headerTileStep + 1;
        for (int l = 1; l < sideTiles + 1; l++) {
            Gfx.drawImage(g, headerTile, 52 - l * headerTileStep, 0);
        }
        for (int l = 0; l < sideTiles; l++) {
            Gfx.drawImage(g, headerTile, screenWidth - 52 + l * headerTileStep, 0);
        }
        Gfx.drawImage(g, headerEndTile, screenWidth - 52 - headerEndWidth, 0);
        Gfx.drawImageAnchored(g, headerEndTile, 52, 0, 20, 2);
        // The level name and score are drawn only while a level is selected.
        if (LevelData.currentLevel != -1) {
            textPainter.drawText(g, textPainter.prepareText(LevelData.levelNames[LevelData.currentLevel]), 1, 0, screenWidth, headerTileHeight, 8, false);
            textPainter.drawText(g, textPainter.prepareText(LevelData.levelScores[LevelData.currentLevel] + "/" + 25), 0, 0, screenWidth - 1, headerTileHeight, 10, false);
        }
        if (bannerY == -1) {
            return;
        }
        Gfx.drawCenteredImage(g, banner, bannerY);
    }

    /**
     * Draws the tray strip and, if wordId is not -1, that text over it. A new word blinks through
     * the wordBlink countdown and then stays.
     */
    public static void drawTray(Graphics g, int wordId) {
        if (trayY == -1) {
            return;
        }
        int tiles = screenWidth / trayTileWidth + 1;
        for (int i = 0; i < tiles; i++) {
            Gfx.drawImage(g, trayTile, i * trayTileWidth, trayY);
        }
        if (wordId == -1) {
            return;
        }
        if (wordId != lastWordId) {
            lastWordId = wordId;
            wordBlink = 8;
        }
        // The text is placed in the tray band at the bottom of the panel, which lies at the same
        // height as trayY.
        int textY = panelHeight - trayTileHeight;
        if ((wordBlink & 1) == 0) {
            textPainter.drawText(g, wordId, 0, textY, screenWidth, trayTileHeight, 12, false);
        }
        if (wordBlink > 0) {
            wordBlink--;
        }
    }

    /**
     * Clears the frame's listener and content and returns the same shared instance, which this
     * class still uses and repositions in layoutBoard.
     */
    public static Frame takeFrame() {
        Frame box = frame;
        box.listener = null;
        if (box.listener != null) {
            box.listener.frameChanged(box.x, box.y, box.width, box.height);
        }
        frame.setContent(null);
        return frame;
    }

    /**
     * Loads the poster for a level into posterImage. The switch maps levels 1 to 25 to resource id
     * level + 19, so level 3 gives 22; any other level leaves j at -1.
     */
    public static void loadPoster(int i) {
        String s = "";
        if (0 < i && i <= 10) {
            s = "/posters/Classique_";
        }
        else if (10 < i && i <= 20) {
            s = "/posters/Reverse_";
        }
        else if (20 < i) {
            s = "/posters/Puzzle_";
        }
        if (0 <= i && i < 10) {
            s += "0";
        }
        // Dropping the old poster first lets its memory be reclaimed before the new one is loaded.
        posterImage = null;
        int j = -1;
        switch (i - 1) {

        case 0:
            j = 20;
            break;

        case 1:
            j = 21;
            break;

        case 2:
            j = 22;
            break;

        case 3:
            j = 23;
            break;

        case 4:
            j = 24;
            break;

        case 5:
            j = 25;
            break;

        case 6:
            j = 26;
            break;

        case 7:
            j = 27;
            break;

        case 8:
            j = 28;
            break;

        case 9:
            j = 29;
            break;

        case 10:
            j = 30;
            break;

        case 11:
            j = 31;
            break;

        case 12:
            j = 32;
            break;

        case 13:
            j = 33;
            break;

        case 14:
            j = 34;
            break;

        case 15:
            j = 35;
            break;

        case 16:
            j = 36;
            break;

        case 17:
            j = 37;
            break;

        case 18:
            j = 38;
            break;

        case 19:
            j = 39;
            break;

        case 20:
            j = 40;
            break;

        case 21:
            j = 41;
            break;

        case 22:
            j = 42;
            break;

        case 23:
            j = 43;
            break;

        case 24:
            j = 44;
            break;
        }
        // The second argument is also level + 19; for example, level 1 gives 20 for both
        // arguments.
        posterImage = Gfx.loadImage(j, i - 1 + 20);
        collectGarbage(50);
    }

    /**
     * Setup shared by both board kinds: loads the poster and timer, slide, indicator and ready
     * graphics, resets every timer, stores the grid size and faces, and sets every card face down.
     * The start methods must finish the mode-specific setup and call layoutBoard(true) afterwards.
     */
    private static void prepareBoard(int width, int height, short[] faces, int level) {
        boardClipped = false;
        // Stored one-based, so reloadResources can load the same poster again.
        levelNumber = level + 1;
        loadPoster(levelNumber);
        posterWidth = Gfx.imageWidth(posterImage);
        posterHeight = Gfx.imageHeight(posterImage);
        // Splitting the poster into width by height tiles gives one tile per card cell.
        posterSprite = new Sprite(posterImage, width, height);
        cellStepX = posterSprite.tileWidth;
        cellStepY = posterSprite.tileHeight;
        timerBarSprite = new Sprite(54, 66, 46);
        timerBarBlinkSprite = new Sprite(54, 67, 46);
        timerBarStep = timerBarSprite.frameHeight(1);
        timerBarWidth = timerBarSprite.frameWidth(1);
        timerBarTick = timerBarSprite.frameHeight(3);
        timerBarTop = timerBarSprite.frameHeight(0);
        timerBarBottom = timerBarSprite.frameHeight(4);
        // For example, top and bottom caps of 6 pixels each leave 88 - 12 = 76 pixels for the time
        // level.
        timerBarRange = 88 - timerBarTop - timerBarBottom;
        moveSprite = new Sprite(53, 65, 46);
        // No cursor and no move are shown until selectCell is called.
        moveStep = cursorIndex = -1;
        slideRightSprite = new Sprite(56, 46, 3, 1);
        slideLeftSprite = new Sprite(55, 46, 1, 2);
        indicatorSprite = new Sprite(58, 46, 1, 8);
        readyImage = Gfx.loadImage(59, 46);
        readyImageWidth = Gfx.imageWidth(readyImage);
        readyImageHeight = Gfx.imageHeight(readyImage);
        slideWidth = slideLeftSprite.frameWidth(0) + slideRightSprite.frameWidth(0);
        slideHeight = slideLeftSprite.frameHeight(0);
        slideInset = slideRightSprite.frameWidth(0);
        indicatorWidth = indicatorSprite.frameWidth(0);
        // Overlays, indicator and reveal timers all start idle.
        overlayTimer = -1;
        indicatorKind = -1;
        overlayKind = -1;
        mismatchTimer = -1;
        columns = width;
        rows = height;
        cellCount = columns * rows;
        // The caller's array is kept as is, so the face swaps done by startRandomBoard change that
        // same array.
        cardFaces = faces;
        flipTimer = -1;
        cardStates = new short[cellCount];
        for (int i1 = 0; i1 < cellCount; i1++) {
            cardStates[i1] = -1;
        }
        // Provisional board size from the poster and frame border; layoutBoard(true) replaces it.
        boardWidth = posterWidth + frameSprite.frameWidth(7) + frameSprite.frameWidth(6);
        boardHeight = posterHeight + frameSprite.frameHeight(4) + frameSprite.frameHeight(5);
        pulseTimer = -1;
        // A new board starts with no paused time counted.
        pausedSeconds = 0;
        frameImage = Gfx.loadImage(69, 46);
        frame.setBackground(frameImage, true);
    }

    /**
     * Starts a board in which each face has its own front and back image. Faces must be 0 to 15,
     * since they index 16-slot arrays, and each image pair is loaded only for faces that appear on
     * the board.
     */
    public static void startRandomBoard(int width, int height, short[] faces, int level) {
        prepareBoard(width, height, faces, level);
        pictureMode = false;
        frontImages = new Image[16];
        backImages = new Image[16];
        collectGarbage(50);
        for (int j = 0; j < cellCount; j++) {
            // A face that appears several times is loaded only once, for its first card.
            if (frontImages[cardFaces[j]] == null || backImages[cardFaces[j]] == null) {
                switch (cardFaces[j]) {

                case 0:
                    frontImages[cardFaces[j]] = Gfx.loadImage(70, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(86, 48);
                    break;

                case 1:
                    frontImages[cardFaces[j]] = Gfx.loadImage(71, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(87, 48);
                    break;

                case 2:
                    frontImages[cardFaces[j]] = Gfx.loadImage(72, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(88, 48);
                    break;

                case 3:
                    frontImages[cardFaces[j]] = Gfx.loadImage(73, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(89, 48);
                    break;

                case 4:
                    frontImages[cardFaces[j]] = Gfx.loadImage(74, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(90, 48);
                    break;

                case 5:
                    frontImages[cardFaces[j]] = Gfx.loadImage(75, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(91, 48);
                    break;

                case 6:
                    frontImages[cardFaces[j]] = Gfx.loadImage(76, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(92, 48);
                    break;

                case 7:
                    frontImages[cardFaces[j]] = Gfx.loadImage(77, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(93, 48);
                    break;

                case 8:
                    frontImages[cardFaces[j]] = Gfx.loadImage(78, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(94, 48);
                    break;

                case 9:
                    frontImages[cardFaces[j]] = Gfx.loadImage(79, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(95, 48);
                    break;

                case 10:
                    frontImages[cardFaces[j]] = Gfx.loadImage(80, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(96, 48);
                    break;

                case 11:
                    frontImages[cardFaces[j]] = Gfx.loadImage(81, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(97, 48);
                    break;

                case 12:
                    frontImages[cardFaces[j]] = Gfx.loadImage(82, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(98, 48);
                    break;

                case 13:
                    frontImages[cardFaces[j]] = Gfx.loadImage(83, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(99, 48);
                    break;

                case 14:
                    frontImages[cardFaces[j]] = Gfx.loadImage(84, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(100, 48);
                    break;

                case 15:
                    frontImages[cardFaces[j]] = Gfx.loadImage(85, 47);
                    backImages[cardFaces[j]] = Gfx.loadImage(101, 48);
                    break;
                }
            }
        }

        int gridSize;
        // The 6 by 6 marker sprite is created only when the smaller grid side is even.
        if (width > height) {
            gridSize = height;
        }
        else {
            gridSize = width;
        }
        if (gridSize % 2 == 0) {
            markerSize = 6;
            markerSprite = new Sprite(62, 46, markerSize, markerSize);
        }
        markerImage = Gfx.loadImage(63, 46);
        flipStep = 1;
        flipLimit = 7;
        cellSprite = new Sprite(68, 46, 3, 1);
        // Layout uses the first card's images as the size of every card and of every pulse image.
        cardWidth = Gfx.imageWidth(frontImages[cardFaces[0]]);
        cardHeight = Gfx.imageHeight(frontImages[cardFaces[0]]);
        pulseImageWidth = Gfx.imageWidth(backImages[cardFaces[0]]);
        pulseImageHeight = Gfx.imageHeight(backImages[cardFaces[0]]);
        // Must come after the card size and cellSprite are set, and before the clip check below,
        // which reads the flags it sets.
        layoutBoard(true);
        if (boardClipped) {
            // If the last card and the first card of the last row differ, the earlier card holding
            // the last card's face swaps with the first card of the last row. Those two corners
            // then share a face and are both removed at once.
            if (cardFaces[columns * rows - 1] != cardFaces[columns * (rows - 1)]) {
                int index;
                for (index = 0; cardFaces[index] != cardFaces[columns * rows - 1]; index++) {}
                short face;
                face = cardFaces[index];
                cardFaces[index] = cardFaces[columns * (rows - 1)];
                cardFaces[columns * (rows - 1)] = face;
            }
            // Both calls are allowed in the same frame because markMismatch refuses only once
            // mismatchTimer has grown past 0. Each card goes to state 4 and becomes removed (0)
            // after 10 frames.
            markMismatch(columns * rows - 1);
            markMismatch(columns * (rows - 1));
            // The same pairing is done for the second card of the last row, the end of the row
            // above and the start of that row.
            if (extraRowClipped) {
                if (cardFaces[columns * rows - 2] != cardFaces[columns * (rows - 1) + 1]) {
                    int index;
                    for (index = 0; cardFaces[index] != cardFaces[columns * rows - 2]; index++) {}
                    short face;
                    face = cardFaces[index];
                    cardFaces[index] = cardFaces[columns * (rows - 1) + 1];
                    cardFaces[columns * (rows - 1) + 1] = face;
                }
                markMismatch(columns * rows - 2);
                markMismatch(columns * (rows - 1) + 1);
                if (cardFaces[columns * (rows - 1) - 1] != cardFaces[columns * (rows - 2)]) {
                    int index;
                    for (index = 0; cardFaces[index] != cardFaces[columns * (rows - 1) - 1]; index++) {}
                    short face;
                    face = cardFaces[index];
                    cardFaces[index] = cardFaces[columns * (rows - 2)];
                    cardFaces[columns * (rows - 2)] = face;
                }
                markMismatch(columns * (rows - 1) - 1);
                markMismatch(columns * (rows - 2));
                if (cardFaces[columns * (rows - 1) - 2] != cardFaces[columns * (rows - 2) + 1]) {
                    int index;
                    for (index = 0; cardFaces[index] != cardFaces[columns * (rows - 1) - 2]; index++) {}
                    short face;
                    face = cardFaces[index];
                    cardFaces[index] = cardFaces[columns * (rows - 2) + 1];
                    cardFaces[columns * (rows - 2) + 1] = face;
                }
                markMismatch(columns * (rows - 1) - 2);
                markMismatch(columns * (rows - 2) + 1);
            }
        }
        // The round's clock starts now, in whole seconds.
        startSeconds = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Starts a board whose cards are pieces of the poster: cardFaces[cell] is the poster tile
     * shown when the card is face up. Cards touch with no gaps, and a flip runs for five frames.
     */
    public static void startPictureBoard(int width, int height, short[] faces, int level) {
        prepareBoard(width, height, faces, level);
        pictureMode = true;
        markerImage = Gfx.loadImage(64, 46);
        patternTile = Gfx.loadImage(15, 11);
        patternTileHeight = Gfx.imageHeight(patternTile);
        patternTileWidth = Gfx.imageWidth(patternTile);
        flipStep = defaultFlipStep;
        // flipLimit equals flipStep, so a picture flip ends after five draws.
        flipLimit = 1 * flipStep;
        cardWidth = posterSprite.frameWidth(0);
        cardHeight = posterSprite.frameHeight(0);
        gapX = 0;
        gapY = 0;
        layoutBoard(true);
    }

    /**
     * Ends the board: drops all graphics and the per-board arrays and sets columns and rows to 0,
     * after which flipCard and markMismatch refuse to act.
     */
    public static void release() {
        releaseResources();
        jitterX = null;
        jitterY = null;
        highlightImage = null;
        cardFaces = null;
        cardStates = null;
        highlightIndices = null;
        columns = rows = 0;
        Sound.stop();
    }

    /**
     * Rebuilds every graphic that releaseResources dropped, using the stored level, grid and
     * faces. It then adds the time since markPaused to the paused total, lays out the board again
     * and restarts sound 1.
     */
    public static void reloadResources() {
        loadPoster(levelNumber);
        posterSprite = new Sprite(posterImage, columns, rows);
        slideRightSprite = new Sprite(56, 46, 3, 1);
        slideLeftSprite = new Sprite(55, 46, 1, 2);
        indicatorSprite = new Sprite(58, 46, 1, 8);
        readyImage = Gfx.loadImage(59, 46);
        timerBarSprite = new Sprite(54, 66, 46);
        timerBarBlinkSprite = new Sprite(54, 67, 46);
        moveSprite = new Sprite(53, 65, 46);
        frameImage = Gfx.loadImage(69, 46);
        frame.setBackground(frameImage, true);
        if (pictureMode) {
            markerImage = Gfx.loadImage(64, 46);
            patternTile = Gfx.loadImage(15, 11);
        }
        else {
            // Same per-face loading as startRandomBoard; cardFaces and cellCount survive
            // releaseResources, so the same images come back.
            frontImages = new Image[16];
            backImages = new Image[16];
            for (int i = 0; i < cellCount; i++) {
                if (frontImages[cardFaces[i]] == null || backImages[cardFaces[i]] == null) {
                    switch (cardFaces[i]) {

                    case 0:
                        frontImages[cardFaces[i]] = Gfx.loadImage(70, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(86, 48);
                        break;

                    case 1:
                        frontImages[cardFaces[i]] = Gfx.loadImage(71, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(87, 48);
                        break;

                    case 2:
                        frontImages[cardFaces[i]] = Gfx.loadImage(72, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(88, 48);
                        break;

                    case 3:
                        frontImages[cardFaces[i]] = Gfx.loadImage(73, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(89, 48);
                        break;

                    case 4:
                        frontImages[cardFaces[i]] = Gfx.loadImage(74, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(90, 48);
                        break;

                    case 5:
                        frontImages[cardFaces[i]] = Gfx.loadImage(75, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(91, 48);
                        break;

                    case 6:
                        frontImages[cardFaces[i]] = Gfx.loadImage(76, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(92, 48);
                        break;

                    case 7:
                        frontImages[cardFaces[i]] = Gfx.loadImage(77, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(93, 48);
                        break;

                    case 8:
                        frontImages[cardFaces[i]] = Gfx.loadImage(78, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(94, 48);
                        break;

                    case 9:
                        frontImages[cardFaces[i]] = Gfx.loadImage(79, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(95, 48);
                        break;

                    case 10:
                        frontImages[cardFaces[i]] = Gfx.loadImage(80, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(96, 48);
                        break;

                    case 11:
                        frontImages[cardFaces[i]] = Gfx.loadImage(81, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(97, 48);
                        break;

                    case 12:
                        frontImages[cardFaces[i]] = Gfx.loadImage(82, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(98, 48);
                        break;

                    case 13:
                        frontImages[cardFaces[i]] = Gfx.loadImage(83, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(99, 48);
                        break;

                    case 14:
                        frontImages[cardFaces[i]] = Gfx.loadImage(84, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(100, 48);
                        break;

                    case 15:
                        frontImages[cardFaces[i]] = Gfx.loadImage(85, 47);
                        backImages[cardFaces[i]] = Gfx.loadImage(101, 48);
                        break;
                    }
                }
            }

            int gridSize;
            if (columns > rows) {
                gridSize = rows;
            }
            else {
                gridSize = columns;
            }
            if (gridSize % 2 == 0) {
                markerSize = 6;
                markerSprite = new Sprite(62, 46, markerSize, markerSize);
            }
            markerImage = Gfx.loadImage(63, 46);
            cellSprite = new Sprite(68, 46, 3, 1);
        }
        // A disabled timer (9999) does not count pause time; otherwise the pause length is added,
        // which assumes markPaused ran before the resources were dropped.
        if (startSeconds != 9999) {
            pausedSeconds = pausedSeconds + ((int) (System.currentTimeMillis() / 1000) - pauseStartSeconds);
        }
        layoutBoard(true);
        Sound.stop();
        Sound.play(1, -1);
    }

    /**
     * Records when a pause begins, for reloadResources to measure.
     */
    public static void markPaused() {
        pauseStartSeconds = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Stops sound and drops every per-board graphic. Card faces, card states and the jitter
     * pattern are kept so reloadResources can rebuild the same board.
     */
    public static void releaseResources() {
        Sound.stop();
        if (timerBarSprite != null) {
            timerBarSprite.release();
            timerBarSprite = null;
        }
        if (timerBarBlinkSprite != null) {
            timerBarBlinkSprite.release();
            timerBarBlinkSprite = null;
        }
        if (markerSprite != null) {
            markerSprite.release();
            markerSprite = null;
        }
        markerImage = null;
        if (moveSprite != null) {
            moveSprite.release();
            moveSprite = null;
        }
        if (cellSprite != null) {
            cellSprite.release();
            cellSprite = null;

        }
        if (posterSprite != null) {
            posterSprite.release();
            posterSprite = null;
        }
        slideRightSprite = slideLeftSprite = null;
        indicatorSprite = null;
        readyImage = null;
        posterImage = null;
        frameImage = null;
        patternTile = null;
        if (frontImages != null) {
            for (int i = 0; i < 16; i++) {
                frontImages[i] = null;
            }
            frontImages = null;
        }
        if (backImages != null) {
            for (int j = 0; j < 16; j++) {
                backImages[j] = null;
            }
            backImages = null;
        }
    }

    /**
     * Recomputes timeLeftPercent and sets soft key 2 for skippable animations. The scale is
     * stretched by 110 and shifted down by 10, so the bar is empty a little before time runs out.
     * With a total of 100 seconds: 0 passed gives 100; 50 passed gives 55 - 10 = 45; 91 passed
     * gives 990 / 100 - 10 = -1, pinned to 0.
     */
    public static void updateTimer(int key) {
        if (startSeconds == 9999) {
            timeLeftPercent = 100;
        }
        else {
            int timePassedSeconds = (int) (System.currentTimeMillis() / 1000) - startSeconds;
            int realPassed = timePassedSeconds - pausedSeconds;
            timeLeftPercent = (totalSeconds - realPassed) * 110 / totalSeconds - 10;
            if (timeLeftPercent > 100) {
                timeLeftPercent = 100;
            }
            if (timeLeftPercent < 0) {
                timeLeftPercent = 0;
            }
        }
        // While a slide or ready overlay runs, key -7 sets overlayTimer to 0, so drawBoard ends it
        // on its next two calls.
        if (overlayTimer >= 0 && (overlayKind == 0 || overlayKind == 1 || overlayKind == 8)) {
            Gfx.setSoftKey(2, 1);
            if (key == -7) {
                overlayTimer = 0;
                return;
            }
        }
        else if (pulseTimer > 0) {
            Gfx.setSoftKey(2, 1);
            if (key == -7) {
                pulseTimer = -1;
                return;
            }
        }
        else {
            Gfx.setSoftKey(2, 0);
        }
    }

    /**
     * Paints the board in layers: the poster under removed cards and the scattered cover tiles
     * (random mode), card backs or markers, card faces, highlights, the cursor, pulse images and
     * the overlay. After the cards are drawn, it advances each running frame timer and applies the
     * state changes that timer completes.
     */
    public static void drawBoard(Graphics g) {
        // Offset of the 6 by 6 marker block inside the grid. For an 8 by 8 grid it is 1, so cells
        // in columns and rows 1 to 6 each take their own frame of the marker picture. For a 4 by 4
        // grid it is -1, and only the central part of the picture is used.
        int markerColumn = (columns - markerSize) / 2;
        int markerRow = (rows - markerSize) / 2;
        int stepX = gapX + cardWidth;
        int stepY = gapY + cardHeight;
        int markerFrame = -1;
        if (markerColumn < 0 || markerRow < 0) {
            // With a negative offset, the frame count starts past the rows of the picture that are
            // skipped; for a 4 by 4 grid that is 6, one full picture row.
            markerFrame = -markerRow * markerSize;
        }
        if (!pictureMode) {
            // Removed cards show the matching tile of the poster underneath.
            for (int cell = 0; cell < cellCount; cell++) {
                if (cardStates[cell] == 0) {
                    int column = cell % columns;
                    int row = cell / columns;
                    posterSprite.draw(g, cell, cellOriginX + column * cellStepX, cellOriginY + row * cellStepY);
                }
            }
            Gfx.saveClip(g);
            Gfx.clip(g, cellAreaX, cellAreaY, cellAreaWidth, cellAreaHeight);
            // The cover tiles are drawn after the poster pieces and clipped to the frame interior.
            // The tile frame, transform and offset all come from the jitter tables, so the scatter
            // is the same on every frame.
            int tileFrame = 0;
            // Scatter cover tiles over the board, leaving out those that touch a removed card
            for (int set = 0; set <= 0; set++) {
                int yIndex = jitterY[set][0] % jitterY[set].length;
                int xIndex = jitterX[set][0] % jitterX[set].length;
                int count = 0;
                for (int x = 0; x < cellAreaWidth; x += cellSprite.frameWidth(tileFrame)) {
                    for (int y = 0; y < cellAreaHeight; y += cellSprite.frameHeight(tileFrame)) {
                        int transform;
                        if (count % jitterPeriodA == 0) {
                            transform = 2;
                        }
                        else if (count % jitterPeriodB == 0) {
                            transform = 7;
                        }
                        else {
                            transform = 0;
                        }
                        // Each tile is shifted up and left by up to 15 pixels, using offsets taken
                        // from the jitter table in turn.
                        int tileX = cellAreaX + x - jitterX[set][xIndex];
                        int tileY = cellAreaY + y - jitterY[set][yIndex];
                        boolean visible = true;
                        for (int cell = 0; cell < cellCount && visible; cell++) {
                            if (cardStates[cell] == 0) {
                                int column = cell % columns;
                                int row = cell / columns;
                                int cellX = cellOriginX + column * cellStepX;
                                int cellY = cellOriginY + row * cellStepY;
                                int innerX = tileX + cellInset;
                                int innerY = tileY + cellInset;
                                int innerW = cellSprite.frameWidth(0) - 2 * cellInset;
                                int innerH = cellSprite.frameHeight(0) - 2 * cellInset;
                                // Inclusive overlap test between the tile's inner square and a
                                // removed cell. For a 40-pixel tile the inset is 18, so only the
                                // centre 4 by 4 pixels count. A tile is hidden only when that
                                // centre touches a removed card.
                                if (cellX + cellStepX >= innerX && cellY + cellStepY >= innerY && innerX + innerW >= cellX && innerY + innerH >= cellY) {
                                    visible = false;
                                }
                            }
                        }

                        if (visible) {
                            cellSprite.drawAnchored(g, tileFrame, tileX, tileY, 20, transform);
                        }
                        count++;
                        yIndex = (yIndex + 1) % jitterY[set].length;
                        xIndex = (xIndex + 1) % jitterX[set].length;
                        // The next tile's frame is one of the three sprite frames, chosen from the
                        // count and the jitter values.
                        tileFrame = (count + jitterX[set][yIndex] + jitterY[set][yIndex]) % 3;
                    }

                }

            }

            Gfx.restoreClip(g);
        }
        // Back layer. A card shows its back while face down, during part of a flip, or late in a
        // hide. Picture backs are a clipped pattern fill with a grey outline plus the marker
        // image. In random mode a cell inside the marker block shows its own marker-sprite frame
        // instead of the plain marker image.
        for (int cell = 0; cell < cellCount; cell++) {
            int column = cell % columns;
            int row = cell / columns;
            // For grids smaller than the block, the frame count moves on at the start and end of
            // each row. For 4 by 4 the end-of-row step adds 2, so the rows use frames 7-10, 13-16,
            // 19-22 and 25-28 of the 6 by 6 picture.
            if ((markerColumn < 0 || markerRow < 0) && column == 0) {
                markerFrame -= markerColumn + 1;
            }
            boolean outsideMarkers = false;
            if (markerColumn > 0 && (column < markerColumn || column >= markerSize + markerColumn)) {
                outsideMarkers = true;
            }
            if (markerRow > 0 && (row < markerRow || row >= markerSize + markerRow)) {
                outsideMarkers = true;
            }
            // Picture boards never use the marker sprite.
            if (pictureMode) {
                outsideMarkers = true;
            }
            if (!outsideMarkers) {
                markerFrame++;
            }
            // For random boards (flipStep 1), a card turning face down shows its face over its
            // back for timer values 0 and 1, then only the back until 6. A card turning face up
            // has its face drawn over its back from the start. On picture boards (flipStep 5),
            // turning cards show one side at 0, 1 and 4, and neither side at 2 and 3.
            if (cardStates[cell] == -1 || cardStates[cell] == 2 && flipTimer >= 1 * (flipStep - 1) || cardStates[cell] == 3 && flipTimer <= 1 || cardStates[cell] == 5 && mismatchTimer >= 5) {
                if (outsideMarkers) {
                    if (pictureMode) {
                        int cardX = gridX + column * stepX;
                        int cardY = gridY + row * stepY;
                        Gfx.saveClip(g);
                        Gfx.clip(g, cardX, cardY, cardWidth, cardHeight);
                        for (int tx = 0; tx < cardWidth / patternTileWidth + 1; tx++) {
                            for (int ty = 0; ty < cardHeight / patternTileHeight + 1; ty++) {
                                Gfx.drawImage(g, patternTile, cardX + tx * patternTileWidth, cardY + ty * patternTileHeight);
                            }

                        }
                        Gfx.restoreClip(g);
                        Gfx.drawRect(g, gridX + column * stepX, gridY + row * stepY, cardWidth, cardHeight, 0x969696);
                    }
                    Gfx.drawImageAnchored(g, markerImage, gridX + cardWidth / 2 + column * stepX, gridY + cardHeight / 2 + row * stepY, 3, 0);
                }
                else {
                    markerSprite.drawAnchored(g, markerFrame, gridX + cardWidth / 2 + column * stepX, gridY + cardHeight / 2 + row * stepY, 3, 0);
                }
            }
            if ((markerColumn < 0 || markerRow < 0) && column == columns - 1) {
                markerFrame -= markerColumn - 1;
            }
        }

        for (int cell = 0; cell < cellCount; cell++) {
            // Face layer, drawn over the backs. State 6 shows on 4 out of every 8 clock ticks.
            // Removed cards stay visible on picture boards, so the finished poster builds up
            // there.
            if (cardStates[cell] == 1 || cardStates[cell] == 3 && flipTimer >= 1 * (flipStep - 1) || cardStates[cell] == 2 && flipTimer <= 1 || cardStates[cell] == 4 && mismatchTimer <= 5 || cardStates[cell] == 0 && pictureMode || cardStates[cell] == 6 && (Clock.ticks & 7) > 3 || cardStates[cell] == 7) {
                int column = cell % columns;
                int row = cell / columns;
                if (pictureMode) {
                    posterSprite.draw(g, cardFaces[cell], gridX + column * stepX, gridY + row * stepY);
                    Gfx.drawRect(g, gridX + column * stepX, gridY + row * stepY, cardWidth, cardHeight, 0x969696);
                }
                else {
                    Gfx.drawImage(g, frontImages[cardFaces[cell]], gridX + column * stepX, gridY + row * stepY);
                }
            }
        }
        if (mismatchTimer >= 0) {
            // Random boards take 10 frames to reveal or hide; picture boards finish after one
            // draw.
            mismatchTimer = pictureMode ? 10 : mismatchTimer + 1;
        }
        if (mismatchTimer == 10) {
            mismatchTimer = -1;
            for (int cell = 0; cell < cellCount; cell++) {
                if (cardStates[cell] == 4) {
                    cardStates[cell] = 0;
                }
                else if (cardStates[cell] == 5) {
                    cardStates[cell] = -1;
                }
            }

        }
        if (flipTimer >= 0) {
            flipTimer++;
        }
        // Cards still turning become face up (3 to 1) or face down (2 to -1) once the flip count
        // reaches its limit.
        if (flipTimer == flipLimit) {
            flipTimer = -1;
            for (int cell = 0; cell < cellCount; cell++) {
                if (cardStates[cell] == 3) {
                    cardStates[cell] = 1;
                }
                else if (cardStates[cell] == 2) {
                    cardStates[cell] = -1;
                }
            }

        }
        if (highlightIndices != null) {
            int highlightStepX = gapX + cardWidth;
            int highlightStepY = gapY + cardHeight;
            for (int k = 0; k < highlightIndices.length; k++) {
                if (highlightIndices[k] != -1) {
                    int column = highlightIndices[k] % columns;
                    int row = highlightIndices[k] / columns;
                    // Without an image, two rectangles one pixel apart give a 2-pixel outline;
                    // with one, the image is centred on the card instead. A colour set by
                    // setHighlightColor is ignored while an image remains set.
                    if (highlightImage == null) {
                        Gfx.drawRect(g, gridX + column * highlightStepX, gridY + row * highlightStepY, cardWidth, cardHeight, highlightColor);
                        Gfx.drawRect(g, gridX + column * highlightStepX - 1, gridY + row * highlightStepY - 1, cardWidth + 2, cardHeight + 2, highlightColor);
                    }
                    else {
                        Gfx.drawImageAnchored(g, highlightImage, gridX + cardWidth / 2 + column * highlightStepX - 1, gridY + cardHeight / 2 + row * highlightStepY - 1, 3, 0);
                    }
                }
            }
        }
        // The cursor is hidden while a flip is running, while a move is active, or once a reveal
        // is past its first frame.
        if (cursorIndex != -1 && flipTimer < 0 && moveStep == -1 && mismatchTimer <= 0) {
            int column = cursorIndex % columns;
            int row = cursorIndex / columns;
            Gfx.drawImage(g, cursorImage, gridX + (cardWidth - cursorWidth) / 2 + column * stepX, gridY + (cardHeight - cursorHeight) / 2 + row * stepY);
        }
        if (pulseTimer >= 0) {
            // Mode 1 centres one back image on the board.
            if (pulseMode == 1) {
                int offsetX = (boardWidth - pulseImageWidth) / 2;
                int offsetY = (boardHeight - pulseImageHeight) / 2;
                Gfx.drawImage(g, backImages[pulseIndex], boardX + offsetX, boardY + offsetY);
            }
            else {
                // Two images side by side leave three equal gaps. For a 200-pixel board and
                // 60-pixel images that is 26, so they are drawn at 26 and 112.
                int spaceX = (boardWidth - (pulseImageWidth << 1)) / 3;
                int spaceY;
                if (pulseMode == 2) {
                    spaceY = (boardHeight - pulseImageHeight) / 2;
                }
                else {
                    spaceY = (boardHeight - (pulseImageHeight << 1)) / 3;
                    Gfx.drawImage(g, backImages[pulseIndex], boardX + (spaceX << 1) + pulseImageWidth, boardY + (spaceY << 1) + pulseImageHeight);
                    Gfx.drawImage(g, backImages[pulseIndex], boardX + spaceX, boardY + (spaceY << 1) + pulseImageHeight);
                }
                Gfx.drawImage(g, backImages[pulseIndex], boardX + (spaceX << 1) + pulseImageWidth, boardY + spaceY);
                Gfx.drawImage(g, backImages[pulseIndex], boardX + spaceX, boardY + spaceY);
            }
            pulseTimer++;
        }
        // A pulse lasts 20 frames.
        if (pulseTimer == 20) {
            pulseTimer = -1;
        }
        if (matchTimer >= 0) {
            matchTimer++;
        }
        // After 20 frames, blinking cards (state 6) are left face up again.
        if (matchTimer == 20) {
            for (int cell = 0; cell < cellCount; cell++) {
                if (cardStates[cell] == 6) {
                    cardStates[cell] = 1;
                }
            }
            matchTimer = -1;
        }
        Graphics g2 = g;
        // The overlay timer counts down while elapsed counts up from 1, reaching overlayDuration +
        // 1 on the last frame.
        if (overlayTimer >= 0) {
            overlayTimer--;
            // With a duration of 31, the moving part lasts 17 frames and each third is 5. The top
            // bar slides in over frames 1-4, shakes by a pixel at 5-7 and holds. The bottom bar
            // enters from the right over 5-10 and shakes at 11-13. From frame 25 the top bar
            // leaves to the right and the bottom bar to the left.
            if (overlayKind == 1 || overlayKind == 0) {
                int elapsed = overlayDuration - overlayTimer;
                int firstStop = (overlayDuration - 14) / 3;
                int secondStart = 2 * (overlayDuration - 14) / 3;
                int secondEnd = 2 * (overlayDuration - 14) / 3 + 14;
                int segment = (overlayDuration - 14) / 3;
                int topX;
                if (elapsed >= 0 && elapsed < firstStop) {
                    topX = elapsed * (screenWidth / 2 + slideWidth) / segment - 3 * slideWidth / 2;
                }
                else if (secondEnd <= elapsed && elapsed < overlayDuration + 3) {
                    topX = (elapsed - secondEnd) * (screenWidth / 2 + slideWidth) / segment + (screenWidth - slideWidth) / 2;
                }
                else {
                    int shake = 0;
                    if (elapsed == firstStop) {
                        shake = 1;
                    }
                    else if (elapsed == firstStop + 1) {
                        shake = -1;
                    }
                    else if (elapsed == firstStop + 2) {
                        shake = 1;
                    }
                    topX = (screenWidth - slideWidth) / 2 + shake;
                }
                int bottomX;
                if (elapsed >= 0 && elapsed < firstStop) {
                    bottomX = screenWidth;
                }
                else if (firstStop <= elapsed && elapsed < secondStart) {
                    bottomX = screenWidth - (elapsed - firstStop) * (screenWidth + slideWidth) / 2 / segment;
                }
                else if (secondEnd <= elapsed && elapsed < overlayDuration + 3) {
                    bottomX = (screenWidth - slideWidth) / 2 - (elapsed - secondEnd) * (screenWidth + slideWidth) / 2 / segment;
                }
                else {
                    int shake = 0;
                    if (elapsed == secondStart) {
                        shake = 1;
                    }
                    else if (elapsed == secondStart + 1) {
                        shake = -1;
                    }
                    else if (elapsed == secondStart + 2) {
                        shake = 1;
                    }
                    bottomX = (screenWidth - slideWidth) / 2 - shake;
                }
                int fillStart;
                // The lower red strip starts growing from the right edge once the top bar has
                // stopped; the upper strip grows from the left from the first frame.
                if (elapsed > firstStop) {
                    if ((elapsed - firstStop) * screenWidth * 3 / overlayDuration < screenWidth) {
                        fillStart = screenWidth - (elapsed - firstStop) * screenWidth * 3 / overlayDuration;
                    }
                    else {
                        fillStart = 0;
                    }
                }
                else {
                    fillStart = screenWidth;
                }
                g2 = g;
                Gfx.fillRect(g2, 0, screenHeight / 2 - slideHeight, elapsed * screenWidth * 3 / overlayDuration, slideHeight, 0xe37676);
                Gfx.fillRect(g2, fillStart, screenHeight / 2 + slideHeight, screenWidth, slideHeight, 0xe37676);
                // Kinds 0 and 1 differ only in which frames of the slide sprites are used.
                if (overlayKind == 1) {
                    slideLeftSprite.draw(g2, 1, topX, screenHeight / 2 - slideHeight);
                    slideRightSprite.draw(g2, 2, (topX + slideWidth) - slideInset, screenHeight / 2 - slideHeight);
                    slideLeftSprite.draw(g2, 0, bottomX, screenHeight / 2 + slideHeight);
                    slideRightSprite.draw(g2, 1, (bottomX + slideWidth) - slideInset, screenHeight / 2 + slideHeight);
                }
                else if (overlayKind == 0) {
                    slideLeftSprite.draw(g2, 1, topX, screenHeight / 2 - slideHeight);
                    slideRightSprite.draw(g2, 1, (topX + slideWidth) - slideInset, screenHeight / 2 - slideHeight);
                    slideLeftSprite.draw(g2, 0, bottomX, screenHeight / 2 + slideHeight);
                    slideRightSprite.draw(g2, 0, (bottomX + slideWidth) - slideInset, screenHeight / 2 + slideHeight);
                }
            }
            else if (overlayKind == 8) {
                // Kind 8 moves the ready image alone. With a duration of 28 it slides in over
                // frames 1-6, shakes at 7-9, holds until 21 and then slides out to the right.
                int elapsed = overlayDuration - overlayTimer;
                int readyX;
                if (elapsed >= 0 && elapsed < (overlayDuration - 14) / 2) {
                    readyX = elapsed * (screenWidth / 2 + readyImageWidth) / ((overlayDuration - 14) / 2) - 3 * readyImageWidth / 2;
                }
                else if ((overlayDuration + 14) / 2 <= elapsed && elapsed < overlayDuration + 3) {
                    readyX = (elapsed - (overlayDuration + 14) / 2) * (screenWidth / 2 + readyImageWidth) / ((overlayDuration - 14) / 2) + (screenWidth - readyImageWidth) / 2;
                }
                else {
                    int shake = 0;
                    if (elapsed == (overlayDuration - 14) / 2) {
                        shake = 1;
                    }
                    else if (elapsed == (overlayDuration - 14) / 2 + 1) {
                        shake = -1;
                    }
                    else if (elapsed == (overlayDuration - 14) / 2 + 2) {
                        shake = 1;
                    }
                    readyX = (screenWidth - readyImageWidth) / 2 + shake;
                }
                g2 = g;
                Gfx.fillRect(g2, 0, (screenHeight - readyImageHeight) / 2, (elapsed * screenWidth << 1) / overlayDuration, readyImageHeight, 0xe37676);
                Gfx.drawImage(g2, readyImage, readyX, (screenHeight - readyImageHeight) / 2);
            }
            // Drawn beside the timer bar at its current fill level. With a duration of 28 it stays
            // steady while the timer is above 7 + 14 = 21, then shows only on half of the clock
            // ticks.
            if (indicatorKind != -1) {
                if (overlayTimer > overlayDuration / 4 + overlayDuration / 2 || (Clock.ticks & 7) > 3) {
                    g2 = g;
                    indicatorSprite.draw(g2, 0, indicatorX, indicatorY);
                    indicatorSprite.draw(g2, 1, indicatorX + 2 * indicatorWidth, indicatorY);
                    if (indicatorKind == 2) {
                        indicatorSprite.draw(g2, 2, indicatorX + indicatorWidth, indicatorY);
                    }
                    else if (indicatorKind == 3) {
                        indicatorSprite.draw(g2, 3, indicatorX + indicatorWidth, indicatorY);
                    }
                    else if (indicatorKind == 4) {
                        indicatorSprite.draw(g2, 4, indicatorX + indicatorWidth, indicatorY);
                    }
                    else if (indicatorKind == 5) {
                        indicatorSprite.draw(g2, 5, indicatorX + indicatorWidth, indicatorY);
                    }
                    else if (indicatorKind == 6) {
                        indicatorSprite.draw(g2, 6, indicatorX + indicatorWidth, indicatorY);
                    }
                    else if (indicatorKind == 7) {
                        indicatorSprite.draw(g2, 7, indicatorX + indicatorWidth, indicatorY);
                    }
                }

            }
        }
        else {
            // Once the countdown ends, all overlay kinds are reset.
            overlayTimer = -1;
            indicatorKind = -1;
            overlayKind = -1;
        }
    }

    /**
     * Moves the cursor to a cell, or hides it with -1; other values and calls made while a flip is
     * past its first frame are ignored.
     */
    public static void selectCell(int i) {
        if (-1 <= i && i < cellCount) {
            if (flipTimer > 0) {
                return;
            }
            cursorIndex = i;
            moveStep = -1;
        }
    }

    /**
     * Starts turning a face-down or face-up card and returns true. It returns false if there is no
     * board, the index is out of range, the card is in any other state, or a flip is past its
     * first frame. Because a flip at timer 0 is still accepted, two cards flipped before the next
     * draw turn together.
     */
    public static boolean flipCard(int i) {
        if (flipTimer > 0) {
            return false;
        }
        if (columns == 0) {
            return false;
        }
        if (i < 0 || i >= cellCount) {
            return false;
        }
        if (cardStates[i] == -1) {
            cardStates[i] = 3;
        }
        else if (cardStates[i] == 1) {
            cardStates[i] = 2;
        }
        else {
            return false;
        }
        flipTimer = 0;
        return true;
    }

    /**
     * Starts the 10-frame reveal (state 4, then removed) or hide (state 5, then face down) of one
     * card. Calls made before the next draw add more cards to the same timer; later ones are
     * ignored until it ends.
     */
    public static void markMismatch(int i) {
        if (mismatchTimer > 0) {
            return;
        }
        if (i < 0 || i >= cellCount) {
            return;
        }
        if (columns == 0) {
            return;
        }
        if (cardStates[i] == 0) {
            cardStates[i] = 5;
        }
        else {
            cardStates[i] = 4;
        }
        mismatchTimer = 0;
    }

    /**
     * True while any frame-counted animation is still running.
     */
    public static boolean isBusy() {
        if (flipTimer >= 0 || mismatchTimer >= 0 || pulseTimer >= 0 || matchTimer >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows the back image of face index for 20 frames in the given mode; this is ignored on
     * picture boards and while a pulse is past its first frame. Only back images for faces on the
     * board are loaded.
     */
    public static void startPulse(int index, byte mode) {
        if (pulseTimer > 0) {
            return;
        }
        if (pictureMode) {
            return;
        }
        pulseTimer = 0;
        pulseIndex = index;
        pulseMode = mode;
    }

    /**
     * Every face-up card with the given face blinks for 20 frames and is then face up again.
     */
    public static void markMatchingFace(int face) {
        for (int j = 0; j < cellCount; j++) {
            if (cardStates[j] == 1 && cardFaces[j] == face) {
                cardStates[j] = 6;
            }
        }
        matchTimer = 0;
    }

    /**
     * Installs an image drawn centred on each listed cell; the array is read on every draw, so
     * changes made to it later show up.
     */
    public static void setHighlightImage(Image image, int[] indices) {
        highlightImage = image;
        highlightIndices = indices;
    }

    /**
     * The colour is used only while no highlight image is set.
     */
    public static void setHighlightColor(int color, int[] indices) {
        highlightColor = color;
        highlightIndices = indices;
    }

    /**
     * Kinds 0, 1 and 8 start a full-screen overlay; any other kind starts the indicator beside the
     * timer bar at the current fill level. Both share one countdown, so a new call restarts it.
     */
    public static void showOverlay(int kind) {
        if (kind != 0 && kind != 1 && kind != 8) {
            // The indicator is placed at the top of the filled part of the bar. For a 76-pixel
            // range at 50% that is 38 pixels below the top of the range.
            int filled = timeLeftPercent * timerBarRange / 100;
            int empty = timerBarRange - filled;
            indicatorKind = kind;
            indicatorX = timerBarX - 3 * indicatorWidth;
            indicatorY = timerBarY + empty;
            overlayDuration = 28;
        }
        else {
            overlayKind = kind;
            if (kind == 0) {
                overlayDuration = 31;
            }
            if (kind == 1) {
                overlayDuration = 31;
            }
            if (kind == 8) {
                overlayDuration = 28;
            }
        }
        overlayTimer = overlayDuration;
    }

    /**
     * Draws the timer bar: filled pieces from the fill top downwards, empty pieces from the fill
     * top upwards, both clipped to the range, then the two caps. Below 20% it switches sprites on
     * every call to blink.
     */
    public static void drawTimerBar(Graphics g) {
        int filled = timeLeftPercent * timerBarRange / 100;
        int empty = timerBarRange - filled;
        if (timeLeftPercent < 20) {
            blinkState = !blinkState;
        }
        else {
            blinkState = false;
        }
        Sprite sprite = timerBarSprite;
        if (blinkState) {
            sprite = timerBarBlinkSprite;
        }
        Gfx.saveClip(g);
        Gfx.clip(g, timerBarX, timerBarY + timerBarTop, timerBarWidth, timerBarRange);
        // One piece more than the fill needs, so a partly covered last piece is still drawn; the
        // clip cuts off any excess.
        int fillCount = filled / timerBarTick + 1;
        for (int k = 0; k < fillCount; k++) {
            sprite.draw(g, 3, timerBarX, timerBarY + empty + timerBarTop + timerBarTick * k);
        }

        int emptyCount = empty / timerBarStep + 2;
        for (int k = 1; k < emptyCount; k++) {
            sprite.draw(g, 1, timerBarX, (timerBarY + empty + timerBarTop) - timerBarStep * k);
        }

        // The top of the fill uses the edge frame 2, except when the bar is full or the timer is
        // off.
        if (startSeconds == 9999 || timeLeftPercent > 99) {
            sprite.draw(g, 3, timerBarX, timerBarY + empty + timerBarTop);
        }
        else {
            sprite.draw(g, 2, timerBarX, timerBarY + empty + timerBarTop);
        }
        Gfx.restoreClip(g);
        sprite.draw(g, 0, timerBarX, timerBarY);
        sprite.draw(g, 4, timerBarX, (timerBarY + 88) - timerBarBottom);
    }

    /**
     * Seconds left in the round, with pauses excluded; the result is not clamped and goes negative
     * once time is up.
     */
    public static int remainingTime() {
        int timePassedSeconds = (int) (System.currentTimeMillis() / 1000) - startSeconds;
        int realPassed = timePassedSeconds - pausedSeconds;
        return totalSeconds - realPassed;
    }

    public static void setTotalTime(int seconds) {
        totalSeconds = seconds;
    }

    /**
     * Moving the start time later adds to the time left: 30 seconds remaining become 40 after
     * addTime(10).
     */
    public static void addTime(int seconds) {
        startSeconds += seconds;
    }

    /**
     * Checks memory on the first call and then on every 15th call, and calls System.gc() only when
     * free memory is at most half of the total.
     */
    private static void collectGarbage(int i) {
        if (gcCountdown > 0) {
            gcCountdown--;
            return;
        }
        gcCountdown = 14;
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        if (freeMemory > totalMemory * 50L / 100L) {
            return;
        }
        System.gc();
    }
}
