/*
 * Keeps a weak registry of active NearbyMesh rooms and adjusts the process-wide nearby memory
 * budget from heap and system memory figures. trim always refreshes the budget first, then tells
 * every registered room to shed memory when the trim level is severe enough.
 */
package org.telegram.messenger.nearby;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;

import java.util.WeakHashMap;

public abstract class AndroidNearbyResources {

  /**
   * Weak keys let rooms that are no longer referenced elsewhere drop out without calling detach.
   */
  private static final WeakHashMap<NearbyMesh, Boolean> rooms = new WeakHashMap<>();

  static synchronized void attach(final NearbyMesh room) {
    rooms.put(room, Boolean.TRUE);
  }

  static synchronized void detach(final NearbyMesh room) {
    rooms.remove(room);
  }

  public static void trim(final Context context, final int level) {
    refresh(context);
    // Levels below TRIM_MEMORY_RUNNING_LOW, such as RUNNING_MODERATE, and the UI_HIDDEN signal
    // only refresh the budget; RUNNING_LOW, RUNNING_CRITICAL and the background levels also reach
    // the rooms.
    if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
        || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
      return;
    }
    final NearbyMesh[] snapshot;
    // The rooms are copied under the lock so memoryPressure runs without holding it, and a room
    // can attach or detach during the callback.
    synchronized (AndroidNearbyResources.class) {
      snapshot = rooms.keySet().toArray(new NearbyMesh[0]);
    }
    for (final NearbyMesh room : snapshot)
      room.memoryPressure();
  }

  public static void refresh(final Context context) {
    final Runtime runtime = Runtime.getRuntime();
    // Free headroom is max heap minus used heap, clamped at zero; for example max 512 MB, total
    // 200 MB and free 50 MB give 512 - 150 = 362 MB.
    final long heapAvailable =
        Math.max(0L, runtime.maxMemory()
            - (runtime.totalMemory() - runtime.freeMemory()));
    Long systemAvailable = null;
    boolean systemLow = false;
    try {
      final ActivityManager activityManager =
          context != null
              ? (ActivityManager)
                  context.getSystemService(Context.ACTIVITY_SERVICE)
              : null;
      if (activityManager != null) {
        final ActivityManager.MemoryInfo info =
            new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // System memory is counted only above the low-memory threshold; for example 1000 MB
        // available with a 200 MB threshold gives 800 MB, and it stays null when ActivityManager
        // is unavailable.
        systemAvailable =
            Math.max(0L, info.availMem - Math.max(0L, info.threshold));
        systemLow = info.lowMemory;
      }
    } catch (final RuntimeException ignored) {
      // System memory info is best-effort.
    }
    // When the system reports low memory, the budget limit is set to zero instead of being sized
    // from the figures.
    if (systemLow) {
      NearbyMemoryBudget.process().resizeLimit(0L);
    } else {
      NearbyMemoryBudget.process().resizeFromResources(
          runtime.maxMemory(),
          heapAvailable,
          systemAvailable);
    }
  }
}
