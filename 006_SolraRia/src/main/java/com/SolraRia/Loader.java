/*
 * Wraps a sound resource as a playable track and keeps every track made by loadTrack in one shared
 * static list. loadTrack reads the raw bytes and registers the track. load or play then builds the
 * AudioClip on the calling thread through run. play, stop and release move the state between 0
 * (not loaded), 1 (ready), 2 (playing), 3 (resumable) and -1 (failed). Failures are thrown
 * unchecked through rethrow.
 */
package com.SolraRia;

import com.samsung.util.AudioClip;

import java.util.Vector;

public final class Loader
    implements Runnable
{

    /**
     * With maxTracks at -1 the list grows without limit. Otherwise a full list only takes the
     * track into an existing null entry. The bytes are read before this capacity check.
     */
    public static Loader loadTrack(int i)
    {
        try
        {
            Loader track = new Loader();
            track.data = ResourceLoader.loadData(i, 1);
            if(maxTracks == -1)
            {
                tracks.addElement(track);
            } else
            if(tracks.size() >= maxTracks)
            {
                // Reuse the first free slot when the track list has reached its limit
                int i2 = 0;
                do
                {
                    if(i2 >= tracks.size())
                        break;
                    if(tracks.elementAt(i2) == null)
                    {
                        tracks.setElementAt(track, i2);
                        return track;
                    }
                    i2++;
                } while(true);
                // Reached only when no entry up to the list size is null.
                throw new Exception("The media array is full");
            } else
            {
                tracks.addElement(track);
            }
            return track;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Removing shifts later tracks down one index, which changes the index shown in their error
     * messages.
     */
    public static boolean removeTrack(int i)
    {
        if(i >= 0 && i < tracks.size())
        {
            tracks.removeElementAt(i);
            return true;
        }
        return false;
    }

    public final void run()
    {
        // Clearing first keeps an old failure from being rethrown by play after a successful
        // retry.
        error = null;
        try
        {
            // Failure here is recorded in error with state -1 instead of being thrown, so callers
            // see it through getState or the next play.
            if(data == null)
                throw new Exception("Unsupported datas");
            clip = new AudioClip(1, data, 0, data.length);
            state = 1;
            return;
        }
        catch(Exception e)
        {
            error = new Exception((new StringBuffer()).append("Load error : ").append(e.getMessage()).toString());
            state = -1;
            return;
        }
    }

    public final void load()
    {
        // Only an unloaded or failed track is rebuilt, so an existing clip is never replaced; a
        // failed track retries from the same bytes.
        if(state == 0 || state == -1)
        {
            state = 0;
            run();
        }
    }

    public final void play()
    {
        try {
            if(state == 0)
                load();
            if(state == -1 && error != null)
                throw error;
            // Stopping first brings a playing track to state 1, so play restarts it instead of
            // ignoring the call.
            if(state == 2)
                stop();
            if(state != 1 && state != 3)
                return;
            try
            {
                // A loop count of -1 is passed as 255. Volume uses integer division: the defaults
                // give 100 * 50 / 100 / 20 = 2.
                if(state == 3)
                    clip.resume();
                else
                if(loopCount == -1)
                    clip.play(255, volume * masterVolume / 100 / 20);
                else
                    clip.play(loopCount, volume * masterVolume / 100 / 20);
            }
            catch(Exception e)
            {
                throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Play error : ").append(e.getMessage()).toString());
            }
            state = 2;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    public final void stop()
    {
        try
        {
            if(state != 2 && state != 3)
                return;
            try
            {
                clip.stop();
            }
            catch(Exception e)
            {
                throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Stop error : ").append(e.getMessage()).toString());
            }
            state = 1;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    public final void release()
    {
        try
        {
            if(state == -1 || state == 0)
                return;
            // After the clip is stopped, state 0 makes the next play rebuild it from the retained
            // bytes.
            stop();
            try
            {
                clip.stop();
            }
            catch(Exception e)
            {
                throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Release error : ").append(e.getMessage()).toString());
            }
            clip = null;
            state = 0;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    public final void setLoopCount(int i)
    {
        try
        {
            try
            {
                // A count of 0 is stored as 1, so the track still plays once.
                if(i == 0)
                    i = 1;
                loopCount = i;
            }
            catch(Exception e)
            {
                throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] ").append(e.getMessage()).toString());
            }
            return;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    public final int getState()
    {
        return state;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Declaring a RuntimeException return lets callers write throw rethrow(t); the cast is
        // unchecked, so the original throwable propagates unchanged.
        throw (T) thrown;
    }

    /**
     * indexOf on this list gives -1 in messages for a track no longer in it.
     */
    private static Vector tracks = new Vector();
    private static int maxTracks = -1;
    private static int masterVolume = 50;
    private byte data[];
    private int state;
    private int loopCount;
    private int volume;
    private Exception error;
    private AudioClip clip;

    /**
     * A track starts unloaded, playing once at full volume until loadTrack fills in its data.
     */
    public Loader()
    {
        data = null;
        state = 0;
        loopCount = 1;
        volume = 100;
        error = null;
    }
}
