/*
 * Answers libcore's statvfs and fstat from the host file system. statvfs uses the java.nio
 * FileStore that holds the path. fstat resolves the descriptor through the /proc/self/fd link and
 * stats the link's target. Any failure comes back as an ErrnoException, ENOENT for statvfs and
 * EBADF for fstat, as the libcore calls report it.
 */
package org.telegram.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructStatVfs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Host part: Robolectric's libcore shadow has no statvfs, which the nearby media store asks for,
 * and stats no open descriptor, which the preview renderer checks; this answers both from the host
 * file system.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxStatvfs extends ShadowLinux {
    @Implementation
    public StructStatVfs statvfs(String path) throws ErrnoException {
        try {
            FileStore store = Files.getFileStore(Paths.get(path));
            long block = store.getBlockSize();
            // The store's block size serves as both block and fragment size, and each byte count
            // is divided by it; a 4096-byte block with 1 GiB total gives 262144 blocks. Inode
            // counts are 0, the id is the hash of the store name, and names may be up to 255 long.
            return new StructStatVfs(block, block, store.getTotalSpace() / block, store.getUnallocatedSpace() / block,
                    store.getUsableSpace() / block, 0, 0, 0, store.name().hashCode(), 0, 255);
        } catch (IOException | UnsupportedOperationException e) {
            throw new ErrnoException("statvfs", OsConstants.ENOENT);
        }
    }

    @Implementation
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        try {
            // The int is read from FileDescriptor's private fd field. On a host without /proc,
            // readSymbolicLink throws, and that failure becomes EBADF.
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return stat(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))).toString());
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            throw new ErrnoException("fstat", OsConstants.EBADF);
        }
    }
}
