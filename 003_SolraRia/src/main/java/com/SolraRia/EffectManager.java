/*
 * Holds static playback state shared with worker threads: a playlist of resource ids, a one-slot
 * Loader array, the requested track and loop count, and the current index. play records the
 * request and starts a LoadThread only when running is not already set. The package-level getters
 * and setters expose this state to other classes. stop and pause start a TaskThread, and stop also
 * resets index, target and running so a later play starts afresh.
 */
package com.SolraRia;

public final class EffectManager {

  private static Loader[] items;
  private static int index = -1;
  private static int target;
  private static int loopCount;
  private static boolean running;
  private static Thread worker;
  protected static boolean cancelled;

  // resource ids of the tracks
  private static int[] data;

  //---------------------------------------------------------------------------

  public static final synchronized void setPlaylist(int[] arr) {
    data = arr;
    items = new Loader[1];
    // reset index
    index = -1;
  }

  public static void play(int track, int loops) {
    schedule(track, loops, false);
  }

  private static void schedule(int start, int end, boolean flag) {
    target = start;
    loopCount = end;
    if (!running) {
      running = true;
      worker = new LoadThread();
      worker.start();
    }
  }

  public static void resume() {
    if (index == -1) {
		return;
	}
    // Only a request with loopCount -1 is rescheduled, and only when its track is not already
    // playing.
    if (loopCount == -1 && !isPlaying(target))
      schedule(target, loopCount, false);
  }

  public static void stop() {
    runTask(false);
  }

  public static void pause() {
    runTask(true);
  }

  private static void runTask(boolean pause) {
    if (index == -1) {
		return;
	}
    cancelled = pause;
    new TaskThread().start();
    if (!pause) {
      index = -1;
      target = -1;
      running = false;
    }
  }

  public static boolean isPlaying(int index0) {
    try {
      if (target != index0) {
		return false;
	}
      if (items[0] == null) {
		return false;
	}
      // getState() 2 counts as playing; any exception while checking is treated as not playing.
      return items[0].getState() == 2;
    } catch (Exception e) {
      return false;
    }
  }

  static Loader[] getLoaders() {
    return items;
  }

  static int getLoadIndex() {
    return index;
  }

  static int setLoadIndex(int index0) {
    index = index0;
    return index;
  }

  static int[] getPlaylist() {
    return data;
  }

  static int getTrack() {
    return target;
  }

  static int getLoopCount() {
    return loopCount;
  }

  static boolean setLoading(boolean running0) {
    running = running0;
    return running;
  }
}
