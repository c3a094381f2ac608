/*
 * Checks GameData without running the MIDlet; each test starts from initialize with slot 1
 * current. It covers the round trip of a profile record through save and load on byte streams,
 * including the saved boards of all three games. It also checks how recordScore decides a new
 * record and stamps the slot. Last, it checks that resetSlot clears only one profile's scores,
 * unlocks, saved games and count.
 */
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
      GameData.gameBLevel = 12;
      GameData.gameBTileCount = 1;
      GameData.gameBTileTypes = new short[] {7};
      GameData.gameBTileStates = new short[] {8};
      GameData.gameCLevel = 22;
      GameData.gameCCellCount = 2;
      GameData.gameCTileTypes = new short[] {1, 0};
      GameData.gameCTileStates = new short[] {-1, 1};
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      assertTrue(GameData.save(new DataOutputStream(bytes), 2));
      // Clears some fields so that load has to restore them from the bytes.
      GameData.level = GameData.gameBLevel = GameData.gameCLevel = 0;
      GameData.typeCodes = null;
      GameData.gameCTileStates = null;
      assertTrue(GameData.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 2));
      assertEquals(4, GameData.level);
      assertArrayEquals(new byte[] {-1, 1}, GameData.itemFlags);
      assertEquals(12, GameData.gameBLevel);
      assertArrayEquals(new short[] {8}, GameData.gameBTileStates);
      assertEquals(22, GameData.gameCLevel);
      assertArrayEquals(new short[] {-1, 1}, GameData.gameCTileStates);
      // A stream of eight zero bytes is refused, and load returns false.
      assertFalse(GameData.load(new DataInputStream(new ByteArrayInputStream(new byte[8])), 2));
   }

   @Test
   public void onlyABeatenScoreIsANewRecord() {
      // The first score of a level is stored with the current slot as its stamp, yet recordScore
      // returns false for it.
      assertFalse(GameData.recordScore(24, 500));
      assertEquals(500, GameData.scores[2][4]);
      assertEquals(1, GameData.stamps[2][4]);
      GameData.currentSlot = 2;
      // A lower score from slot 2 leaves the stamp at slot 1.
      assertFalse(GameData.recordScore(24, 400));
      assertEquals(1, GameData.stamps[2][4]);
      // Only a strictly higher score returns true and moves the stamp to slot 2; an equal score
      // returns false.
      assertTrue(GameData.recordScore(24, 600));
      assertEquals(2, GameData.stamps[2][4]);
      assertFalse(GameData.recordScore(24, 600));
   }

   @Test
   public void resetClearsOnlyThatProfile() {
      // In these cases, level 3 lands in scores[0][3] and level 13 in scores[1][3]: the tens digit
      // picks the game and the units digit the entry.
      GameData.recordScore(3, 100);
      GameData.currentSlot = 2;
      GameData.recordScore(13, 200);
      GameData.unlocked[1][3] = GameData.unlocked[2][13] = true;
      GameData.hasSavedGame[1][0] = GameData.hasSavedGame[2][1] = true;
      GameData.slotCounts[1] = GameData.slotCounts[2] = 1;
      GameData.resetSlot(1);
      // The score set while slot 1 was current goes back to -1, while slot 2's score stays.
      assertEquals(-1, GameData.scores[0][3]);
      assertFalse(GameData.unlocked[1][3]);
      assertFalse(GameData.hasSavedGame[1][0]);
      assertEquals(0, GameData.slotCounts[1]);
      assertEquals(200, GameData.scores[1][3]);
      assertTrue(GameData.unlocked[2][13]);
      assertTrue(GameData.hasSavedGame[2][1]);
      assertEquals(1, GameData.slotCounts[2]);
   }
}
