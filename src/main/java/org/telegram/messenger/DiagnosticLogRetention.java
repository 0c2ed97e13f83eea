/*
 * Deletes and trims timestamp-named text logs in one directory so the remainder stays recent and
 * within a size budget. Files are visited newest first. Each unprotected file is deleted if it is
 * older than MAX_AGE, or if its size capped at FILE_LIMIT would push the running total past
 * TOTAL_LIMIT. Larger survivors are cut to their last FILE_LIMIT bytes through a temporary copy
 * that replaces the original.
 */
package org.telegram.messenger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

public final class DiagnosticLogRetention {

    static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;
    static final long FILE_LIMIT = 2L * 1024 * 1024;
    static final long TOTAL_LIMIT = 32L * 1024 * 1024;

    private DiagnosticLogRetention() {
    }

    public static void prune(File directory, Set<String> protectedPaths, long now) {
        File[] files = directory.listFiles((file) -> file.isFile() && file.getName().matches(
            "[0-9]{2}_[0-9]{2}_[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}" +
                "(_net|_mtproto)?\\.txt"));
        if (files == null) {
            return;
        }
        // Newest first, so when the budget runs out it is the oldest logs that get deleted.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long retainedBytes = 0;
        for (File file : files) {
            // Protected files are never deleted or trimmed and use none of the budget.
            if (protectedPaths.contains(file.getAbsolutePath())) {
                continue;
            }
            boolean expired = now - file.lastModified() > MAX_AGE;
            // A 5 MiB log counts as 2 MiB here, since it will be trimmed to FILE_LIMIT.
            long retainedSize = Math.min(file.length(), FILE_LIMIT);
            if (expired || retainedBytes + retainedSize > TOTAL_LIMIT) {
                file.delete();
                continue;
            }
            if (file.length() > FILE_LIMIT) {
                // Keep only the last FILE_LIMIT bytes of an oversized log
                File temporary = new File(directory, file.getName() + ".retention-tmp");
                // Restored after the rename so the trimmed copy keeps its original age for the
                // expiry check and ordering.
                long lastModified = file.lastModified();
                try (RandomAccessFile source = new RandomAccessFile(file, "r");
                     RandomAccessFile target = new RandomAccessFile(temporary, "rw")) {
                    target.setLength(0);
                    // The offset is positive because the file is known to exceed FILE_LIMIT.
                    source.seek(source.length() - FILE_LIMIT);
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = source.read(buffer)) > 0) {
                        target.write(buffer, 0, read);
                    }
                } catch (IOException ignored) {
                    temporary.delete();
                    // The log stays untrimmed, so its full size counts toward the budget.
                    if (retainedBytes + file.length() > TOTAL_LIMIT) {
                        file.delete();
                    } else {
                        retainedBytes += file.length();
                    }
                    continue;
                }
                if (temporary.renameTo(file)) {
                    file.setLastModified(lastModified);
                } else {
                    temporary.delete();
                }
            }
            // A trimmed log adds FILE_LIMIT here; if the rename failed, its full length counts
            // instead.
            retainedBytes += file.length();
        }
    }
}
