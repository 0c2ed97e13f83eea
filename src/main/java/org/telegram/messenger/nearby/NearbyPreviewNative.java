/*
 * Declares native calls that create, render with, cancel and destroy a preview renderer addressed
 * by a long handle.
 */
package org.telegram.messenger.nearby;

abstract class NearbyPreviewNative {
	interface OutputSink {}

	static native long create(long capacityBytes);
	static native boolean destroy(long handle);
	static native int metadataBytes();
	static native int render(long handle, int fd, long sizeBytes, OutputSink sink, long[] metrics);
	static native void cancel(long handle);
}
