/*
 * Checks that pointer input drives the same actions as keys. A click on a list row moves focus,
 * and clicks on GameScreen.cells change the menu state. A click on a stored hit rectangle and a
 * horizontal drag change the selection, and clicks on board tiles set the cursor and then the
 * first pick. Every click point is computed from geometry the game exposes, so the test follows
 * layout changes.
 */
package com.SolraRia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchTest {
   @Test
   public void clicksOnRowsSoftKeysArrowsAndCellsAndDragsAsArrowKeys() throws Exception {
      GameRunner.start(GameRunner.JAD);
      GameRunner.toMainMenu();
      Object list = GameRunner.get(GameRunner.screen(), "listMenu");
      int row = GameRunner.field(list, "rowHeight");
      // Aims 20 px into the list and half a row into row 2 (rows count from zero); with rowHeight
      // 20 that is y = areaY + 50, so focus lands on index 2.
      click(GameRunner.field(list, "areaX") + 20, GameRunner.field(list, "areaY") + 2 * row + row / 2);
      assertEquals(2, GameRunner.field(list, "focusIndex"));
      // Each cells row holds an x at index 1 and a y at index 2; +4 aims just inside that corner.
      click(GameScreen.cells[1][1] + 4, GameScreen.cells[1][2] + 4);
      assertEquals(1, GameRunner.menuState());
      click(GameScreen.cells[0][1] + 4, GameScreen.cells[0][2] + 4);
      assertEquals(0, GameRunner.menuState());
      GameRunner.press(-1, 2);
      GameRunner.press(-5, 3);
      int[][] arrows = (int[][]) GameRunner.get(GameRunner.screen(), "hitRects");
      click(arrows[3][0], arrows[3][1]);
      assertEquals(2, GameRunner.field(GameRunner.screen(), "selectedIndex"));
      // A 30 px leftward drag in two 15 px steps on one row lowers selectedIndex from 2 to 1, as a
      // key press would.
      BaseCanvas.screen.pointerPressed(130, 200);
      BaseCanvas.screen.pointerDragged(115, 200);
      BaseCanvas.screen.pointerDragged(100, 200);
      BaseCanvas.screen.pointerReleased(100, 200);
      GameRunner.frames(4);
      assertEquals(1, GameRunner.field(GameRunner.screen(), "selectedIndex"));
      GameRunner.press(-5);
      // Centre of the second tile across and down: gap plus one and a half tiles, for example
      // boardX + gapX + 60 with tileWidth 40; cellAt supplies the expected index so the layout is
      // not hard-coded.
      int x = PuzzleBoard.boardX + PuzzleBoard.gapX + PuzzleBoard.tileWidth * 3 / 2;
      int y = PuzzleBoard.boardY + PuzzleBoard.gapY + PuzzleBoard.tileHeight * 3 / 2;
      int cell = PuzzleBoard.cellAt(x, y);
      click(x, y);
      assertEquals(cell, GameRunner.field(GameRunner.screen(), "cursor"));
      // Waits for the board to stop being busy before the second click, capped at 100 frames so a
      // board that never settles cannot hang the test.
      for (int i = 0; i < 100 && PuzzleBoard.isBusy(); i++) {
         GameRunner.frames(1);
      }
      click(x, y);
      // The first click only moved the cursor; the second click on the same cell records it as the
      // first pick.
      assertEquals(cell, GameRunner.field(GameRunner.screen(), "firstPick"));
   }

   // a mouse click: press and release within one frame
   private static void click(int x, int y) throws InterruptedException {
      BaseCanvas.screen.pointerPressed(x, y);
      BaseCanvas.screen.pointerReleased(x, y);
      // Four frames let the game act on the press and release before the caller asserts.
      GameRunner.frames(4);
   }

}
