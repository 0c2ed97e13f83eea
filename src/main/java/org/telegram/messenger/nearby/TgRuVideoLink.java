/*
 * Moves byte ranges of one video file of known size between two peers over a single ordered WebRTC
 * data channel, with the peer connection built on a process-wide factory that is reference counted
 * and charged to a shared memory budget. Signalling goes out through the listener and comes back
 * in through accept, with ICE candidates held until the remote description is set. Each side can
 * request a range with a 17-byte GET frame and answers a peer's GET with DATA frames of at most
 * 16384 bytes, or with a MISS frame when it cannot serve. A completed chunk is checked against the
 * caller's SHA-256 on a background executor before it is handed back. Native WebRTC callbacks only
 * post onto the worker handler, so state other than the two atomic flags is touched on the worker
 * thread, and every fault ends in close.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.telegram.messenger.NativeLoader;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/** One bounded WebRTC DataChannel that serves and fetches chunks of one video file. */
public final class TgRuVideoLink implements AutoCloseable {

    /**
     * Callbacks from the link to its owner; read and signal may be called on the worker, and
     * read's completion may be reported from any thread because it is reposted to the worker.
     */
    public interface Listener {
        /** Fills the target buffer from the given offset and reports whether it succeeded. */
        void read(long offset, byte[] target, Consumer<Boolean> done);
        /**
         * Carries outgoing signalling of kind "offer", "answer" or "ice"; if it throws, emit fails
         * the whole link.
         */
        void signal(String kind, JSONObject payload);
        /**
         * Checked by ready() for every send and by receive() for every frame; a false result on an
         * incoming frame closes the link.
         */
        boolean allowed();
        /**
         * Called at most once per link, the first time the data channel is seen open.
         */
        void ready();
        /**
         * Called as the last step of close, after all resources and credits are released.
         */
        void closed();
    }

    private final Handler worker;
    private final Listener listener;
    private final long size;
    /**
     * Process-wide budget, so every link, the shared factory and each in-flight chunk compete for
     * the same memory allowance.
     */
    private final NearbyMemoryBudget budget = NearbyMemoryBudget.process();
    /**
     * Fixed execution reservation held for the whole life of the link and returned in close or
     * when the constructor fails.
     */
    private final NearbyMemoryBudget.Ticket credit;
    private final NearbyFileExecutor io = new NearbyFileExecutor();
    /**
     * Atomic because native threads read it in onMessage and call fail; once set it never clears,
     * so at most one close is posted.
     */
    final AtomicBoolean failed = new AtomicBoolean();
    /**
     * Coalesces buffered-amount callbacks so that at most one pump runnable is queued on the
     * worker at a time.
     */
    final AtomicBoolean pumpQueued = new AtomicBoolean();
    /**
     * Requests this side has sent, keyed by frame id, removed by Pending.finish on success,
     * timeout, MISS or close.
     */
    private final Map<Integer, Pending> pending = new HashMap<>();
    /**
     * Replies fully read from the listener and waiting to be sent; pump drains the head first, so
     * replies go out in arrival order.
     */
    private final ArrayDeque<Outgoing> outgoing = new ArrayDeque<>();
    PeerConnection peer;
    DataChannel channel;
    /**
     * ICE candidates from the peer that arrived before the remote description was set; capped at
     * 128 in accept.
     */
    final ArrayList<IceCandidate> ice = new ArrayList<>();
    boolean closed;
    boolean remoteSet;
    private boolean readyDelivered;
    private int nextId;
    /**
     * Hash jobs submitted but not yet reported back on the worker; close leaves the executor
     * running while this is nonzero.
     */
    private int hashJobs;
    /**
     * Elapsed-realtime deadline raised by accept; it starts at zero, so the link is not ready and
     * drops every frame until a signal with a later deadline arrives.
     */
    private long expires;
    private long sentBytes;
    private long receivedBytes;
    /**
     * Text of the last recorded failure; it is written but not cleared on later successes.
     */
    String fault = "";

    /**
     * Shared by every link; users counts the links holding it, and factoryCredit is its memory
     * reservation.
     */
    private static PeerConnectionFactory factory;
    private static int users;
    /**
     * Stays true after the factory is disposed, so WebRTC global initialization runs at most once
     * per process while a new factory can still be built later.
     */
    private static boolean initialized;
    private static NearbyMemoryBudget.Ticket factoryCredit;

    /**
     * Builds the peer connection in a fixed order: memory credit, shared factory, STUN-only server
     * list, peer, then for the initiator the ordered "tg-video-v1" channel and an offer. The
     * responder gets the channel through onDataChannel. On any throw, everything already taken is
     * undone in reverse order and the throwable is rethrown.
     */
    public TgRuVideoLink(Context context, Handler worker, long size, List<String> stun,
                         boolean initiator, Listener listener) {
        if (size <= 0) {
            throw new IllegalArgumentException("video size");
        }
        this.worker = worker;
        this.listener = listener;
        this.size = size;
        // Taken before any native object is created so an over-budget process fails without
        // touching WebRTC.
        credit = budget.tryAcquire(
                25165824L, NearbyMemoryBudget.Category.EXECUTION);
        if (credit == null) {
            throw new IllegalStateException("peer connection pressure");
        }
        boolean factoryRetained = false;
        try {
            PeerConnectionFactory factory = acquire(context);
            factoryRetained = true;
            ArrayList<PeerConnection.IceServer> servers = new ArrayList<>();
            for (String url : stun) {
                // Every server must use the stun: scheme; one non-matching entry rejects the whole
                // list and unwinds the constructor.
                if (!url.startsWith("stun:")) {
                    throw new IllegalArgumentException("STUN only");
                }
                servers.add(PeerConnection.IceServer.builder(url).createIceServer());
            }
            PeerConnection.RTCConfiguration configuration =
                    new PeerConnection.RTCConfiguration(servers);
            configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            peer = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
                @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
                // Only the FAILED state ends the link; other transitions leave it open.
                @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    if (state == PeerConnection.IceConnectionState.FAILED) {
                        fail();
                    }
                }
                @Override public void onIceConnectionReceivingChange(boolean receiving) {}
                @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
                // Candidates are emitted from the worker and dropped once the link has closed.
                @Override public void onIceCandidate(IceCandidate candidate) {
                    worker.post(() -> {
                        if (!closed) {
                            emit("ice", json("mid", candidate.sdpMid,
                                    "line", candidate.sdpMLineIndex, "sdp", candidate.sdp));
                        }
                    });
                }
                @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
                // The link carries data only, so any incoming media stream fails it.
                @Override public void onAddStream(MediaStream stream) {
                    fail();
                }
                @Override public void onRemoveStream(MediaStream stream) {}
                @Override public void onDataChannel(DataChannel channel) {
                    worker.post(() -> {
                        // Accepts exactly one remote channel and only with the expected label; a
                        // second channel or a wrong label is disposed and fails the link.
                        if (closed || TgRuVideoLink.this.channel != null
                                || !"tg-video-v1".equals(channel.label())) {
                            channel.dispose();
                            fail();
                            return;
                        }
                        attach(channel);
                    });
                }
                @Override public void onRenegotiationNeeded() {}
            });
            if (peer == null) {
                throw new IllegalStateException("peer factory returned null");
            }
            if (initiator) {
                DataChannel.Init init = new DataChannel.Init();
                init.ordered = true;
                attach(peer.createDataChannel("tg-video-v1", init));
                peer.createOffer(description("offer"), new MediaConstraints());
            }
        } catch (Throwable throwable) {
            // Unwind path: peer first, then the factory reference only if acquire succeeded, then
            // this link's credit.
            if (peer != null) {
                peer.dispose();
            }
            if (factoryRetained) {
                releaseFactory();
            }
            credit.close();
            throw throwable;
        }
    }

    /**
     * Reference-counted access to the shared factory under the class lock. The first user reserves
     * 6 MiB, runs global WebRTC initialization once and builds the factory; the reservation is
     * kept in factoryCredit until the last user releases it. If building throws, the reservation
     * is returned and users is not incremented.
     */
    private static synchronized PeerConnectionFactory acquire(Context context) {
        if (factory == null) {
            // Reserve memory for the shared factory before initializing it.
            NearbyMemoryBudget.Ticket estimate = NearbyMemoryBudget.process().tryAcquire(
                    6L << 20, NearbyMemoryBudget.Category.EXECUTION);
            if (estimate == null) {
                throw new IllegalStateException("peer factory pressure");
            }
            try {
                if (!initialized) {
                    NativeLoader.initNativeLibs(context);
                    // The native libraries are loaded by NativeLoader just before this, and the
                    // loader given to WebRTC reports success without loading anything itself.
                    PeerConnectionFactory.initializeForDataChannels(
                            PeerConnectionFactory.InitializationOptions.builder(context)
                                    .setNativeLibraryLoader(name -> true)
                                    .createInitializationOptions());
                    initialized = true;
                }
                JavaAudioDeviceModule device =
                        JavaAudioDeviceModule.builder(context).createAudioDeviceModule();
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                options.networkIgnoreMask = 12;
                try {
                    factory = PeerConnectionFactory.builder().setOptions(options)
                            .setAudioDeviceModule(device).createPeerConnectionFactory();
                } finally {
                    // The audio module is released right after the factory is built, and also when
                    // building fails.
                    device.release();
                }
                factoryCredit = estimate;
            } catch (Throwable throwable) {
                estimate.close();
                throw throwable;
            }
        }
        users++;
        return factory;
    }

    /**
     * Must be paired with one successful acquire; the call that drops users to zero disposes the
     * factory and returns its memory credit.
     */
    private static synchronized void releaseFactory() {
        if (--users == 0) {
            factory.dispose();
            factory = null;
            factoryCredit.close();
            factoryCredit = null;
        }
    }

    /**
     * Builds an object from alternating key and value arguments, such as json("sdp", text); a
     * non-String key or an odd argument count throws inside the loop and is rethrown as
     * IllegalArgumentException.
     */
    static JSONObject json(Object... values) {
        try {
            JSONObject result = new JSONObject();
            for (int i = 0; i < values.length; i += 2) {
                result.put((String) values[i], values[i + 1]);
            }
            return result;
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Any throw from the listener turns into fail, so a signalling error closes the link instead
     * of escaping into WebRTC or worker code.
     */
    void emit(String kind, JSONObject payload) {
        try {
            listener.signal(kind, payload);
        } catch (Throwable error) {
            fail();
        }
    }

    /**
     * Observer for createOffer or createAnswer: on creation it sets the local description on the
     * worker, and only after that succeeds emits the description under kind. Any create or set
     * failure records a tagged fault and fails the link.
     */
    SdpObserver description(final String kind) {
        return new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {
                worker.post(() -> {
                    if (closed) {
                        return;
                    }
                    peer.setLocalDescription(new SdpObserver() {
                        @Override public void onCreateSuccess(SessionDescription description1) {}
                        @Override public void onSetSuccess() {
                            worker.post(() -> {
                                if (!closed) {
                                    emit(kind, json("sdp", description.description));
                                }
                            });
                        }
                        @Override public void onCreateFailure(String error) {
                            fault = "local-create:" + error;
                            fail();
                        }
                        @Override public void onSetFailure(String error) {
                            fault = "local-set:" + error;
                            fail();
                        }
                    }, description);
                });
            }
            @Override public void onSetSuccess() {}
            @Override public void onCreateFailure(String error) {
                fault = "create:" + error;
                fail();
            }
            @Override public void onSetFailure(String error) {
                fault = "set:" + error;
                fail();
            }
        };
    }

    /**
     * Applies one signal from the peer. Every signal, renew included, can only raise the expiry,
     * because of the max. An SDP is set as the remote description, and an offer then triggers an
     * answer. Any exception, for example a missing field, records the fault and fails the link.
     */
    public void accept(String kind, JSONObject payload, long deadline) {
        if (closed) {
            return;
        }
        expires = Math.max(expires, deadline);
        try {
            switch (kind) {
                case "close":
                    close();
                    return;
                case "renew":
                    return;
                case "offer":
                case "answer": {
                    peer.setRemoteDescription(new SdpObserver() {
                        @Override public void onCreateSuccess(SessionDescription description) {}
                        @Override public void onSetSuccess() {
                            worker.post(() -> {
                                if (closed) {
                                    return;
                                }
                                // Once the remote description is set, candidates buffered so far
                                // are applied in arrival order, and later ones go straight to the
                                // peer.
                                remoteSet = true;
                                for (IceCandidate candidate : ice) {
                                    peer.addIceCandidate(candidate);
                                }
                                ice.clear();
                                if ("offer".equals(kind)) {
                                    peer.createAnswer(description("answer"), new MediaConstraints());
                                }
                            });
                        }
                        @Override public void onCreateFailure(String error) {
                            fault = "remote-create:" + error;
                            fail();
                        }
                        @Override public void onSetFailure(String error) {
                            fault = "remote-set:" + error;
                            fail();
                        }
                    }, new SessionDescription("offer".equals(kind)
                            ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER,
                            payload.getString("sdp")));
                    return;
                }
                case "ice":
                    // Oversized candidate text is rejected before an IceCandidate is built.
                    if (payload.getString("sdp").length() > 4096) {
                        throw new IllegalArgumentException("ICE extent");
                    }
                    IceCandidate candidate = new IceCandidate(payload.optString("mid"),
                            payload.getInt("line"), payload.getString("sdp"));
                    if (remoteSet) {
                        peer.addIceCandidate(candidate);
                    } else if (ice.size() < 128) {
                        ice.add(candidate);
                    } else {
                        fail();
                    }
                    return;
                default:
                    throw new IllegalArgumentException("signal kind");
            }
        } catch (Throwable error) {
            fault = error.toString();
            fail();
        }
    }

    /**
     * Wires the channel observer. Buffer drain schedules pump, OPEN publishes ready, CLOSED closes
     * the link, and each binary message is copied and handed to receive on the worker. The state
     * is checked once more after registering, so a channel that is already open still triggers
     * ready.
     */
    void attach(DataChannel value) {
        channel = value;
        if (value == null) {
            fail();
            return;
        }
        value.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long previous) {
                if (pumpQueued.compareAndSet(false, true)) {
                    worker.post(() -> {
                        pumpQueued.set(false);
                        if (!closed) {
                            pump();
                        }
                    });
                }
            }
            @Override public void onStateChange() {
                worker.post(() -> {
                    if (closed) {
                        return;
                    }
                    if (channel.state() == DataChannel.State.OPEN) {
                        publishReady();
                    } else if (channel.state() == DataChannel.State.CLOSED) {
                        close();
                    }
                });
            }
            @Override public void onMessage(DataChannel.Buffer buffer) {
                // Runs on a native thread, so only the atomic flag is read before copying.
                if (failed.get()) {
                    return;
                }
                int payload = buffer.data.remaining();
                // Five bytes is the opcode and id header every frame carries; text frames and
                // frames outside the size bounds fail the link.
                if (!buffer.binary || payload < 5 || payload > 16_397) {
                    fail();
                    return;
                }
                // Copy the frame out of the native buffer, charging the copy to the
                // budget until the worker has processed it.
                final NearbyMemoryBudget.Ticket paid = budget.tryAcquire(
                        payload + 128L, NearbyMemoryBudget.Category.GENERAL);
                if (paid == null) {
                    fail();
                    return;
                }
                final byte[] owned = new byte[payload];
                buffer.data.get(owned);
                worker.post(() -> {
                    try {
                        if (!closed) {
                            receive(ByteBuffer.wrap(owned));
                        }
                    } catch (Throwable error) {
                        fail();
                    } finally {
                        // The copy's credit is returned whether receive succeeded, threw or was
                        // skipped because the link had closed.
                        paid.close();
                    }
                });
            }
        });
        if (value.state() == DataChannel.State.OPEN) {
            publishReady();
        }
    }

    /**
     * Guards listener.ready so the state callback and the check in attach cannot both deliver it.
     */
    void publishReady() {
        if (!readyDelivered) {
            readyDelivered = true;
            listener.ready();
        }
    }

    /**
     * Every condition is rechecked on each call, so an expired deadline or a revoked permission
     * stops new requests and pumping without closing the link.
     */
    public boolean ready() {
        return !closed && listener.allowed() && channel != null
                && channel.state() == DataChannel.State.OPEN
                && expires > SystemClock.elapsedRealtime();
    }

    /** Requests a chunk from the peer; the consumer gets the verified bytes or null. */
    public boolean read(long offset, int limit, byte[] hash, long deadline,
                        Consumer<byte[]> consumer) {
        // Rejects bad input before taking memory: offset > size - limit avoids overflow of offset
        // + limit. For example, with size 10 and limit 4 the largest accepted offset is 6. The
        // hash must be 32 bytes, and the deadline must still lie ahead.
        if (!ready() || offset < 0 || limit <= 0
                || limit > 1048576 || offset > size - limit
                || hash == null || hash.length != 32
                || deadline <= SystemClock.elapsedRealtime()) {
            return false;
        }
        // Charges twice the chunk plus a fixed overhead; for limit 1048576 that is 2097152 + 66048
        // = 2163200 bytes, held until the request finishes or its hash job returns.
        long cost = limit * 2L + 66048L;
        final NearbyMemoryBudget.Ticket paid = budget.tryAcquire(
                cost, NearbyMemoryBudget.Category.GENERAL);
        if (paid == null) {
            return false;
        }
        int id;
        // Skips 0 and any id still pending; after int overflow the counter continues through
        // negative values.
        do {
            id = ++nextId;
        } while (id == 0 || pending.containsKey(id));
        Pending request = new Pending(id, limit, hash, deadline, consumer, paid);
        pending.put(id, request);
        // GET frame: opcode 1, id, 8-byte offset and 4-byte limit, 17 bytes in all, matching the
        // 12-byte body receive expects.
        byte[] frame = ByteBuffer.allocate(17).put((byte) 1).putInt(id)
                .putLong(offset).putInt(limit).array();
        // If the send is refused, the consumer gets null at once, yet the method still returns
        // true because the request was accepted and completed.
        if (!channel.send(frame, true)) {
            request.finish(null);
        }
        return true;
    }

    /**
     * Runs on the worker for each incoming frame after the 5-byte header check. Opcode 1 serves a
     * range, 2 appends DATA to a pending request, and 3 ends a request as missing. Any
     * IllegalArgumentException thrown here reaches the catch in onMessage and fails the link.
     */
    void receive(ByteBuffer frame) {
        int opcode = frame.get() & 0xff;
        int id = frame.getInt();
        // An expired deadline or a revoked permission closes the link on the next frame, even a
        // valid one.
        if (expires <= SystemClock.elapsedRealtime() || !listener.allowed()) {
            close();
            return;
        }
        if (opcode == 1) {
            if (frame.remaining() != 12) {
                throw new IllegalArgumentException("GET frame");
            }
            long offset = frame.getLong();
            int limit = frame.getInt();
            // Same range rule as read, so a peer cannot ask past the end of the file or above
            // 1048576 bytes.
            if (limit <= 0 || limit > 1048576
                    || offset < 0 || offset > size - limit) {
                throw new IllegalArgumentException("GET range");
            }
            final NearbyMemoryBudget.Ticket paid = budget.tryAcquire(
                    limit + 66048L, NearbyMemoryBudget.Category.GENERAL);
            // Under memory pressure the request is refused with MISS instead of failing the link.
            if (paid == null) {
                missing(id);
                return;
            }
            final Outgoing reply = new Outgoing(id, limit, paid);
            try {
                // The completion is reposted to the worker, and the link state and expiry are
                // checked again there, since either may have changed while the listener was
                // reading.
                listener.read(offset, reply.data, available -> worker.post(() -> {
                    if (closed || !available
                            || expires <= SystemClock.elapsedRealtime()) {
                        reply.close();
                        // After close no MISS is sent; the reply's credit is still returned.
                        if (!closed) {
                            missing(id);
                        }
                    } else {
                        outgoing.add(reply);
                        pump();
                    }
                }));
            } catch (Throwable error) {
                reply.close();
                missing(id);
            }
            return;
        }
        if (opcode == 2) {
            if (frame.remaining() < 4) {
                throw new IllegalArgumentException("DATA frame");
            }
            int offset = frame.getInt();
            Pending request = pending.get(id);
            if (request == null) {
                return;
            }
            // DATA must continue exactly where the previous frame ended, must not overflow the
            // requested length and must carry at least one byte. Frames for unknown or already
            // finished ids are ignored.
            if (offset != request.at
                    || frame.remaining() > request.data.length - request.at
                    || frame.remaining() == 0) {
                throw new IllegalArgumentException("DATA extent");
            }
            int width = frame.remaining();
            frame.get(request.data, request.at, width);
            request.at += width;
            receivedBytes += width;
            if (request.at == request.data.length) {
                // Verify the chunk hash off the worker thread.
                request.hashing = true;
                hashJobs++;
                try {
                    io.execute(() -> {
                        boolean matches = false;
                        try {
                            byte[] digest = MessageDigest.getInstance("SHA-256")
                                    .digest(request.data);
                            matches = MessageDigest.isEqual(request.hash, digest);
                        } catch (Exception error) {
                            // Treated as a hash mismatch.
                        }
                        final boolean ok = matches;
                        worker.post(() -> {
                            request.hashing = false;
                            hashJobs--;
                            // The request timed out or was closed while hashing, so its credit was
                            // kept back in finish and is returned here.
                            if (request.returned) {
                                // The request already returned; release the credit
                                // it kept for the hash.
                                request.paid.close();
                            } else {
                                request.finish(ok ? request.data : null);
                                // A hash mismatch hands the caller null and also fails the whole
                                // link.
                                if (!ok) {
                                    fail();
                                }
                            }
                            // Completes the deferred executor shutdown when close ran while hashes
                            // were still in flight.
                            if (closed && hashJobs == 0) {
                                io.shutdownNow();
                            }
                        });
                    });
                } catch (RuntimeException error) {
                    request.hashing = false;
                    hashJobs--;
                    request.finish(null);
                }
            }
            return;
        }
        if (opcode == 3) {
            if (frame.hasRemaining()) {
                throw new IllegalArgumentException("MISS frame");
            }
            Pending request = pending.get(id);
            if (request != null) {
                request.finish(null);
            }
            return;
        }
        throw new IllegalArgumentException("frame opcode");
    }

    /**
     * Best effort: the MISS is dropped if the channel is not open or already holds 1048576
     * buffered bytes, and the peer then relies on its own deadline.
     */
    private void missing(int id) {
        if (closed || channel == null
                || channel.state() != DataChannel.State.OPEN
                || channel.bufferedAmount() >= 1048576L) {
            return;
        }
        channel.send(ByteBuffer.allocate(5).put((byte) 3).putInt(id).array(), true);
    }

    /**
     * Sends the head reply in frames of opcode 2, id, current offset and up to 16384 bytes while
     * the channel holds under 1048576 buffered bytes. For a 40000-byte reply the frames carry
     * 16384, 16384 and 7232 bytes. It stops when the backlog fills and resumes from
     * onBufferedAmountChange.
     */
    void pump() {
        while (ready() && !outgoing.isEmpty()
                && channel.bufferedAmount() < 1048576L) {
            Outgoing current = outgoing.peek();
            int width = Math.min(16384, current.data.length - current.at);
            byte[] frame = ByteBuffer.allocate(9 + width).put((byte) 2)
                    .putInt(current.id).putInt(current.at)
                    .put(current.data, current.at, width).array();
            if (!channel.send(frame, true)) {
                fail();
                return;
            }
            current.at += width;
            sentBytes += width;
            // A reply's credit is returned only after its last frame is accepted by the channel.
            if (current.at == current.data.length) {
                outgoing.remove();
                current.close();
            }
        }
    }

    void fail() {
        // This method may be called inside a native WebRTC observer. Resource
        // graph teardown belongs to the worker, never to that native frame.
        if (failed.compareAndSet(false, true)) {
            worker.post(this::close);
        }
    }

    /**
     * Idempotent teardown on the worker. It first sets the flags so native callbacks stop queuing
     * work, then completes every pending request with null and returns the credit of queued
     * replies. After that it disposes the channel and the peer, drops this link's factory
     * reference and credit, and notifies the listener last.
     */
    @Override public void close() {
        if (closed) {
            return;
        }
        closed = true;
        failed.set(true);
        // Iterates a copy because each finish removes its entry from pending.
        for (Pending request : new ArrayList<>(pending.values())) {
            request.close();
        }
        for (Outgoing request : outgoing) {
            request.close();
        }
        outgoing.clear();
        ice.clear();
        // A running hash shuts the executor down itself once it finishes.
        if (hashJobs == 0) {
            io.shutdownNow();
        }
        if (channel != null) {
            channel.unregisterObserver();
            channel.close();
            channel.dispose();
            channel = null;
        }
        if (peer != null) {
            peer.close();
            peer.dispose();
            peer = null;
        }
        releaseFactory();
        credit.close();
        listener.closed();
    }

    /**
     * One outstanding GET: the buffer being filled, the expected hash, the consumer and the
     * credit. A delayed timeout on the worker completes it with null at its deadline.
     */
    private final class Pending implements AutoCloseable {
        final int id;
        final byte[] data;
        final byte[] hash;
        final Consumer<byte[]> done;
        final NearbyMemoryBudget.Ticket paid;
        final Runnable timeout;
        int at;
        boolean hashing;
        boolean returned;
        Pending(int id, int limit, byte[] hash, long deadline,
                Consumer<byte[]> done, NearbyMemoryBudget.Ticket paid) {
            this.id = id;
            this.data = new byte[limit];
            // Cloned so that later changes to the caller's array cannot alter the hash the chunk
            // is checked against.
            this.hash = hash.clone();
            this.done = done;
            this.paid = paid;
            this.timeout = () -> finish(null);
            worker.postDelayed(timeout, Math.max(
                    0, deadline - SystemClock.elapsedRealtime()));
        }
        /**
         * Completes at most once whatever the cause (data, MISS, send failure, timeout or close),
         * removing the entry and cancelling its timeout before calling the consumer.
         */
        void finish(byte[] data) {
            if (returned) {
                return;
            }
            returned = true;
            pending.remove(id);
            worker.removeCallbacks(timeout);
            try {
                done.accept(data);
            } finally {
                // A running hash keeps its memory credit until the executor
                // returns, even though the caller no longer waits for it.
                if (!hashing) {
                    paid.close();
                }
            }
        }
        @Override public void close() {
            finish(null);
        }
    }

    /**
     * A reply being served: data holds the whole range read from the listener, at is how many
     * bytes have already been framed, and paid is the credit returned once the reply is finished
     * or discarded.
     */
    static final class Outgoing implements AutoCloseable {
        final int id;
        final byte[] data;
        final NearbyMemoryBudget.Ticket paid;
        int at;
        Outgoing(int id, int limit, NearbyMemoryBudget.Ticket paid) {
            this.id = id;
            this.data = new byte[limit];
            this.paid = paid;
        }
        @Override public void close() {
            paid.close();
        }
    }
}
