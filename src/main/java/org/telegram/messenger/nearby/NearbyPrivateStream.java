/*
 * Runs a private file transfer in both directions between this device and peers, using NPF2
 * frames. On the receiving side, want() or playback() starts a Download with a random 16-byte
 * token. pump() then splits the file's window into range requests over the paths NearbyBulkRoutes
 * picks. receive() routes each data frame to data(), which writes it on the file executor;
 * written() advances the contiguous frontier and finally commits the file. On the sending side,
 * request() queues a Serve and drainServes() streams its blocks until the transport refuses one.
 * State is guarded by this object's monitor and a once-a-second tick restarts stalled downloads.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.StreamingMedia;
import org.telegram.messenger.nearby.nativecore.transfer.PortableFileFrame;
import org.telegram.messenger.nearby.nativecore.transfer.PortableFileWindow;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Private point-to-point file stream: NPF2 requests and 16 KiB data frames over the peer's binary
 * paths. The receiving side keeps a {@link PortableFileWindow} per file, picks a path per request
 * through {@link NearbyBulkRoutes} and commits the staged file into {@link MeshMedia}; the sending
 * side serves only files the peer holds a live grant for.
 */
final class NearbyPrivateStream implements AutoCloseable {
    /** One routing decision: the endpoint to request over and how many bytes it may carry. */
    static final class Choice {
        /**
         * Transport endpoint that the request frame is sent over; tick() also sends the cancel
         * frame over the first outstanding request's endpoint.
         */
        final String endpoint;
        final Object owner;
        final long rangeBytes;
        /**
         * Left at 0 by the three-argument constructor.
         */
        final long epoch;

        Choice(String endpoint, Object owner, long rangeBytes) {
            this(endpoint, owner, rangeBytes, 0);
        }

        Choice(String endpoint, Object owner, long rangeBytes, long epoch) {
            this.endpoint = endpoint;
            this.owner = owner;
            this.rangeBytes = rangeBytes;
            this.epoch = epoch;
        }
    }

    /** The binary link to other devices. */
    interface Transport {
        /** The live binary paths to the peer; empty when it cannot be reached. */
        List<BulkPathPolicy.Path> paths(String peer);

        /** Sends one NPF2 frame to the peer over the endpoint; false when refused for now. */
        boolean send(String peer, String endpoint, byte[] frame);
    }

    /** Expiry of the peer's grant for the file in the scope, 0 when there is none. */
    interface Grants {
        long expires(String peer, String hash, String scope);
    }

    /**
     * A download with outstanding requests whose frontier has not moved for this long is restarted
     * by tick().
     */
    private static final long TIMEOUT_MS = 15_000;
    /**
     * restarts resets to 0 whenever the frontier advances, so only consecutive stalls count:
     * stalls one to four renew the token, and the fifth makes 5 > 4 and fails the download.
     */
    private static final int MAX_RESTARTS = 4;

    private final MeshMedia media;
    private final Handler worker;
    private final Executor files;
    private final Transport transport;
    private final Grants grants;
    private final BiPredicate allowed;
    private final Predicate online;
    private final Runnable changed;
    private final File stage;
    private final NearbyBulkRoutes routes = new NearbyBulkRoutes(NearbyMemoryBudget.process());
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by peer, scope and hash joined with newlines, so the same file from two peers or
     * scopes is two downloads.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * Concurrent because expectedBulk() reads it without holding the lock; holds only the current
     * token of each live download.
     */
    private final Map<String, Download> byToken = new ConcurrentHashMap<>();
    /**
     * Descriptors of failed downloads; start() refuses these keys until retryFailed() or
     * playback() removes them.
     */
    private final Map<String, JSONObject> failed = new HashMap<>();
    private final ArrayDeque<Serve> serves = new ArrayDeque<>();
    private final Runnable tick = this::tick;
    /**
     * serving allows only one drain task at a time; blocked stays set from a refused send until
     * writable(); ticking allows only one pending tick.
     */
    private boolean paused, closed, serving, blocked, ticking;
    private long receivedBytes, servedBytes, completed, failures, lastWindow, lastProfile;
    /**
     * Starts at 1 so calibrationProfile() never divides by a zero RTT before any measurement.
     */
    private double lastRtt = 1;

    NearbyPrivateStream(Context context, MeshMedia media, Handler worker, Executor files, Transport transport,
                        Grants grants, BiPredicate allowed, Predicate online, Runnable changed) {
        this.media = media;
        this.worker = worker;
        this.files = files;
        this.transport = transport;
        this.grants = grants;
        this.allowed = allowed;
        this.online = online;
        this.changed = changed;
        stage = new File(context.getNoBackupFilesDir(), "nearby-private-stage");
        stage.mkdirs();
    }

    private final class Download {
        final String key, peer, scope, hash;
        final byte[] hashBytes;
        final long size;
        final File staging;
        /**
         * Block start to block end: a positive end means the payload is accepted but its write is
         * pending, and a negated end means it is on disk. data() uses this map to reject duplicate
         * offsets.
         */
        final TreeMap<Long, Long> ahead = new TreeMap<>();
        final List<Request> requests = new ArrayList<>();
        final JSONObject content;
        MeshMedia.Reservation disk;
        PortableFileWindow window;
        byte[] token;
        String tokenHex;
        long progressAt = SystemClock.elapsedRealtime();
        int restarts;
        boolean committing;
        NearbyPlaybackFile playback;

        Download(String key, String peer, String scope, JSONObject content) {
            this.key = key;
            this.peer = peer;
            this.scope = scope;
            this.content = content;
            hash = content.optString("hash");
            // start() has already checked that hash is 64 lowercase hex characters, so this yields
            // 32 bytes.
            hashBytes = unhex(hash);
            size = content.optLong("size");
            // The key's hash code in the name keeps staging files of the same hash from different
            // peers or scopes apart.
            staging = new File(stage, hash + "-" + Integer.toHexString(key.hashCode()) + ".part");
        }
    }

    private static final class Request {
        final Choice choice;
        final long start, end, sentAt;

        Request(Choice choice, long start, long end, long sentAt) {
            this.choice = choice;
            this.start = start;
            this.end = end;
            this.sentAt = sentAt;
        }
    }

    private static final class Serve {
        final String peer, endpoint, tokenHex;
        final byte[] token, hash, scope;
        final long size;
        final File file;
        long next;
        final long end;

        Serve(String peer, String endpoint, PortableFileFrame.View view, File file) {
            this.peer = peer;
            this.endpoint = endpoint;
            // The token, hash and scope are copied out because the view only points into the
            // received frame buffer.
            token = Arrays.copyOfRange(view.bytes, view.tokenOffset, view.tokenOffset + 16);
            tokenHex = MeshMessage.hex(token);
            hash = Arrays.copyOfRange(view.bytes, view.hashOffset, view.hashOffset + 32);
            scope = Arrays.copyOfRange(view.bytes, view.scopeOffset, view.scopeOffset + view.scopeLength);
            size = view.size;
            // next is the offset of the next block to read; the serve is dropped once next reaches
            // end.
            next = view.offset;
            end = view.rangeEnd;
            this.file = file;
        }
    }

    /** Queues the download of a media descriptor from its sender, unless it is here already. */
    synchronized void want(String peer, String scope, JSONObject content) {
        start(peer, scope, content);
    }

    private Download start(String peer, String scope, JSONObject content) {
        String hash = content.optString("hash");
        long size = content.optLong("size");
        // Returns null when closed, when the peer is null, or when the hash is not 64 hex
        // characters or the size is invalid. An existing download for the key is returned as is.
        if (closed || peer == null || !hash.matches("[a-f0-9]{64}") || !MeshMedia.validSize(size)) return null;
        String key = peer + "\n" + scope + "\n" + hash;
        Download download = downloads.get(key);
        if (download != null) return download;
        // A finished file with this hash, whatever the scope or peer, also means there is nothing
        // to fetch.
        if (failed.containsKey(key) || media.file(hash).isFile()) return null;
        download = new Download(key, peer, scope, content);
        try {
            try (RandomAccessFile file = new RandomAccessFile(download.staging, "rw")) {
                // Truncates any leftover staging file from an earlier attempt before disk space is
                // reserved against it.
                file.setLength(0);
            }
            download.disk = media.reserve(size, download.staging);
        } catch (IOException | RuntimeException failure) {
            // Removes the staging file if truncation or reservation failed, so no partial file is
            // left behind.
            download.staging.delete();
            return null;
        }
        renew(download, 0);
        downloads.put(key, download);
        schedule();
        return download;
    }

    /** A fresh token and window from the written frontier; frames of the old token are dropped. */
    private void renew(Download download, long from) {
        // Dropping the old token from byToken makes data() ignore late frames of the old token.
        // Clearing ahead and requests forgets blocks and requests above the frontier, which the
        // new window asks for again.
        if (download.tokenHex != null) byToken.remove(download.tokenHex);
        download.token = new byte[16];
        random.nextBytes(download.token);
        download.tokenHex = MeshMessage.hex(download.token);
        download.window = new PortableFileWindow(download.size, from);
        download.ahead.clear();
        download.requests.clear();
        byToken.put(download.tokenHex, download);
    }

    /** Handles an NPF2 frame from the peer that arrived over endpoint; false when it is not one. */
    boolean receive(String peer, String endpoint, byte[] body) {
        // Returns true for every frame with the magic, even ones that do not decode. Opcode 1 is a
        // request, 3 a cancel, and anything else is treated as data.
        if (!PortableFileFrame.hasMagic(body, 0, body == null ? 0 : body.length)) return false;
        PortableFileFrame.View view;
        try {
            // Decoding happens outside the lock; only dispatch on shared state is synchronized.
            view = PortableFileFrame.decode(body);
        } catch (PortableFileFrame.InvalidFrame invalid) {
            return true;
        }
        synchronized (this) {
            if (closed) return true;
            if (view.opcode == 1) request(peer, endpoint, view);
            else if (view.opcode == 3) cancelServes(peer, MeshMessage.hex(Arrays.copyOfRange(view.bytes, view.tokenOffset, view.tokenOffset + 16)));
            else data(peer, view);
        }
        return true;
    }

    /** Whether the frame is data this device asked the peer for. */
    boolean expectedBulk(String peer, byte[] body) {
        if (!PortableFileFrame.hasMagic(body, 0, body == null ? 0 : body.length)) return false;
        try {
            PortableFileFrame.View view = PortableFileFrame.decode(body);
            Download download = byToken.get(MeshMessage.hex(Arrays.copyOfRange(view.bytes, view.tokenOffset, view.tokenOffset + 16)));
            // Opcode 2 is a data frame. The frame must carry a live token that belongs to this
            // peer.
            return view.opcode == 2 && download != null && download.peer.equals(peer);
        } catch (PortableFileFrame.InvalidFrame invalid) {
            return false;
        }
    }

    private void request(String peer, String endpoint, PortableFileFrame.View view) {
        String hash = MeshMessage.hex(Arrays.copyOfRange(view.bytes, view.hashOffset, view.hashOffset + 32));
        String scope = view.scope();
        // Requests are dropped silently while paused, without a live grant for hash and scope, or
        // when allowed rejects the peer and scope. The peer gets no reply and has to rely on its
        // own timeout.
        if (paused || grants.expires(peer, hash, scope) <= 0 || !allowed.test(peer, scope)) return;
        File file = media.file(hash);
        // The requested size must match the stored file exactly, so a request for a different
        // version of the hash is ignored.
        if (!file.isFile() || file.length() != view.size) return;
        serves.add(new Serve(peer, endpoint, view, file));
        drainServes();
    }

    private void cancelServes(String peer, String tokenHex) {
        // Cancels only serves whose peer and token both match, so one peer cannot cancel another's
        // serve.
        serves.removeIf(serve -> serve.peer.equals(peer) && serve.tokenHex.equals(tokenHex));
    }

    /** Reads and sends queued blocks on the file executor until the transport refuses one. */
    private void drainServes() {
        // Returns at once if a drain task is already running or the transport has refused a send.
        if (serving || blocked || paused || closed || serves.isEmpty()) return;
        serving = true;
        files.execute(() -> {
            for (;;) {
                Serve serve;
                synchronized (this) {
                    serve = serves.peek();
                    if (serve == null || paused || closed) {
                        serving = false;
                        return;
                    }
                }
                // Each frame carries at most MAX_BLOCK_SIZE bytes, fewer for the tail of the file.
                int length = (int) Math.min(PortableFileFrame.MAX_BLOCK_SIZE, serve.size - serve.next);
                byte[] frame = null;
                // The file is read and the frame built outside the lock, so slow disk reads do not
                // block frame dispatch.
                try (RandomAccessFile input = new RandomAccessFile(serve.file, "r")) {
                    byte[] block = new byte[length];
                    input.seek(serve.next);
                    input.readFully(block);
                    frame = new byte[PortableFileFrame.HEADER_SIZE + serve.scope.length + length];
                    PortableFileFrame.encodeInto(frame, 0, 2, serve.token, serve.hash, serve.scope,
                            serve.size, serve.next, serve.end, block, 0, length);
                } catch (IOException | RuntimeException failure) {
                    frame = null;
                }
                boolean sent = frame != null && transport.send(serve.peer, serve.endpoint, frame);
                synchronized (this) {
                    if (frame == null) {
                        // A read or encode failure drops only this serve; the loop moves on to the
                        // next one.
                        serves.remove(serve);
                    } else if (!sent) {
                        // The refused serve stays at the head of the queue with next unchanged, so
                        // writable() resends the same block.
                        blocked = true;
                        serving = false;
                        return;
                    } else {
                        servedBytes += length;
                        serve.next += length;
                        if (serve.next >= serve.end) serves.remove(serve);
                    }
                }
            }
        });
    }

    private void data(String peer, PortableFileFrame.View view) {
        Download download = byToken.get(MeshMessage.hex(Arrays.copyOfRange(view.bytes, view.tokenOffset, view.tokenOffset + 16)));
        // A frame is accepted only when token, peer, hash, size and scope all match the download.
        if (download == null || !download.peer.equals(peer) || !view.hashEquals(download.hashBytes)
                || view.size != download.size || !download.scope.equals(view.scope())) return;
        long offset = view.offset;
        long end = offset + view.payloadLength;
        PortableFileWindow window = download.window;
        // Rejects blocks below the written frontier, beyond what was requested, or already seen at
        // that offset, pending or written.
        if (offset < window.writtenEnd() || end > window.requestedEnd() || download.ahead.containsKey(offset)) return;
        download.ahead.put(offset, end);
        // The payload is copied because the write runs later on the executor, after the frame
        // buffer has been handed back.
        byte[] payload = Arrays.copyOfRange(view.bytes, view.payloadOffset, view.payloadOffset + view.payloadLength);
        String token = download.tokenHex;
        receivedBytes += payload.length;
        files.execute(() -> {
            boolean ok;
            try {
                download.disk.write(offset, payload);
                ok = true;
            } catch (IOException | RuntimeException failure) {
                ok = false;
            }
            synchronized (this) {
                // After the write, the result is ignored if the stream closed, the download was
                // replaced, or renew() changed the token meanwhile.
                if (closed || downloads.get(download.key) != download || !token.equals(download.tokenHex)) return;
                if (!ok) {
                    fail(download);
                    return;
                }
                written(download, offset, end);
            }
        });
    }

    /** Advances the written frontier over contiguous blocks and settles finished requests. */
    private void written(Download download, long offset, long end) {
        long now = SystemClock.elapsedRealtime();
        // Negating the end marks the block as written. For example, with frontier 0 and blocks
        // [0,16384) and [16384,32768) both stored as negative, the loop walks 0 to 16384 to 32768.
        download.ahead.put(offset, -end);
        long frontier = download.window.writtenEnd();
        for (Long next; (next = download.ahead.get(frontier)) != null && next < 0; ) {
            download.ahead.remove(frontier);
            frontier = -next;
        }
        // Playback learns of every block as soon as it is written, even beyond the contiguous
        // frontier.
        if (download.playback != null) download.playback.received(offset, end);
        if (frontier > download.window.writtenEnd()) {
            download.window.markWritten(frontier, now);
            download.progressAt = now;
            download.restarts = 0;
            lastRtt = Math.max(1, download.window.observedRttMs());
            lastWindow = download.window.targetWindowBytes();
            for (Iterator<Request> iterator = download.requests.iterator(); iterator.hasNext(); ) {
                Request request = iterator.next();
                // A request settles only when its whole range lies below the frontier. The sample
                // reports its full length as delivered.
                if (request.end > frontier) continue;
                iterator.remove();
                sample(request, request.end - request.start, true, now);
            }
        }
        // If the file is not complete, pump() refills the window freed by the new frontier.
        if (download.window.isComplete()) commit(download);
        else pump();
    }

    /** BulkPathPolicy reads NearbyBulkRoutes.sample's (generation, bytes, local) as (bytes, duration, success). */
    private void sample(Request request, long bytes, boolean successful, long now) {
        try {
            routes.sample(request.choice, bytes, Math.max(1, now - request.sentAt), successful, now);
        } catch (IllegalArgumentException ignored) {
            // A sample the routes reject releases the choice instead.
            routes.abandon(request.choice);
        }
    }

    private void commit(Download download) {
        // commit() can be reached from several write completions, but it runs once.
        if (download.committing) return;
        download.committing = true;
        // Removing the token makes frames still in flight get ignored while the file is being
        // committed.
        byToken.remove(download.tokenHex);
        files.execute(() -> {
            boolean ok;
            try {
                // The predicate lets commitPrivate stop once close() has been called.
                media.commitPrivate(download.staging, download.hash, download.size, () -> !closed);
                ok = true;
            } catch (IOException | NoSuchAlgorithmException | RuntimeException failure) {
                ok = false;
            } finally {
                // The reservation is closed whether the commit succeeded or failed.
                download.disk.close();
            }
            synchronized (this) {
                if (!ok) {
                    fail(download);
                    return;
                }
                downloads.remove(download.key);
                completed++;
                if (download.playback != null) {
                    download.playback.complete(media.file(download.hash));
                    download.playback.closeProducer();
                }
            }
            // Runs outside the lock. pump() is then called so other downloads can use the capacity
            // this one freed.
            changed.run();
            pump();
        });
    }

    private void fail(Download download) {
        downloads.remove(download.key);
        byToken.remove(download.tokenHex);
        // Outstanding route choices are abandoned so the routes stop counting them as in flight.
        for (Request request : download.requests) routes.abandon(request.choice);
        download.disk.close();
        download.staging.delete();
        if (download.playback != null) download.playback.closeProducer();
        // The descriptor is kept so retryFailed() or playback() can start the download again
        // later.
        failed.put(download.key, download.content);
        failures++;
        worker.post(changed);
    }

    /** Issues requests for every download whose peer is reachable, as far as its window allows. */
    synchronized void pump() {
        if (paused || closed) return;
        long now = SystemClock.elapsedRealtime();
        for (Download download : new ArrayList<>(downloads.values())) {
            // Downloads being committed, downloads from offline peers, and downloads allowed
            // rejects are skipped; their windows stay as they are.
            if (download.committing || !online.test(download.peer) || !allowed.test(download.peer, download.scope)) continue;
            List<BulkPathPolicy.Path> paths = transport.paths(download.peer);
            if (paths == null || paths.isEmpty()) continue;
            PortableFileWindow window = download.window;
            for (;;) {
                long start = window.requestedEnd();
                // room is the most the window allows past what is already requested; 0 means the
                // window is full.
                long room = window.nextEnd(Long.MAX_VALUE) - start;
                if (room <= 0) break;
                Choice choice = routes.choose(download.peer, paths, room, room, now);
                if (choice == null) break;
                // The router's byte budget caps this request. A non-positive budget that leaves no
                // room releases the choice.
                long end = window.nextEnd(Math.max(0, choice.rangeBytes));
                if (end <= start) {
                    routes.abandon(choice);
                    break;
                }
                byte[] frame = PortableFileFrame.request(download.token, download.hashBytes, download.scope, download.size, start, end);
                // A refused send stops requests for this download until a later pump.
                if (!transport.send(download.peer, choice.endpoint, frame)) {
                    routes.abandon(choice);
                    break;
                }
                // The stall clock starts when the first request goes out, so idle time before
                // requesting does not count toward the timeout.
                if (download.requests.isEmpty()) download.progressAt = now;
                window.recordRequested(start, end, now);
                download.requests.add(new Request(choice, start, end, now));
            }
        }
        schedule();
    }

    /** Restarts downloads that made no progress within the timeout; gives up after a few. */
    private synchronized void tick() {
        // Cleared first so that schedule(), called from pump(), can arm the next tick.
        ticking = false;
        if (closed) return;
        long now = SystemClock.elapsedRealtime();
        for (Download download : new ArrayList<>(downloads.values())) {
            // Only downloads with outstanding requests and no progress for TIMEOUT_MS are
            // restarted.
            if (download.committing || download.requests.isEmpty() || now - download.progressAt < TIMEOUT_MS) continue;
            // Every outstanding request is reported to the routes as failed with zero bytes.
            for (Request request : download.requests) sample(request, 0, false, now);
            // The cancel lets the peer drop its queued serve for the old token; whether the send
            // succeeds does not matter.
            transport.send(download.peer, download.requests.get(0).choice.endpoint,
                    PortableFileFrame.cancel(download.token, download.hashBytes, download.scope, download.size));
            if (++download.restarts > MAX_RESTARTS) {
                fail(download);
                continue;
            }
            // Restarts from the written frontier, so bytes already on disk are kept and only the
            // rest is requested again.
            renew(download, download.window.writtenEnd());
            download.progressAt = now;
        }
        pump();
    }

    private void schedule() {
        // The tick keeps rearming itself every second while any download exists.
        if (ticking || closed || downloads.isEmpty()) return;
        ticking = true;
        worker.postDelayed(tick, 1000);
    }

    /** A reader of the file that streams while the download is still running. */
    StreamingMedia.Reader playback(String peer, String scope, JSONObject content) throws IOException, NoSuchAlgorithmException {
        String hash = content.optString("hash");
        long size = content.optLong("size");
        if (!hash.matches("[a-f0-9]{64}") || !MeshMedia.validSize(size)) throw new IOException("media descriptor");
        File done = media.file(hash);
        // A file already stored at the right size gets a reader at once, with the producer side
        // already completed and closed.
        if (done.isFile() && done.length() == size) {
            NearbyPlaybackFile file = new NearbyPlaybackFile(done, size, NearbyPrivateStream::credit, () -> {});
            file.complete(done);
            StreamingMedia.Reader reader = file.reader();
            file.closeProducer();
            return reader;
        }
        NearbyPlaybackFile file;
        synchronized (this) {
            // Clears an earlier failure so that asking to play can restart the download.
            failed.remove(peer + "\n" + scope + "\n" + hash);
            Download download = start(peer, scope, content);
            // start() returns null when closed, or when a stored file with this hash exists but
            // its length is not size.
            if (download == null) throw new IOException("video peer unavailable");
            if (download.playback == null) {
                // The playback file reads from the staging file. Its callback posts pump() to the
                // worker so reading can ask for more data.
                download.playback = new NearbyPlaybackFile(download.staging, size, NearbyPrivateStream::credit, () -> worker.post(this::pump));
                // Marks the prefix already written before playback attached as readable.
                download.playback.received(0, download.window.writtenEnd());
            }
            file = download.playback;
        }
        pump();
        return file.reader();
    }

    private static AutoCloseable credit(long bytes) {
        // Playback buffers take credit from the process memory budget in the GENERAL category.
        return NearbyMemoryBudget.process().tryAcquire(bytes, NearbyMemoryBudget.Category.GENERAL);
    }

    synchronized void retryFailed(String peer, String hash, String scope) {
        // The key is built in the same peer, scope, hash order as in start(), although the
        // parameters arrive as peer, hash, scope.
        JSONObject content = failed.remove(peer + "\n" + scope + "\n" + hash);
        if (content != null) start(peer, scope, content);
        pump();
    }

    synchronized void pause() {
        // Only sets the flag: pump() and new requests stop at once, and a running drain task stops
        // before its next block.
        paused = true;
    }

    synchronized void resume() {
        if (closed) return;
        paused = false;
        pump();
        drainServes();
    }

    /** Shrinks every receive window to two blocks and drops queued serves. */
    synchronized void memoryPressure() {
        // Two blocks per window keeps each download going with little buffered memory. Queued
        // serves are dropped without telling the peer.
        for (Download download : downloads.values()) download.window.setBackedCapacity(PortableFileFrame.MAX_BLOCK_SIZE * 2L);
        serves.clear();
    }

    synchronized void writable() {
        // Called when the transport can take frames again; the serve refused earlier is resent
        // first.
        blocked = false;
        drainServes();
        pump();
    }

    synchronized boolean canReceiveFrom(String peer) {
        // True while any download from the peer exists, including one being committed.
        for (Download download : downloads.values()) if (download.peer.equals(peer)) return true;
        return false;
    }

    synchronized boolean hasWork() {
        return !downloads.isEmpty() || !serves.isEmpty();
    }

    /** The last measured profile: throughput in bytes per second over the measured window and RTT. */
    synchronized long calibrationProfileCached() {
        // Returns the value computed by the last calibrationProfile() call, or 0 before any call.
        return lastProfile;
    }

    synchronized long calibrationProfile() {
        // Throughput is the window size over one RTT. For example, 262144 bytes over 50 ms gives
        // 262144 × 1000 / 50 = 5242880 bytes per second.
        lastProfile = lastWindow <= 0 ? 0 : (long) (lastWindow * 1000.0 / Math.max(1, lastRtt));
        return lastProfile;
    }

    synchronized long calibrationWindowBytes() {
        return lastWindow;
    }

    synchronized double calibrationRttMs() {
        return lastRtt;
    }

    /** This stream sends blocks uncompressed. */
    double compressionDecodeNsPerByte() {
        return 0;
    }

    /**
     * Always 0, matching the fixed compression cost above.
     */
    long compressionProfileEpoch() {
        return 0;
    }

    synchronized String metrics() {
        try {
            return new JSONObject().put("downloads", downloads.size()).put("serves", serves.size())
                    .put("received", receivedBytes).put("served", servedBytes).put("completed", completed)
                    .put("failed", failures).put("window", lastWindow).put("rtt", lastRtt).toString();
        } catch (JSONException e) {
            // Returned only if putting a value into the JSON object fails.
            return "{}";
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        worker.removeCallbacks(tick);
        for (Download download : downloads.values()) {
            // A download being committed keeps its staging file, because its commit task still
            // owns the reservation and closes it.
            if (!download.committing) {
                download.disk.close();
                download.staging.delete();
            }
            if (download.playback != null) download.playback.closeProducer();
        }
        downloads.clear();
        byToken.clear();
        serves.clear();
        // Clearing the queues and closing the routes means any executor task still running finds
        // nothing to act on after closed is set.
        routes.close();
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        // Each byte is parsed from two hex characters; an odd trailing character would be ignored.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
