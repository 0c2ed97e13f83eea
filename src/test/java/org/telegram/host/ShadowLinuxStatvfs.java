package org.telegram.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStatVfs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Host part: Robolectric's libcore shadow has no statvfs, which the nearby media store asks for;
 * this answers it from the host file system.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxStatvfs extends ShadowLinux {
    @Implementation
    public StructStatVfs statvfs(String path) throws ErrnoException {
        try {
            FileStore store = Files.getFileStore(Paths.get(path));
            long block = store.getBlockSize();
            return new StructStatVfs(block, block, store.getTotalSpace() / block, store.getUnallocatedSpace() / block,
                    store.getUsableSpace() / block, 0, 0, 0, store.name().hashCode(), 0, 255);
        } catch (IOException | UnsupportedOperationException e) {
            throw new ErrnoException("statvfs", OsConstants.ENOENT);
        }
    }
}
