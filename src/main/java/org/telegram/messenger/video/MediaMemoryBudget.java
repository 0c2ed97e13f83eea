/*
 * Decides whether a media buffer of a given byte count may be allocated, and throws LimitException
 * when it would not fit. checkAllocation always runs the Java heap check first. It then runs the
 * system-wide check only when an application context and an ActivityManager are both available;
 * otherwise the heap check alone decides.
 */
package org.telegram.messenger.video;

import android.app.ActivityManager;
import android.content.Context;

import java.io.IOException;

import org.telegram.messenger.ApplicationLoader;

public final class MediaMemoryBudget {

    private MediaMemoryBudget() {
    }

    public static void checkAllocation(long bytes) throws LimitException {
        Runtime runtime = Runtime.getRuntime();
        check(bytes, runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory());
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        checkSystem(bytes, memoryInfo.availMem, memoryInfo.threshold, memoryInfo.lowMemory);
    }

    static void checkSystem(long bytes, long availableMem, long thresholdMem, boolean lowMemory) throws LimitException {
        // Keeps back the larger of 4 MiB and the system low-memory threshold; for example, 100 MiB
        // available with a 64 MiB threshold leaves 36 MiB for the request.
        availableMem -= Math.max(4L << 20, thresholdMem);
        if (lowMemory || availableMem < 0 || bytes < 0 || bytes > availableMem) {
            throw new LimitException();
        }
    }

    static void check(long bytes, long maxMem, long usedMem) throws LimitException {
        // With a 256 MiB heap the reserve is 16 MiB, so one request may be at most 32 MiB and must
        // also fit in 256 MiB minus used memory minus 16 MiB.
        long reserveMem = Math.max(4L << 20, maxMem / 16);
        if (bytes < 0 || bytes > maxMem / 8 || bytes > maxMem - usedMem - reserveMem) {
            throw new LimitException();
        }
    }

    /**
     * Being an IOException lets it pass through methods declared to throw IOException.
     */
    static final class LimitException extends IOException {
        LimitException() {
            super("Insufficient media memory budget; original input is preserved");
        }
    }
}
