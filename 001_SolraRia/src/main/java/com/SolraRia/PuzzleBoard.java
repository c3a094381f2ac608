/*
 * Lays out and draws a memory-style grid of face-down and face-up cells inside a framed panel,
 * along with a scrolling background, a top HUD strip, a vertical timer bar and short per-frame
 * animations. init() runs once to load shared images and compute a board-less layout.
 * startTileBoard or startImageBoard then goes through setupBoard to load level assets, sizes the
 * cells and calls layout(true). drawBoard is meant to run once per frame and is the only place the
 * flip, flash, glide, pop, blink and banner counters advance, so game logic only starts them,
 * through flipCard, markTile, selectCell, startPop, markTilesOfType and showPopup. All state is
 * static: tileTypes and tileStates hold one entry per cell, and most timers rest at -1 when idle.
 * disposeImages and reloadBoard drop and rebuild the assets while keeping cell state and clock.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleBoard {
    /**
     * Each row starts with a square grid size of 4, 6 or 8, given as its column and row counts,
     * followed by further numbers for that size.
     */
    public static final int[][] boardSizes = new int[][] {
        { 4, 4, 150, 15, 50, 100, 300, 200 },
        { 6, 6, 240, 30, 100, 100, 350, 250 },
        { 8, 8, 600, 75, 250, 100, 400, 300 }
    };
    public static final int[][] tileLayouts = new int[][] {
        { 4, 4, 150, 15, 30, 100, 200, 0, 1 },
        { 6, 6, 210, 15, 80, 100, 200, 0, 2 },
        { 8, 8, 300, 15, 130, 100, 200, 0, 3 }
    };
    public static final int[][] presetLayouts = new int[][] {
        { 4, 4, 180, 15, 40, 100, 150, 250 },
        { 6, 6, 300, 15, 110, 100, 250, 500 }
    };
    /**
     * Set at the end of init() so later init() calls return at once.
     */
    public static boolean initialized = false;
    public static int screenWidth;
    public static int screenHeight;
    public static BitmapFont textRenderer;
    // the board reaches into the bottom-left softkey area
    public static boolean softkeyOverlap;
    // the overlap also covers the second column and row
    public static boolean softkeyOverlapWide;
    /**
     * Height kept free at the top of the screen for the HUD and title, written by both branches of
     * layout(); it is 0 when noRoom is set.
     */
    public static int topBarHeight;
    /**
     * Space layout(false) keeps below the top bar; topBarHeight is capped at screenHeight minus
     * this value.
     */
    public static int margin;
    /**
     * Horizontal offset of the background tiles, always in 0..bgTileWidth-1 because drawBackground
     * wraps it with a modulo.
     */
    private static int bgScrollX;
    private static boolean scrolling;
    private static Image bgTileImage;
    private static int bgTileWidth;
    private static int bgTileHeight;
    /**
     * Set by layout() when not even the HUD strip fits; drawHud then draws nothing.
     */
    private static boolean noRoom = false;
    private static Image hudEndImage;
    private static Image hudTileImage;
    private static Image hudFillImage;
    /**
     * Width of one HUD tile, used as the stride when tiling outward from the two inner HUD edges.
     */
    private static int hudStep;
    private static int hudFillWidth;
    private static int hudEndWidth;
    private static int hudHeight;
    /**
     * -1 means no room for the title image, and drawHud skips it; titleBarY uses -1 the same way
     * for drawTitle.
     */
    private static int titleY;
    private static int titleBarY;
    /**
     * Last label index drawTitle showed; a different index restarts the 8-frame blink.
     */
    private static int lastTitleIndex;
    private static int titleBlinkTimer;
    public static Image titleImage;
    private static Image titleBarImage;
    private static int titleBarWidth;
    private static int titleBarHeight;
    /**
     * Panel holding the grid; its insets come from the board skin sprite and feed the panel size
     * math in layout().
     */
    private static Pane boardFrame;
    private static Image frameImage;
    public static Sprite boardSprite;
    /**
     * Progress of the selector glide: -1 when idle, otherwise 1..3 while drawBoard moves it, and
     * reset to -1 on reaching 3.
     */
    public static int moveStep;
    private static Image selectorImage;
    private static int selectorHeight;
    private static int selectorWidth;
    private static Sprite moveSprite;
    private static Sprite swapSprite;
    private static Sprite flashSprite;
    private static Sprite decorSprite;
    private static Sprite coverSprite;
    /**
     * Side length, in cells, of the cover sprite sheet drawn over face-down cells in tile mode;
     * set to 6 only when the smaller grid dimension is even.
     */
    private static int coverSize;
    private static Image tileBackImage;
    private static Image tileBgImage;
    private static int tileBgHeight;
    private static int tileBgWidth;
    public static Image posterImage;
    public static Sprite posterSprite;
    private static int posterWidth;
    private static int posterHeight;
    /**
     * Size of one poster piece, taken from the poster sprite split into columns by rows; revealed
     * cells draw their piece at cellOrigin plus column and row times this size.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * One-based level number, kept so reloadBoard can reload the same poster.
     */
    private static int levelIndex;
    private static Sprite barFillSprite;
    private static Sprite barFillAltSprite;
    /**
     * Flip length in frames for image mode; tile mode derives it from the flip sprite instead.
     */
    private static int defaultAnimFrames = 5;
    /**
     * Flip length in frames; the flip overlay shows only strictly between frame 1 and
     * animFrames-1, and animEnd is where swapAnim stops.
     */
    private static int animFrames;
    private static int animEnd;
    private static Sprite slideSpriteB;
    /**
     * Flip frame counter: -1 when idle, set to 0 by flipCard, raised once per drawBoard and reset
     * at animEnd, when the turning cells settle.
     */
    private static int swapAnim;
    /**
     * Reveal flash frame counter: -1 when idle, 0..9 while running; reaching 10 settles states 4
     * and 5.
     */
    private static int flashTimer;
    /**
     * Number of tile shadow copies the pop draws: 1 centred, 2 side by side, any other value four
     * in a 2x2 grid.
     */
    private static byte popCopies;
    /**
     * Pop frame counter: -1 when idle, counts up to 20 in drawBoard and then returns to -1.
     */
    private static int popAnim;
    /**
     * Counts frames of the match blink once markTilesOfType sets it to 0; at 20 the blinking cells
     * return to state 1 and it goes back to -1.
     */
    private static int matchBlinkTimer;
    private static int popType;
    private static int tileShadowWidth;
    private static int tileShadowHeight;
    private static int highlightColor;
    /**
     * When null, highlighted cells are outlined with highlightColor; otherwise this image is
     * centred on each highlighted cell.
     */
    private static Image highlightImage;
    private static int[] highlightCells;
    private static Image iconImage;
    private static int iconHeight;
    private static int iconWidth;
    private static int slideWidth;
    private static int slideHeight;
    private static int slideOverlap;
    private static int markerWidth;
    private static Sprite markerSprite;
    private static Sprite slideSpriteA;
    /**
     * Banner or marker countdown: starts at effectDuration, drops by one per drawBoard, and idle
     * at -1.
     */
    public static int effectTimer;
    /**
     * Marker kind 2..7 rising from the timer bar, or -1 for none.
     */
    private static int effectType;
    /**
     * Banner kind 0, 1 or 8, or -1 for none; kinds 0 and 1 show two slides, kind 8 one icon.
     */
    private static int effectKind;
    private static int effectX;
    private static int effectY;
    public static int effectDuration;
    private static int columns;
    private static int rows;
    private static int cellCount;
    /**
     * Horizontal gap between cells; the cell pitch is gapX plus tileWidth, and both are 0 in image
     * mode.
     */
    public static int gapX;
    public static int gapY;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Screen position of the top-left corner of cell 0; every cell is drawn at boardX plus column
     * times pitch.
     */
    public static int boardX;
    public static int boardY;
    /**
     * Top-left corner of the poster centred in the panel in tile mode, where revealed cells draw
     * their poster piece; equals boardX and boardY in image mode.
     */
    public static int cellOriginX;
    public static int cellOriginY;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Inner area of the panel (panel bounds minus frame insets), used to clip the decoration
     * layer.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Inset applied on every side of a decoration tile before testing it against revealed cells,
     * so tiles may slightly overlap a revealed cell's edge.
     */
    private static int decorInset;
    /**
     * Top-left corner of the timer bar, whose full height including caps is 248 pixels.
     */
    public static int barX;
    public static int barY;
    /**
     * Remaining time as 0..100, written by updateTimer and read by the bar and marker code.
     */
    private static int timerPercent;
    /**
     * Inner fill height of the timer bar: 248 minus the top and bottom cap heights.
     */
    private static int barHeight;
    private static int barTopInset;
    private static int barBottomInset;
    private static int segmentHeight;
    private static int tickStep;
    private static int barWidth;
    private static boolean blinkOn;
    /**
     * Time the level clock started, in whole seconds; the value 9999 marks an untimed level,
     * showing a full bar and skipping pause accounting.
     */
    public static int startTime;
    private static int timeLimit;
    /**
     * Second at which the board was paused; reloadBoard adds the time since then to pausedTotal.
     */
    private static int pauseStart;
    private static int pausedTotal;
    /**
     * Calls left before collectGarbage checks memory again.
     */
    private static int gcCountdown = 0;
    /**
     * Bresenham error term for the selector glide, started at half the major-axis distance by
     * selectCell.
     */
    private static int moveError;
    private static int moveX;
    private static int moveY;
    private static int moveDx;
    private static int moveDy;
    private static int moveStepX;
    private static int moveStepY;
    private static int moveLength;
    private static int moveTarget;
    /**
     * Cell under the selector, or -1 when no selector is shown.
     */
    private static int cursorIndex;
    /**
     * Per-cell type: the index into tileImages in tile mode, or the poster frame drawn in image
     * mode.
     */
    public static short[] tileTypes;
    /**
     * Per-cell state: -1 face down, 3 turning up to 1 face up, 2 turning down to -1, 4 flashing
     * into 0, 5 flashing from 0 back to -1, 6 blinking and returning to 1, 7 shown face up.
     */
    public static short[] tileStates;
    /**
     * One row of random offsets in 0..15, between 20 and 30 entries long, that jitter the
     * decoration tiles; kept until releaseBoard so the pattern stays the same between layouts.
     */
    private static byte[][] tileNoiseA;
    private static byte[][] tileNoiseB;
    /**
     * Column periods, each 2..5 and never equal, choosing which decoration tiles get transform 2
     * or 7.
     */
    private static byte noiseStepA;
    private static byte noiseStepB;
    /**
     * Tile face images indexed by type 0..15; only the types present on the board are loaded.
     */
    private static Image[] tileImages;
    private static Image[] tileShadowImages;
    /**
     * True for poster-piece boards started by startImageBoard, false for tile-image boards; it
     * switches sizing, drawing and effects throughout the class.
     */
    private static boolean imageMode;

    /**
     * Loads the images shared by every screen (background, HUD parts, selector, board skin, title
     * pieces), sets up the font, then computes a board-less layout; it must run before any drawing
     * or board start.
     */
    public static void init() {
        // Repeat calls return here, so images and layout are not rebuilt.
        if (initialized) {
            return;
        }
        bgScrollX = 0;
        bgTileWidth = Utils.getImageWidth(bgTileImage = Utils.createImage(52, 45));
        bgTileHeight = Utils.getImageHeight(bgTileImage);
        hudEndImage = Utils.createImage(53, 45);
        hudTileImage = Utils.createImage(54, 45);
        hudFillImage = Utils.createImage(55, 45);
        hudStep = Utils.getImageWidth(hudTileImage);
        hudFillWidth = Utils.getImageWidth(hudFillImage);
        hudEndWidth = Utils.getImageWidth(hudEndImage);
        hudHeight = Utils.getImageHeight(hudTileImage);
        selectorHeight = Utils.getImageHeight(selectorImage = Utils.createImage(49, 45));
        selectorWidth = Utils.getImageWidth(selectorImage);
        boardFrame = new Pane();
        boardSprite = new Sprite(51, 45, 8, 1);
        boardFrame.setSkin(boardSprite);
        titleImage = Utils.createImage(48, 45);
        titleBarWidth = Utils.getImageWidth(titleBarImage = Utils.createImage(50, 45));
        titleBarHeight = Utils.getImageHeight(titleBarImage);
        lastTitleIndex = -1;
        textRenderer = Utils.getFont();
        textRenderer.setBackgroundSpacing(8, Utils.createImage(17, 11));
        textRenderer.setSpacing(-2);
        // layout(false) needs the title, title bar and HUD heights loaded above, so it runs last.
        layout(false);
        initialized = true;
    }

    /**
     * Computes screen positions. With forBoard false it only sizes the top bar and title; with
     * true it also places the panel, the cells and the timer bar, and so needs setupBoard's bar
     * width and a start method's tile size first.
     */
    public static void layout(boolean forBoard) {
        screenWidth = Utils.getViewWidth();
        screenHeight = Utils.getViewHeight();
        // Flags and title positions are cleared on every call, so a smaller screen drops the title
        // and a larger one restores it.
        noRoom = false;
        softkeyOverlap = false;
        softkeyOverlapWide = false;
        titleBarY = -1;
        titleY = -1;
        if (forBoard) {
            int padH = Utils.getSoftKeyHeight();
            int padW = Utils.getSoftKeyWidth();
            // The top area first aims at a quarter of the screen height, for example 80 on a
            // 320-pixel screen.
            int topTarget = screenHeight * 25 / 100;
            // Provisional panel size needed by the grid, used only to decide how much top space
            // can be kept.
            if (imageMode) {
                panelWidth = tileWidth * columns + boardFrame.getLeftInset() + boardFrame.getRightInset();
                panelHeight = tileHeight * rows + boardFrame.getBottomInset() + boardFrame.getTopInset();
            } else {
                // The shift binds after the addition, so this is (tileWidth + 3) * 8 + 3, the
                // width of an 8-cell row with 3-pixel gaps; for tileWidth 20 that is 187 plus the
                // insets.
                panelWidth = (tileWidth + 3 << 3) + 3 + boardFrame.getLeftInset() + boardFrame.getRightInset();
                panelHeight = (tileHeight + 3 << 3) + 3 + boardFrame.getBottomInset() + boardFrame.getTopInset();
            }
            int hudH = Utils.getImageHeight(hudTileImage);
            // Three cases: full top area with a title bar if the panel still fits; the top area
            // shrunk to the HUD height if the panel fits only without it; otherwise noRoom with no
            // top area.
            if (padH + panelHeight + topTarget < screenHeight) {
                // The title bar sits at the bottom of the top area, and the title image is drawn
                // only if the space above the bar, minus the HUD, exceeds 80% of the title height.
                if ((titleBarY = topTarget - Utils.getImageHeight(titleBarImage)) - hudH > Utils.getImageHeight(titleImage) * 80 / 100) {
                    titleY = (topTarget - Utils.getImageHeight(titleImage)) / 2;
                }
            } else if (padH + panelHeight < screenHeight) {
                topTarget = hudH;
            } else {
                noRoom = true;
                topTarget = 0;
            }
            // The timer bar width serves as the side margin, which is why setupBoard must run
            // before layout(true).
            int sideMargin = barWidth;
            int freeH;
            // The softkey height is subtracted from the free height only when there is spare room
            // beyond the panel.
            if ((freeH = screenHeight - topTarget) > padH + panelHeight) {
                freeH -= padH;
            }
            // The horizontal span allowed for the panel is 85% of the screen plus room for two
            // bars.
            int panelSpan = screenWidth * 85 / 100 + (sideMargin << 1);
            int panelSize;
            // The panel takes 90% of the free height but never less than the grid itself needs.
            if ((panelSize = freeH * 90 / 100) < panelHeight) {
                panelSize = panelHeight;
            }
            int panelX0 = (screenWidth - panelSpan) / 2;
            int panelY0 = topTarget + (freeH - panelSize) / 2;
            // The panel is made square. If the height-based size is the smaller dimension it is
            // used; otherwise the span is used when narrower than the screen, and the vertical
            // position is recomputed from the final height.
            if (panelSize < panelSpan - sideMargin) {
                panelHeight = panelSize;
                panelWidth  = panelSize;
            } else {
                if (panelSpan < screenWidth) {
                    panelHeight = panelSpan;
                    panelWidth  = panelSpan;
                }
                panelSize = panelHeight;
                panelY0 = topTarget + (freeH - panelSize) / 2;
            }
            // When the span is wider than panel plus two margins, the pair of panel and bar is
            // re-centred on their real width.
            if (panelSpan > panelWidth + (sideMargin << 1)) {
                int fittedSpan = panelWidth + (sideMargin << 1);
                panelX0 = (screenWidth - fittedSpan) / 2;
            }
            panelX   = panelX0;
            panelY   = panelY0;
            topBarHeight = topTarget;
            boardFrame.setBounds(panelX, panelY, panelWidth, panelHeight);
            // Poster pieces have no gaps, so the board is the full poster centred in the panel.
            if (imageMode) {
                int boardWidth  = tileWidth * columns;
                int boardHeight = tileHeight * rows;
                boardX = panelX + (panelWidth  - boardWidth)  / 2;
                boardY = panelY + (panelHeight - boardHeight) / 2;
                cellOriginX = boardX;
                cellOriginY = boardY;
            } else {
                int contentW = panelWidth  - (boardFrame.getLeftInset() + boardFrame.getRightInset());
                int contentH = panelHeight - (boardFrame.getBottomInset() + boardFrame.getTopInset());
                // The poster is centred in the panel so revealed cells show their piece at its
                // place in the picture.
                cellOriginX = panelX + (panelWidth  - posterWidth)  / 2;
                cellOriginY = panelY + (panelHeight - posterHeight) / 2;
                // Leftover width is spread over columns + 1 gaps, counting both outer edges, with
                // a minimum of 3; for example, 200 inner pixels with four 40-pixel cells give (200
                // - 160) / 5 = 8.
                gapX = (contentW - tileWidth  * columns) / (columns + 1);
                if ((gapY = (contentH - tileHeight * rows) / (rows + 1)) < 3) {
                    gapY = 3;
                }
                if (gapX < 3) {
                    gapX = 3;
                }
                int pitchW = gapX + tileWidth;
                int pitchH = gapY + tileHeight;
                int boardW = pitchW * columns - gapX;
                int boardH = pitchH * rows - gapY;
                boardX = panelX + (panelWidth  - boardW) / 2;
                boardY = panelY + (panelHeight - boardH) / 2;
                // When the grid reaches into the bottom-left softkey area or is wider than the
                // screen, the gaps are redone as one uniform value fitting the screen minus both
                // softkey widths and 10 pixels.
                if ((boardX < padW && screenHeight - padH < boardY + boardH)
                                    || boardW > screenWidth) {
                    // Only columns - 1 inner gaps are counted here, since the outer edges get no
                    // gap in this fit.
                    int fitGapX = (screenWidth  - (padW << 1) - 10 - tileWidth  * columns) / (columns - 1);
                    int fitGapY = (screenHeight - padH        - 10 - tileHeight * rows) / (rows   - 1);
                    int uniformGap;
                    if ((uniformGap = Math.min(fitGapY, fitGapX)) < 3) {
                        uniformGap = 3;
                    }
                    gapX = uniformGap;
                    gapY = uniformGap;
                    pitchW = gapX + tileWidth;
                    pitchH = gapY + tileHeight;
                    boardW = pitchW * columns - gapX;
                    boardH = pitchH * rows - gapY;
                    boardX = panelX + (panelWidth  - boardW) / 2;
                    boardY = panelY + (panelHeight - boardH) / 2;
                }
                // Tested after any refit; startTileBoard uses these flags to pre-reveal the corner
                // cells the softkeys would cover.
                if (boardX < padW && screenHeight - padH < boardY + boardH) {
                    softkeyOverlap = true;
                }
                // The wide flag needs the grid one pitch further in on both axes to still reach
                // into the softkey area, meaning the second column and row are also covered.
                if (boardX + pitchW < padW && screenHeight - padH < boardY + boardH - pitchH) {
                    softkeyOverlapWide = true;
                }
                clipX      = panelX + boardFrame.getLeftInset();
                clipY      = panelY + boardFrame.getTopInset();
                clipWidth  = panelWidth  - boardFrame.getLeftInset() - boardFrame.getRightInset();
                clipHeight = panelHeight - boardFrame.getBottomInset() - boardFrame.getTopInset();
                // 45% of the first decoration frame width, so the collision box in drawBoard keeps
                // only the middle tenth of the tile.
                decorInset  = decorSprite.getFrameWidth(0) * 45 / 100;
                // The noise tables are made only once per board, because releaseBoard is what
                // nulls them; later layouts reuse them.
                if (tileNoiseA == null) {
                    int len = Utils.randomInt(20, 30);
                    tileNoiseA = new byte[1][len];
                    tileNoiseB = new byte[1][len];
                    noiseStepA = (byte) Utils.randomInt(2, 5);
                    // Equal periods would make transform 7 never appear, so a match is bumped by
                    // one, giving a range of 2..6.
                    if ((noiseStepB = (byte) Utils.randomInt(2, 5)) == noiseStepA) {
                        noiseStepB++;
                    }
                    for (int i = 0; i <= 0; i++) {
                        for (int j = 0; j < tileNoiseB[i].length; j++) {
                            tileNoiseB[i][j] = (byte) Utils.randomInt(0, 15);
                        }
                        for (int j = 0; j < tileNoiseA[i].length; j++) {
                            tileNoiseA[i][j] = (byte) Utils.randomInt(0, 15);
                        }
                    }
                }
            }
            // the timer bar sits right of the panel, or against the screen edge
            int barCenterX = panelX0 + panelWidth + (sideMargin << 1) < screenWidth ?
            panelX0 + panelWidth + sideMargin :
            screenWidth - sideMargin;

            // 248 is the bar's full height. If a bar centred on the panel would end inside the
            // bottom-right softkey area, it is pinned to end just above the softkey; otherwise it
            // is centred on the panel height.
            int barCenterY;
            if (panelY0 + (panelSize + 248) / 2 >= screenHeight - padH && barCenterX + sideMargin >= screenWidth - padW) {
                barCenterY = screenHeight - 248 - padH;
            }
            else {
                barCenterY = panelY0 + (panelSize - 248) / 2;
            }
            barX = barCenterX;
            barY = barCenterY;
        } else {
            // The board-less layout keeps a quarter of the screen for the top bar, reduced so at
            // least margin pixels remain below.
            topBarHeight = screenHeight * 25 / 100;
            if (topBarHeight > screenHeight - margin) {
                topBarHeight = screenHeight - margin;
            }
            int hudH = Utils.getImageHeight(hudTileImage);
            int titleH = Utils.getImageHeight(titleImage);
            // The bar gets the title bar and title if the HUD, 80% of the title and the title bar
            // fit; the title bar alone if only the HUD and bar fit; the HUD height if only the HUD
            // fits; otherwise nothing and noRoom.
            if (topBarHeight > hudH + titleH * 80 / 100 + titleBarHeight) {
                titleBarY = topBarHeight - titleBarHeight;
                titleY = (topBarHeight - Utils.getImageHeight(titleImage)) / 2;
            } else if (topBarHeight > hudH + titleBarHeight) {
                titleBarY = topBarHeight - titleBarHeight;
            } else if (topBarHeight > hudH) {
                topBarHeight = hudH;
            } else {
                noRoom = true;
                topBarHeight = 0;
            }
        }
    }

    /**
     * Tiles the background over the screen, shifting it one pixel per call while scrolling is on
     * and snapping back to 0 when it is off.
     */
    public static void drawBackground(Graphics g) {
        if (scrolling) {
            // The modulo keeps the offset below one tile width, so the pattern loops without a
            // jump.
            bgScrollX = (bgScrollX + 1) % bgTileWidth;
        } else {
            bgScrollX = 0;
        }
        // One extra row and column cover the remainder when the screen size is not a multiple of
        // the tile size.
        int cols = screenWidth / bgTileWidth + 1;
        int rows = screenHeight / bgTileHeight + 1;
        for (int r = 0; r < rows; r++) {
            // Starting at column -1 fills the strip the offset exposes on the left; with tile
            // width 30 and offset 29 that tile lands at x = -1.
            for (int c = -1; c < cols; c++) {
                Utils.drawImage(g, bgTileImage, c * bgTileWidth + bgScrollX, r * bgTileHeight);
            }
        }
    }

    public static void setScrolling(boolean state) {
        scrolling = state;
    }

    /**
     * Draws the top HUD strip: a background fill, HUD tiles leading outward from 100 pixels in on
     * each side, end caps, then slot name and count text and the title image when there is room.
     */
    public static void drawHud(Graphics g, boolean dimmed) {
        if (noRoom) {
            return;
        }
        // One more fill tile than fits, plus the tile at index -1, so the strip always covers the
        // full width.
        int fillTiles = screenWidth / hudFillWidth + 1;
        for (int i = -1; i < fillTiles; i++) {
            Utils.drawImage(g, hudFillImage, i * hudFillWidth, 0);
        }
        // Enough HUD tiles to cover the 100-pixel stretch on each side; the left loop walks left
        // from x = 100 and the right loop walks right from screenWidth - 100.
        int stepsLeft = 100 / hudStep + 1;
        for (int i = 1; i < stepsLeft + 1; i++) {
            Utils.drawImage(g, hudTileImage, 100 - i * hudStep, 0);
        }
        for (int i = 0; i < stepsLeft; i++) {
            Utils.drawImage(g, hudTileImage, screenWidth - 100 + i * hudStep, 0);
        }
        Utils.drawImage(g, hudEndImage, screenWidth - 100 - hudEndWidth, 0);
        // The left cap is drawn through the flipped-image call at the inner edge x = 100, matching
        // the right cap at the other inner edge; anchor 20 is Graphics TOP|LEFT.
        Utils.drawImageFlipped(g, hudEndImage, 100, 0, 20, 2);
        // Text appears only when a save slot is current: its name on the left and its count out of
        // 25 aligned on the right.
        if (GameData.currentSlot != -1) {
            textRenderer.drawChars(g, textRenderer.encode(GameData.slotNames[GameData.currentSlot]), 2, 0, screenWidth, hudHeight, 8, false);
            textRenderer.drawChars(g, textRenderer.encode(GameData.slotCounts[GameData.currentSlot] + "/25"), 0, 0, screenWidth - 2, hudHeight, 10, false);
        }
        // titleY stays -1 when layout found no room for the title image.
        if (titleY != -1) {
            Utils.drawImageHCentered(g, titleImage, titleY);
        }
    }

    /**
     * Tiles the title bar across the screen and draws label idx in it, blinking for a few frames
     * whenever the label changes; idx -1 draws the bar alone.
     */
    public static void drawTitle(Graphics g, int idx) {
        if (titleBarY == -1) {
            return;
        }
        int tiles = screenWidth / titleBarWidth + 1;
        for (int i = 0; i < tiles; i++) {
            Utils.drawImage(g, titleBarImage, i * titleBarWidth, titleBarY);
        }
        if (idx != -1) {
            // A new index restarts an 8-frame blink.
            if (idx != lastTitleIndex) {
                lastTitleIndex = idx;
                titleBlinkTimer = 8;
            }
            int y = topBarHeight - titleBarHeight;
            // Text is drawn only on even timer values: it shows at 8, 6, 4 and 2 and stays once
            // the timer rests at 0.
            if ((titleBlinkTimer & 1) == 0) {
                textRenderer.drawStringAt(g, idx, 0, y, screenWidth, titleBarHeight, 12, false);
            }
            if (titleBlinkTimer > 0) {
                titleBlinkTimer--;
            }
        }
    }

    /**
     * Clears any content the panel held before handing it out, so callers start from an empty
     * frame.
     */
    public static Pane getBoardFrame() {
        boardFrame.setContent(null);
        return boardFrame;
    }

    /**
     * Loads the poster for one-based level idx, mapping levels 1..25 to resource numbers 23..47;
     * for example, level 3 gives newIdx 2 and resource 25.
     */
    public static void loadPoster(int idx) {
        posterImage = null;
        int newIdx = idx - 1;
        int res = -1;
        switch (newIdx) {
        case 0:
            res = 23;
            break;
        case 1:
            res = 24;
            break;
        case 2:
            res = 25;
            break;
        case 3:
            res = 26;
            break;
        case 4:
            res = 27;
            break;
        case 5:
            res = 28;
            break;
        case 6:
            res = 29;
            break;
        case 7:
            res = 30;
            break;
        case 8:
            res = 31;
            break;
        case 9:
            res = 32;
            break;
        case 10:
            res = 33;
            break;
        case 11:
            res = 34;
            break;
        case 12:
            res = 35;
            break;
        case 13:
            res = 36;
            break;
        case 14:
            res = 37;
            break;
        case 15:
            res = 38;
            break;
        case 16:
            res = 39;
            break;
        case 17:
            res = 40;
            break;
        case 18:
            res = 41;
            break;
        case 19:
            res = 42;
            break;
        case 20:
            res = 43;
            break;
        case 21:
            res = 44;
            break;
        case 22:
            res = 45;
            break;
        case 23:
            res = 46;
            break;
        case 24:
            res = 47;
            break;
        default:
            break;
        }
        // The second argument grows with the level as 20 + newIdx; a memory check follows because
        // posters are large.
        posterImage = Utils.createImage(res, 20 + newIdx);
        collectGarbage(50);
    }

    /**
     * Shared setup for both board kinds: loads the poster and its pieces, the timer bar, glide,
     * banner and marker sprites, resets every animation counter, and marks every cell face down. A
     * start method must then set tile sizes before calling layout(true).
     */
    private static void setupBoard(int columnCount, int rowCount, short[] tiles, int idx) {
        softkeyOverlap = false;
        // The index is stored one-based because loadPoster subtracts one.
        levelIndex = idx + 1;
        loadPoster(levelIndex);
        posterWidth = Utils.getImageWidth(posterImage);
        posterHeight = Utils.getImageHeight(posterImage);
        posterSprite = new Sprite(posterImage, columnCount, rowCount);
        cellWidth = posterSprite.cellWidth;
        cellHeight = posterSprite.cellHeight;
        // Timer bar frames: 0 is the top cap, 1 the tick tiled over the empty part, 2 the edge at
        // the fill line, 3 the fill segment, and 4 the bottom cap.
        barFillSprite = new Sprite(59, 73, 46);
        barFillAltSprite = new Sprite(59, 74, 46);
        tickStep = barFillSprite.getFrameHeight(1);
        barWidth = barFillSprite.getFrameWidth(1);
        segmentHeight = barFillSprite.getFrameHeight(3);
        barTopInset = barFillSprite.getFrameHeight(0);
        barBottomInset = barFillSprite.getFrameHeight(4);
        // 248 is the bar's full height, so the fill area is what the caps leave.
        barHeight = 248 - barTopInset - barBottomInset;
        moveSprite = new Sprite(57, 70, 46);
        // The selector starts hidden and not gliding.
        moveStep = -1;
        cursorIndex = -1;
        slideSpriteB = new Sprite(61, 46, 3, 1);
        slideSpriteA = new Sprite(60, 46, 1, 2);
        markerSprite = new Sprite(63, 46, 1, 8);
        iconWidth = Utils.getImageWidth(iconImage = Utils.createImage(64, 46));
        iconHeight = Utils.getImageHeight(iconImage);
        slideWidth = slideSpriteA.getFrameWidth(0) + slideSpriteB.getFrameWidth(0);
        slideHeight = slideSpriteA.getFrameHeight(0);
        slideOverlap = slideSpriteB.getFrameWidth(0);
        markerWidth = markerSprite.getFrameWidth(0);
        effectTimer = -1;
        effectType = -1;
        effectKind = -1;
        flashTimer = -1;
        flashSprite = new Sprite(58, 72, 46);
        columns = columnCount;
        rows = rowCount;
        cellCount = columns * rows;
        tileTypes = tiles;
        swapAnim = -1;
        // Every cell starts at -1, face down.
        tileStates = new short[cellCount];
        for (int i = 0; i < cellCount; i++) {
            tileStates[i] = -1;
        }
        // Provisional panel size is the poster plus the skin edge frames; layout(true) replaces
        // it.
        panelWidth = posterWidth + boardSprite.getFrameWidth(7) + boardSprite.getFrameWidth(6);
        panelHeight = posterHeight + boardSprite.getFrameHeight(4) + boardSprite.getFrameHeight(5);
        popAnim = -1;
        pausedTotal = 0;
        frameImage = Utils.createImage(76, 46);
        boardFrame.setBackground(frameImage, true);
    }

    /**
     * Starts a board of tile images: runs the shared setup, loads each used tile face and its
     * shadow, sizes cells from cell 0's image, lays out, pre-reveals corner pairs hidden by the
     * softkeys, then starts the clock.
     */
    public static void startTileBoard(int columnCount, int rowCount, short[] tiles, int idx) {
        setupBoard(columnCount, rowCount, tiles, idx);
        imageMode = false;
        tileImages = new Image[16];
        tileShadowImages = new Image[16];
        collectGarbage(50);
        // Each type's images load once, the first time a cell of that type is seen; types outside
        // 0..15 load nothing.
        for (int i = 0; i < cellCount; i++) {
            if (tileImages[tileTypes[i]] == null || tileShadowImages[tileTypes[i]] == null) {
                switch (tileTypes[i]) {
                case 0:
                    tileImages[tileTypes[i]] = Utils.createImage(77, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(93, 48);
                    break;
                case 1:
                    tileImages[tileTypes[i]] = Utils.createImage(78, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(94, 48);
                    break;
                case 2:
                    tileImages[tileTypes[i]] = Utils.createImage(79, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(95, 48);
                    break;
                case 3:
                    tileImages[tileTypes[i]] = Utils.createImage(80, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(96, 48);
                    break;
                case 4:
                    tileImages[tileTypes[i]] = Utils.createImage(81, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(97, 48);
                    break;
                case 5:
                    tileImages[tileTypes[i]] = Utils.createImage(82, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(98, 48);
                    break;
                case 6:
                    tileImages[tileTypes[i]] = Utils.createImage(83, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(99, 48);
                    break;
                case 7:
                    tileImages[tileTypes[i]] = Utils.createImage(84, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(100, 48);
                    break;
                case 8:
                    tileImages[tileTypes[i]] = Utils.createImage(85, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(101, 48);
                    break;
                case 9:
                    tileImages[tileTypes[i]] = Utils.createImage(86, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(102, 48);
                    break;
                case 10:
                    tileImages[tileTypes[i]] = Utils.createImage(87, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(103, 48);
                    break;
                case 11:
                    tileImages[tileTypes[i]] = Utils.createImage(88, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(104, 48);
                    break;
                case 12:
                    tileImages[tileTypes[i]] = Utils.createImage(89, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(105, 48);
                    break;
                case 13:
                    tileImages[tileTypes[i]] = Utils.createImage(90, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(106, 48);
                    break;
                case 14:
                    tileImages[tileTypes[i]] = Utils.createImage(91, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(107, 48);
                    break;
                case 15:
                    tileImages[tileTypes[i]] = Utils.createImage(92, 47);
                    tileShadowImages[tileTypes[i]] = Utils.createImage(108, 48);
                    break;
                default:
                    break;
                }
            }
        }
        // The 6x6 cover sheet is loaded only when the smaller grid dimension is even, so drawBoard
        // can centre it on the grid.
        int minDim = (columnCount > rowCount) ? rowCount : columnCount;
        if (minDim % 2 == 0) {
            coverSize = 6;
            coverSprite = new Sprite(67, 46, coverSize, coverSize);
        }
        tileBackImage = Utils.createImage(68, 46);
        swapSprite = new Sprite(56, 71, 46);
        // One flip step per entry in the flip sprite's frame sequence, plus two frames where the
        // plain back or face is shown.
        animFrames = swapSprite.byteCount + 2;
        animEnd = animFrames;
        decorSprite = new Sprite(75, 46, 3, 1);
        // Cell size comes from cell 0's image and is used for every cell, so all tile images are
        // laid out at that size.
        tileWidth = Utils.getImageWidth(tileImages[tileTypes[0]]);
        tileHeight = Utils.getImageHeight(tileImages[tileTypes[0]]);
        tileShadowWidth = Utils.getImageWidth(tileShadowImages[tileTypes[0]]);
        tileShadowHeight = Utils.getImageHeight(tileShadowImages[tileTypes[0]]);
        // Needs tileWidth and tileHeight set above, and produces the softkey flags read below.
        layout(true);
        // pair up the cells hidden under the softkey and reveal them
        if (softkeyOverlap) {
            int found;
            short tmp;
            // If the bottom-right and bottom-left cells differ, the first cell holding the
            // bottom-right type is swapped with the bottom-left cell; swaps keep the count of each
            // type on the board.
            if (tileTypes[columns * rows - 1] != tileTypes[columns * (rows - 1)]) {
                for (found = 0; tileTypes[found] != tileTypes[columns * rows - 1]; found++) {
                }
                tmp = tileTypes[found];
                tileTypes[found] = tileTypes[columns * (rows - 1)];
                tileTypes[columns * (rows - 1)] = tmp;
            }
            // markTile refuses only while flashTimer > 0, so every call made before the next
            // drawBoard joins the same flash.
            markTile(columns * rows - 1);
            markTile(columns * (rows - 1));
            // With the wide overlap, the second cells of the last row and the first two cells of
            // the next-to-last row are paired the same way.
            if (softkeyOverlapWide) {
                if (tileTypes[columns * rows - 2] != tileTypes[columns * (rows - 1) + 1]) {
                    for (found = 0; tileTypes[found] != tileTypes[columns * rows - 2]; found++) {
                    }
                    tmp = tileTypes[found];
                    tileTypes[found] = tileTypes[columns * (rows - 1) + 1];
                    tileTypes[columns * (rows - 1) + 1] = tmp;
                }
                markTile(columns * rows - 2);
                markTile(columns * (rows - 1) + 1);
                if (tileTypes[columns * (rows - 1) - 1] != tileTypes[columns * (rows - 2)]) {
                    for (found = 0; tileTypes[found] != tileTypes[columns * (rows - 1) - 1]; found++) {
                    }
                    tmp = tileTypes[found];
                    tileTypes[found] = tileTypes[columns * (rows - 2)];
                    tileTypes[columns * (rows - 2)] = tmp;
                }
                markTile(columns * (rows - 1) - 1);
                markTile(columns * (rows - 2));
                if (tileTypes[columns * (rows - 1) - 2] != tileTypes[columns * (rows - 2) + 1]) {
                    for (found = 0; tileTypes[found] != tileTypes[columns * (rows - 1) - 2]; found++) {
                    }
                    tmp = tileTypes[found];
                    tileTypes[found] = tileTypes[columns * (rows - 2) + 1];
                    tileTypes[columns * (rows - 2) + 1] = tmp;
                }
                markTile(columns * (rows - 1) - 2);
                markTile(columns * (rows - 2) + 1);
            }
        }
        // The clock starts only after loading and layout, so load time does not count against the
        // limit.
        startTime = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Starts a board of poster pieces: runs the shared setup, uses the poster frames as cell faces
     * with no gaps and a fixed flip length, then lays out; it does not start the clock.
     */
    public static void startImageBoard(int columnCount, int rowCount, short[] tiles, int idx) {
        setupBoard(columnCount, rowCount, tiles, idx);
        imageMode = true;
        tileBackImage = Utils.createImage(69, 46);
        tileBgHeight = Utils.getImageHeight(tileBgImage = Utils.createImage(18, 11));
        tileBgWidth = Utils.getImageWidth(tileBgImage);
        animFrames = defaultAnimFrames;
        animEnd = animFrames;
        // Cell size equals one poster piece.
        tileWidth = posterSprite.getFrameWidth(0);
        tileHeight = posterSprite.getFrameHeight(0);
        // Pieces touch each other so the solved board shows the whole poster.
        gapX = 0;
        gapY = 0;
        layout(true);
    }

    /**
     * Ends a board: drops every asset, the noise tables and the cell arrays, and stops effects.
     */
    public static void releaseBoard() {
        disposeImages();
        tileNoiseA = null;
        tileNoiseB = null;
        highlightImage = null;
        tileTypes = null;
        tileStates = null;
        highlightCells = null;
        // Zero columns make flipCard and markTile return at once after release.
        columns = 0;
        rows = 0;
        EffectManager.stop();
    }

    /**
     * Rebuilds the assets dropped by disposeImages for the same level and mode, keeping cell
     * types, states and the clock. The time since markPauseStart is folded into pausedTotal, so
     * markPauseStart must run before this.
     */
    public static void reloadBoard() {
        loadPoster(levelIndex);
        posterSprite = new Sprite(posterImage, columns, rows);
        slideSpriteB = new Sprite(61, 46, 3, 1);
        slideSpriteA = new Sprite(60, 46, 1, 2);
        markerSprite = new Sprite(63, 46, 1, 8);
        iconImage = Utils.createImage(64, 46);
        barFillSprite = new Sprite(59, 73, 46);
        barFillAltSprite = new Sprite(59, 74, 46);
        moveSprite = new Sprite(57, 70, 46);
        flashSprite = new Sprite(58, 72, 46);
        frameImage = Utils.createImage(76, 46);
        boardFrame.setBackground(frameImage, true);
        if (imageMode) {
            tileBackImage = Utils.createImage(69, 46);
            tileBgImage = Utils.createImage(18, 11);
        } else {
            tileImages = new Image[16];
            tileShadowImages = new Image[16];
            // Same loading as startTileBoard, restoring only the tile types still on the board.
            for (int i = 0; i < cellCount; i++) {
                if (tileImages[tileTypes[i]] == null || tileShadowImages[tileTypes[i]] == null) {
                    switch (tileTypes[i]) {
                    case 0:
                        tileImages[tileTypes[i]] = Utils.createImage(77, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(93, 48);
                        break;
                    case 1:
                        tileImages[tileTypes[i]] = Utils.createImage(78, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(94, 48);
                        break;
                    case 2:
                        tileImages[tileTypes[i]] = Utils.createImage(79, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(95, 48);
                        break;
                    case 3:
                        tileImages[tileTypes[i]] = Utils.createImage(80, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(96, 48);
                        break;
                    case 4:
                        tileImages[tileTypes[i]] = Utils.createImage(81, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(97, 48);
                        break;
                    case 5:
                        tileImages[tileTypes[i]] = Utils.createImage(82, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(98, 48);
                        break;
                    case 6:
                        tileImages[tileTypes[i]] = Utils.createImage(83, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(99, 48);
                        break;
                    case 7:
                        tileImages[tileTypes[i]] = Utils.createImage(84, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(100, 48);
                        break;
                    case 8:
                        tileImages[tileTypes[i]] = Utils.createImage(85, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(101, 48);
                        break;
                    case 9:
                        tileImages[tileTypes[i]] = Utils.createImage(86, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(102, 48);
                        break;
                    case 10:
                        tileImages[tileTypes[i]] = Utils.createImage(87, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(103, 48);
                        break;
                    case 11:
                        tileImages[tileTypes[i]] = Utils.createImage(88, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(104, 48);
                        break;
                    case 12:
                        tileImages[tileTypes[i]] = Utils.createImage(89, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(105, 48);
                        break;
                    case 13:
                        tileImages[tileTypes[i]] = Utils.createImage(90, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(106, 48);
                        break;
                    case 14:
                        tileImages[tileTypes[i]] = Utils.createImage(91, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(107, 48);
                        break;
                    case 15:
                        tileImages[tileTypes[i]] = Utils.createImage(92, 47);
                        tileShadowImages[tileTypes[i]] = Utils.createImage(108, 48);
                        break;
                    default:
                        break;
                    }
                }
            }
            int minDim = (columns > rows) ? rows : columns;
            if (minDim % 2 == 0) {
                coverSize = 6;
                coverSprite = new Sprite(67, 46, coverSize, coverSize);
            }
            tileBackImage = Utils.createImage(68, 46);
            swapSprite = new Sprite(56, 71, 46);
            decorSprite = new Sprite(75, 46, 3, 1);
        }
        // Untimed levels skip pause accounting.
        if (startTime != 9999) {
            pausedTotal += (int) (System.currentTimeMillis() / 1000) - pauseStart;
        }
        layout(true);
        EffectManager.stop();
        // After the new layout, any running effect is stopped and effect 1 is started.
        EffectManager.play(1, -1);
    }

    /**
     * Records the pause start in whole seconds for reloadBoard.
     */
    public static void markPauseStart() {
        pauseStart = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Releases or nulls every sprite and image this class loaded, keeping tileTypes, tileStates
     * and the noise tables so reloadBoard can restore the same board.
     */
    public static void disposeImages() {
        EffectManager.stop();
        if (barFillSprite != null) {
            barFillSprite.release();
            barFillSprite = null;
        }
        if (barFillAltSprite != null) {
            barFillAltSprite.release();
            barFillAltSprite = null;
        }
        if (coverSprite != null) {
            coverSprite.release();
            coverSprite = null;
        }
        tileBackImage = null;
        if (swapSprite != null) {
            swapSprite.release();
            swapSprite = null;
        }
        if (flashSprite != null) {
            flashSprite.release();
            flashSprite = null;
        }
        if (moveSprite != null) {
            moveSprite.release();
            moveSprite = null;
        }
        if (decorSprite != null) {
            decorSprite.release();
            decorSprite = null;
        }
        if (posterSprite != null) {
            posterSprite.release();
            posterSprite = null;
        }
        slideSpriteB = null;
        slideSpriteA = null;
        markerSprite = null;
        iconImage = null;
        posterImage = null;
        frameImage = null;
        tileBgImage = null;
        // Entries are cleared one by one before the array itself is dropped.
        if (tileImages != null) {
            for (int i = 0; i < 16; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        if (tileShadowImages != null) {
            for (int i = 0; i < 16; i++) {
                tileShadowImages[i] = null;
            }
            tileShadowImages = null;
        }
    }

    /**
     * Recomputes timerPercent from the clock and sets the soft keys; while a banner or pop runs,
     * key code -7 cuts it short and skips the soft-key update for that call.
     */
    public static void updateTimer(int key) {
        if (startTime == 9999) {
            timerPercent = 100;
        } else {
            int elapsed = (int) (System.currentTimeMillis() / 1000) - startTime;
            int remaining = timeLimit - (elapsed - pausedTotal);
            // Scaled so the bar empties when a tenth of the limit's remaining share is still left:
            // limit 110 with 55 s left gives 55 - 10 = 45%, and 10 s left gives 0%.
            timerPercent = remaining * 110 / timeLimit - 10;
            if (timerPercent > 100) {
                timerPercent = 100;
            }
            if (timerPercent < 0) {
                timerPercent = 0;
            }
        }
        // A banner is cut by setting its timer to 0, so drawBoard shows one last frame and then
        // clears it.
        if (effectTimer >= 0 && (effectKind == 0 || effectKind == 1 || effectKind == 8)) {
            Utils.setSoftKeys(2, 1);
            if (key == -7) {
                effectTimer = 0;
                return;
            }
        } else if (popAnim > 0) {
            Utils.setSoftKeys(2, 1);
            if (key == -7) {
                popAnim = -1;
                return;
            }
        } else {
            Utils.setSoftKeys(2, 0);
        }
    }

    /**
     * Draws one frame of the board in layers: poster pieces and decoration, face-down backs,
     * faces, flash, flip, highlights, selector, glide, pop and banners. Every animation counter
     * advances here, so animation speed follows the frame rate.
     */
    public static void drawBoard(Graphics g) {
        // Offset of the cover sheet from the grid: negative when the grid is smaller than the
        // sheet and positive when larger; for a 4x4 grid with a 6-wide sheet it is -1.
        int offsetC = (columns - coverSize) / 2;
        int offsetR = (rows - coverSize) / 2;
        int stepX = gapX + tileWidth;
        int stepY = gapY + tileHeight;
        int coverFrame = -1;
        // For a smaller grid, the frame counter starts past the sheet rows it skips: 6 * 1 = 6 for
        // 4x4.
        if (offsetC < 0 || offsetR < 0) {
            coverFrame = coverSize * -offsetR;
        }
        if (!imageMode) {
            // Revealed cells in tile mode show their piece of the poster beneath the decoration
            // layer.
            for (int c = 0; c < cellCount; c++) {
                if (tileStates[c] == 0) {
                    int col = c % columns;
                    int row = c / columns;
                    posterSprite.draw(g, c, cellOriginX + col * cellWidth, cellOriginY + row * cellHeight);
                }
            }
            Utils.pushClip(g);
            Utils.setClip(g, clipX, clipY, clipWidth, clipHeight);
            // scatter decoration tiles pseudo-randomly, skipping those over revealed cells
            int frame = 0;
            // The noise tables have one row, so this loop runs once.
            for (int i = 0; i <= 0; i++) {
                int noiseIdxB = tileNoiseB[i][0] % tileNoiseB[i].length;
                int noiseIdxA = tileNoiseA[i][0] % tileNoiseA[i].length;
                int localCol = 0;
                for (int lx = 0; lx < clipWidth; lx += decorSprite.getFrameWidth(frame)) {
                    for (int ly = 0; ly < clipHeight; ly += decorSprite.getFrameHeight(frame)) {
                        // Every noiseStepA-th tile gets transform 2 and other multiples of
                        // noiseStepB get transform 7, varying the pattern.
                        int transform = (localCol % noiseStepA == 0) ? 2 : (localCol % noiseStepB == 0 ? 7 : 0);
                        // Noise values of 0..15 shift each tile up and left, so the tiles do not
                        // form a visible grid.
                        int drawX = clipX + lx - tileNoiseA[i][noiseIdxA];
                        int drawY = clipY + ly - tileNoiseB[i][noiseIdxB];
                        boolean clear = true;
                        // A tile is skipped if its inset box touches any revealed cell, leaving
                        // the poster pieces uncovered.
                        for (int k = 0; k < cellCount && clear; k++) {
                            if (tileStates[k] == 0) {
                                int cc = k % columns;
                                int cr = k / columns;
                                int cx0 = cellOriginX + cc * cellWidth;
                                int cy0 = cellOriginY + cr * cellHeight;
                                int x0 = drawX + decorInset;
                                int y0 = drawY + decorInset;
                                int w2 = decorSprite.getFrameWidth(0) - 2 * decorInset;
                                int h2 = decorSprite.getFrameHeight(0) - 2 * decorInset;
                                boolean collision = cx0 + cellWidth >= x0 && cy0 + cellHeight >= y0 &&
                                                    x0 + w2 >= cx0 && y0 + h2 >= cy0;
                                if (collision) {
                                    clear = false;
                                }
                            }
                        }
                        if (clear) {
                            decorSprite.drawFrame(g, frame, drawX, drawY, 20, transform);
                        }
                        localCol++;
                        noiseIdxB = (noiseIdxB + 1) % tileNoiseB[i].length;
                        noiseIdxA = (noiseIdxA + 1) % tileNoiseA[i].length;
                        // Both noise tables have the same length, so index noiseIdxB is valid for
                        // either; the next frame is chosen from 0..2.
                        frame = (localCol + tileNoiseA[i][noiseIdxB] + tileNoiseB[i][noiseIdxB]) % 3;
                    }
                }
            }
            Utils.popClip(g);
        }
        // Face-down pass. In tile mode, cells over the cover sheet show a sheet frame; cells
        // outside it, and every image-mode cell, show the back image centred via anchor 3,
        // Graphics HCENTER|VCENTER.
        for (int c = 0; c < cellCount; c++) {
            int col = c % columns;
            int row = c / columns;
            // For a smaller grid, each row skips the sheet columns to the left and right: with 4x4
            // and offset -1 the row adds 0 here and 2 at its end, so rows use frames 7-10, 13-16,
            // 19-22 and 25-28, the middle of the sheet.
            if ((offsetC < 0 || offsetR < 0) && col == 0) {
                coverFrame -= offsetC + 1;
            }
            boolean outsideCover = false;
            // For a larger grid, for example 8x8 with offset 1, cells outside the central 6x6
            // block draw the back image, and the block uses frames 0..35.
            if (offsetC > 0 && (col < offsetC || col >= coverSize + offsetC)) {
                outsideCover = true;
            }
            if (offsetR > 0 && (row < offsetR || row >= coverSize + offsetR)) {
                outsideCover = true;
            }
            if (imageMode) {
                outsideCover = true;
            }
            // The frame advances before use, so with a start of -1 the first covered cell uses
            // frame 0.
            if (!outsideCover) {
                coverFrame++;
            }
            // The back is shown for face-down cells, cells turning down once the flip reaches its
            // last frame, cells turning up before frame 2, and cells flashing back once the flash
            // reaches half way.
            if (tileStates[c] == -1
                  || (tileStates[c] == 2 && swapAnim >= animFrames - 1)
                  || (tileStates[c] == 3 && swapAnim <= 1)
                  || (tileStates[c] == 5 && flashTimer >= 5)) {
                if (outsideCover) {
                    // Image-mode backs get a tiled background clipped to the cell and an outline
                    // before the back image on top.
                    if (imageMode) {
                        int baseX = boardX + col * stepX;
                        int baseY = boardY + row * stepY;
                        Utils.pushClip(g);
                        Utils.setClip(g, baseX, baseY, tileWidth, tileHeight);
                        int tilesX = tileWidth / tileBgWidth + 1;
                        int tilesY = tileHeight / tileBgHeight + 1;
                        for (int tx = 0; tx < tilesX; tx++) {
                            for (int ty = 0; ty < tilesY; ty++) {
                                Utils.drawImage(g, tileBgImage,
                                                baseX + tx * tileBgWidth,
                                                baseY + ty * tileBgHeight);
                            }
                        }
                        Utils.popClip(g);
                        Utils.drawRectColored(g, boardX + col * stepX, boardY + row * stepY,
                                              tileWidth, tileHeight, 0x969696);
                    }
                    Utils.drawImageFlipped(g, tileBackImage,
                                           boardX + tileWidth / 2 + col * stepX,
                                           boardY + tileHeight / 2 + row * stepY, 3, 0);
                } else {
                    coverSprite.drawFrame(g, coverFrame,
                                           boardX + tileWidth / 2 + col * stepX,
                                           boardY + tileHeight / 2 + row * stepY, 3, 0);
                }
            }
            if ((offsetC < 0 || offsetR < 0) && col == columns - 1) {
                coverFrame -= offsetC - 1;
            }
        }
        for (int c = 0; c < cellCount; c++) {
            // Face pass, the mirror of the back conditions: face-up cells, cells turning up at the
            // end, cells turning down at the start, flashes toward revealed in their first half,
            // revealed image-mode cells, and blinking cells on alternate 4-frame halves of the
            // frame count.
            if (!(tileStates[c] == 1
                  || (tileStates[c] == 3 && swapAnim >= animFrames - 1)
                  || (tileStates[c] == 2 && swapAnim <= 1)
                  || (tileStates[c] == 4 && flashTimer <= 5)
                  || (tileStates[c] == 0 && imageMode)
                  || (tileStates[c] == 6 && (GameScreen.frameCount & 7) > 3)
                  || tileStates[c] == 7)) {
                continue;
            }
            int col = c % columns;
            int row = c / columns;
            if (imageMode) {
                posterSprite.draw(g, tileTypes[c], boardX + col * stepX, boardY + row * stepY);
                Utils.drawRectColored(g, boardX + col * stepX, boardY + row * stepY,
                                      tileWidth, tileHeight, 0x969696);
            } else {
                Utils.drawImage(g, tileImages[tileTypes[c]],
                                boardX + col * stepX, boardY + row * stepY);
            }
        }
        // Tile mode plays the flash sprite forward for cells becoming revealed and backward for
        // cells turning back; image mode jumps straight to 10 so states settle in the same frame.
        if (flashTimer >= 0) {
            if (imageMode) {
                flashTimer = 10;
            } else {
                for (int c = 0; c < cellCount; c++) {
                    if (tileStates[c] == 4 || tileStates[c] == 5) {
                        int col = c % columns;
                        int row = c / columns;
                        // The 0..9 timer is spread over the sprite's sequence: with 5 entries,
                        // timer 4 shows entry 2, and state 5 shows entry 5 - 2 - 1 = 2 from the
                        // other end.
                        int frameIdx = flashTimer * flashSprite.byteCount / 10;
                        if (tileStates[c] == 5) {
                            frameIdx = flashSprite.byteCount - frameIdx - 1;
                        }
                        flashSprite.draw(g, flashSprite.getByte(frameIdx),
                                         boardX + col * stepX, boardY + row * stepY);
                    }
                }
                flashTimer++;
            }
        }
        // At the end of the flash, state 4 becomes revealed 0 and state 5 becomes face down -1.
        if (flashTimer == 10) {
            flashTimer = -1;
            for (int c = 0; c < cellCount; c++) {
                if (tileStates[c] == 4) {
                    tileStates[c] = 0;
                } else if (tileStates[c] == 5) {
                    tileStates[c] = -1;
                }
            }
        }
        // Tile mode shows the flip sprite only on the middle frames, since the first and last
        // frames draw the plain back or face; image mode draws a wipe on every frame.
        if (swapAnim >= 0) {
            if ((swapAnim > 1 && swapAnim < animFrames - 1) || imageMode) {
                for (int c = 0; c < cellCount; c++) {
                    if (tileStates[c] == 3 || tileStates[c] == 2) {
                        int col = c % columns;
                        int row = c / columns;
                        if (imageMode) {
                            // Wipe: the back covers the cell from x = offset to the right edge.
                            // With tileWidth 30, animFrames 5 and frame 2 the offset is 12, so a
                            // cell turning up keeps 18 pixels of back, while one turning down uses
                            // offset 18 and keeps 12.
                            int offset = tileWidth * swapAnim / animFrames;
                            if (tileStates[c] == 2) {
                                offset = tileWidth - offset;
                            }
                            posterSprite.draw(g, tileTypes[c],
                                              boardX + col * stepX, boardY + row * stepY);
                            // The face is drawn whole first, then the clip limits the fill and
                            // back image to the covered part.
                            Utils.pushClip(g);
                            Utils.setClip(g, boardX + offset + col * stepX,
                                          boardY + row * stepY, tileWidth - offset, tileHeight);
                            Utils.fillRectColored(g, boardX + col * stepX, boardY + row * stepY,
                                                  tileWidth, tileHeight, 0x043B00);
                            Utils.drawImageFlipped(g, tileBackImage,
                                                   boardX + tileWidth / 2 + col * stepX,
                                                   boardY + tileHeight / 2 + row * stepY, 3, 0);
                            Utils.popClip(g);
                            Utils.drawRectColored(g, boardX + col * stepX, boardY + row * stepY,
                                                  tileWidth, tileHeight, 0x969696);
                        } else {
                            // Tile-mode cells turning down play the sequence reversed: with
                            // animFrames 6, frame 2 uses entry 1 turning up and entry 2 turning
                            // down.
                            int frameIdx = swapAnim - 1;
                            if (tileStates[c] == 2) {
                                frameIdx = animFrames - 3 - frameIdx;
                            }
                            swapSprite.draw(g, swapSprite.getByte(frameIdx),
                                            boardX + col * stepX, boardY + row * stepY);
                        }
                    }
                }
            }
            swapAnim++;
        }
        // At the end of the flip, cells turning up become face up and cells turning down become
        // face down.
        if (swapAnim == animEnd) {
            swapAnim = -1;
            for (int c = 0; c < cellCount; c++) {
                if (tileStates[c] == 3) {
                    tileStates[c] = 1;
                } else if (tileStates[c] == 2) {
                    tileStates[c] = -1;
                }
            }
        }
        // Highlighted cells are drawn every frame until the list is replaced or nulled; entries of
        // -1 are skipped.
        if (highlightCells != null) {
            int tw = gapX + tileWidth;
            int th = gapY + tileHeight;
            for (int k = 0; k < highlightCells.length; k++) {
                if (highlightCells[k] != -1) {
                    int hc = highlightCells[k] % columns;
                    int hr = highlightCells[k] / columns;
                    // With no image, two nested rectangles give a two-pixel outline around the
                    // cell.
                    if (highlightImage == null) {
                        Utils.drawRectColored(g, boardX + hc * tw, boardY + hr * th,
                                              tileWidth, tileHeight, highlightColor);
                        Utils.drawRectColored(g, boardX + hc * tw - 1, boardY + hr * th - 1,
                                              tileWidth + 2, tileHeight + 2, highlightColor);
                    } else {
                        Utils.drawImageFlipped(g, highlightImage,
                                               boardX + tileWidth / 2 + hc * tw - 1,
                                               boardY + tileHeight / 2 + hr * th - 1, 3, 0);
                    }
                }
            }
        }
        // The still selector is hidden during a flip, a glide or a flash that has advanced past 0.
        if (cursorIndex != -1 && swapAnim < 0 && moveStep == -1 && flashTimer <= 0) {
            int col = cursorIndex % columns;
            int row = cursorIndex / columns;
            Utils.drawImage(g, selectorImage,
                            boardX + (tileWidth - selectorWidth) / 2 + col * stepX,
                            boardY + (tileHeight - selectorHeight) / 2 + row * stepY);
        }
        // The glide takes three frames and moves the sprite along a Bresenham line from the old
        // cell to the target.
        if (moveStep >= 0) {
            moveStep++;
            // Each frame covers a third of the distance, with the last frame taking the rest:
            // length 10 gives 3, 3 and then 3 + 1 = 4 steps.
            int steps = moveLength / 3;
            if (steps * (moveStep + 1) > moveLength) {
                steps += moveLength - steps * moveStep;
            }
            // Bresenham steps along the line to the target cell
            for (int i = 0; i < steps; i++) {
                if (moveDx > moveDy) {
                    moveX += moveStepX;
                    moveError += moveDy;
                    if (moveError >= moveDx) {
                        moveError -= moveDx;
                        moveY += moveStepY;
                    }
                } else {
                    moveY += moveStepY;
                    moveError += moveDx;
                    if (moveError >= moveDy) {
                        moveError -= moveDy;
                        moveX += moveStepX;
                    }
                }
            }
            // Frames 1..3 are spread over the glide sprite's sequence.
            int frameIdx = (moveStep - 1) * moveSprite.byteCount / 3;
            moveSprite.draw(g, moveSprite.getByte(frameIdx), moveX, moveY);
        }
        // On arrival the selector settles on the target cell; a target of -1 hides it.
        if (moveStep == 3) {
            moveStep = -1;
            cursorIndex = moveTarget;
        }
        // The pop draws the shadow image of popType centred in the panel, or in two or four copies
        // spaced evenly.
        if (popAnim >= 0) {
            if (popCopies == 1) {
                int px = (panelWidth - tileShadowWidth) / 2;
                int py = (panelHeight - tileShadowHeight) / 2;
                Utils.drawImage(g, tileShadowImages[popType], panelX + px, panelY + py);
            } else {
                // Two copies across divide the leftover width into three equal gaps; four copies
                // do the same vertically as well.
                int stepHX = (panelWidth - (tileShadowWidth << 1)) / 3;
                int stepHY;
                if (popCopies == 2) {
                    stepHY = (panelHeight - tileShadowHeight) / 2;
                } else {
                    stepHY = (panelHeight - (tileShadowHeight << 1)) / 3;
                    Utils.drawImage(g, tileShadowImages[popType],
                                    panelX + (stepHX << 1) + tileShadowWidth,
                                    panelY + (stepHY << 1) + tileShadowHeight);
                    Utils.drawImage(g, tileShadowImages[popType],
                                    panelX + stepHX, panelY + (stepHY << 1) + tileShadowHeight);
                }
                Utils.drawImage(g, tileShadowImages[popType],
                                panelX + (stepHX << 1) + tileShadowWidth, panelY + stepHY);
                Utils.drawImage(g, tileShadowImages[popType],
                                panelX + stepHX, panelY + stepHY);
            }
            popAnim++;
        }
        // The pop lasts 20 frames.
        if (popAnim == 20) {
            popAnim = -1;
        }
        // The match blink lasts 20 frames, after which blinking cells return to face up.
        if (matchBlinkTimer >= 0) {
            matchBlinkTimer++;
        }
        if (matchBlinkTimer == 20) {
            for (int c = 0; c < cellCount; c++) {
                if (tileStates[c] == 6) {
                    tileStates[c] = 1;
                }
            }
            matchBlinkTimer = -1;
        }
        Graphics g4 = g;
        // The timer drops first, so a banner of length 31 shows progress 1 through 31 and a final
        // frame at -1 before clearing.
        if (effectTimer >= 0) {
            effectTimer--;
            int progress;
            switch (effectKind) {
            case 0:
            case 1:
                // Kind 0 or 1 with duration 31: segment (31 - 14) / 3 = 5, waitStart 2 * 17 / 3 =
                // 11, and reveal 11 + 14 = 25.
                progress = effectDuration - effectTimer;
                int segment = (effectDuration - 14) / 3;
                int waitStart = 2 * (effectDuration - 14) / 3;
                int reveal = 2 * (effectDuration - 14) / 3 + 14;
                int startX0;
                // The upper slide enters from the left during progress 0..4, rests centred and
                // shakes by 2 pixels at 5, 6 and 7, then leaves to the right from 25.
                if (progress >= 0 && progress < segment) {
                    startX0 = progress * (screenWidth / 2 + slideWidth) / segment
                              - 3 * slideWidth / 2;
                } else if (reveal <= progress && progress < effectDuration + 3) {
                    startX0 = (progress - reveal) * (screenWidth / 2 + slideWidth) / segment
                              + (screenWidth - slideWidth) / 2;
                } else {
                    int jitter = 0;
                    if (progress == segment) {
                        jitter = 1;
                    } else if (progress == segment + 1) {
                        jitter = -1;
                    } else if (progress == segment + 2) {
                        jitter = 1;
                    }
                    startX0 = (screenWidth - slideWidth) / 2 + (jitter << 1);
                }
                int startX1;
                // The lower slide waits off the right edge until 5, enters over 5..10, rests with
                // a shake at 11, 12 and 13, then leaves to the left from 25.
                if (progress >= 0 && progress < segment) {
                    startX1 = screenWidth;
                } else if (segment <= progress && progress < waitStart) {
                    startX1 = screenWidth - (progress - segment) * (screenWidth + slideWidth) / 2
                                            / segment;
                } else if (reveal <= progress && progress < effectDuration + 3) {
                    startX1 = (screenWidth - slideWidth) / 2
                              - (progress - reveal) * (screenWidth + slideWidth) / 2 / segment;
                } else {
                    int jitter = 0;
                    if (progress == waitStart) {
                        jitter = 1;
                    } else if (progress == waitStart + 1) {
                        jitter = -1;
                    } else if (progress == waitStart + 2) {
                        jitter = 1;
                    }
                    startX1 = (screenWidth - slideWidth) / 2 - (jitter << 1);
                }
                // The lower band's left edge moves left at three screen widths per duration once
                // past the first segment, stopping at 0.
                int revealW;
                if (progress > segment) {
                    if ((progress - segment) * screenWidth * 3 / effectDuration < screenWidth) {
                        revealW = screenWidth - (progress - segment) * screenWidth * 3
                                                 / effectDuration;
                    } else {
                        revealW = 0;
                    }
                } else {
                    revealW = screenWidth;
                }
                // The upper band grows from the left at the same rate: about a tenth of the screen
                // per frame for 31 frames.
                Utils.fillRectColored(g4, 0, screenHeight / 2 - slideHeight,
                                      progress * screenWidth * 3 / effectDuration, slideHeight,
                                      0xE37676);
                Utils.fillRectColored(g4, revealW, screenHeight / 2 + slideHeight,
                                      screenWidth, slideHeight, 0xE37676);
                // Kinds 1 and 0 differ only in which frames of the second slide sprite are drawn.
                if (effectKind == 1) {
                    slideSpriteA.draw(g4, 1, startX0, screenHeight / 2 - slideHeight);
                    slideSpriteB.draw(g4, 2, startX0 + slideWidth - slideOverlap,
                                      screenHeight / 2 - slideHeight);
                    slideSpriteA.draw(g4, 0, startX1, screenHeight / 2 + slideHeight);
                    slideSpriteB.draw(g4, 1, startX1 + slideWidth - slideOverlap,
                                      screenHeight / 2 + slideHeight);
                } else if (effectKind == 0) {
                    slideSpriteA.draw(g4, 1, startX0, screenHeight / 2 - slideHeight);
                    slideSpriteB.draw(g4, 1, startX0 + slideWidth - slideOverlap,
                                      screenHeight / 2 - slideHeight);
                    slideSpriteA.draw(g4, 0, startX1, screenHeight / 2 + slideHeight);
                    slideSpriteB.draw(g4, 0, startX1 + slideWidth - slideOverlap,
                                      screenHeight / 2 + slideHeight);
                }
                break;
            case 8:
                // Kind 8 with duration 28: the icon enters over 0..6, rests with a shake at 7, 8
                // and 9, and leaves from (28 + 14) / 2 = 21.
                progress = effectDuration - effectTimer;
                int posX;
                if (progress >= 0 && progress < (effectDuration - 14) / 2) {
                    posX = progress * (screenWidth / 2 + iconWidth) / ((effectDuration - 14) / 2)
                           - 3 * iconWidth / 2;
                } else if ((effectDuration + 14) / 2 <= progress && progress < effectDuration + 3) {
                    posX = (progress - (effectDuration + 14) / 2) * (screenWidth / 2 + iconWidth)
                           / ((effectDuration - 14) / 2) + (screenWidth - iconWidth) / 2;
                } else {
                    int jitter = 0;
                    if (progress == (effectDuration - 14) / 2) {
                        jitter = 1;
                    } else if (progress == (effectDuration - 14) / 2 + 1) {
                        jitter = -1;
                    } else if (progress == (effectDuration - 14) / 2 + 2) {
                        jitter = 1;
                    }
                    posX = (screenWidth - iconWidth) / 2 + (jitter << 1);
                }
                // The band behind the icon grows at two screen widths per duration.
                Utils.fillRectColored(g4, 0, (screenHeight - iconHeight) / 2,
                                      (progress * screenWidth << 1) / effectDuration,
                                      iconHeight, 0xE37676);
                Utils.drawImage(g4, iconImage, posX, (screenHeight - iconHeight) / 2);
                break;
            default:
                break;
            }
            // The marker shows steadily while the timer is above three quarters of the duration
            // (21 for 28, so 27 down to 22), then blinks on the frame count.
            if (effectType != -1 && (effectTimer > effectDuration / 4 + effectDuration / 2
                                     || (GameScreen.frameCount & 7) > 3)) {
                markerSprite.draw(g4, 0, effectX, effectY);
                markerSprite.draw(g4, 1, effectX + 2 * markerWidth, effectY);
                if (effectType == 2) {
                    markerSprite.draw(g4, 2, effectX + markerWidth, effectY);
                } else if (effectType == 3) {
                    markerSprite.draw(g4, 3, effectX + markerWidth, effectY);
                } else if (effectType == 4) {
                    markerSprite.draw(g4, 4, effectX + markerWidth, effectY);
                } else if (effectType == 5) {
                    markerSprite.draw(g4, 5, effectX + markerWidth, effectY);
                } else if (effectType == 6) {
                    markerSprite.draw(g4, 6, effectX + markerWidth, effectY);
                } else if (effectType == 7) {
                    markerSprite.draw(g4, 7, effectX + markerWidth, effectY);
                }
                // The marker rises 2 pixels only on the frames it is drawn.
                effectY -= 2;
            }
        } else {
            // Clears everything once the timer has run below 0.
            effectTimer = -1;
            effectType = -1;
            effectKind = -1;
        }
    }

    /**
     * Starts a three-frame selector glide to cell, which must be in -1..cellCount-1. A hidden
     * selector starts from cell 0, and -1 glides to one pitch left of row 0 (since -1 % columns is
     * -1 and -1 / columns is 0), then hides.
     */
    public static void selectCell(int cell) {
        if (-1 <= cell && cell < cellCount) {
            // Moves are ignored while a flip is underway.
            if (swapAnim > 0) {
                return;
            }
            if (cursorIndex == -1 && cell == -1) {
                return;
            }
            if (cursorIndex == -1) {
                cursorIndex = 0;
            }
            // Ignored when the target is already selected or a glide is running.
            if (cursorIndex != cell && moveStep == -1) {
                moveTarget = cell;
                moveStep = 0;
                int stepX = gapX + tileWidth;
                int stepY = gapY + tileHeight;
                int startCol = cursorIndex % columns;
                int startRow = cursorIndex / columns;
                int startX = boardX + (tileWidth - selectorWidth) / 2 + startCol * stepX;
                int startY = boardY + (tileHeight - selectorHeight) / 2 + startRow * stepY;
                int endCol = moveTarget % columns;
                int endRow = moveTarget / columns;
                int endX = boardX + (tileWidth - selectorWidth) / 2 + endCol * stepX;
                int endY = boardY + (tileHeight - selectorHeight) / 2 + endRow * stepY;
                moveX = startX;
                moveY = startY;
                moveDx = endX - startX;
                moveDy = endY - startY;
                moveStepX = (moveDx > 0) ? 1 : -1;
                moveStepY = (moveDy > 0) ? 1 : -1;
                moveDx = Math.abs(moveDx);
                moveDy = Math.abs(moveDy);
                // The longer axis drives the Bresenham line: error starts at half its length and
                // the total steps equal its length.
                if (moveDx > moveDy) {
                    moveError = moveDx / 2;
                    moveLength = moveDx;
                } else {
                    moveError = moveDy / 2;
                    moveLength = moveDy;
                }
            }
        }
    }

    /**
     * Starts a flip of cell: face-down cells turn up and face-up cells turn down. Returns false
     * for other states, for out-of-range cells, after release, or during a running flip.
     */
    public static boolean flipCard(int cell) {
        // Only a flip past its first frame blocks; several flips started before the next drawBoard
        // share the same animation.
        if (swapAnim > 0) {
            return false;
        }
        if (columns == 0) {
            return false;
        }
        if (cell >= 0 && cell < cellCount) {
            if (tileStates[cell] == -1) {
                tileStates[cell] = 3;
            } else {
                if (tileStates[cell] != 1) {
                    return false;
                }
                tileStates[cell] = 2;
            }
            swapAnim = 0;
            return true;
        }
        return false;
    }

    /**
     * Maps a screen point to a cell index, or -1. Bounds are inclusive and gaps belong to no cell:
     * with boardX 10, tileWidth 30 and gapX 5, column 0 spans 10..40, column 1 spans 45..75, and x
     * = 42 gives -1.
     */
    public static int cellAt(int screenX, int screenY) {
        int col = -1;
        int row = -1;
        int stepX = gapX + tileWidth;
        int stepY = gapY + tileHeight;
        for (int c = 0; c < columns && col == -1; c++) {
            if (boardX + c * stepX <= screenX
                && screenX <= boardX - gapX + (c + 1) * stepX) {
                col = c;
            }
        }
        for (int r = 0; r < rows && row == -1; r++) {
            if (boardY + r * stepY <= screenY
                && screenY <= boardY - gapY + (r + 1) * stepY) {
                row = r;
            }
        }
        if (col != -1 && row != -1) {
            return row * columns + col;
        }
        return -1;
    }

    /**
     * Flashes cell: a revealed cell flashes back to face down, any other state flashes to
     * revealed.
     */
    public static void markTile(int cell) {
        // Only a flash already advanced by drawBoard refuses new cells, so calls made in the same
        // frame join it.
        if (flashTimer > 0) {
            return;
        }
        if (cell >= 0 && cell < cellCount) {
            if (columns == 0) {
                return;
            }
            if (tileStates[cell] == 0) {
                tileStates[cell] = 5;
            } else {
                tileStates[cell] = 4;
            }
            flashTimer = 0;
        }
    }

    /**
     * True while a flip, flash, pop or match blink is running; the selector glide and banners do
     * not count.
     */
    public static boolean isBusy() {
        return swapAnim >= 0 || flashTimer >= 0 || popAnim >= 0 || matchBlinkTimer >= 0;
    }

    /**
     * Starts a pop of shadow images of type, drawn in 1, 2 or 4 copies; ignored in image mode,
     * which loads no shadow images.
     */
    public static void startPop(int type, byte copies) {
        // Only a pop past its first frame blocks, so a later call in the same frame replaces the
        // type and count.
        if (popAnim > 0) {
            return;
        }
        if (imageMode) {
            return;
        }
        popAnim = 0;
        popType = type;
        popCopies = copies;
    }

    /**
     * Sets every face-up cell of type blinking for 20 frames; the timer restarts even when no cell
     * matches.
     */
    public static void markTilesOfType(int type) {
        for (int i = 0; i < cellCount; i++) {
            if (tileStates[i] == 1 && tileTypes[i] == type) {
                tileStates[i] = 6;
            }
        }
        matchBlinkTimer = 0;
    }

    /**
     * A null image draws colour outlines instead; the array is kept by reference and read on every
     * frame.
     */
    public static void setHighlight(Image img, int[] cells) {
        highlightImage = img;
        highlightCells = cells;
    }

    /**
     * Leaves highlightImage unchanged, so the colour outlines appear only while no image is set.
     */
    public static void setHighlightColor(int color, int[] cells) {
        highlightColor = color;
        highlightCells = cells;
    }

    /**
     * Kinds 0, 1 and 8 start a banner of 31, 31 or 28 frames; any other kind becomes a marker
     * rising from the timer bar's fill line, placed three marker widths left of the bar.
     */
    public static void showPopup(int kind) {
        if (kind == 0 || kind == 1 || kind == 8) {
            effectKind = kind;
            if (kind == 0) effectDuration = 31;
            if (kind == 1) effectDuration = 31;
            if (kind == 8) effectDuration = 28;
        } else {
            // The marker starts at the current fill line, so updateTimer should have set
            // timerPercent first; with barHeight 200 and 40%, that is 120 pixels below the fill
            // area's top.
            int fillHeight = timerPercent * barHeight / 100;
            int emptyHeight = barHeight - fillHeight;
            effectType = kind;
            effectX = barX - 3 * markerWidth;
            effectY = barY + emptyHeight;
            effectDuration = 28;
        }
        effectTimer = effectDuration;
    }

    /**
     * Draws the timer bar filling from the bottom by timerPercent, with ticks over the empty part,
     * an edge piece at the fill line and caps at both ends. Below 20% it swaps to the alternate
     * sprite on every other call.
     */
    public static void drawTimerBar(Graphics g) {
        int fillHeight = timerPercent * barHeight / 100;
        int emptyHeight = barHeight - fillHeight;
        // Toggling on each call gives a one-frame blink; at 20% or above the normal sprite is
        // always used.
        if (timerPercent < 20) {
            blinkOn = !blinkOn;
        } else {
            blinkOn = false;
        }
        Sprite sprite = blinkOn ? barFillAltSprite : barFillSprite;
        Utils.pushClip(g);
        Utils.setClip(g, barX, barY + barTopInset, barWidth, barHeight);
        // Segments tile downward from the fill line, and the clip cuts whatever passes the bottom
        // of the fill area.
        int segments = fillHeight / segmentHeight + 1;
        for (int i = 0; i < segments; i++) {
            sprite.draw(g, 3, barX, barY + emptyHeight + barTopInset + segmentHeight * i);
        }
        // Ticks tile upward from the fill line over the empty part, with one extra to cover any
        // remainder.
        int steps = emptyHeight / tickStep + 2;
        for (int i = 1; i < steps; i++) {
            sprite.draw(g, 1, barX, barY + emptyHeight + barTopInset - tickStep * i);
        }
        // A full or untimed bar draws a segment at the fill line instead of the edge piece.
        if (startTime == 9999 || timerPercent > 99) {
            sprite.draw(g, 3, barX, barY + emptyHeight + barTopInset);
        } else {
            sprite.draw(g, 2, barX, barY + emptyHeight + barTopInset);
        }
        Utils.popClip(g);
        // Caps are drawn after the clip is removed, since they lie outside the fill area.
        sprite.draw(g, 0, barX, barY);
        sprite.draw(g, 4, barX, barY + 248 - barBottomInset);
    }

    /**
     * Seconds left on the level clock, excluding paused time; it goes negative once the limit
     * passes.
     */
    public static int remainingSeconds() {
        int elapsed = (int) (System.currentTimeMillis() / 1000) - startTime;
        return timeLimit - (elapsed - pausedTotal);
    }

    public static void setTimeLimit(int seconds) {
        timeLimit = seconds;
    }

    /**
     * Moving the start later shortens the elapsed time, so this adds seconds to the time
     * remaining.
     */
    public static void addTime(int seconds) {
        startTime += seconds;
    }

    /**
     * Runs System.gc() when free memory is at or below threshold percent of total, but checks only
     * on every 15th call; with total 1000 KB and threshold 50, free 400 KB triggers collection.
     */
    private static void collectGarbage(int threshold) {
        if (gcCountdown > 0) {
            gcCountdown--;
            return;
        }
        // Reset before the memory test, so the next 14 calls return early whether or not
        // collection ran.
        gcCountdown = 14;
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        // The threshold percent is applied with long arithmetic, so large heap sizes do not
        // overflow.
        if (free > total * threshold / 100L) {
            return;
        }
        System.gc();
    }
}
