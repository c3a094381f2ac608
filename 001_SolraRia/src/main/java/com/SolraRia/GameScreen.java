/*
 * Runs the game's main canvas: tick advances one frame and render paints it, and the two alternate
 * through frameReady, which tick sets and render clears. Key presses, pointer gestures, soft keys
 * and on-screen keypad hotspots all become command codes held in targetCommand and passed to the
 * current scene with setKey, then cleared a tick later by flushCommand. The scene is replaced by
 * initState and closed by finishState according to the state value. pause and resume stop and
 * restart the timer and notify the scene, and nearly all state is static and shared by these
 * callbacks.
 */
package com.SolraRia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
   /**
    * Owning application, set by the constructor; initState reads application properties from it
    * and finishState asks it to exit.
    */
   static SolraRia midlet;
   /**
    * Time of the last render in milliseconds; it starts at -1, so the first render always sees a
    * gap of three seconds or more and calls pause.
    */
   private static long lastPaintTime = -1L;
   private static Image rotateImage = null;
   /**
    * Flat table of keypad hotspots, five ints each: x and y relative to the keypad image, width,
    * height and command code. It holds one set per orientation, which is why hotspotCount is half
    * the number of records read.
    */
   private static int[] hotspots = null;
   private int hotspotCount;
   /**
    * Position and size of the keypad image; updateSize places it at the right edge in landscape or
    * the bottom edge in portrait.
    */
   private static int rotateX;
   private static int rotateY;
   private static int rotateWidth;
   private static int rotateHeight;
   protected static boolean hasKeypad;
   /**
    * Set when the keypad image must be drawn again, after a resize, a pause, or when the touch
    * mark reaches its edge; render clears it after drawing.
    */
   private static boolean needsRepaint;
   public static boolean touchActive = false;
   public static int touchX = 0;
   public static int touchY = 0;
   /**
    * Pointer position before the previous drag; a drag that finds it equal to touchX and touchY
    * clears touchActive instead of setting it.
    */
   private static int gestureX = 0;
   private static int gestureY = 0;
   protected static boolean touchPressed;
   /**
    * Where the current touch began; soft keys and keypad hotspots act only when this point lies
    * inside them.
    */
   private static int pointerX = 0;
   private static int pointerY = 0;
   /**
    * Frame of the last swipe command, so at most one swipe is sent per frame.
    */
   private static int moveFrame;
   protected static boolean touchReleased;
   protected static boolean swipeEnabled;
   /**
    * Swipe anchor; after each swipe it moves 24 pixels toward the pointer, so a long drag sends
    * repeated commands.
    */
   private static int startX = 0;
   private static int startY = 0;
   protected static Image touchMarkImage = null;
   private static boolean hintVisible;
   /**
    * When 1, each press or drag restarts hintTimer at 16, so the touch mark stays for 16 ticks
    * after the last movement.
    */
   protected static int hintMode = 1;
   protected static int touchMarkWidth;
   protected static int touchMarkHeight;
   private static int hintTimer;
   private static boolean frameReady;
   private Widget scene;
   private static int targetCommand;
   /**
    * Frame at or after which flushCommand clears targetCommand in the scene; 0 means nothing is
    * pending.
    */
   private static int releaseFrame;
   /**
    * Game area size, which is the display size less the keypad strip; clipWidth and clipHeight
    * keep the full display size.
    */
   private static int screenWidth;
   private static int screenHeight;
   private static int clipWidth;
   private static int clipHeight;
   protected static OffscreenBuffer[] buffers = new OffscreenBuffer[2];
   private static boolean dirty;
   /**
    * 1 or 2, set in initState; 2 when the orientation property is port-land. With 1, a landscape
    * display blocks the game.
    */
   private static int orientation;
   protected static Image softKeyIcons;
   protected static int softKeyWidth;
   protected static int softKeyHeight;
   /**
    * Two soft keys, five ints each: icon frame (-1 hides the key), x, y, command code, and how
    * many ticks a touch has held the key.
    */
   protected static int[][] cells;
   public static int waplinkMode;
   public static String waplinkUrl;
   public static int waplinkColor;
   public static boolean waplinkEnabled;
   public static String appName;
   public static String appVersion;
   /**
    * Scene request: -1 while the current scene runs; 2, 3 or 4 choose the next scene in initState,
    * and 10 saves and exits in finishState.
    */
   private static int state;
   private Image cachedImage = null;
   private static boolean landscapeBlocked = false;
   private int gcCountdown;
   private static boolean paused;
   private static boolean resumeNeeded;
   /**
    * Ticks left before EffectManager.resume is called; -1 means none is pending.
    */
   private static int effectTimer = -1;
   /**
    * frameCount at the last hide or pause; render calls resume whenever frameCount differs from
    * it.
    */
   private static int pauseFrame = 0;
   public static boolean gameLoaded;
   protected static int language;
   public static String[] langStrings;
   public static String[] langCache = null;
   public static boolean soundOn;
   public static boolean secondOption;
   public static boolean thirdOption;
   private static boolean initialized;
   public static int frameCount = 0;

   /**
    * Starts in state 3 with resumeNeeded set, so the first show starts the timer and the first
    * tick builds the starting scene through initState.
    */
   public GameScreen(SolraRia app) {
      super(app);
      midlet = app;
      frameReady = false;
      ResourceLoader.init(1);
      screen.setFullScreenMode(true);
      buffers[0] = new OffscreenBuffer(this);
      buffers[1] = new OffscreenBuffer(this);
      cells = new int[2][5];
      this.scene = new GameScene();
      state = 3;
      initialized = false;
      resumeNeeded = true;
   }

   public static void haltTimer() {
      screen.stopTimer();
   }

   public final void refresh() {
      if (initialized) {
         this.updateSize();
      }

   }

   /**
    * Recomputes the game area from the display, cutting off the keypad strip when one is loaded;
    * e.g. a 240x320 display with a 40-pixel-high keypad image gives a 240x280 area with the keypad
    * at y 280. Only a real size change resizes the buffers and scene, checks orientation and
    * places the soft keys.
    */
   protected final synchronized void updateSize() {
      try {
         int oldWidth = screenWidth;
         int oldHeight = screenHeight;
         clipWidth = screenWidth = screen.getWidth();
         clipHeight = screenHeight = screen.getHeight();
         if (hasKeypad) {
            if (screenWidth > screenHeight) {
               rotateX = screenWidth -= rotateHeight;
               rotateY = (clipHeight - rotateWidth) / 2;
            } else {
               rotateY = screenHeight -= rotateHeight;
               rotateX = (clipWidth - rotateWidth) / 2;
            }

            needsRepaint = true;
         }

         // A repeat call at the same size does nothing more than recompute the fields above.
         dirty = oldWidth != screenWidth || oldHeight != screenHeight;
         if (dirty) {
            buffers[0].setViewport(0, 0, screenWidth, screenHeight, clipWidth, clipHeight);
            Utils.setBufferSize(buffers[1].width, buffers[1].height);
            if (this.scene != null) {
               this.scene.setRange(screenWidth, screenHeight, Utils.getOrientation());
            }

            // In portrait-only mode a landscape display pauses effects and the scene; returning to
            // portrait starts a 30-tick wait before effects resume.
            if (orientation == 1) {
               if (clipWidth > clipHeight) {
                  landscapeBlocked = true;
                  EffectManager.pause();
                  this.notifyScene(1);
                  effectTimer = -1;
               } else {
                  landscapeBlocked = false;
                  effectTimer = 30;
               }
            }

            layoutSoftKeys();
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Puts soft key 0 bottom-left and key 1 bottom-right, 2 pixels in from the edges; e.g. a
    * 240x280 area with 32x16 icons gives x 2 and 206, both at y 262.
    */
   protected static void layoutSoftKeys() {
      cells[0][1] = 2;
      cells[1][1] = screenWidth - softKeyWidth - 2;
      cells[0][2] = screenHeight - softKeyHeight - 2;
      cells[1][2] = cells[0][2];
   }

   public final void onShow() {
      this.resume();
   }

   public final void onResume() {
      this.resume();
   }

   /**
    * Guarded by resumeNeeded, so repeated show and resume callbacks restart the timer only once
    * per pause; resetting lastPaintTime stops the next render from treating the wait as a pause.
    */
   private void resume() {
      if (resumeNeeded) {
         this.updateSize();
         screen.startTimer(70, 1);
         this.notifyScene(2);
         effectTimer = 30;
         resumeNeeded = false;
         paused = false;
         lastPaintTime = System.currentTimeMillis();
      }

   }

   public final void onHide() {
      pauseFrame = frameCount;
      this.pause();
   }

   public final void onPause() {
      pauseFrame = frameCount;
      this.pause();
   }

   /**
    * Guarded by paused, so hide and pause together stop the timer and notify the scene only once;
    * resumeNeeded lets the next resume run.
    */
   private void pause() {
      if (!paused) {
         paused = true;
         screen.stopTimer();
         this.notifyScene(1);
         EffectManager.pause();
         needsRepaint = true;
         effectTimer = -1;
         resumeNeeded = true;
      }

   }

   /**
    * Runs a frame only after render has used the previous one and while landscape is not blocked.
    * The order is effect countdown, memory check, pending scene setup, key flush, soft key
    * touches, hint timer, then the scene status, which may close the scene before the frame is
    * marked ready.
    */
   public final synchronized void tick() {
      if (effectTimer == 0) {
         EffectManager.resume();
         effectTimer = -1;
      } else if (effectTimer > 0) {
         --effectTimer;
      }

      if (!frameReady && !landscapeBlocked) {
         if (this.gcCountdown > 0) {
            --this.gcCountdown;
         } else {
            // every 70 ticks, collect garbage when less than 30% of the heap is free
            this.gcCountdown = 70;
            long totalMemory = Runtime.getRuntime().totalMemory();
            // E.g. with a 2,000,000-byte heap, collection runs when 600,000 bytes or fewer are
            // free.
            if (Runtime.getRuntime().freeMemory() <= totalMemory * 30L / 100L) {
               System.gc();
            }
         }

         if (state != -1) {
            this.initState();
         }

         if (releaseFrame != 0) {
            this.flushCommand();
         }

         // A soft key fires when both the touch start and the current point are on it, either on
         // release or once held 14 ticks; leaving it resets the count, and only the first key that
         // fires is handled.
         if (touchPressed || touchReleased) {
            for(int i1 = 0; i1 < 2; ++i1) {
               if (cells[i1][0] != -1) {
                  boolean pressInside = Utils.isInRect(pointerX, pointerY, cells[i1][1], cells[i1][2], softKeyWidth, softKeyHeight);
                  boolean touchInside = Utils.isInRect(touchX, touchY, cells[i1][1], cells[i1][2], softKeyWidth, softKeyHeight);
                  if (touchInside && pressInside) {
                     ++cells[i1][4];
                     if (touchReleased || cells[i1][4] >= 14) {
                        targetCommand = cells[i1][3];
                        this.notifyAction(targetCommand);
                        break;
                     }
                  } else {
                     cells[i1][4] = 0;
                  }
               }
            }
         }

         if (hintVisible) {
            --hintTimer;
         }

         if (hintTimer <= 0) {
            hintVisible = false;
         }

         // Any status other than -1 becomes the next state and the scene is closed, so the
         // following tick builds the new one.
         if ((state = this.scene.getStatus()) != -1) {
            this.finishState();
         }

         // Touch flags are cleared only after the soft key check above has seen the release.
         if (touchReleased) {
            resetTouch();
         }

         ++frameCount;
         frameReady = true;
      }

   }

   /**
    * Paints only a frame that tick prepared, or the blocked screen, then hands the frame back to
    * tick by clearing frameReady; exceptions while painting are dropped.
    */
   public final void render(Graphics g) {
      // a gap of three seconds between paints counts as a pause
      if (System.currentTimeMillis() - lastPaintTime >= 3000L) {
         this.pause();
      }

      lastPaintTime = System.currentTimeMillis();
      if (pauseFrame != frameCount) {
         this.resume();
      }

      Utils.setClipDepth(0);

      try {
         if (frameReady || landscapeBlocked) {
            Utils.setClip(g, 0, 0, screenWidth, screenHeight);
            // A portrait-only game on a landscape display shows only a cleared screen and a
            // centred image.
            if (orientation == 1 && landscapeBlocked) {
               Utils.clearScreen(g, 0);
               Utils.drawImageCentered(g, null);
               dirty = false;
               return;
            }

            if (state == -1) {
               this.scene.paint(g);
               Utils.setClipDepth(0);
            }

            // The keypad lies outside the game area, so the clip is widened to the full display
            // before drawing it.
            if (hasKeypad && needsRepaint) {
               g.setClip(0, 0, clipWidth, clipHeight);
               if (Utils.getOrientation() == 0) {
                  Utils.drawImageFlipped(g, rotateImage, rotateX, rotateY, 20, 0);
               } else {
                  Utils.drawImageFlipped(g, rotateImage, rotateX, rotateY, 20, 6);
               }

               needsRepaint = false;
            }

            g.setClip(0, 0, clipWidth, clipHeight);

            for(int i = 0; i < 2; ++i) {
               if (cells[i][0] != -1) {
                  // The icon frame picks a column in softKeyIcons; e.g. frame 2 with 32-pixel
                  // icons draws from x 64.
                  Utils.drawImageRegion(g, softKeyIcons, cells[i][1], cells[i][2], cells[i][0] * softKeyWidth, 0, softKeyWidth, softKeyHeight);
               }
            }

            if (hintVisible) {
               Utils.drawImage(g, touchMarkImage, touchX - (touchMarkWidth >> 1), touchY - (touchMarkHeight >> 1));
               // A mark reaching the keypad edge flags the keypad for repainting on the next
               // frame.
               if (Utils.getOrientation() == 0) {
                  if (touchY + touchMarkHeight >= screenHeight) {
                     needsRepaint = true;
                  }
               } else if (touchX + touchMarkWidth >= screenWidth) {
                  needsRepaint = true;
               }
            }
         }
      } catch (Exception ex) {
      }

      frameReady = false;
      dirty = false;
   }

   /**
    * Maps the key to a command and sends it; releaseFrame is set even when blocked, and
    * flushCommand clears the command two ticks later, so the scene holds it for one full tick.
    */
   public final void onKeyPressed(int command) {
      releaseFrame = frameCount + 1;
      if (orientation == 1 && landscapeBlocked) {
         return;
      }

      targetCommand = command;
      findAction(command);
      this.notifyAction(targetCommand);
   }

   /**
    * Repeats send the command again without moving releaseFrame.
    */
   public final void onKeyRepeated(int command) {
      targetCommand = command;
      findAction(command);
      this.notifyAction(targetCommand);
   }

   public final void flushCommand() {
      if (releaseFrame <= frameCount) {
         if (this.scene != null) {
            this.scene.clearKey(targetCommand);
         }

         targetCommand = 0;
         releaseFrame = 0;
      }

   }

   /**
    * Each KeyTable.groups row holds a command followed by the key codes for it; the last matching
    * row wins, and an unmatched key leaves targetCommand as the raw code.
    */
   private static void findAction(int keyCode) {
      for(int r = 0; r < KeyTable.groups.length; ++r) {
         for(int c = 1; c < KeyTable.groups[r].length; ++c) {
            if (keyCode == KeyTable.groups[r][c]) {
               targetCommand = KeyTable.groups[r][0];
            }
         }
      }

   }

   private static void resetTouch() {
      touchActive = false;
      touchPressed = false;
      touchReleased = false;
      hintVisible = false;

      for(int i = 0; i < 2; ++i) {
         cells[i][4] = 0;
      }

   }

   /**
    * Records the touch, forwards it to the scene, then checks keypad hotspots: orientation 0 uses
    * the first set, any other the second, starting hotspotCount*5 entries in. Only the first
    * hotspot hit sends its command.
    */
   public final void onPointerPressed(int x, int y) {
      touchX = x;
      touchY = y;
      touchActive = true;
      touchPressed = true;
      pointerX = x;
      pointerY = y;
      startX = x;
      startY = y;
      touchReleased = false;
      hintVisible = true;
      if (hintMode == 1) {
         hintTimer = 16;
      }

      if (this.scene != null) {
         this.scene.pointerPressed(x, y);
      }

      int i = Utils.getOrientation() == 0 ? 0 : this.hotspotCount * 5;
      if (hotspots != null) {
         for(int j = 0; j < this.hotspotCount; ++j) {
            int rx = rotateX + hotspots[i++];
            int ry = rotateY + hotspots[i++];
            int rw = hotspots[i++];
            int rh = hotspots[i++];
            targetCommand = hotspots[i++];
            if (Utils.isInRect(pointerX, pointerY, rx, ry, rw, rh)) {
               this.notifyAction(targetCommand);
               return;
            }
         }
      }

   }

   public final void onPointerDragged(int x, int y) {
      if (gestureX == touchX && gestureY == touchY) {
         touchActive = false;
      } else {
         gestureX = touchX;
         gestureY = touchY;
         touchActive = true;
      }

      touchPressed = true;
      touchX = x;
      touchY = y;
      hintVisible = true;
      if (hintMode == 1) {
         hintTimer = 16;
      }

      if (this.scene != null) {
         this.scene.pointerDragged(x, y);
      }

      // a drag of more than 24 pixels is sent as a direction key, at most once per frame
      if (swipeEnabled && moveFrame != frameCount) {
         int dx = startX - x;
         int absX = Math.abs(dx);
         int dy = startY - y;
         int absY = Math.abs(dy);
         // E.g. start 100 and pointer 130: dx is -30, beyond 24, so command -4 is sent and startX
         // becomes 124.
         if (absX > absY) {
            if (absX > 24) {
               if (dx < -1) {
                  targetCommand = -4;
                  startX += 24;
               } else {
                  targetCommand = -3;
                  startX -= 24;
               }

               this.notifyAction(targetCommand);
               moveFrame = frameCount;
               return;
            }
         } else if (absY > 24) {
            if (dy < -1) {
               targetCommand = -2;
               startY += 24;
            } else {
               targetCommand = -1;
               startY -= 24;
            }

            this.notifyAction(targetCommand);
            moveFrame = frameCount;
         }
      }

   }

   /**
    * Ignored unless a press or drag is in progress; the next tick reads the release and then
    * clears the touch flags.
    */
   public final void onPointerReleased(int x, int y) {
      if (touchPressed) {
         if (this.scene != null) {
            this.scene.pointerReleased(x, y);
         }

         touchReleased = true;
         touchPressed = false;
         releaseFrame = frameCount + 1;
      }

   }

   /**
    * Reads a count byte, then per record four unsigned shorts and an int key code, then an image.
    * A key code found in the first table is swapped for the entry at the same place in the second.
    * Any failure leaves hotspots null and returns false, so the keypad stays off.
    */
   private boolean loadKeypad() {
      try {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadData(3, 1)));
         this.hotspotCount = dis.readByte() & 255;
         hotspots = new int[this.hotspotCount * 5];
         int[] oldArray = new int[]{-6, -2, -3, -4, -1, -5, -7, 6004, 6003, -8, 6002, 6001};
         int[] newArray = new int[]{-6, -2, -3, -4, -1, -5, -7, -37, -36, -8, 6002, 6001};
         int index = 0;

         for(int i = 0; i < this.hotspotCount; ++i) {
            hotspots[index++] = dis.readShort() & 0xFFFF;
            hotspots[index++] = dis.readShort() & 0xFFFF;
            hotspots[index++] = dis.readShort() & 0xFFFF;
            hotspots[index++] = dis.readShort() & 0xFFFF;
            int keyCode = dis.readInt();

            for(int j = 0; j < oldArray.length; ++j) {
               if (keyCode == oldArray[j]) {
                  keyCode = newArray[j];
                  break;
               }
            }

            hotspots[index++] = keyCode;
         }

         // E.g. 16 records give 8 hotspots per orientation.
         this.hotspotCount /= 2;
         rotateImage = Image.createImage(dis);
         dis.close();
         rotateWidth = Utils.getImageWidth(rotateImage);
         rotateHeight = Utils.getImageHeight(rotateImage);
         return true;
      } catch (Exception ex) {
         hotspots = null;
         return false;
      }
   }

   private void notifyScene(int notice) {
      if (this.scene != null) {
         this.scene.notifyPause(notice);
      }

   }

   private void notifyAction(int actionType) {
      if (this.scene != null) {
         this.scene.setKey(actionType);
      }

   }

   /**
    * On its first run sets defaults, reads application properties, strings and the keypad, and
    * sizes the screen; every run then builds the scene that state asks for, resets touch and
    * enters the scene.
    */
   private synchronized void initState() {
      if (!initialized) {
         try {
            language = 0;
            soundOn = false;
            secondOption = false;
            thirdOption = true;
            GameData.initialize();
            gameLoaded = Utils.loadGame(0);
            this.gcCountdown = 0;
            Utils.setCanvas(this);
            targetCommand = 0;
            cells[0][0] = -1;
            cells[0][3] = -6;
            cells[1][0] = -1;
            cells[1][3] = -7;
            Utils.setSoftKeys(-1, -1);
            resetTouch();
            touchX = clipWidth / 2;
            touchY = clipHeight / 2;
            gestureX = touchX;
            gestureY = touchY;
            Utils.setSwipeEnabled(false);
            Utils.setTouchMarkMode(1);
            waplinkColor = 0;
            waplinkEnabled = false;
            waplinkMode = 0;
            waplinkUrl = "";
            orientation = 1;

            try {
               System.gc();
               String orientationType = midlet.getAppProperty("INFUSIO-ORIENTATION-TYPE");
               if (orientationType != null && orientationType.toLowerCase().equals("port-land")) {
                  orientation = 2;
               }

               String waplinkRequest = midlet.getAppProperty("INFUSIO-WAPLINK-ACTIVATE");
               // Link mode becomes 2 when the activate property is yes, taking the URL from the
               // property whose name the name property gives, and 1 for any other value; with no
               // property it stays 0.
               if (waplinkRequest != null) {
                  if (waplinkRequest.toLowerCase().equals("yes")) {
                     waplinkMode = 2;
                     String waplinkUrlTag = midlet.getAppProperty("INFUSIO-WAPLINK-NAME");
                     if (waplinkUrlTag != null && midlet.getAppProperty(waplinkUrlTag) != null) {
                        waplinkUrl = midlet.getAppProperty(waplinkUrlTag);
                     }
                  } else {
                     waplinkMode = 1;
                  }

                  waplinkRequest = midlet.getAppProperty("INFUSIO-WAPLINK-ACTIVATE");
                  if (waplinkRequest != null) {
                     if (waplinkRequest.toLowerCase().equals("yes")) {
                        waplinkEnabled = true;
                     }
                  } else {
                     waplinkEnabled = false;
                  }

                  String temp;
                  if ((temp = midlet.getAppProperty("INFUSIO-WAPLINK-BACKGROUND-COLOR")) != null) {
                     waplinkColor = parseColor(temp);
                  }
               }

               appVersion = midlet.getAppProperty("MIDlet-Version");
               appName = midlet.getAppProperty("MIDlet-Name");
            } catch (Exception ex) {
            }

            loadStrings();
            Utils.setLanguage(language);
            frameCount = 0;
            if (this.loadKeypad()) {
               hasKeypad = true;
               needsRepaint = false;
            }

            ScreenManager.setPlaylist();
            this.updateSize();
            initialized = true;
         } catch (Exception ex) {
         }
      }

      // Any other state keeps the current scene and enters it again.
      switch(state) {
      case 2:
         this.scene = new ScreenManager();
         this.scene.setMode(-1);
         break;
      case 3:
         this.scene = new GameScene();
         this.scene.setMode(0);
         break;
      case 4:
         this.scene = new GameScene();
         this.scene.setMode(10);
      }

      resetTouch();
      if (this.scene != null) {
         this.scene.enter();
      }

      paused = false;
      targetCommand = 0;
   }

   /**
    * Leaves and releases the scene; state 10 also saves with index 0 and exits the application.
    */
   private synchronized void finishState() {
      frameReady = false;
      this.scene.leave();
      resetTouch();
      switch(state) {
      case 2:
      case 3:
      case 4:
         this.scene.release();
         break;
      case 10:
         Utils.saveGame(0);
         this.scene.release();
         midlet.exitApp();
         return;
      }

   }

   /**
    * lang.ini starts with a line holding the count, then one string per line; a failure leaves
    * langStrings unset or partly filled.
    */
   private static void loadStrings() {
      try {
         InputStream stream = ResourceLoader.open("/lang.ini");
         int numStrings = Integer.parseInt(Utils.readLine(stream));
         langStrings = new String[numStrings];

         for(int i = 0; i < langStrings.length; ++i) {
            langStrings[i] = Utils.readLine(stream);
         }

         stream.close();
      } catch (Exception ex) {
      }

   }

   // parses a colour written as #rrggbb
   private static int parseColor(String color) {
      // E.g. #1a2b3c gives red 26, green 43 and blue 60, packed as 0x1a2b3c; a non-hex digit
      // returns 0.
      try {
         int red = (Integer.parseInt(color.substring(1, 2), 16) << 4) + Integer.parseInt(color.substring(2, 3), 16);
         int green = (Integer.parseInt(color.substring(3, 4), 16) << 4) + Integer.parseInt(color.substring(4, 5), 16);
         int blue = (Integer.parseInt(color.substring(5, 6), 16) << 4) + Integer.parseInt(color.substring(6, 7), 16);
         return (red << 16) + (green << 8) + blue;
      } catch (NumberFormatException ex) {
         return 0;
      }
   }

   /**
    * Starts a LinkThread with the URL and returns true at once, without waiting for it.
    */
   public static boolean openLink(String url) {
      (new LinkThread(url)).start();
      return true;
   }
}
