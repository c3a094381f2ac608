/*
 * Keeps the whole state of one level's board in static fields: tiles laid on a grid over a poster
 * image, a countdown bar and animated banners, all drawn with MIDP Graphics. initialize loads the
 * shared artwork once. openLevel (separate tile images) or loadFreeLevel (tiles cut from the
 * poster) then resets the level through setupBoard and positions everything with
 * layoutBoard(true). Each frame, updateState turns the clock into timePercent and sets the soft
 * key, and paintBoard draws the board and advances every animation counter. selectTile, fadeTile,
 * markMatches, startPreview and showPopup only arm those counters. pauseTimer, releaseResources,
 * resume and dispose suspend, rebuild or tear down the level while keeping the tile state and time
 * bookkeeping they share.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public static final int[][] sizePresets = {
        {4, 4, 150, 15, 50, 100, 300, 200}, {6, 6, 240, 30, 100, 100, 350, 250}, {8, 8, 600, 75, 250, 100, 400, 300}
    };
    public static final int[][] levelPresets = {
        {4, 4, 150, 15, 30, 100, 200, 0, 1}, {6, 6, 210, 15, 80, 100, 200, 0, 2}, {8, 8, 300, 15, 130, 100, 200, 0, 3}
    };
    public static final int[][] tilePresets = {
        {4, 4, 180, 15, 40, 100, 150, 250}, {6, 6, 300, 15, 110, 100, 250, 500}
    };

    /**
     * Guards initialize so the shared images, frame and font are created once; later calls return
     * at once.
     */
    public static boolean initialized = false;

    public static int screenWidth;
    public static int screenHeight;

    // Main UI
    public static BitmapFont font;
    /**
     * Set by layoutBoard(true) when the grid starts left of the side margin and its last row
     * reaches below the bottom margin, so the bottom-left cell may be out of view; openLevel then
     * pre-reveals the cells there.
     */
    public static boolean boardClipped;
    /**
     * Like boardClipped, but checked one column and one row further in from the corner; openLevel
     * then pre-reveals two more pairs.
     */
    public static boolean boardClippedEdge;
    /**
     * Height of the top area above the board: 25% of the screen, reduced to the edge image height
     * or to 0 when the screen is too short.
     */
    public static int panelHeight;
    public static int reserveBottom;
    /**
     * Upper bound used by the windowed layout: panelHeight never exceeds screenHeight minus this
     * value.
     */
    public static int reserveTop;
    /**
     * Horizontal shift of the tiled background, advanced one pixel per drawBackground call while
     * scrolling and wrapped at backgroundW.
     */
    private static int scrollOffset;
    private static boolean scrolling;
    private static Image topBackground;
    private static int backgroundW;
    private static int backgroundH;
    /**
     * True when there is no room for any top area; drawHeader then draws nothing.
     */
    private static boolean panelHidden = false;
    private static Image edgeL;
    private static Image edgeR;
    private static Image edgeC;
    private static int underlineW;
    private static int stripH;
    private static int edgeW;
    private static int stripW;
    /**
     * Vertical position of the centred strip image, or -1 when there is not enough room and it is
     * skipped.
     */
    private static int stripY;
    public static Image strip;
    private static Image header;
    private static int headerW;
    private static int headerH;
    /**
     * Y of the header row drawn by drawPanel, or -1 when the row is not drawn.
     */
    private static int panelY;
    /**
     * Message code shown last by drawPanel; a different code restarts the blink. Starts at -1 so
     * the first message also blinks.
     */
    private static int lastPanelItem;
    /**
     * Frames of blinking left for the current panel message; text is drawn only on even counts.
     */
    private static int blinkFrames;
    private static Panel boardFrame;
    public static Skin board;
    /**
     * The cursor image is drawn only while this is -1; setupBoard and setCursor reset it to -1.
     */
    public static int cursorState;
    private static Image cursorImage;
    private static Skin playIcon;
    private static int cursorH;
    private static int cursorW;
    private static int boardX;
    private static int boardY;
    private static int boardW;
    private static int boardH;
    /**
     * Top-left of the poster layer; uncovered pieces are drawn at posterX/posterY plus whole piece
     * steps.
     */
    public static int posterX;
    public static int posterY;
    public static Image poster;
    public static Skin sheet;
    private static int sheetIndex;
    private static int posterW;
    private static int posterH;
    /**
     * Size of one cell of the poster sheet, the step used to place uncovered poster pieces.
     */
    private static int pieceW;
    private static int pieceH;

    // Tiles
    private static Image[] previews;
    /**
     * Large image per tile id, same 16-slot indexing as previews, used by the enlarged preview
     * overlay.
     */
    private static Image[] activeTiles;
    /**
     * True after loadFreeLevel: tiles are drawn from the poster sheet, cells touch without gaps,
     * and no tile images or preview are used.
     */
    private static boolean puzzleMode;
    /**
     * Width and height of one grid cell; set from the first tile image or from a sheet cell before
     * layoutBoard(true) runs.
     */
    public static int cW;
    public static int cH;
    /**
     * Spacing between cells in the tile layout, at least 2; 0 in puzzle mode.
     */
    public static int gapX;
    public static int gapY;
    /**
     * Top-left of the cell grid; every cell, highlight and cursor position is gridX/gridY plus
     * whole steps.
     */
    public static int gridX;
    public static int gridY;
    /**
     * Tile id per grid slot in row-major order (slot = row * cols + col). The caller's array is
     * kept by reference, so swaps in openLevel reach the caller.
     */
    private static short[] tileIds;
    /**
     * Per-slot state: -1 hidden, 3 turning visible, 1 visible, 2 turning hidden, 4 fading to
     * uncovered, 0 uncovered, 5 fading back to hidden, 6 blinking after a match, 7 drawn as
     * visible without animation.
     */
    public static short[] tileStates;
    /**
     * Slot under the cursor, or -1 for no cursor.
     */
    private static int cursorIndex;
    private static int cols;
    private static int rows;
    private static int tileCount;
    /**
     * Frames since markMatches, counted up to 20 by paintBoard, then -1; blinking slots return to
     * visible at 20.
     */
    private static int matchTimer;
    /**
     * Frames of the shared fade animation, 0 to 10, or -1 when idle; every fading slot settles at
     * the same time.
     */
    private static int fadeTimer;

    // Messages
    public static int popupDuration;
    /**
     * Frames left for the banner or bonus label, counted down by paintBoard; -1 when nothing is
     * shown.
     */
    public static int popupTimer;
    /**
     * Banner kind: 0, 1 and 8 draw banners; -1 means none.
     */
    private static int popupType;
    private static int digitW;
    /**
     * Bonus label kind 2 to 7, drawn as 10 to 60 beside the bar; -1 means none.
     */
    private static int bonusType;
    private static int bonusX;
    private static int bonusY;
    private static int perfectH;
    private static int perfectW;
    private static int comboW;
    private static int bonusW;
    private static int lineH;
    private static int zeroW;

    // Animator
    private static int puzzleFlipSteps = 5;
    /**
     * Threshold used by paintBoard to switch a flipping slot between its hidden and visible looks.
     */
    private static int flipSteps;
    /**
     * Frame count at which a flip finishes and the turning states settle.
     */
    private static int flipDuration;
    /**
     * Frames since selectTile started a flip, or -1 when no flip runs.
     */
    private static int flipCounter;
    /**
     * Frames the enlarged preview has been shown, up to 20, or -1 when none is shown.
     */
    private static int previewTimer;
    /**
     * Number of enlarged copies: 1 draws one centred copy, 2 a row of two, any other value a 2x2
     * block.
     */
    private static byte previewCount;
    private static int previewTile;
    private static int largeTileH;
    private static int largeTileW;
    private static int highlightColor;
    private static Image highlightImage;
    /**
     * Slots outlined in highlightColor each frame; entries of -1 are skipped and null draws none.
     */
    private static int[] highlightTiles;

    // Chrono
    public static int progressX;
    public static int progressY;
    /**
     * Inner fill height of the bar, set to 117 in setupBoard; the filled part is timePercent% of
     * it.
     */
    private static int progressH;
    /**
     * Remaining time as 0 to 100, computed in updateState and read by drawProgress and showPopup.
     */
    private static int timePercent;
    /**
     * Flips each drawProgress call while less than 20% remains, making the bar alternate colours.
     */
    private static boolean blink;
    /**
     * Level start in whole seconds of the system clock; the value 9999 marks a level without a
     * time limit.
     */
    public static int startTime;
    /**
     * Seconds spent paused, subtracted from elapsed time; resume adds each pause from pauseStart
     * onward.
     */
    private static int pausedTotal;
    private static int pauseStart;
    private static int timeLimit;
    /**
     * Calls left before collectGarbage checks memory again.
     */
    private static int gcCounter = 0;

    /**
     * Must run before any level is opened, since the frame, font and images it creates are used by
     * every other method.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        scrollOffset = 0;
        topBackground = Menu.loadImage(42, 45); //background
        backgroundW = Menu.getWidth(topBackground);
        backgroundH = Menu.getHeight(topBackground);

        edgeL = Menu.loadImage(43, 45);
        edgeR = Menu.loadImage(44, 45);
        edgeC = Menu.loadImage(45, 45);

        // The widths are taken from the named images as shown: underlineW is the edgeR width and
        // edgeW the edgeC width, matching the images drawHeader tiles with each step.
        underlineW = Menu.getWidth(edgeR);
        edgeW = Menu.getWidth(edgeC);
        stripW = Menu.getWidth(edgeL);
        stripH = Menu.getHeight(edgeR);

        cursorImage = Menu.loadImage(39, 45);
        cursorH = Menu.getHeight(cursorImage);
        cursorW = Menu.getWidth(cursorImage);

        boardFrame = new Panel();
        // The same Skin gives setupBoard the frame extents added around the poster.
        board = new Skin(41, 45, 8, 1); //victory panel
        boardFrame.setSkin(board);

        strip = Menu.loadImage(38, 45);
        headerW = Menu.getWidth(header = Menu.loadImage(40, 45));
        headerH = Menu.getHeight(header);

        // -1 never matches a real message code, so drawPanel treats the first message as new.
        lastPanelItem = -1;

        font = Menu.newFont();
        font.setBackgroundWithPadding(3, Menu.loadImage(12, 11));
        font.setSpacing(-2);

        // Lays out only the top area for screens without a board; levels redo the layout with
        // layoutBoard(true).
        layoutBoard(false);
        initialized = true;
    }

    /**
     * With fullscreen false, only the top panel is sized. With true, places the top area, the
     * square board frame, the cell grid and the countdown bar, and sets the clipping flags; cW,
     * cH, cols, rows and, for tiles, posterW/posterH must already be set.
     */
    public static void layoutBoard(boolean fullscreen) {
        screenWidth = Menu.getScreenWidth(0);
        screenHeight = Menu.getScreenHeight(0);
        panelHidden = false;
        boardClipped = false;
        boardClippedEdge = false;
        // Both marks start at -1 (not drawn) and are set only when a branch below finds room.
        panelY = -1;
        stripY = -1;

        if (fullscreen) {
            int bottomMargin = Menu.getBottomMargin();
            int sideMargin = Menu.getSideMargin();
            int top = screenHeight * 25 / 100;

            if (puzzleMode) {
                boardW = cW * cols + boardFrame.getBottomInset() + boardFrame.getLeftInset();
                boardH = cH * rows + boardFrame.getRightInset() + boardFrame.getTopInset();
            } else {
                // Operator precedence makes this (cW + 2) << 3: eight cells of cW + 2 pixels
                // whatever cols is, plus 2 and the frame insets. Example: cW 20 gives 176 + 2 =
                // 178 before insets.
                boardW = (cW + 2 << 3) + 2 + boardFrame.getBottomInset() + boardFrame.getLeftInset();
                boardH = (cH + 2 << 3) + 2 + boardFrame.getRightInset() + boardFrame.getTopInset();
            }

            int edgeHeight = Menu.getHeight(edgeR);
            // Three tiers: the board fits under a 25% top area; it fits under the edge strip
            // alone; or the top area is dropped and the board starts at 0.
            if (bottomMargin + boardH + top < screenHeight) {
                // The header row sits right above the board. The strip is added only when the
                // space over the header, minus the edge height, exceeds 80% of the strip height.
                if ((panelY = top - Menu.getHeight(header)) - edgeHeight > Menu.getHeight(strip) * 80 / 100) {
                    stripY = (top - Menu.getHeight(strip)) / 2;
                }
            } else if (bottomMargin + boardH < screenHeight) {
                top = edgeHeight;
            } else {
                panelHidden = true;
                top = 0;
            }

            int width = screenWidth;
            int areaH;
            // The bottom margin is left out of the area only while the board still fits beside it.
            if ((areaH = screenHeight - top) > bottomMargin + boardH) {
                areaH -= bottomMargin;
            }
            // Frame width is 85% of the screen plus 18 pixels for the bar column; its height is
            // 90% of the area but never below boardH.
            int frameW = width * 85 / 100 + 18;
            int frameH;
            if ((frameH = areaH * 90 / 100) < boardH) {
                frameH = boardH;
            }
            int frameX = (screenWidth - frameW) / 2;
            int frameY = top + (areaH - frameH) / 2;
            // The board is made square. Example 240x320 screen, top 80, bottom margin 20: area 240
            // minus 20 = 220, frameH 198, frameW 222; 198 < 213, so the board is 198x198.
            if (frameH < frameW - 9) {
                boardH = frameH;
                boardW = frameH;
            } else {
                if (frameW < screenWidth) {
                    boardH = frameW;
                    boardW = frameW;
                }
                frameH = boardH;
                frameY = top + (areaH - frameH) / 2;
            }
            // When the frame is wider than the board plus 18, the board and bar column are centred
            // instead. Example: 198 + 18 = 216, frameX = (240 - 216) / 2 = 12.
            if (frameW > boardW + 18) {
                int framedW = boardW + 18;
                frameX = (screenWidth - framedW) / 2;
            }
            boardX = frameX;
            boardY = frameY;
            panelHeight = top;
            boardFrame.setBounds(boardX, boardY, boardW, boardH);

            // Puzzle cells touch, so the grid is the exact cell block centred in the board and the
            // poster layer starts at the same point.
            if (puzzleMode) {
                int gridW = cW * cols;
                int gridH = cH * rows;
                gridX = boardX + (boardW - gridW) / 2;
                gridY = boardY + (boardH - gridH) / 2;
                posterX = gridX;
                posterY = gridY;
            } else {
                int innerW = boardW - (boardFrame.getBottomInset() + boardFrame.getLeftInset());
                int innerH = boardH - (boardFrame.getRightInset() + boardFrame.getTopInset());
                posterX = boardX + (boardW - posterW) / 2;
                posterY = boardY + (boardH - posterH) / 2;
                // Spare inner width is split into cols + 1 equal gaps, at least 2 pixels. Example:
                // inner 190, cW 40, 4 columns gives (190 - 160) / 5 = 6, stepX 46 and gridW 46 * 4
                // - 6 = 178.
                gapX = (innerW - cW * cols) / (cols + 1);
                if ((gapY = (innerH - cH * rows) / (rows + 1)) < 2) {
                    gapY = 2;
                }
                if (gapX < 2) {
                    gapX = 2;
                }
                int stepX = gapX + cW;
                int stepY = gapY + cH;
                int gridW = stepX * cols - gapX;
                int gridH = stepY * rows - gapY;
                gridX = boardX + (boardW - gridW) / 2;
                gridY = boardY + (boardH - gridH) / 2;
                // Shrink the gaps when the grid overlaps the soft key area or exceeds the screen
                if (gridX < sideMargin && screenHeight - bottomMargin < gridY + gridH || gridW > screenWidth) {
                    // Gaps are recomputed from the whole screen less margins and 10 pixels, taking
                    // the smaller axis and at least 2; this needs cols and rows of 2 or more,
                    // since cols - 1 and rows - 1 are divisors.
                    int fitX = (screenWidth - (sideMargin << 1) - 10 - cW * cols) / (cols - 1);
                    int fitY = (screenHeight - bottomMargin - 10 - cH * rows) / (rows - 1);
                    int min;
                    if ((min = Math.min(fitY, fitX)) < 2) {
                        min = 2;
                    }
                    gapX = min;
                    gapY = min;
                    stepX = gapX + cW;
                    stepY = gapY + cH;
                    gridW = stepX * cols - gapX;
                    gridH = stepY * rows - gapY;
                    gridX = boardX + (boardW - gridW) / 2;
                    gridY = boardY + (boardH - gridH) / 2;
                }
                if (gridX < sideMargin && screenHeight - bottomMargin < gridY + gridH) {
                    boardClipped = true;
                }
                // Tests whether the second column and the row above the last one are also out of
                // view, using one step less in each direction.
                if (gridX + stepX < sideMargin && screenHeight - bottomMargin < gridY + gridH - stepY) {
                    boardClippedEdge = true;
                }
            }

            int barX;
            // The bar goes 9 pixels right of the board when the board plus 18 fits; otherwise it
            // sits against the right screen edge. Example: 12 + 198 + 18 = 228 < 240, so barX = 12
            // + 198 + 9 = 219.
            if (frameX + boardW + 18 < screenWidth) {
                barX = frameX + boardW + 9;
            } else {
                barX = screenWidth - 9;
            }
            int barY;
            // Normally the 121-pixel bar is centred on the frame; when that would reach the bottom
            // margin and the bar touches the right margin, it is pinned just above the bottom
            // margin.
            if (frameY + (frameH + 121) / 2 >= screenHeight - bottomMargin && barX + 9 >= screenWidth - sideMargin) {
                barY = screenHeight - 121 - bottomMargin;
            } else {
                barY = frameY + (frameH - 121) / 2;
            }
            progressX = barX;
            progressY = barY;
            return;
        }

        // Windowed layout: 25% of the height, capped by screenHeight - reserveTop. Example 320
        // tall: 80. It then keeps header and strip, header only, the edge strip alone, or nothing,
        // as room allows.
        if ((panelHeight = screenHeight * 25 / 100) > screenHeight - reserveTop) {
            panelHeight = screenHeight - reserveTop;
        }
        int edgeHeight = Menu.getHeight(edgeR);
        int stripHeight = Menu.getHeight(strip);
        // The strip needs 80% of its height on top of the edge and header; otherwise only the
        // header is kept.
        if (panelHeight > edgeHeight + stripHeight * 80 / 100 + headerH) {
            panelY = panelHeight - headerH;
            stripY = (panelHeight - Menu.getHeight(strip)) / 2;
            return;
        }
        if (panelHeight > edgeHeight + headerH) {
            panelY = panelHeight - headerH;
            return;
        }
        // Too short for the header: the top area shrinks to the edge image alone, leaving panelY
        // and stripY at -1.
        if (panelHeight > edgeHeight) {
            panelHeight = edgeHeight;
            return;
        }
        panelHidden = true;
        panelHeight = 0;
    }

    /**
     * Tiles the background over the whole screen. When scrolling, the offset moves one pixel per
     * call and wraps at the image width; columns start at -1 so the gap the shift opens on the
     * left is covered.
     */
    public static void drawBackground(Graphics g) {
        if (scrolling) {
            scrollOffset = (scrollOffset + 1) % backgroundW;
        } else {
            scrollOffset = 0;
        }
        int countX = screenWidth / backgroundW + 1;
        int countY = screenHeight / backgroundH + 1;
        for (int i = 0; i < countY; i++) {
            for (int k = -1; k < countX; k++) {
                Menu.drawImage(g, topBackground, k * backgroundW + scrollOffset, i * backgroundH);
            }
        }
    }

    public static void setScrolling(boolean enabled) {
        scrolling = enabled;
    }

    /**
     * Draws the top edge: edgeC tiled across the width, edgeR repeated over a 65-pixel zone at
     * each side, then the level title on the left and the star count out of 25 on the right when a
     * level is current.
     */
    public static void drawHeader(Graphics g, boolean curve) {
        if (panelHidden) {
            return;
        }

        int n = screenWidth / edgeW + 1;
        for (int i = -1; i < n; i++) {
            Menu.drawImage(g, edgeC, i * edgeW, 0);
        }

        // Enough copies to cover 65 pixels; the left zone is filled leftwards from x = 65, the
        // right zone rightwards from screenWidth - 65.
        n = 65 / underlineW + 1;
        for (int i = 1; i < n + 1; i++) {
            Menu.drawImage(g, edgeR, 65 - i * underlineW, 0);
        }

        for (int i = 0; i < n; i++) {
            Menu.drawImage(g, edgeR, screenWidth - 65 + i * underlineW, 0);
        }

        Menu.drawImage(g, edgeL, screenWidth - 65 - stripW, 0);
        Menu.drawImageRegion(g, edgeL, 65, 0, 20, 2);

        if (Levels.current != -1) {
            font.drawString(g, font.encode(Levels.titles[Levels.current]), 1, 0, screenWidth, stripH, 8, false);
            font.drawString(g, font.encode(new StringBuffer().append(Levels.stars[Levels.current]).append("/")
                    .append(25).toString()), 0, 0, screenWidth - 1, stripH, 10, false);
        }

        // Only drawn when layoutBoard found room for it.
        if (stripY != -1) {
            Menu.drawCentered(g, strip, stripY);
        }
    }

    /**
     * Tiles the header row and draws a message code centred in it; msg -1 draws the row alone.
     * Nothing is drawn when layoutBoard left panelY at -1.
     */
    public static void drawPanel(Graphics g, int msg) {
        if (panelY == -1) {
            return;
        }
        int n = screenWidth / headerW + 1;
        for (int i = 0; i < n; i++) {
            Menu.drawImage(g, header, i * headerW, panelY);
        }
        if (msg != -1) {
            // A new message blinks for a few frames
            if (msg != lastPanelItem) {
                lastPanelItem = msg;
                blinkFrames = 8;
            }

            int y = panelHeight - headerH;
            // With blinkFrames starting at 8, text shows at counts 8, 6, 4, 2 and 0 and is hidden
            // at the odd ones, so it flashes four times and then stays lit at 0.
            if ((blinkFrames & 1) == 0) {
                font.drawCharCode(g, msg, 0, y, screenWidth, headerH, 12, false);
            }
            if (blinkFrames > 0) {
                blinkFrames--;
            }
        }
    }

    /**
     * Returns the one shared frame with its menu and content cleared; every caller gets the same
     * Panel instance.
     */
    public static Panel getBoardView() {
        boardFrame.menu = null;
        if (boardFrame.menu != null) {
            boardFrame.menu.setBounds(boardFrame.clipX, boardFrame.clipY, boardFrame.clipWidth, boardFrame.clipHeight);
        }
        boardFrame.setContent(null);
        return boardFrame;
    }

    /**
     * Loads the poster image for a 1-based level number and then gives the collector a chance to
     * run.
     */
    public static void loadPoster(int level) {
        String path = "";
        if (level > 0 && level <= 10) {
            path = "/posters/Classique_";
        } else if (10 < level && level <= 20) {
            path = "/posters/Reverse_";
        } else if (20 < level) {
            path = "/posters/Puzzle_";
        }

        if (level >= 0 && level < 10) {
            new StringBuffer().append(path).append("0").toString();
        }

        // The old poster is dropped first, so it is no longer referenced while the next one loads.
        poster = null;
        int index = level - 1;
        int resource = -1;
        // Levels 1 to 25 map to resource level + 12, for example level 11 gives index 10 and
        // resource 23; any other level leaves resource at -1.
        switch (index) {
        case 0:
            resource = 13;
            break;
        case 1:
            resource = 14;
            break;
        case 2:
            resource = 15;
            break;
        case 3:
            resource = 16;
            break;
        case 4:
            resource = 17;
            break;
        case 5:
            resource = 18;
            break;
        case 6:
            resource = 19;
            break;
        case 7:
            resource = 20;
            break;
        case 8:
            resource = 21;
            break;
        case 9:
            resource = 22;
            break;
        case 10:
            resource = 23;
            break;
        case 11:
            resource = 24;
            break;
        case 12:
            resource = 25;
            break;
        case 13:
            resource = 26;
            break;
        case 14:
            resource = 27;
            break;
        case 15:
            resource = 28;
            break;
        case 16:
            resource = 29;
            break;
        case 17:
            resource = 30;
            break;
        case 18:
            resource = 31;
            break;
        case 19:
            resource = 32;
            break;
        case 20:
            resource = 33;
            break;
        case 21:
            resource = 34;
            break;
        case 22:
            resource = 35;
            break;
        case 23:
            resource = 36;
            break;
        case 24:
            resource = 37;
            break;
        default:
            break;
        }
        poster = Menu.loadImage(resource, index + 20);
        collectGarbage(50);
    }

    /**
     * Shared reset for both level kinds: loads the poster, cuts it into columns x rowCount pieces,
     * measures popup text, clears every animation counter and marks all slots hidden. imageIndex
     * arrives 0-based and is turned into a level number.
     */
    private static void setupBoard(int columns, int rowCount, short[] tiles, int imageIndex) {
        boardClipped = false;

        ++imageIndex;
        loadPoster(imageIndex);
        posterW = Menu.getWidth(poster);
        posterH = Menu.getHeight(poster);
        sheet = new Skin(poster, columns, rowCount);
        pieceW = sheet.width;
        pieceH = sheet.height;

        // Keeps the 1-based number so resume can reload the same poster.
        sheetIndex = imageIndex;

        progressH = 117;
        playIcon = new Skin(46, 47, 46);
        cursorState = -1;
        cursorIndex = -1;
        perfectW = font.measureString("PERFECT");
        comboW = font.measureString("combo");
        // Banner height is two text lines; bonusW covers the label plus one digit.
        perfectH = font.getLineHeight() << 1;
        bonusW = font.measureString("BONUS ") + font.measureString("0");
        lineH = font.getLineHeight();
        zeroW = font.measureString("0");
        digitW = font.measureString("1");
        popupTimer = -1;
        bonusType = -1;
        popupType = -1;
        fadeTimer = -1;
        cols = columns;
        rows = rowCount;
        tileCount = cols * rows;
        tileIds = tiles;
        flipCounter = -1;
        tileStates = new short[tileCount];
        // Every slot starts hidden (-1), including slots that are never revealed.
        for (int i = 0; i < tileCount; i++) {
            tileStates[i] = -1;
        }
        // Poster size plus frame extents; layoutBoard(true) replaces boardW and boardH afterwards.
        boardW = posterW + board.extentX(7) + board.extentX(6);
        boardH = posterH + board.extentY(4) + board.extentY(5);
        previewTimer = -1;
        pausedTotal = 0;
        boardFrame.setTiledImage(null, false);
        boardFrame.setBackgroundColor(277248);
    }

    /**
     * Opens a level with separate tile images. Each id in tiles must be 0 to 15, since it indexes
     * 16-slot arrays; id n loads resources 48 + n and 64 + n, once per distinct id.
     */
    public static void openLevel(int columns, int rowCount, short[] tiles, int imageIndex) {
        setupBoard(columns, rowCount, tiles, imageIndex);
        puzzleMode = false;
        previews = new Image[16];
        activeTiles = new Image[16];
        collectGarbage(50);

        // The null test skips ids already loaded, so a pair of equal ids loads its images once.
        for (int i = 0; i < tileCount; ++i) {
            if (previews[tileIds[i]] == null || activeTiles[tileIds[i]] == null) {
                switch (tileIds[i]) {
                case 0:
                    previews[tileIds[i]] = Menu.loadImage(48, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(64, 48);
                    break;
                case 1:
                    previews[tileIds[i]] = Menu.loadImage(49, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(65, 48);
                    break;
                case 2:
                    previews[tileIds[i]] = Menu.loadImage(50, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(66, 48);
                    break;
                case 3:
                    previews[tileIds[i]] = Menu.loadImage(51, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(67, 48);
                    break;
                case 4:
                    previews[tileIds[i]] = Menu.loadImage(52, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(68, 48);
                    break;
                case 5:
                    previews[tileIds[i]] = Menu.loadImage(53, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(69, 48);
                    break;
                case 6:
                    previews[tileIds[i]] = Menu.loadImage(54, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(70, 48);
                    break;
                case 7:
                    previews[tileIds[i]] = Menu.loadImage(55, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(71, 48);
                    break;
                case 8:
                    previews[tileIds[i]] = Menu.loadImage(56, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(72, 48);
                    break;
                case 9:
                    previews[tileIds[i]] = Menu.loadImage(57, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(73, 48);
                    break;
                case 10:
                    previews[tileIds[i]] = Menu.loadImage(58, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(74, 48);
                    break;
                case 11:
                    previews[tileIds[i]] = Menu.loadImage(59, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(75, 48);
                    break;
                case 12:
                    previews[tileIds[i]] = Menu.loadImage(60, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(76, 48);
                    break;
                case 13:
                    previews[tileIds[i]] = Menu.loadImage(61, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(77, 48);
                    break;
                case 14:
                    previews[tileIds[i]] = Menu.loadImage(62, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(78, 48);
                    break;
                case 15:
                    previews[tileIds[i]] = Menu.loadImage(63, 47);
                    activeTiles[tileIds[i]] = Menu.loadImage(79, 48);
                    break;
                default:
                    break;
                }
            }
        }

        // A flip lasts 7 frames; with flipSteps 1 a turning slot shows its old face for the first
        // two frames and its new face afterwards.
        flipSteps = 1;
        flipDuration = 7;
        // The cell size comes from the first slot's image, so all tile images are expected to
        // share one size.
        cW = Menu.getWidth(previews[tileIds[0]]);
        cH = Menu.getHeight(previews[tileIds[0]]);
        largeTileH = Menu.getHeight(activeTiles[tileIds[0]]);
        largeTileW = Menu.getWidth(activeTiles[tileIds[0]]);
        layoutBoard(true);
        // When the bottom-left corner is hidden, pair up the tiles there and reveal them
        if (boardClipped) {
            if (tileIds[cols * rows - 1] != tileIds[cols * (rows - 1)]) {
                int index;
                for (index = 0; tileIds[index] != tileIds[cols * rows - 1]; index++) {
                }
                short swap = tileIds[index];
                tileIds[index] = tileIds[cols * (rows - 1)];
                tileIds[cols * (rows - 1)] = swap;
            }

            // Several fades in a row work because fadeTile is only blocked once fadeTimer is above
            // 0; all these slots fade on the same timer.
            fadeTile(cols * rows - 1);
            fadeTile(cols * (rows - 1));
            if (boardClippedEdge) {
                if (tileIds[cols * rows - 2] != tileIds[cols * (rows - 1) + 1]) {
                    int index;
                    for (index = 0; tileIds[index] != tileIds[cols * rows - 2]; index++) {
                    }
                    short swap = tileIds[index];
                    tileIds[index] = tileIds[cols * (rows - 1) + 1];
                    tileIds[cols * (rows - 1) + 1] = swap;
                }

                fadeTile(cols * rows - 2);
                fadeTile(cols * (rows - 1) + 1);
                if (tileIds[cols * (rows - 1) - 1] != tileIds[cols * (rows - 2)]) {
                    int index;
                    for (index = 0; tileIds[index] != tileIds[cols * (rows - 1) - 1]; index++) {
                    }
                    short swap = tileIds[index];
                    tileIds[index] = tileIds[cols * (rows - 2)];
                    tileIds[cols * (rows - 2)] = swap;
                }

                fadeTile(cols * (rows - 1) - 1);
                fadeTile(cols * (rows - 2));
                if (tileIds[cols * (rows - 1) - 2] != tileIds[cols * (rows - 2) + 1]) {
                    int index;
                    for (index = 0; tileIds[index] != tileIds[cols * (rows - 1) - 2]; index++) {
                    }
                    short swap = tileIds[index];
                    tileIds[index] = tileIds[cols * (rows - 2) + 1];
                    tileIds[cols * (rows - 2) + 1] = swap;
                }

                fadeTile(cols * (rows - 1) - 2);
                fadeTile(cols * (rows - 2) + 1);
            }
        }

        // Taken after loading and layout, so that work is not counted against the time limit.
        startTime = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Opens a level whose tiles are pieces of the poster: tileIds selects which piece each slot
     * shows, cells are sheet-cell sized with no gaps, and flips last 5 frames.
     */
    public static void loadFreeLevel(int columns, int rowCount, short[] tiles, int imageIndex) {
        setupBoard(columns, rowCount, tiles, imageIndex);
        puzzleMode = true;
        flipSteps = puzzleFlipSteps;
        flipDuration = flipSteps;
        cW = sheet.extentX(0);
        cH = sheet.extentY(0);
        gapX = 0;
        gapY = 0;

        layoutBoard(true);
    }

    /**
     * Frees the images and clears the tile arrays; cols = 0 makes later selectTile and fadeTile
     * calls do nothing.
     */
    public static void dispose() {
        releaseResources();
        highlightImage = null;
        tileIds = null;
        tileStates = null;
        highlightTiles = null;
        cols = 0;
        rows = 0;
        Loader.release();
    }

    /**
     * Rebuilds what releaseResources freed from the kept sheetIndex, tileIds, cols and rows, then
     * adds the time since pauseTimer to pausedTotal. pauseTimer must have been called for this
     * pause, or an older pauseStart is used.
     */
    public static void resume() {
        loadPoster(sheetIndex);
        sheet = new Skin(poster, cols, rows);
        playIcon = new Skin(46, 47, 46);
        boardFrame.setTiledImage(null, false);
        boardFrame.setBackgroundColor(277248);

        if (!puzzleMode) {
            previews = new Image[16];
            activeTiles = new Image[16];

            for (int i = 0; i < tileCount; ++i) {
                if (previews[tileIds[i]] == null || activeTiles[tileIds[i]] == null) {
                    switch (tileIds[i]) {
                    case 0:
                        previews[tileIds[i]] = Menu.loadImage(48, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(64, 48);
                        break;
                    case 1:
                        previews[tileIds[i]] = Menu.loadImage(49, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(65, 48);
                        break;
                    case 2:
                        previews[tileIds[i]] = Menu.loadImage(50, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(66, 48);
                        break;
                    case 3:
                        previews[tileIds[i]] = Menu.loadImage(51, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(67, 48);
                        break;
                    case 4:
                        previews[tileIds[i]] = Menu.loadImage(52, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(68, 48);
                        break;
                    case 5:
                        previews[tileIds[i]] = Menu.loadImage(53, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(69, 48);
                        break;
                    case 6:
                        previews[tileIds[i]] = Menu.loadImage(54, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(70, 48);
                        break;
                    case 7:
                        previews[tileIds[i]] = Menu.loadImage(55, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(71, 48);
                        break;
                    case 8:
                        previews[tileIds[i]] = Menu.loadImage(56, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(72, 48);
                        break;
                    case 9:
                        previews[tileIds[i]] = Menu.loadImage(57, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(73, 48);
                        break;
                    case 10:
                        previews[tileIds[i]] = Menu.loadImage(58, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(74, 48);
                        break;
                    case 11:
                        previews[tileIds[i]] = Menu.loadImage(59, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(75, 48);
                        break;
                    case 12:
                        previews[tileIds[i]] = Menu.loadImage(60, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(76, 48);
                        break;
                    case 13:
                        previews[tileIds[i]] = Menu.loadImage(61, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(77, 48);
                        break;
                    case 14:
                        previews[tileIds[i]] = Menu.loadImage(62, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(78, 48);
                        break;
                    case 15:
                        previews[tileIds[i]] = Menu.loadImage(63, 47);
                        activeTiles[tileIds[i]] = Menu.loadImage(79, 48);
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        // 9999 marks a level without time limit
        if (startTime != 9999) {
            pausedTotal += (int) (System.currentTimeMillis() / 1000) - pauseStart;
        }

        layoutBoard(true);
        Loader.release();
    }

    public static void pauseTimer() {
        pauseStart = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Frees images and skins but keeps tileIds, tileStates and the timers, so resume can rebuild
     * the same level.
     */
    public static void releaseResources() {
        Loader.release();
        if (playIcon != null) {
            playIcon.release();
            playIcon = null;
        }

        if (sheet != null) {
            sheet.release();
            sheet = null;
        }

        poster = null;
        if (previews != null) {
            for (int i = 0; i < 16; ++i) {
                previews[i] = null;
            }
            previews = null;
        }

        if (activeTiles != null) {
            for (int i = 0; i < 16; ++i) {
                activeTiles[i] = null;
            }
            activeTiles = null;
        }
    }

    /**
     * Called each frame. Maps elapsed seconds, minus pauses, to 0..100 and sets soft key 2; key
     * code -7 cuts short a skippable banner or the preview.
     */
    public static void updateState(int key) {
        if (startTime == 9999) {
            timePercent = 100;
        } else {
            int elapsed = (int) (System.currentTimeMillis() / 1000) - startTime - pausedTotal;
            // Scaled to 110 and shifted by 10, so the bar empties before the limit. Example limit
            // 150: elapsed 0 gives 100, 75 gives 55 - 10 = 45, 136 gives 10 - 10 = 0. timeLimit
            // must be nonzero when a limit is used.
            if ((timePercent = (timeLimit - elapsed) * 110 / timeLimit - 10) > 100) {
                timePercent = 100;
            }
            if (timePercent < 0) {
                timePercent = 0;
            }
        }

        // Banners 0, 1 and 8 can be skipped; popupTimer 0 makes paintBoard end them on the next
        // frame.
        if (popupTimer >= 0 && (popupType == 0 || popupType == 1 || popupType == 8)) {
            Menu.setSoftKey(2, 1);
            if (key == -7) {
                popupTimer = 0;
            }
        } else if (previewTimer > 0) {
            Menu.setSoftKey(2, 1);
            if (key == -7) {
                previewTimer = -1;
            }
        } else {
            Menu.setSoftKey(2, 0);
        }
    }

    /**
     * Draws one frame of the board and advances every counter; calling it once per frame sets the
     * pace of all animations.
     */
    public static void paintBoard(Graphics g) {
        // In puzzle mode the gaps are 0, so cells touch.
        int stepX = gapX + cW;
        int stepY = gapY + cH;

        // uncovered poster pieces
        if (!puzzleMode) {
            // Uncovered slot i shows poster piece i, by slot position and not by tile id; tiles
            // mode only.
            for (int i = 0; i < tileCount; i++) {
                if (tileStates[i] == 0) {
                    int col = i % cols;
                    int row = i / cols;
                    sheet.drawTile(g, i, posterX + col * pieceW, posterY + row * pieceH);
                }
            }
        }

        // hidden tiles
        for (int i = 0; i < tileCount; i++) {
            int col = i % cols;
            int row = i / cols;
            // Hidden look for state -1, for state 2 once flipCounter reaches flipSteps - 1, for
            // state 3 during its first two frames, and for state 5 once the fade passes 5. Example
            // puzzle flip of 5: state 2 shows its face at counts 0 and 1, nothing at 2 and 3, and
            // the hidden look at 4.
            if (tileStates[i] == -1 || tileStates[i] == 2 && flipCounter >= flipSteps - 1
                    || tileStates[i] == 3 && flipCounter <= 1 || tileStates[i] == 5 && fadeTimer >= 5) {
                if (puzzleMode) {
                    Menu.fillRect(g, gridX + col * stepX, gridY + row * stepY, cW, cH, 277248);
                    Menu.drawRect(g, gridX + col * stepX, gridY + row * stepY, cW, cH, 9868950);
                } else {
                    Menu.setColor(g, 277248);
                    Menu.drawBorder(g, gridX + col * stepX - 1, gridY + row * stepY - 1, cW + 2, cH + 2, 1);
                    Menu.setColor(g, 9868950);
                    Menu.drawEdge(g, gridX + col * stepX - 1, gridY + row * stepY - 1, cW + 2, cH + 2, 1);
                }
            }
        }

        // visible tiles
        for (int i = 0; i < tileCount; i++) {
            // Visible look for state 1, the other half of each flip, state 4 up to fade frame 5,
            // uncovered slots in puzzle mode, state 6 on four frames out of every eight, and state
            // 7 always. This loop runs after the hidden one, so where both apply the face wins.
            if (tileStates[i] == 1 || tileStates[i] == 3 && flipCounter >= flipSteps - 1
                    || tileStates[i] == 2 && flipCounter <= 1 || tileStates[i] == 4 && fadeTimer <= 5
                    || tileStates[i] == 0 && puzzleMode || tileStates[i] == 6 && (GameCanvas.frame & 7) > 3
                    || tileStates[i] == 7) {
                int col = i % cols;
                int row = i / cols;
                if (puzzleMode) {
                    sheet.drawTile(g, tileIds[i], gridX + col * stepX, gridY + row * stepY);
                    Menu.drawRect(g, gridX + col * stepX, gridY + row * stepY, cW, cH, 9868950);
                } else {
                    Menu.drawImage(g, previews[tileIds[i]], gridX + col * stepX, gridY + row * stepY);
                }
            }
        }

        if (fadeTimer >= 0) {
            // The fade advances one per frame over 10 frames; in puzzle mode it jumps to 10 and
            // settles in this same call.
            fadeTimer = puzzleMode ? 10 : fadeTimer + 1;
        }

        // At the end, fading-in slots become uncovered (0) and fading-out slots hidden (-1).
        if (fadeTimer == 10) {
            fadeTimer = -1;
            for (int i = 0; i < tileCount; i++) {
                if (tileStates[i] == 4) {
                    tileStates[i] = 0;
                } else if (tileStates[i] == 5) {
                    tileStates[i] = -1;
                }
            }
        }

        if (flipCounter >= 0) {
            ++flipCounter;
        }

        // Example tile level: selectTile sets 0 and the counter reaches 7 after seven frames, when
        // turning-visible slots become 1 and turning-hidden slots -1.
        if (flipCounter == flipDuration) {
            flipCounter = -1;
            for (int i = 0; i < tileCount; i++) {
                if (tileStates[i] == 3) {
                    tileStates[i] = 1;
                } else if (tileStates[i] == 2) {
                    tileStates[i] = -1;
                }
            }
        }

        // Each listed slot gets two nested rectangles, on the cell edge and one pixel outside it.
        if (highlightTiles != null) {
            for (int i = 0; i < highlightTiles.length; i++) {
                if (highlightTiles[i] != -1) {
                    int col = highlightTiles[i] % cols;
                    int row = highlightTiles[i] / cols;
                    Menu.drawRect(g, gridX + col * stepX, gridY + row * stepY, cW, cH, highlightColor);
                    Menu.drawRect(g, gridX + col * stepX - 1, gridY + row * stepY - 1, cW + 2, cH + 2,
                            highlightColor);
                }
            }
        }

        // The cursor is hidden while a flip runs, while cursorState is not -1, and after the first
        // fade frame (fadeTimer 0 or -1 still shows it).
        if (cursorIndex != -1 && flipCounter < 0 && cursorState == -1 && fadeTimer <= 0) {
            int col = cursorIndex % cols;
            int row = cursorIndex / cols;
            Menu.drawImage(g, cursorImage, gridX + (cW - cursorW) / 2 + col * stepX,
                    gridY + (cH - cursorH) / 2 + row * stepY);
        }

        // enlarged tile preview: one, two or four copies
        if (previewTimer >= 0) {
            if (previewCount == 1) {
                int offsetX = (boardW - largeTileW) / 2;
                int offsetY = (boardH - largeTileH) / 2;
                Menu.drawImage(g, activeTiles[previewTile], boardX + offsetX, boardY + offsetY);
            } else {
                int spaceX = (boardW - (largeTileW << 1)) / 3;
                int spaceY;
                if (previewCount == 2) {
                    spaceY = (boardH - largeTileH) / 2;
                } else {
                    spaceY = (boardH - (largeTileH << 1)) / 3;
                    Menu.drawImage(g, activeTiles[previewTile], boardX + (spaceX << 1) + largeTileW,
                            boardY + (spaceY << 1) + largeTileH);
                    Menu.drawImage(g, activeTiles[previewTile], boardX + spaceX, boardY + (spaceY << 1) + largeTileH);
                }
                Menu.drawImage(g, activeTiles[previewTile], boardX + (spaceX << 1) + largeTileW, boardY + spaceY);
                Menu.drawImage(g, activeTiles[previewTile], boardX + spaceX, boardY + spaceY);
            }
            ++previewTimer;
        }

        // The preview lasts 20 frames unless updateState cuts it short.
        if (previewTimer == 20) {
            previewTimer = -1;
        }

        if (matchTimer >= 0) {
            ++matchTimer;
        }

        // After 20 frames the blinking slots settle back to visible.
        if (matchTimer == 20) {
            for (int i = 0; i < tileCount; ++i) {
                if (tileStates[i] == 6) {
                    tileStates[i] = 1;
                }
            }
            matchTimer = -1;
        }

        // The timer is decremented before drawing, so frames run from 1 up to popupDuration + 1.
        if (popupTimer >= 0) {
            --popupTimer;
            if (popupType != 1 && popupType != 0) {
                if (popupType == 8) {
                    // Banner 8: the text slides in over (popupDuration - 14) / 2 frames, holds
                    // centred for 14 with a three-frame shake, then slides out. Example 28: slide
                    // in to frame 6, shake at 7, 8 and 9, centred to 20, out from 21.
                    int frame = popupDuration - popupTimer;
                    int textX;
                    if (frame >= 0 && frame < (popupDuration - 14) / 2) {
                        textX = frame * (screenWidth / 2 + perfectW) / ((popupDuration - 14) / 2) - 3 * perfectW / 2;
                    } else if ((popupDuration + 14) / 2 <= frame && frame < popupDuration + 3) {
                        textX = (frame - (popupDuration + 14) / 2) * (screenWidth / 2 + perfectW)
                                / ((popupDuration - 14) / 2) + (screenWidth - perfectW) / 2;
                    } else {
                        int shake = 0;
                        if (frame == (popupDuration - 14) / 2) {
                            shake = 1;
                        } else if (frame == (popupDuration - 14) / 2 + 1) {
                            shake = -1;
                        } else if (frame == (popupDuration - 14) / 2 + 2) {
                            shake = 1;
                        }
                        textX = (screenWidth - perfectW) / 2 + shake;
                    }
                    // The band grows by 2 * screenWidth / popupDuration per frame, covering the
                    // screen by half the duration.
                    Menu.fillRect(g, 0, (screenHeight - perfectH) / 2, (frame * screenWidth << 1) / popupDuration,
                            perfectH, 14906998);
                    font.drawString(g, "PERFECT", textX, (screenHeight - perfectH) / 2, bonusW, perfectH, 1, false);
                    font.drawString(g, "combo", textX + (perfectW - comboW) / 2, screenHeight / 2, bonusW, perfectH,
                            1, false);
                }
            } else {
                int frame = popupDuration - popupTimer;
                // Banners 0 and 1 split popupDuration - 14 into thirds. Example 31: slideInEnd 5,
                // holdEnd 11, slideOutStart 25, slideLength 5. The top line slides in by frame 5
                // and out to the right from 25.
                int slideInEnd = (popupDuration - 14) / 3;
                int holdEnd = 2 * (popupDuration - 14) / 3;
                int slideOutStart = 2 * (popupDuration - 14) / 3 + 14;
                int slideLength = (popupDuration - 14) / 3;
                int topX;
                if (frame >= 0 && frame < slideInEnd) {
                    topX = frame * (screenWidth / 2 + bonusW) / slideLength - 3 * bonusW / 2;
                } else if (slideOutStart <= frame && frame < popupDuration + 3) {
                    topX = (frame - slideOutStart) * (screenWidth / 2 + bonusW) / slideLength
                            + (screenWidth - bonusW) / 2;
                } else {
                    int shake = 0;
                    if (frame == slideInEnd) {
                        shake = 1;
                    } else if (frame == slideInEnd + 1) {
                        shake = -1;
                    } else if (frame == slideInEnd + 2) {
                        shake = 1;
                    }
                    topX = (screenWidth - bonusW) / 2 + shake;
                }
                // The bottom line waits off the right edge until slideInEnd, slides left until
                // holdEnd, holds with a shake mirrored to the top line, then leaves to the left
                // from slideOutStart.
                int bottomX;
                if (frame >= 0 && frame < slideInEnd) {
                    bottomX = screenWidth;
                } else if (slideInEnd <= frame && frame < holdEnd) {
                    bottomX = screenWidth - (frame - slideInEnd) * (screenWidth + bonusW) / 2 / slideLength;
                } else if (slideOutStart <= frame && frame < popupDuration + 3) {
                    bottomX = (screenWidth - bonusW) / 2 - (frame - slideOutStart) * (screenWidth + bonusW) / 2
                            / slideLength;
                } else {
                    int shake = 0;
                    if (frame == holdEnd) {
                        shake = 1;
                    } else if (frame == holdEnd + 1) {
                        shake = -1;
                    } else if (frame == holdEnd + 2) {
                        shake = 1;
                    }
                    bottomX = (screenWidth - bonusW) / 2 - shake;
                }
                // The top band grows from the left from frame 0; the lower one grows from the
                // right edge only after slideInEnd, both at 3 * screenWidth / popupDuration per
                // frame.
                int barStart;
                if (frame > slideInEnd) {
                    if ((frame - slideInEnd) * screenWidth * 3 / popupDuration < screenWidth) {
                        barStart = screenWidth - (frame - slideInEnd) * screenWidth * 3 / popupDuration;
                    } else {
                        barStart = 0;
                    }
                } else {
                    barStart = screenWidth;
                }
                Menu.fillRect(g, 0, screenHeight / 2 - lineH, frame * screenWidth * 3 / popupDuration, lineH,
                        14906998);
                Menu.fillRect(g, barStart, screenHeight / 2 + lineH, screenWidth, lineH, 14906998);
                if (popupType == 1) {
                    font.drawString(g, "COMBO 4", topX - zeroW / 2, screenHeight / 2 - lineH, bonusW, lineH, 1,
                            false);
                    font.drawString(g, "BONUS 3", bottomX - zeroW / 2, screenHeight / 2 + lineH, bonusW, lineH, 1,
                            false);
                } else if (popupType == 0) {
                    font.drawString(g, "COMBO 3", topX - zeroW / 2, screenHeight / 2 - lineH, bonusW, lineH, 1,
                            false);
                    font.drawString(g, "BONUS 1", bottomX - zeroW / 2, screenHeight / 2 + lineH, bonusW, lineH, 1,
                            false);
                }
            }
            // bonus seconds rising next to the chrono bar
            if (bonusType != -1 && (popupTimer > popupDuration / 4 + popupDuration / 2 || (GameCanvas.frame & 7) > 3)) {
                String text = "";
                // Types 2 to 7 give 10 to 60; any other type draws an empty string.
                if (bonusType == 2) {
                    text = "10";
                } else if (bonusType == 3) {
                    text = "20";
                } else if (bonusType == 4) {
                    text = "30";
                } else if (bonusType == 5) {
                    text = "40";
                } else if (bonusType == 6) {
                    text = "50";
                } else if (bonusType == 7) {
                    text = "60";
                }
                font.drawString(g, text, bonusX, bonusY, digitW << 1, lineH, 1, false);
                bonusY--;
            }
        } else {
            // Reached the frame after the countdown passes 0, clearing both kinds so the next
            // showPopup starts clean.
            popupTimer = -1;
            bonusType = -1;
            popupType = -1;
        }
    }

    /**
     * Accepts -1 (no cursor) up to tileCount - 1 and ignores anything else; ignored too while a
     * flip is past its first frame.
     */
    public static void setCursor(int index) {
        if (-1 <= index && index < tileCount) {
            if (flipCounter > 0) {
                return;
            }
            cursorIndex = index;
            cursorState = -1;
        }
    }

    /**
     * Starts a flip: hidden turns to 3, visible to 2, other states are refused. Only flipCounter >
     * 0 blocks, so a second select before the next paint joins the same flip and both slots turn
     * together.
     */
    public static boolean selectTile(int index) {
        if (flipCounter > 0) {
            return false;
        }
        // cols is 0 after dispose, so calls then are refused.
        if (cols == 0) {
            return false;
        }
        if (index >= 0 && index < tileCount) {
            if (tileStates[index] == -1) {
                tileStates[index] = 3;
            } else {
                if (tileStates[index] != 1) {
                    return false;
                }
                tileStates[index] = 2;
            }
            flipCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Starts a fade on one slot: uncovered (0) fades back to hidden, any other state fades to
     * uncovered. Calls are ignored once the shared timer is past 0; each accepted call restarts it
     * at 0.
     */
    public static void fadeTile(int index) {
        if (fadeTimer > 0) {
            return;
        }

        if (index >= 0 && index < tileCount) {
            if (cols == 0) {
                return;
            }
            if (tileStates[index] == 0) {
                tileStates[index] = 5;
            } else {
                tileStates[index] = 4;
            }
            fadeTimer = 0;
        }
    }

    /**
     * True while a flip, fade, preview or match blink runs; banners and bonus labels are not
     * counted.
     */
    public static boolean isAnimating() {
        if (flipCounter < 0 && fadeTimer < 0 && previewTimer < 0 && matchTimer < 0) {
            return false;
        }
        return true;
    }

    /**
     * Shows count enlarged copies of tile id tile for 20 frames. Ignored during a running preview
     * and in puzzle mode, where no large images are loaded; tile must be an id loaded by
     * openLevel.
     */
    public static void startPreview(int tile, byte count) {
        if (previewTimer > 0) {
            return;
        }

        if (puzzleMode) {
            return;
        }

        previewTimer = 0;
        previewTile = tile;
        previewCount = count;
    }

    /**
     * Every visible slot with this id starts the match blink; others are left alone. matchTimer
     * restarts even when no slot matched.
     */
    public static void markMatches(int tileId) {
        for (int i = 0; i < tileCount; ++i) {
            if (tileStates[i] == 1 && tileIds[i] == tileId) {
                tileStates[i] = 6;
            }
        }

        matchTimer = 0;
    }

    /**
     * The array is kept, not copied, so later changes by the caller show on the next frame; null
     * removes all highlights.
     */
    public static void setHighlight(int color, int[] tiles) {
        highlightColor = color;
        highlightTiles = tiles;
    }

    /**
     * Types 0, 1 and 8 start a banner; any other type starts a bonus label at the top of the
     * filled part of the bar, three digit widths to its left. Example timePercent 45: filled 45 *
     * 117 / 100 = 52, empty 65, bonusY = progressY + 65.
     */
    public static void showPopup(int type) {
        if (type != 0 && type != 1 && type != 8) {
            int filled = timePercent * progressH / 100;
            int empty = progressH - filled;
            bonusType = type;
            bonusX = progressX - 3 * digitW;
            bonusY = progressY + empty;
            // A bonus leaves popupType alone, so a running banner keeps playing but its countdown
            // restarts at 28.
            popupDuration = 28;
        } else {
            popupType = type;
            if (type == 0) {
                popupDuration = 31;
            }
            if (type == 1) {
                popupDuration = 31;
            }
            if (type == 8) {
                popupDuration = 28;
            }
        }

        popupTimer = popupDuration;
    }

    /**
     * Draws the bar at progressX/progressY: a 9x121 outer border, a 7x119 inner one, then a
     * 5-pixel column 117 high, empty part on top and filled part below, split by timePercent from
     * the last updateState.
     */
    public static void drawProgress(Graphics g) {
        int filled = timePercent * progressH / 100;
        int empty = progressH - filled;

        // blink when little time is left
        if (timePercent < 20) {
            blink = !blink;
        } else {
            blink = false;
        }

        if (blink) {
            Menu.setColor(g, 16711680);
        } else {
            Menu.setColor(g, 16776960);
        }

        Menu.drawBorder(g, progressX, progressY, 9, 121, 1);
        Menu.setColor(g, 0);
        Menu.drawBorder(g, progressX + 1, progressY + 1, 7, 119, 1);
        int x = progressX + 1 + 1;
        int y = progressY + 1 + 1;
        Menu.fillRect(g, x, y, 5, empty, 6532324);
        Menu.fillRect(g, x, y + empty, 5, filled, 65280);
    }

    /**
     * Seconds left after removing paused time; negative once the limit is passed.
     */
    public static int getRemainingTime() {
        int elapsed = (int) (System.currentTimeMillis() / 1000) - startTime - pausedTotal;
        return timeLimit - elapsed;
    }

    public static void setTimeLimit(int seconds) {
        timeLimit = seconds;
    }

    /**
     * Moving the start later adds time: +10 raises getRemainingTime by 10 and lowers elapsed time
     * in updateState.
     */
    public static void adjustStartTime(int seconds) {
        startTime += seconds;
    }

    /**
     * Checks memory on one call in fifteen: after a check the counter is set to 14 and the next 14
     * calls return early. System.gc runs only when free memory is at most threshold% of total;
     * example threshold 50 and total 2,000,000 bytes: collect when 1,000,000 or less is free.
     */
    private static void collectGarbage(int threshold) {
        if (gcCounter > 0) {
            --gcCounter;
            return;
        }
        gcCounter = 14;
        long totalMemory = Runtime.getRuntime().totalMemory();
        if (Runtime.getRuntime().freeMemory() > totalMemory * threshold / 100L) {
            return;
        }
        System.gc();
    }
}
