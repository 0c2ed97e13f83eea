package org.telegram.host;

import android.app.ActivityManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Host part: Robolectric's ActivityManager reports zero memory unless a test sets it, which the
 * nearby memory budget would take as no memory at all; this answers from the host's
 * /proc/meminfo while no test has set memory figures of its own.
 */
@Implements(ActivityManager.class)
public class ShadowActivityManagerMemory extends ShadowActivityManager {
    @Override
    @Implementation(maxSdk = 33)
    protected void getMemoryInfo(ActivityManager.MemoryInfo info) {
        super.getMemoryInfo(info);
        if (info.totalMem == 0 && info.availMem == 0) host(info);
    }

    @Override
    @Implementation(minSdk = 34, methodName = "getMemoryInfo")
    protected void getMemoryInfoU(ActivityManager.MemoryInfo info) {
        super.getMemoryInfoU(info);
        if (info.totalMem == 0 && info.availMem == 0) host(info);
    }

    private static void host(ActivityManager.MemoryInfo info) {
        long total = 4L << 30, available = 2L << 30;
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].equals("MemTotal:")) total = Long.parseLong(parts[1]) << 10;
                if (parts[0].equals("MemAvailable:")) available = Long.parseLong(parts[1]) << 10;
            }
        } catch (Exception ignored) {
            // Not Linux: the figures above stand.
        }
        info.totalMem = total;
        info.availMem = available;
        info.threshold = total / 16;
    }
}
