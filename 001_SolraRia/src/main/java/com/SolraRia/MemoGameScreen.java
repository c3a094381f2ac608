/*
 * Runs a table-driven menu screen: each state takes a layout mode, title, list items and soft keys
 * from stateTable, and each outcome of a state (0 for back, 1 upward for confirm or the chosen
 * item) indexes its transitions row to get the next state. setMode picks the first state and loads
 * shared art, enter sets up the current state, getStatus animates the background and turns the
 * pending key into an outcome each tick, paint draws, and leave commits nextState for the next
 * enter. Transition codes of 100 and above become return values other than 0 and 1.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * firstRun, showHud, sharedText, sawIntro and gameOver are static, so their values outlive any one
 * instance; setMode reads sawIntro and sharedText and clears gameOver, while the rest of the
 * fields belong to this screen.
 */
public final class MemoGameScreen
        implements Widget {
    /**
     * One row per state, indexed by the outcome getStatus computes: entry 0 for back, entry n for
     * confirm on list item n-1, or the fixed outcomes of mode 4 states. Values below 100 are state
     * numbers stored as is; 100 and above are action codes getStatus handles. Example: state 0
     * with its second item confirmed gives outcome 2, which reads 112 and makes getStatus return
     * 22.
     */
    private int[][] transitions = {
            {-1, 8, 112, 1, 2, 3, 4, 5},
            {0, 1, 6},
            {0, 20, 21, 22, 23},
            {0, 24, 25, 26},
            {0, 0},
            {0, 100},
            {1, 6, 6, 6, 6, 6},
            {8, 8, 8, 8},
            {0, 36, 37, 38, 7, 9, 35},
            {8, 19, 15},
            {0, 8, 8, 8},
            {110, 110, 16, 18, 13, 12, 17},
            {11, 28, 29, 30, 31},
            {11, 13, 14},
            {13, 14, 14, 14, 14, 14},
            {9, 9},
            {11, 111},
            {11, 0},
            {11, 8},
            {9, 9},
            {2, 2},
            {2, 2},
            {2, 2},
            {2, 2},
            {3, 3},
            {3, 3},
            {3, 3},
            {0, 0},
            {12, 12},
            {12, 12},
            {12, 12},
            {12, 12},
            {8, 102, 103},
            {8, 105, 106},
            {8, 108, 109},
            {8, -1, 35, 101, 104, 107},
            {8, -1, 36, 101},
            {8, -1, 37, 104},
            {8, -1, 38, 107},
            {8, 113}
    };
    /**
     * Replaces row 0 of transitions when Utils.getWaplinkMode() is 0; it drops the 112 entry so
     * the outcomes after it shift down by one, matching defaultStateRow's shorter item list.
     */
    private int[] defaultTransitions = {-1, 8, 1, 2, 3, 4, 5};
    /**
     * One row per state. Entry 0 is the layout mode and entry 1 the title text id. In mode 2,
     * entry 2 is the message text id, entry 3 the item count and items start at 4; otherwise entry
     * 2 is the item count (also copied into textId) and items start at 3. The two soft key ids
     * follow the items in mode 2, mode 3 and state 19, and sit right at index 3 otherwise.
     * Example: row 1 {3, 8, 2, 62, 12, 3, 0} has items 62 and 12 and soft keys 3 and 0 at indexes
     * 5 and 6.
     */
    private int[][] stateTable = {
            {3, 26, 7, 7, 6, 8, 49, 19, 11, 9, -1, 0},
            {3, 8, 2, 62, 12, 3, 0},
            {3, 49, 4, 58, 42, 43, 44, 3, 0},
            {3, 19, 3, 42, 43, 44, 3, 0},
            {0, 11, 17, -1, 0},
            {1, 10, 65, 1, 0},
            {3, 12, 5, 0, 1, 2, 3, 4, 3, 0},
            {3, 28, 3, 33, 34, 35, 3, 0},
            {3, 7, 6, 42, 43, 44, 36, 29, 68, 3, 0},
            {3, 29, 2, 30, 31, 3, 0},
            {3, 28, 3, 33, 34, 35, 3, 0},
            {3, 67, 6, 37, 39, 24, 8, 49, 18, 3, 0},
            {3, 49, 4, 58, 42, 43, 44, 3, 0},
            {3, 8, 2, 62, 12, 3, 0},
            {3, 12, 5, 0, 1, 2, 3, 4, 3, 0},
            {1, 31, 32, 3, 0},
            {1, 39, 41, 1, 0},
            {1, 26, 64, 1, 0},
            {1, 26, 63, 1, 0},
            {4, 29, 2, 30, 31, 3, 0},
            {0, 49, 59, -1, 0},
            {0, 49, 53, -1, 0},
            {0, 49, 54, -1, 0},
            {0, 49, 55, -1, 0},
            {0, 42, 42, -1, 0},
            {0, 43, 43, -1, 0},
            {0, 44, 44, -1, 0},
            {4, 26, 31, -1, 0},
            {0, 49, 52, -1, 0},
            {0, 49, 53, -1, 0},
            {0, 49, 54, -1, 0},
            {0, 49, 55, -1, 0},
            {2, 69, 81, 2, 82, 83, 3, 0},
            {2, 69, 81, 2, 82, 83, 3, 0},
            {2, 69, 81, 2, 82, 83, 3, 0},
            {4, 68, 31, 3, 0},
            {4, 42, 31, 3, 0},
            {4, 43, 31, 3, 0},
            {4, 44, 31, 3, 0},
            {0, 70, 31, -1, 0}
    };
    /**
     * Shorter main menu row used with defaultTransitions: six items instead of seven, with item 6
     * removed, so the remaining items still line up with the shifted transition outcomes.
     */
    private static int[] defaultStateRow = {3, 26, 6, 7, 8, 49, 19, 11, 9, -1, 0};
    private BitmapFont textRenderer;
    private int lineHeight;
    private Image cursorImage;
    private Image symbolImage;
    /**
     * Key code for the next getStatus call, 0 meaning none; getStatus clears it after each tick,
     * so a key acts at most once. Here -5 and -7 confirm, -6 goes back, and -1 to -4 step through
     * posters or edit the name.
     */
    private int pendingKey;
    private int canvasWidth;
    private int centerX;
    private int canvasHeight;
    private int leftX;
    private int listX;
    private int panelTop;
    private int rightX;
    private int innerWidth;
    private int panelHeight;
    /**
     * Share of the panel height given to the upper pane: 100 except in mode 2, where enter sets 70
     * so the list fits below the message.
     */
    private int ratioPercent;
    private int splitHeight;
    private int lowerPanelY;
    private int lowerPanelHeight;
    private int headerHeight;
    /**
     * Layout mode from stateTable entry 0: 0 and 1 show a message pane, 2 a message above a list,
     * 3 a list only, and 4 a view chosen per state.
     */
    private int screenMode;
    private int titleTextId;
    private int itemCount;
    private int itemOffset;
    private int textId;
    private int leftSoftKey;
    private int rightSoftKey;
    /**
     * Focus index remembered per state when an item is confirmed, so buildList restores the same
     * item when the state is shown again; setMode sizes it to the number of stateTable rows.
     */
    private int[] savedFocus;
    /**
     * Static, so only the first setMode call in the run that gets neither 1 nor 23 opens title
     * state 27.
     */
    private static boolean firstRun = true;
    private static boolean showHud;
    /**
     * enter always reads state; getStatus writes nextState when an outcome is chosen and leave
     * copies it into state.
     */
    private int state;
    private int nextState;
    private OptionList listMenu;
    private Sprite sprite;
    private int focusedItem;
    private Pane pane;
    private TextLayout messageBox;
    private Image scrollArrowImage;
    private Image tileImage;
    private int tileWidth;
    private int tileHeight;
    private String nameBuffer;
    private int cursorPos;
    private char[] measuredText;
    private int titleBarHeight;
    private Image titleBanner;
    private int titleBannerHeight;
    private int titleOffsetY;
    private Sprite bubbleSprite;
    private Sprite waveSprite;
    private Image scrollImage;
    // Each effect slot: kind (-1 when free), base x, current x, y, fade countdown.
    private int[][] effects;
    private int boardTop;
    private int scrollStep;
    private int scrollOffsetY;
    private int frameCounter;
    private int waveOffset;
    private int waveY;
    private int wavePeriod;
    private int waveRandom;
    private int waveFrame;
    private boolean waveDirection;
    private int posterX;
    private int posterY;
    private Sprite optionSprite;
    private Image lockedPosterImage;
    /**
     * 1-based poster number used in states 35 to 39, -1 when none; unlocked flags are read at
     * selectedIndex - 1. leave keeps it only for states 35 to 39.
     */
    private int selectedIndex;
    /**
     * Group of the selected poster: 42 for 1 to 10, 43 for 11 to 20, 44 for 21 and above; paint
     * also passes this value to drawStringAt as the label to draw.
     */
    private int selectionGroup;
    private int blinkFrame;
    private int hitRadius;
    /**
     * Countdowns set to 8 on poster navigation and lowered once per paint; while they run the
     * counter and group label blink.
     */
    private int shakeFrames;
    private int shakeFramesB;
    private int posterHeight;
    /**
     * Top-left anchor of the four arrow buttons, placed by setRange at top centre (0), bottom
     * centre (1), left middle (2) and right middle (3); created in enter and dropped in leave.
     */
    private int[][] hitRects;
    /**
     * Which arrow buttons are drawn and react to taps, recomputed on each getStatus tick from
     * state and selectedIndex.
     */
    private boolean[] enabledButtons;
    /**
     * Message shown by state 39; setMode may prefix extra text to it when called with 23.
     */
    public static char[] sharedText;
    public static boolean sawIntro;
    public static boolean gameOver;

    /**
     * Stores the key for the next getStatus call; a second call before that tick overwrites the
     * first.
     */
    public final void setKey(int value) {
        this.pendingKey = value;
    }

    /**
     * Ignores its argument and drops any pending key.
     */
    public final void clearKey(int value) {
        this.pendingKey = 0;
    }

    public final void notifyPause(int value) {
    }

    /**
     * Recomputes the whole layout from the canvas size; enter calls it again after each state
     * change because the header, margin and poster positions depend on state. A width change
     * clears all bubble effects and restarts the frame counter, so bubble positions computed for
     * the old width are not reused. Example: height 320 gives a gap of 6, so the panel starts 6
     * below the header and is 12 shorter than the space under it.
     */
    public final void setRange(int width, int height, int depth) {
        if (this.canvasWidth != width) {
            this.frameCounter = 0;
            for (int i = 0; i < 7; ++i) {
                this.effects[i][0] = -1;
            }
        }
        this.canvasWidth = width;
        this.centerX = this.canvasWidth >> 1;
        this.canvasHeight = height;
        // Poster states reserve room for the poster plus the pane's top and bottom insets; every
        // other state passes -1 as the margin before PuzzleBoard lays itself out.
        if (this.state == 35 || this.state == 36 || this.state == 37 || this.state == 38) {
            PuzzleBoard.margin = this.posterHeight + this.pane.getBottomInset() + this.pane.getTopInset();
        } else {
            PuzzleBoard.margin = -1;
        }
        PuzzleBoard.layout(false);
        this.headerHeight = PuzzleBoard.topBarHeight;
        // The title state needs a header at least as tall as the title image.
        if (this.state == 27 && this.headerHeight < this.titleBarHeight) {
            this.headerHeight = this.titleBarHeight;
        }
        // Two percent of the height, left above and below the panel; 320 gives 6.
        int gap = (this.canvasHeight << 1) / 100;
        this.leftX = Utils.getSoftKeyWidth() / 2;
        this.listX = Utils.getSoftKeyWidth() + 4;
        this.rightX = this.canvasWidth - Utils.getSoftKeyWidth();
        this.innerWidth = this.rightX - this.listX - 4;
        this.panelTop = this.headerHeight + gap;
        this.panelHeight = this.canvasHeight - this.headerHeight - (gap << 1);
        // Example: a 200-pixel panel at 70 percent gives a 140-pixel upper part, and the lower
        // part starts 140 below panelTop with 60 pixels left.
        this.splitHeight = this.panelHeight * this.ratioPercent / 100;
        this.lowerPanelY = this.panelTop + this.splitHeight;
        this.lowerPanelHeight = this.panelHeight - this.splitHeight;
        // optionSprite, hitRects and pane must already exist here; enter creates them before it
        // calls setRange. The poster is centred in the space below the top bar, and the four
        // buttons sit at the panel's top and bottom centre and its left and right middle.
        if (this.state == 35 || this.state == 36 || this.state == 37 || this.state == 38) {
            int imageWidth;
            int imageHeight;
            // Size comes from the real poster when this poster is unlocked, else from the locked
            // placeholder, so posterX and posterY centre whichever image paint will draw.
            if (GameData.unlocked[GameData.currentSlot][this.selectedIndex - 1]) {
                imageWidth = Utils.getImageWidth(PuzzleBoard.posterImage);
                imageHeight = Utils.getImageHeight(PuzzleBoard.posterImage);
            } else {
                imageWidth = Utils.getImageWidth(this.lockedPosterImage);
                imageHeight = Utils.getImageHeight(this.lockedPosterImage);
            }
            this.posterX = (this.canvasWidth - imageWidth) / 2;
            this.posterY = (this.canvasHeight - PuzzleBoard.topBarHeight - imageHeight) / 2 + PuzzleBoard.topBarHeight;
            this.hitRects[0][0] = (this.rightX - this.optionSprite.getFrameWidth(0)) / 2 + this.leftX;
            this.hitRects[0][1] = this.panelTop;
            this.hitRects[1][0] = (this.rightX - this.optionSprite.getFrameWidth(1)) / 2 + this.leftX;
            this.hitRects[1][1] = this.panelTop + this.panelHeight - this.optionSprite.getFrameHeight(1);
            this.hitRects[2][0] = this.leftX;
            this.hitRects[2][1] = (this.panelHeight - this.optionSprite.getFrameHeight(2)) / 2 + this.panelTop;
            this.hitRects[3][0] = this.leftX + this.rightX - this.optionSprite.getFrameWidth(3);
            this.hitRects[3][1] = (this.panelHeight - this.optionSprite.getFrameHeight(3)) / 2 + this.panelTop;
        }
        if (this.state == 27) {
            // Banner top starts at 35 percent of the height and is pulled up so it ends on screen,
            // then moved down so the title centre sits at most 15 percent of the banner height
            // below its top. Example: height 400 and banner 100 start it at 140.
            this.titleOffsetY = this.canvasHeight * 35 / 100;
            if (this.titleOffsetY + this.titleBannerHeight > this.canvasHeight) {
                this.titleOffsetY = this.canvasHeight - this.titleBannerHeight;
            }
            int titleCenter = (this.headerHeight - this.titleBarHeight) / 2 + this.titleBarHeight;
            if (titleCenter - this.titleOffsetY > this.titleBannerHeight * 15 / 100) {
                this.titleOffsetY = titleCenter - this.titleBannerHeight * 15 / 100;
            }
        }
        // Top of the tiled floor and reference line for bubble and wave heights: 40 percent down
        // the screen.
        this.boardTop = this.canvasHeight * 40 / 100;
        int areaHeight = this.panelHeight;
        int areaTop = this.panelTop;
        // The list takes 80 percent of its area, centred; in mode 2 that area is the lower part
        // below the message. Example: a 60-pixel lower part gives a 48-pixel list starting 6 below
        // its top.
        if (this.listMenu != null) {
            if (this.screenMode == 2) {
                areaHeight = this.lowerPanelHeight;
                areaTop = this.lowerPanelY;
            }
            int listHeight = areaHeight * 80 / 100;
            int listTop = areaTop + (areaHeight - listHeight) / 2;
            this.listMenu.setBounds(this.listX, listTop, this.innerWidth, listHeight);
        }
        // The pane gets the upper split height in mode 2 and the full panel height otherwise.
        if (this.pane != null) {
            if (this.screenMode == 2) {
                areaHeight = this.splitHeight;
            }
            this.pane.setBounds(this.leftX, this.panelTop, this.rightX, areaHeight);
        }
    }

    /**
     * A tap on any live bubble pops it the same way reaching the floor does: kind 3 with a
     * five-tick fade. In poster states each enabled arrow whose anchor Utils.isNear reports within
     * hitRadius queues its key; when several match, the last check wins, so -4 beats -3.
     */
    public final void pointerPressed(int xPos, int yPos) {
        for (int i = 0; i < 7; ++i) {
            if (this.effects[i][0] == -1) continue;
            if (!Utils.isInRect(xPos, yPos, this.effects[i][2], this.effects[i][3],
                    this.bubbleSprite.getFrameWidth(0), this.bubbleSprite.getFrameHeight(0))) continue;
            this.effects[i][0] = 3;
            this.effects[i][4] = 5;
        }
        switch (this.state) {
            case 35:
            case 36:
            case 37:
            case 38: {
                if (this.enabledButtons[0] && Utils.isNear(this.hitRects[0][0], this.hitRects[0][1], this.hitRadius)) {
                    this.pendingKey = -1;
                }
                if (this.enabledButtons[1] && Utils.isNear(this.hitRects[1][0], this.hitRects[1][1], this.hitRadius)) {
                    this.pendingKey = -2;
                }
                if (this.enabledButtons[2] && Utils.isNear(this.hitRects[2][0], this.hitRects[2][1], this.hitRadius)) {
                    this.pendingKey = -3;
                }
                if (this.enabledButtons[3] && Utils.isNear(this.hitRects[3][0], this.hitRects[3][1], this.hitRadius)) {
                    this.pendingKey = -4;
                }
            }
        }
    }

    public final void pointerDragged(int value, int value2) {
    }

    public final void pointerReleased(int value, int value2) {
    }

    /**
     * Must run before enter: it sets up the shared font, sprites and images, clears the effect
     * slots and chooses the first state. n of 1 starts at state 11, n of 23 at message state 39,
     * the first other call of the run at title state 27, and later calls at state 0. It also loads
     * the current slot's save once and resets gameOver.
     */
    public final void setMode(int n) {
        if (!PuzzleBoard.initialized) {
            PuzzleBoard.init();
        }
        PuzzleBoard.setScrolling(true);
        this.textRenderer = PuzzleBoard.textRenderer;
        this.lineHeight = this.textRenderer.getLineHeight();
        this.symbolImage = Utils.createImage(15, 11);
        this.cursorImage = ResourceLoader.loadImage(14, 11);
        this.textRenderer.setBackgroundSpacing(8, Utils.createImage(17, 11));
        this.textRenderer.setSpacing(-2);
        this.textRenderer.setSymbols(this.symbolImage, "[1234");
        this.selectedIndex = -1;
        this.selectionGroup = 42;
        this.posterHeight = -1;
        this.bubbleSprite = new Sprite(19, 11, 4, 1);
        this.waveSprite = new Sprite(10, 20, 11);
        this.scrollImage = Utils.createImage(21, 11);
        this.scrollStep = Utils.getImageWidth(this.scrollImage);
        this.scrollOffsetY = Utils.getImageHeight(this.scrollImage) / 2;
        // Wave span: width of frame 4 plus entry 4 of that frame's data; the wave travels this far
        // beyond the screen width before a pass ends.
        this.wavePeriod = this.waveSprite.getFrameWidth(4) + this.waveSprite.frames[4][4];
        this.waveDirection = false;
        this.effects = new int[7][10];
        for (int i = 0; i < 7; ++i) {
            this.effects[i][0] = -1;
        }
        // With no slot chosen yet, the three slot names start as texts 33 to 35.
        if (GameData.currentSlot == -1) {
            GameData.slotNames[0] = this.textRenderer.stringOf(33);
            GameData.slotNames[1] = this.textRenderer.stringOf(34);
            GameData.slotNames[2] = this.textRenderer.stringOf(35);
        }
        // When the waplink mode is 0, the main menu row and its transitions are swapped for the
        // shorter defaults together, keeping items and outcomes aligned.
        if (Utils.getWaplinkMode() == 0) {
            this.transitions[0] = this.defaultTransitions;
            this.stateTable[0] = defaultStateRow;
        }
        if (n == 1) {
            this.state = 11;
        } else if (n == 23) {
            // For mode 23, before the intro has been seen the message is text 74, a blank line and
            // text 73. Otherwise, if the selected level is not unlocked yet, it is unlocked, the
            // slot count grows by one, and text 84 plus a blank line goes before sharedText; else
            // if gameOver is set, text 85 goes first the same way. With neither, sharedText is
            // shown unchanged.
            if (!sawIntro) {
                sharedText = Utils.concatChars(BitmapFont.charsOf(74), this.textRenderer.encode("\n\n"));
                sharedText = Utils.concatChars(sharedText, BitmapFont.charsOf(73));
            } else if (!GameData.unlocked[GameData.currentSlot][ScreenManager.selectedLevel]) {
                GameData.slotCounts[GameData.currentSlot]++;
                GameData.unlocked[GameData.currentSlot][ScreenManager.selectedLevel] = true;
                sharedText = Utils.concatChars(this.textRenderer.encode("\n\n"), sharedText);
                sharedText = Utils.concatChars(BitmapFont.charsOf(84), sharedText);
            } else if (gameOver) {
                sharedText = Utils.concatChars(this.textRenderer.encode("\n\n"), sharedText);
                sharedText = Utils.concatChars(BitmapFont.charsOf(85), sharedText);
            }
            this.state = 39;
            // selectedIndex is 1-based while selectedLevel is 0-based.
            this.selectedIndex = ScreenManager.selectedLevel + 1;
        } else if (firstRun) {
            this.state = 27;
            firstRun = false;
        } else {
            this.state = 0;
            this.focusedItem = 1;
        }
        this.savedFocus = new int[this.stateTable.length];
        this.sprite = new Sprite(this.symbolImage, "[1234".length() - 1, 1);
        this.scrollArrowImage = Utils.createImage(13, 11);
        this.tileImage = Utils.createImage(18, 11);
        this.tileWidth = Utils.getImageWidth(this.tileImage);
        this.tileHeight = Utils.getImageHeight(this.tileImage);
        // GameData.loaded keeps later setMode calls from loading the slot again.
        if (GameData.currentSlot != -1 && !GameData.loaded) {
            GameData.loaded = Utils.loadGame(GameData.currentSlot + 1);
        }
        MemoGameScreen.gameOver = false;
        // Lays out for the chosen start state before enter runs; none of the start states (11, 39,
        // 27, 0) are poster states, so the poster branch of setRange is not reached here.
        this.setRange(Utils.getViewWidth(), Utils.getViewHeight(), Utils.getOrientation());
        Utils.setSwipeEnabled(true);
    }

    /**
     * Reads the current state's row into screenMode, title, item count and soft keys, then builds
     * that mode's view. The HUD is hidden only for title state 27. Focus starts at 0 here and
     * buildList then restores the list's remembered focus.
     */
    public final void enter() {
        Utils.setEnabled(showHud = this.state != 27);
        this.pendingKey = 0;
        this.screenMode = this.stateTable[this.state][0];
        this.titleTextId = this.stateTable[this.state][1];
        // Soft keys follow the items only when the row lists items: mode 2 skips the text id,
        // count and items, mode 3 and state 19 skip the items. Example: row 32 {2, 69, 81, 2, 82,
        // 83, 3, 0} gives index 3 + 3 = 6, soft keys 3 and 0.
        int transitionIndex = 3;
        if (this.screenMode == 2) {
            this.itemCount = this.stateTable[this.state][3];
            this.itemOffset = 4;
            this.textId = this.stateTable[this.state][2];
            transitionIndex += (this.itemCount + 1);
        } else {
            this.itemCount = this.stateTable[this.state][2];
            this.itemOffset = 3;
            this.textId = this.stateTable[this.state][2];
            if (this.screenMode == 3 || this.state == 19) {
                transitionIndex += this.itemCount;
            }
        }
        this.focusedItem = 0;
        this.leftSoftKey = this.stateTable[this.state][transitionIndex];
        this.rightSoftKey = this.stateTable[this.state][transitionIndex + 1];
        this.textRenderer.measureIndex(this.titleTextId);
        this.ratioPercent = 100;
        Utils.setClipDepth(0);
        modeSwitch:
        switch (this.screenMode) {
            case 0:
            case 1: {
                int category = -1;
                char[] text;
                switch (this.state) {
                    // Version text and a blank line, then the state's own text.
                    case 4: {
                        text = Utils.concatChars(this.textRenderer.encode(
                                Utils.getVersionString() + "\n\n"), BitmapFont.charsOf(this.textId));
                        break;
                    }
                    // States 24, 25 and 26 fall through into one score builder with category 0, 1
                    // or 2; the == -1 checks keep the first value set.
                    case 24:
                        category = 0;
                    case 25:
                        if (category == -1) {
                            category = 1;
                        }
                    case 26: {
                        if (category == -1) {
                            category = 2;
                        }
                        text = this.textRenderer.encode("");
                        // One line per filled score entry, -1 marking an empty one: text 79, the
                        // rank, the score through formatDigits with width 5, and the owner's slot
                        // name. Ranks below 10 get a leading space so they line up with two-digit
                        // ranks.
                        for (int i = 0; i < GameData.rowSizes[category]; ++i) {
                            if (GameData.scores[category][i] == -1) continue;
                            String ownerName = GameData.slotNames[GameData.stamps[category][i]];
                            char[] line = Utils.concatChars(text, BitmapFont.charsOf(79));
                            if (i + 1 < 10) {
                                line = Utils.concatChars(line, this.textRenderer.encode(" "));
                            }
                            line = Utils.concatChars(line, this.textRenderer.encode(
                                    (i + 1) + " : "));
                            line = Utils.concatChars(line, this.textRenderer.encode(
                                    Utils.formatDigits(GameData.scores[category][i], 5) + " - "));
                            text = Utils.concatChars(line, this.textRenderer.encode(
                                    ownerName + "\n\n"));
                        }
                        break;
                    }
                    // State 39 shows sharedText as setMode assembled it.
                    case 39: {
                        text = sharedText;
                        break;
                    }
                    default: {
                        // Other message states use the cached language string for their text id.
                        text = GameScreen.langCache[this.textId].toCharArray();
                        break;
                    }
                }
                this.showMessage(text, false);
                break;
            }
            // Shows the message followed by " ( <text 79> <n> ). ", where n is the level number
            // within its game: states 32, 33 and 34 use level + 1, gameBLevel + 1 - 10 and
            // gameCLevel + 1 - 20. Example: gameBLevel 14 in state 33 gives n = 5. Any other mode
            // 2 state leaves the switch with no view built.
            case 2: {
                this.ratioPercent = 70;
                int n = -1;
                switch (this.state) {
                    // Case 32 falls into 33 but n is already set, so the 33 branch does nothing;
                    // case 34 leaves n at -1 for the check below.
                    case 32:
                        n = GameData.level + 1;
                    case 33:
                        if (n == -1) {
                            n = GameData.gameBLevel + 1;
                            n -= 10;
                        }
                        break;
                    case 34:
                        break;
                    default:
                        break modeSwitch;
                }
                if (n == -1) {
                    n = GameData.gameCLevel + 1;
                    n -= 20;
                }
                String label = this.textRenderer.stringOf(this.textId);
                label = label + " ( " + this.textRenderer.stringOf(79) + " " + n + " ). ";
                char[] labelText = this.textRenderer.encode(label);
                showMessage(labelText, false);
                this.buildList();
                break;
            }
            case 3: {
                this.buildList();
                switch (this.state) {
                    // The sound item shows symbol frame 1 when sound is off and frame 0 when on.
                    case 1:
                    case 13: {
                        this.listMenu.setItemView(0, this.sprite);
                        if (!Utils.isSoundOn()) {
                            this.listMenu.itemFrames[0] = 1;
                            break;
                        }
                        this.listMenu.itemFrames[0] = 0;
                        break;
                    }
                    // Language lists mark the item whose index equals the current language with
                    // symbol frame 0.
                    case 6:
                    case 14: {
                        this.listMenu.itemFrames[Utils.getLanguage()] = 0;
                        this.listMenu.setItemView(Utils.getLanguage(), this.sprite);
                    }
                }
                break;
            }
            case 4: {
                switch (this.state) {
                    // States 35 to 38 fall through each other and only the first unset check takes
                    // effect: 35 and 36 start at poster 1, 37 at 11 and 38 at 21, unless a
                    // selection kept by leave is still set.
                    case 35: {
                        if (this.selectedIndex == -1) {
                            this.selectedIndex = 1;
                        }
                    }
                    case 36: {
                        if (this.selectedIndex == -1) {
                            this.selectedIndex = 1;
                        }
                    }
                    case 37: {
                        if (this.selectedIndex == -1) {
                            this.selectedIndex = 11;
                        }
                    }
                    case 38: {
                        if (this.selectedIndex == -1) {
                            this.selectedIndex = 21;
                        }
                        // Arrow sprite and button arrays are created here only when absent; leave
                        // drops them, so each poster visit builds them again.
                        if (this.optionSprite == null) {
                            this.optionSprite = new Sprite(11, 11, 1, 4);
                        }
                        if (this.enabledButtons == null) {
                            this.enabledButtons = new boolean[4];
                        }
                        if (this.hitRects == null) {
                            this.hitRects = new int[4][2];
                        }
                        // Unlocked posters are loaded for drawing. For a locked one the real
                        // poster is loaded only to measure posterHeight, then dropped, and the
                        // placeholder is drawn instead. posterHeight keeps its first measured
                        // value, so the board margin stays the same from poster to poster.
                        if (GameData.unlocked[GameData.currentSlot][this.selectedIndex - 1]) {
                            PuzzleBoard.loadPoster(this.selectedIndex);
                            if (this.posterHeight == -1) {
                                this.posterHeight = Utils.getImageHeight(PuzzleBoard.posterImage);
                            }
                        } else {
                            if (this.lockedPosterImage == null) {
                                this.lockedPosterImage = Utils.createImage(12, 11);
                            }
                            if (this.posterHeight == -1) {
                                PuzzleBoard.loadPoster(this.selectedIndex);
                                this.posterHeight = Utils.getImageHeight(PuzzleBoard.posterImage);
                                PuzzleBoard.posterImage = null;
                            }
                        }
                        // The isNear radius is twice the height of arrow frame 1.
                        this.hitRadius = this.optionSprite.getFrameHeight(1) << 1;
                        this.pane = PuzzleBoard.getBoardFrame();
                        this.pane.setBackground(this.tileImage, true);
                        break;
                    }
                    // Name entry: the list is shown but not selectable, and editing starts at the
                    // first character of the current slot's name.
                    case 19: {
                        this.buildList();
                        this.listMenu.selectable = false;
                        this.cursorPos = 0;
                        this.nameBuffer = GameData.slotNames[GameData.currentSlot];
                        break;
                    }
                    case 27: {
                        this.titleBarHeight = Utils.getImageHeight(PuzzleBoard.titleImage);
                        this.titleBanner = Utils.createImage(22, 12);
                        this.titleBannerHeight = Utils.getImageHeight(this.titleBanner);
                    }
                }
            }
        }
        // Lays out again now that this state's pane, list and poster sizes are known.
        this.setRange(Utils.getViewWidth(), Utils.getViewHeight(), Utils.getOrientation());
        Utils.setSoftKeys(this.leftSoftKey, this.rightSoftKey);
        // State 11 stops effects; any other state starts channel 0 with argument -1 unless it is
        // already playing, so moving between menus does not restart it.
        if (this.state == 11) {
            EffectManager.stop();
        } else if (!EffectManager.isPlaying(0)) {
            EffectManager.play(0, -1);
        }
    }

    /**
     * Reuses one OptionList and fills it from the current row's items. Mode 2 lists go in the
     * lower panel part, states 7 and 10 list the slot names instead of text ids, and others fill
     * the whole panel. Focus is restored from savedFocus, so returning to a state keeps the last
     * confirmed item.
     */
    private void buildList() {
        if (this.listMenu == null) {
            this.listMenu = new OptionList();
        }
        int[] itemIds = new int[this.itemCount];
        System.arraycopy(this.stateTable[this.state], this.itemOffset, itemIds, 0, this.itemCount);
        if (this.screenMode == 2) {
            this.listMenu.setItemIds(this.textRenderer, itemIds, this.listX, this.lowerPanelY,
                    this.innerWidth, this.lowerPanelHeight, 4, 1, true, false);
        } else if (this.state == 7 || this.state == 10) {
            this.listMenu.itemLabels = GameData.slotNames;
            this.listMenu.useLabels = true;
            this.listMenu.initList(this.textRenderer, GameData.slotNames.length, this.listX,
                    this.panelTop, this.innerWidth, this.panelHeight, 4, 1, true, false, 0);
        } else {
            this.listMenu.setItemIds(this.textRenderer, itemIds, this.listX, this.panelTop,
                    this.innerWidth, this.panelHeight, 4, 1, true, false);
        }
        this.listMenu.focusIndex = this.savedFocus[this.state];
    }

    /**
     * Wraps the text in a layout with scroll arrows inside the shared board frame pane, which also
     * gets the tiled background; in mode 2 the pane is cut to the upper split height.
     */
    private void showMessage(char[] text, boolean bl) {
        this.messageBox = new TextLayout(this.textRenderer, text, this.leftX,
                this.panelTop, this.rightX, this.panelHeight, 4);
        this.messageBox.setArrowOffsets(0, -1, 0, 0);
        this.messageBox.setStyle(true, 4, 4, 16751104, 16777215);
        this.messageBox.setArrows(true, this.scrollArrowImage);
        this.pane = PuzzleBoard.getBoardFrame();
        int n = this.screenMode == 2 ? this.splitHeight : this.panelHeight;
        this.pane.setBounds(this.leftX, this.panelTop, this.rightX, n);
        this.pane.setBackground(this.tileImage, true);
        this.pane.setContent(this.messageBox);
    }

    /**
     * Called once per tick. Outside the title state it advances the wave and spawns, moves and
     * pops bubbles, then turns pendingKey into an outcome for the current mode. Returns 0 when no
     * outcome was chosen, 1 when nextState has been set for leave, and other codes for action
     * entries of 100 and above.
     */
    public final int getStatus() {
        int n = -1;
        if (this.state != 27) {
            // Six wave poses of nine frames each, changing every second tick: frameCounter 14
            // gives (7 % 6) * 9 = 9, so paint draws frames 9 to 17.
            this.waveFrame = this.frameCounter / 2 % 6 * 9;
            // Vertical swing of up to 10 percent of the space below the floor line, following
            // Utils.getTrigValue of the counter modulo 360.
            int amplitude = (this.canvasHeight - this.boardTop) * 10 / 100;
            int swing = Utils.getTrigValue(this.frameCounter % 360) * amplitude / 65670;
            // At the start of each pass the wave turns around and takes a new height offset of
            // randomInt(0, 10) percent of the screen height.
            if (this.frameCounter % (this.canvasWidth + this.wavePeriod) == 0) {
                this.waveRandom = this.canvasHeight * Utils.randomInt(0, 10) / 100;
                this.waveDirection = !this.waveDirection;
            }
            this.waveY = this.boardTop + this.canvasHeight * 20 / 100 + swing + this.waveRandom;
            // When randomInt(0, 100) is below 5, one bubble is placed in the first free slot at
            // waveOffset shifted by entries 4 and 2 of the current frame's data, added in one
            // direction and subtracted in the other. It is freed at once if that x lies outside
            // the screen.
            if (Utils.randomInt(0, 100) < 5) {
                int searching = 1;
                for (int i = 0; i < 7 && searching != 0; i++) {
                    if (this.effects[i][0] != -1) continue;
                    if (this.waveDirection) {
                        this.effects[i][1] = this.waveOffset + this.waveSprite.frames[4 + this.waveFrame][4]
                                + this.waveSprite.frames[4 + this.waveFrame][2];
                    } else {
                        this.effects[i][1] = this.waveOffset - this.waveSprite.frames[4 + this.waveFrame][4]
                                - this.waveSprite.frames[4 + this.waveFrame][2];
                    }
                    this.effects[i][0] = Utils.randomInt(0, 2);
                    this.effects[i][3] = this.waveY;
                    this.effects[i][2] = this.effects[i][1];
                    if (0 > this.effects[i][1] || this.effects[i][1] > this.canvasWidth) {
                        this.effects[i][0] = -1;
                    }
                    searching = 0;
                }
            }
            // Each live bubble sways around its base x by up to 5 percent of the width and rises
            // one pixel per tick. Reaching exactly boardTop + 5 switches it to kind 3 with
            // countdown 5; the countdown drops each tick including this one, and the slot is freed
            // when it goes below 0, six ticks after the pop.
            for (int i = 0; i < 7; ++i) {
                if (this.effects[i][0] == -1) continue;
                int drift = this.canvasWidth * 5 / 100;
                int offset = Utils.getTrigValue((this.effects[i][1] + this.frameCounter) % 360) * drift / 65670;
                this.effects[i][2] = this.effects[i][1] + offset;
                this.effects[i][3]--;
                if (this.effects[i][3] - 5 == this.boardTop) {
                    this.effects[i][0] = 3;
                    this.effects[i][4] = 5;
                }
                if (this.effects[i][0] != 3) continue;
                this.effects[i][4]--;
                if (this.effects[i][4] >= 0) continue;
                this.effects[i][0] = -1;
            }
            // Moving one way the wave x runs from -wavePeriod up toward the width; moving the
            // other way it starts at width + wavePeriod and runs down. The sprite transform is 0
            // for the first direction and 2 for the second.
            if (this.waveDirection) {
                this.waveOffset = this.frameCounter % (this.canvasWidth + this.wavePeriod) - this.wavePeriod;
                this.waveSprite.setTransform(0);
            } else {
                this.waveOffset = this.canvasWidth - this.frameCounter % (this.canvasWidth + this.wavePeriod)
                        + this.wavePeriod;
                this.waveSprite.setTransform(2);
            }
            ++this.frameCounter;
        }
        switch (this.screenMode) {
            case 0:
            case 1: {
                // Message modes pass the key to the pane; confirm gives outcome 1 and back gives 0
                // unless the left soft key is -1. State 15 also resets the current slot on
                // confirm.
                this.pane.handleKey(this.pendingKey);
                if (this.pendingKey == -5 || this.pendingKey == -7) {
                    n = 1;
                    switch (this.state) {
                        case 15: {
                            GameData.resetSlot(GameData.currentSlot);
                            break;
                        }
                        default:
                            break;
                    }
                } else if (this.pendingKey == -6 && this.leftSoftKey != -1) {
                    n = 0;
                }
                break;
            }
            // Outcome is the focused item plus one, so item 0 reads transitions entry 1.
            case 2: {
                this.pane.handleKey(this.pendingKey);
                this.listMenu.moveFocus(this.pendingKey);
                this.focusedItem = this.listMenu.focusIndex;
                if (this.pendingKey == -5 || this.pendingKey == -7) {
                    n = this.focusedItem + 1;
                    this.savedFocus[this.state] = this.focusedItem;
                } else if (this.pendingKey == -6 && this.leftSoftKey != -1) {
                    n = 0;
                }
                break;
            }
            // Confirm applies side effects before the outcome: item 0 in states 1 and 13 toggles
            // sound and stops effects when sound turns off, states 6 and 14 set the language to
            // the item index, and states 7 and 10 save the slot being left, then switch to and
            // load the chosen one.
            case 3: {
                this.listMenu.moveFocus(this.pendingKey);
                this.focusedItem = this.listMenu.focusIndex;
                if (this.pendingKey == -5 || this.pendingKey == -7) {
                    switch (this.state) {
                        case 1:
                        case 13: {
                            if (this.focusedItem != 0) break;
                            Utils.setSoundOn(!Utils.isSoundOn());
                            if (Utils.isSoundOn()) break;
                            EffectManager.stop();
                            break;
                        }
                        case 6:
                        case 14: {
                            Utils.setLanguage(this.focusedItem);
                            break;
                        }
                        case 7:
                        case 10: {
                            if (GameData.currentSlot != -1) {
                                Utils.saveGame(GameData.currentSlot + 1);
                            }
                            GameData.currentSlot = this.focusedItem;
                            GameData.loaded = Utils.loadGame(GameData.currentSlot + 1);
                        }
                    }
                    n = this.focusedItem + 1;
                    this.savedFocus[this.state] = this.focusedItem;
                } else if (this.pendingKey == -6 && this.leftSoftKey != -1) {
                    n = 0;
                }
                break;
            }
            case 4: {
                switch (this.state) {
                    case 35:
                    case 36:
                    case 37:
                    case 38: {
                        // Left and right are on except at the first and last poster of a group (1,
                        // 11, 21 and 10, 20, 25). Up and down exist only in state 35; up is off in
                        // the first group and down in the last.
                        this.enabledButtons[3] = true;
                        this.enabledButtons[2] = true;
                        this.enabledButtons[1] = this.state == 35;
                        this.enabledButtons[0] = this.state == 35;
                        if (this.selectedIndex == 1) {
                            this.enabledButtons[2] = false;
                        }
                        if (this.selectedIndex == 11) {
                            this.enabledButtons[2] = false;
                        }
                        if (this.selectedIndex == 21) {
                            this.enabledButtons[2] = false;
                        }
                        if (this.selectedIndex == 20) {
                            this.enabledButtons[3] = false;
                        }
                        if (this.selectedIndex == 10) {
                            this.enabledButtons[3] = false;
                        }
                        if (this.selectedIndex == 25) {
                            this.enabledButtons[3] = false;
                        }
                        if (0 < this.selectedIndex && this.selectedIndex <= 10) {
                            this.selectionGroup = 42;
                            this.enabledButtons[0] = false;
                        } else if (10 < this.selectedIndex && this.selectedIndex <= 20) {
                            this.selectionGroup = 43;
                        } else if (20 < this.selectedIndex) {
                            this.selectionGroup = 44;
                            this.enabledButtons[1] = false;
                        }
                        // Confirm records the 0-based level and picks outcome 3 in states 36 to
                        // 38; state 35 uses 3, 4 or 5 by group, which its row maps to codes 101,
                        // 104 and 107. Example: poster 14 in state 35 gives outcome 4 and return
                        // 14.
                        if (this.pendingKey == -5 || this.pendingKey == -7) {
                            if (this.selectionGroup == 42) {
                                n = 3;
                            }
                            if (this.selectionGroup == 43) {
                                if (this.state == 35) {
                                    n = 4;
                                } else {
                                    n = 3;
                                }
                            }
                            if (this.selectionGroup == 44) {
                                if (this.state == 35) {
                                    n = 5;
                                } else {
                                    n = 3;
                                }
                            }
                            ScreenManager.selectedLevel = this.selectedIndex - 1;
                            break;
                        }
                        if (this.pendingKey == -6) {
                            n = 0;
                            break;
                        }
                        // Right and left step one poster and give outcome 2, whose transitions
                        // entry names the same poster state; when the new poster is unlocked the
                        // calling thread sleeps 500 ms before returning.
                        if (this.pendingKey == -4 && this.enabledButtons[3]) {
                            ++this.selectedIndex;
                            n = 2;
                            this.shakeFrames = 8;
                            if (!GameData.unlocked[GameData.currentSlot][this.selectedIndex - 1]) break;
                            try {
                                Thread.sleep(500L);
                            }
                            catch (InterruptedException ignored) {
                            }
                            Thread.yield();
                            break;
                        }
                        if (this.pendingKey == -3 && this.enabledButtons[2]) {
                            --this.selectedIndex;
                            n = 2;
                            this.shakeFrames = 8;
                            if (!GameData.unlocked[GameData.currentSlot][this.selectedIndex - 1]) break;
                            try {
                                Thread.sleep(500L);
                            }
                            catch (InterruptedException ignored) {
                            }
                            Thread.yield();
                            break;
                        }
                        // Down jumps to the first poster of the next group (11 or 21) and up to
                        // the first of the previous group (1 or 11); both also start the group
                        // label blink.
                        if (this.pendingKey == -2 && this.enabledButtons[1]) {
                            if (this.selectionGroup == 42) {
                                this.selectedIndex = 11;
                            }
                            if (this.selectionGroup == 43) {
                                this.selectedIndex = 21;
                            }
                            n = 2;
                            this.shakeFramesB = 8;
                            this.shakeFrames = 8;
                            if (!GameData.unlocked[GameData.currentSlot][this.selectedIndex - 1]) break;
                            try {
                                Thread.sleep(500L);
                            }
                            catch (InterruptedException ignored) {}
                            Thread.yield();
                            break;
                        }
                        if (this.pendingKey != -1 || !this.enabledButtons[0]) break;
                        if (this.selectionGroup == 43) {
                            this.selectedIndex = 1;
                        }
                        if (this.selectionGroup == 44) {
                            this.selectedIndex = 11;
                        }
                        n = 2;
                        this.shakeFramesB = 8;
                        this.shakeFrames = 8;
                        if (!GameData.unlocked[GameData.currentSlot][this.selectedIndex - 1]) break;
                        try {
                            Thread.sleep(500L);
                        }
                        catch (InterruptedException ignored) {}
                        Thread.yield();
                        break;
                    }
                    // -1 and -2 cycle the character at the cursor backward and forward, -3 and -4
                    // move the cursor within the name, confirm writes the edited name into the
                    // slot, and back leaves the slot name as it was.
                    case 19: {
                        switch (this.pendingKey) {
                            case -7:
                            case -5: {
                                GameData.slotNames[GameData.currentSlot] = this.nameBuffer;
                                n = 1;
                                break;
                            }
                            case -6: {
                                n = 0;
                                break;
                            }
                            case -1: {
                                this.cycleChar(this.cursorPos, -1);
                                break;
                            }
                            case -2: {
                                this.cycleChar(this.cursorPos, 1);
                                break;
                            }
                            case -3: {
                                if (this.cursorPos <= 0) break;
                                --this.cursorPos;
                                break;
                            }
                            case -4: {
                                if (this.cursorPos >= this.nameBuffer.length() - 1) break;
                                ++this.cursorPos;
                            }
                        }
                        break;
                    }
                    // The title state waits for confirm and then takes outcome 1.
                    case 27: {
                        if (this.pendingKey != -5 && this.pendingKey != -7) break;
                        n = 1;
                    }
                }
            }
        }
        // The key is consumed whatever the mode did with it.
        this.pendingKey = 0;
        if (n != -1) {
            // Action codes are handled here; a return of 1 after nextState is set means leave
            // moves to that state.
            this.nextState = this.transitions[this.state][n];
            switch (this.nextState) {
                // Codes 100, 101, 104, 107, 110, 111 and 112 only map to return values.
                case 100: {
                    return 21;
                }
                case 101: {
                    return 12;
                }
                case 112: {
                    return 22;
                }
                case 111: {
                    return 20;
                }
                case 110: {
                    return 19;
                }
                // Codes 102, 105 and 108 preselect the saved level of the matching game, 0-based
                // in selectedLevel and 1-based in selectedIndex.
                case 102: {
                    ScreenManager.selectedLevel = GameData.level;
                    this.selectedIndex = GameData.level + 1;
                    return 13;
                }
                case 105: {
                    ScreenManager.selectedLevel = GameData.gameBLevel;
                    this.selectedIndex = GameData.gameBLevel + 1;
                    return 15;
                }
                case 108: {
                    ScreenManager.selectedLevel = GameData.gameCLevel;
                    this.selectedIndex = GameData.gameCLevel + 1;
                    return 17;
                }
                // Codes 103, 106 and 109 clear the saved-game flag of game 0, 1 or 2 and open that
                // game's poster state.
                case 103: {
                    GameData.hasSavedGame[GameData.currentSlot][0] = false;
                    this.nextState = 36;
                    return 1;
                }
                case 106: {
                    GameData.hasSavedGame[GameData.currentSlot][1] = false;
                    this.nextState = 37;
                    return 1;
                }
                case 109: {
                    GameData.hasSavedGame[GameData.currentSlot][2] = false;
                    this.nextState = 38;
                    return 1;
                }
                case 104: {
                    return 14;
                }
                case 107: {
                    return 16;
                }
                // Poster states 36 to 38 are replaced by 32 to 34 when the slot has a saved game
                // for that game.
                case 36: {
                    if (GameData.hasSavedGame[GameData.currentSlot][0]) {
                        this.nextState = 32;
                        return 1;
                    }
                    this.nextState = 36;
                    return 1;
                }
                case 37: {
                    if (GameData.hasSavedGame[GameData.currentSlot][1]) {
                        this.nextState = 33;
                        return 1;
                    }
                    this.nextState = 37;
                    return 1;
                }
                case 38: {
                    if (GameData.hasSavedGame[GameData.currentSlot][2]) {
                        this.nextState = 34;
                        return 1;
                    }
                    this.nextState = 38;
                    return 1;
                }
                // Code 113 picks the poster state from selectedIndex: 11 to 20 go to 37, above 20
                // to 38, anything else to 36.
                case 113: {
                    if (this.selectedIndex <= 0 || this.selectedIndex > 10) {
                        if (10 < this.selectedIndex && this.selectedIndex <= 20) {
                            this.nextState = 37;
                            return 1;
                        }
                        if (20 < this.selectedIndex) {
                            this.nextState = 38;
                            return 1;
                        }
                    }
                    this.nextState = 36;
                    return 1;
                }
                // Entering state 8 without a chosen slot goes to state 10, which lists the slot
                // names, instead.
                case 8: {
                    if (GameData.currentSlot == -1) {
                        this.nextState = 10;
                    }
                    return 1;
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Steps the character at pos through a 63-character alphabet (space, A to Z, a to z, 0 to 9),
     * wrapping at both ends: '9' plus one gives space, space minus one gives '9', 'Z' plus one
     * gives 'a'. A character outside the alphabet has index -1, so forward gives space and
     * backward gives '9'.
     */
    private void cycleChar(int pos, int step) {
        int lastIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".length() - 1;
        int index = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".indexOf(this.nameBuffer.charAt(pos));
        if ((index += step) < 0) {
            index = lastIndex;
        } else if (index > lastIndex) {
            index = 0;
        }
        this.nameBuffer = Utils.replaceChar(this.nameBuffer, this.cursorPos,
                " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(index));
    }

    /**
     * Draws the background layers, then the header through a clip limited to headerHeight, then
     * the current mode's view clipped to the area below. The title state skips the animated layers
     * and resets the clip to draw over the whole screen.
     */
    public final void paint(Graphics graphics) {
        Utils.setClipDepth(0);
        Utils.clearScreen(graphics, 0);
        PuzzleBoard.drawBackground(graphics);
        if (this.state != 27) {
            for (int i = 0; i < 7; i++) {
                if (this.effects[i][0] != -1) {
                    this.bubbleSprite.draw(graphics, this.effects[i][0], this.effects[i][2], this.effects[i][3]);
                }
            }
            // Nine frames make up one wave pose; waveFrame picks which pose.
            this.waveSprite.draw(graphics, 0 + this.waveFrame, this.waveOffset, this.waveY);
            this.waveSprite.draw(graphics, 1 + this.waveFrame, this.waveOffset, this.waveY);
            this.waveSprite.draw(graphics, 2 + this.waveFrame, this.waveOffset, this.waveY);
            this.waveSprite.draw(graphics, 3 + this.waveFrame, this.waveOffset, this.waveY);
            this.waveSprite.draw(graphics, 4 + this.waveFrame, this.waveOffset, this.waveY);
            this.waveSprite.draw(graphics, 5 + this.waveFrame, this.waveOffset, this.waveY);
            this.waveSprite.draw(graphics, 6 + this.waveFrame, this.waveOffset, this.waveY);
            this.waveSprite.draw(graphics, 7 + this.waveFrame, this.waveOffset, this.waveY);
            this.waveSprite.draw(graphics, 8 + this.waveFrame, this.waveOffset, this.waveY);
            // Enough tile columns and rows, plus one each, to cover the area below boardTop when
            // the size is not a multiple of the tile. Tiles shift up one pixel when boardTop +
            // scrollOffsetY and panelTop differ in parity, and left by leftX % 2.
            for (int column = 0; column < this.canvasWidth / this.tileWidth + 1; column++) {
                for (int row = 0; row < (this.canvasHeight - this.boardTop) / this.tileHeight + 1; row++) {
                    int shift = 0;
                    if ((this.boardTop + this.scrollOffsetY) % 2 != this.panelTop % 2) {
                        shift = 1;
                    }
                    Utils.drawImage(graphics, this.tileImage, column * this.tileWidth - this.leftX % 2,
                            this.boardTop + this.scrollOffsetY + row * this.tileHeight - shift);
                }
            }
            // The strip along the floor line moves left one pixel per tick and wraps every
            // scrollStep; two extra copies cover the right edge.
            for (int i = 0; i < this.canvasWidth / this.scrollStep + 2; ++i) {
                Utils.drawImage(graphics, this.scrollImage, i * this.scrollStep - this.frameCounter % this.scrollStep,
                        this.boardTop);
            }
        }
        Utils.setClip(graphics, 0, 0, this.canvasWidth, this.headerHeight);
        if (MemoGameScreen.showHud) {
            PuzzleBoard.drawHud(graphics, true);
            PuzzleBoard.drawTitle(graphics, this.titleTextId);
        }
        Utils.setClip(graphics, 0, this.headerHeight, this.canvasWidth, this.canvasHeight);
        switch (this.screenMode) {
            case 0:
            case 1: {
                this.pane.paint(graphics);
                break;
            }
            case 2: {
                this.pane.paint(graphics);
                this.listMenu.draw(graphics);
                break;
            }
            case 3: {
                this.listMenu.draw(graphics);
                break;
            }
            case 4: {
                switch (this.state) {
                    case 27: {
                        Utils.setClip(graphics, 0, 0, this.canvasWidth, this.canvasHeight);
                        Utils.drawImageHCentered(graphics, this.titleBanner, this.titleOffsetY);
                        Utils.drawImageHCentered(graphics, PuzzleBoard.titleImage, (this.headerHeight - this.titleBarHeight) / 2);
                        break;
                    }
                    case 19: {
                        this.listMenu.draw(graphics);
                        this.measuredText = this.textRenderer.encode(this.nameBuffer);
                        int textWidth = this.textRenderer.measure(this.measuredText);
                        this.textRenderer.drawHighlight(graphics, this.cursorImage, this.measuredText,
                                this.centerX - textWidth / 2, this.panelTop + (this.panelHeight - this.lineHeight) / 2,
                                textWidth, this.cursorPos);
                        break;
                    }
                    case 35:
                    case 36:
                    case 37:
                    case 38: {
                        this.pane.paint(graphics);
                        // The poster is clipped to the pane's inner area, then the previous clip
                        // is restored.
                        Utils.pushClip(graphics);
                        Utils.setClip(graphics, this.leftX + this.pane.getLeftInset(),
                                this.panelTop + this.pane.getTopInset(),
                                this.rightX - this.pane.getRightInset() - this.pane.getLeftInset(),
                                this.panelHeight - this.pane.getBottomInset() - this.pane.getTopInset());
                        if (GameData.unlocked[GameData.currentSlot][this.selectedIndex - 1]) {
                            Utils.drawImage(graphics, PuzzleBoard.posterImage, this.posterX, this.posterY);
                        } else {
                            Utils.drawImage(graphics, this.lockedPosterImage, this.posterX, this.posterY);
                        }
                        Utils.popClip(graphics);
                        // blinkFrame advances on four of every eight frames and cycles 0 to 3,
                        // nudging each arrow toward the middle of the panel.
                        if ((GameScreen.frameCount & 7) > 3) {
                            this.blinkFrame = (this.blinkFrame + 1) % 4;
                        }
                        if (this.enabledButtons[0]) {
                            this.optionSprite.draw(graphics, 0, this.hitRects[0][0], this.hitRects[0][1] + this.blinkFrame);
                        }
                        if (this.enabledButtons[1]) {
                            this.optionSprite.draw(graphics, 1, this.hitRects[1][0], this.hitRects[1][1] - this.blinkFrame);
                        }
                        if (this.enabledButtons[2]) {
                            this.optionSprite.draw(graphics, 2, this.hitRects[2][0] + this.blinkFrame, this.hitRects[2][1]);
                        }
                        if (this.enabledButtons[3]) {
                            this.optionSprite.draw(graphics, 3, this.hitRects[3][0] - this.blinkFrame, this.hitRects[3][1]);
                        }
                        // Counter within the group: poster 14 is in group 43 and shows "4/10";
                        // group 44 holds 5 posters.
                        int groupSize = 0;
                        int position = 0;
                        if (this.selectionGroup == 42) {
                            groupSize = 10;
                            position = this.selectedIndex;
                        }
                        if (this.selectionGroup == 43) {
                            groupSize = 10;
                            position = this.selectedIndex - 10;
                        }
                        if (this.selectionGroup == 44) {
                            groupSize = 5;
                            position = this.selectedIndex - 10 - 10;
                        }
                        if (this.shakeFrames > 0) {
                            this.shakeFrames--;
                        }
                        if (this.shakeFramesB > 0) {
                            this.shakeFramesB--;
                        }
                        // After a step the counter blinks: shakeFrames counts down from 7 on the
                        // first paint, and the counter is hidden at 5, 3 and 1 and shown
                        // otherwise. The group label, drawn only in state 35, uses shakeFramesB's
                        // parity with the same window.
                        if ((this.shakeFrames & 1) == 0 || 8 - this.shakeFrames < 3) {
                            this.textRenderer.drawString(graphics, position + "/" + groupSize,
                                    this.leftX + this.rightX / 2, this.panelTop + this.panelHeight - this.lineHeight,
                                    this.rightX / 2, this.lineHeight, 4, true);
                        }
                        if (this.state == 35 && ((this.shakeFramesB & 1) == 0 || 8 - this.shakeFrames < 3)) {
                            this.textRenderer.drawStringAt(graphics, this.selectionGroup, this.leftX, this.panelTop,
                                    this.rightX / 2, this.lineHeight, 4, true);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops per-state objects, keeps selectedIndex for states 35 to 39 so returning keeps the
     * selection, frees the banner after the title state, and makes nextState current for the next
     * enter.
     */
    public final void leave() {
        this.messageBox = null;
        this.optionSprite = null;
        this.enabledButtons = null;
        this.lockedPosterImage = null;
        this.hitRects = null;
        switch (this.state) {
            case 27: {
                this.titleBanner = null;
                break;
            }
            case 35:
            case 36:
            case 37:
            case 38:
            case 39: {
                break;
            }
            default: {
                this.selectedIndex = -1;
            }
        }
        this.state = this.nextState;
    }

    /**
     * Frees the art and list built by setMode and enter and stops effects; setMode must run again
     * before the screen is entered or painted.
     */
    public final void release() {
        this.listMenu = null;
        this.messageBox = null;
        this.scrollArrowImage = null;
        this.tileImage = null;
        this.symbolImage = null;
        this.sprite = null;
        this.waveSprite = null;
        this.scrollImage = null;
        EffectManager.stop();
    }
}
