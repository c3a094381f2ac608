/*
 * Static helpers over MIDP Graphics, images, RMS record stores and the shared GameScreen fields.
 * The drawing helpers do nothing for a null image. The view size comes from the canvas set with
 * setCanvas, then BaseCanvas.screen, or 0 if neither exists. A fixed clip stack saves and restores
 * clip rectangles. loadGame and saveGame serialize GameData into record 1 of one store per slot,
 * and setLanguage rebuilds the font-encoded string cache for one language.
 */
package com.SolraRia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// static helper: images, drawing, clip stack, text, random, touch, screen size, records, language, link
public final class Utils {
   private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
   private static final Random random = new Random();
   /**
    * Holds 16 saved clips. The depth counter keeps counting past 16 so push and pop stay paired,
    * but deeper levels are not restored.
    */
   private static int[][] clipStack = new int[16][4];
   private static int clipDepth;
   private static GameScreen canvas;
   private static boolean keypadEnabled;
   private static int bufferWidth;
   private static int bufferHeight;

   public static Image createImage(int id, int pack) {
      return ResourceLoader.loadImage(id, pack);
   }

   /**
    * Returns null both when the resource is missing and when decoding fails.
    */
   public static Image loadImage(String path) {
      try {
         InputStream in = ResourceLoader.openStream(path);
         return in == null ? null : Image.createImage(in);
      } catch (Exception ex) {
         return null;
      }
   }

   public static int getImageWidth(Image img) {
      return img == null ? 0 : img.getWidth();
   }

   public static int getImageHeight(Image img) {
      return img == null ? 0 : img.getHeight();
   }

   public static void drawImage(Graphics g, Image img, int x, int y) {
      if (img != null) {
         g.drawImage(img, x, y, ANCHOR);
      }

   }

   /**
    * Draws the whole image through drawRegion so a transform can be applied.
    */
   public static void drawImageFlipped(Graphics g, Image img, int x, int y, int anchor, int transform) {
      if (img != null) {
         g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
      }

   }

   /**
    * Draws only the source rectangle by clipping to the target and shifting the image, then
    * restores the caller's clip. For example, source (32,0) with size 16×16 drawn at (100,50)
    * places the image at (68,50), clipped to 100-116 by 50-66.
    */
   public static void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
      if (img != null && w > 0 && h > 0) {
         int cx = g.getClipX();
         int cy = g.getClipY();
         int cw = g.getClipWidth();
         int ch = g.getClipHeight();
         g.clipRect(x, y, w, h);
         g.drawImage(img, x - srcX, y - srcY, ANCHOR);
         g.setClip(cx, cy, cw, ch);
      }

   }

   public static void drawImageHCentered(Graphics g, Image img, int y) {
      if (img != null) {
         // Integer centering; an image wider than the view gets a negative x.
         g.drawImage(img, (getViewWidth() - img.getWidth()) / 2, y, ANCHOR);
      }

   }

   public static void drawImageCentered(Graphics g, Image img) {
      if (img != null) {
         g.drawImage(img, (getViewWidth() - img.getWidth()) / 2, (getViewHeight() - img.getHeight()) / 2, ANCHOR);
      }

   }

   public static void clearScreen(Graphics g, int rgb) {
      g.setColor(rgb);
      g.fillRect(0, 0, getViewWidth(), getViewHeight());
   }

   public static void setColor(Graphics g, int rgb) {
      g.setColor(rgb);
   }

   public static void fillRect(Graphics g, int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
   }

   public static void drawRect(Graphics g, int x, int y, int w, int h) {
      g.drawRect(x, y, w, h);
   }

   public static void fillRectColored(Graphics g, int x, int y, int w, int h, int rgb) {
      g.setColor(rgb);
      g.fillRect(x, y, w, h);
   }

   public static void drawRectColored(Graphics g, int x, int y, int w, int h, int rgb) {
      g.setColor(rgb);
      g.drawRect(x, y, w, h);
   }

   public static void pushClip(Graphics g) {
      if (clipDepth < clipStack.length) {
         int[] c = clipStack[clipDepth];
         c[0] = g.getClipX();
         c[1] = g.getClipY();
         c[2] = g.getClipWidth();
         c[3] = g.getClipHeight();
      }

      ++clipDepth;
   }

   public static void popClip(Graphics g) {
      if (clipDepth > 0) {
         --clipDepth;
         if (clipDepth < clipStack.length) {
            int[] c = clipStack[clipDepth];
            g.setClip(c[0], c[1], c[2], c[3]);
         }
      }

   }

   public static void setClip(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
   }

   public static void setClipDepth(int n) {
      // Sets the stack depth directly; 0 discards any unbalanced pushes.
      clipDepth = n;
   }

   public static BitmapFont getFont() {
      // Each call constructs a new BitmapFont from the same resource.
      return new BitmapFont("/res/font.dat");
   }

   public static char[] concatChars(char[] a, char[] b) {
      char[] result = new char[a.length + b.length];
      System.arraycopy(a, 0, result, 0, a.length);
      System.arraycopy(b, 0, result, a.length, b.length);
      return result;
   }

   public static String replaceChar(String s, int index, char c) {
      StringBuffer sb = new StringBuffer(s);
      sb.setCharAt(index, c);
      return sb.toString();
   }

   public static String formatDigits(int value, int digits) {
      // Pads with leading zeros only: (7, 3) gives "007" and (1234, 3) stays "1234".
      StringBuffer sb = new StringBuffer(String.valueOf(value));
      while(sb.length() < digits) {
         sb.insert(0, '0');
      }

      return sb.toString();
   }

   public static String readLine(InputStream in) {
      try {
         ByteArrayOutputStream line = new ByteArrayOutputStream();
         // Reads bytes up to LF, drops CR, and decodes the bytes as UTF-8. It returns null at end
         // of stream or on error, and "" for an empty line.
         int b = in.read();
         if (b == -1) {
            return null;
         }

         while(b != -1 && b != 10) {
            if (b != 13) {
               line.write(b);
            }

            b = in.read();
         }

         return new String(line.toByteArray(), "UTF-8");
      } catch (Exception ex) {
         return null;
      }
   }

   public static int randomInt(int lo, int hi) {
      // Both bounds are inclusive, so (0, 15) uses nextInt(16); when hi <= lo, lo is returned.
      if (hi <= lo) {
         return lo;
      }

      return lo + random.nextInt(hi - lo + 1);
   }

   public static void shuffle(short[] a, int passes) {
      if (a != null) {
         for(int p = 0; p < passes; ++p) {
            // Each pass is one Fisher-Yates shuffle.
            for(int i = a.length - 1; i > 0; --i) {
               int j = random.nextInt(i + 1);
               short t = a[i];
               a[i] = a[j];
               a[j] = t;
            }
         }
      }

   }

   public static int getTrigValue(int degrees) {
      // Returns the sine in 16.16 fixed point after folding the angle into 0-359. For example, 90
      // gives 65536, and -90 becomes 270, giving -65536.
      degrees %= 360;
      if (degrees < 0) {
         degrees += 360;
      }

      return (int)(Math.sin(Math.toRadians(degrees)) * 65536.0D);
   }

   public static boolean isInRect(int px, int py, int x, int y, int w, int h) {
      // The right and bottom edges are excluded.
      return px >= x && px < x + w && py >= y && py < y + h;
   }

   public static boolean isTouchInRect(int x, int y, int w, int h) {
      return isInRect(GameScreen.touchX, GameScreen.touchY, x, y, w, h);
   }

   public static boolean isNear(int x, int y, int radius) {
      int dx = GameScreen.touchX - x;
      int dy = GameScreen.touchY - y;
      // Compares squared distances, so no square root is needed; the edge of the circle counts as
      // inside.
      return dx * dx + dy * dy <= radius * radius;
   }

   public static void setSoftKeys(int left, int right) {
      GameScreen.cells[0][0] = left;
      GameScreen.cells[1][0] = right;
   }

   /**
    * The strip holds frames side by side, and each frame is width / frames wide; frames of 0 or
    * less count as 1.
    */
   public static void setSoftKeyImage(Image strip, int frames) {
      GameScreen.softKeyIcons = strip;
      if (strip != null) {
         GameScreen.softKeyWidth = strip.getWidth() / Math.max(frames, 1);
         GameScreen.softKeyHeight = strip.getHeight();
         GameScreen.layoutSoftKeys();
      }

   }

   public static void setTouchMarkImage(Image img) {
      GameScreen.touchMarkImage = img;
      GameScreen.touchMarkWidth = getImageWidth(img);
      GameScreen.touchMarkHeight = getImageHeight(img);
   }

   public static void setTouchMarkMode(int mode) {
      GameScreen.hintMode = mode;
   }

   public static void setEnabled(boolean on) {
      keypadEnabled = on;
   }

   public static void setSwipeEnabled(boolean on) {
      GameScreen.swipeEnabled = on;
   }

   public static void setCanvas(GameScreen c) {
      canvas = c;
   }

   private static BaseCanvas view() {
      // Prefers the GameScreen set through setCanvas and falls back to the last BaseCanvas
      // constructed.
      return canvas != null ? canvas : BaseCanvas.screen;
   }

   public static int getViewWidth() {
      BaseCanvas c = view();
      return c == null ? 0 : c.getWidth();
   }

   public static int getViewHeight() {
      BaseCanvas c = view();
      return c == null ? 0 : c.getHeight();
   }

   public static int getOrientation() {
      return getViewWidth() > getViewHeight() ? 1 : 0;
   }

   public static int getSoftKeyWidth() {
      // Falls back to 24 pixels while no icon strip is loaded.
      return GameScreen.softKeyIcons != null && GameScreen.softKeyWidth > 0 ? GameScreen.softKeyWidth : 24;
   }

   public static int getSoftKeyHeight() {
      return GameScreen.softKeyIcons != null && GameScreen.softKeyHeight > 0 ? GameScreen.softKeyHeight : 24;
   }

   public static void setBufferSize(int w, int h) {
      bufferWidth = w;
      bufferHeight = h;
   }

   /**
    * Slot n maps to store "SolraRia" + n, record 1. Slot 0 begins with the sound flag and language
    * before the GameData part, and a language outside 0-4 is ignored. Any failure returns false,
    * and the store is closed in every case.
    */
   public static boolean loadGame(int n) {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("SolraRia" + n, false);
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
         if (n == 0) {
            boolean sound = dis.readBoolean();
            int lang = dis.readInt();
            GameScreen.soundOn = sound;
            if (lang >= 0 && lang < 5) {
               GameScreen.language = lang;
            }
         }

         boolean ok = GameData.load(dis, n);
         dis.close();
         return ok;
      } catch (Exception ex) {
         return false;
      } finally {
         closeStore(rs);
      }
   }

   /**
    * The write order must match loadGame. If GameData.save returns false, the store is never
    * opened. The first save adds the record, which becomes id 1 in a new store; later saves
    * overwrite record 1. Errors are swallowed.
    */
   public static void saveGame(int n) {
      RecordStore rs = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bytes);
         if (n == 0) {
            dos.writeBoolean(GameScreen.soundOn);
            dos.writeInt(GameScreen.language);
         }

         if (!GameData.save(dos, n)) {
            return;
         }

         dos.flush();
         byte[] data = bytes.toByteArray();
         rs = RecordStore.openRecordStore("SolraRia" + n, true);
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }
      } catch (Exception ex) {
      } finally {
         closeStore(rs);
      }

   }

   private static void closeStore(RecordStore rs) {
      if (rs != null) {
         try {
            rs.closeRecordStore();
         } catch (Exception ex) {
         }
      }

   }

   public static boolean isSoundOn() {
      return GameScreen.soundOn;
   }

   public static void setSoundOn(boolean on) {
      GameScreen.soundOn = on;
   }

   public static int getLanguage() {
      return GameScreen.language;
   }

   public static void setLanguage(int l) {
      GameScreen.language = l;
      String[] lines = GameScreen.langStrings;
      if (lines != null) {
         int k = lines.length / 5;
         String[] cache = new String[k];
         BitmapFont font = getFont();

         for(int i = 0; i < k; ++i) {
            String line = lines[l * k + i];
            cache[i] = new String(font.encode(unescape(line == null ? "" : line)));
         }

         GameScreen.langCache = cache;
      }
   }

   private static String unescape(String s) {
      // Turns each literal backslash-n pair into a newline character, so "a\nb" as typed in the
      // file yields two lines.
      int i = s.indexOf("\\n");
      if (i < 0) {
         return s;
      }

      StringBuffer sb = new StringBuffer(s.length());
      int from = 0;
      while(i >= 0) {
         sb.append(s.substring(from, i)).append('\n');
         from = i + 2;
         i = s.indexOf("\\n", from);
      }

      sb.append(s.substring(from));
      return sb.toString();
   }

   public static boolean isWaplinkEnabled() {
      return GameScreen.waplinkEnabled;
   }

   public static int getWaplinkMode() {
      return GameScreen.waplinkMode;
   }

   public static String getWaplinkUrl() {
      return GameScreen.waplinkUrl;
   }

   public static int getWaplinkColor() {
      return GameScreen.waplinkColor;
   }

   public static String getVersionString() {
      return GameScreen.appVersion == null ? "" : GameScreen.appVersion;
   }
}
