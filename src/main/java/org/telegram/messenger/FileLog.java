package org.telegram.messenger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * App log: errors always go to the Android log, debug lines only with
 * {@link BuildVars#LOGS_ENABLED}. With logs enabled every line is also written to this run's file
 * in the app's "logs" folder, named by the time of the first line; opening it prunes the older
 * files through {@link DiagnosticLogRetention}.
 */
public class FileLog {
    private static final String TAG = "messenger";
    private static DispatchQueue queue;
    private static Writer writer;

    public static void e(String message) {
        Log.e(TAG, message);
        write("E", message, null);
    }

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
        write("E", "", e);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
        write("E", message, e);
    }

    public static void d(String message) {
        if (!BuildVars.LOGS_ENABLED) return;
        Log.d(TAG, message);
        write("D", message, null);
    }

    /** The folder of the log files, or null without storage. */
    private static File logsDir() {
        if (ApplicationLoader.applicationContext == null) return null;
        File base = ApplicationLoader.applicationContext.getExternalFilesDir(null);
        if (base == null) base = ApplicationLoader.applicationContext.getFilesDir();
        File dir = new File(base, "logs");
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    private static void write(String level, String message, Throwable e) {
        if (!BuildVars.LOGS_ENABLED) return;
        Date now = new Date();
        String line = new SimpleDateFormat("dd_MM HH:mm:ss.SSS", Locale.US).format(now) + " " + level + "/" + TAG + ": "
                + (message == null ? "" : message) + (e != null ? "\n" + Log.getStackTraceString(e) : "") + "\n";
        synchronized (FileLog.class) {
            if (queue == null) queue = new DispatchQueue("logQueue");
        }
        queue.postRunnable(() -> {
            try {
                if (writer == null) {
                    File dir = logsDir();
                    if (dir == null) return;
                    File file = new File(dir, new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.US).format(now) + ".txt");
                    DiagnosticLogRetention.prune(dir, Collections.singleton(file.getAbsolutePath()), now.getTime());
                    writer = new FileWriter(file, true);
                }
                writer.write(line);
                writer.flush();
            } catch (IOException ignore) {
            }
        });
    }
}
