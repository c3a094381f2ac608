/*
 * Loads bundled resources by pack and id and reads each stream fully into a byte array. Every
 * failure (a missing resource, a read error or an image that cannot be decoded) returns null
 * instead of throwing, so callers must check for null.
 */
package com.SolraRia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
   private static int pack;

   public static void init(int pack) {
      ResourceLoader.pack = pack;
   }

   /**
    * The path joins pack and id: id 3 in pack 1 reads /res/1_3.dat, and loadImage would read
    * /res/1_3.png.
    */
   public static byte[] loadData(int id, int pack) {
      return readAll(open("/res/" + pack + "_" + id + ".dat"));
   }

   public static Image loadImage(int id, int pack) {
      byte[] data = readAll(open("/res/" + pack + "_" + id + ".png"));
      if (data == null) {
         return null;
      }

      try {
         return Image.createImage(data, 0, data.length);
      } catch (Exception ex) {
         return null;
      }
   }

   public static InputStream open(String path) {
      try {
         return ResourceLoader.class.getResourceAsStream(path);
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Copies the whole resource into memory and closes the original stream, so the caller gets an
    * in-memory stream, or null if the resource is missing.
    */
   public static InputStream openStream(String path) {
      byte[] data = readAll(open(path));
      return data == null ? null : new ByteArrayInputStream(data);
   }

   private static byte[] readAll(InputStream in) {
      if (in == null) {
         return null;
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];

         int n;
         // With a non-empty buffer, read returns at least one byte or -1 at end of stream, so the
         // loop ends only at the end of the data or on an exception.
         while((n = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, n);
         }

         return out.toByteArray();
      } catch (Exception ex) {
         return null;
      } finally {
         // Closing in finally releases the stream after both a full read and a failed one.
         try {
            in.close();
         } catch (Exception ex) {
         }
      }
   }
}
