package com.SolraRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class GameDataTest {
   @Before
   public void fresh() {
      GameData.initialize();
      GameData.currentSlot = 1;
   }

   @Test
   public void aProfileRecordKeepsTheSavedGamesOfAllThreeGames() {
      GameData.level = 4;
      GameData.itemCount = 2;
      GameData.typeCodes = new byte[] {3, 3};
      GameData.itemFlags = new byte[] {-1, 1};
      GameData.score = 12;
      GameData.bombCount = 1;
      GameData.shapeX = new short[] {7};
      GameData.shapeY = new short[] {8};
      GameData.startX = 22;
      GameData.pathLength = 2;
      GameData.pathX = new short[] {1, 0};
      GameData.pathY = new short[] {-1, 1};
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      assertTrue(GameData.save(new DataOutputStream(bytes), 2));
      GameData.level = GameData.score = GameData.startX = 0;
      GameData.typeCodes = null;
      GameData.pathY = null;
      assertTrue(GameData.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 2));
      assertEquals(4, GameData.level);
      assertArrayEquals(new byte[] {-1, 1}, GameData.itemFlags);
      assertEquals(12, GameData.score);
      assertArrayEquals(new short[] {8}, GameData.shapeY);
      assertEquals(22, GameData.startX);
      assertArrayEquals(new short[] {-1, 1}, GameData.pathY);
      assertFalse(GameData.load(new DataInputStream(new ByteArrayInputStream(new byte[8])), 2));
   }

   @Test
   public void onlyABeatenScoreIsANewRecord() {
      assertFalse(GameData.isHighScore(24, 500));
      assertEquals(500, GameData.scores[2][4]);
      assertEquals(1, GameData.stamps[2][4]);
      GameData.currentSlot = 2;
      assertFalse(GameData.isHighScore(24, 400));
      assertEquals(1, GameData.stamps[2][4]);
      assertTrue(GameData.isHighScore(24, 600));
      assertEquals(2, GameData.stamps[2][4]);
      assertFalse(GameData.isHighScore(24, 600));
   }

   @Test
   public void resetClearsOnlyThatProfile() {
      GameData.isHighScore(3, 100);
      GameData.currentSlot = 2;
      GameData.isHighScore(13, 200);
      GameData.unlocked[1][3] = GameData.unlocked[2][13] = true;
      GameData.pendingNotice[1][0] = GameData.pendingNotice[2][1] = true;
      GameData.slotCounts[1] = GameData.slotCounts[2] = 1;
      GameData.resetSlot(1);
      assertEquals(-1, GameData.scores[0][3]);
      assertFalse(GameData.unlocked[1][3]);
      assertFalse(GameData.pendingNotice[1][0]);
      assertEquals(0, GameData.slotCounts[1]);
      assertEquals(200, GameData.scores[1][3]);
      assertTrue(GameData.unlocked[2][13]);
      assertTrue(GameData.pendingNotice[2][1]);
      assertEquals(1, GameData.slotCounts[2]);
   }
}
