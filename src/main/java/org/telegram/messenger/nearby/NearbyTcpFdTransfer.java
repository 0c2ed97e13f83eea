package org.telegram.messenger.nearby;

import java.io.IOException;
import java.net.Socket;

/**
 * Hands a detached socket descriptor to a native attachment. A rejected or
 * failed attach closes the detached descriptor here; the lease is always closed.
 */
abstract class NearbyTcpFdTransfer {
    interface Lease extends AutoCloseable {
        int detach();

        void closeDetached(int fd) throws IOException;

        @Override
        void close() throws IOException;
    }

    /**
     * Returns whether the attachment accepted the descriptor; on false or on an exception the
     * descriptor is closed here.
     */
    static boolean transfer(Socket socket, Lease lease,
                            NearbyLanBinding.Source.NativeAttachment attachment)
            throws IOException {
        // try-with-resources closes the lease on every path, including the rethrow.
        try (Lease owned = lease) {
            // The socket is closed before its descriptor is detached from the lease.
            socket.close();
            int fd = owned.detach();
            boolean attached;
            try {
                attached = attachment.attach(fd);
            } catch (Throwable e) {
                owned.closeDetached(fd);
                throw e;
            }
            if (!attached) {
                owned.closeDetached(fd);
            }
            return attached;
        }
    }
}
