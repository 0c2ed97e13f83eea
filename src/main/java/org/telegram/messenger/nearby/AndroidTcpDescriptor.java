/*
 * Lends a socket's file descriptor to NearbyTcpFdTransfer as a lease. fromSocket yields a handle
 * on the socket's descriptor, and dup makes a separate copy that the lease can detach as a raw
 * int. Closing the lease closes the copy and then the handle.
 */
package org.telegram.messenger.nearby;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.Socket;

abstract class AndroidTcpDescriptor {
	static boolean transfer( Socket socket, NearbyLanBinding.Source.NativeAttachment attach ) throws IOException {
		ParcelFileDescriptor handle = ParcelFileDescriptor.fromSocket( socket );
		if ( handle == null ) {
			throw new IOException( "physical TCP descriptor unavailable" );
		}
		ParcelFileDescriptor dup;
		try {
			// If dup fails, the handle is closed before rethrowing so it does not leak.
			dup = handle.dup();
		} catch ( IOException | RuntimeException | Error e ) {
			handle.close();
			throw e;
		}
		final class DescriptorLease implements NearbyTcpFdTransfer.Lease, AutoCloseable {
			@Override
			public int detach() {
				// After detachFd the caller owns the raw descriptor, and closing dup no longer
				// affects it.
				return dup.detachFd();
			}

			@Override
			public void closeDetached( int fd ) throws IOException {
				// Adopting the detached descriptor into a new wrapper lets close release it.
				ParcelFileDescriptor.adoptFd( fd ).close();
			}

			@Override
			public void close() throws IOException {
				try {
					dup.close();
				} finally {
					// finally closes the handle even when closing the copy throws.
					handle.close();
				}
			}
		}
		return NearbyTcpFdTransfer.transfer( socket, new DescriptorLease(), attach );
	}
}
