/*
 * Keeps all drawing and game board state in static fields and methods, so every caller shares one
 * instance of it: UI images loaded once, a computed screen layout, the tile grid and several frame
 * counters. initResources must run first; it loads the images and calls layoutBoard(false) to
 * place only the top area. startMemoryGame or startBoardGame then go through setupBoard, load tile
 * art and call layoutBoard(true) to place the frame, the grid and the timer gauge. Input methods
 * such as selectCell, fadeCell, startShake and showPopup only set cell states or start counters;
 * drawBoard, called each frame, advances those counters and settles the states. restoreGame
 * rebuilds images from the kept grid state and adds the seconds since markPauseStart to the pause
 * total.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has only static members. The cellStates codes used throughout are as follows: -1 is an empty
 * slot and 1 shows the tile face. 3 and 2 are moves that drawBoard turns into 1 and -1. 4 and 5
 * are fades that end as 0 and -1. 6 blinks and then becomes 1. 0 draws the poster piece in memory
 * mode and the tile in board mode. 7 always draws the tile.
 */
public final class GameBoard {

    // ===================== 레벨 배치 테이블 =====================
    public static final int[][] levelFrameLayouts = {
            {4, 4, 150, 15, 50, 100, 300, 200},
            {6, 6, 240, 30, 100, 100, 350, 250},
            {8, 8, 600, 75, 250, 100, 400, 300}
    };
    public static final int[][] levelTileLayouts = {
            {4, 4, 150, 15, 30, 100, 200, 0, 1},
            {6, 6, 210, 15, 80, 100, 200, 0, 2},
            {8, 8, 300, 15, 130, 100, 200, 0, 3}
    };
    public static final int[][] levelCardLayouts = {
            {4, 4, 180, 15, 40, 100, 150, 250},
            {6, 6, 300, 15, 110, 100, 250, 500}
    };

    // =========================================================================
    //  1. 변수 선언
    //  각 그룹: 화면레이아웃 / 배경 / 상단바 / 구분선 /
    //           프레임 / 보드레이아웃 / 셀에셋 / 팝업 / 타이머
    // =========================================================================

    // --- 1. 공통 화면 레이아웃 ---
    public static boolean initialized = false;
    public static int  screenWidth;        // 화면 가로
    public static int  screenHeight;       // 화면 세로
    public static BitmapFont textRenderer; // 텍스트 렌더러
    public static boolean softkeyOverlap;  // 보드 좌하단이 소프트키 영역과 겹침
    public static boolean softkeyOverlapWide; // 두 번째 행/열까지 소프트키 영역과 겹침
    public static int panelY;              // 상단 영역 높이 (보드 영역 시작 Y)
    public static int reservedTop;
    public static int reservedBottom;      // 하단 예약 영역 높이

    // --- 2. 배경 ---
    private static int    bgOffset;        // 배경 스크롤 X오프셋
    /**
     * Changed only through setBackgroundAnimating; while it is false, drawBackground resets the
     * scroll offset to 0 on every call.
     */
    private static boolean bgAnimating;    // 배경 스크롤 애니메이션 실행중?
    private static Image  bgTile;          // 배경 타일 이미지
    private static int    bgTileWidth;     // 배경 타일 너비
    private static int    bgTileHeight;    // 배경 타일 높이
    private static boolean topBarHidden = false; // 공간 부족으로 상단바 숨김

    // --- 3. 상단바 ---
    private static Image  sideEdgeImage;   // 좌우 사이드 모서리 이미지
    private static Image  railTile;        // 레일 타일
    private static Image  topBorderTile;   // 상단 가로 타일
    private static int    railTileWidth;   // 레일 타일 너비
    private static int    railTileHeight;  // 레일 타일 높이
    private static int    topBorderWidth;  // 상단 가로 타일 너비
    private static int    sideEdgeWidth;   // 사이드 모서리 너비
    private static int    infoBarImageY;   // 정보 패널 Y (-1=미표시)
    public static Image  infoBarImage;     // 정보 패널 배경

    // --- 4. 구분선 ---
    private static Image   separatorImage; // 구분선 이미지
    private static int     separatorWidth; // 구분선 너비
    private static int     separatorHeight;// 구분선 높이
    private static int     separatorY;     // 구분선 Y (-1=미표시)
    /**
     * initResources sets it to -1, so the first real id that drawSeparator receives counts as a
     * change and blinks.
     */
    private static int     lastTextId;     // 마지막으로 표시한 텍스트 id
    /**
     * Set to 8 when the separator number changes and decremented once per drawSeparator call. The
     * number shows only on even values (8, 6, 4, 2), so it flickers for eight calls and then stays
     * visible at 0.
     */
    private static int     blinkTicks;     // 깜빡임 타이머

    // --- 5. 프레임/보드 배치 ---
    private static BoardFrame boardRenderer;  // 게임 보드에 프레임배경 배치
    public static Sprite  frameSprite;    // 보드프레임 스프라이트
    /**
     * -1 means nothing is pending. setupBoard and setHoverCell reset it, and drawBoard draws the
     * hover cursor only while it is -1.
     */
    public static int     pendingIndex;
    private static Image  cursorImage;    // 커서 이미지
    private static Sprite cursorMoveSprite;
    private static int    cursorWidth;
    private static int    cursorHeight;
    private static int    boardAreaX;
    private static int    boardAreaY;
    private static int    boardAreaW;
    private static int    boardAreaH;
    public static int           gridBaseX;
    public static int           gridBaseY;
    public static Image         posterImage;    // 전체 포스터 이미지
    public static Sprite posterSprite;
    private static int    posterIndex;
    private static int    posterWidth;     // 현재 포스터 너비
    private static int    posterHeight;    // 현재 포스터 높이
    /**
     * Width of one poster sprite frame. drawBoard places matched poster pieces at gridBaseX plus
     * column times this stride, so the pieces sit edge to edge with no gaps, unlike the tiles.
     */
    private static int    cellStrideX;     // 슬라이스 스텝X
    private static int    cellStrideY;
    private static Image[] cellImages;
    private static Image[] cellHighlightImages;
    /**
     * True after startBoardGame and false after startMemoryGame. It picks the frame size formula
     * and grid spacing in layoutBoard, how drawBoard paints empty cells and tiles, and whether
     * restoreGame rebuilds tile images; startShake does nothing while it is true.
     */
    private static boolean isBoardMode;

    // --- 6. 보드 레이아웃 (Logical Grid) ---
    public static int  tileWidth;
    public static int  tileHeight;
    public static int  gapX;
    public static int  gapY;
    public static int  gridOriginX;        // 보드 그리드 좌상단 X
    public static int  gridOriginY;
    /**
     * Tile id per cell in row-major order. In memory mode an id indexes the 16-slot cellImages, so
     * ids must be 0 to 15; in board mode it is a poster sprite frame number. This is the caller's
     * own array, so the swaps in startMemoryGame change it in place.
     */
    private static short[] tileLayout;
    public static short[] cellStates;     // 각 셀 상태 [cellCount]
    /**
     * -1 shows no cursor; otherwise it holds a cell index below cellCount, as setHoverCell
     * enforces.
     */
    private static int  hoverCell;
    private static int  columns;
    private static int  rows;
    private static int  cellCount;
    /**
     * While it is not -1, drawBoard adds 1 per frame; at 20 every blinking state 6 cell goes back
     * to 1 and the counter returns to -1.
     */
    private static int  matchFlashTicks;
    /**
     * -1 when idle, and fadeCell sets it to 0. In memory mode drawBoard adds 1 per frame and
     * settles the fades at 10; in board mode it jumps straight to 10, so fades finish on the first
     * frame.
     */
    private static int  fadeTicks;

    // --- 7. 팝업 ---
    public static int popupLength;
    /**
     * Counts down from popupLength once per drawBoard call, and -1 means no popup. Setting it to 0
     * lets drawBoard draw one last frame and then clear the popup.
     */
    public static int popupTimer;
    /**
     * 0, 1 or 8 selects a banner drawn by drawBoard, and -1 means none. Only showPopup sets a
     * banner type, and drawBoard's idle branch clears it.
     */
    private static int popupType;
    private static int digitOneWidth;
    /**
     * Values 2 to 7 make drawBoard float the text 10 to 60 in steps of ten; -1 turns the number
     * effect off.
     */
    private static int popupValue;
    private static int popupX;
    private static int popupY;
    private static int comboBarHeight;
    private static int perfectWidth;
    private static int comboWidth;
    private static int bonusWidth;
    private static int lineHeight;
    private static int zeroWidth;
    /**
     * startBoardGame copies this into moveAnimStep, which also makes a board mode move last this
     * many frames.
     */
    private static int defaultFlipFrames = 5;

    // --- 7. 셀 에셋 / 모션 ---
    private static int  moveAnimStep;
    /**
     * The moveAnimTicks value at which drawBoard ends a move: 7 in memory mode, and moveAnimStep
     * in board mode.
     */
    private static int  moveAnimLimit;
    /**
     * -1 when no move is running. selectCell sets it to 0, and drawBoard adds 1 per frame until
     * moveAnimLimit; while it is above 0, selectCell and setHoverCell are refused.
     */
    private static int  moveAnimTicks;
    /**
     * -1 when the large tile overlay is off. startShake sets it to 0, and drawBoard draws the
     * overlay and counts up to 20 before turning it off, so the overlay lasts 20 frames unless
     * updateTimer cuts it short.
     */
    private static int  shakeTicks;
    /**
     * 1 draws a single large tile centred in the frame, 2 draws two tiles side by side, and any
     * other value draws four tiles in two rows.
     */
    private static byte shakeMode;
    /**
     * A tile id, not a cell position: drawBoard uses it as the index into cellHighlightImages.
     */
    private static int  shakeTileIndex;
    private static int  largeTileWidth;
    private static int  largeTileHeight;
    private static int  highlightColor;     // 하이라이트 타일 색상
    private static Image boardBackground;   // 보드 전체 배경 이미지
    /**
     * Cell indices that drawBoard outlines each frame; entries of -1 are skipped, and null turns
     * outlining off.
     */
    private static int[] highlightCells;    // 하이라이트할 셀 인덱스 배열
    /**
     * Left edge of the timer gauge, set by layoutBoard(true); showPopup also uses it to place
     * number effects.
     */
    public static int panelX;
    public static int panelTop;

    // --- 8. 타이머 ---
    private static int gaugeHeight;
    /**
     * Ranges from 0 to 100 and is recomputed by updateTimer. It sets the green and red split in
     * drawTimerBar and the starting height of number effects.
     */
    private static int  timeLeftPercent;
    private static boolean blinkOn;
    /**
     * Epoch seconds at which the round's timer started. updateTimer and restoreGame treat the
     * value 9999 as a stopped timer, and addStartTime shifts it.
     */
    public static int  startTime;
    /**
     * Seconds that restoreGame adds for time spent paused; they are subtracted from elapsed time,
     * so a pause does not use up the limit.
     */
    private static int  pausedSeconds;
    private static int  pauseStartTime;
    /**
     * Round length in seconds, set by setTimeLimit. updateTimer divides by it, so it must be set
     * to a nonzero value before the timer runs.
     */
    private static int  timeLimit;
    private static int gcCounter = 0;     // GC 주기 카운터

	// =========================================================================
    //  2. 리소스 초기화 (1회만 실행)
    // =========================================================================
    public static void initResources() {
        // Because of this guard, repeat calls do nothing, not even a new layout; a caller that
        // needs a fresh layout must call layoutBoard itself.
        if (initialized) return;

        bgOffset   = 0;
        bgTile     = GraphicsUtil.loadImage(43, 45);
        bgTileWidth  = GraphicsUtil.getImageWidth(bgTile);
        bgTileHeight = GraphicsUtil.getImageHeight(bgTile);

        sideEdgeImage = GraphicsUtil.loadImage(44, 45);
        railTile      = GraphicsUtil.loadImage(45, 45);
        topBorderTile = GraphicsUtil.loadImage(46, 45);
        railTileWidth  = GraphicsUtil.getImageWidth(railTile);
        topBorderWidth = GraphicsUtil.getImageWidth(topBorderTile);
        sideEdgeWidth  = GraphicsUtil.getImageWidth(sideEdgeImage);
        railTileHeight = GraphicsUtil.getImageHeight(railTile);

        cursorImage     = GraphicsUtil.loadImage(40, 45);
        cursorWidth     = GraphicsUtil.getImageWidth(cursorImage);
        cursorHeight    = GraphicsUtil.getImageHeight(cursorImage);

        // The frame sprite is handed to the board frame before any layout runs, since setupBoard
        // later reads its frame sizes.
        boardRenderer = new BoardFrame();
        frameSprite   = new Sprite(42, 45, 8, 1);
        boardRenderer.setFrameSprite(frameSprite);
        infoBarImage         = GraphicsUtil.loadImage(39, 45);
        separatorImage   = GraphicsUtil.loadImage(41, 45);
        separatorWidth   = GraphicsUtil.getImageWidth(separatorImage);
        separatorHeight  = GraphicsUtil.getImageHeight(separatorImage);
        lastTextId           = -1;

        textRenderer = GraphicsUtil.getFont();
        textRenderer.setGlyphImage(4, GraphicsUtil.loadImage(13, 11));
        textRenderer.setColor(-1);

        // Needs the rail, separator and info bar images already loaded, because layoutBoard reads
        // their heights; false places only the top area, since no grid exists yet.
        layoutBoard(false);
        // Set last, so an exception while loading leaves the guard open and a later call tries
        // again.
        initialized = true;
    }

    /**
     * 화면 레이아웃 계산
     * classic=true: 보드 프레임, 그리드, 타이머 패널 위치 계산
     * classic=false: 상단 영역(구분선/정보 패널)만 계산
     */
    public static void layoutBoard(boolean classic) {
        // The screen size is read again on every call, so running this after a size change gives a
        // fresh layout.
        screenWidth      = GraphicsUtil.getScreenWidth(0);
        screenHeight     = GraphicsUtil.getScreenHeight(0);
        // Flags and positions are reset first. A value of -1 in separatorY or infoBarImageY tells
        // the draw methods to skip that element unless a branch below places it.
        topBarHidden      = false;
        softkeyOverlap    = false;
        softkeyOverlapWide = false;
        separatorY           = -1;
        infoBarImageY         = -1;

        if (classic) { 
            // _topW holds the soft key height and _tileAreaX the soft key width. _tileAreaY starts
            // as the top area height, 25 percent of the screen, which is 80 pixels on a 320-pixel
            // screen.
            int _topW = GraphicsUtil.getSoftKeyHeight();
            int _tileAreaX = GraphicsUtil.getSoftKeyWidth();
            int _tileAreaY = screenHeight * 25 / 100;
            if (isBoardMode) {
                // Board mode packs the tiles with no gaps, so the frame is the tile block plus the
                // frame insets.
                boardAreaW = tileWidth * columns + boardRenderer.getInsetLeft() + boardRenderer.getInsetRight();
                boardAreaH = tileHeight * rows + boardRenderer.getInsetTop() + boardRenderer.getInsetBottom();
            } else {
                // Memory mode sizes the frame for eight tiles per side, whatever the columns and
                // rows are, each tile taking 2 extra pixels, plus 2 more. With 30-pixel tiles that
                // is 32 * 8 + 2 = 258 before the insets.
                boardAreaW = ((tileWidth + 2) << 3) + 2 + boardRenderer.getInsetLeft() + boardRenderer.getInsetRight();
                boardAreaH = ((tileHeight + 2) << 3) + 2 + boardRenderer.getInsetTop() + boardRenderer.getInsetBottom();
            } 
            int _railH = GraphicsUtil.getImageHeight(railTile);
            // 구분선 배치
            if (_topW + boardAreaH + _tileAreaY < screenHeight) {
                // Reached only when the full 25 percent top area, the board and the soft key strip
                // all fit in the height; the separator then sits at the bottom edge of the top
                // area.
                separatorY = _tileAreaY - GraphicsUtil.getImageHeight(separatorImage);
                // 정보 패널이 들어갈 공간이 있으면 상단 영역 세로 중앙에 배치
                if (separatorY - _railH > GraphicsUtil.getImageHeight(infoBarImage) * 80 / 100) { 
                // Reached when the gap between the rail and the separator is larger than 80
                // percent of the info bar height.
                infoBarImageY = (_tileAreaY - GraphicsUtil.getImageHeight(infoBarImage)) / 2;
                }
            } else { 
                // Otherwise the top area shrinks to the rail alone if the board and soft keys fit;
                // if not, the top area drops to 0 and drawTopBar is told to skip the bar.
                if(_topW + boardAreaH < screenHeight){
                    _tileAreaY = _railH;
                }
                else{
                    _tileAreaY= 0;
                    topBarHidden=true;
                }
            }
            // Space left for the board: the full width, and the height below the top area, minus
            // the soft key strip only when the board still fits after that.
            int _boardMaxH = screenWidth;
            int _boardMaxV = screenHeight - _tileAreaY;
            if (_boardMaxV> _topW + boardAreaH)
                _boardMaxV -= _topW;

            // Padded candidate sizes are 85 percent of the width plus 24 and 90 percent of the
            // height, the latter never below the board height. On a 240-pixel-wide screen the
            // width is 204 + 24 = 228.
            int _boardPadX = _boardMaxH * 85 / 100;
            _boardPadX += 24;
            int _boardPadY = _boardMaxV * 90 / 100;

            if (_boardPadY < boardAreaH) {
                _boardPadY = boardAreaH;
            }

            int _boardGameX = (screenWidth  - _boardPadX) / 2;
            int _boardGameY = _tileAreaY+ (_boardMaxV  - _boardPadY) / 2;

            // The frame is made square. When height is the tighter limit (more than 12 below the
            // padded width), the side is the padded height; otherwise it is the padded width if
            // that is below the screen width, and the top is re-centred. Example: 240x320, soft
            // key 20, board no taller than 198: height 320 - 80 - 20 = 220, padded 198 < 228 - 12,
            // so the side is 198.
            if (_boardPadY < _boardPadX - 12) {
                boardAreaW= boardAreaH = _boardPadY;
            } else {
                if(_boardPadX < screenWidth) {
                    boardAreaW= boardAreaH = _boardPadX;
                }
                _boardPadY = boardAreaH;
                _boardGameY = _tileAreaY+ (_boardMaxV  - _boardPadY) / 2;
            }

            // When the padded width is more than the square plus 24, the square plus 24 is centred
            // instead, which leaves room on its right for the 12-pixel timer gauge; in the
            // example, (240 - 222) / 2 = 9.
            if(_boardPadX > boardAreaW+24)
            {
                int _rightSX = boardAreaW+24;
                _boardGameX = (screenWidth - _rightSX) / 2;
            }
            
            boardAreaX = _boardGameX;
            boardAreaY = _boardGameY;

            panelY = _tileAreaY; // 상단 영역 높이

            // The board frame gets the final square, and the grid placement below is computed
            // inside it.
            boardRenderer.setBounds(boardAreaX, boardAreaY, boardAreaW, boardAreaH);
            
            // Board mode centres the packed tile block in the frame, so matched pieces and tiles
            // share one origin.
            if (isBoardMode) { 
                int _tileTotalW= tileWidth * columns;
                int _tileTotalH = tileHeight * rows;  
                gridOriginX= boardAreaX + (boardAreaW - _tileTotalW)  / 2;
                gridOriginY = boardAreaY + (boardAreaH - _tileTotalH) / 2;
                gridBaseX = gridOriginX;
                gridBaseY = gridOriginY;
            } else {
                // In memory mode the spare inner space is split into columns + 1 gaps (and rows +
                // 1), each at least 2 pixels, while the poster is centred on its own at gridBase
                // for matched pieces.
                int _ftW = boardAreaW - (boardRenderer.getInsetLeft() + boardRenderer.getInsetRight());
                int _ftH= boardAreaH - (boardRenderer.getInsetTop() + boardRenderer.getInsetBottom());  
                gridBaseX= boardAreaX+ (boardAreaW - posterWidth) / 2;
                gridBaseY = boardAreaY + (boardAreaH - posterHeight) / 2;
                gapX= (_ftW- tileWidth * columns) / (columns + 1);  
                gapY = (_ftH - tileHeight * rows) / (rows + 1);
                if (gapY < 2) gapY = 2;
                if(gapX<2) gapX=2;

                // The span leaves out the trailing gap, so only gaps between tiles count: 4
                // columns of 30-pixel tiles with 4-pixel gaps span 4 * 34 - 4 = 132, and the
                // origin centres that span in the frame.
                int _stepX = gapX+ tileWidth;
                int _stepY = gapY + tileHeight;
                int _totalGapX= _stepX * columns;
                int _totalGapY= _stepY * rows; // =뒤에 gap 하나 붙음
                int _totalifLastColX =  _totalGapX - gapX;
                int _totalifLastColY =  _totalGapY - gapY;

                gridOriginX = boardAreaX + (boardAreaW - _totalifLastColX)/ 2;
                gridOriginY= boardAreaY + (boardAreaH - _totalifLastColY) / 2; 

                // 소프트키 영역과 겹치거나 화면보다 넓으면 간격을 줄여 재배치
                if(gridOriginX < _tileAreaX && screenHeight - _topW < gridOriginY + _totalifLastColY || _totalifLastColX > screenWidth)
                {
                    // Reached when the grid's bottom-left corner falls in the left soft key zone
                    // and below the soft key line, or when the grid is wider than the screen (&&
                    // binds before ||). The new gap spreads the screen, minus both soft key widths
                    // and 10 pixels, over columns - 1 and rows - 1 gaps, so this needs at least
                    // two of each; the smaller result, floored at 2, is used on both axes.
                    int _remainGapbyW =(screenWidth - (_tileAreaX << 1) - 10 - (tileWidth * columns));
                    int _stepNewx  = (_remainGapbyW / (columns -1));
                    int _remainGapbyH = (screenHeight - _topW - 10-  (tileHeight * rows));
                    int _stepNewy  = (_remainGapbyH / (rows -1));
                    gapX= gapY = Math.min(_stepNewy, _stepNewx);
                    gapX =Math.max(gapX, 2);
                    gapY =Math.max(gapY, 2);

                    _stepX = gapX+ tileWidth;
                    _stepY = gapY + tileHeight;
                    _totalGapX= _stepX * columns;
                    _totalGapY= _stepY * rows; // =뒤에 gap 하나 붙음
                    _totalifLastColX =  _totalGapX - gapX;
                    _totalifLastColY =  _totalGapY - gapY;
                    gridOriginX = boardAreaX + (boardAreaW - _totalifLastColX)/ 2;
                    gridOriginY= boardAreaY + (boardAreaH - _totalifLastColY) / 2; 
                }  

                // softkeyOverlap means the bottom-left cell still reaches into the soft key zone
                // after re-spacing; softkeyOverlapWide means the cell one column right and one row
                // up does too. startMemoryGame reveals those cells ahead of time.
                if ((gridOriginX<_tileAreaX && screenHeight-_topW < gridOriginY+_totalifLastColY)) {
                    softkeyOverlap = true;
                }
                if ((gridOriginX+_stepX<_tileAreaX && screenHeight-_topW < gridOriginY+_totalifLastColY-_stepY)) {
                    softkeyOverlapWide = true;
                }
            }
            // 타이머 패널 위치
            int _shadowW  = 12;
            // _shadowH first holds the bottom edge of a 165-pixel panel centred on the board box;
            // it is only used for the test below.
            int _shadowH = (_boardPadY + 165) / 2;
            // The 12-pixel-wide panel goes 12 pixels past the board's right edge when the board
            // plus 24 fits on screen; otherwise it goes 12 pixels in from the right screen edge.
            // In the example, 9 + 198 + 12 = 219.
            if(boardAreaW+24+_boardGameX < screenWidth)
                _shadowW += boardAreaW+_boardGameX;
            else{
                _shadowW = screenWidth-_shadowW;  
            }
            // The panel is centred on the board when that placement clears the soft key strip or
            // sits left of the right soft key column; otherwise it is pinned just above the soft
            // key strip.
            if(_boardGameY + _shadowH < screenHeight-_topW  || _shadowW + 12 < screenWidth - _tileAreaX)
            {
                _shadowH= _boardGameY +  ((_boardPadY - 165) / 2);
            }
            else{
                _shadowH=screenHeight - 165-_topW;
            }

            panelX = _shadowW;
            panelTop = _shadowH;
        } else { 
            // Without a board the top area is 25 percent of the height, capped so that
            // reservedBottom pixels stay below it.
            panelY = screenHeight * 25 / 100; // 25%
            if (panelY > screenHeight - reservedBottom) panelY = screenHeight - reservedBottom;

            int _rH = GraphicsUtil.getImageHeight(railTile);
            int _iH = GraphicsUtil.getImageHeight(infoBarImage);
            // The checks run from the most to the least room: rail, info bar (80 percent of its
            // height) and separator; then rail and separator only; then the top area shrinks to
            // the rail alone; last, the bar is hidden and the top area height becomes zero.
            if (panelY > _rH + _iH * 80 / 100 + separatorHeight) {
                separatorY = panelY - separatorHeight;
                infoBarImageY = (panelY - GraphicsUtil.getImageHeight(infoBarImage)) / 2;
            } else if (panelY > _rH + separatorHeight) {
                separatorY = panelY - separatorHeight;
            } else if (panelY > _rH) {
                panelY = _rH;
            } else {
                topBarHidden =true;
                panelY = 0;
            }
        }
    }

    // =========================================================================
    //  3. 배경
    // =========================================================================
    public static void drawBackground(Graphics g) {
        // The offset moves one pixel per call and wraps at the tile width, so the scroll repeats
        // with no visible seam.
        if (bgAnimating) {
            bgOffset = (bgOffset + 1) % bgTileWidth;
        } else {
            bgOffset = 0;
        }
        // One extra column and row cover the partial tiles at the edges, and starting the columns
        // at -1 fills the strip that the offset opens at the left.
        int _cols = screenWidth  / bgTileWidth  + 1;
        int _rows = screenHeight / bgTileHeight + 1;
        for (int r = 0; r < _rows; r++) {
            for (int c = -1; c < _cols; c++) {
                GraphicsUtil.drawImage(g, bgTile, c * bgTileWidth + bgOffset, r * bgTileHeight);
            }
        }
    }

    public static void setBackgroundAnimating(boolean animating) {
        bgAnimating = animating; 
    }

    // =========================================================================
    //  4. 상단바
    // =========================================================================
    public static void drawTopBar(Graphics g, boolean noBg) { 
        // Returns at once when the layout hid the top bar for lack of height.
        if(topBarHidden) return;
        // 상단 가로 타일
        int _hC = screenWidth / topBorderWidth + 1; 
        // Border tiles start one tile left of the screen and run one tile past its width, so the
        // row has no gaps at either end.
        for (int c = -1; c < _hC; c++) {
            GraphicsUtil.drawImage(g, topBorderTile, c * topBorderWidth, 0);
        }  
        // Enough rail tiles to cover 70 pixels at each end: the left run is laid from right to
        // left ending at x = 70, and the right run starts 70 pixels from the right edge.
        int _fC =70 / railTileWidth + 1;
        // 좌측 레일 (오른쪽→왼쪽)
        for (int c = 1; c < _fC+1; c++) {
            GraphicsUtil.drawImage(g, railTile, 70 - c * railTileWidth, 0);
        }
        // 우측 레일 (왼쪽→오른쪽)
        for (int c = 0; c < _fC; c++) {
            GraphicsUtil.drawImage(g, railTile, screenWidth - 70 + c * railTileWidth, 0);
        }
        // 사이드 모서리 (우측 + 반전된 좌측)
        GraphicsUtil.drawImage(g, sideEdgeImage, screenWidth - 70 - sideEdgeWidth, 0);
        GraphicsUtil.drawImageTransformed(g, sideEdgeImage, 70, 0, 20, 2);

        // 텍스트
        if (LevelData.currentLevel != -1) {
            // Text is drawn only when a level is selected: the left string is the level name and
            // the right one is the level score over 25, both inside a band as tall as the rail
            // tile.
            BitmapFont _tr = textRenderer;
            String _n = _tr.prepareText(LevelData.levelNames[LevelData.currentLevel]);
            _tr.drawString(g, _n, 2, 0, 
                screenWidth, railTileHeight, 8, false);
            _n = _tr.prepareText(LevelData.levelScores[LevelData.currentLevel] + "/" + 25);
            _tr.drawString(g, _n, 0, 0, 
                screenWidth - 2, railTileHeight, 10, false);
        }
        // The info panel is drawn only when layoutBoard found room for it.
        if (infoBarImageY != -1)
            GraphicsUtil.drawImageCentered(g, infoBarImage, infoBarImageY);
    }

    // =========================================================================
    //  5. 구분선
    // =========================================================================
    public static void drawSeparator(Graphics g, int textId) {
        // Nothing is drawn when the layout placed no separator, and a textId of -1 draws the line
        // without a number.
        if (separatorY == -1) return;
        int _sC = screenWidth / separatorWidth + 1;
        for (int c = 0; c < _sC; c++) {
            GraphicsUtil.drawImage(g, separatorImage, c * separatorWidth, separatorY);
        }
        if (textId != -1) {

            // 값이 바뀌면 잠시 깜빡임
            if (textId != lastTextId) {
                lastTextId = textId;
                blinkTicks = 8;
            }
            // Every layout branch that places the separator gives this the same value as
            // separatorY, so the number sits on the separator strip.
            int _ty = (panelY - separatorHeight);

            if ((blinkTicks & 0x01) == 0) {
                textRenderer.drawNumber(
                    g, textId, 0, _ty,screenWidth, separatorHeight, 12, false);
            }
            if (blinkTicks > 0) blinkTicks--;
        }
    }

    // =========================================================================
    //  6. 프레임 보드뷰 해제
    // =========================================================================
    public static BoardFrame releaseBoardView() {
        // Clears the bounds listener and the content, then returns the shared frame so another
        // screen can reuse it; later layoutBoard calls still write its bounds.
        boardRenderer.boundsListener = null;
        if(boardRenderer.boundsListener!= null){
            boardRenderer.boundsListener.onBoundsChanged(boardRenderer.x,boardRenderer.y
                ,boardRenderer.width,boardRenderer.height);
        }
        boardRenderer.setContent(null);
        return boardRenderer;
    }

    // =========================================================================
    //  7. 게임 시작 (포스터 로드 + 보드 로직 + 스프라이트 생성)
    // =========================================================================
    public static void loadPoster(int poster) {
        String _skin;

        if (0 < poster && poster <= 10) {
            _skin = "/posters/Classique_";
        } else if (10 < poster && poster <= 20) {
            _skin = "/posters/Reverse_";
        } else if (20 < poster) {
            _skin = "/posters/Puzzle_";
        } else {
            _skin = "";
        }
        if (poster >= 0 && poster < 10) {
            _skin += "0";
        } 
        // The old image reference is dropped before loading, so it is not held while the new image
        // is read.
        posterImage = null;
        // Posters 1 to 25 map to consecutive image ids; any other number, including 0 and
        // negatives, goes to the default call with -1 as its first argument.
        switch (poster - 1) {
        case 0: posterImage = GraphicsUtil.loadImage(14, 20); break;
        case 1: posterImage = GraphicsUtil.loadImage(15, 21); break;
        case 2: posterImage = GraphicsUtil.loadImage(16, 22); break;
        case 3: posterImage = GraphicsUtil.loadImage(17, 23); break;
        case 4: posterImage = GraphicsUtil.loadImage(18, 24); break;
        case 5: posterImage = GraphicsUtil.loadImage(19, 25); break;
        case 6: posterImage = GraphicsUtil.loadImage(20, 26); break;
        case 7: posterImage = GraphicsUtil.loadImage(21, 27); break;
        case 8: posterImage = GraphicsUtil.loadImage(22, 28); break;
        case 9: posterImage = GraphicsUtil.loadImage(23, 29); break;
        case 10: posterImage = GraphicsUtil.loadImage(24, 30); break;
        case 11: posterImage = GraphicsUtil.loadImage(25, 31); break;
        case 12: posterImage = GraphicsUtil.loadImage(26, 32); break;
        case 13: posterImage = GraphicsUtil.loadImage(27, 33); break;
        case 14: posterImage = GraphicsUtil.loadImage(28, 34); break;
        case 15: posterImage = GraphicsUtil.loadImage(29, 35); break;
        case 16: posterImage = GraphicsUtil.loadImage(30, 36); break;
        case 17: posterImage = GraphicsUtil.loadImage(31, 37); break;
        case 18: posterImage = GraphicsUtil.loadImage(32, 38); break;
        case 19: posterImage = GraphicsUtil.loadImage(33, 39); break;
        case 20: posterImage = GraphicsUtil.loadImage(34, 40); break;
        case 21: posterImage = GraphicsUtil.loadImage(35, 41); break;
        case 22: posterImage = GraphicsUtil.loadImage(36, 42); break;
        case 23: posterImage = GraphicsUtil.loadImage(37, 43); break;
        case 24: posterImage = GraphicsUtil.loadImage(38, 44); break;
        default: posterImage = GraphicsUtil.loadImage(-1, poster - 1 + 20); break;
        }
        // Asks for a collection after a large image load; collectGarbage decides whether one
        // actually runs.
        collectGarbage(50);
    }

    /**
     * Resets the per-round state that both game modes share. It does not set isBoardMode or the
     * tile sizes, so callers set those before calling layoutBoard(true).
     */
    private static void setupBoard(int cols, int rows, short[] layout, int poster) {
        softkeyOverlap = false;
        // Turns the caller's 0-based poster into the 1-based number loadPoster expects: 0 becomes
        // 1, which loads the first image. posterIndex keeps the 1-based value, so restoreGame
        // reloads the same poster.
        poster += 1;
        loadPoster(poster);
        posterWidth  = GraphicsUtil.getImageWidth(posterImage);
        posterHeight = GraphicsUtil.getImageHeight(posterImage);

        // The poster is cut into one frame per cell. The frame size becomes the stride for matched
        // pieces in memory mode and the tile size in board mode.
        Sprite _sp = posterSprite = new Sprite(posterImage, cols, rows);
        cellStrideX = _sp.frameWidth;
        cellStrideY  = posterSprite.frameHeight;
            posterIndex  = poster;
        gaugeHeight     = 159;
        cursorMoveSprite  = new Sprite(47, 48, 46);
        pendingIndex          = -1;
        hoverCell            = -1;
        // Text widths are measured once per round to centre popup text; bonusWidth fits "BONUS "
        // plus one digit and is also the width box for every banner string.
        perfectWidth     = textRenderer.stringWidth("PERFECT");
        comboWidth       = textRenderer.stringWidth("combo");
        comboBarHeight   = textRenderer.getHeight() << 1; 
        bonusWidth       = textRenderer.stringWidth("BONUS ")
                         + textRenderer.stringWidth("0");
        lineHeight       = textRenderer.getHeight();
        zeroWidth             = textRenderer.stringWidth("0");
        digitOneWidth  = textRenderer.stringWidth("1");
        popupTimer          = -1;
        popupValue        = -1;
        popupType         = -1;
        fadeTicks = -1;

        columns= cols;
        GameBoard.rows  = rows;
        cellCount          = cols * rows;
        tileLayout            = layout;
        moveAnimTicks            = -1;
        // Every cell starts at -1, so the board first draws as empty slots.
        cellStates             = new short[cellCount];
        for (int i = 0; i < cellCount; i++) cellStates[i] = -1;
        // A provisional frame size from the poster plus two frame piece sizes; layoutBoard(true)
        // replaces it with its square.
        boardAreaW        = posterWidth + frameSprite.getFrameWidth(7)
                         + frameSprite.getFrameWidth(6);
        boardAreaH  = posterHeight + frameSprite.getFrameHeight(4)
                         + frameSprite.getFrameHeight(5);
        shakeTicks        = -1;
        pausedSeconds         = 0;

        boardRenderer.setOverlay(null, false);
        // The fill colour is the same one drawBoard uses for empty cells.
        boardRenderer.setFillColor(0x043B00);
    }

    /**
     * The order matters: setupBoard first, then isBoardMode, the tile images and the tile size,
     * and only then layoutBoard(true), which reads all of them.
     */
    public static void startMemoryGame(int cols, int rows, short[] layout, int poster) {
        setupBoard(cols, rows, layout, poster);
        isBoardMode = false;
        cellImages        = new Image[16];
        cellHighlightImages = new Image[16];

        collectGarbage(50);

        // Each tile id used by the layout is loaded once, as a normal and a highlight image; an id
        // outside 0 to 15 would index past the 16-slot arrays.
        for (int _i = 0; _i < cellCount; _i++) {
            if (cellImages[tileLayout[_i]] == null
                    || cellHighlightImages[tileLayout[_i]] == null) {
                switch (tileLayout[_i]) {
                    case 0:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(49, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(65, 48); break;
                    case 1:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(50, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(66, 48); break;
                    case 2:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(51, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(67, 48); break;
                    case 3:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(52, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(68, 48); break;
                    case 4:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(53, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(69, 48); break;
                    case 5:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(54, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(70, 48); break;
                    case 6:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(55, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(71, 48); break;
                    case 7:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(56, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(72, 48); break;
                    case 8:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(57, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(73, 48); break;
                    case 9:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(58, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(74, 48); break;
                    case 10: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(59, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(75, 48); break;
                    case 11: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(60, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(76, 48); break;
                    case 12: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(61, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(77, 48); break;
                    case 13: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(62, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(78, 48); break;
                    case 14: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(63, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(79, 48); break;
                    case 15: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(64, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(80, 48); break;
                }
            }
        }

        moveAnimStep   = 1;
        moveAnimLimit = 7;

        // The tile size comes from the first cell's images, so every tile image is expected to
        // have that size.
        tileWidth  = GraphicsUtil.getImageWidth(cellImages[tileLayout[0]]);
        tileHeight = GraphicsUtil.getImageHeight(cellImages[tileLayout[0]]);
        largeTileWidth  = GraphicsUtil.getImageWidth(cellHighlightImages[tileLayout[0]]);
        largeTileHeight = GraphicsUtil.getImageHeight(cellHighlightImages[tileLayout[0]]);

        layoutBoard(true);

        // 소프트키 영역에 가려지는 셀은 같은 타일끼리 짝지어 미리 공개
        if(softkeyOverlap)
        {
            int _swap;
            // In a 4x4 grid the bottom corners are cells 15 and 12. If their tiles differ, the
            // lowest-index cell holding cell 15's tile swaps tiles with cell 12, so both corners
            // hold the same tile; both are then faded to state 4, which drawBoard settles to 0.
            if (tileLayout[columns * rows - 1] != tileLayout[columns * (rows - 1)]) {
                _swap = 0;
                // 좌하단 셀에 우하단 셀과 같은 타일을 배치
                while (tileLayout[_swap] != tileLayout[columns * rows - 1]) { _swap++; }
                short _tmp = tileLayout[_swap];
                tileLayout[_swap] = tileLayout[columns * (rows - 1)];
                tileLayout[columns * (rows - 1)] = _tmp;
            }
            // fadeCell only refuses once fadeTicks is above 0. The first call sets it to 0, so
            // every call made here in the same frame succeeds.
            fadeCell(columns * rows - 1);
            fadeCell(columns * (rows - 1));

            // The wide case repeats the swap for three more pairs: in a 4x4 grid these are cells
            // 14 and 13, 11 and 8, and 10 and 9.
            if(softkeyOverlapWide)
            {
                if (tileLayout[columns * rows - 2] != tileLayout[columns * (rows - 1) + 1]) {
                    _swap = 0;
                    while (tileLayout[_swap] != tileLayout[columns * rows - 2]) { _swap++; }
                    short _tmp = tileLayout[_swap];
                    tileLayout[_swap] = tileLayout[columns * (rows - 1) + 1];
                    tileLayout[columns * (rows - 1) + 1] = _tmp;
                }
                fadeCell(columns * rows - 2);
                fadeCell(columns * (rows - 1) + 1);
                if (tileLayout[columns * (rows - 1) - 1] != tileLayout[columns * (rows - 2)]) {
                    _swap = 0;
                    while (tileLayout[_swap] != tileLayout[columns * (rows - 1) - 1]) { _swap++; }
                    short _tmp = tileLayout[_swap];
                    tileLayout[_swap] = tileLayout[columns * (rows - 2)];
                    tileLayout[columns * (rows - 2)] = _tmp;
                }
                fadeCell(columns * (rows - 1) - 1);
                fadeCell(columns * (rows - 2));
                if (tileLayout[columns * (rows - 1) - 2] != tileLayout[columns * (rows - 2) + 1]) {
                    _swap = 0;
                    while (tileLayout[_swap] != tileLayout[columns * (rows - 1) - 2]) { _swap++; }
                    short _tmp = tileLayout[_swap];
                    tileLayout[_swap] = tileLayout[columns * (rows - 2) + 1];
                    tileLayout[columns * (rows - 2) + 1] = _tmp;
                }
                fadeCell(columns * (rows - 1) - 2);
                fadeCell(columns * (rows - 2) + 1);
            }
        }

        // 타이머 리셋
        startTime = (int)(System.currentTimeMillis() / 1000);
    }

    /**
     * Board mode sets no gaps and takes its tile size from a poster frame, and layoutBoard(true)
     * runs only after both are set.
     */
    public static void startBoardGame(int cols, int rows, short[] layout, int poster) {
        setupBoard(cols, rows, layout, poster);
        isBoardMode = true;

        // A move lasts defaultFlipFrames frames, 5 unless that field is changed.
        moveAnimStep  = defaultFlipFrames;
        moveAnimLimit = 1 * moveAnimStep;

        tileWidth  = posterSprite.getFrameWidth(0);
        tileHeight = posterSprite.getFrameHeight(0);
        gapX  = 0;
        gapY = 0;

        layoutBoard(true);
    }

    // =========================================================================
    //  8. 게임 해제/복원/포즈/이미지
    //  restoreGame: 셀 이미지는 isBoardMode 에 따라 조건부 생성
    // =========================================================================
    public static void releaseGame() {
        disposeImages();
        boardBackground = null;
        tileLayout            = null;
        cellStates             = null;
        highlightCells          = null;
        // With columns at 0, selectCell and fadeCell return at once. restoreGame reads columns,
        // rows, cellCount and tileLayout, so it needs them kept, which this method does not do.
        columns = 0;
        rows = 0;
        InputState.reset();
    }

    /**
     * Reloads the poster from posterIndex and rebuilds the sprites and tile images from the kept
     * tileLayout, then redoes the layout; the grid state in cellStates carries over unchanged.
     */
    public static void restoreGame() {
        loadPoster(posterIndex);
        posterSprite   = new Sprite(posterImage, columns, rows);
        cursorMoveSprite  = new Sprite(47, 48, 46);

        boardRenderer.setOverlay(null, false);
        boardRenderer.setFillColor(0x043B00);

        if (!isBoardMode) {
            cellImages        = new Image[16];
            cellHighlightImages  = new Image[16];

            for (int _i = 0; _i < cellCount; _i++) {
                if (cellImages[tileLayout[_i]] == null 
                   || cellHighlightImages[tileLayout[_i]] == null) {
                    switch (tileLayout[_i]) {
                        case 0:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(49, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(65, 48); break;
                        case 1:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(50, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(66, 48); break;
                        case 2:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(51, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(67, 48); break;
                        case 3:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(52, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(68, 48); break;
                        case 4:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(53, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(69, 48); break;
                        case 5:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(54, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(70, 48); break;
                        case 6:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(55, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(71, 48); break;
                        case 7:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(56, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(72, 48); break;
                        case 8:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(57, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(73, 48); break;
                        case 9:  cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(58, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(74, 48); break;
                        case 10: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(59, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(75, 48); break;
                        case 11: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(60, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(76, 48); break;
                        case 12: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(61, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(77, 48); break;
                        case 13: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(62, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(78, 48); break;
                        case 14: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(63, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(79, 48); break;
                        case 15: cellImages[tileLayout[_i]] = GraphicsUtil.loadImage(64, 47); cellHighlightImages[tileLayout[_i]] = GraphicsUtil.loadImage(80, 48); break;
                    }
                }
            }
        }

        // Adds the whole seconds since markPauseStart: paused at second 1000 and restored at 1012
        // adds 12. This is skipped for the stopped-timer value 9999.
        if(startTime!= 9999) pausedSeconds += (int)(System.currentTimeMillis() / 1000) - pauseStartTime; // 일시정지된 시간만큼 보정

        layoutBoard(true);
        InputState.reset();
    }

    /**
     * Must be called when the pause begins, because restoreGame measures the paused time from this
     * stamp.
     */
    public static void markPauseStart() {
        pauseStartTime = (int)(System.currentTimeMillis() / 1000);
    }

    /**
     * Drops image references so their memory can be reclaimed, but keeps tileLayout, cellStates
     * and the sizes that restoreGame needs.
     */
    public static void disposeImages() {
        InputState.reset();
        if (cursorMoveSprite != null) { cursorMoveSprite.release(); cursorMoveSprite = null; }
        if (posterSprite != null) { posterSprite.release(); posterSprite = null; } // 구 스프라이트 이미지 해제
        posterImage = null; // 구 포스터 이미지 해제
        if (cellImages != null) { for (int _j = 0; _j < 16; _j++) cellImages[_j] = null; cellImages = null; }
        if (cellHighlightImages != null) { for (int _j = 0; _j < 16; _j++) cellHighlightImages[_j] = null; cellHighlightImages = null; }
    }

    // =========================================================================
    //  9. 각 틱마다 게임 타이머 업데이트
    // =========================================================================
    public static void updateTimer(int key) {
        // The value 9999 freezes the gauge at full.
        if(startTime == 9999){
            timeLeftPercent = 100; // 타이머 정지 상태
        }
        else{
            // 게임 타이머 업데이트
            int _cur = (int)(System.currentTimeMillis() / 1000);
            // The remaining share is scaled to 110 and then lowered by 10, so the gauge reaches 0
            // before time runs out. Example: limit 60, 15 seconds elapsed gives 45 * 110 / 60 - 10
            // = 72; 5 seconds left gives 9 - 10, clamped to 0.
            int _el = _cur - startTime - pausedSeconds;
            timeLeftPercent = timeLimit - _el;
            timeLeftPercent = timeLeftPercent * 110 / timeLimit;
            timeLeftPercent -= 10; 
            if(timeLeftPercent > 100) timeLeftPercent = 100;
            if(timeLeftPercent < 0) timeLeftPercent = 0;
        }

        // 콤보 팝업이나 큰 타일 표시 중이면 소프트키(-7)로 건너뛰기
        if(popupTimer >= 0 && (popupType==0||popupType==1||popupType==8))
        {
            // While a banner popup is up, key -7 sets popupTimer to 0, so drawBoard shows one last
            // frame and then clears it.
            GraphicsUtil.setSoftKeyState(0x02, 1); 
            if (key == -7) popupTimer = 0;
            return;
        } else if(shakeTicks > 0){
            // Key -7 ends the large tile overlay at once; the check uses > 0, so a skip cannot
            // land on its very first frame.
            GraphicsUtil.setSoftKeyState(0x02, 1);
            if (key == -7) shakeTicks = -1;
            return; 
        }else {
            GraphicsUtil.setSoftKeyState(0x02, 0); 
        }
    }

    // =========================================================================
    //  10. 보드 렌더링
    // =========================================================================
    public static void drawBoard(Graphics _g) {
        // Cell pitch is the tile size plus the gap; in board mode the gaps are 0, so the tiles
        // touch.
        int _sX = gapX + tileWidth;
        int _sY= gapY + tileHeight;

        // 1) 맞춘 셀의 포스터 조각
        if (!isBoardMode) {
            // Memory mode first paints the poster piece under each matched (state 0) cell at its
            // stride position.
            for (int _i = 0; _i < cellCount; _i++) {
                if (cellStates[_i] == 0) {
                    int _c   = _i % columns;
                    int _rw  = _i / columns;
                    posterSprite.drawFrame(_g, _i, gridBaseX + _c * cellStrideX, gridBaseY + _rw * cellStrideY);
                }
            }
        }

        // 2) 빈 셀
        for (int _i = 0; _i < cellCount; _i++) {
            int _c  = _i %columns;
            int _rw = _i / columns;
            // During a move the empty slot and the tile cross over. With board mode step 5 and
            // limit 5, a revealing state 3 cell shows the slot at ticks 0 to 1, nothing at ticks 2
            // to 3 and the tile at tick 4; in memory mode step 1 shows the tile from tick 0 over
            // the slot. A state 5 cell shows the slot from fade tick 5.
            if (cellStates[_i] == -1
                    || (cellStates[_i] == 2 && moveAnimTicks >= 1 * (moveAnimStep - 1))
                    || (cellStates[_i] == 3 && moveAnimTicks <= 1)
                    || (cellStates[_i] == 5 && fadeTicks >= 5)) {
                if (isBoardMode) {
                    GraphicsUtil.fillRect(_g,
                        gridOriginX  + _c * _sX,
                        gridOriginY  + _rw * _sY, tileWidth, tileHeight, 0x043B00);
                    GraphicsUtil.drawRect(_g, gridOriginX + _c * _sX, gridOriginY + _rw * _sY, tileWidth, tileHeight, 0x969696);
                } else {
                    GraphicsUtil.setColor(_g, 0x043B00);
                    GraphicsUtil.fillRoundRect(_g, gridOriginX + _c * _sX - 1, gridOriginY + _rw * _sY - 1, tileWidth + 2, tileHeight + 2, 5);
                    GraphicsUtil.setColor(_g, 0x969696);
                    GraphicsUtil.drawRoundRect(_g, gridOriginX + _c * _sX - 1, gridOriginY + _rw * _sY - 1, tileWidth + 2, tileHeight + 2, 5);
                }
            }
        }

        // 3) 타일
        for (int _i = 0; _i < cellCount; _i++) {
            // The tile layer draws over the slot layer: state 1 and 7 always, state 6 on four of
            // every eight frames, and state 4 until fade tick 5.
            if (cellStates[_i] == 1
                    || (cellStates[_i] == 3 && moveAnimTicks >= 1 * (moveAnimStep - 1))
                    || (cellStates[_i] == 2 && moveAnimTicks <= 1)
                    || (cellStates[_i] == 4 && fadeTicks <= 5)
                    ||  (cellStates[_i]== 0 && isBoardMode )
                    ||  (cellStates[_i]== 6 && ( MainCanvas.frameCounter & 0x07) > 3)
                    ||  (cellStates[_i]== 7)) {
                int _c  = _i % columns;
                int _rw = _i / columns;
                if (isBoardMode) {
                    posterSprite.drawFrame(_g, tileLayout[_i],
                        gridOriginX  + _c  * _sX,
                        gridOriginY  + _rw * _sY);
                    // 그리드 경계
                    GraphicsUtil.drawRect(_g, gridOriginX + _c * _sX, gridOriginY + _rw * _sY, tileWidth, tileHeight, 0x969696);
                } else {
                    GraphicsUtil.drawImage(_g, cellImages[tileLayout[_i]],
                        gridOriginX  + _c  * _sX,
                        gridOriginY  + _rw * _sY);
                }
            }
        }

        // === 보드 상태 전이 === //

        if (fadeTicks >= 0) fadeTicks = isBoardMode ? 10 : fadeTicks + 1;
        // Counters advance after drawing, so a fade started this frame is first drawn at tick 0.
        // At 10, state 4 cells become matched (0) and state 5 cells become empty (-1).
        if (fadeTicks == 10) {
            fadeTicks = -1;
            for (int _i = 0; _i < cellCount; _i++) {
                if (cellStates[_i] == 4) cellStates[_i] = 0;
                else if (cellStates[_i] == 5) cellStates[_i] = -1;
            }
        }

        // When a move reaches moveAnimLimit, state 3 cells settle to 1 and state 2 cells to -1.
        if (moveAnimTicks >= 0) moveAnimTicks++;
        if (moveAnimTicks == moveAnimLimit) {
            moveAnimTicks = -1;
            for (int _i = 0; _i < cellCount; _i++) {
                if (cellStates[_i] == 3) cellStates[_i] = 1;
                else if (cellStates[_i] == 2) cellStates[_i] = -1;
            }
        }

        // 하이라이트
        if (highlightCells != null) {
            // Each highlighted cell gets two nested rectangles one pixel apart, which makes a
            // 2-pixel outline.
            int _lsX = gapX + tileWidth;
            int _lsY = gapY + tileHeight;
            for (int _hi = 0; _hi < highlightCells.length; _hi++) {
                if (highlightCells[_hi] == -1) continue;
                int _hc  = highlightCells[_hi] % columns;
                int _hrw = highlightCells[_hi] / columns;
                GraphicsUtil.drawRect(_g, gridOriginX + _hc * _lsX, gridOriginY + _hrw * _lsY, tileWidth, tileHeight, highlightColor);
                GraphicsUtil.drawRect(_g, gridOriginX + _hc * _lsX - 1, gridOriginY + _hrw * _lsY - 1, tileWidth + 2, tileHeight + 2, highlightColor);
            }
        }

        // 호버
        if (hoverCell != -1 && moveAnimTicks < 0
            && pendingIndex == -1 && fadeTicks <= 0 ){
            // The cursor is drawn centred on the hover cell, but only when no move or fade is
            // running and nothing is pending.
            int _hc  = hoverCell % columns;
            int _hrw = hoverCell / columns;
            GraphicsUtil.drawImage(_g, cursorImage, gridOriginX + (tileWidth - cursorWidth) / 2 + _hc * _sX, gridOriginY + (tileHeight - cursorHeight) / 2 + _hrw * _sY);
        }

        // === 큰 타일 표시 효과 === //
        if (shakeTicks >= 0) {
            // The large tiles are placed relative to the whole board frame, not to the grid.
            int _bfW = boardAreaW;
            int _brW  = largeTileWidth;
            if (shakeMode == 1) {
                    int _cW = (_bfW - _brW) / 2;
                    int _cH= (boardAreaH - largeTileHeight) / 2;
                    GraphicsUtil.drawImage(_g, cellHighlightImages[shakeTileIndex], boardAreaX + _cW, boardAreaY + _cH);
            } else {
                // Two tiles across leave three equal gaps: a frame 198 wide with 60-pixel tiles
                // gives (198 - 120) / 3 = 26, so the tiles sit at 26 and 26 * 2 + 60 = 112.
                int _gapW  = (_bfW - (_brW << 1)) / 3;
                int _gapH;

                if (shakeMode == 2) {
                    _gapH = (boardAreaH - largeTileHeight) / 2;
                } else {
                    _gapH = (boardAreaH - (largeTileHeight << 1)) / 3;
                    GraphicsUtil.drawImage(_g, cellHighlightImages[shakeTileIndex],
                        boardAreaX + (_gapW << 1) + largeTileWidth, boardAreaY + (_gapH << 1) + largeTileHeight);
                    GraphicsUtil.drawImage(_g, cellHighlightImages[shakeTileIndex],
                        boardAreaX + _gapW, boardAreaY + (_gapH << 1) + largeTileHeight);
                }

                // 우측 상단 타일
                GraphicsUtil.drawImage(_g, cellHighlightImages[shakeTileIndex],
                    boardAreaX + (_gapW << 1) + largeTileWidth, boardAreaY + _gapH);
                // 좌측 상단 타일
                GraphicsUtil.drawImage(_g, cellHighlightImages[shakeTileIndex],
                    boardAreaX + _gapW, boardAreaY + _gapH);
            }
            // The counter is checked after the increment, so the overlay is drawn on ticks 0 to
            // 19.
            shakeTicks ++;
        }
        if (shakeTicks == 20) shakeTicks = -1;

        // === 셀 로직 업데이트 (페어 성공) === //
        // 6 → 1
        if (matchFlashTicks >= 0) matchFlashTicks ++;
        // After 20 frames the blinking cells go back to a steady face.
        if (matchFlashTicks == 20) {
            for (int _i = 0; _i < cellCount; _i++) {
                if (cellStates[_i] == 6) cellStates[_i]= 1;
            }
            matchFlashTicks = -1;
        }

        // 팝업 업데이트
        if (popupTimer >= 0) {
            // The timer is decremented before _timeNow is computed, so the first frame after
            // showPopup uses _timeNow = 1.
            popupTimer--;
            if(popupType==1 || popupType==0)
            {
                // Banner timeline in thirds of popupLength - 14; for length 31: term1 = 5, term2 =
                // 11, term39 = 25. The top text slides in until 5, jitters by one pixel at 5, 6
                // and 7, holds centred, and slides out to the right from 25.
                int _timeNow = popupLength-popupTimer;
                int _timeTerm1  = (popupLength-14)/3;
                int _timeTerm2  = 2*(popupLength-14)/3;
                int _timeTerm39  = 2*(popupLength-14)/3 + 14; 
                int _timeTerm4  = popupLength; 
                int  _t4YPos=0;
                int  _t1XPos=screenWidth;
                int  _t2XPos=screenWidth;
                if (0 <= _timeNow && _timeNow<_timeTerm1)
                {
                    _t1XPos = _timeNow * (screenWidth / 2 + bonusWidth) / (_timeTerm1) - 3 * bonusWidth / 2;
                }
                else if(_timeTerm39 <= _timeNow && _timeNow < _timeTerm4+3)
                {
                    _t1XPos =  (_timeNow - _timeTerm39 ) * (screenWidth / 2 + bonusWidth) / (_timeTerm1) + (screenWidth - bonusWidth) / 2;
                }
                else
                {
                    int _sin = 0;
                    if (_timeNow == _timeTerm1) {
                        _sin = 1;
                    } else if (_timeNow == _timeTerm1 + 1) {
                        _sin = -1;
                    } else if (_timeNow == _timeTerm1 + 2) {
                        _sin = 1;
                    }
                    _t1XPos = + (screenWidth - bonusWidth) / 2 + _sin;
                }
                if (0 <= _timeNow && _timeNow < _timeTerm1)
                {
                    ;
                }
                else if (_timeTerm1 <= _timeNow && _timeNow < _timeTerm2)
                {
                    // The bottom text enters from the right edge between term1 and term2, reaching
                    // the centre (screenWidth - bonusWidth) / 2, jitters at term2 to term2 + 2,
                    // and slides out to the left from term39.
                    _t2XPos = screenWidth  - (_timeNow -_timeTerm1) * (screenWidth  + bonusWidth) / 2 / _timeTerm1;
                }
                else if(_timeTerm39 <= _timeNow && _timeNow < _timeTerm4+3)
                {
                    _t2XPos = (screenWidth - bonusWidth) / 2 - (_timeNow - _timeTerm39) * (screenWidth + bonusWidth) / 2 / _timeTerm1;
                }
                else
                {
                    int _sin = 0;
                    if (_timeNow == _timeTerm2) {
                        _sin = 1;
                    } else if (_timeNow == _timeTerm2 + 1) {
                        _sin = -1;
                    } else if (_timeNow == _timeTerm2 + 2) {
                        _sin = 1;
                    }
                    _t2XPos = + (screenWidth - bonusWidth) / 2 - _sin;
                }

                // The bottom bar's left edge stays at screenWidth until term1, then moves left by
                // 3 * screenWidth / popupLength per frame until it reaches 0.
                if(_timeNow> _timeTerm1)
                {
                    _t4YPos = _timeNow - _timeTerm1;
                    _t4YPos *= screenWidth * 3;
                    _t4YPos /= popupLength;
                    if(_t4YPos < screenWidth)
                    {
                       _t4YPos=screenWidth - _t4YPos;
                    } else{
                        _t4YPos=0;
                    }
                }else{
                    _t4YPos=screenWidth;
                }


                    // The top bar grows by 3 * screenWidth / popupLength per frame, so it covers
                    // the width after about a third of the popup.
                    GraphicsUtil.fillRect(
                        _g, 0, screenHeight/2 - lineHeight, 
                        _timeNow * screenWidth *3/ popupLength, lineHeight, 0xE37676);
                    GraphicsUtil.fillRect(
                        _g, _t4YPos, screenHeight/2 + lineHeight, screenWidth, lineHeight, 0xE37676);

                    // 텍스트
                    if(popupType==1)
                    {
                        textRenderer.drawString(
                        _g, "COMBO 4", _t1XPos-zeroWidth / 2, screenHeight/2 - lineHeight, bonusWidth, lineHeight, 1, false);
                        textRenderer.drawString(
                        _g, "BONUS 3", _t2XPos- zeroWidth / 2, screenHeight/2 + lineHeight, bonusWidth, lineHeight, 1, false);
                    }
                    else if(popupType==0)
                    {
                        textRenderer.drawString(
                        _g, "COMBO 3", _t1XPos-zeroWidth / 2, screenHeight/2 - lineHeight, bonusWidth, lineHeight, 1, false);
                        textRenderer.drawString(
                        _g, "BONUS 1", _t2XPos- zeroWidth / 2, screenHeight/2 + lineHeight, bonusWidth, lineHeight, 1, false);
                    }

            }
        else if(popupType==8)
        {

            // The PERFECT banner uses halves of the popup instead of thirds: for length 28, term1
            // = 7 and term39 = 21. It slides in, jitters at 7 to 9, holds, then slides out to the
            // right.
            int _timeNow = popupLength-popupTimer;
            int _t1XPos=screenWidth;
            int _t1YPos=0;

            int _timeTerm1  = (popupLength-14)/2;
            int _timeTerm39  = (popupLength+14)/2; 
            int _timeTerm4  = popupLength; 
        if(0 <= _timeNow && _timeNow<_timeTerm1)
        {
            _t1XPos = _timeNow * (screenWidth / 2 + perfectWidth) / (_timeTerm1) - 3 * perfectWidth / 2;
        }
        else if(_timeTerm39 <= _timeNow && _timeNow < _timeTerm4+3)
        {
            _t1XPos =  (_timeNow - _timeTerm39 ) * (screenWidth / 2 + perfectWidth) / (_timeTerm1) + (screenWidth - perfectWidth) / 2;
        }
        else
        {
            int _sin = 0;
            if (_timeNow == _timeTerm1) {
                _sin = 1;
            } else if (_timeNow == _timeTerm1 + 1) {
                _sin = -1;
            } else if (_timeNow == _timeTerm1 + 2) {
                _sin = 1;
            }
            _t1XPos = + (screenWidth - perfectWidth) / 2 + _sin;
        }

        // The bar grows by 2 * screenWidth / popupLength per frame and spans the screen halfway
        // through the popup.
        _t1YPos = _timeNow * screenWidth*2/ popupLength;
        // 바 

        GraphicsUtil.fillRect(
            _g, 0, (screenHeight - comboBarHeight)/2, 
             _t1YPos, comboBarHeight, 0xE37676);
        int _comboY= (screenHeight - comboBarHeight)/2;
        textRenderer.drawString(
            _g, "PERFECT", _t1XPos, _comboY, bonusWidth, comboBarHeight, 1, false);
        textRenderer.drawString(
        _g, "combo", _t1XPos + (perfectWidth - comboWidth)/2, screenHeight/2, bonusWidth, comboBarHeight, 1, false);
        } 

            // 숫자 이펙트
            if (popupValue != -1
                    && (popupTimer > popupLength/4 + popupLength/2 || (MainCanvas.frameCounter & 0x07) > 3)) {
                // Values outside 2 to 7 draw an empty string. The number is steady while
                // popupTimer is above three quarters of popupLength (for 28, timer values 27 down
                // to 22) and then blinks.
                String _scoreN = "";

                if (popupValue == 2) {
                    _scoreN = "10";
                } else if (popupValue == 3) {
                    _scoreN = "20";
                } else if (popupValue == 4) {
                    _scoreN = "30";
                } else if (popupValue == 5) {
                    _scoreN = "40";
                } else if (popupValue == 6) {
                    _scoreN = "50";
                } else if (popupValue == 7) {
                    _scoreN = "60";
                }
                textRenderer.drawString(
                        _g, _scoreN, popupX, popupY,
                            digitOneWidth << 1,
                            lineHeight, 1, false);
                // The number rises one pixel per frame.
                popupY--;
            }
        } else {
            // Runs on the frame after the timer goes below 0 and clears every popup field
            // together.
            popupTimer = -1;
            popupValue = -1;
            popupType=-1;
        }
    }

    // =========================================================================
    //  11. 입력 처리 인터페이스 (호버/클릭/상태 쿼리/시각 효과)
    // =========================================================================

    public static void setHoverCell(int cell) {
        // -1 clears the hover and out-of-range cells are ignored; while a move is past its first
        // tick the hover cannot change.
        if (cell < -1) return;
        if (cell >= cellCount) return;
        if (moveAnimTicks > 0) return;
        hoverCell = cell;
        pendingIndex = -1;
    }

    /**
     * Starts a move: an empty cell (-1) becomes revealing (3) and a shown cell (1) becomes hiding
     * (2); other states return false. A move at tick 0 does not block this, so several cells
     * selected in one frame animate together.
     */
    public static boolean selectCell(int cell) {
        if (moveAnimTicks > 0) return false;
        int _colCount = columns;
        if (_colCount == 0) return false;
        int _maxCapacity = cellCount;
        if (cell < 0 || cell >= _maxCapacity) {
            return false;
        }
        if (cellStates[cell] == -1) {
            cellStates[cell] = 3;
        } else if (cellStates[cell] == 1) {
            cellStates[cell] = 2;
        }else return false;
        moveAnimTicks = 0;
        return true;
    }

    /**
     * A matched cell (0) fades out to empty through state 5; any other state fades in to matched
     * through state 4.
     */
    public static void fadeCell(int cell) {
        if (fadeTicks > 0) return;
        int _colCount = columns;
        if (_colCount == 0) return;
        int _maxCapacity = cellCount; 
        if (cell < 0 || cell >= _maxCapacity) {
            return;
        }
        if (cellStates[cell] == 0)  cellStates[cell] = 5;
        else  cellStates[cell] = 4;
        fadeTicks = 0;
    }

    /**
     * True while any move, fade, large tile overlay or match flash counter is running.
     */
    public static boolean isAnimating() {
        if (moveAnimTicks >= 0 || fadeTicks >= 0 || shakeTicks >= 0 || matchFlashTicks >= 0) return true;
        return false;
    }

    /**
     * Ignored in board mode or once an overlay is past its first tick. cellIndex is used as a tile
     * id into cellHighlightImages, so it must be an id present in the layout.
     */
    public static void startShake(int cellIndex, byte alt) {
        if(shakeTicks >0) return;
        if(isBoardMode) return;
        shakeTicks     = 0;
        shakeTileIndex   = cellIndex;
        shakeMode     = alt;
    }

    /**
     * Only cells that show their face (state 1) with this tile id start blinking, and the flash
     * timer restarts from 0.
     */
    public static void flashMatchingTiles(int tileIdx) {
        for (int _i = 0; _i < cellCount; _i++) {
            if (cellStates[_i] == 1 && tileLayout[_i] == tileIdx) {
                cellStates[_i] = 6;
            }
        }
        matchFlashTicks = 0;
    }

    /**
     * The array is kept by reference, so later changes to it show up in the next drawBoard.
     */
    public static void setHighlightCells(int color, int[] cellIndices) {
        highlightColor  = color;
        highlightCells    = cellIndices;
    }

    /**
     * Types 0, 1 and 8 start a banner; any other value starts a number effect that keeps the
     * current popupType.
     */
    public static void showPopup(int value) {
         
        if(value ==0 || value==1 || value==8 )
        {
            popupType=value;
            if(value==0)popupLength=31;
            if(value==1)popupLength=31;
            if(value==8)popupLength=28;
        }
        else{
            // The number starts three digit widths left of the gauge, at the top of its green
            // fill: at 72 percent the fill is 159 * 72 / 100 = 114, so y = panelTop + 45.
            int _fillH = (timeLeftPercent * gaugeHeight / 100);
            int _remH  = (gaugeHeight - _fillH);
            popupValue = value;
            popupX = panelX - (digitOneWidth * 3);
            popupY = (panelTop) + (_remH);
            popupLength=28;
        }
            popupTimer  = popupLength;
    }

    public static void drawTimerBar(Graphics g) {
        int _fillH = (timeLeftPercent * gaugeHeight / 100);
        int _remH  = (gaugeHeight - _fillH);
        int _iC = 2;

        // Below 20 percent the outline switches between red and yellow on each call.
        if(timeLeftPercent<20)
        {
            blinkOn=!blinkOn;
        }
        else
        {
            blinkOn=false;
        }
        if(blinkOn)
        {
            GraphicsUtil.setColor(g, 0xFF0000);
        }
        else
        {
            GraphicsUtil.setColor(g, 0xFFFF00);
        }
        // A 12x165 coloured rounded panel with a black 10x163 inner panel, which leaves a 1-pixel
        // border.
        GraphicsUtil.fillRoundRect(g, panelX, panelTop, 12, 165, 2);
        GraphicsUtil.setColor(g, 0x000000);
        GraphicsUtil.fillRoundRect(g, panelX + 1, panelTop + 1, 12 - 2, 165 - 2, 2);
        int _x = (panelX + 1) + _iC;
        int _y = (panelTop + 1) + _iC;
        // The bars are 12 - 2 - 4 = 6 pixels wide, with the red used share on top and the green
        // remaining share below; at 72 percent the green is 114 pixels and the red 45.
        GraphicsUtil.fillRect(g, _x, _y, 12 - 2 - (_iC << 1), _remH, 0xFF0000);
        GraphicsUtil.fillRect(g, _x, _y + _remH, 12 - 2 - (_iC << 1), _fillH, 0x00FF00);
    } 
    /**
     * Whole seconds left, without clamping, so it goes negative after the limit; unlike
     * updateTimer it does not check the stopped value 9999.
     */
    public static int getRemainingTime()
    {
        int _cur = (int)(System.currentTimeMillis() / 1000);
        int _el = _cur - startTime - pausedSeconds;
        return timeLimit - _el;
    }
    public static void setTimeLimit(int timeLimit) {
        GameBoard.timeLimit = timeLimit;
    }    

    /**
     * A positive value pushes the start later and adds that many seconds of remaining time: adding
     * 10 with 30 seconds left leaves 40.
     */
    public static void addStartTime(int stime) {
        GameBoard.startTime += stime;
    }

    /**
     * Only every fifteenth call reaches the heap check (the counter is set to 14 and each later
     * call uses one up), and System.gc runs only when free memory is at most half of the current
     * total heap.
     */
    private static void collectGarbage(int steps)
    {
        if (gcCounter > 0) { gcCounter--; return; }
        gcCounter = 14;
        // 힙의 50% 이상 가용 메모리가 있으면 GC 생략
        long _tot = Runtime.getRuntime().totalMemory();
        long _free = Runtime.getRuntime().freeMemory();
        long _th = _tot * 50 / 100;                   
        
        if (_free > _th) return; 
        System.gc();
    }
}
