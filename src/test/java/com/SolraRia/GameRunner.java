package com.SolraRia;

import java.io.File;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the real MIDlet headless in this JVM (MicroEmulator) and drives its canvas like a player. */
final class GameRunner {
   static final String JAD = "SolraRia.jad";

   /** Starts the game with record stores in a fresh folder of its own and the given JAD. */
   static void start(String jad) throws Exception {
      // A new folder per start, so each start sees no record stores from earlier tests.
      File home = new File("target/rms-" + System.nanoTime());
      home.mkdirs();
      System.setProperty("user.home", home.getAbsolutePath());
      restart(jad);
   }

   /** Starts the MIDlet again on the record stores the last start left. */
   static void restart(String jad) throws Exception {
      // Cleared so the wait below sees the new canvas, not the last one.
      BaseCanvas.screen = null;
      // The MIDlet runs in this JVM's class loader, so the statics the tests read are the game's
      // own; 240 by 320 is portrait.
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
            "--propertiesjad", jad, "com.SolraRia.SolraRia"});
      for (int i = 0; i < 100 && BaseCanvas.screen == null; i++) {
         Thread.sleep(50);
      }
      frames(3);
   }

   /** Waits until the game has run n more frames. */
   static void frames(int n) throws InterruptedException {
      int end = GameScreen.frameCount + n;
      // Waits at most 200 ms a frame and returns without failing when frames stop, which is how a
      // stopped game is seen.
      for (int i = 0; i < n * 20 && GameScreen.frameCount < end; i++) {
         Thread.sleep(10);
      }
   }

   /** Presses and releases a key, then lets the game run a few frames. */
   static void press(int key) throws InterruptedException {
      BaseCanvas.screen.keyPressed(key);
      frames(4);
   }

   static void press(int key, int times) throws InterruptedException {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   /** Taps the screen at (x, y). */
   static void tap(int x, int y) throws InterruptedException {
      BaseCanvas.screen.pointerPressed(x, y);
      frames(2);
      BaseCanvas.screen.pointerReleased(x, y);
      frames(4);
   }

   /** The scene the canvas runs: GameScene or ScreenManager. */
   static Object scene() throws Exception {
      return get(BaseCanvas.screen, "scene");
   }

   /** The screen ScreenManager shows: MemoGameScreen or a game. */
   static Object screen() throws Exception {
      return get(scene(), "currentScreen");
   }

   /** The MemoGameScreen state shown (notes: screens.md §3.4). */
   static int menuState() throws Exception {
      return field(screen(), "state");
   }

   static int field(Object o, String name) throws Exception {
      return ((Integer) get(o, name)).intValue();
   }

   static Object get(Object o, String name) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   /** From the start: logo, language (English), sound prompt (off), title; ends on the main menu. */
   static void toMainMenu() throws Exception {
      for (int i = 0; i < 200 && !(scene() instanceof GameScene && field(scene(), "state") != 0); i++) {
         frames(1);
      }
      // State 1 only shows on a run without a saved language, and -5 there takes English.
      if (field(scene(), "state") == 1) {
         press(-5);
      }
      press(-6);
      frames(3);
      press(-5);
   }

   /** Moves the focus of the MemoGameScreen list shown to item (↑↓) and selects it (-5). */
   static void choose(int item) throws Exception {
      OptionList list = (OptionList) get(screen(), "listMenu");
      // At most nine steps: -2 moves the focus down and -1 moves it up.
      for (int i = 0; i < 9 && list.focusIndex != item; i++) {
         BaseCanvas.screen.keyPressed(list.focusIndex < item ? -2 : -1);
         frames(2);
      }
      press(-5);
   }

   /** The text MemoGameScreen's text box shows, as glyph indices (like GameScreen.langCache). */
   static String shownText() throws Exception {
      return new String(((TextLayout) get(screen(), "messageBox")).text);
   }

   /** After the MIDlet ended: a new program run on the same record stores (statics a new VM starts with). */
   static void newRun() throws Exception {
      Field first = MemoGameScreen.class.getDeclaredField("firstRun");
      first.setAccessible(true);
      // Statics outlive the MIDlet in this JVM, so they are set back as a new VM would start with
      // them.
      first.setBoolean(null, true);
      GameData.loaded = false;
      restart(JAD);
   }

   /** Starts the MIDlet (a new run when it ran before) and goes to the first level of game g (0 A, 1 B, 2 C):
    *  main menu, Play, [first profile], game, [new game], level picker, fire. */
   static Object startGame(int g) throws Exception {
      if (BaseCanvas.screen == null) {
         start(JAD);
      } else {
         newRun();
      }
      toMainMenu();
      choose(0);
      // State 10 is the profile chooser, shown only before a profile is chosen.
      if (menuState() == 10) {
         choose(0);
      }
      choose(g);
      // 36 + g is game g's level picker; any other state offers a left game, and item 1 passes it
      // by.
      if (menuState() != 36 + g) {
         choose(1);
      }
      press(-5);
      return screen();
   }

   /** Runs frames until the game waits for a pick (state 1, board still) or has ended. */
   static void settle() throws Exception {
      for (int i = 0; i < 400 && !(screen() instanceof MemoGameScreen)
            && (field(screen(), "state") != 1 || PuzzleBoard.isBusy()); i++) {
         frames(1);
      }
   }

   /** Picks cell c of the game shown (its cursor field named cursor): by arrows and fire, or by taps (a tap on the cursor picks). */
   static void pick(String cursor, int c, boolean byTap) throws Exception {
      // Settles first so no key or tap arrives while the board is busy.
      settle();
      int columns = field(screen(), "columns");
      int at = ((Integer) get(screen(), cursor)).intValue();
      if (byTap) {
         // Centre of cell c: column c % columns, row c / columns; with 4 columns, cell 6 is column
         // 2, row 1.
         int x = PuzzleBoard.boardX + c % columns * (PuzzleBoard.gapX + PuzzleBoard.tileWidth) + PuzzleBoard.tileWidth / 2;
         int y = PuzzleBoard.boardY + c / columns * (PuzzleBoard.gapY + PuzzleBoard.tileHeight) + PuzzleBoard.tileHeight / 2;
         if (at != c) {
            tap(x, y);
         }
         tap(x, y);
      } else {
         // Columns first (-4 right, -3 left), then rows (-2 down, -1 up).
         press(c % columns > at % columns ? -4 : -3, Math.abs(c % columns - at % columns));
         press(c / columns > at / columns ? -2 : -1, Math.abs(c / columns - at / columns));
         press(-5);
      }
   }
}
