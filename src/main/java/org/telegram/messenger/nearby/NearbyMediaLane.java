/*
 * Carries small encrypted mesh packets of types 2 and 3 between local callers and nearby peers,
 * over the byte transport, an optional UDP link or long-lived outgoing stream payloads, all driven
 * from one dedicated handler thread. Callers on any thread enter through send, sendDirect,
 * receive, receiveStream, control and updateSnapshot; each copies its input into a budget-charged
 * buffer and queues work that drainWork or drainControl runs on the handler. Topology snapshots
 * posted by updateSnapshot are installed by applyTopology and decide which links, keys, routes and
 * peers may be used; if the memory budget refuses a snapshot, the lane tears down its media state
 * and waits for memory to return. Every queue, link, stream, advert and piece of peer metadata
 * holds a credit from a NearbyMediaResources pool, and each removal path closes that credit. close
 * posts the final teardown to the handler and then quits the thread.
 */
package org.telegram.messenger.nearby;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.nearby.connection.Payload;

import java.util.Objects;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.nearby.media.MediaLinkHealth;
import org.telegram.messenger.nearby.media.MediaReceiveBudget;
import org.telegram.messenger.nearby.media.MediaReplayWindow;
import org.telegram.messenger.nearby.media.MediaResources;
import org.telegram.messenger.nearby.media.MediaRoutes;
import org.telegram.messenger.nearby.media.MediaStreamPipe;
import org.telegram.messenger.nearby.media.MediaWorkQueue;

/**
 * Plain maps and non-volatile fields are read and written by tasks that run on handler; the atomic
 * flags, the volatile counters and the pending topology reference are the pieces touched from
 * caller threads.
 */
final class NearbyMediaLane {
    /**
     * Default wiring starts the real HandlerThread, wraps its looper in a plain Handler and names
     * each stream reader thread; the four-argument constructor accepts a different Bootstrap
     * instead.
     */
    private static final Bootstrap DEFAULT_BOOTSTRAP = new Bootstrap() {
        @Override
        public void start(HandlerThread thread) {
            thread.start();
        }

        @Override
        public Handler handler(Looper looper) {
            return new Handler(looper);
        }

        @Override
        public Thread reader(Runnable task) {
            return new Thread(task, "tg-nearby-media-stream");
        }
    };
    /**
     * Gets each payload addressed to this node after decryption, on the handler thread, with the
     * sending identity taken from the packet rather than the endpoint it arrived on.
     */
    interface Receiver { void receive(String endpoint, int type, byte[] payload); }
    /**
     * Hooks for thread creation and stream input; beforePublish is called with a phase label just
     * before a newly built object is stored in lane state, so an exception thrown there runs the
     * matching rollback path.
     */
    interface Bootstrap {
        default void beforePublish(String phase) {}
        void start(HandlerThread thread);
        Handler handler(Looper looper);
        Thread reader(Runnable task);
        /**
         * Supplies the input stream for an incoming stream payload; receiveStream rejects a null
         * result through requireNonNull.
         */
        default InputStream input(Payload payload) { return payload.asStream().asInputStream(); }
    }
    private final NearbyByteTransport transport;
    private final Receiver receiver;
    private final NearbyLanBinding.Source udpSource;
    private final Bootstrap bootstrap;
    /**
     * True when any fixed reservation or queue owner failed at construction; the lane then has no
     * thread or handler, and operational() turns every entry point into a no-op.
     */
    private final boolean startupUnavailable;
    /**
     * Callback that asks the owner for a fresh updateSnapshot call; memory observers run it once
     * the budget has room again.
     */
    private volatile Runnable topologyRefresher;
    /**
     * Both pools below draw from this one process-wide budget: resources for media buffers in the
     * REALTIME category, controlResources for bookkeeping in the CONTROL category.
     */
    private final NearbyMemoryBudget sharedBudget = NearbyMemoryBudget.process();
    private final NearbyMediaResources resources = new NearbyMediaResources(sharedBudget, NearbyMemoryBudget.Category.REALTIME);
    private final NearbyMediaResources controlResources = new NearbyMediaResources(sharedBudget, NearbyMemoryBudget.Category.CONTROL);
    // The fixed lane reservations are charged before any queue or window takes its share.
    private final NearbyMemoryBudget.Ticket wakeSlot = sharedBudget.tryAcquire(128L, NearbyMemoryBudget.Category.CONTROL);
    /**
     * Reserved separately from wakeSlot so the topology recovery observer has its own slot;
     * wakeSlot serves the startup and execution observers.
     */
    private final NearbyMemoryBudget.Ticket topologyWakeSlot = sharedBudget.tryAcquire(128L, NearbyMemoryBudget.Category.CONTROL);
    /**
     * Base charge for the lane itself, released only by close or by a failed constructor.
     */
    private final MediaResources.Credit laneOwner = controlResources.tryAcquire(4096L);
    private NearbyMemoryBudget.Observer startupObserver;
    /**
     * What a lane that failed at startup still holds and will give back when closed: a fixed
     * figure when laneOwner was granted plus whatever wakeSlot was charged.
     * startupRecoveryAvailable counts it as headroom because close releases both.
     */
    private final long startupRetiringCredits;
    /**
     * Set when the startup observer has run the refresher; startupRecoveryAttempted clears it so a
     * later budget wake can try again.
     */
    private final AtomicBoolean startupWakeScheduled = new AtomicBoolean();
    private final Object startupLock = new Object();
    /**
     * Queue of media tasks; retireWork is handed to it so any task it gives up has its owned
     * buffer released.
     */
    private final MediaWorkQueue work = new MediaWorkQueue(120L, resources, task -> retireWork((Runnable) task));
    private final AtomicBoolean workScheduled = new AtomicBoolean();
    /**
     * Queue for control messages and state updates, drained two at a time by drainControl.
     */
    private final MediaWorkQueue controlWork = new MediaWorkQueue(5000L, controlResources, task -> retireWork((Runnable) task));
    private final AtomicBoolean controlScheduled = new AtomicBoolean();
    /**
     * Null when startupUnavailable, which is why callers check operational() before posting.
     */
    final Handler handler;
    private final HandlerThread thread;
    /**
     * Replay window of packet ids keyed by origin: ids this node sent and ids it delivered, used
     * by receive to drop repeats.
     */
    final MediaReplayWindow authenticated = new MediaReplayWindow(resources);
    /**
     * Replay window for packets relayed for others, so each origin id is forwarded at most once
     * inside its 6 s window.
     */
    final MediaReplayWindow transit = new MediaReplayWindow(resources);
    final MediaRoutes routing = new MediaRoutes(controlResources);
    private volatile boolean closed;
    /**
     * Time of the last media activity; hot() and the maintenance chain both stop after 10 s
     * without it.
     */
    private long lastMedia;
    /**
     * Keeps a single maintenance chain alive; touchMedia only posts maintenance when this is
     * false.
     */
    boolean maintenanceScheduled;
    volatile long maintenanceTicks;
    boolean active;
    private boolean relay;
    /**
     * Destination to set of local endpoints, rebuilt by publishRoutes from routing next hops;
     * publishedHops and publishedDirect remember the inputs it was built from.
     */
    private Map reachable = Collections.emptyMap();
    private Map publishedHops = Collections.emptyMap();
    private Map publishedDirect = Collections.emptyMap();
    /**
     * The advert currently being paged out; advertise refuses to start another while this is set.
     */
    private Advertisement outgoingAdvert;
    private boolean udpAllowed = true;
    /**
     * Latest UDP offer from each direct peer, kept so ensureUdp can replay them into a newly
     * created UDP link.
     */
    private final Map<String, JSONObject> udpOffers = new TreeMap<>();
    /**
     * Direct peers that recently exchanged media, with the time last seen; these are the
     * recipients of outgoing adverts.
     */
    final Map<String, Long> mediaPeers = new TreeMap<>();
    /**
     * Destinations this node recently routed to, with the time last used; advertise publishes a
     * path for each one younger than 10 s.
     */
    private final Map<String, Long> mediaDestinations = new TreeMap<>();
    /**
     * Per-peer adverts being reassembled from pages in applyControl.
     */
    private final Map<String, Advert> adverts = new TreeMap<>();
    /**
     * One credit per metadata key; keys carry prefixes such as advert:, advertPage:, route:,
     * learned:, udpOffer:, mediaPeer:, destination:, probeState:, pendingProbe: and streamRetry:.
     */
    private final Map<String, MediaResources.Credit> stateCredits = new TreeMap<>();
    /**
     * Expiry times for the keys in stateCredits that lapse by time alone (route: and learned:);
     * pruneRouteMetadata closes their credits once passed.
     */
    private final Map<String, Long> routeCreditExpiry = new TreeMap<>();
    /**
     * Per-key admission gate used for incoming media per sender and for probe requests per peer.
     */
    final MediaReceiveBudget budget = new MediaReceiveBudget(controlResources);
    /**
     * One link per endpoint holding its frame queues and in-flight transfers; created lazily by
     * linkAt.
     */
    private final Map<String, Link> links = new TreeMap<>();
    /**
     * Destination identity to the endpoint route() uses when routing has no learned next hop.
     */
    private Map<String, String> routes = Collections.emptyMap();
    /**
     * Peer identity to that peer's direct endpoint.
     */
    private Map<String, String> directRoutes = Collections.emptyMap();
    /**
     * Endpoint to the peer identity reached through it; peerAt reads it and yields an empty string
     * for unknown endpoints.
     */
    private Map<String, String> endpointPeers = Collections.emptyMap();
    /**
     * Inverse of endpointPeers with each list sorted, so physical() walks a peer's endpoints in a
     * fixed order.
     */
    private Map<String, List<String>> peerEndpoints = Collections.emptyMap();
    /**
     * Destination to the set of endpoints that may be probed as alternate paths toward it.
     */
    private Map<String, Set<String>> alternatePaths = Collections.emptyMap();
    /**
     * Endpoints allowed to carry traffic for identities other than the peer behind them;
     * egressAllowed and route() both depend on it.
     */
    private Set<String> publicEndpoints = Collections.emptySet();
    /**
     * Peer identity to SecretKeySpec, used to encrypt and decrypt mesh packets.
     */
    private Map keys = Collections.emptyMap();
    /**
     * Local identity; empty until the first topology is applied, and ensureUdp waits for it to be
     * set.
     */
    String self = "";
    /**
     * When non-empty, receive delivers only packets from this identity, and sendDirect may reach
     * it through routes when it has no direct endpoint.
     */
    private String directMediaPeer = "";
    /**
     * Endpoints allowed to use stream payloads; streams to endpoints outside the set are closed
     * when it changes.
     */
    private Set<String> streamingEndpoints = Collections.emptySet();
    private MediaResources.Credit streamingCredit;
    private final Map<String, OutgoingStream> outgoingStreams = new TreeMap<>();
    private final Map<String, IncomingStream> incomingStreams = new TreeMap<>();
    /**
     * Endpoint to the time before which stream() will not open a new outgoing stream after a
     * failure.
     */
    private final Map<String, Long> streamRetry = new TreeMap<>();
    /**
     * Newest snapshot not yet applied; a newer call replaces it and closes the replaced snapshot's
     * credit.
     */
    private final AtomicReference<Topology> pendingTopology = new AtomicReference<>();
    private final AtomicBoolean topologyScheduled = new AtomicBoolean();
    /**
     * Version source for snapshots and the lock object that orders refusal fences.
     */
    private final AtomicLong topologyCalls = new AtomicLong();
    private final AtomicBoolean topologyRefreshScheduled = new AtomicBoolean();
    private Topology appliedTopology;
    /**
     * Set when a snapshot could not be charged; while set, drainWork, enqueue and pump hold back
     * media.
     */
    private volatile boolean topologyBlocked;
    /**
     * Version of the newest refused snapshot; only a snapshot with a higher version clears the
     * block.
     */
    private volatile long topologyRefusalFence;
    /**
     * Refusal fence already torn down by invalidateTopology, so applyTopology does not reschedule
     * itself for the same refusal.
     */
    private long topologyInvalidatedFence;
    /**
     * Size of the refused snapshot, used as the headroom the recovery observer waits for.
     */
    private volatile long refusedTopologyBytes;
    private NearbyMemoryBudget.Observer topologyObserver;
    /**
     * Runs on handler for each scheduled topology change, taking whatever snapshot is pending at
     * that moment.
     */
    private final Runnable applyTopology = () -> {
        Topology topology = null;
        try {
            topology = pendingTopology.getAndSet(null);
            if (closed) {
                if (topology != null) topology.owner.close();
                return;
            }
            // While blocked, a snapshot at or below the fence cannot lift the block. If versions 4
            // and 5 were issued and 5 was refused, a still-pending 4 is dropped, media state is
            // torn down and a recovery observer is armed; only version 6 or later gets past here.
            if (topologyBlocked
                    && (topology == null || topology.version <= topologyRefusalFence)) {
                if (topology != null) topology.owner.close();
                invalidateTopology();
                watchTopologyRecovery();
                return;
            }
            if (topology != null) {
                apply(topology);
                // A snapshot newer than the last refusal proves the budget has recovered, so the
                // block and its observer go.
                if (topology.version > topologyRefusalFence) {
                    topologyBlocked = false;
                    if (topologyObserver != null) {
                        topologyObserver.close();
                        topologyObserver = null;
                    }
                }
            }
        } finally {
            // The flag is cleared before checking so scheduleTopology can post again; another run
            // is needed when a snapshot arrived meanwhile or when a refusal newer than the last
            // teardown has not yet been torn down.
            topologyScheduled.set(false);
            if (!closed && (pendingTopology.get() != null
                    || (topologyBlocked
                    && topologyInvalidatedFence < topologyRefusalFence))) {
                scheduleTopology();
            }
        }
    };
    /**
     * Drains at most eight media tasks per post so other handler messages interleave; a task
     * skipped because the lane is closed, blocked, inactive or rich media is off is still retired,
     * so its buffer is released.
     */
    private final Runnable drainWork = new Runnable() {
        @Override
        public void run() {
            try {
                for (int i = 0; i < 8; i += 1) {
                    Runnable task = (Runnable) work.poll(SystemClock.elapsedRealtime());
                    if (task == null) return;
                    try {
                        if (!closed && !topologyBlocked && active && NearbySettings.rich()) {
                            task.run();
                        }
                    } finally {
                        retireWork(task);
                    }
                }
            } finally {
                // Clearing the flag first lets scheduleWork's compareAndSet succeed when tasks
                // remain.
                workScheduled.set(false);
                if (!closed && work.size() > 0) scheduleWork();
            }
        }
    };
    /**
     * Per-destination probe throttle: used is the last time probing was requested, last the start
     * of the last probe round, and paths the iterator a round resumes from.
     */
    static final class ProbeState {
        long used;
        /**
         * Starting at -4 000 lets the first round pass the 4 s check in probeAlternates for any
         * non-negative clock value.
         */
        long last = -4_000L;
        Iterator paths = Collections.emptyIterator();

        private ProbeState() {}
    }
    final Map<String, ProbeState> probeStates = new TreeMap<>();
    /**
     * Probe sent to peer asking about destination at time at; receiveProbe accepts a reply only if
     * it matches all three within 5 s.
     */
    private static final class PendingProbe {
        final String peer;
        final String destination;
        final long at;
        PendingProbe(String peer, String destination, long at) {
            this.peer = peer;
            this.destination = destination;
            this.at = at;
        }
    }
    private final Map<String, PendingProbe> pendingProbes = new TreeMap<>();
    /**
     * Drains at most two control tasks per post; unlike drainWork it runs tasks while the lane is
     * inactive, leaving each task to check state itself.
     */
    private final Runnable drainControl = new Runnable() {
        @Override
        public void run() {
            try {
                for (int i = 0; i < 2; i += 1) {
                    Runnable task = (Runnable) controlWork.poll(SystemClock.elapsedRealtime());
                    if (task == null) return;
                    try {
                        if (!closed) task.run();
                    } finally {
                        retireWork(task);
                    }
                }
            } finally {
                controlScheduled.set(false);
                if (!closed && controlWork.size() > 0) scheduleControl();
            }
        }
    };
    /**
     * Posted by scheduleIdlePrune for the earliest pending deadline; it expires replay entries,
     * admission state and route metadata, then arms itself again for the next deadline.
     */
    private final Runnable idlePrune = () -> {
        if (closed) return;
        long now = SystemClock.elapsedRealtime();
        authenticated.prune(now);
        transit.prune(now);
        budget.prune(now);
        pruneRouteMetadata(now);
        scheduleIdlePrune(now);
    };
    /**
     * Counters are volatile because metrics() reads them from whatever thread asks.
     */
    private volatile long udpSent, udpReceived, udpPackets, udpAudioSent, carrierAudioSent;
    private volatile long streamSent, streamReceived, streamFailures, solePathRetries;
    private volatile long backupPackets, probeRequests, probeReplies, probeLearned, probeRejected;
    private volatile long topologyApplied;
    private volatile long udpRepaired;
    private volatile long transferTimeouts;
    /**
     * Set by finish to 3 s past a sample that left a link congested; pressure() reports 2 until
     * then.
     */
    private volatile long congestionUntil;
    /**
     * One-second tick that runs only while media is flowing; it keeps UDP in step with the active
     * and allowed flags, refreshes adverts and routes, closes idle streams and, at most once per
     * second, expires pending probes.
     */
    private final Runnable maintenance = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            long now = SystemClock.elapsedRealtime();
            maintenanceTicks += 1;
            // Example: lastMedia 50 000 and now 60 001 gives 10 001, so the chain ends and the
            // next touchMedia posts a fresh one.
            if (now - lastMedia > 10_000L) {
                maintenanceScheduled = false;
                return;
            }
            if (active && udpSource != null && udpAllowed) {
                ensureUdp();
            } else if (udp != null) {
                closeUdp();
            }
            if (NearbySettings.rich()) advertise(now);
            if (active) {
                publishRoutes(now);
            }
            pruneStreams(now);
            // lastBudgetPrune limits probe expiry to once per second even if this runnable is
            // posted more often.
            if (now - lastBudgetPrune >= 1_000L) {
                lastBudgetPrune = now;
                pruneProbes(now);
            }
            // Re-posting itself keeps exactly one chain alive while maintenanceScheduled stays
            // true.
            handler.postDelayed(this, 1_000L);
        }
    };
    long lastBudgetPrune;
    long lastAdvert;
    /**
     * Posted 200 ms after announceSoon, which removes any earlier copy first, so bursts of
     * topology or peer changes cause one advert.
     */
    private final Runnable announce = new Runnable() {
        @Override
        public void run() {
            if (closed || !active) return;
            advertise(SystemClock.elapsedRealtime());
        }
    };
    private volatile long reachableAt;
    /**
     * Sends the outgoing advert one recipient at a time: each page is built once, charged to
     * controlResources, encrypted as a type 1 packet per media peer and sent over that peer's
     * direct endpoint, then released before the next page. At most eight sends happen per post.
     */
    private final Runnable advertisePage = new Runnable() {
        @Override
        public void run() {
            Advertisement advert = outgoingAdvert;
            if (advert == null) return;
            // A lane that closed or went cold mid-advert drops the rest and frees its credits.
            if (closed || !hot(SystemClock.elapsedRealtime())) {
                closeAdvert();
                return;
            }
            try {
                for (int i = 0; i < 8 && advert.page < advert.pages; i += 1) {
                    if (advert.bytes == null) {
                        JSONArray items = new JSONArray();
                        // Page i carries paths 32*i up to 32*i+31; with 70 paths there are 3 pages
                        // and the last holds paths 64 to 69.
                        for (int j = advert.page * 32;
                             j < Math.min(advert.paths.size(), (advert.page + 1) * 32);
                             j += 1) {
                            Map.Entry path = (Map.Entry) advert.paths.get(j);
                            items.put(new JSONObject().put("to", path.getKey())
                                    .put("nodes", new JSONArray(((MediaRoutes.Path) path.getValue()).nodes))
                                    .put("cost", ((MediaRoutes.Path) path.getValue()).cost));
                        }
                        // Receivers check v, page and total against this header and use seq to
                        // discard older adverts.
                        advert.bytes = new JSONObject().put("kind", "media_lane").put("v", 1)
                                .put("seq", advert.sequence).put("page", advert.page)
                                .put("total", advert.pages).put("relay", relay && NearbySettings.relay())
                                .put("paths", items).put("udp", advert.offer)
                                .toString().getBytes(StandardCharsets.UTF_8);
                    }
                    // The page bytes are charged once and shared by every recipient of that page;
                    // if the budget refuses, the whole advert is dropped.
                    if (advert.pageSource == null) {
                        advert.pageSource = controlResources.tryAdopt(advert.bytes);
                        if (advert.pageSource == null) {
                            closeAdvert();
                            return;
                        }
                    }
                    // peers is a snapshot taken when the advert was created, and advertise starts
                    // none with an empty peer set, so the index stays in range.
                    String peer = (String) advert.peers.get(advert.recipient++);
                    String next = directRoutes.get(peer);
                    SecretKeySpec key = (SecretKeySpec) keys.get(peer);
                    // A peer that lost its direct route, its key or media status, or became
                    // blocked, is skipped but still counted, so the page still moves on.
                    if (next != null && key != null && !NearbySettings.blocked(peer)
                            && mediaPeers.containsKey(peer)) {
                        sendControlBytes(next, MeshPacket.encrypt(key, self, peer, 1, advert.bytes,
                                System.currentTimeMillis()).wire());
                    }
                    // After the last recipient the page advances and its shared bytes are released
                    // before the next page is built.
                    if (advert.recipient >= advert.peers.size()) {
                        advert.page += 1;
                        advert.recipient = 0;
                        advert.bytes = null;
                        if (advert.pageSource != null) {
                            advert.pageSource.close();
                            advert.pageSource = null;
                        }
                    }
                }
                if (advert.page >= advert.pages) {
                    closeAdvert();
                    return;
                }
                // Re-posting instead of looping lets other handler work run between groups of
                // eight sends.
                handler.post(this);
            } catch (Exception e) {
                closeAdvert();
            }
        }
    };
    /**
     * Ensures only one execution wake is posted at a time.
     */
    private final AtomicBoolean executionWakeScheduled = new AtomicBoolean();
    /**
     * Endpoints whose transfer was refused for lack of EXECUTION budget, with the bytes the
     * transport asked for; pump skips these endpoints.
     */
    private final Map<String, Long> blockedExecution = new TreeMap<>();
    private NearbyMemoryBudget.Observer executionObserver;
    volatile NearbyUdpLink udp;
    /**
     * Uses DEFAULT_BOOTSTRAP, so a real HandlerThread is started.
     */
    NearbyMediaLane(NearbyByteTransport transport, Receiver receiver,
            NearbyLanBinding.Source udpSource) {
        this(transport, receiver, udpSource, DEFAULT_BOOTSTRAP);
    }
    /**
     * Field initialisers have already charged laneOwner, wakeSlot, topologyWakeSlot and the
     * queues' owners before this body runs.
     */
    NearbyMediaLane(NearbyByteTransport transport, Receiver receiver,
            NearbyLanBinding.Source udpSource, Bootstrap bootstrap) {
        this.transport = transport;
        this.receiver = receiver;
        this.udpSource = udpSource;
        this.bootstrap = bootstrap;
        // Any missing reservation makes the lane a shell that answers operational() with false.
        startupUnavailable = laneOwner == null || wakeSlot == null || topologyWakeSlot == null
                || !work.ownerReady() || !controlWork.ownerReady();
        // Sums what the failed lane still holds, so recovery can count on it coming back when this
        // lane closes.
        startupRetiringCredits = startupUnavailable
                ? (laneOwner == null ? 0L : 4160L) + (wakeSlot == null ? 0L : wakeSlot.chargedBytes())
                : 0L;
        // topologyWakeSlot is released at once, while wakeSlot and laneOwner are kept: wakeSlot
        // backs the startup observer and close releases both.
        if (startupUnavailable) {
            thread = null;
            handler = null;
            work.close();
            controlWork.close();
            if (topologyWakeSlot != null) topologyWakeSlot.close();
            return;
        }
        // If starting the thread or building the handler throws, everything acquired so far is
        // released, each cleanup failure is added as suppressed, and the original failure is
        // rethrown.
        HandlerThread candidate = null;
        try {
            candidate = new HandlerThread("tg-nearby-realtime", android.os.Process.THREAD_PRIORITY_AUDIO);
            bootstrap.start(candidate);
            Handler candidateHandler = Objects.requireNonNull(
                    bootstrap.handler(candidate.getLooper()), "media handler");
            thread = candidate;
            handler = candidateHandler;
        } catch (RuntimeException | Error failure) {
            if (candidate != null) {
                try {
                    candidate.quitSafely();
                } catch (RuntimeException | Error closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            try {
                work.close();
            } catch (RuntimeException | Error closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            try {
                controlWork.close();
            } catch (RuntimeException | Error closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            if (laneOwner != null) {
                try {
                    laneOwner.close();
                } catch (RuntimeException | Error closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            if (wakeSlot != null) {
                try {
                    wakeSlot.close();
                } catch (RuntimeException | Error closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            if (topologyWakeSlot != null) {
                try {
                    topologyWakeSlot.close();
                } catch (RuntimeException | Error closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            throw failure;
        }
    }
    /**
     * Owners use these three methods to decide whether to replace a lane that failed at startup.
     */
    boolean startupUnavailable() { return startupUnavailable; }
    /**
     * Clears the wake flag so the next budget notification may run the refresher again.
     */
    void startupRecoveryAttempted() { startupWakeScheduled.set(false); }
    /**
     * Recovery needs enough CONTROL bytes for a full startup once this lane's own charges return.
     * If retiring credits are 4 288, CONTROL must show at least 704 available, since 704 + 64 + 4
     * 288 = 5 056, and REALTIME must have 192.
     */
    boolean startupRecoveryAvailable() {
        return !closed && startupUnavailable
                && sharedBudget.availableBytes(NearbyMemoryBudget.Category.CONTROL)
                + 64L + startupRetiringCredits >= 5_056L
                && sharedBudget.availableBytes(NearbyMemoryBudget.Category.REALTIME) >= 192L;
    }
    /**
     * 4 992 is 5 056 minus 64, so the observer wakes at the same point where
     * startupRecoveryAvailable starts to pass.
     */
    private long startupRequestedHeadroom() {
        return Math.max(0L, 4_992L - startupRetiringCredits);
    }
    /**
     * Gate for every public entry point; false after close or when startup failed.
     */
    final boolean operational() { return !closed && !startupUnavailable; }
    /**
     * Turns routing's next-hop peers into local endpoints through directRoutes, skipping peers
     * without a direct endpoint, and publishes the result as an unmodifiable map.
     */
    private void publishRoutes(long now) {
        Map hops = routing.nextHopSnapshot(now);
        // The rebuild is skipped when both the hop snapshot and directRoutes are the same objects
        // as last time; apply keeps the old directRoutes object when its contents are equal, which
        // helps this check.
        if (hops != publishedHops || directRoutes != publishedDirect) {
            Map next = new HashMap();
            for (Map.Entry destination : (Set<Map.Entry>) hops.entrySet()) {
                Set endpoints = new HashSet();
                for (String hop : (Set<String>) destination.getValue()) {
                    String endpoint = directRoutes.get(hop);
                    if (endpoint != null) endpoints.add(endpoint);
                }
                next.put(destination.getKey(), Collections.unmodifiableSet(endpoints));
            }
            reachable = Collections.unmodifiableMap(next);
            publishedHops = hops;
            publishedDirect = directRoutes;
        }
        // The timestamp is updated even when the map was not rebuilt.
        reachableAt = now;
    }
    /**
     * Reports 2 while congestionUntil lies ahead, otherwise 0.
     */
    int pressure() { return SystemClock.elapsedRealtime() < congestionUntil ? 2 : 0; }
    /**
     * Charges 128 bytes plus the requested bytes plus two per key character. For a 26-character
     * key and 192 bytes that is 128 + 192 + 52 = 372. The new credit is stored before the old one
     * for that key is closed, so each key holds one credit; on refusal it returns false and
     * callers skip storing their state.
     */
    private boolean reserveState(String key, long bytes) {
        MediaResources.Credit credit = controlResources.tryAcquire(128L + bytes + key.length() * 2L);
        if (credit == null) return false;
        MediaResources.Credit previous;
        try {
            previous = stateCredits.put(key, credit);
        } catch (RuntimeException | Error failure) {
            try {
                credit.close();
            } catch (RuntimeException | Error closeFailure) {
                if (closeFailure != failure) failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
        // Closing after the map update means a throwing put leaves the old credit in place.
        if (previous != null) previous.close();
        return true;
    }
    /**
     * Clears both the credit and any time-based expiry for the key.
     */
    final void releaseState(String key) {
        routeCreditExpiry.remove(key);
        MediaResources.Credit credit = stateCredits.remove(key);
        if (credit != null) credit.close();
    }
    /**
     * Used when peer metadata is wiped as a whole, on deactivation, invalidation or close.
     */
    private void releaseStates() {
        for (MediaResources.Credit credit : stateCredits.values()) credit.close();
        stateCredits.clear();
        routeCreditExpiry.clear();
    }
    // Rough memory estimate of one topology snapshot, charged against the control budget.
    private static long topologyBytes(Set endpoints, Map routes, Map keys,
            Map directRoutes, Map endpointPeers, Set publicEndpoints, Map alternatePaths) {
        // Example: 2 endpoints, 3 routes, 3 keys, 2 direct routes, 2 endpoint peers, 1 public
        // endpoint and one alternate set of 2 give 1 024 + 96 + 480 + 48 + 192 + 160 = 2 000
        // bytes.
        long bytes = 1_024L + endpoints.size() * 48L + (routes.size() + keys.size()
                + directRoutes.size() + endpointPeers.size()) * 48L
                + publicEndpoints.size() * 48L + endpointPeers.size() * 96L;
        // Each alternate set costs 64 plus 48 per member.
        for (Object value : alternatePaths.values()) bytes += ((Set) value).size() * 48L + 64L;
        return bytes;
    }
    /**
     * Silently drops the task when the lane is not operational.
     */
    void dispatchDelivery(Runnable task) { if (operational()) handler.post(task); }
    /**
     * Closing an AutoCloseable task releases what it owns whether or not it ran; OwnedWork and the
     * Update classes clear their reference on close, so a second close does nothing.
     */
    private static void retireWork(Runnable task) {
        if (task instanceof AutoCloseable) {
            try {
                ((AutoCloseable) task).close();
            } catch (Exception ignored) {}
        }
    }
    /**
     * Replaces the set of stream-capable endpoints. The copy and its credit (384 plus 48 per
     * endpoint) are made on the caller thread, and the swap runs on handler through the control
     * queue.
     */
    void streamingEndpoints(Set endpoints) {
        if (!operational()) return;
        // A refused credit drops the update and leaves the old set in place.
        MediaResources.Credit credit = controlResources.tryAcquire(384L + endpoints.size() * 48L);
        if (credit == null) return;
        Set copy;
        try {
            bootstrap.beforePublish("streaming");
            copy = new HashSet(endpoints);
        } catch (RuntimeException | Error failure) {
            try {
                credit.close();
            } catch (RuntimeException | Error closeFailure) {
                if (closeFailure != failure) failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
        // Owns the credit until run hands it to streamingCredit; if the task is retired without
        // running, close releases it instead.
        final class Update implements Runnable, AutoCloseable {
            private MediaResources.Credit owned = credit;
            @Override public void run() {
                try {
                    if (!operational()) return;
                    streamingEndpoints = copy;
                    MediaResources.Credit previous = streamingCredit;
                    streamingCredit = owned;
                    owned = null;
                    if (previous != null) previous.close();
                    // Streams to endpoints that left the set are closed, in both directions.
                    List outgoing = new ArrayList(outgoingStreams.keySet());
                    for (Object endpoint : outgoing) {
                        if (!copy.contains((String) endpoint)) closeOutgoingStream((String) endpoint);
                    }
                    List incoming = new ArrayList(incomingStreams.keySet());
                    for (Object endpoint : incoming) {
                        if (!copy.contains((String) endpoint)) closeIncomingStream((String) endpoint);
                    }
                } finally {
                    close();
                }
            }
            @Override public void close() {
                MediaResources.Credit local = owned;
                owned = null;
                if (local != null) local.close();
            }
        }
        // If offer throws, the credit is closed here and the exception rethrown.
        try {
            if (controlWork.offer(false, new Update(), SystemClock.elapsedRealtime())) {
                scheduleControl();
            }
        } catch (RuntimeException | Error failure) {
            try {
                credit.close();
            } catch (RuntimeException | Error closeFailure) {
                if (closeFailure != failure) failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }
    /**
     * Ends the pipe so the stream payload finishes, releases the stream's logical credit and
     * cancels the payload with the transport.
     */
    private void closeOutgoingStream(String endpoint) {
        OutgoingStream stream = outgoingStreams.remove(endpoint);
        if (stream != null) {
            stream.pipe.close();
            stream.retireLogical();
            transport.cancelPayload(stream.payload.getId());
        }
    }
    /**
     * stop closes the input, which ends the reader thread's loop; the payload is then cancelled.
     */
    private void closeIncomingStream(String endpoint) {
        IncomingStream stream = incomingStreams.remove(endpoint);
        if (stream != null) {
            stream.stop();
            transport.cancelPayload(stream.id);
        }
    }
    /**
     * Backs stream() off this endpoint for 3 s; the state charge is taken only for the first
     * entry, and if it is refused no backoff is recorded.
     */
    private void rememberStreamRetry(String endpoint) {
        if (!streamRetry.containsKey(endpoint)
                && !reserveState("streamRetry:" + endpoint, 192L)) return;
        streamRetry.put(endpoint, SystemClock.elapsedRealtime() + 3_000L);
    }
    /**
     * Closes streams whose link is gone, or that were idle more than 1.5 s, and all of them when
     * inactive.
     */
    final void pruneStreams(long now) {
        List outgoing = new ArrayList(outgoingStreams.keySet());
        for (Object endpoint : outgoing) {
            if (!active || !links.containsKey((String) endpoint)
                    || now - outgoingStreams.get((String) endpoint).touched > 1_500L) {
                closeOutgoingStream((String) endpoint);
            }
        }
        List incoming = new ArrayList(incomingStreams.keySet());
        for (Object endpoint : incoming) {
            if (!active || !links.containsKey((String) endpoint)
                    || now - incomingStreams.get((String) endpoint).touched > 1_500L) {
                closeIncomingStream((String) endpoint);
            }
        }
        // Entry values are deadlines, so an entry lingers 10 s past its deadline: a failure at 100
        // 000 sets 103 000 and is removed once now exceeds 113 000.
        streamRetry.entrySet().removeIf(entry -> {
            boolean expired = now - entry.getValue() > 10_000L;
            if (expired) releaseState("streamRetry:" + entry.getKey());
            return expired;
        });
    }
    /**
     * Takes an incoming stream payload from the transport thread, charges 1 536 bytes plus two per
     * endpoint character, and posts registration to handler; if it is rejected, the payload is
     * cancelled and its input closed.
     */
    void receiveStream(String endpoint, Payload payload) {
        if (!operational()) {
            transport.cancelPayload(payload.getId());
            try {
                payload.asStream().asInputStream().close();
            } catch (Exception ignored) {}
            return;
        }
        // The credit belongs to the IncomingStream from here on and is released by its close.
        MediaResources.Credit owner = resources.tryAcquire(1_536 + endpoint.length() * 2L);
        if (owner == null) {
            transport.cancelPayload(payload.getId());
            try {
                payload.asStream().asInputStream().close();
            } catch (Exception ignored) {}
            return;
        }
        IncomingStream stream;
        try {
            stream = new IncomingStream(payload.getId(), Objects.requireNonNull(
                    bootstrap.input(payload), "media input"), owner);
        } catch (RuntimeException | Error failure) {
            try {
                owner.close();
            } catch (RuntimeException | Error closeFailure) {
                if (closeFailure != failure) failure.addSuppressed(closeFailure);
            }
            try {
                transport.cancelPayload(payload.getId());
            } catch (RuntimeException | Error closeFailure) {
                if (closeFailure != failure) failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
        // If the looper has quit, the post fails and the stream is closed at once so its credit
        // returns.
        if (!handler.post(() -> {
            // One incoming stream per endpoint: a second one, or one from an endpoint not
            // streaming, unknown or blocked, is cancelled and closed.
            if (closed || !active || !streamingEndpoints.contains(endpoint)
                    || !endpointPeers.containsKey(endpoint)
                    || NearbySettings.blocked(endpointPeers.get(endpoint))
                    || incomingStreams.containsKey(endpoint)) {
                transport.cancelPayload(payload.getId());
                stream.close();
                return;
            }
            // The existing link is remembered so rollback removes only a link created by this
            // attempt.
            Link previous = links.get(endpoint);
            Link created = null;
            try {
                created = linkAt(endpoint);
                if (created == null) {
                    transport.cancelPayload(payload.getId());
                    stream.close();
                    return;
                }
                bootstrap.beforePublish("incoming");
                incomingStreams.put(endpoint, stream);
                touchMedia();
                // The reader reads a fixed header int, then length-prefixed frames, each passed to
                // receive, until the lane closes or the stream errors.
                Thread reader = bootstrap.reader(() -> {
                    try (DataInputStream input = new DataInputStream(stream.input)) {
                        // Every stream starts with a fixed version header.
                        if (input.readInt() != 0x54474d31) throw new IOException("media stream version");
                        // Each iteration charges scratch memory for one frame and releases it once
                        // receive has taken its own copy.
                        while (!closed) {
                            int size = input.readInt();
                            // Seven is the smallest size that has a byte at index 6 to check; 24
                            // 576 matches receive's upper limit.
                            if (size < 7 || size > 24_576) throw new IOException("media stream length");
                            MediaResources.Credit scratch = resources.tryAcquire(64L + size);
                            if (scratch == null) throw new IOException("media receive memory pressure");
                            try {
                                byte[] raw = new byte[size];
                                input.readFully(raw);
                                // Same first-byte and type checks as receive, so a bad frame ends
                                // the stream instead of being silently dropped.
                                if (raw[0] != 7 || (raw[6] != 2 && raw[6] != 3)) {
                                    throw new IOException("media stream type");
                                }
                                stream.touched = SystemClock.elapsedRealtime();
                                streamReceived += 1;
                                // The raw bytes go through receive's normal queue, so stream
                                // frames get the same replay and admission checks as byte
                                // payloads.
                                receive(endpoint, raw);
                            } finally {
                                scratch.close();
                            }
                        }
                    } catch (IOException ignored) {
                    } finally {
                        // On exit the registration is removed on handler only if it still refers
                        // to this stream, so a newer stream for the endpoint is left alone.
                        stream.stop();
                        if (!handler.post(() -> {
                            try {
                                if (incomingStreams.get(endpoint) == stream) closeIncomingStream(endpoint);
                            } finally {
                                stream.close();
                            }
                        })) {
                            stream.close();
                        }
                    }
                });
                Objects.requireNonNull(reader, "media reader").setDaemon(true);
                reader.start();
            } catch (RuntimeException failure) {
                cleanupUnstartedStream(endpoint, stream, previous, created, failure);
                streamFailures += 1;
            } catch (Error failure) {
                cleanupUnstartedStream(endpoint, stream, previous, created, failure);
                throw failure;
            }
        })) stream.close();
    }
    /**
     * Each cleanup step has its own try so one failing step does not skip the rest, and each
     * secondary failure is attached to the first.
     */
    private void cleanupUnstartedStream(String endpoint, IncomingStream stream,
            Link previous, Link created, Throwable failure) {
        try {
            incomingStreams.remove(endpoint, stream);
        } catch (RuntimeException | Error cleanupFailure) {
            if (cleanupFailure != failure) failure.addSuppressed(cleanupFailure);
        }
        try {
            stream.close();
        } catch (RuntimeException | Error cleanupFailure) {
            if (cleanupFailure != failure) failure.addSuppressed(cleanupFailure);
        }
        try {
            rollbackUnstartedStreamLink(endpoint, previous, created);
        } catch (RuntimeException | Error cleanupFailure) {
            if (cleanupFailure != failure) failure.addSuppressed(cleanupFailure);
        }
        try {
            transport.cancelPayload(stream.id);
        } catch (RuntimeException | Error cleanupFailure) {
            if (cleanupFailure != failure) failure.addSuppressed(cleanupFailure);
        }
    }
    /**
     * Removes the link only if this attempt created it and nothing has used it yet: no frames,
     * transfers, queues or streams in either direction.
     */
    private void rollbackUnstartedStreamLink(String endpoint, Link previous, Link created) {
        Link current = links.get(endpoint);
        if (previous == null && created != null && current == created
                && current.frames == 0 && current.transfers.isEmpty()
                && current.streams.isEmpty()
                && !incomingStreams.containsKey(endpoint)
                && !outgoingStreams.containsKey(endpoint)) {
            links.remove(endpoint);
            clearLink(current);
        }
    }
    /**
     * Sends a frame through the endpoint's outgoing stream, opening one on first use. It returns
     * false when the endpoint is not streaming, is owned by NearbyLanTransport, is in retry
     * backoff or memory is short; pump then sends a byte payload instead.
     */
    private boolean stream(String endpoint, Frame frame) {
        long now = SystemClock.elapsedRealtime();
        if (!streamingEndpoints.contains(endpoint) || NearbyLanTransport.owns(endpoint)
                || now < streamRetry.getOrDefault(endpoint, 0L)) {
            return false;
        }
        OutgoingStream stream = outgoingStreams.get(endpoint);
        if (stream == null) {
            // The pipe costs 896 bytes plus two per endpoint character; the stream record costs
            // another 256 plus two per character.
            MediaResources.Credit pipeOwner = resources.tryAcquire(896L + endpoint.length() * 2L);
            if (pipeOwner == null) return false;
            MediaStreamPipe pipe;
            try {
                bootstrap.beforePublish("pipe");
                pipe = new MediaStreamPipe(SystemClock::elapsedRealtime, resources);
            } catch (RuntimeException | Error failure) {
                try {
                    pipeOwner.close();
                } catch (RuntimeException | Error closeFailure) {
                    if (closeFailure != failure) failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
            MediaResources.Credit streamOwner = resources.tryAcquire(256L + endpoint.length() * 2L);
            if (streamOwner == null) {
                pipeOwner.close();
                pipe.close();
                return false;
            }
            OutgoingStream created;
            try {
                // The constructor stores pipeOwner as owner, released by close, and streamOwner as
                // logicalOwner, released by retireLogical.
                created = new OutgoingStream(pipe, pipeOwner, streamOwner);
            } catch (RuntimeException | Error failure) {
                pipeOwner.close();
                streamOwner.close();
                pipe.close();
                throw failure;
            }
            try {
                bootstrap.beforePublish("outgoing");
                outgoingStreams.put(endpoint, created);
            } catch (RuntimeException | Error failure) {
                try {
                    created.retireLogical();
                } catch (RuntimeException | Error cancelFailure) {
                    if (cancelFailure != failure) failure.addSuppressed(cancelFailure);
                }
                try {
                    created.close();
                } catch (RuntimeException | Error cancelFailure) {
                    if (cancelFailure != failure) failure.addSuppressed(cancelFailure);
                }
                throw failure;
            }
            // A failed send is handled on handler, and only if the map still holds this stream, so
            // a newer one is left alone; the endpoint then backs off for 3 s.
            transport.sendOwnedStream(endpoint, created.payload, created)
                    .addOnFailureListener(failure -> handler.post(() -> {
                        if (outgoingStreams.get(endpoint) == created) {
                            closeOutgoingStream(endpoint);
                            rememberStreamRetry(endpoint);
                            streamFailures += 1;
                        }
                    }));
            stream = created;
        }
        stream.touched = now;
        // Returns true even when the pipe refuses the frame, so pump closes the frame either way;
        // only accepted frames count as sent.
        if (stream.pipe.offerOwned(frame.owned, frame.type == 2)) streamSent += 1;
        touchMedia();
        return true;
    }
    /**
     * For a lane that failed at startup, setting the refresher is what arms the startup observer.
     */
    void setTopologyRefresher(Runnable refresher) {
        topologyRefresher = refresher;
        if (startupUnavailable) watchStartupRecovery();
    }
    /**
     * Runs under startupLock, which close also takes, so an observer cannot be registered after
     * close has released the others.
     */
    private void watchStartupRecovery() {
        synchronized (startupLock) {
            if (closed || wakeSlot == null || startupObserver != null
                    || topologyRefresher == null) return;
            // The callback runs the refresher at most once until startupRecoveryAttempted resets
            // the flag, and only while recovery would actually succeed.
            startupObserver = sharedBudget.onAvailable(
                    NearbyMemoryBudget.Category.CONTROL, startupRequestedHeadroom(), () -> {
                Runnable refresher = topologyRefresher;
                if (startupRecoveryAvailable() && refresher != null
                        && startupWakeScheduled.compareAndSet(false, true)) refresher.run();
            }, wakeSlot);
            if (closed && startupObserver != null) {
                startupObserver.close();
                startupObserver = null;
            }
        }
    }
    /**
     * Called from any thread with the owner's current maps; they are stored by reference, so the
     * caller must not change them afterwards.
     */
    void updateSnapshot(String local, boolean active, boolean relay, Set endpoints, Map routes,
            Map keys, Map directRoutes, Map endpointPeers,
            Set publicEndpoints, Map alternatePaths) {
        if (!operational()) return;
        // Versions increase per call and order snapshots against refusal fences.
        long version = topologyCalls.incrementAndGet();
        // A new snapshot answers any earlier refresh request, so the recovery observer may ask
        // again.
        topologyRefreshScheduled.set(false);
        Topology pending = pendingTopology.get();
        // When the pending snapshot already holds these exact objects, it is reused without a
        // second charge and only rescheduled.
        if (!topologyBlocked && pending != null && pending.self.equals(local)
                && pending.active == active && pending.relay == relay
                && pending.endpoints == endpoints && pending.routes == routes
                && pending.keys == keys && pending.directRoutes == directRoutes
                && pending.endpointPeers == endpointPeers
                && pending.publicEndpoints == publicEndpoints
                && pending.alternatePaths == alternatePaths) {
            scheduleTopology();
            return;
        }
        long bytes = topologyBytes(endpoints, routes, keys, directRoutes, endpointPeers,
                publicEndpoints, alternatePaths);
        // A refused charge records its version and size and blocks media; applyTopology then tears
        // state down and arms a recovery observer.
        MediaResources.Credit owner = controlResources.tryAcquire(bytes);
        if (owner == null) {
            // The lock keeps the fence at the highest refused version when refusals race from
            // several threads.
            synchronized (topologyCalls) {
                if (version > topologyRefusalFence) {
                    refusedTopologyBytes = bytes;
                    topologyRefusalFence = version;
                    topologyBlocked = true;
                }
            }
            scheduleTopology();
            return;
        }
        Topology next;
        try {
            next = new Topology(local, active, relay, endpoints, routes, keys, directRoutes,
                    endpointPeers, publicEndpoints, alternatePaths, owner, version);
        } catch (RuntimeException | Error failure) {
            owner.close();
            throw failure;
        }
        // The newest snapshot wins; the one it replaces never gets applied, and its credit is
        // released.
        Topology replaced = pendingTopology.getAndSet(next);
        if (replaced != null) replaced.owner.close();
        scheduleTopology();
    }
    /**
     * If the post fails because the looper is gone, the pending snapshot is dropped together with
     * its credit.
     */
    private void scheduleTopology() {
        if (closed || !topologyScheduled.compareAndSet(false, true)) return;
        if (!handler.post(applyTopology)) {
            topologyScheduled.set(false);
            Topology pending = pendingTopology.getAndSet(null);
            if (pending != null) pending.owner.close();
        }
    }
    /**
     * Full teardown used while the budget refuses snapshots: queues, streams, transfers, links,
     * adverts, UDP, routing, peer metadata, replay windows and keys all go, and the applied
     * snapshot's credit is released.
     */
    private void invalidateTopology() {
        active = false;
        // Marks this refusal as handled, so applyTopology's finally does not reschedule for it.
        topologyInvalidatedFence = topologyRefusalFence;
        work.clear();
        controlWork.clear();
        List outgoing = new ArrayList(outgoingStreams.keySet());
        for (Object endpoint : outgoing) closeOutgoingStream((String) endpoint);
        List incoming = new ArrayList(incomingStreams.keySet());
        for (Object endpoint : incoming) closeIncomingStream((String) endpoint);
        for (Link link : links.values()) {
            List ids = new ArrayList(link.transfers.keySet());
            for (Object id : ids) cancel(link, (Long) id);
            clearLink(link);
        }
        links.clear();
        blockedExecution.clear();
        refreshExecutionObserver();
        closeAdvert();
        if (udp != null) closeUdp();
        routing.clear();
        adverts.clear();
        udpOffers.clear();
        mediaPeers.clear();
        mediaDestinations.clear();
        probeStates.clear();
        pendingProbes.clear();
        releaseStates();
        authenticated.close();
        transit.close();
        budget.close();
        keys = Collections.emptyMap();
        routes = Collections.emptyMap();
        directRoutes = Collections.emptyMap();
        endpointPeers = Collections.emptyMap();
        peerEndpoints = Collections.emptyMap();
        publicEndpoints = Collections.emptySet();
        alternatePaths = Collections.emptyMap();
        reachable = Collections.emptyMap();
        publishedHops = Collections.emptyMap();
        publishedDirect = Collections.emptyMap();
        // Releasing the applied snapshot means its charge no longer competes with the snapshot
        // awaiting memory.
        if (appliedTopology != null) {
            appliedTopology.owner.close();
            appliedTopology = null;
        }
        // Removing these callbacks stops periodic work from re-creating state while blocked.
        handler.removeCallbacks(maintenance);
        handler.removeCallbacks(advertisePage);
        handler.removeCallbacks(announce);
        handler.removeCallbacks(idlePrune);
        maintenanceScheduled = false;
    }
    /**
     * Replaces any earlier observer with one waiting for the refused snapshot's size in CONTROL.
     */
    private void watchTopologyRecovery() {
        if (topologyObserver != null) {
            topologyObserver.close();
            topologyObserver = null;
        }
        if (closed || !topologyBlocked || topologyWakeSlot == null) return;
        // topologyWakeSlot is what the budget holds for this observer.
        topologyObserver = sharedBudget.onAvailable(NearbyMemoryBudget.Category.CONTROL,
                refusedTopologyBytes, () -> {
            Runnable refresher = topologyRefresher;
            // At most one refresh is in flight; updateSnapshot clears the flag, and a failed post
            // clears it here so a later wake can retry.
            if (refresher != null && topologyRefreshScheduled.compareAndSet(false, true)
                    && !handler.post(() -> {
                        if (!closed && topologyBlocked) refresher.run();
                    })) {
                topologyRefreshScheduled.set(false);
            }
        }, topologyWakeSlot);
    }
    /**
     * Installs a snapshot on handler, pruning everything the new rules forbid before swapping the
     * maps, so pump and route never see queued frames that break the new rules.
     */
    private void apply(Topology topology) {
        topologyApplied += 1;
        Topology previous = appliedTopology;
        appliedTopology = topology;
        // A change in identity, relay mode, public endpoints or endpoint peers closes every
        // outgoing stream, since frames already in a pipe cannot be checked again.
        if (!self.equals(topology.self) || relay != topology.relay
                || !publicEndpoints.equals(topology.publicEndpoints)
                || !endpointPeers.equals(topology.endpointPeers)) {
            List outgoing = new ArrayList(outgoingStreams.keySet());
            for (Object endpoint : outgoing) closeOutgoingStream((String) endpoint);
        }
        // In-flight transfers are checked one by one; a queue is checked by its head frame only,
        // because frames in one queue share from, to and type.
        for (Map.Entry<String, Link> current : links.entrySet()) {
            Link link = current.getValue();
            String peer = (String) topology.endpointPeers.get(current.getKey());
            boolean publicEndpoint = topology.publicEndpoints.contains(current.getKey());
            // Iterating a copy lets cancel remove entries from link.transfers safely.
            for (Map.Entry<Long, Transfer> transfer : new ArrayList<>(link.transfers.entrySet())) {
                if (!allowed(transfer.getValue().frame, topology.self, topology.relay)
                        || !egressAllowed(transfer.getValue().frame, peer, publicEndpoint)) {
                    cancel(link, transfer.getKey());
                }
            }
            // A queue whose head is no longer allowed is emptied, its frames closed and the queue
            // removed.
            Iterator iterator = link.streams.entrySet().iterator();
            while (iterator.hasNext()) {
                FrameQueue queue = (FrameQueue) ((Map.Entry) iterator.next()).getValue();
                if (!queue.isEmpty()
                        && (!allowed(queue.peekFirst(), topology.self, topology.relay)
                        || !egressAllowed(queue.peekFirst(), peer,
                                publicEndpoint))) {
                    while (!queue.isEmpty()) remove(link, queue).close();
                    iterator.remove();
                }
            }
        }
        // Adverts must be refreshed on activation, on an identity change or when direct routes
        // differ in content.
        boolean refreshAdverts = (!active && topology.active)
                || !self.equals(topology.self) || !directRoutes.equals(topology.directRoutes);
        // peerEndpoints is rebuilt only when endpointPeers changes, with each list sorted.
        if (!endpointPeers.equals(topology.endpointPeers)) {
            Map<String, List<String>> peers = new HashMap<>();
            for (Map.Entry entry : (Set<Map.Entry>) topology.endpointPeers.entrySet()) {
                peers.computeIfAbsent((String) entry.getValue(), ignored -> new ArrayList<String>())
                        .add((String) entry.getKey());
            }
            for (Object value : peers.values()) Collections.sort((List<String>) value);
            peerEndpoints = peers;
        }
        self = topology.self;
        active = topology.active;
        relay = topology.relay;
        // directRoutes keeps its old object when contents are equal, because refreshAdverts is
        // true whenever they differ.
        if (refreshAdverts) directRoutes = topology.directRoutes;
        endpointPeers = topology.endpointPeers;
        publicEndpoints = topology.publicEndpoints;
        routes = topology.routes;
        keys = topology.keys;
        alternatePaths = topology.alternatePaths;
        // Learned routes survive only if probePathAllowed still accepts them under the new maps.
        routing.retainLearned(this::probePathAllowed);
        // Peers that lost their direct route lose adverts, UDP offers, media status, route state
        // and learned paths.
        if (refreshAdverts) {
            routing.neighbours(self, directRoutes.keySet());
            Set<String> peers = new HashSet<>(adverts.keySet());
            peers.addAll(udpOffers.keySet());
            peers.addAll(mediaPeers.keySet());
            for (String peer : peers) if (!directRoutes.containsKey(peer)) removePeerMetadata(peer);
        }
        // Routes are republished before UDP and links are touched, so reachable matches the new
        // maps.
        publishRoutes(SystemClock.elapsedRealtime());
        // UDP update failures are ignored; maintenance can recreate the link later.
        if (udp != null) {
            try {
                udp.update(self, keys, directRoutes.keySet());
            } catch (Exception ignored) {}
        }
        // Links to endpoints missing from the snapshot, or every link when inactive, lose their
        // transfers, blocked state and queues.
        for (Iterator<Map.Entry<String, Link>> iterator = links.entrySet().iterator();
             iterator.hasNext(); ) {
            Map.Entry<String, Link> entry = iterator.next();
            if (!active || !topology.endpoints.contains(entry.getKey())) {
                List transfers = new ArrayList(entry.getValue().transfers.keySet());
                for (Object id : transfers) cancel(entry.getValue(), (Long) id);
                blockedExecution.remove(entry.getKey());
                clearLink(entry.getValue());
                iterator.remove();
            }
        }
        pruneStreams(SystemClock.elapsedRealtime());
        if (active && refreshAdverts) announceSoon();
        // Deactivation also drops queued work and all peer metadata and stops the periodic
        // runnables.
        if (!active) {
            mediaDestinations.clear();
            mediaPeers.clear();
            work.clear();
            controlWork.clear();
            probeStates.clear();
            pendingProbes.clear();
            closeAdvert();
            adverts.clear();
            udpOffers.clear();
            routing.clear();
            reachable = Collections.emptyMap();
            publishedHops = Collections.emptyMap();
            publishedDirect = Collections.emptyMap();
            releaseStates();
            authenticated.close();
            transit.close();
            budget.close();
            handler.removeCallbacks(advertisePage);
            handler.removeCallbacks(maintenance);
            handler.removeCallbacks(idlePrune);
            maintenanceScheduled = false;
            if (udp != null) closeUdp();
        } else {
            // While active, every link is pumped, since the new rules may let held frames go.
            for (Map.Entry link : links.entrySet()) {
                pump((String) link.getKey(), (Link) link.getValue());
            }
        }
        // The previous snapshot's credit is released only after the new one is in place.
        if (previous != null) previous.owner.close();
        refreshExecutionObserver();
    }
    /**
     * Type 2 tasks are offered with the priority flag set.
     */
    private void execute(int priority, Runnable task) {
        if (!operational()) {
            retireWork(task);
            return;
        }
        if (!work.offer(priority == 2, task, SystemClock.elapsedRealtime())) {
            return;
        }
        scheduleWork();
    }
    /**
     * A failed post means the looper is gone, so the queued work is cleared instead of left
     * waiting.
     */
    private void scheduleWork() {
        if (closed || !workScheduled.compareAndSet(false, true)) return;
        if (!handler.post(drainWork)) {
            workScheduled.set(false);
            work.clear();
        }
    }
    /**
     * Restarts the maintenance chain after it ended during an idle period.
     */
    private void touchMedia() {
        lastMedia = SystemClock.elapsedRealtime();
        if (!maintenanceScheduled) {
            maintenanceScheduled = true;
            handler.post(maintenance);
        }
    }
    /**
     * Records a direct neighbour as a media peer if its state can be charged; the first sighting
     * schedules an advert within 200 ms so the new peer learns paths quickly.
     */
    private void touchPeer(String peer) {
        if (peer != null && directRoutes.containsKey(peer)
                && (mediaPeers.containsKey(peer) || reserveState("mediaPeer:" + peer, 192L))
                && mediaPeers.put(peer, SystemClock.elapsedRealtime()) == null) {
            announceSoon();
        }
    }
    /**
     * Timestamps a destination so advertise includes a path to it for the next 10 s; if state
     * cannot be charged, it is not recorded.
     */
    private void rememberDestination(String destination) {
        if (!mediaDestinations.containsKey(destination)
                && !reserveState("destination:" + destination, 192L)) return;
        mediaDestinations.put(destination, SystemClock.elapsedRealtime());
    }
    /**
     * Example: with lastMedia 0, meaning no media yet, the lane is never hot.
     */
    final boolean hot(long now) { return active && lastMedia > 0L && now - lastMedia < 10_000L; }
    /**
     * Copies the caller's bytes into REALTIME memory so later mutation by the caller cannot affect
     * queued work.
     */
    private MediaResources.Buffer admitInput(byte[] payload, int type) {
        MediaResources.Buffer owned = resources.tryCopy(payload);
        // Type 2 input may evict queued work via dropOldestVideo, one item per retry, until the
        // copy fits or nothing more can be dropped.
        if (type == 2) {
            while (owned == null && work.dropOldestVideo()) owned = resources.tryCopy(payload);
        }
        return owned;
    }
    /**
     * Sends through the mesh to an identity. Input is dropped without notice when the lane is
     * down, the payload is null or over 24 448 bytes, or the type is not 2 or 3.
     */
    void send(String destination, int type, byte[] payload) {
        if (!operational() || payload == null || payload.length > 24_448
                || (type != 2 && type != 3)) {
            return;
        }
        // A null copy means the budget refused even after eviction, so the payload is dropped.
        MediaResources.Buffer owned = admitInput(payload, type);
        if (owned == null) return;
        try {
            // Runs on handler: encrypt with the destination's key, record the packet id and route
            // it as locally originated; any exception only drops this packet.
            execute(type, new OwnedWork(owned, source -> {
                try {
                    SecretKeySpec key = (SecretKeySpec) keys.get(destination);
                    if (self.equals(destination) || key == null
                            || NearbySettings.blocked(destination)) return;
                    touchMedia();
                    MeshPacket packet = MeshPacket.encrypt(key, self, destination, type,
                            source, System.currentTimeMillis());
                    // The id sits in the replay window for 6 s alongside delivered ids.
                    authenticated.remember(self, packet.id,
                            SystemClock.elapsedRealtime(), 6_000L);
                    route(packet, null);
                } catch (Exception ignored) {}
            }));
        } catch (RuntimeException | Error failure) {
            try {
                owned.close();
            } catch (RuntimeException | Error suppressed) {
                if (suppressed != failure) failure.addSuppressed(suppressed);
            }
            throw failure;
        }
    }
    /**
     * Applied through the control queue on handler; a null value clears the restriction.
     */
    void setDirectMediaPeer(String value) {
        if (!operational()) return;
        String peer = value == null ? "" : value;
        // If the credit is refused, the update is silently skipped.
        MediaResources.Credit credit = controlResources.tryAcquire(192L + peer.length() * 2L);
        final class Update implements Runnable, AutoCloseable {
            @Override public void run() {
                try {
                    directMediaPeer = peer;
                } finally {
                    close();
                }
            }
            @Override public void close() { credit.close(); }
        }
        if (credit != null && controlWork.offer(false, new Update(),
                SystemClock.elapsedRealtime())) {
            scheduleControl();
        }
    }
    /**
     * Sends to a neighbour identity, preferring the UDP link and falling back to a queued frame on
     * the chosen endpoint.
     */
    void sendDirect(String endpoint, int type, byte[] payload) {
        if (!operational() || payload == null || payload.length > 24_448
                || (type != 2 && type != 3)) {
            return;
        }
        MediaResources.Buffer owned = admitInput(payload, type);
        if (owned == null) return;
        try {
            execute(type, new OwnedWork(owned, source -> {
                try {
                    // A peer's direct endpoint is used first; only directMediaPeer may fall back
                    // to its routed endpoint.
                    String hop = directRoutes.get(endpoint);
                    if (hop == null && endpoint.equals(directMediaPeer)) hop = routes.get(endpoint);
                    // physical may replace the hop with a healthier endpoint to the same next
                    // peer.
                    hop = physical(peerAt(hop), hop);
                    SecretKeySpec key = (SecretKeySpec) keys.get(endpoint);
                    Link link = linkAt(hop);
                    if (self.equals(endpoint) || key == null || link == null
                            || NearbySettings.blocked(endpoint)) return;
                    touchMedia();
                    touchPeer(peerAt(hop));
                    rememberDestination(endpoint);
                    MeshPacket packet = MeshPacket.encrypt(key, self, endpoint, type,
                            source, System.currentTimeMillis());
                    authenticated.remember(self, packet.id,
                            SystemClock.elapsedRealtime(), 6_000L);
                    byte[] wire = packet.wire();
                    // A negative allowance means the transport will not take the bytes, so the
                    // packet is dropped.
                    long allowance = transport.mediaExecutionAllowanceBytes(hop, wire.length);
                    if (allowance < 0L) return;
                    MediaResources.Buffer shared = resources.tryAdopt(wire, allowance);
                    if (shared == null) return;
                    try {
                        // UDP success raises the endpoint's media priority with the transport and
                        // skips the queue.
                        if (udp != null && udp.send(endpoint, shared.bytes(), type)) {
                            if (type == 2) udpAudioSent += 1;
                            transport.prioritizeMedia(endpoint);
                        } else {
                            if (type == 2) carrierAudioSent += 1;
                            // The frame takes its own 512-byte retain of the shared wire buffer;
                            // the finally releases this method's hold either way.
                            MediaResources.Buffer queued = shared.retain(512L);
                            if (queued != null) {
                                enqueue(hop, link, frame(packet, queued,
                                        SystemClock.elapsedRealtime()));
                            }
                        }
                    } finally {
                        shared.close();
                    }
                } catch (Exception ignored) {}
            }));
        } catch (RuntimeException | Error failure) {
            try {
                owned.close();
            } catch (RuntimeException | Error suppressed) {
                if (suppressed != failure) failure.addSuppressed(suppressed);
            }
            throw failure;
        }
    }
    /**
     * sender is an endpoint. Cheap header checks run before any copy: byte 0 must be 7, byte 6
     * must be 2 or 3, and the length must be 7 to 24 576.
     */
    void receive(String sender, byte[] bytes) {
        if (!operational() || bytes == null || bytes.length <= 6 || bytes.length > 24_576
                || bytes[0] != 7
                || (bytes[6] != 2 && bytes[6] != 3)) {
            return;
        }
        MediaResources.Buffer owned = admitInput(bytes, bytes[6]);
        if (owned == null) return;
        try {
            // Type 2 input goes in with the priority flag, like outbound work.
            execute(bytes[6], new OwnedWork(owned, source -> {
                try {
                    long now = SystemClock.elapsedRealtime();
                    // Bytes from an endpoint with no link or unknown peer are dropped before
                    // parsing.
                    if (linkAt(sender) == null || !endpointPeers.containsKey(sender)) return;
                    // Admission is checked per sender before parsing or decrypting costs anything.
                    if (!budget.accept(sender, now, 640, 1_000L)) return;
                    MeshPacket packet = MeshPacket.parse(source, System.currentTimeMillis());
                    if (packet.type != 2 && packet.type != 3) return;
                    // Own packets and ids already seen from that origin are dropped.
                    if (self.equals(packet.from) || authenticated.contains(packet.from,
                            packet.id, now)) return;
                    // Addressed to this node: checked against directMediaPeer, decrypted, recorded
                    // and handed to receiver.
                    if (self.equals(packet.to)) {
                        if (!directMediaPeer.isEmpty() && !directMediaPeer.equals(packet.from)) {
                            return;
                        }
                        SecretKeySpec key = (SecretKeySpec) keys.get(packet.from);
                        if (key == null || NearbySettings.blocked(packet.from)) return;
                        // Plaintext room is charged before decrypt and released after delivery.
                        MediaResources.Credit plain = resources.tryAcquire(128L + source.length);
                        if (plain == null) return;
                        try {
                            byte[] decoded = packet.decrypt(key, System.currentTimeMillis());
                            // The id enters the 240 s window only after decryption succeeds; a
                            // repeat returns false and is not delivered.
                            if (!authenticated.remember(packet.from, packet.id,
                                    now, 240_000L)) return;
                            touchMedia();
                            touchPeer(peerAt(sender));
                            transport.prioritizeMedia(peerAt(sender));
                            receiver.receive(packet.from, packet.type, decoded);
                        } finally {
                            plain.close();
                        }
                    } else if (relay && publicEndpoints.contains(sender)
                            && NearbySettings.relay() && !NearbySettings.blocked(packet.from)
                            && !NearbySettings.blocked(packet.to)
                            && !transit.contains(packet.from, packet.id, now)
                            && transit.remember(packet.from, packet.id, now, 6_000L)) {
                        // Relay path: only from public endpoints, with relaying on locally and in
                        // settings, neither end blocked, and the id not seen in transit in the
                        // last 6 s.
                        touchMedia();
                        touchPeer(peerAt(sender));
                        route(packet, sender);
                    }
                } catch (Exception ignored) {}
            }));
        } catch (RuntimeException | Error failure) {
            try {
                owned.close();
            } catch (RuntimeException | Error suppressed) {
                if (suppressed != failure) failure.addSuppressed(suppressed);
            }
            throw failure;
        }
    }
    /**
     * Returns the endpoint's link, creating one for 768 bytes plus two per character; null when
     * inactive, before any snapshot, for endpoints outside the snapshot or with unknown peers, or
     * when memory is short.
     */
    private Link linkAt(String endpoint) {
        if (endpoint == null || !active || appliedTopology == null
                || !appliedTopology.endpoints.contains(endpoint)
                || !endpointPeers.containsKey(endpoint)) return null;
        Link link = links.get(endpoint);
        if (link != null) return link;
        // Creation here is why many callers treat null as not routable.
        MediaResources.Credit owner = resources.tryAcquire(768L + endpoint.length() * 2L);
        if (owner == null) return null;
        try {
            bootstrap.beforePublish("link");
            link = new Link(owner);
            links.put(endpoint, link);
            return link;
        } catch (RuntimeException | Error failure) {
            try {
                owner.close();
            } catch (RuntimeException | Error cleanupFailure) {
                if (cleanupFailure != failure) failure.addSuppressed(cleanupFailure);
            }
            throw failure;
        }
    }
    private String peerAt(String endpoint) {
        return endpointPeers.getOrDefault(endpoint, "");
    }
    /**
     * Picks which endpoint reaches a peer identity, starting from the preferred endpoint when its
     * link is available.
     */
    private String physical(String destination, String preferred) {
        if (destination == null || destination.isEmpty() || NearbySettings.blocked(destination)) {
            return null;
        }
        long now = SystemClock.elapsedRealtime();
        String selected = null;
        // A blocked or empty destination returned null above before any link was touched.
        Link preferredLink = linkAt(preferred);
        if (preferredLink != null && preferredLink.health.available(now)) {
            selected = preferred;
        }
        // Cost of the current choice; infinite when none is chosen yet, so the first available
        // alternative wins.
        double selectedCost = selected == null ? Double.MAX_VALUE : preferredLink.health.cost(now);
        for (String endpoint : peerEndpoints.getOrDefault(destination,
                Collections.<String>emptyList())) {
            Link link = linkAt(endpoint);
            if (link == null || !link.health.available(now)) continue;
            // Switching needs a clear gain: with current cost 100 the limit is 75, so an
            // alternative must cost under 55.
            if (selected == null
                    || link.health.cost(now) + 20 < selectedCost * 0.75) {
                selected = endpoint;
                selectedCost = link.health.cost(now);
            }
        }
        // If nothing is available, the endpoint that may retry soonest is used, counted as a
        // sole-path retry.
        if (selected == null) {
            long earliest = Long.MAX_VALUE;
            for (String endpoint : peerEndpoints.getOrDefault(destination,
                    Collections.<String>emptyList())) {
                Link link = linkAt(endpoint);
                if (link != null && link.health.retryAfter() < earliest) {
                    earliest = link.health.retryAfter();
                    selected = endpoint;
                }
            }
            if (selected != null) solePathRetries += 1;
        }
        // Any choice other than the preferred endpoint counts as a backup packet.
        if (selected != null && !selected.equals(preferred)) {
            backupPackets += 1;
        }
        return selected;
    }
    /**
     * Sends a packet one step onward, either to a single next endpoint or fanned out over public
     * endpoints.
     */
    private void route(MeshPacket packet, String heardEndpoint) {
        // Packets at 32 hops or more are dropped to stop loops.
        if (packet.hops >= 32) return;
        rememberDestination(packet.to);
        // Forwarded packets use forwarded(), while local ones use wire().
        byte[] wire = heardEndpoint == null ? packet.wire() : packet.forwarded();
        // Routing may name a learned next peer; otherwise the static route for the destination
        // applies.
        String learnedNext = routing.choose(packet.to, heardEndpoint == null
                ? null : peerAt(heardEndpoint), wire.length, SystemClock.elapsedRealtime());
        String nextPeer = learnedNext == null ? routes.get(packet.to)
                : directRoutes.get(learnedNext);
        String physical = physical(peerAt(nextPeer), nextPeer);
        String heardPeer = heardEndpoint == null ? "" : peerAt(heardEndpoint);
        // Each routed packet may trigger a probe round for better paths, excluding the peer it
        // came from.
        probeAlternates(packet.to, heardPeer);
        List targets = new ArrayList();
        // Unicast is used only when the link exists, does not lead back to the sender's peer, and
        // is public or leads straight to the destination.
        if (physical != null && linkAt(physical) != null && (heardEndpoint == null
                || !peerAt(physical).equals(heardPeer))
                && (publicEndpoints.contains(physical)
                || packet.to.equals(peerAt(physical)))) {
            targets.add(physical);
        } else {
            // Fallback fans out over public endpoints whose links are available, minus the peer
            // the packet came from.
            Map available = new HashMap();
            for (String endpoint : publicEndpoints) {
                if (linkAt(endpoint) != null && endpointPeers.containsKey(endpoint)
                        && links.get(endpoint).health.available(
                        SystemClock.elapsedRealtime())) {
                    available.put(endpoint, endpointPeers.get(endpoint));
                }
            }
            for (String endpoint : (Set<String>) HybridRoutes.fanout(available, heardEndpoint)) {
                if (heardEndpoint != null && peerAt(endpoint)
                        .equals(heardPeer)) continue;
                targets.add(endpoint);
            }
        }
        // One shared buffer serves every target, charged with the largest allowance any target
        // needs.
        long shared = 0L;
        for (Object endpoint : targets) {
            shared = Math.max(shared, transport.mediaExecutionAllowanceBytes(
                    (String) endpoint, wire.length));
        }
        // If the budget refuses, the packet is dropped for all targets.
        MediaResources.Buffer owner = resources.tryAdopt(wire, shared);
        if (owner == null) return;
        try {
            for (Object endpointObject : targets) {
                String endpoint = (String) endpointObject;
                touchPeer(peerAt(endpoint));
                if (udp != null && udp.send(peerAt(endpoint), owner.bytes(), packet.type)) {
                    transport.prioritizeMedia(peerAt(endpoint));
                    continue;
                }
                MediaResources.Buffer queued = owner.retain(512L);
                if (queued != null) {
                    enqueue(endpoint, links.get(endpoint),
                            frame(packet, queued, SystemClock.elapsedRealtime()));
                }
            }
        } finally {
            owner.close();
        }
    }
    /**
     * The first argument is a peer identity; the path is allowed only if that peer's direct
     * endpoint is public, listed as an alternate for the destination, and neither party is
     * blocked.
     */
    private boolean probePathAllowed(String endpoint, String destination) {
        String peer = directRoutes.get(endpoint);
        return peer != null && publicEndpoints.contains(peer)
                && !NearbySettings.blocked(endpoint) && !NearbySettings.blocked(destination)
                && alternatePaths.getOrDefault(destination, Collections.emptySet())
                .contains(peer);
    }
    /**
     * Probes alternate paths to a destination without a direct route, at most one round per 4 s; a
     * round inspects up to 64 endpoints and sends up to 8 probes, resuming the iterator next time.
     */
    private void probeAlternates(String destination, String skipPeer) {
        if (directRoutes.containsKey(destination) || NearbySettings.blocked(destination)) return;
        Set paths = alternatePaths.getOrDefault(destination, Collections.emptySet());
        if (paths.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        ProbeState state = probeStates.get(destination);
        if (state == null) {
            if (!reserveState("probeState:" + destination, 256L + paths.size() * 192L)) return;
            state = new ProbeState();
            probeStates.put(destination, state);
        }
        state.used = now;
        // Rounds are throttled after used is updated, so an active destination is not pruned as
        // idle.
        if (now - state.last < 4_000L) return;
        state.last = now;
        pruneProbes(now);
        // A fresh iterator copies the path set, so the state credit is charged again at the larger
        // size, replacing the earlier charge for the key.
        if (!state.paths.hasNext()) {
            if (!reserveState("probeState:" + destination, 512L + paths.size() * 192L)) return;
            state.paths = new ArrayList<>(paths).iterator();
        }
        int sent = 0;
        for (int inspected = 0; inspected < 64 && sent < 8 && state.paths.hasNext(); inspected += 1) {
            String endpoint = (String) state.paths.next();
            String peer = peerAt(endpoint);
            // Skipped: paths since removed, the peer the packet came from, the current route and
            // anything probePathAllowed rejects.
            if (!paths.contains(endpoint) || peer.equals(skipPeer)
                    || endpoint.equals(routes.get(destination))
                    || !probePathAllowed(peer, destination)) {
                continue;
            }
            try {
                String id = UUID.randomUUID().toString();
                JSONObject payload = new JSONObject().put("kind", "media_lane_probe")
                        .put("v", 1).put("to", destination).put("probe", id);
                // A probe is sent only when its pending record can be charged, so every reply has
                // a matching entry.
                if (reserveState("pendingProbe:" + id, 384L)) {
                    pendingProbes.put(id, new PendingProbe(peer, destination, now));
                    sendProbe(peer, payload);
                    probeRequests += 1;
                    sent += 1;
                }
            } catch (Exception ignored) {}
        }
    }
    /**
     * Drops probes unanswered for more than 5 s, releasing each one's state.
     */
    final void pruneProbes(long now) {
        for (Iterator<Map.Entry<String, PendingProbe>> iterator = pendingProbes.entrySet().iterator();
                iterator.hasNext(); ) {
            Map.Entry<String, PendingProbe> entry = iterator.next();
            if (now - entry.getValue().at > 5_000L) {
                iterator.remove();
                releaseState("pendingProbe:" + entry.getKey());
            }
        }
    }
    /**
     * Wraps a probe as a type 1 packet encrypted for the peer and sends it over that peer's direct
     * endpoint, only if it is public.
     */
    private void sendProbe(String peer, JSONObject payload) {
        String next = directRoutes.get(peer);
        SecretKeySpec key = (SecretKeySpec) keys.get(peer);
        if (next == null || key == null || !publicEndpoints.contains(next)
                || NearbySettings.blocked(peer)) return;
        byte[] control = payload.toString().getBytes(StandardCharsets.UTF_8);
        sendControlBytes(next, MeshPacket.encrypt(key, self, peer, 1, control,
                System.currentTimeMillis()).wire());
    }
    /**
     * Charges control memory up to the transport's allowance and sends the bytes as a shared
     * payload; the local hold is released after handing off.
     */
    private void sendControlBytes(String endpoint, byte[] wire) {
        long allowance = transport.mediaExecutionAllowanceBytes(endpoint, wire.length);
        if (allowance < 0L) return;
        MediaResources.Buffer owned = controlResources.tryAdopt(wire, allowance);
        if (owned == null) return;
        try {
            transport.sendShared(endpoint, Payload.fromBytes(owned.bytes()),
                    ((NearbyMediaResources.Owned) owned).frame(), false);
        } finally {
            owned.close();
        }
    }
    /**
     * Handles probe requests and replies from a direct neighbour; identities must be 16 lowercase
     * hex characters and probe ids 36 hex-or-dash characters.
     */
    private void receiveProbe(String endpoint, JSONObject message, long now) throws JSONException {
        String destination = message.optString("to");
        String probe = message.optString("probe");
        if (!destination.matches("[a-f0-9]{16}") || !probe.matches("[a-f0-9-]{36}")
                || NearbySettings.blocked(destination)) return;
        // Replies must match a pending probe sent to this peer for this destination within 5 s,
        // and the path must still be allowed.
        if (message.optBoolean("reply")) {
            PendingProbe pending = pendingProbes.get(probe);
            if (pending == null || !pending.peer.equals(endpoint)
                    || !pending.destination.equals(destination) || now - pending.at > 5_000L
                    || !probePathAllowed(endpoint, destination)) {
                probeRejected += 1;
                return;
            }
            JSONArray nodes = message.optJSONArray("nodes");
            // 33 nodes allows the 32-hop limit plus the destination.
            if (nodes == null || nodes.length() > 33) return;
            List path = new ArrayList();
            for (int index = 0; index < nodes.length(); index += 1) {
                String node = nodes.getString(index);
                if (!node.matches("[a-f0-9]{16}")) return;
                path.add(node);
            }
            double cost = message.getDouble("cost");
            // The path must start at the replying peer, end at the destination, exclude this node,
            // repeat no node, and have a finite cost from 0 to 10 000.
            if (path.isEmpty() || !path.get(0).equals(endpoint)
                    || !path.get(path.size() - 1).equals(destination)
                    || path.contains(self) || new HashSet<>(path).size() != path.size()
                    || !Double.isFinite(cost) || cost < 0 || cost > 10_000) return;
            String key = "learned:" + endpoint + ':' + destination;
            // Charge: 1 024 + 2 per key character + 128 + 256 per node; a 3-node path under a
            // 50-character key costs 1 024 + 100 + 128 + 768 = 2 020.
            MediaResources.Credit owner = controlResources.tryAcquire(1_024L + key.length() * 2L
                    + 128L + path.size() * 256L);
            if (owner == null) return;
            MediaResources.Credit replacedOwner = stateCredits.get(key);
            Long replacedExpiry = routeCreditExpiry.get(key);
            boolean committed = false;
            boolean learned = false;
            // The new credit is stored before learn; if learn declines or throws, the previous
            // credit and expiry are restored and the new credit closed.
            try {
                MediaRoutes.Path learnedPath = new MediaRoutes.Path(path, cost);
                stateCredits.put(key, owner);
                committed = true;
                routeCreditExpiry.put(key, now + 15_000L);
                learned = routing.learn(endpoint, destination, learnedPath, now);
                if (learned) {
                    if (replacedOwner != null) replacedOwner.close();
                    pendingProbes.remove(probe);
                    releaseState("pendingProbe:" + probe);
                    probeLearned += 1;
                    publishRoutes(now);
                    scheduleIdlePrune(now);
                }
            } catch (Throwable failure) {
                // After a throw, rollback runs only when the route was not learned, so a learned
                // route keeps its credit.
                if (!learned) {
                    if (committed) {
                        if (replacedOwner == null) stateCredits.remove(key);
                        else stateCredits.put(key, replacedOwner);
                        if (replacedExpiry == null) routeCreditExpiry.remove(key);
                        else routeCreditExpiry.put(key, replacedExpiry);
                    }
                    owner.close();
                }
                throw failure;
            }
            // A declined route also leaves the pending probe in place, so a later reply can still
            // match it.
            if (!learned) {
                if (replacedOwner == null) stateCredits.remove(key);
                else stateCredits.put(key, replacedOwner);
                if (replacedExpiry == null) routeCreditExpiry.remove(key);
                else routeCreditExpiry.put(key, replacedExpiry);
                owner.close();
            }
            return;
        }
        // Request side: answered only when relaying, when the asking peer's endpoint is public and
        // when the peer stays within 8 per 4 s admission; the reply carries this node's path.
        String next = directRoutes.get(endpoint);
        if (!relay || !NearbySettings.relay() || !publicEndpoints.contains(next)
                || !budget.accept("probe:" + endpoint, now, 8, 4_000L)) return;
        MediaRoutes.Path path = routing.path(destination, endpoint, now);
        if (path == null) {
            probeRejected += 1;
            return;
        }
        probeReplies += 1;
        sendProbe(endpoint, new JSONObject().put("kind", "media_lane_probe").put("v", 1)
                .put("to", destination).put("probe", probe).put("reply", true)
                .put("nodes", new JSONArray(path.nodes)).put("cost", path.cost));
    }
    /**
     * A failed post means the looper is gone, so the control queue is cleared.
     */
    private void scheduleControl() {
        if (closed || !controlScheduled.compareAndSet(false, true)) return;
        if (!handler.post(drainControl)) {
            controlScheduled.set(false);
            controlWork.clear();
        }
    }
    /**
     * Serialises the message to bytes for charging and parses it again on handler, so the caller's
     * JSONObject is not shared across threads.
     */
    void control(String endpoint, JSONObject message) {
        if (!operational()) return;
        MediaResources.Buffer owned = controlResources.tryAdopt(
                message.toString().getBytes(StandardCharsets.UTF_8));
        if (owned == null) return;
        try {
            if (!controlWork.offer(false,
                    new OwnedWork(owned, source -> {
                        try {
                            applyControl(endpoint,
                                    new JSONObject(new String(source, StandardCharsets.UTF_8)));
                        } catch (Exception ignored) {}
                    }), SystemClock.elapsedRealtime())) {
                return;
            }
            scheduleControl();
        } catch (RuntimeException | Error failure) {
            try {
                owned.close();
            } catch (RuntimeException | Error suppressed) {
                if (suppressed != failure) failure.addSuppressed(suppressed);
            }
            throw failure;
        }
    }
    /**
     * endpoint here is a peer identity; only direct, unblocked neighbours of an active lane are
     * heard, and v must be 1.
     */
    private void applyControl(String endpoint, JSONObject message) {
        if (closed || !active || !directRoutes.containsKey(endpoint)
                || NearbySettings.blocked(endpoint)) {
            return;
        }
        try {
            if (message.optInt("v") != 1) return;
            if ("media_lane_probe".equals(message.optString("kind"))) {
                receiveProbe(endpoint, message, SystemClock.elapsedRealtime());
                return;
            }
            // A UDP offer with at most 8 addresses is stored if its state can be charged, and
            // passed to a live UDP link in any case.
            JSONObject offer = message.optJSONObject("udp");
            if (offer != null && offer.optJSONArray("ips") != null
                    && offer.optJSONArray("ips").length() <= 8) {
                if (reserveState("udpOffer:" + endpoint,
                        512L + offer.toString().length() * 12L)) {
                    udpOffers.put(endpoint, new JSONObject(offer.toString()));
                }
                if (udp != null) udp.offer(endpoint, offer);
            }
            long now = SystemClock.elapsedRealtime();
            // Missing seq, page or total throws and is swallowed by the catch, so the message is
            // dropped.
            long sequence = message.getLong("seq");
            int page = message.getInt("page");
            int pages = message.getInt("total");
            // Valid pages satisfy 0 ≤ page < total ≤ 512.
            if (page < 0 || pages < 1 || pages > 512 || page >= pages) return;
            Advert advert = adverts.get(endpoint);
            // Older sequences are ignored; a new sequence, or the same one older than 5 s,
            // restarts assembly and releases the earlier pages' credits.
            if (advert != null && sequence < advert.sequence) return;
            if (advert == null || advert.sequence != sequence
                    || now - advert.born > 5_000L) {
                advert = new Advert();
                advert.sequence = sequence;
                advert.total = pages;
                advert.born = now;
                if (!reserveState("advert:" + endpoint, 256L)) return;
                Advert previous = adverts.put(endpoint, advert);
                if (previous != null) {
                    for (Object oldPage : previous.pages.keySet()) {
                        releaseState("advertPage:" + endpoint + ':' + oldPage);
                    }
                }
            }
            // A page that disagrees with the advert's total is dropped.
            if (advert.total != pages) return;
            JSONArray items = message.getJSONArray("paths");
            // Pages over 64 items are refused; items with more than 33 nodes are skipped, and any
            // malformed node drops the whole message.
            if (items.length() > 64) return;
            Map paths = new HashMap();
            for (int index = 0; index < items.length(); index += 1) {
                JSONObject item = items.getJSONObject(index);
                JSONArray nodeValues = item.getJSONArray("nodes");
                if (nodeValues.length() > 33) continue;
                List nodes = new ArrayList();
                for (int hop = 0; hop < nodeValues.length(); hop += 1) {
                    String node = nodeValues.getString(hop);
                    if (node.matches("[a-f0-9]{16}")) nodes.add(node);
                    else throw new IllegalArgumentException();
                }
                paths.put(item.getString("to"), new MediaRoutes.Path(nodes, item.getDouble("cost")));
            }
            // A page costs 4 096 plus 12 per message character; a repeated page index replaces its
            // own credit.
            if (!reserveState("advertPage:" + endpoint + ':' + page,
                    4_096L + message.toString().length() * 12L)) return;
            advert.pages.put(page, paths);
            // Example: with total 3 and pages 0 and 1 held, page 2 completes the set and triggers
            // the merge.
            if (advert.pages.size() != pages) return;
            Map merged = new HashMap();
            for (Object value : advert.pages.values()) {
                Map pathPage = (Map) value;
                merged.putAll(pathPage);
            }
            // Route state costs 1 024 plus, per path, 1 024 and 256 per node; it expires 15 s
            // later unless refreshed.
            long advertBytes = 1_024L;
            for (Object value : merged.values()) {
                advertBytes += 1_024L + ((MediaRoutes.Path) value).nodes.size() * 256L;
            }
            if (!reserveState("route:" + endpoint, advertBytes)) return;
            boolean learnedRoute = routing.advertise(endpoint, message.optBoolean("relay"),
                    merged, now);
            routeCreditExpiry.put("route:" + endpoint, now + 15_000L);
            scheduleIdlePrune(now);
            publishRoutes(now);
            if (learnedRoute) announceSoon();
        } catch (Exception ignored) {}
    }
    /**
     * Expires timed credits and adverts older than 15 s, then republishes reachability.
     */
    final void pruneRouteMetadata(long now) {
        routing.prune(now);
        publishRoutes(now);
        for (Iterator<Map.Entry<String, Long>> iterator = routeCreditExpiry.entrySet().iterator();
                iterator.hasNext(); ) {
            Map.Entry<String, Long> entry = iterator.next();
            // Strictly less than now, matching the +1 scheduleIdlePrune adds.
            if (entry.getValue() < now) {
                String expiredKey = entry.getKey();
                iterator.remove();
                MediaResources.Credit credit = stateCredits.remove(expiredKey);
                if (credit != null) credit.close();
            }
        }
        for (Iterator<Map.Entry<String, Advert>> iterator = adverts.entrySet().iterator();
                iterator.hasNext(); ) {
            Map.Entry<String, Advert> entry = iterator.next();
            // Strictly greater than 15 s, matching the +15 001 scheduleIdlePrune adds.
            if (now - entry.getValue().born > 15_000L) {
                iterator.remove();
                releaseState("advert:" + entry.getKey());
                for (Object page : entry.getValue().pages.keySet()) {
                    releaseState("advertPage:" + entry.getKey() + ':' + page);
                }
            }
        }
        publishRoutes(now);
    }
    /**
     * Drops every record tied to a peer that lost its direct route, including each learned:peer:
     * path credit.
     */
    private void removePeerMetadata(String endpoint) {
        Advert advert = adverts.remove(endpoint);
        if (advert != null) {
            for (Object page : advert.pages.keySet()) {
                releaseState("advertPage:" + endpoint + ':' + page);
            }
        }
        udpOffers.remove(endpoint);
        mediaPeers.remove(endpoint);
        releaseState("advert:" + endpoint);
        releaseState("udpOffer:" + endpoint);
        releaseState("mediaPeer:" + endpoint);
        releaseState("route:" + endpoint);
        // Keys are copied first because releaseState removes entries from stateCredits.
        List learnedKeys = new ArrayList(stateCredits.keySet());
        for (Object learnedKey : learnedKeys) {
            String key = (String) learnedKey;
            if (key.startsWith("learned:" + endpoint + ':')) releaseState(key);
        }
    }
    /**
     * Creates the UDP link on demand while media is hot, self is known and UDP is allowed,
     * replacing a link that has closed itself.
     */
    final void ensureUdp() {
        if (udp != null && udp.isClosed()) closeUdp();
        if (udpSource == null || !udpAllowed || udp != null
                || self.isEmpty() || !hot(SystemClock.elapsedRealtime())) return;
        try {
            // UDP input is mapped from peer to direct endpoint and fed through receive, so it
            // passes the same checks as carrier bytes.
            udp = new NearbyUdpLink(handler, (peer, media) -> {
                String endpoint = directRoutes.get(peer);
                if (endpoint != null) receive(endpoint, media);
            }, udpSource);
            udp.update(self, keys, directRoutes.keySet());
            for (Map.Entry offer : udpOffers.entrySet()) {
                udp.offer((String) offer.getKey(), (JSONObject) offer.getValue());
            }
            lastAdvert = 0L;
        } catch (Exception failure) {
            if (udp != null) closeUdp();
        }
    }
    /**
     * Arms idlePrune for the earliest replay-window deadline, route expiry or advert age; with
     * nothing pending, none is armed.
     */
    final void scheduleIdlePrune(long now) {
        handler.removeCallbacks(idlePrune);
        // Route expiry gets +1 and adverts +15 001 so the strict comparisons in pruneRouteMetadata
        // already hold when the timer fires.
        long deadline = Math.min(authenticated.nextDeadline(), transit.nextDeadline());
        for (Object value : routeCreditExpiry.values()) {
            deadline = Math.min(deadline, (Long) value + 1L);
        }
        for (Object value : adverts.values()) {
            deadline = Math.min(deadline, ((Advert) value).born + 15_001L);
        }
        if (closed || deadline == Long.MAX_VALUE) return;
        handler.postDelayed(idlePrune, Math.max(1L, deadline - now));
    }
    /**
     * Debounces announcements: each call pushes the pending announce to 200 ms from now.
     */
    final void announceSoon() {
        handler.removeCallbacks(announce);
        handler.postDelayed(announce, 200L);
    }
    /**
     * Builds a new outgoing advert while hot, with media peers and none in flight: a path to self
     * at cost 0 plus current paths to destinations used in the last 10 s.
     */
    final void advertise(long now) {
        if (!hot(now) || mediaPeers.isEmpty() || outgoingAdvert != null) return;
        try {
            // Without UDP an empty offer with port 0 is sent, so receivers still find a udp field.
            JSONObject offer = udp == null ? new JSONObject().put("port", 0)
                    .put("ips", new JSONArray()) : udp.offer();
            Map paths = new HashMap();
            paths.put(self, new MediaRoutes.Path(Collections.singletonList(self), 0.0));
            for (Iterator<Map.Entry<String, Long>> destinations =
                    mediaDestinations.entrySet().iterator(); destinations.hasNext(); ) {
                Map.Entry<String, Long> destination = destinations.next();
                // Stale or blocked destinations are dropped here and their state released.
                if (now - destination.getValue() >= 10_000L
                        || NearbySettings.blocked(destination.getKey())) {
                    destinations.remove();
                    releaseState("destination:" + destination.getKey());
                    continue;
                }
                MediaRoutes.Path path = routing.path(destination.getKey(), null, now);
                if (path != null) paths.put(destination.getKey(), path);
            }
            // Example: 2 peers, a 40-character offer, a 1-node self path and one 3-node path cost
            // 1 024 + 384 + 320 + 704 + 1 088 = 3 520 bytes.
            long advertBytes = 1_024L + mediaPeers.size() * 192L
                    + offer.toString().length() * 8L;
            for (Object value : paths.values()) {
                advertBytes += 512L + ((MediaRoutes.Path) value).nodes.size() * 192L;
            }
            MediaResources.Credit owner = controlResources.tryAcquire(advertBytes);
            if (owner == null) return;
            try {
                bootstrap.beforePublish("advert");
                // The advert's sequence is the current elapsed-realtime value.
                outgoingAdvert = new Advertisement(paths, mediaPeers.keySet(), offer, now, owner);
            } catch (RuntimeException | Error failure) {
                try {
                    owner.close();
                } catch (RuntimeException | Error closeFailure) {
                    if (closeFailure != failure) failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
            // Paging starts on the next handler turn through advertisePage.
            handler.post(advertisePage);
        } catch (Exception ignored) {}
    }
    /**
     * Clears the slot first, then releases the current page buffer and the advert's credit.
     */
    private void closeAdvert() {
        Advertisement advert = outgoingAdvert;
        outgoingAdvert = null;
        if (advert != null) {
            if (advert.pageSource != null) advert.pageSource.close();
            advert.owner.close();
        }
    }
    /**
     * Adds the link's counters to the running totals before closing, so metrics keep history
     * across links.
     */
    final void closeUdp() {
        if (udp != null) {
            udpSent += udp.sentBytes;
            udpReceived += udp.receivedBytes;
            udpRepaired += udp.repaired;
            udpPackets += udp.packets;
            udp.close();
            udp = null;
        }
    }
    /**
     * Forwards network changes to the UDP link on handler.
     */
    void networkChanged() {
        if (!operational()) return;
        handler.post(() -> {
            if (udp != null) udp.networkChanged();
        });
    }
    /**
     * Read from any thread; the figures are not a consistent snapshot and are best-effort.
     */
    JSONObject metrics() {
        JSONObject metrics = new JSONObject();
        // Local copy of the volatile link so each counter reads one object.
        NearbyUdpLink link = udp;
        try {
            metrics.put("startup_unavailable", startupUnavailable)
                    .put("startup_base_charged", laneOwner != null)
                    .put("startup_retiring_credits", startupRetiringCredits)
                    .put("process_shared_budget_used_bytes", sharedBudget.snapshot().usedBytes)
                    .put("stream_sent", streamSent).put("stream_received", streamReceived)
                    .put("stream_failures", streamFailures).put("congestion", pressure())
                    .put("sole_path_retries", solePathRetries)
                    .put("transfer_timeouts", transferTimeouts)
                    .put("probe_requests", probeRequests).put("probe_replies", probeReplies)
                    .put("probe_learned", probeLearned).put("probe_rejected", probeRejected)
                    .put("topology_applied", topologyApplied)
                    .put("route_candidates", routing.candidateVisits())
                    .put("control_dropped", controlWork.dropped())
                    .put("work_dropped", work.dropped())
                    .put("maintenance_ticks", maintenanceTicks)
                    .put("backup_packets", backupPackets)
                    .put("udp_sent_bytes", udpSent + (link == null ? 0 : link.sentBytes))
                    .put("udp_received_bytes", udpReceived
                            + (link == null ? 0 : link.receivedBytes))
                    .put("udp_repaired", udpRepaired + (link == null ? 0 : link.repaired))
                    .put("udp_packets", udpPackets + (link == null ? 0 : link.packets))
                    .put("udp_audio_sent", udpAudioSent)
                    .put("carrier_audio_sent", carrierAudioSent);
        } catch (Exception ignored) {}
        return metrics;
    }
    /**
     * Keeps the link's frames and bytes totals in step with queue contents.
     */
    private static Frame remove(Link link, FrameQueue queue) {
        Frame frame = queue.removeFirst();
        link.frames -= 1;
        link.bytes -= frame.bytes.length;
        return frame;
    }
    /**
     * Returns a link's queue for one stream key, creating it and charging for hash buckets when
     * the map must grow; null when the charge is refused.
     */
    private FrameQueue queueAt(Link link, String stream) {
        FrameQueue queue = link.streams.get(stream);
        if (queue != null) return queue;
        // Example: adding a 13th stream passes 16 × 3/4 = 12, so capacity becomes 32 and 24 + 256
        // = 280 bytes are charged, replacing the old bucket credit.
        int count = link.streams.size() + 1, capacity = 16;
        // Mirrors the hash table growth of the stream map to charge its buckets.
        while (count > capacity * 3L / 4L && capacity < (1 << 30)) capacity *= 2;
        MediaResources.Credit bucketOwner = null;
        // Charging happens only when capacity grows past what is already paid for.
        if (capacity > link.buckets) {
            bucketOwner = resources.tryAcquire(24L + capacity * 8L);
            if (bucketOwner == null) return null;
        }
        FrameQueue created;
        try {
            created = new FrameQueue();
            link.streams.put(stream, created);
        } catch (RuntimeException | Error failure) {
            if (bucketOwner != null) bucketOwner.close();
            throw failure;
        }
        if (bucketOwner != null) {
            MediaResources.Credit old = link.bucketCredit;
            link.bucketCredit = bucketOwner;
            link.buckets = capacity;
            if (old != null) old.close();
        }
        return created;
    }
    /**
     * A hash map keeps its grown table after removals, so an empty link gets a fresh map and its
     * bucket credit back.
     */
    private void retireEmptyStreams(Link link) {
        if (!link.streams.isEmpty()) return;
        link.streams = new LinkedHashMap<>();
        MediaResources.Credit old = link.bucketCredit;
        link.bucketCredit = null;
        link.buckets = 0;
        if (old != null) old.close();
    }
    /**
     * Appends a frame to its stream queue and pumps; frames older than 120 ms are dropped from the
     * head first.
     */
    private void enqueue(String endpoint, Link link, Frame frame) {
        // A link replaced since routing chose it is not used; the frame is closed instead.
        if (closed || topologyBlocked || !active || links.get(endpoint) != link) { frame.close(); return; }
        FrameQueue queue;
        try {
            queue = queueAt(link, frame.stream);
        } catch (RuntimeException | Error failure) {
            try {
                frame.close();
            } catch (RuntimeException | Error closeFailure) {
                if (closeFailure != failure) failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
        if (queue == null) {
            frame.close();
            return;
        }
        // Queue order follows queued time, so the age check stops at the first fresh frame.
        long now = SystemClock.elapsedRealtime();
        while (!queue.isEmpty() && now - queue.peekFirst().queued > 120) remove(link, queue).close();
        queue.addLast(frame);
        link.frames += 1;
        link.bytes += frame.bytes.length;
        pump(endpoint, link);
    }
    /**
     * Cancels a pending blocked timeout, closes queued frames and releases bucket and link
     * credits; callers cancel transfers first.
     */
    private void clearLink(Link link) {
        if (link.blockedTimeout != null) {
            handler.removeCallbacks(link.blockedTimeout);
            link.blockedTimeout = null;
        }
        for (FrameQueue queue : link.streams.values()) {
            while (!queue.isEmpty()) remove(link, queue).close();
        }
        link.streams.clear();
        retireEmptyStreams(link);
        link.owner.close();
    }
    /**
     * Runs the publish hook before a Frame exists, closing the buffer if the hook throws so
     * ownership is not lost.
     */
    private Frame frame(MeshPacket packet, MediaResources.Buffer owner, long queued) {
        try {
            bootstrap.beforePublish("frame");
        } catch (RuntimeException | Error failure) {
            try {
                owner.close();
            } catch (RuntimeException | Error closeFailure) {
                if (closeFailure != failure) failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
        return new Frame(packet, owner, queued);
    }
    /**
     * A frame is allowed if neither end is blocked and it is this node's own, or relaying is on
     * locally and in settings.
     */
    private boolean allowed(Frame frame, String localIdentity, boolean localRelay) {
        return !NearbySettings.blocked(frame.from) && !NearbySettings.blocked(frame.to)
                && (frame.from.equals(localIdentity) || localRelay && NearbySettings.relay());
    }
    /**
     * Egress needs a known peer, and the endpoint must be public or lead straight to the frame's
     * destination.
     */
    private boolean egressAllowed(Frame frame, String peer, boolean publicEndpoint) {
        return peer != null && !peer.isEmpty() && (publicEndpoint || frame.to.equals(peer));
    }
    /**
     * Removes a transfer, stops its timeout, cancels the payload and releases the frame.
     */
    private void cancel(Link link, long id) {
        Transfer transfer = link.transfers.remove(id);
        if (transfer != null) {
            handler.removeCallbacks(transfer.timeout);
            transport.cancelPayload(id);
            transfer.frame.close();
        }
    }
    /**
     * Keeps one EXECUTION observer sized to the smallest positive requirement among blocked
     * endpoints; when it fires, handler unblocks each of them, pumps them and re-arms.
     */
    private void refreshExecutionObserver() {
        if (executionObserver != null) {
            executionObserver.close();
            executionObserver = null;
        }
        // Requirements of zero or less are ignored here; only the writable callback or blocked
        // timeout clears those.
        long required = Long.MAX_VALUE;
        for (Object value : blockedExecution.values()) {
            long bytes = (Long) value;
            if (bytes > 0L) required = Math.min(required, bytes);
        }
        if (closed || required == Long.MAX_VALUE || wakeSlot == null) return;
        // wakeSlot is the reservation handed to the budget for this observer.
        executionObserver = sharedBudget.onAvailable(NearbyMemoryBudget.Category.EXECUTION,
                required, () -> {
                    if (executionWakeScheduled.compareAndSet(false, true)
                            && !handler.post(() -> {
                                executionWakeScheduled.set(false);
                                if (!operational()) return;
                                List peers = new ArrayList(blockedExecution.keySet());
                                for (Object peer : peers) {
                                    String endpoint = (String) peer;
                                    if (blockedExecution.getOrDefault(endpoint, 0L) <= 0L) continue;
                                    blockedExecution.remove(endpoint);
                                    Link link = links.get(endpoint);
                                    if (link != null) pump(endpoint, link);
                                }
                                refreshExecutionObserver();
                            })) executionWakeScheduled.set(false);
                }, wakeSlot);
    }
    /**
     * Transport says the endpoint can take data again; if it was blocked, it is unblocked and
     * pumped.
     */
    void writable(String endpoint) {
        if (!operational()) return;
        handler.post(() -> {
            if (blockedExecution.remove(endpoint) != null) {
                Link link = links.get(endpoint);
                if (link != null) pump(endpoint, link);
                refreshExecutionObserver();
            }
        });
    }
    /**
     * Handles a send failure reported by the transport for an in-flight transfer.
     */
    private void refused(String endpoint, long id, Exception failure) {
        Link link = links.get(endpoint);
        if (link == null) return;
        Transfer transfer = link.transfers.remove(id);
        if (transfer == null) return;
        handler.removeCallbacks(transfer.timeout);
        Frame frame = transfer.frame;
        // Only an admission failure on a frame still fresh and allowed is retried; otherwise the
        // frame is closed, the failure sampled in link health and the next frame pumped.
        if (!(failure instanceof NearbyByteTransport.AdmissionFailure) || closed
                || !active || SystemClock.elapsedRealtime() - frame.queued > 120L
                || !allowed(frame, self, relay)
                || !egressAllowed(frame, endpointPeers.get(endpoint),
                publicEndpoints.contains(endpoint))) {
            frame.close();
            link.health.sample(false, SystemClock.elapsedRealtime() - transfer.at,
                    frame.bytes.length, SystemClock.elapsedRealtime());
            pump(endpoint, link);
            return;
        }
        // The frame is put back at the head of its queue, keeping its place before newer frames.
        FrameQueue queue = queueAt(link, frame.stream);
        if (queue == null) {
            frame.close();
            pump(endpoint, link);
            return;
        }
        queue.addFirst(frame);
        link.frames += 1;
        link.bytes += frame.bytes.length;
        // The endpoint stays blocked until memory frees, writable is called or the timeout fires.
        blockedExecution.put(endpoint, ((NearbyByteTransport.AdmissionFailure) failure)
                .requiredExecutionBytes);
        refreshExecutionObserver();
        if (link.blockedTimeout != null) handler.removeCallbacks(link.blockedTimeout);
        // The timeout unblocks the endpoint only if the link was not replaced meanwhile.
        link.blockedTimeout = () -> {
            link.blockedTimeout = null;
            if (links.get(endpoint) == link) {
                blockedExecution.remove(endpoint);
                pump(endpoint, link);
                refreshExecutionObserver();
            }
        };
        // Fires just after the frame turns 121 ms old, so pump drops it: queued at 1 000 and
        // refused at 1 050, it fires 71 ms later at 1 121.
        handler.postDelayed(link.blockedTimeout, Math.max(1L,
                121L - (SystemClock.elapsedRealtime() - frame.queued)));
    }
    /**
     * Sends queued frames up to four in flight per link, choosing a type 2 queue head first and
     * otherwise the oldest stream in order.
     */
    private void pump(String endpoint, Link link) {
        if (!active || topologyBlocked || links.get(endpoint) != link || link.transfers.size() >= 4
                || blockedExecution.containsKey(endpoint)) return;
        // Type 3 frames may only start while fewer than 3 transfers run, or 1 when the link is
        // congested.
        while (!link.streams.isEmpty() && link.transfers.size() < 4) {
            Map.Entry selected = link.streams.entrySet().iterator().next();
            for (Object value : link.streams.entrySet()) {
                Map.Entry entry = (Map.Entry) value;
                if (((FrameQueue) entry.getValue()).peekFirst().type == 2) {
                    selected = entry;
                    break;
                }
            }
            int type = ((FrameQueue) selected.getValue()).peekFirst().type;
            if (type == 3
                    && link.transfers.size() >= (link.health.congested(SystemClock.elapsedRealtime())
                    ? 1 : 3)) return;
            FrameQueue chosen = (FrameQueue) selected.getValue();
            Frame frame = remove(link, chosen);
            // Removing and reinserting moves the chosen stream to the end, giving round-robin
            // order among streams.
            link.streams.remove(selected.getKey());
            if (!chosen.isEmpty()) link.streams.put((String) selected.getKey(), chosen);
            else retireEmptyStreams(link);
            // Stale or disallowed frames are dropped here instead of sent.
            if (SystemClock.elapsedRealtime() - frame.queued > 120L
                    || !allowed(frame, self, relay)
                    || !egressAllowed(frame, endpointPeers.get(endpoint),
                    publicEndpoints.contains(endpoint))) {
                frame.close();
                continue;
            }
            boolean streamHandled;
            try {
                // Streamed frames are closed immediately; stream() has already passed the bytes to
                // the pipe.
                streamHandled = stream(endpoint, frame);
            } catch (RuntimeException | Error failure) {
                try {
                    frame.close();
                } catch (RuntimeException | Error closeFailure) {
                    if (closeFailure != failure) failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
            if (streamHandled) {
                frame.close();
                continue;
            }
            // Otherwise the frame goes as a bytes payload tracked by id, with a timeout of 160 ms
            // for type 2 and 200 ms for others.
            Payload payload = null;
            long id;
            Runnable timeout = null;
            try {
                bootstrap.beforePublish("transfer");
                payload = Payload.fromBytes(frame.bytes);
                id = payload.getId();
                // A timeout fires only while the transfer is still tracked; it cancels the payload
                // and finishes it as a failure.
                timeout = () -> {
                    if (link.transfers.containsKey(id)) {
                        transferTimeouts += 1;
                        transport.cancelPayload(id);
                        finish(endpoint, id, false);
                    }
                };
                link.transfers.put(id, new Transfer(frame,
                        SystemClock.elapsedRealtime(), timeout));
                transport.sendShared(endpoint, payload,
                        ((NearbyMediaResources.Owned) frame.owned).frame(), false)
                        .addOnFailureListener(
                                exception -> handler.post(() ->
                                        refused(endpoint, id, exception)));
                if (frame.type == 2) handler.postDelayed(timeout, 160L);
                else handler.postDelayed(timeout, 200L);
            } catch (RuntimeException | Error failure) {
                // If setup throws, the timeout, transfer entry and payload are undone before the
                // frame closes.
                if (timeout != null) handler.removeCallbacks(timeout);
                if (payload != null) {
                    link.transfers.remove(payload.getId());
                    try {
                        transport.cancelPayload(payload.getId());
                    } catch (RuntimeException | Error closeFailure) {
                        if (closeFailure != failure) failure.addSuppressed(closeFailure);
                    }
                }
                try {
                    frame.close();
                } catch (RuntimeException | Error closeFailure) {
                    if (closeFailure != failure) failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
        }
    }
    /**
     * The transport is told the outcome even after close; only lane bookkeeping is skipped.
     */
    void complete(String endpoint, long id, boolean success) {
        transport.terminal(endpoint, id, success);
        if (!operational()) return;
        handler.post(() -> finish(endpoint, id, success));
    }
    /**
     * A completed stream payload closes its stream, backing off on failure; a completed byte
     * transfer feeds link health, congestion and routing samples, then pumps more.
     */
    private void finish(String endpoint, long id, boolean success) {
        OutgoingStream stream = outgoingStreams.get(endpoint);
        if (stream != null && stream.payload.getId() == id) {
            closeOutgoingStream(endpoint);
            if (!success) {
                rememberStreamRetry(endpoint);
                streamFailures += 1;
            }
            return;
        }
        Link link = links.get(endpoint);
        if (link == null) return;
        Transfer transfer = link.transfers.remove(id);
        if (transfer == null) return;
        handler.removeCallbacks(transfer.timeout);
        long now = SystemClock.elapsedRealtime();
        link.health.sample(success, now - transfer.at, transfer.frame.bytes.length, now);
        // A congested link raises pressure() for 3 s.
        if (link.health.congested(now)) congestionUntil = now + 3_000L;
        routing.sample(peerAt(endpoint), transfer.frame.bytes.length, now - transfer.at, success);
        transfer.frame.close(); pump(endpoint, link);
    }
    /**
     * Closes once; when a handler exists, teardown runs there so it does not race handler tasks,
     * ending with the thread's quit.
     */
    void close() {
        synchronized (startupLock) {
            if (closed) return;
            closed = true;
            // Inside startupLock, so watchStartupRecovery cannot register a new observer after
            // this.
            if (startupObserver != null) {
                startupObserver.close();
                startupObserver = null;
            }
            if (!startupUnavailable) {
                handler.post(() -> {
                    active = false;
                    List outgoing = new ArrayList(outgoingStreams.keySet());
                    for (Object endpoint : outgoing) closeOutgoingStream((String) endpoint);
                    List incoming = new ArrayList(incomingStreams.keySet());
                    for (Object endpoint : incoming) closeIncomingStream((String) endpoint);
                    if (udp != null) closeUdp();
                    // Transfers are cancelled before links are cleared, so each payload is
                    // cancelled with the transport.
                    for (Link link : links.values()) {
                        List ids = new ArrayList(link.transfers.keySet());
                        for (Object id : ids) cancel(link, (Long) id);
                    }
                    blockedExecution.clear();
                    if (executionObserver != null) {
                        executionObserver.close();
                        executionObserver = null;
                    }
                    if (topologyObserver != null) {
                        topologyObserver.close();
                        topologyObserver = null;
                    }
                    work.close();
                    controlWork.close();
                    Topology pending = pendingTopology.getAndSet(null);
                    if (pending != null) pending.owner.close();
                    if (appliedTopology != null) {
                        appliedTopology.owner.close();
                        appliedTopology = null;
                    }
                    closeAdvert();
                    releaseStates();
                    // Links are cleared after releaseStates and before the fixed reservations are
                    // returned.
                    for (Link link : links.values()) clearLink(link);
                    if (streamingCredit != null) {
                        streamingCredit.close();
                        streamingCredit = null;
                    }
                    authenticated.close();
                    transit.close();
                    budget.close();
                    if (laneOwner != null) laneOwner.close();
                    if (wakeSlot != null) wakeSlot.close();
                    if (topologyWakeSlot != null) topologyWakeSlot.close();
                    links.clear();
                    adverts.clear();
                    udpOffers.clear();
                    routing.clear();
                    reachable = Collections.emptyMap();
                    publishedHops = Collections.emptyMap();
                    publishedDirect = Collections.emptyMap();
                    peerEndpoints = Collections.emptyMap();
                    streamingEndpoints = Collections.emptySet();
                    streamRetry.clear();
                    alternatePaths = Collections.emptyMap();
                    endpointPeers = Collections.emptyMap();
                    publicEndpoints = Collections.emptySet();
                    directRoutes = Collections.emptyMap();
                    mediaDestinations.clear();
                    mediaPeers.clear();
                    probeStates.clear();
                    pendingProbes.clear();
                    keys = Collections.emptyMap();
                    routes = Collections.emptyMap();
                    // Drops anything still queued so no task runs against torn-down state.
                    handler.removeCallbacksAndMessages(null);
                    thread.quitSafely();
                });
                return;
            }
            // A lane without a handler releases its remaining reservations directly.
            if (wakeSlot != null) wakeSlot.close();
            if (laneOwner != null) laneOwner.close();
        }
    }
    /**
     * Snapshot of an outgoing advert: paths and peers copied into lists, page cursor and recipient
     * index, and the credit covering it.
     */
    private static final class Advertisement {
        final MediaResources.Credit owner;
        final List paths;
        final List peers;
        final JSONObject offer;
        final long sequence;
        final int pages;
        MediaResources.Buffer pageSource;
        byte[] bytes;
        int page, recipient;
        Advertisement(Map paths, Collection peers, JSONObject offer,
                long sequence, MediaResources.Credit owner) {
            this.owner = owner;
            this.paths = new ArrayList(paths.entrySet());
            this.peers = new ArrayList(peers);
            this.offer = offer;
            this.sequence = sequence;
            // Example: 70 paths give 3 pages; no paths still give 1 page.
            pages = Math.max(1, (paths.size() + 31) / 32);
        }
    }
    /**
     * A charged topology snapshot whose collections are held by reference; updateSnapshot's fast
     * path compares them by identity.
     */
    private static final class Topology {
        final MediaResources.Credit owner;
        final long version;
        final Map alternatePaths;
        final String self;
        final boolean active, relay;
        final Set endpoints, publicEndpoints;
        final Map routes, keys, directRoutes, endpointPeers;
        Topology(String self, boolean active, boolean relay, Set endpoints,
                Map routes, Map keys, Map directRoutes, Map endpointPeers,
                Set publicEndpoints, Map alternatePaths,
                MediaResources.Credit owner, long version) {
            this.owner = owner;
            this.version = version;
            this.alternatePaths = alternatePaths;
            this.self = self;
            this.active = active;
            this.relay = relay;
            this.endpoints = endpoints;
            this.routes = routes;
            this.keys = keys;
            this.directRoutes = directRoutes;
            this.endpointPeers = endpointPeers;
            this.publicEndpoints = publicEndpoints;
        }
    }
    /**
     * Advert being reassembled: pages maps each page index to its path map until all total pages
     * are present.
     */
    private static final class Advert {
        long sequence, born;
        int total;
        final Map<Integer, Map> pages = new HashMap<>();
    }
    /**
     * Per-endpoint send state; frames and bytes track queued contents, and buckets is the map
     * capacity already paid for by bucketCredit.
     */
    private static final class Link {
        final MediaResources.Credit owner;
        final Map<Long, Transfer> transfers = new HashMap<>();
        final MediaLinkHealth health = new MediaLinkHealth();
        LinkedHashMap<String, FrameQueue> streams = new LinkedHashMap<>();
        MediaResources.Credit bucketCredit;
        Runnable blockedTimeout;
        /**
         * frames and bytes are changed only by remove, enqueue and refused.
         */
        int frames, buckets;
        long bytes;
        Link(MediaResources.Credit owner) { this.owner = owner; }
    }
    /**
     * Incoming stream record; stop closes the input to end the reader, while close also releases
     * the credit.
     */
    private static final class IncomingStream implements AutoCloseable {
        final long id;
        final InputStream input;
        private MediaResources.Credit owner;
        volatile long touched = SystemClock.elapsedRealtime();
        IncomingStream(long id, InputStream input, MediaResources.Credit owner) {
            this.id = id;
            this.input = input;
            this.owner = owner;
        }
        /**
         * Close errors are ignored because the reader treats a closed input as the end of the
         * stream.
         */
        void stop() {
            try {
                input.close();
            } catch (IOException ignored) {}
        }
        /**
         * The owner is swapped out under the lock so concurrent closes from the reader and handler
         * release it once.
         */
        @Override
        public void close() {
            MediaResources.Credit local;
            synchronized (this) {
                local = owner;
                owner = null;
            }
            try {
                stop();
            } finally {
                if (local != null) local.close();
            }
        }
    }
    /**
     * Outgoing stream record: the pipe feeds a Nearby Connections stream payload, and the two
     * credits are released by close and retireLogical separately.
     */
    private static final class OutgoingStream implements AutoCloseable {
        final MediaStreamPipe pipe;
        final Payload payload;
        private MediaResources.Credit owner;
        private MediaResources.Credit logicalOwner;
        long touched = SystemClock.elapsedRealtime();
        OutgoingStream(MediaStreamPipe pipe, MediaResources.Credit streamOwner,
                MediaResources.Credit retiredOwner) {
            this.pipe = pipe;
            owner = streamOwner;
            logicalOwner = retiredOwner;
            payload = Payload.fromStream(pipe);
        }

        /**
         * Releases logicalOwner once, even if called again.
         */
        void retireLogical() {
            MediaResources.Credit local;
            synchronized (this) {
                local = logicalOwner;
                logicalOwner = null;
            }
            if (local != null) local.close();
        }

        @Override
        public void close() {
            MediaResources.Credit local;
            synchronized (this) {
                local = owner;
                owner = null;
            }
            try {
                pipe.close();
            } finally {
                if (local != null) local.close();
            }
        }
    }
    /**
     * Task carrying an owned buffer; run hands the bytes to the task and releases the buffer
     * afterwards, even if the task throws.
     */
    private static final class OwnedWork implements Runnable, AutoCloseable {
        private final Consumer<byte[]> task;
        private MediaResources.Buffer source;

        OwnedWork(MediaResources.Buffer source, Consumer<byte[]> task) {
            this.source = source;
            this.task = task;
        }

        /**
         * A task that was already closed does nothing.
         */
        @Override
        public void run() {
            MediaResources.Buffer local = source;
            if (local != null) {
                try {
                    task.accept(local.bytes());
                } catch (Throwable failure) {
                    // Releasing before rethrowing keeps a failing task from holding its buffer.
                    close();
                    throw failure;
                }
            }
            close();
        }

        @Override
        public void close() {
            MediaResources.Buffer local = source;
            source = null;
            if (local != null) local.close();
        }
    }
    /**
     * Singly linked frame queue threaded through Frame.next; it extends AbstractCollection only
     * for size and isEmpty, and its iterator cannot remove.
     */
    private static final class FrameQueue extends AbstractCollection {
        Frame head, tail;
        int size;

        void addLast(Frame frame) {
            if (tail == null) head = frame;
            else tail.next = frame;
            tail = frame;
            size += 1;
        }

        /**
         * Used by refused to put a retried frame back in front of newer ones.
         */
        void addFirst(Frame frame) {
            frame.next = head;
            head = frame;
            if (tail == null) tail = frame;
            size += 1;
        }

        Frame peekFirst() {
            return head;
        }

        Frame removeFirst() {
            if (head == null) throw new java.util.NoSuchElementException();
            Frame frame = head;
            head = frame.next;
            frame.next = null;
            if (head == null) tail = null;
            size -= 1;
            return frame;
        }

        @Override
        public int size() {
            return size;
        }

        /**
         * Walks the chain from head; changing the queue during iteration changes what follows.
         */
        @Override
        public Iterator iterator() {
            return new Iterator() {
                Frame cursor = head;

                @Override
                public boolean hasNext() {
                    return cursor != null;
                }

                @Override
                public Frame next() {
                    if (cursor == null) throw new java.util.NoSuchElementException();
                    Frame frame = cursor;
                    cursor = frame.next;
                    return frame;
                }
            };
        }
    }
    /**
     * Queued frame owning its wire buffer; bytes is the buffer's array, and close releases the
     * buffer.
     */
    private static final class Frame implements AutoCloseable {
        Frame next;
        final MediaResources.Buffer owned;
        final byte[] bytes;
        final long queued;
        final int type; final String from, to, stream;
        Frame(MeshPacket packet, MediaResources.Buffer owned, long queued) {
            this.owned = owned;
            try {
                bytes = owned.bytes();
                this.queued = queued;
                type = packet.type; from = packet.from; to = packet.to;
                // The stream key from:to:type groups frames that share the same checks and
                // ordering.
                stream = packet.from + ':' + packet.to + ':' + packet.type;
            } catch (RuntimeException | Error failure) {
                try {
                    owned.close();
                } catch (RuntimeException | Error closeFailure) {
                    if (closeFailure != failure) failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
        }
        /**
         * Releasing the buffer is all a frame holds.
         */
        @Override public void close() { owned.close(); }
    }
    /**
     * In-flight bytes transfer: the frame to release, the send time for health samples and the
     * timeout to cancel.
     */
    private static final class Transfer {
        final Frame frame;
        final long at;
        final Runnable timeout;
        Transfer(Frame frame, long at, Runnable timeout) {
            this.frame = frame; this.at = at; this.timeout = timeout;
        }
    }
}
