package com.SolraRia;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameData
{
    public static String slotNames[] = { "", "", "" };
    public static final byte rowSizes[] = { 10, 10, 5 };
    public static int scores[][];
    public static int stamps[][];
    public static int currentSlot = -1;
    public static boolean unlocked[][];
    public static int slotCounts[];
    public static boolean pendingNotice[][];

    public static int level;
    public static int width;
    public static int height;
    public static int posX;
    public static int posY;
    public static int speed;
    public static int lives;
    public static int timer;
    public static int itemCount;
    public static int bonus;
    public static int stage;
    public static int combo;
    public static int enemyCount;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrateOn;
    public static int bestTimes[] = null;

    public static short xPositions[] = null;
    public static short yPositions[] = null;
    public static byte typeCodes[] = null;
    public static byte itemFlags[] = null;
    public static int score;
    public static int hiScore;
    public static int coins;
    public static int time;
    public static int lastX;
    public static int lastY;
    public static int moves;
    public static int hits;
    public static int misses;
    public static int depth;
    public static int rows;
    public static int cols;
    public static int bombCount;
    public static int rewards[] = null;
    public static short shapeX[] = null;
    public static short shapeY[] = null;
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static int gridWidth;
    public static int gridHeight;
    public static int cellSize;
    public static int cursorX;
    public static int cursorY;
    public static int lastMoveX;
    public static int lastMoveY;
    public static int pathLength;
    public static int lastSlots[] = null;
    public static int pendingId[] = null;
    public static short pathX[] = null;
    public static short pathY[] = null;

    public static boolean loaded = false;

    public static boolean isHighScore(int id, int score)
    {
        int row = 0;
        int col = 0;
        boolean replaced = false;
        try
        {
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
            replaced = false;
        }
        return replaced;
    }

    public static void initialize()
    {
        scores = new int[3][];
        stamps = new int[3][];
        unlocked = new boolean[3][25];
        slotCounts = new int[3];
        pendingNotice = new boolean[3][3];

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
            pendingNotice[slot][row] = false;
        }
        for(int j = 0; j < 25; j++)
        {
            unlocked[slot][j] = false;
        }
        slotCounts[slot] = 0;
    }

    public static boolean save(DataOutputStream dos, int version)
    {
        try
        {
            switch(version)
            {
                case 0:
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
                            dos.writeBoolean(pendingNotice[i][j]);
                        }
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    dos.writeInt(level);
                    dos.writeInt(width);
                    dos.writeInt(height);
                    dos.writeInt(posX);
                    dos.writeInt(posY);
                    dos.writeInt(speed);
                    dos.writeInt(lives);
                    dos.writeInt(timer);
                    dos.writeInt(itemCount);
                    dos.writeInt(bonus);
                    dos.writeInt(stage);
                    dos.writeInt(combo);
                    dos.writeInt(enemyCount);
                    dos.writeBoolean(soundOn);
                    dos.writeBoolean(musicOn);
                    dos.writeBoolean(vibrateOn);
                    if(bestTimes == null)
                    {
                        bestTimes = new int[3];
                    }
                    for(int i = 0; i < 3; i++)
                    {
                        dos.writeInt(bestTimes[i]);
                    }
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
                    dos.writeInt(score);
                    dos.writeInt(hiScore);
                    dos.writeInt(coins);
                    dos.writeInt(time);
                    dos.writeInt(lastX);
                    dos.writeInt(lastY);
                    dos.writeInt(moves);
                    dos.writeInt(hits);
                    dos.writeInt(misses);
                    dos.writeInt(depth);
                    dos.writeInt(rows);
                    dos.writeInt(cols);
                    dos.writeInt(bombCount);
                    if(rewards == null)
                    {
                        rewards = new int[4];
                    }
                    for(int i = 0; i < 4; i++)
                    {
                        dos.writeInt(rewards[i]);
                    }
                    for(int i = 0; i < bombCount; i++)
                    {
                        dos.writeShort(shapeX[i]);
                    }
                    for(int i = 0; i < bombCount; i++)
                    {
                        dos.writeShort(shapeY[i]);
                    }
                    dos.writeInt(startX);
                    dos.writeInt(startY);
                    dos.writeInt(endX);
                    dos.writeInt(endY);
                    dos.writeInt(gridWidth);
                    dos.writeInt(gridHeight);
                    dos.writeInt(cellSize);
                    dos.writeInt(cursorX);
                    dos.writeInt(cursorY);
                    dos.writeInt(lastMoveX);
                    dos.writeInt(lastMoveY);
                    dos.writeInt(pathLength);
                    if(lastSlots == null)
                    {
                        lastSlots = new int[2];
                    }
                    if(pendingId == null)
                    {
                        pendingId = new int[1];
                    }
                    for(int i = 0; i < 2; i++)
                    {
                        dos.writeInt(lastSlots[i]);
                    }
                    dos.writeInt(pendingId[0]);
                    for(int i = 0; i < pathLength; i++)
                    {
                        dos.writeShort(pathX[i]);
                    }
                    for(int i = 0; i < pathLength; i++)
                    {
                        dos.writeShort(pathY[i]);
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
                            pendingNotice[i][j] = dis.readBoolean();
                        }
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    level = dis.readInt();
                    width = dis.readInt();
                    height = dis.readInt();
                    posX = dis.readInt();
                    posY = dis.readInt();
                    speed = dis.readInt();
                    lives = dis.readInt();
                    timer = dis.readInt();
                    itemCount = dis.readInt();
                    bonus = dis.readInt();
                    stage = dis.readInt();
                    combo = dis.readInt();
                    enemyCount = dis.readInt();
                    soundOn = dis.readBoolean();
                    musicOn = dis.readBoolean();
                    vibrateOn = dis.readBoolean();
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
                    score = dis.readInt();
                    hiScore = dis.readInt();
                    coins = dis.readInt();
                    time = dis.readInt();
                    lastX = dis.readInt();
                    lastY = dis.readInt();
                    moves = dis.readInt();
                    hits = dis.readInt();
                    misses = dis.readInt();
                    depth = dis.readInt();
                    rows = dis.readInt();
                    cols = dis.readInt();
                    bombCount = dis.readInt();
                    rewards = new int[4];
                    shapeX = new short[bombCount];
                    shapeY = new short[bombCount];
                    for(int i = 0; i < 4; i++)
                    {
                        rewards[i] = dis.readInt();
                    }
                    for(int i = 0; i < bombCount; i++)
                    {
                        shapeX[i] = dis.readShort();
                    }
                    for(int i = 0; i < bombCount; i++)
                    {
                        shapeY[i] = dis.readShort();
                    }
                    startX = dis.readInt();
                    startY = dis.readInt();
                    endX = dis.readInt();
                    endY = dis.readInt();
                    gridWidth = dis.readInt();
                    gridHeight = dis.readInt();
                    cellSize = dis.readInt();
                    cursorX = dis.readInt();
                    cursorY = dis.readInt();
                    lastMoveX = dis.readInt();
                    lastMoveY = dis.readInt();
                    pathLength = dis.readInt();
                    pendingId = new int[1];
                    lastSlots = new int[2];
                    pathX = new short[pathLength];
                    pathY = new short[pathLength];
                    for(int i = 0; i < 2; i++)
                    {
                        lastSlots[i] = dis.readInt();
                    }
                    pendingId[0] = dis.readInt();
                    for(int i = 0; i < pathLength; i++)
                    {
                        pathX[i] = dis.readShort();
                    }
                    for(int i = 0; i < pathLength; i++)
                    {
                        pathY[i] = dis.readShort();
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
