/*
 * Plays one sound at a time through a single player slot, mapping caller ids to resource values
 * through the table given to setSequence, which must be called before play. play replaces any
 * current player, and pause and stop release it. restart resumes a sound started with repeat count
 * -1 that is no longer playing. Every failure is swallowed silently.
 */
package com.SolraRia;

/**
 * Manages sound playback
 */
public final class MusicPlayer
{

    // sound resource ids
    private static int sequence[];
    private static Player players[];
    /**
     * -1 before any player has started and after stop; restart checks it.
     */
    private static int currentIndex = -1;
    private static int currentId;
    private static int repeatCount;

    public static final synchronized void setSequence(int s[])
    {
        sequence = s;
        players = new Player[1];
        currentIndex = -1;
    }

    public static void play(int id, int times)
    {
        startPlayer(id, times, false);
    }

    private static void startPlayer(int id, int times, boolean flag)
    {
        // Id and count are stored before the sound check, so restart can later resume this request
        // even if sound was off at the time.
        repeatCount = times;
        currentId = id;
        try
        {
            if(!FrameClock.soundEnabled)
            {
                return;
            }
            if(currentIndex != -1)
            {
                try
                {
                    if(players[currentIndex] != null)
                    {
                        players[currentIndex].stop();
                        players[currentIndex].close();
                        Player.releaseAt(currentIndex);
                    }
                }
                catch(Exception exception)
                {
                }
            }
            currentIndex = 0;
            players[currentIndex] = Player.create(sequence[currentId]);
            players[currentIndex].setRepeatCount(repeatCount);
            players[currentIndex].realize();
            try
            {
                players[currentIndex].start();
            }
            catch(Exception _ex)
            {
                return;
            }
        }
        catch(Exception exception1)
        {
        }
    }

    public static void restart()
    {
        if(currentIndex != -1 && repeatCount == -1 && !isPlayingId(currentId))
        {
            startPlayer(currentId, repeatCount, false);
        }
    }

    public static void stop()
    {
        releasePlayer(false);
    }

    public static void pause()
    {
        releasePlayer(true);
    }

    /**
     * pause (flag true) keeps currentIndex and currentId so restart can resume; stop also resets
     * them to -1, which disables restart.
     */
    private static void releasePlayer(boolean flag)
    {
        try
        {
            if(players[0] != null)
            {
                players[0].stop();
                players[0].close();
                players[0] = null;
            }
        }
        catch(Exception exception)
        {
        }
        if(!flag)
        {
            currentIndex = -1;
            currentId = -1;
        }
    }

    public static boolean isPlayingId(int id)
    {
        try
        {
            if(currentId != id)
            {
                return false;
            }
            if(players[0] == null)
            {
                return false;
            }
            // Only state code 2 counts as playing.
            if(players[0].getState() == 2)
            {
                return true;
            }
        }
        catch(Exception exception)
        {
        }
        return false;
    }
}
