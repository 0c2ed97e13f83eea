/*
 * Records find sessions as one JSON object per line in app files storage, one file per session.
 * Callers use begin, event and end under the object's lock, which builds lines and tracks the byte
 * budget. Appends, pruning of old files and exports all run as tasks on one shared single-thread
 * executor, so they reach disk in the order they were queued. Events that arrive while no session
 * is open wait in a small in-memory queue and are flushed right after the next session's begin
 * line.
 */
package org.telegram.messenger.nearby;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;

/**
 * A JSON-lines log of one find session in app storage, bounded in size, keeping the newest
 * sessions. Events outside a session are held briefly and written at the start of the next one.
 */
public final class FindTrace {
    private static final String DIRECTORY = "nearby-find-traces";
    /**
     * KEEP caps session files on disk, EXPORTED caps how many go into a zip, and HELD caps lines
     * queued between sessions.
     */
    private static final int KEEP = 10, EXPORTED = 5, HELD = 64;
    /**
     * 2L << 20 is 2,097,152 bytes per session file.
     */
    private static final long MAX_BYTES = 2L << 20;
    /** One writer thread keeps appends in order and off the callers' threads. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "nearby-find-trace");
        thread.setDaemon(true);
        return thread;
    });

    private final File directory;
    private final ArrayDeque<String> held = new ArrayDeque<>();
    private File file;
    /**
     * Bytes queued for the current file, counted when queued rather than when they reach disk.
     */
    private long written;
    /**
     * Set once the byte budget is hit, so the truncation marker is written only once per session.
     */
    private boolean truncated;

    public FindTrace(Context context) {
        directory = new File(context.getFilesDir(), DIRECTORY);
    }

    public synchronized boolean active() {
        return file != null;
    }

    /** Opens a session; does nothing while one is open. */
    public synchronized void begin(boolean initiator) {
        if (file != null) return;
        long now = System.currentTimeMillis();
        // Names of equal length sort in time order, which the pruning and export sorts rely on.
        file = new File(directory, "find-" + now + ".jsonl");
        written = 0;
        truncated = false;
        // Queued before this session's first write, so the listing cannot see the new file yet.
        IO.execute(() -> {
            File[] old = directory.listFiles((dir, name) -> name.startsWith("find-") && name.endsWith(".jsonl"));
            if (old == null || old.length < KEEP) return;
            Arrays.sort(old, (a, b) -> b.getName().compareTo(a.getName()));
            // Sorted newest first, so deleting from index KEEP - 1 leaves nine old files plus the
            // new one; with 12 old files, indices 9 to 11 are deleted.
            for (int i = KEEP - 1; i < old.length; i++) old[i].delete();
        });
        // Held lines keep the timestamps they were stamped with when they happened, so they can be
        // older than this begin line.
        write(line("begin", "initiator", initiator));
        while (!held.isEmpty()) write(held.pollFirst());
    }

    public void event(String name, Object... keyValues) {
        // Built before taking the lock so JSON work does not block other callers.
        String line = line(name, keyValues);
        synchronized (this) {
            if (file != null) {
                write(line);
            } else {
                held.addLast(line);
                // Drops the oldest held line once more than 64 are waiting.
                if (held.size() > HELD) held.pollFirst();
            }
        }
    }

    public synchronized void end(String reason) {
        if (file == null) return;
        write(line("end", "reason", reason == null ? "" : reason));
        // Later events are held until the next begin.
        file = null;
    }

    /**
     * Callers must hold the lock, since this reads and updates file, written and truncated.
     */
    private void write(String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        // With 2,097,100 bytes written, a 60-byte line would reach 2,097,160, so the first such
        // line becomes the truncation marker and later lines are dropped.
        if (written + bytes.length > MAX_BYTES) {
            if (truncated) return;
            truncated = true;
            bytes = (line("truncated") + "\n").getBytes(StandardCharsets.UTF_8);
        }
        written += bytes.length;
        // Copied to locals because the task runs later, when end or begin may have changed file.
        File target = file;
        byte[] data = bytes;
        IO.execute(() -> {
            // The directory is created on the first append; if that fails, the line is dropped.
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            try (OutputStream output = new FileOutputStream(target, true)) {
                output.write(data);
            } catch (IOException e) {
                FileLog.e(e);
            }
        });
    }

    /** Keys are strings; values are strings, numbers, booleans or JSON. Non-finite numbers become null. */
    private static String line(String name, Object... keyValues) {
        JSONObject line = new JSONObject();
        try {
            line.put("t", System.currentTimeMillis()).put("event", name);
            // Pairs are read two at a time, so a trailing key with no value is ignored.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object value = keyValues[i + 1];
                // JSONObject rejects NaN and infinite numbers, so they are stored as JSON null.
                if (value instanceof Double && !Double.isFinite((Double) value)
                        || value instanceof Float && !Float.isFinite((Float) value)) {
                    value = JSONObject.NULL;
                } else if (value == null) {
                    value = JSONObject.NULL;
                } else if (!(value instanceof Number || value instanceof Boolean || value instanceof String
                        || value instanceof JSONObject || value instanceof JSONArray)) {
                    value = String.valueOf(value);
                }
                line.put(String.valueOf(keyValues[i]), value);
            }
        } catch (Exception e) {
            // On failure, the fields added so far are still returned as the line.
            FileLog.e(e);
        }
        return line.toString();
    }

    /**
     * Zips the newest sessions into the cache on the trace thread and reports the zip on the UI
     * thread, or null when there is nothing to export or writing fails.
     */
    public static void export(Context context, Consumer<File> callback) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Runs after any appends already queued, so their lines are in the zip.
        IO.execute(() -> {
            File result = null;
            try {
                File[] traces = new File(app.getFilesDir(), DIRECTORY)
                        .listFiles((dir, name) -> name.startsWith("find-") && name.endsWith(".jsonl"));
                if (traces != null && traces.length > 0) {
                    List<File> newest = new ArrayList<>(Arrays.asList(traces));
                    newest.sort(Collections.reverseOrder((a, b) -> a.getName().compareTo(b.getName())));
                    File folder = new File(app.getCacheDir(), "nearby-find-export");
                    if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("export directory");
                    // The zip name is fixed, so each export overwrites the last one.
                    File zip = new File(folder, "nearby-find-trace.zip");
                    byte[] buffer = new byte[16384];
                    try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
                        for (File trace : newest.subList(0, Math.min(EXPORTED, newest.size()))) {
                            output.putNextEntry(new ZipEntry(trace.getName()));
                            try (InputStream input = new FileInputStream(trace)) {
                                for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
                            }
                            output.closeEntry();
                        }
                    }
                    result = zip;
                }
            } catch (Exception e) {
                FileLog.e(e);
                result = null;
            }
            File done = result;
            // The callback always runs on the UI thread, and gets null when nothing was written.
            AndroidUtilities.runOnUIThread(() -> callback.accept(done));
        });
    }
}
