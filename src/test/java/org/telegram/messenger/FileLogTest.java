/*
 * Seeds the logs folder with an eight-day-old log, a one-day-old net log and an old file not named
 * like a log. It then writes one debug line and polls for up to ten seconds until a single new log
 * file holds that line. The static logging flag is switched on only for the write and is always
 * switched back off afterwards.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With logs enabled, the first line opens this run's log file and prunes the old logs. */
@RunWith(RobolectricTestRunner.class)
public class FileLogTest {
    @Test
    public void firstLineOpensTheRunsFileAndPrunesOldLogs() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs");
        dir.mkdirs();
        long now = System.currentTimeMillis();
        // Log names follow two-digit day, month, four-digit year, hour, minute, second; at 8 and 1
        // days old, the pruning cutoff lies between these two files.
        File stale = log(dir, "01_01_2020_10_00_00.txt", now - TimeUnit.DAYS.toMillis(8));
        File recent = log(dir, "02_01_2020_10_00_00_net.txt", now - TimeUnit.DAYS.toMillis(1));
        // As old as the stale log, but not named like one, so surviving shows that pruning also
        // goes by name.
        File other = log(dir, "notes.txt", now - TimeUnit.DAYS.toMillis(8));
        BuildVars.LOGS_ENABLED = true;
        try {
            FileLog.d("catching up");
            File[] current = null;
            // The file and its line appear only after FileLog.d returns, hence polling every 10 ms
            // until ten seconds have passed.
            for (long end = now + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                // The pattern excludes the _net log, and the suffix check excludes the seeded
                // logs, leaving only this run's new file.
                current = dir.listFiles((d, name) -> name.matches("\\d{2}_\\d{2}_\\d{4}_\\d{2}_\\d{2}_\\d{2}\\.txt") && !name.endsWith("2020_10_00_00.txt"));
                if (current.length == 1 && new String(Files.readAllBytes(current[0].toPath())).contains("D/messenger: catching up")) break;
            }
            // Exactly one new file must exist, so the first line created a single log for the run.
            assertEquals(1, current.length);
            assertTrue(new String(Files.readAllBytes(current[0].toPath())).contains("D/messenger: catching up"));
        } finally {
            // Resets the static flag so later tests in the same process don't write logs.
            BuildVars.LOGS_ENABLED = false;
        }
        assertFalse(stale.exists());
        assertTrue(recent.exists());
        assertTrue(other.exists());
    }

    private static File log(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), "old".getBytes());
        // A failed timestamp change would leave both seeded logs looking new and make the pruning
        // checks meaningless.
        assertTrue(file.setLastModified(modified));
        return file;
    }
}
