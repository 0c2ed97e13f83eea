/*
 * Adapts a reader opened through the session mesh to `StreamingMedia.Reader` for one message.
 * `open` requests the reader, waits up to 30 seconds, and then forwards `open` and `read` to it.
 * `close` may run on another thread while `open` waits. So both sides recheck `closed` and close
 * any reader that shows up late.
 */
package org.telegram.messenger.nearby;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.StreamingMedia;

public final class NearbyVideoStream implements StreamingMedia.Reader, AutoCloseable {

    private final MessageObject message;
    /**
     * Volatile because `close` reads these from a thread other than the one running `open`.
     */
    private volatile StreamingMedia.Reader input;
    private volatile CompletableFuture<StreamingMedia.Reader> pending;
    private volatile boolean closed;

    public NearbyVideoStream(MessageObject message) {
        this.message = message;
    }

    @Override
    public long open(long offset, long size) throws IOException {
        try {
            if (closed) throw new IOException("video stream closed");
            CompletableFuture<StreamingMedia.Reader> source = NearbySession.get()
                    .mesh.openVideoStream(message.messageOwner.params);
            // The wait uses a dependent future, so failing it leaves the mesh future free to deliver its reader.
            CompletableFuture<StreamingMedia.Reader> opening = source.thenApply(r -> r);
            pending = opening;
            // Catches a `close` that ran before `pending` was published and so could not fail the
            // wait.
            if (closed) opening.completeExceptionally(new IOException("video stream closed"));
            // A reader that arrives after closing, including after a timeout, is closed here.
            source.whenComplete((reader, ignored) -> {
                if (closed && reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignore) {}
                }
            });
            StreamingMedia.Reader reader = opening.get(30, TimeUnit.SECONDS);
            input = reader;
            // Handles a `close` that raced in after the wait returned.
            if (closed) {
                reader.close();
                throw new IOException("video stream closed");
            }
            return reader.open(offset, size);
        } catch (Exception e) {
            close();
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("Nearby video stream", e);
        } finally {
            pending = null;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        StreamingMedia.Reader reader = input;
        if (closed || reader == null) throw new IOException("video stream closed");
        return reader.read(buffer, offset, length);
    }

    @Override
    public void close() {
        closed = true;
        CompletableFuture<StreamingMedia.Reader> opening = pending;
        // Fails the wait so a blocked `open` returns at once.
        if (opening != null) opening.completeExceptionally(new IOException("video stream closed"));
        StreamingMedia.Reader reader = input;
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignore) {}
        }
    }
}
