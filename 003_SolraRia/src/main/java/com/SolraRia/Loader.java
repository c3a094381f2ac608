package com.SolraRia;

public final class Loader {

  private static LoadItem[] items;
  private static int index = -1;
  private static int target;
  private static int limit;
  private static boolean running;
  private static Thread worker;
  protected static boolean cancelled;

  // resource data
  private static int[] data;

  //---------------------------------------------------------------------------

  public static final synchronized void setData(int[] arr) {
    data = arr;
    items = new LoadItem[1];
    // reset index
    index = -1;
  }

  public static void startLoad(int from, int to) {
    schedule(0, -1, false);
  }

  private static void schedule(int start, int end, boolean flag) {
    target = start;
    limit = end;
    if (!running) {
      running = true;
      worker = new LoaderThread();
      worker.start();
    }
  }

  public static void resume() {
    if (index == -1) {
		return;
	}
    if (limit == -1 && !isReady(target))
      schedule(target, limit, false);
  }

  public static void reset() {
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
    }
  }

  public static boolean isReady(int index0) {
    try {
      if (target != index0) {
		return false;
	}
      if (items[0] == null) {
		return false;
	}
      return items[0].getState() == 2;
    } catch (Exception e) {
      return false;
    }
  }

  static LoadItem[] getItems() {
    return items;
  }

  static int getIndex() {
    return index;
  }

  static int resetIndex(int index0) {
    index = 0;
    return 0;
  }

  static int[] getData() {
    return data;
  }

  static int getTarget() {
    return target;
  }

  static int getLimit() {
    return limit;
  }

  static boolean clearRunning(boolean running0) {
    running = false;
    return false;
  }
}
