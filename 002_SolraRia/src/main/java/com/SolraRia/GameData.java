/*
 * Holds the game's persistent data in static fields. One part is a three-slot profile table of
 * best scores, the slots that set them, unlock flags and per-row saved-game flags. The other part
 * is a snapshot of a game in progress: a main block followed by two further blocks of tile arrays.
 * initialize must run first, because recordScore, resetSlot and profile loading all index into the
 * arrays it allocates. recordScore updates the score table, resetSlot wipes one slot's share of
 * it, and save and load move either record through a data stream. Version 0 selects the profile
 * table, versions 1 to 3 all select the same snapshot layout, and load must read fields in exactly
 * the order save writes them.
 */
package com.SolraRia;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameData
{
    /**
     * Names of the three profile slots, written with writeUTF; a null name would make writeUTF
     * throw, so save would return false.
     */
    public static String slotNames[] = { "", "", "" };
    /**
     * Lengths of the three score rows; their total of 25 is the id range recordScore maps: 0-9,
     * 10-19 and 20-24.
     */
    public static final byte rowSizes[] = { 10, 10, 5 };
    /**
     * Best score per row and column, with -1 marking an empty entry; resetSlot writes -1 and
     * recordScore treats -1 as no earlier score.
     */
    public static int scores[][];
    /**
     * Same shape as scores; each entry holds the slot index that set the matching score, and
     * resetSlot uses it to choose which scores to clear.
     */
    public static int stamps[][];
    /**
     * Slot stamped onto new records by recordScore; -1 until a slot is set or loaded.
     */
    public static int currentSlot = -1;
    public static boolean unlocked[][];
    public static int slotCounts[];
    /**
     * Indexed [slot][row]; resetSlot clears a slot's three flags inside its row loop.
     */
    public static boolean hasSavedGame[][];

    /**
     * Main snapshot block; save and load move these fields in declaration order for versions 1 to
     * 3.
     */
    public static int level;
    public static int width;
    public static int height;
    public static int firstPick;
    public static int secondPick;
    public static int moves;
    public static int combos;
    public static int timer;
    public static int itemCount;
    public static int bonus;
    public static int matchedCount;
    public static int combo;
    public static int enemyCount;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrateOn;
    /**
     * Three ints; save substitutes zeros when this is null, so the record always holds three
     * entries.
     */
    public static int bestTimes[] = null;

    /**
     * Both x and y arrays are written and read enemyCount entries long, and typeCodes and
     * itemFlags itemCount entries long, so they must hold at least that many before saving.
     */
    public static short xPositions[] = null;
    public static short yPositions[] = null;
    public static byte typeCodes[] = null;
    public static byte itemFlags[] = null;
    /**
     * Second block: its tile arrays are sized by gameBTileCount, and gameBSelected always fills
     * four ints in the record.
     */
    public static int gameBLevel;
    public static int gameBMoves;
    public static int gameBTimeLeft;
    public static int gameBBonus;
    public static int gameBPickCount;
    public static int gameBPreviousPick;
    public static int gameBCurrentPick;
    public static int gameBOpenCount;
    public static int gameBMatchedCount;
    public static int gameBTypeCount;
    public static int gameBSelectedCount;
    public static int gameBCombo;
    public static int gameBTileCount;
    public static int gameBSelected[] = null;
    public static short gameBTileTypes[] = null;
    public static short gameBTileStates[] = null;
    /**
     * Third block: tile arrays are sized by gameCCellCount, plus two highlight ints and one single
     * highlight in the record.
     */
    public static int gameCLevel;
    public static int gameCMoves;
    public static int gameCTimeLeft;
    public static int gameCStreakBonuses;
    public static int gameCPerfectBonuses;
    public static int gameCPendingFlips;
    public static int gameCFirstCard;
    public static int gameCSecondCard;
    public static int gameCPreviousIndex;
    public static int gameCCurrentIndex;
    public static int gameCMatchedCount;
    public static int gameCCellCount;
    public static int gameCHighlightCells[] = null;
    public static int gameCSingleHighlight[] = null;
    public static short gameCTileTypes[] = null;
    public static short gameCTileStates[] = null;

    public static boolean loaded = false;

    /**
     * Maps a flat id to a row and column of the score table and stores score there when it beats
     * the entry, stamping the entry with currentSlot. Returns true only when an existing score
     * (not -1) was beaten; a first record or no improvement gives false. For example, id 13 gives
     * row 1, column 13 - 10 = 3, and id 22 gives row 2, column 22 - 20 = 2. An id of 25 or more
     * indexes past row 2; the exception is caught and false is returned.
     */
    public static boolean recordScore(int id, int score)
    {
        int row = 0;
        int col = 0;
        boolean replaced = false;
        try
        {
            // A negative id matches no branch and keeps row 0, column 0.
            if(id >= 0 && id < 10)
            {
                row = 0;
                col = id;
            }
            else if(10 <= id && id < 20)
            {
                row = 1;
                col = id - rowSizes[0];
            }
            else if(20 <= id)
            {
                row = 2;
                col = id - rowSizes[0] - rowSizes[1];
            }

            if(score > scores[row][col])
            {
                // The owning slot is recorded so that resetSlot can later clear only this slot's
                // records.
                stamps[row][col] = currentSlot;
                if(-1 != scores[row][col])
                {
                    replaced = true;
                }
                scores[row][col] = score;
            }
        }
        catch(Exception e)
        {
            // Any failure, including a null table before initialize, reports no replacement.
            replaced = false;
        }
        return replaced;
    }

    /**
     * Allocates the profile arrays, with rows sized from rowSizes, then resets all three slots.
     * New int arrays start at 0, so every stamp equals slot 0, and resetSlot(0) sets every score
     * to -1, leaving the table empty. The later resets find no matching stamps but still clear
     * their slots' unlock and saved-game flags.
     */
    public static void initialize()
    {
        scores = new int[3][];
        stamps = new int[3][];
        unlocked = new boolean[3][25];
        slotCounts = new int[3];
        hasSavedGame = new boolean[3][3];

        for(int i = 0; i < 3; i++)
        {
            scores[i] = new int[rowSizes[i]];
            stamps[i] = new int[rowSizes[i]];
        }

        for(int i = 0; i < 3; i++)
        {
            resetSlot(i);
        }
    }

    /**
     * Clears one slot. Scores stamped with slot become -1 while their stamps keep the value, and
     * the slot's saved-game flags, 25 unlock flags and count are zeroed. Scores set by other slots
     * are kept. slot must be 0 to 2; anything else throws, uncaught, from the array indexing.
     */
    public static void resetSlot(int slot)
    {
        for(int row = 0; row < 3; row++)
        {
            for(int col = 0; col < rowSizes[row]; col++)
            {
                if(stamps[row][col] == slot)
                {
                    scores[row][col] = -1;
                }
            }
            hasSavedGame[slot][row] = false;
        }
        for(int j = 0; j < 25; j++)
        {
            unlocked[slot][j] = false;
        }
        slotCounts[slot] = 0;
    }

    /**
     * Writes the record type chosen by version and returns true on success. Any exception, such as
     * a null array or a count larger than its array, is caught and returns false, possibly after
     * part of the record was written. A version outside 0 to 3 writes nothing and still returns
     * true.
     */
    public static boolean save(DataOutputStream dos, int version)
    {
        try
        {
            switch(version)
            {
                case 0:
                    // Profile layout: current slot, three names, score and stamp pairs row by row,
                    // three slot counts, 75 unlock flags and nine saved-game flags; load case 0
                    // reads the same sequence.
                    dos.writeInt(currentSlot);
                    for(int i = 0; i < 3; i++)
                    {
                        dos.writeUTF(slotNames[i]);
                    }
                    for(int i = 0; i < 3; i++)
                    {
                        for(int j = 0; j < rowSizes[i]; j++)
                        {
                            dos.writeInt(scores[i][j]);
                            dos.writeInt(stamps[i][j]);
                        }
                    }
                    for(int i = 0; i < 3; i++)
                    {
                        dos.writeInt(slotCounts[i]);
                    }
                    for(int i = 0; i < 3; i++)
                    {
                        for(int j = 0; j < 25; j++)
                        {
                            dos.writeBoolean(unlocked[i][j]);
                        }
                    }
                    for(int i = 0; i < 3; i++)
                    {
                        for(int j = 0; j < 3; j++)
                        {
                            dos.writeBoolean(hasSavedGame[i][j]);
                        }
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    // Snapshot layout: each count is written before the arrays it sizes, so load
                    // can allocate an array before reading its elements.
                    dos.writeInt(level);
                    dos.writeInt(width);
                    dos.writeInt(height);
                    dos.writeInt(firstPick);
                    dos.writeInt(secondPick);
                    dos.writeInt(moves);
                    dos.writeInt(combos);
                    dos.writeInt(timer);
                    dos.writeInt(itemCount);
                    dos.writeInt(bonus);
                    dos.writeInt(matchedCount);
                    dos.writeInt(combo);
                    dos.writeInt(enemyCount);
                    dos.writeBoolean(soundOn);
                    dos.writeBoolean(musicOn);
                    dos.writeBoolean(vibrateOn);
                    // A null array is replaced by zeros so the fixed-size field is always present
                    // in the record; the same is done below for gameBSelected and the highlight
                    // arrays.
                    if(bestTimes == null)
                    {
                        bestTimes = new int[3];
                    }
                    for(int i = 0; i < 3; i++)
                    {
                        dos.writeInt(bestTimes[i]);
                    }
                    // Enemy x values, then y values, each enemyCount long; item type codes and
                    // then flags follow, each itemCount long.
                    for(int i = 0; i < enemyCount; i++)
                    {
                        dos.writeShort(xPositions[i]);
                    }
                    for(int i = 0; i < enemyCount; i++)
                    {
                        dos.writeShort(yPositions[i]);
                    }
                    for(int i = 0; i < itemCount; i++)
                    {
                        dos.writeByte(typeCodes[i]);
                    }
                    for(int i = 0; i < itemCount; i++)
                    {
                        dos.writeByte(itemFlags[i]);
                    }
                    dos.writeInt(gameBLevel);
                    dos.writeInt(gameBMoves);
                    dos.writeInt(gameBTimeLeft);
                    dos.writeInt(gameBBonus);
                    dos.writeInt(gameBPickCount);
                    dos.writeInt(gameBPreviousPick);
                    dos.writeInt(gameBCurrentPick);
                    dos.writeInt(gameBOpenCount);
                    dos.writeInt(gameBMatchedCount);
                    dos.writeInt(gameBTypeCount);
                    dos.writeInt(gameBSelectedCount);
                    dos.writeInt(gameBCombo);
                    dos.writeInt(gameBTileCount);
                    if(gameBSelected == null)
                    {
                        gameBSelected = new int[4];
                    }
                    for(int i = 0; i < 4; i++)
                    {
                        dos.writeInt(gameBSelected[i]);
                    }
                    for(int i = 0; i < gameBTileCount; i++)
                    {
                        dos.writeShort(gameBTileTypes[i]);
                    }
                    for(int i = 0; i < gameBTileCount; i++)
                    {
                        dos.writeShort(gameBTileStates[i]);
                    }
                    dos.writeInt(gameCLevel);
                    dos.writeInt(gameCMoves);
                    dos.writeInt(gameCTimeLeft);
                    dos.writeInt(gameCStreakBonuses);
                    dos.writeInt(gameCPerfectBonuses);
                    dos.writeInt(gameCPendingFlips);
                    dos.writeInt(gameCFirstCard);
                    dos.writeInt(gameCSecondCard);
                    dos.writeInt(gameCPreviousIndex);
                    dos.writeInt(gameCCurrentIndex);
                    dos.writeInt(gameCMatchedCount);
                    dos.writeInt(gameCCellCount);
                    if(gameCHighlightCells == null)
                    {
                        gameCHighlightCells = new int[2];
                    }
                    if(gameCSingleHighlight == null)
                    {
                        gameCSingleHighlight = new int[1];
                    }
                    for(int i = 0; i < 2; i++)
                    {
                        dos.writeInt(gameCHighlightCells[i]);
                    }
                    dos.writeInt(gameCSingleHighlight[0]);
                    for(int i = 0; i < gameCCellCount; i++)
                    {
                        dos.writeShort(gameCTileTypes[i]);
                    }
                    for(int i = 0; i < gameCCellCount; i++)
                    {
                        dos.writeShort(gameCTileStates[i]);
                    }
                    break;
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Reads a record written by save with the same version, overwriting the static fields. Returns
     * false if any read or allocation throws, leaving the fields partly updated. Version 0 fills
     * existing arrays in place, so initialize must have run first; versions 1 to 3 allocate fresh
     * arrays sized by counts already read. An unknown version reads nothing and returns true.
     */
    public static boolean load(DataInputStream dis, int version)
    {
        try
        {
            switch(version)
            {
                case 0:
                    currentSlot = dis.readInt();
                    for(int i = 0; i < 3; i++)
                    {
                        slotNames[i] = dis.readUTF();
                    }
                    for(int i = 0; i < 3; i++)
                    {
                        for(int j = 0; j < rowSizes[i]; j++)
                        {
                            scores[i][j] = dis.readInt();
                            stamps[i][j] = dis.readInt();
                        }
                    }
                    for(int i = 0; i < 3; i++)
                    {
                        slotCounts[i] = dis.readInt();
                    }
                    for(int i = 0; i < 3; i++)
                    {
                        for(int j = 0; j < 25; j++)
                        {
                            unlocked[i][j] = dis.readBoolean();
                        }
                    }
                    for(int i = 0; i < 3; i++)
                    {
                        for(int j = 0; j < 3; j++)
                        {
                            hasSavedGame[i][j] = dis.readBoolean();
                        }
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    level = dis.readInt();
                    width = dis.readInt();
                    height = dis.readInt();
                    firstPick = dis.readInt();
                    secondPick = dis.readInt();
                    moves = dis.readInt();
                    combos = dis.readInt();
                    timer = dis.readInt();
                    itemCount = dis.readInt();
                    bonus = dis.readInt();
                    matchedCount = dis.readInt();
                    combo = dis.readInt();
                    enemyCount = dis.readInt();
                    soundOn = dis.readBoolean();
                    musicOn = dis.readBoolean();
                    vibrateOn = dis.readBoolean();
                    // Arrays are sized from itemCount and enemyCount as read above; a negative
                    // count throws and load returns false.
                    bestTimes = new int[3];
                    typeCodes = new byte[itemCount];
                    itemFlags = new byte[itemCount];
                    xPositions = new short[enemyCount];
                    yPositions = new short[enemyCount];
                    for(int i = 0; i < 3; i++)
                    {
                        bestTimes[i] = dis.readInt();
                    }
                    for(int i = 0; i < enemyCount; i++)
                    {
                        xPositions[i] = dis.readShort();
                    }
                    for(int i = 0; i < enemyCount; i++)
                    {
                        yPositions[i] = dis.readShort();
                    }
                    for(int i = 0; i < itemCount; i++)
                    {
                        typeCodes[i] = dis.readByte();
                    }
                    for(int i = 0; i < itemCount; i++)
                    {
                        itemFlags[i] = dis.readByte();
                    }
                    gameBLevel = dis.readInt();
                    gameBMoves = dis.readInt();
                    gameBTimeLeft = dis.readInt();
                    gameBBonus = dis.readInt();
                    gameBPickCount = dis.readInt();
                    gameBPreviousPick = dis.readInt();
                    gameBCurrentPick = dis.readInt();
                    gameBOpenCount = dis.readInt();
                    gameBMatchedCount = dis.readInt();
                    gameBTypeCount = dis.readInt();
                    gameBSelectedCount = dis.readInt();
                    gameBCombo = dis.readInt();
                    gameBTileCount = dis.readInt();
                    // Fixed at four, matching the four ints that save always writes.
                    gameBSelected = new int[4];
                    gameBTileTypes = new short[gameBTileCount];
                    gameBTileStates = new short[gameBTileCount];
                    for(int i = 0; i < 4; i++)
                    {
                        gameBSelected[i] = dis.readInt();
                    }
                    for(int i = 0; i < gameBTileCount; i++)
                    {
                        gameBTileTypes[i] = dis.readShort();
                    }
                    for(int i = 0; i < gameBTileCount; i++)
                    {
                        gameBTileStates[i] = dis.readShort();
                    }
                    gameCLevel = dis.readInt();
                    gameCMoves = dis.readInt();
                    gameCTimeLeft = dis.readInt();
                    gameCStreakBonuses = dis.readInt();
                    gameCPerfectBonuses = dis.readInt();
                    gameCPendingFlips = dis.readInt();
                    gameCFirstCard = dis.readInt();
                    gameCSecondCard = dis.readInt();
                    gameCPreviousIndex = dis.readInt();
                    gameCCurrentIndex = dis.readInt();
                    gameCMatchedCount = dis.readInt();
                    gameCCellCount = dis.readInt();
                    gameCSingleHighlight = new int[1];
                    gameCHighlightCells = new int[2];
                    gameCTileTypes = new short[gameCCellCount];
                    gameCTileStates = new short[gameCCellCount];
                    for(int i = 0; i < 2; i++)
                    {
                        gameCHighlightCells[i] = dis.readInt();
                    }
                    gameCSingleHighlight[0] = dis.readInt();
                    for(int i = 0; i < gameCCellCount; i++)
                    {
                        gameCTileTypes[i] = dis.readShort();
                    }
                    for(int i = 0; i < gameCCellCount; i++)
                    {
                        gameCTileStates[i] = dis.readShort();
                    }
                    break;
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public static void reserved()
    {
    }
}
