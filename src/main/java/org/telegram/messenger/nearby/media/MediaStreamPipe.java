/*
 * Buffers media frames handed in by producers and serves them to one reader as a single framed
 * byte stream. Audio and video frames wait in two linked queues guarded by the object's monitor,
 * and reads drain audio before video, blocking while both are empty. Frames older than the age
 * limit are dropped on each offer and each read. Every frame that leaves the pipe, whether read,
 * expired, refused or drained on close, has its retained buffer closed outside the monitor. The
 * pipe holds its own resource lease from construction until close, and close releases all queued
 * frames and wakes blocked readers.
 */
package org.telegram.messenger.nearby.media;

import java.util.Objects;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.function.LongSupplier;

public final class MediaStreamPipe extends InputStream implements AutoCloseable {
    /**
     * Written most significant byte first as the opening four bytes of the stream, before any
     * frame.
     */
    private static final int MAGIC = 1413958961;
    private static final int MAGIC_BYTES = 4;
    /**
     * Frames whose age on the supplied clock exceeds this are dropped unread, so an age of exactly
     * 120 is still kept.
     */
    private static final long MAX_AGE_MILLIS = 120L;
    private static final int MAX_BUFFERED_BYTES = 128 * 1024;
    private static final int MAX_BUFFERED_AUDIO_FRAMES = 12;
    private static final int MAX_BUFFERED_VIDEO_FRAMES = 48;
    /**
     * offerOwned refuses payloads shorter than MIN_FRAME_BYTES or longer than this, so accepted
     * frames are 7 to 24 KiB inclusive.
     */
    private static final int MAX_FRAME_BYTES = 24 * 1024;
    private static final int MIN_FRAME_BYTES = 7;
    /**
     * Size of the lease the pipe requests for itself at construction and holds until close.
     */
    private static final long RETAINED_BYTES = 256;
    /**
     * Size requested each time an offered payload buffer is retained for a frame.
     */
    private static final long RETAINED_FRAME_BYTES = 96L;
    /** Internal read result: nothing was produced, try again. */
    private static final int RETRY = -2;

    private final LongSupplier clock;
    private final Fifo audio = new Fifo();
    private final Fifo video = new Fifo();
    private final MediaResources resources;
    /**
     * The pipe's own lease; null after close or when it could not be acquired.
     */
    private MediaResources.Credit owner;
    /**
     * Frame now being emitted; it has left its queue and is no longer counted in bytes.
     */
    private Frame current;
    /**
     * Payload bytes of queued frames only, kept in step with every add, expiry, poll and close.
     */
    private long bytes;
    private int offset;
    /**
     * Counts how many of the current frame's four length-header bytes have been emitted; offset
     * counts its payload bytes.
     */
    private int headerOffset;
    private int magicOffset;
    private boolean closed;

    public MediaStreamPipe(LongSupplier clock, MediaResources resources) {
        // A missing lease yields a closed, silent stream.
        this.clock = clock;
        this.resources = Objects.requireNonNull(resources);
        owner = resources.tryAcquire(RETAINED_BYTES);
        closed = owner == null;
    }

    /**
     * Accepts a complete payload, retaining its buffer until the frame is read,
     * expired or discarded.
     */
    public boolean offerOwned(MediaResources.Buffer owned, boolean audioFrame) {
        // Length is checked before retaining, so a refused payload never takes credit.
        byte[] payload = owned.bytes();
        if (payload == null || payload.length < MIN_FRAME_BYTES
                || payload.length > MAX_FRAME_BYTES) return false;

        MediaResources.Buffer retained = owned.retain(RETAINED_FRAME_BYTES);
        // A null retained buffer makes the offer fail without queueing anything.
        if (retained == null) return false;
        Frame frame;
        try {
            frame = new Frame(retained, retained.bytes(), clock.getAsLong());
        } catch (RuntimeException | Error failure) {
            // Reading the clock or building the frame failed, so no frame owns the retained buffer
            // yet; it is closed here and the original failure rethrown with any close failure
            // suppressed.
            try {
                retained.close();
            } catch (RuntimeException | Error cleanup) {
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        // From here the frame owns the retained buffer, and append either queues it or closes it.
        return append(frame, audioFrame);
    }

    private boolean append(Frame candidate, boolean audioFrame) {
        Frame discarded;
        boolean accepted;
        synchronized (this) {
            // Expiry runs on every offer, so stale frames are released even while no reader is
            // draining the pipe.
            discarded = append(expire(audio, clock.getAsLong()),
                    expire(video, clock.getAsLong()));
            // A closed pipe refuses the candidate, which is then closed below instead of queued.
            accepted = !closed;
            if (!closed && resources == null) {
                Fifo destination = audioFrame ? audio : video;
                int limit = audioFrame ? MAX_BUFFERED_AUDIO_FRAMES : MAX_BUFFERED_VIDEO_FRAMES;
                while (destination.size() >= limit) {
                    Frame old = destination.removeFirst();
                    bytes -= old.data.length;
                    discarded = append(discarded, old);
                }
                // Over the byte budget, drop the oldest video frames first.
                while (bytes + candidate.data.length > MAX_BUFFERED_BYTES
                        && !video.isEmpty()) {
                    Frame old = video.removeFirst();
                    bytes -= old.data.length;
                    discarded = append(discarded, old);
                }
                accepted = bytes + candidate.data.length <= MAX_BUFFERED_BYTES;
            }
            if (accepted) {
                (audioFrame ? audio : video).add(candidate);
                bytes += candidate.data.length;
                // Wakes readers blocked in read waiting for a frame.
                notifyAll();
            }
        }
        // Expired and evicted frames are released after leaving the monitor; a refused candidate
        // is still closed if releasing them throws.
        try {
            retire(discarded);
        } finally {
            if (!accepted) candidate.close();
        }
        return accepted;
    }

    /**
     * Unlinks frames from the queue head while their age exceeds MAX_AGE_MILLIS, subtracts them
     * from bytes and returns them chained through next, or null. Example: at now 1000 a frame
     * stamped 870 (age 130) goes, one stamped 880 (age 120) stays, and the scan stops at that
     * first frame still young enough.
     */
    private Frame expire(Fifo fifo, long now) {
        Frame expired = null;
        Frame last = null;
        while (!fifo.isEmpty() && now - fifo.peekFirst().at > MAX_AGE_MILLIS) {
            Frame frame = fifo.poll();
            bytes -= frame.data.length;
            if (last == null) expired = frame;
            else last.next = frame;
            last = frame;
        }
        return expired;
    }

    /**
     * Joins two chains by walking to the end of the first; either may be null.
     */
    private static Frame append(Frame head, Frame tail) {
        if (head == null) return tail;
        Frame last = head;
        while (last.next != null) last = last.next;
        last.next = tail;
        return head;
    }

    /**
     * Closes every frame in the chain even when some closes throw; the first failure is rethrown
     * after the loop with later distinct ones suppressed.
     */
    private static void retire(Frame head) {
        Throwable deferred = null;
        while (head != null) {
            Frame next = head.next;
            // Unlinks before closing so a released frame no longer references the rest of the
            // chain.
            head.next = null;
            try {
                head.close();
            } catch (RuntimeException | Error failure) {
                if (deferred == null) {
                    deferred = failure;
                } else if (deferred != failure) {
                    deferred.addSuppressed(failure);
                }
            }
            head = next;
        }
        if (deferred instanceof RuntimeException) throw (RuntimeException) deferred;
        if (deferred instanceof Error) throw (Error) deferred;
    }

    @Override
    public int read(byte[] target, int start, int length) throws InterruptedIOException {
        Objects.requireNonNull(target);
        // Written as start > target.length - length so the check cannot overflow the way start +
        // length could.
        if (start < 0 || length < 0 || start > target.length - length)
                throw new IndexOutOfBoundsException();
        if (length == 0) return 0;

        int count;
        // Each pass holds the monitor only to choose bytes, then releases dropped frames outside
        // it; RETRY makes the loop run another pass.
        do {
            Frame discarded = null;
            synchronized (this) {
                if (closed) {
                    count = -1;
                } else if (magicOffset < MAGIC_BYTES) {
                    // The stream starts with a four-byte magic; each frame follows as a
                    // four-byte big-endian length and its payload.
                    count = Math.min(length, MAGIC_BYTES - magicOffset);
                    for (int i = 0; i < count; i++) {
                        // Bytes come from the most significant end: with magicOffset 1 and length
                        // 2, count is 2 and the shifts are 16 and 8 bits, so a short read resumes
                        // where the previous one stopped.
                        target[start + i] = (byte) (MAGIC >>>
                                ((MAGIC_BYTES - 1 - (magicOffset + i)) * Byte.SIZE));
                    }
                    magicOffset += count;
                } else {
                    long now = clock.getAsLong();
                    discarded = append(expire(audio, now), expire(video, now));
                    if (current == null) {
                        // Audio is taken whenever any is queued, so video only flows while the
                        // audio queue is empty.
                        Fifo source = audio.isEmpty() ? video : audio;
                        current = source.poll();
                        if (current != null) {
                            // The frame stops counting in bytes here; available adds its unsent
                            // remainder separately.
                            bytes -= current.data.length;
                            offset = 0;
                            headerOffset = 0;
                        }
                    }
                    if (current != null) {
                        if (headerOffset < Integer.BYTES) {
                            count = Math.min(length, Integer.BYTES - headerOffset);
                            for (int i = 0; i < count; i++) {
                                // Example: a 1000-byte payload yields header bytes 0, 0, 3 and
                                // 232.
                                target[start + i] = (byte) (current.data.length >>>
                                        ((Integer.BYTES - 1 - (headerOffset + i)) * Byte.SIZE));
                            }
                            headerOffset += count;
                        } else {
                            count = Math.min(length, current.data.length - offset);
                            System.arraycopy(current.data, offset, target, start, count);
                            offset += count;
                            // A fully sent frame is released with any expired ones after the
                            // monitor is left, and the next pass selects a new frame.
                            if (offset == current.data.length) {
                                discarded = append(discarded, current);
                                current = null;
                            }
                        }
                    } else {
                        // Nothing queued: wait for a writer unless expired frames
                        // still need releasing first.
                        if (discarded == null) {
                            try {
                                wait();
                            } catch (InterruptedException cause) {
                                // Restores the interrupt flag before reporting the interruption as
                                // InterruptedIOException.
                                Thread.currentThread().interrupt();
                                throw new InterruptedIOException();
                            }
                        }
                        // After a wakeup, spurious or not, or after releasing expired frames, the
                        // loop retries; a close during the wait makes the next pass return -1.
                        count = RETRY;
                    }
                }
            }
            retire(discarded);
        } while (count == RETRY);
        return count;
    }

    @Override
    public int read() throws InterruptedIOException {
        byte[] value = new byte[1];
        // Masks the byte into 0 to 255 so that only end of stream yields -1.
        return read(value, 0, 1) < 0 ? -1 : value[0] & 0xff;
    }

    @Override
    public synchronized int available() {
        if (closed) return 0;
        // Counts queued payloads plus unsent magic bytes; the length headers of queued frames are
        // not included.
        long total = bytes + (magicOffset < MAGIC_BYTES
                ? MAGIC_BYTES - magicOffset : 0);
        if (current != null) {
            // Adds the current frame's unsent header and payload, e.g. header sent and 300 of 1000
            // payload bytes read adds 700.
            total += Integer.BYTES - headerOffset + current.data.length - offset;
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    @Override
    public void close() {
        Frame head;
        MediaResources.Credit lease;
        synchronized (this) {
            // Returns at once on a repeated close, and also for a pipe that never acquired its
            // lease.
            if (closed && owner == null) return;
            closed = true;
            // Chain the current frame and both queues into one list for release.
            head = audio.head;
            if (audio.tail != null) audio.tail.next = video.head;
            else head = video.head;
            if (current != null) {
                current.next = head;
                head = current;
            }
            video.head = video.tail = null;
            audio.head = audio.tail = null;
            video.size = audio.size = 0;
            current = null;
            bytes = 0;
            lease = owner;
            owner = null;
            // Wakes blocked readers so they observe closed and return -1.
            notifyAll();
        }
        try {
            // Frames are released and the lease closed outside the monitor; the lease is closed
            // even if a frame close throws.
            retire(head);
        } finally {
            if (lease != null) lease.close();
        }
    }

    /**
     * Queue node tying a payload to the buffer that owns it and its arrival time; next links it
     * into a Fifo or a release chain.
     */
    private static final class Frame {
        final MediaResources.Buffer owned;
        final byte[] data;
        final long at;
        Frame next;

        Frame(MediaResources.Buffer owned, byte[] data, long at) {
            this.owned = owned;
            this.data = data;
            this.at = at;
        }

        void close() {
            // Releases the owning buffer, if any.
            if (owned != null) owned.close();
        }
    }

    /**
     * Singly linked frame queue with a size counter; it is only touched while the pipe's monitor
     * is held.
     */
    private static final class Fifo {
        Frame head;
        Frame tail;
        int size;

        void add(Frame frame) {
            if (tail == null) head = frame;
            else tail.next = frame;
            tail = frame;
            ++size;
        }

        boolean isEmpty() {
            return head == null;
        }

        Frame peekFirst() {
            return head;
        }

        Frame poll() {
            Frame frame = head;
            if (frame != null) {
                head = frame.next;
                // Clears the link so a polled frame can start or join a new chain.
                frame.next = null;
                if (head == null) tail = null;
                --size;
            }
            return frame;
        }

        Frame removeFirst() {
            return poll();
        }

        int size() {
            return size;
        }
    }
}
