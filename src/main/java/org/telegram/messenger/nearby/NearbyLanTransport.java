/*
 * Runs the LAN side of the nearby mesh. A discovery thread receives UDP JSON announcements. A
 * single-threaded scheduler (the owner thread) runs tick, which reads the network, feeds
 * announcements into NearbyLanDiscovery, picks a topology and dials selected peers through
 * NativeLanCore or attached TCP. NativeEvents callbacks turn completed handshakes into Link
 * objects. Each Link is a primary path in links that may own one bulk child path, whose fragments
 * are paced by NearbyBulkPacer and acknowledged by the receiver. Every buffer and frame is
 * admitted through NearbyMemoryBudget tickets, and a refused request registers an observer that
 * later retries blocked links. close() marks the transport closed, runs finishClose on the owner
 * thread and waits on a latch until cleanup ends.
 */
package org.telegram.messenger.nearby;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.nearby.nativecore.NativeLanCore;

final class NearbyLanTransport implements NearbyLanBackend, AutoCloseable {
    /**
     * Largest accepted discovery datagram. discover() reads into a buffer one byte larger, so a
     * datagram that fills that buffer is known to be oversized and is dropped.
     */
    private static final int DISCOVERY_BYTES = 1024;
    /**
     * Per-packet allowance that sharedMediaExecutionCharge adds to the payload size.
     */
    private static final long BULK_PACKET_BYTES = 1180L;
    /**
     * Silence (no lastRead update) after which needsDial allows a second dial to the same identity
     * at a different address.
     */
    private static final long PATH_TIMEOUT_MILLIS = 7500L;
    /**
     * Delay before another bulk connection attempt after a bulk dial fails or a current bulk child
     * closes; send() routes bulk records to the primary path until it passes.
     */
    private static final long RETRY_MILLIS = 30000L;
    private static final String LAN_ENDPOINT_PREFIX = "lan:";
    /**
     * System property that, when true, makes native disconnects, failed write completions and
     * receive failures print to stderr.
     */
    private static final String DEBUG_PROPERTY = "nearby.debug";

    /**
     * Execution bytes to charge for one shared media record: the payload plus BULK_PACKET_BYTES,
     * the native command overhead and 576. With 1000 bytes and an overhead of O the charge is 2756
     * + O; sizes outside 1..32768 throw.
     */
    static long sharedMediaExecutionCharge(int bytes) {
        if (bytes < 1 || bytes > 32768) {
            throw new IllegalArgumentException("shared media bytes");
        }
        return bytes + BULK_PACKET_BYTES + NativeLanCore.commandOverheadBytes() + 576L;
    }

    /**
     * CONTROL bytes that each Link reserves for its whole life; the Link constructor throws if the
     * budget refuses them.
     */
    private static final long LINK_METADATA_BYTES = 8192L;
    /**
     * CONTROL bytes reserved per unfinished incoming handshake in allowIncoming and returned when
     * the handshake connects or disconnects.
     */
    private static final long HANDSHAKE_BYTES = 8192L;
    /**
     * Size of the two CONTROL tickets taken at construction and handed to onAvailable as the slots
     * for the two memory observers.
     */
    private static final long NATIVE_BUFFER_SLOTS = 128L;
    /**
     * Bulk pumping counts as realtime while the latest prioritizeMedia call, global or for the
     * parent link, is less than 1.5 s old.
     */
    private static final long REALTIME_RESERVE_MILLIS = 1500L;
    /**
     * How long an over-budget incoming topology link may stay on a provisional slot before
     * updateTopology closes it, unless it becomes desired or pinned.
     */
    private static final long CONVERGENCE_GRACE_MILLIS = 10000L;
    /**
     * Interval at which sendTopology repeats an unchanged want/pin control record.
     */
    private static final long TOPOLOGY_CONTROL_MILLIS = 30000L;
    /**
     * Hard cap on outstanding native connects. It is also the knownCount threshold above which
     * tick limits dialing to dialIdentities and relay-eligible peers.
     */
    private static final int MAX_L2CAP_ATTEMPTS = 16;
    /**
     * Soft cap on outstanding connects; above it tick dials only pinned candidates.
     */
    private static final int MAX_TRANSPORT_DIALS = 8;
    /**
     * Cap on links that hold a provisional slot at once, counted by provisionalPromotions.
     */
    private static final int MAX_PROVISIONAL_PROMOTIONS = 8;
    /**
     * Deferred receive records processed per executor turn before drainReceived queues itself
     * again.
     */
    private static final int MAX_RECEIVE_DRAIN_PER_TURN = 32;
    /**
     * Links visited per turn by drainNativeWaiters and drainMemoryWaiters before they reschedule,
     * so one wake cannot hold the owner thread through a long set.
     */
    private static final int MEMORY_RETURN_POLL = 32;
    /**
     * Bulk timing statistics: saturating totals (bulkTimingAdd) and maxima of admission-to-write,
     * write-to-dispatch and ack dispatch delays, plus counts of samples whose clocks ran
     * backwards.
     */
    private long bulkAckAdmissionWrittenMaxMillis;
    private long bulkAckAdmissionWrittenMillis;
    private long bulkAckClockInvalid;
    private long bulkAckDispatchMaxMillis;
    private long bulkAckDispatchMillis;
    private long bulkAckDispatchSamples;
    private long bulkAckNativeCallbacks;
    private long bulkAdmissionWrittenMaxMillis;
    private long bulkAdmissionWrittenMillis;
    private long bulkClockInvalid;
    private long bulkNativeCallbacks;
    private long bulkNativePayloadBytes;
    private long bulkWrittenDispatchMaxMillis;
    private long bulkWrittenDispatchMillis;
    /**
     * identity signs native handshakes; self is the fingerprint of its public key and is the
     * identity announced and compared against peers.
     */
    private final KeyPair identity; private final String self; private final Listener listener;
    private final Options options; private final NearbyLanDiscovery policy;

    /**
     * Per-thread record of the endpoint of the last sendShared call and the execution bytes it
     * would need, read back by sharedSendRequiredExecutionBytes.
     */
    private static final class SharedFailure {
        String endpoint;
        long required;
    }

    private final NearbyMemoryBudget sharedBudget = NearbyMemoryBudget.process();
    /**
     * Links whose native send was refused; a writable() wake walks this set and resumes each link.
     */
    private final Set<Link> nativeBlocked = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Links waiting for EXECUTION memory or receive credit; installMemoryObserver waits for the
     * smallest of their needs.
     */
    private final Set<Link> memoryBlocked = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * nativeWakeQueued lets only one drainNativeWaiters scan run at a time. nativeWakeAgain
     * records a writable() signal that arrived during a scan, so another scan starts once this one
     * finishes.
     */
    private final AtomicBoolean nativeWakeQueued = new AtomicBoolean();
    private final AtomicBoolean nativeWakeAgain = new AtomicBoolean();
    /**
     * Scan position kept across executor turns so a drain can continue in batches of
     * MEMORY_RETURN_POLL.
     */
    private Iterator<Link> nativeScan;
    final NativeLanCore core; private final DatagramSocket discovery; private final int primaryPort;
    /**
     * bulkPort stays 0 when bulk is disabled, and advertisedBulkPort reports it to peers. network
     * is replaced by tick and read by the discovery thread, hence volatile.
     */
    private volatile int bulkPort; private volatile NearbyLanDiscovery.NetworkSnapshot network;
    private final AtomicBoolean memoryWakeQueued = new AtomicBoolean();
    /**
     * Smallest outstanding native EXECUTION request with no owning link; 0 means none. Cleared in
     * memoryAvailable before core.retryMemory.
     */
    private final AtomicLong rxMemoryNeeded = new AtomicLong();
    /**
     * Threshold of the installed EXECUTION observer; a new need replaces the observer only when it
     * is smaller.
     */
    private long memoryObserverMinimum;
    private final NearbyMemoryBudget.Ticket memoryObserverSlot;
    private NearbyMemoryBudget.Observer memoryObserver;
    /**
     * Smallest outstanding native CONTROL request, kept like rxMemoryNeeded but served by its own
     * observer and threshold.
     */
    private final AtomicLong rxControlNeeded = new AtomicLong();
    private long controlObserverMinimum;
    private final NearbyMemoryBudget.Ticket controlObserverSlot;
    private NearbyMemoryBudget.Observer controlMemoryObserver;
    private Iterator<Link> memoryScan;
    private final AtomicBoolean controlWakeQueued = new AtomicBoolean();
    /**
     * All in-flight native writes by cookie, so completedRecordTimed can find the owning link
     * without knowing the connection.
     */
    private final ConcurrentHashMap<Long, PendingWrite> nativeWrites = new ConcurrentHashMap<>();
    /**
     * One counter issues dial tokens and write cookies alike, so the two never share a value
     * within this transport.
     */
    private final AtomicLong nativeIds = new AtomicLong();
    /**
     * Outstanding outgoing connects (peer dials and bulk dials) by token; finishPending removes
     * them exactly once.
     */
    final ConcurrentHashMap<Long, Pending> pendingNative = new ConcurrentHashMap<>();
    /**
     * Established links by native token, bulk children included; native callbacks resolve their
     * Link here.
     */
    private final ConcurrentHashMap<Long, Link> nativeLinks = new ConcurrentHashMap<>();
    /**
     * Binding chosen in allowIncoming for an incoming handshake, taken again in connectedDetails
     * to check it is still current.
     */
    private final ConcurrentHashMap<Long, NearbyLanBinding.Binding> incomingBindings = new ConcurrentHashMap<>();
    /**
     * Binding registry used when options.binding is null, filled by refreshBinding from the
     * current network subnets.
     */
    private final NearbyLanBinding.Registry fallbackBinding = new NearbyLanBinding.Registry();
    /**
     * Handshake reservations per incoming token; connectedDetails and disconnected close them and
     * return HANDSHAKE_BYTES to handshakeBytes.
     */
    private final ConcurrentHashMap<Long, NearbyMemoryBudget.Ticket> handshakeMemory =
            new ConcurrentHashMap<>();
    private final AtomicLong handshakeBytes = new AtomicLong();
    /**
     * Tickets for buffers the native core asked for, keyed by its id. Negative ids are charged as
     * EXECUTION and others as CONTROL.
     */
    private final ConcurrentHashMap<Long, NearbyMemoryBudget.Ticket> nativeBuffers =
            new ConcurrentHashMap<>();
    /**
     * linkRevision is bumped under linkLock whenever links changes, so updateTopology can notice
     * membership changes.
     */
    private volatile long linkRevision; private final Object linkLock = new Object();
    /**
     * Primary links only, keyed by "lan:" plus the peer identity. Bulk children live in their
     * parent's bulk field and in nativeLinks.
     */
    private final ConcurrentHashMap<String, Link> links = new ConcurrentHashMap<>();
    /**
     * Pin deadlines in elapsed milliseconds per identity. A pinned identity skips dial policy
     * checks, and updateTopology removes expired pins.
     */
    private final ConcurrentHashMap<String, Long> pins = new ConcurrentHashMap<>();
    private final Set<String> dialing = ConcurrentHashMap.newKeySet();
    /**
     * Bounded hand-off from the discovery thread to tick; when it is full, offer fails and the
     * announcement is dropped.
     */
    private final ArrayBlockingQueue<Announcement> announcements = new ArrayBlockingQueue<>(1024);
    /**
     * Count of outstanding native connects, compared against MAX_TRANSPORT_DIALS and
     * MAX_L2CAP_ATTEMPTS.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicInteger provisionalPromotions = new AtomicInteger();
    /**
     * Released at the end of finishClose; close() callers off the owner thread wait on it.
     */
    private final CountDownLatch shutdown = new CountDownLatch(1);
    private NearbyPhysicalUdp physicalDiscovery;
    private final NearbyAttachedTcp attachedTcp = new NearbyAttachedTcp(
            NearbyMemoryBudget.process());
    /**
     * One-thread executor for tick, pumps, drains and native work; ownerThread is the thread its
     * factory last created.
     */
    private final ScheduledThreadPoolExecutor schedule; private volatile Thread ownerThread;
    /**
     * Coalesces requestTick calls so at most one delayed tick is queued.
     */
    private final NearbyLanDiscovery.Coalescer kicks = new NearbyLanDiscovery.Coalescer();
    private ScheduledFuture<?> maintenance;
    private final AtomicBoolean networkRefresh = new AtomicBoolean();
    private final AtomicBoolean topologyRefresh = new AtomicBoolean();
    private final Set<String> nonRelays = ConcurrentHashMap.newKeySet();
    /**
     * Identities the topology currently selects; they are announced in "want" and dialed even when
     * policy would not dial them.
     */
    private volatile Set<String> desired = Collections.emptySet();
    /**
     * Identities discovery currently knows, excluding link-only peers; canDial answers from this
     * set.
     */
    private volatile Set<String> knownDiscoveryIds = Collections.emptySet();
    /**
     * Mesh size estimate including self; it sizes announce intervals, the background budget and
     * the dialing mode.
     */
    private volatile int knownCount = 1;
    private long nextAnnounce; private int startupAnnouncements; private long lastAnnounce;
    private long nextNetwork;
    private long lastTopologyRevision = Long.MIN_VALUE; private long lastTopologyLinkRevision;
    private String lastTopologyNetwork = "";
    private boolean topologyDirty = true;
    /**
     * Starts 10 s in the past so the realtime reserve is off until prioritizeMedia is first
     * called.
     */
    private final Random jitter = new Random(); private volatile long realtimeAt = -10000L;
    private final ThreadLocal<SharedFailure> sharedFailure = ThreadLocal.withInitial(SharedFailure::new);
    /**
     * Most recently deferred receive record. If releaseNativeMemory runs for an EXECUTION buffer
     * on the owner thread while this is set, the ticket moves to that record instead of being
     * closed.
     */
    private Received pendingReceiveLoan; private long topologyRebuilds;
    volatile boolean closed;

    /**
     * One parsed discovery datagram, carried from the receive thread to tick for policy.observe.
     */
    private static final class Announcement {
        final String id;
        final InetAddress address;
        final int port;
        final boolean dials;
        final boolean topology;
        final boolean wantsSelf;
        final long interval;
        Announcement(String id, InetAddress address, int port, boolean dials, boolean topology,
                     boolean wantsSelf, long interval) {
            this.id = id; this.address = address; this.port = port;
            this.dials = dials; this.topology = topology; this.wantsSelf = wantsSelf;
            this.interval = interval;
        }
    }

    private static final class SocketInfo {
        final InetAddress remote, local;
        /**
         * Turns the address strings reported by the native core into InetAddress values for
         * local-network and binding checks.
         */
        SocketInfo(String remote, String local) throws UnknownHostException {
            this.remote = (java.net.InetAddress.getByName(remote));
            this.local = (java.net.InetAddress.getByName(local));
        }
    }

    /**
     * Daemon threads keep a still-open transport from holding the JVM alive.
     */
    private static Thread daemon(Runnable task, String name) {
        Thread result = new Thread(task, name); result.setDaemon(true); return result;
    }

    NearbyLanTransport(KeyPair identity, Listener listener, Options options)
            throws IOException, NoSuchAlgorithmException {
        // The thread factory records each created thread as ownerThread, which is how later code
        // recognizes the thread running scheduled tasks.
        this.schedule = new ScheduledThreadPoolExecutor(1, task -> {
            this.ownerThread = daemon(task, "tg-nearby-lan-discovery"); return this.ownerThread;
        });
        // Reserve the two observer slots before anything else; without them installMemoryObserver
        // would have no slot to register with.
        memoryObserverSlot = NearbyMemoryBudget.process().tryAcquire(
                NATIVE_BUFFER_SLOTS, NearbyMemoryBudget.Category.CONTROL);
        controlObserverSlot = sharedBudget.tryAcquire(
                NATIVE_BUFFER_SLOTS, NearbyMemoryBudget.Category.CONTROL);
        this.identity = identity; this.listener = listener; this.self = MeshMessage.fingerprint(identity.getPublic());
        this.options = options;
        // The discovery policy's budget is the larger of 64 KiB and 1/32 of the heap, drawn from
        // the GENERAL category. A 256 MiB heap gives 8 MiB.
        policy = new NearbyLanDiscovery(self, Math.max(64 * 1024L, Runtime.getRuntime().maxMemory() / 32),
                bytes -> NearbyMemoryBudget.process()
                        .tryAcquire(bytes, NearbyMemoryBudget.Category.GENERAL));
        // If either slot is refused, undo the policy and any slot that was taken and fail before
        // any socket or native core is opened.
        if (memoryObserverSlot == null || controlObserverSlot == null) {
            policy.close();
            if (memoryObserverSlot != null) memoryObserverSlot.close();
            if (controlObserverSlot != null) controlObserverSlot.close();
            schedule.shutdownNow();
            throw new IOException("LAN memory observer admission");
        }
        // Track what has actually been opened so the catch block closes only those resources.
        DatagramSocket discoveryOpened = null; NativeLanCore coreOpened = null;
        try {
            // The network snapshot must be in place before refreshBinding, which publishes
            // fallback offers from network.subnets.
            network = options.networks.read(); refreshBinding();
            discoveryOpened = new DatagramSocket(null);
            discovery = discoveryOpened;
            // The native core receives the encoded public key and a callback that signs handshake
            // data with SHA256withECDSA and the private key. Its work runs through execute and its
            // events reach NativeEvents.
            coreOpened = new NativeLanCore(identity.getPublic().getEncoded(), data -> {
                Signature sig = Signature.getInstance("SHA256withECDSA"); sig.initSign(identity.getPrivate());
                sig.update(data); return sig.sign();
            }, options.nativeBudgetBytes, this::execute, new NativeEvents());
            core = coreOpened;
            // Primary and bulk listeners bind ephemeral ports on all interfaces; the primary port
            // is what announcements advertise.
            primaryPort = core.listen("0.0.0.0", 0, false);
            if (options.bulkEnabled) bulkPort = core.listen("0.0.0.0", 0, true);
            // The discovery socket was created unbound so address reuse and broadcast can be set
            // before the bind to the shared discovery port.
            discovery.setReuseAddress(true); discovery.setBroadcast(true);
            discovery.bind(new InetSocketAddress(java.net.InetAddress.getByName("0.0.0.0"),
                    options.discoveryPort));
            // Created after the first refreshBinding, so that call's reconcile step saw a null
            // physicalDiscovery and skipped it.
            physicalDiscovery = new NearbyPhysicalUdp(discoverySource(), 0, null);
            // The receive thread starts before the first tick; its announcements wait in the queue
            // until tick drains them.
            daemon(this::discover, "tg-nearby-lan-receive-discovery").start();
            schedule.setRemoveOnCancelPolicy(true);
            schedule.execute(this::tick);
        } catch (Exception | Error error) {
            closed = true; attachedTcp.close();
            closeFailedBootstrap(physicalDiscovery, error); closeFailedBootstrap(discoveryOpened, error);
            closeFailedBootstrap(coreOpened, error); try {
                policy.close();
            } catch (Throwable cleanup) { if (cleanup != error) error.addSuppressed(cleanup); }
            closeFailedBootstrap(memoryObserver, error); closeFailedBootstrap(controlMemoryObserver, error);
            closeFailedBootstrap(memoryObserverSlot, error); closeFailedBootstrap(controlObserverSlot, error);
            try {
                schedule.shutdownNow();
            } catch (Throwable cleanup) { if (cleanup != error) error.addSuppressed(cleanup); }
            throw error;
        }
    }

    /**
     * Closes one bootstrap resource, ignoring null, and records any close failure on the throwable
     * being propagated.
     */
    private static void closeFailedBootstrap(AutoCloseable resource, Throwable owner) {
        if (resource == null) return;
        try {
            resource.close();
        } catch (Throwable cleanup) { if (cleanup != owner) owner.addSuppressed(cleanup); }
    }

    /**
     * Tunables with defaults. unfinishedHandshakeBytes allows max(4, 2 × processors) handshakes of
     * 8192 bytes, e.g. 16 × 8192 = 131072 with 8 processors. nativeBudgetBytes is at least 66560
     * or 1/32 of the heap.
     */
    static final class Options {
        NearbyLanBinding.Source binding; int discoveryPort=24117; boolean bulkEnabled=true;
        long announceMillis=5000; long pruneGraceMillis=90000; long idlePruneMillis=60000;
        NearbyLanDiscovery.NetworkSource networks=NearbyLanDiscovery.NetworkSnapshot::system;
        long unfinishedHandshakeBytes = Math.max(4, Runtime.getRuntime()
                .availableProcessors() * 2L) * HANDSHAKE_BYTES;
        long nativeBudgetBytes = Math.max(66560L,
                Runtime.getRuntime().maxMemory() / 32);
    }

    /**
     * Upward callbacks. Most call sites swallow RuntimeException, but an exception from received
     * inside Link.receive closes that link.
     */
    interface Listener {
        void connected(String endpoint, String publicIdentity); void received(String endpoint, byte[] data);
        void receivedBulk(String endpoint, byte[] data); void disconnected(String endpoint);
        void writable(String endpoint); void completed(String endpoint, long transfer, boolean accepted);
    }

    /**
     * Endpoints this transport handles carry the "lan:" prefix followed by the peer identity.
     */
    static boolean owns(String endpoint) { return endpoint!=null && endpoint.startsWith(LAN_ENDPOINT_PREFIX); }

    @Override
    public void trimMemory() {
        core.trimMemory();
    }

    @Override
    public boolean isClosed() { return closed; }

    /**
     * Lower-case two-digit hex of each byte; applied to a link's rank, it gives the digest that
     * ties a bulk child to its parent.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2); for (byte item:bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff)); return builder.toString();
    }

    private static long elapsed() { return NativeLanCore.elapsedRealtime(); }

    /**
     * Tasks are dropped once the transport is closed or the executor rejects them, so callers must
     * not rely on queued work running after close.
     */
    final void execute(Runnable task) { if (!closed) try { schedule.execute(task); } catch (RejectedExecutionException ignored) {} }
    /**
     * Sets a flag that makes the next tick reread the network at once instead of waiting out its 5
     * s interval.
     */
    @Override public void networkChanged() { networkRefresh.set(true); requestTick(); }
    /**
     * Fast announcing needs both enabled and presenting. Enabling alone still resets nextAnnounce
     * on the owner thread, so the next tick announces at once.
     */
    @Override public void discoveryWindow(boolean enabled, boolean presenting) {
        fastDiscoveryWindow = enabled && presenting;
        if (enabled) execute(() -> { nextAnnounce = 0; requestTick(); });
    }
    /**
     * Accepts a prefixed endpoint or a bare identity and caps the pin at 120 s. A pin already
     * within min(30 s, duration/4) of the new deadline is left alone: at now 0 with 120000 ms, an
     * existing deadline of 100000 is at or above 90000, so nothing changes. Policy promotion and a
     * tick follow only when no pin was live.
     */
    @Override public void pin(String endpoint, long durationMillis) {
        String id = owns(endpoint) ? endpoint.substring(LAN_ENDPOINT_PREFIX.length()) : endpoint;
        if (!NearbyLanDiscovery.identity(id) || id.equals(self) || durationMillis<=0) return;
        long now=elapsed(); long until=now+Math.min(durationMillis,120000);
        Long old=pins.get(id);
        if (old!=null && old>=until-Math.min(30000,durationMillis/4)) return;
        pins.merge(id,until,Math::max);
        if (old == null || old <= now) {
            execute(() -> policy.promote(id, elapsed()));
            requestTick();
        }
    }
    /**
     * A peer is dialable only while discovery currently reports it; link-only peers are not in
     * knownDiscoveryIds.
     */
    @Override public boolean canDial(String endpoint) { return !closed && knownDiscoveryIds.contains(endpoint); }
    /**
     * A topology refresh is requested only when the call actually changes the non-relay set.
     */
    @Override public void setRelayEligible(String identity, boolean eligible) {
        if (NearbyLanDiscovery.identity(identity)
                && (eligible ? nonRelays.remove(identity) : nonRelays.add(identity))) {
            topologyRefresh.set(true); requestTick();
        }
    }
    private boolean pinned(String id,long now) { Long until=pins.get(id); return until!=null && until>now; }
    /**
     * Coalesced through kicks and delayed 50 ms. If scheduling is rejected, kicks is closed so
     * later requests return at once.
     */
    private void requestTick() {
        if (closed || !kicks.request()) return;
        try {
            schedule.schedule(() -> { if (kicks.consume()) tick(); }, 50, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) { kicks.close(); }
    }

    /**
     * Listener failures in completion callbacks are swallowed so they cannot break a write or
     * close path.
     */
    private void completed(String endpoint, long id, boolean accepted) {
        try { listener.completed(endpoint,id,accepted); } catch (RuntimeException ignored) {}
    }

    /**
     * Body of the receive thread. It filters datagrams by size, local source address, an available
     * binding, service tag, identity and port, then queues Announcements for tick.
     */
    private void discover() {
        byte[] bytes = new byte[DISCOVERY_BYTES + 1]; while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(bytes, bytes.length); discovery.receive(packet);
                // The packet must fit DISCOVERY_BYTES, come from an address on the current local
                // network and have a binding that can reach it.
                if (packet.getLength() <= DISCOVERY_BYTES
                        && network.local(packet.getAddress())
                        && selectBinding(packet.getAddress()) != null) {
                    JSONObject message = new JSONObject(new String(packet.getData(),
                            packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
                    if (!"tg-nearby-lan-v1".equals(message.optString("service"))) continue;
                    String id=message.optString("id"); int port=message.optInt("port");
                    // Reject self, malformed identities and ports outside 1024..65535.
                    if (NearbyLanDiscovery.identity(id) && !self.equals(id)
                            && port>=1024 && port<=65535) {
                        JSONArray want=message.optJSONArray("want"); boolean wantsSelf=false;
                        // A "want" list longer than 48 entries is ignored entirely, leaving
                        // wantsSelf false.
                        if (want!=null && want.length()<=48) for (int i=0;i<want.length();i++) {
                            wantsSelf|=self.equals(want.optString(i));
                        }
                        Announcement announcement=new Announcement(id, packet.getAddress(), port,
                                message.optBoolean("dial",false),
                                message.optInt("topo") == 1, wantsSelf,
                                message.optLong("interval", 5000));
                        // Only announcements from identities not yet known ask for an early tick;
                        // the rest wait for the periodic one.
                        if (announcements.offer(announcement)
                                && !knownDiscoveryIds.contains(id)) requestTick();
                    }
                }
            } catch (SocketException closedSocket) { close(); break;
            } catch (Exception ignored) { if (discovery.isClosed()) break; }
        }
    }

    /**
     * Decides whether tick should dial a discovered candidate. Pinned identities bypass the
     * policy, topology and background-budget checks; a topology peer we do not desire is dialed
     * only if it wants us and the background budget still has room.
     */
    private boolean needsDial(NearbyLanDiscovery.Candidate candidate, long now) {
        if (!network.local(candidate.address) || dialing.contains(candidate.id)) return false;
        if (!pinned(candidate.id, now)) {
            if (!NearbyLanDiscovery.shouldDial(self, candidate.id, candidate.peerDials))
                return false;
            if (candidate.topology && !desired.contains(candidate.id)
                    && !candidate.wantsSelf) return false;
            if (candidate.topology && !desired.contains(candidate.id)
                    && links.size() >= backgroundBudget()) return false;
        }
        // With a live link, redial only when the address is unchanged but a known remote port
        // differs, or when the address differs and the current link has been silent for
        // PATH_TIMEOUT_MILLIS.
        Link current = links.get(LAN_ENDPOINT_PREFIX + candidate.id);
        if (current == null || current.ended) return true;
        if (current.socket.remote.equals(candidate.address)) {
            return current.remotePort != 0 && current.remotePort != candidate.port;
        }
        return now - current.lastRead >= PATH_TIMEOUT_MILLIS;
    }

    /**
     * Periodic work on the owner thread: bulk idle pruning, network refresh, announcement intake,
     * topology, announcing and dialing. It ends by scheduling itself again.
     */
    private void tick() {
        if (closed) return; long now=elapsed();
        if (topologyRefresh.getAndSet(false)) { nextTopology=0; topologyDirty=true; }
        if (networkRefresh.getAndSet(false)) nextNetwork=0;
        // A bulk child closes when bytes have been in flight with no ack progress for 15 s, or
        // after 60 s without application traffic while nothing is queued or being sent.
        for (Link link : links.values()) {
            Link bulk=link.bulk;
            if (bulk!=null && ((bulk.bulkInFlight>0 && now-bulk.bulkProgress>= 15000)
                    || (now-bulk.lastApplication>=60000 && bulk.bulkQueue.isEmpty()
                    && bulk.bulkCurrent==null))) {
                bulk.close();
            }
        }
        try {
            // The network is reread at most every 5 s unless networkChanged cleared nextNetwork.
            // Links whose binding is no longer current close even without a signature change.
            if (now>=nextNetwork) { nextNetwork=now+5000;
                try { NearbyLanDiscovery.NetworkSnapshot fresh=options.networks.read();
                    refreshBinding();
                    for (Link link:links.values()) { if (!bindingCurrent(link.socket.remote,link.binding)) link.close(); }
                    // On a new network signature, reset announcement and topology timing, restart
                    // the fast startup announcements and close links whose local address left the
                    // network.
                    if (!fresh.signature.equals(network.signature)) { network=fresh; policy.networkChanged(now); nextTopology=0; nextAnnounce=0; topologyDirty=true; startupAnnouncements=0;
                        for (Link link:links.values()) if (!fresh.addresses.contains(link.socket.local) || !bindingCurrent(link.socket.remote,link.binding)) link.close();
                    } else network=fresh;
                } catch (SocketException ignored) {}
            }
            // At most 256 announcements per tick; those whose address is no longer local are
            // discarded.
            for (int i=0; i<256; i++) {
                Announcement item=announcements.poll(); if (item==null) break;
                if (network.local(item.address)) policy.observe(item.id, item.address, item.port,
                        item.dials, item.topology, item.wantsSelf, item.interval, now);
            }
            updateTopology(now);
            if (now>=nextAnnounce) {
                announce(); lastAnnounce=now;
                // The first two announcements after startup or a network change are about 1 s
                // apart. After that the interval is announceMillis inside a fast discovery window,
                // otherwise the larger of announceMillis and the size-based interval, jittered.
                nextAnnounce=now+NearbyLanTopology.jitter(startupAnnouncements++<2 ? 1000
                        : fastDiscoveryWindow ? options.announceMillis
                        : Math.max(options.announceMillis, NearbyLanTopology.announceInterval(knownCount)),
                        jitter.nextLong()); }
            Set<String> timerIdentities = dialIdentities();
            // With at most 16 known peers, policy may offer any candidate. Larger meshes restrict
            // candidates to dialIdentities and to the soft dial cap unless the candidate is
            // pinned.
            List<NearbyLanDiscovery.Candidate> ready = knownCount <= MAX_L2CAP_ATTEMPTS
                    ? policy.ready(now, candidate -> needsDial(candidate, now))
                    : policy.ready(now, timerIdentities,
                    candidate -> (pending.get() < MAX_TRANSPORT_DIALS || pinned(candidate.id, now))
                            && needsDial(candidate, now));
            // Stable sort moving pinned candidates first, so the soft cap below skips only
            // unpinned ones.
            ready.sort(Comparator.comparingInt(item -> pinned(item.id, now) ? 0 : 1));
            for (NearbyLanDiscovery.Candidate candidate : ready) {
                // The hard cap ends the loop; at the soft cap unpinned candidates are skipped but
                // pinned ones may still dial.
                if (pending.get() >= MAX_L2CAP_ATTEMPTS) break;
                if (pending.get() >= MAX_TRANSPORT_DIALS && !pinned(candidate.id, now)) continue;
                if (dialing.contains(candidate.id)) continue;
                // A token is drawn even when no binding is found and the candidate is skipped.
                long token=nativeIds.incrementAndGet();
                NearbyLanBinding.Binding binding = selectBinding(candidate.address);
                if (binding == null) continue;
                Pending request=new Pending(token, candidate, null, binding);
                // The request is registered before the connect call so native callbacks keyed by
                // this token can find it. finishPending undoes the counters and the dialing mark
                // if the connect is refused at once.
                pendingNative.put(token, request); pending.incrementAndGet(); dialing.add(candidate.id);
                policy.attempting(candidate);
                if (!connectNative(request, candidate.address, candidate.port,
                                candidate.id, "", true, bulkPort,
                                topologyData(candidate.id, elapsed()))) {
                    finishPending(token, false);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (!closed) {
                // Wait 5 s when idle and 1 s with links or dials, or 50 ms while announcements are
                // queued, capped by the next announce and floored at 50 ms. Idle with an announce
                // due in 3000 ms gives min(5000, 3000) = 3000.
                long activeWait = links.isEmpty() && pendingNative.isEmpty() ? 5000 : 1000;
                long waitMillis = Math.min(announcements.isEmpty() ? activeWait : 50,
                        Math.max(50, nextAnnounce-now));
                if (pending.get() < MAX_L2CAP_ATTEMPTS) {
                    long retry = knownCount <= MAX_L2CAP_ATTEMPTS
                            ? policy.nextAttempt(now, candidate -> needsDial(candidate, now))
                            : policy.nextAttempt(now, dialIdentities(),
                            candidate -> (pending.get() < MAX_TRANSPORT_DIALS || pinned(candidate.id, now))
                                    && needsDial(candidate, now));
                    // Wake earlier if the policy's next retry for a dialable candidate comes
                    // sooner, still at least 50 ms out.
                    if (retry != Long.MAX_VALUE) waitMillis = Math.min(waitMillis, Math.max(50, retry - now));
                }
                // Replaces the previous maintenance tick so only one periodic tick is pending.
                if (maintenance != null) maintenance.cancel(false);
                try { maintenance = schedule.schedule(this::tick, waitMillis, TimeUnit.MILLISECONDS); }
                catch (RejectedExecutionException ignored) {}
            }
        }
    }

    /**
     * Broadcasts our identity, primary port, dial and topology flags, the desired set and our
     * announce interval. It is skipped when there is neither an explicit binding source nor a
     * broadcast address.
     */
    private void announce() {
        if (closed || (options.binding == null && network.broadcasts.isEmpty())) return;
        try {
            byte[] bytes = new JSONObject().put("service","tg-nearby-lan-v1").put("port",primaryPort)
                    .put("id",self)
                    .put("dial",true).put("topo", 1)
                    .put("want",new JSONArray(desired))
                    .put("interval",NearbyLanTopology.announceInterval(knownCount))
                    .toString().getBytes(StandardCharsets.UTF_8);
            physicalDiscovery.broadcast(bytes,options.discoveryPort);
        } catch (Exception ignored) {}
    }

    /**
     * Union of desired, pinned, policy-requested and policy-legacy identities; large meshes dial
     * only from this set.
     */
    private Set<String> dialIdentities() {
        Set<String> result=new HashSet<>(desired); result.addAll(pins.keySet());
        result.addAll(policy.requestedIdentities());
        result.addAll(policy.legacyIdentities()); return result;
    }

    /**
     * nextTopology rate-limits topology rebuilds; fastDiscoveryWindow is written by
     * discoveryWindow from any thread.
     */
    private long nextTopology; private volatile boolean fastDiscoveryWindow;
    /**
     * Expires pins, then rebuilds the topology at most once a second and only when the policy
     * revision, link membership, network signature or dirty flag changed. Each tick it then
     * updates every link's provisional slot, topology control and pruning.
     */
    private void updateTopology(long now) {
        pins.entrySet().removeIf(entry -> entry.getValue()<=now);
        if (now >= nextTopology) {
            nextTopology=now+1000; long revision=policy.topologyRevision(now);
            if (topologyDirty || revision != lastTopologyRevision || linkRevision!=lastTopologyLinkRevision
                    || !network.signature.equals(lastTopologyNetwork)) {
                topologyRebuilds++; topologyDirty=false; lastTopologyRevision=revision;
                lastTopologyLinkRevision=linkRevision; lastTopologyNetwork=network.signature;
                Set<String> raw=policy.identities(now, network);
                // Snapshot taken before link identities are added, so canDial reflects discovery
                // alone.
                knownDiscoveryIds=Collections.unmodifiableSet(new HashSet<>(raw));
                for (Link link:links.values()) raw.add(link.endpoint.substring(LAN_ENDPOINT_PREFIX.length()));
                // Self is counted once: discovery {a, b} without self gives 3.
                knownCount=raw.size()+(raw.contains(self)?0:1);
                Set<String> relays = new HashSet<>(raw);
                relays.removeAll(nonRelays); relays.remove(self);
                // Above 16 known, select only among relay-eligible peers when there are any.
                if (knownCount > MAX_L2CAP_ATTEMPTS && !relays.isEmpty()) raw = relays;
                raw.add(self);
                Set<String> selected=NearbyLanTopology.select(self, raw);
                if (!selected.equals(desired)) {
                    desired=Collections.unmodifiableSet(selected);
                    // A changed selection brings the next announcement forward, but no sooner than
                    // 2 s after the last one.
                    nextAnnounce=Math.min(nextAnnounce, Math.max(now, lastAnnounce+2000));
                }
            }
        }
        for (Link link : links.values()) {
            String id=link.endpoint.substring(LAN_ENDPOINT_PREFIX.length());
            boolean required=desired.contains(id), pinned=pinned(id, now);
            // Desired or pinned links give up their provisional slot and become ordinary; an
            // unneeded provisional link closes once its grace runs out.
            if (required || pinned) link.releaseProvisional();
            else if (link.provisionalSlot.get() && now>=link.provisionalUntil) { link.close(); continue; }
            link.sendTopology(required,pinned,now);
            // Prune a link only when the peer speaks topology and has sent it, neither side wants
            // or pins the link, the prune grace and idle time have passed and no writes are
            // outstanding.
            if (link.remoteTopology && link.remoteTopologySeen && !required && !link.remoteWanted
                    && !pinned && now>=link.remotePinUntil
                    && now-link.created>=options.pruneGraceMillis
                    && now-link.lastApplication>=options.idlePruneMillis
                    && link.pendingWrites.isEmpty()) link.close();
        }
    }

    /**
     * bits is the bit length of knownCount − 1: 100 peers give 7 bits and a budget of (7 + 5) × 4
     * = 48, and 10 peers give 4 bits and 36.
     */
    private int backgroundBudget() {
        int bits = knownCount <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(knownCount - 1);
        return Math.max(16, (bits + 5) * 4);
    }

    /**
     * Refreshes the external binding source, or republishes fallback offers from the current
     * subnets, then lets the physical UDP sender reconcile with the new bindings.
     */
    private void refreshBinding() {
        NearbyLanBinding.Source source = options.binding;
        if (source != null) {
            source.refresh();
        } else {
            List<NearbyLanBinding.Offer> offers = new ArrayList<>();
            for (NearbyLanDiscovery.Subnet subnet : network.subnets) {
                offers.add(new NearbyLanBinding.Offer(0L, subnet.address, subnet.prefix));
            }
            fallbackBinding.publish(offers);
        }
        NearbyPhysicalUdp udp = physicalDiscovery;
        if (udp != null) udp.reconcile();
    }

    /**
     * The binding source for the physical UDP sender: the configured one, or an adapter over
     * fallbackBinding whose refresh does nothing because refreshBinding publishes to
     * fallbackBinding directly.
     */
    private NearbyLanBinding.Source discoverySource() {
        NearbyLanBinding.Source source = options.binding;
        if (source != null) return source;
        return new NearbyLanBinding.Source() {
            @Override
            public NearbyLanBinding.Binding select(InetAddress remote) {
                return fallbackBinding.select(remote);
            }

            @Override
            public NearbyLanBinding.Binding selectIncoming(InetAddress remote, InetAddress local) {
                return fallbackBinding.incoming(remote, local);
            }

            @Override
            public List snapshot() {
                return fallbackBinding.snapshot();
            }

            @Override
            public boolean current(NearbyLanBinding.Binding binding) {
                return fallbackBinding.current(binding);
            }

            @Override
            public void refresh() {}
        };
    }

    /**
     * Outgoing binding for a remote address from the configured source or the fallback registry;
     * null means the address cannot be reached.
     */
    private NearbyLanBinding.Binding selectBinding(InetAddress remote) {
        NearbyLanBinding.Source source = options.binding;
        return source != null ? source.select(remote) : fallbackBinding.select(remote);
    }

    private NearbyLanBinding.Binding selectIncomingBinding(InetAddress remote, InetAddress local) {
        NearbyLanBinding.Source source = options.binding;
        return source != null ? source.selectIncoming(remote, local) : fallbackBinding.incoming(remote, local);
    }

    /**
     * A binding is current when selecting again for the same remote and local address yields the
     * same network handle, generation and local address; a null binding is never current.
     */
    private boolean bindingCurrent(InetAddress remote, NearbyLanBinding.Binding binding) {
        NearbyLanBinding.Binding current = binding == null ? null
                : selectIncomingBinding(remote, binding.localAddress);
        return current != null && binding != null && current.networkHandle == binding.networkHandle
                && current.generation == binding.generation
                && current.localAddress.equals(binding.localAddress);
    }

    /**
     * Builds a topology control record saying whether we want this peer and how long our pin on it
     * lasts, clamped to 0..120000 ms. With no pin, getOrDefault yields now, so pin_ms is 0.
     */
    private byte[] topologyData(String id, long now) {
        try {
            byte[] json = new JSONObject().put("lan_topology", 1).put("want", desired.contains(id))
                    .put("pin_ms", Math.max(0L, Math.min(120000L, pins.getOrDefault(id, now) - now)))
                    .toString().getBytes(StandardCharsets.UTF_8);
            // A leading zero byte marks the record as internal control data.
            byte[] record = new byte[json.length + 1];
            System.arraycopy(json, 0, record, 1, json.length);
            return record;
        } catch (Exception error) {
            // JSON building failures become unchecked so callers on native paths need no checked
            // handling.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Idempotent: only the first call for a token finds the request and undoes its counters. A
     * failed bulk dial retries at once only if the parent and an existing bulk child are both
     * still current; otherwise it waits RETRY_MILLIS, and the frames waiting on the parent are
     * drained either way.
     */
    final Pending finishPending(long token, boolean success) {
        Pending request = pendingNative.remove(token);
        if (request == null) return null;
        attachedTcp.cancel(token);
        pending.decrementAndGet();
        if (request.candidate != null) {
            dialing.remove(request.candidate.id);
            policy.finished(request.candidate, success, elapsed());
        }
        Link parent = request.parent;
        if (parent != null) {
            parent.bulkConnecting = false;
            if (!success) {
                Link bulk = parent.bulk;
                boolean retry = !closed && parent.current() && bulk != null && bulk.current();
                parent.bulkRetryAt = retry ? 0L : elapsed() + RETRY_MILLIS;
                parent.drainWaiting(retry);
            }
        }
        return request;
    }

    /**
     * Connections whose binding the source marks for attached TCP go through attachedTcp; the rest
     * go to the native core with the binding's network handle and local address.
     */
    private boolean connectNative(Pending request, InetAddress address, int port, String remoteIdentity,
                                  String parentDigest, boolean topology, int localBulkPort, byte[] topologyData) {
        NearbyLanBinding.Source source = options.binding;
        if (source != null && source.usesAttachedTcp(request.binding)) {
            return attachedTcp.submit(request.token, new NearbyLanTransport$2(this, source, request,
                    address, port, remoteIdentity, parentDigest, topology, localBulkPort, topologyData));
        }
        NearbyLanBinding.Binding binding = request.binding;
        return core.connect(request.token, address.getHostAddress(), port, remoteIdentity, parentDigest,
                topology, localBulkPort, topologyData, binding.networkHandle,
                binding.localAddress.getHostAddress());
    }

    /**
     * A receive record held back because an earlier one is still queued or bulk reassembly lacked
     * credit. memory is the native buffer ticket lent to it, and next links the per-link queue.
     */
    private static final class Received {
        final Link link; final long counter, receivedAt; byte[] clear; Received next;
        NearbyMemoryBudget.Ticket memory;
        Received(Link link, long counter, long receivedAt, byte[] clear) {
            this.link=link; this.counter=counter; this.receivedAt=receivedAt; this.clear=clear;
        }
        /**
         * Drops the data reference and returns the lent ticket.
         */
        void release() { clear=null; next=null; if (memory!=null) { memory.close(); memory=null; } }
    }

    /**
     * An outstanding connect. candidate is null for bulk dials, and parent is set only for bulk
     * dials.
     */
    final class Pending {
        final long token;
        final NearbyLanDiscovery.Candidate candidate;
        final Link parent;
        final NearbyLanBinding.Binding binding;

        Pending(long token, NearbyLanDiscovery.Candidate candidate, Link parent, NearbyLanBinding.Binding binding) {
            this.token = token;
            this.candidate = candidate;
            this.parent = parent;
            this.binding = binding;
        }
    }

    /**
     * Callbacks from the native core; they run on whatever thread the core uses unless they hop
     * through execute.
     */
    private final class NativeEvents implements NativeLanCore.Listener {
        /**
         * Admits an incoming handshake only on a local address with a matching binding. Each
         * admitted handshake takes 8192 bytes against both the unfinished-handshake cap and the
         * process CONTROL budget, and a refusal rolls the counter back. With a cap of 131072, 16
         * handshakes can be pending at once.
         */
        @Override public boolean allowIncoming(long token,String remote,String local,boolean bulk) {
            try {
                InetAddress remoteAddress=(java.net.InetAddress.getByName(remote));
                InetAddress localAddress=(java.net.InetAddress.getByName(local));
                if (closed || !network.local(remoteAddress)) return false;
                NearbyLanBinding.Binding binding=selectIncomingBinding(remoteAddress, localAddress);
                if (binding == null || !binding.localAddress.equals(localAddress)) return false;
                if (handshakeBytes.addAndGet(HANDSHAKE_BYTES)>options.unfinishedHandshakeBytes) {
                    handshakeBytes.addAndGet(-HANDSHAKE_BYTES); return false;
                }
                NearbyMemoryBudget.Ticket reservation = NearbyMemoryBudget.process().tryAcquire(
                        HANDSHAKE_BYTES, NearbyMemoryBudget.Category.CONTROL
                );
                if (reservation == null) {
                    handshakeBytes.addAndGet(-HANDSHAKE_BYTES); return false;
                }
                handshakeMemory.put(token, reservation); incomingBindings.put(token, binding); return true;
            } catch (Exception ignored) { return false; }
        }

        /**
         * Negative ids charge EXECUTION and others CONTROL. On refusal, id Long.MAX_VALUE just
         * fails, positive ids wait for CONTROL memory and the rest wait for EXECUTION memory with
         * no link attached. A second ticket for an id already held is closed and refused.
         */
        @Override public boolean acquireNativeMemory(long id, long bytes, boolean bulk) {
            NearbyMemoryBudget.Ticket ticket = NearbyMemoryBudget.process().tryAcquire(bytes,
                    id < 0 ? NearbyMemoryBudget.Category.EXECUTION
                            : NearbyMemoryBudget.Category.CONTROL);
            if (ticket == null) {
                if (id == Long.MAX_VALUE) return false;
                if (id > 0) watchControlMemory(bytes); else watchMemory(null, bytes);
                return false;
            }
            boolean stored;
            try { stored = nativeBuffers.putIfAbsent(id, ticket) == null; }
            catch (Throwable failure) { ticket.close(); throw failure; }
            if (!stored) ticket.close();
            return stored;
        }

        /**
         * Normally closes the buffer's ticket. An EXECUTION buffer released on the owner thread
         * right after a deferral instead hands its ticket to that deferred record, keeping the
         * copy accounted. The loan is cleared in both cases.
         */
        @Override public void releaseNativeMemory(long id) {
            NearbyMemoryBudget.Ticket ticket = nativeBuffers.remove(id);
            if (ticket == null) return;
            if (id < 0 && Thread.currentThread() == ownerThread && pendingReceiveLoan != null) {
                Received lending = pendingReceiveLoan;
                pendingReceiveLoan = null;
                if (!closed && !lending.link.ended && lending.clear != null) {
                    lending.memory = ticket;
                    return;
                }
            }
            ticket.close();
        }

        /**
         * Only the first wake starts a scan; wakes that arrive during a scan set nativeWakeAgain
         * so drainNativeWaiters scans again at the end.
         */
        @Override public void writable() {
            if (nativeWakeQueued.compareAndSet(false, true)) {
                execute(() -> {
                    nativeScan = nativeBlocked.iterator();
                    drainNativeWaiters();
                });
            } else {
                nativeWakeAgain.set(true);
            }
        }
        /**
         * Keeps lastRead fresh for the path-timeout test in needsDial.
         */
        @Override public void observed(long token,long now) { Link link=nativeLinks.get(token); if (!closed && link!=null) link.lastRead=now; }
        @Override public int advertisedBulkPort() { return bulkPort; }
        @Override public byte[] localTopology(String endpoint) {
            return topologyData(endpoint, elapsed());
        }
        /**
         * Confirms a bulk child's claimed parent: the digest is echoed back only if the parent is
         * current, advertised a bulk port and has that rank digest; an empty string refuses.
         */
        @Override public String bulkParent(String endpoint, String digest) {
            Link parent = links.get(LAN_ENDPOINT_PREFIX + endpoint);
            return parent != null && parent.current() && parent.remoteBulkPort != 0
                    && parent.parentDigest().equals(digest) ? digest : "";
        }

        /**
         * Turns a finished handshake into a Link. The handshake reservation is returned first. The
         * binding comes from the dial request or from allowIncoming and must still be current. Any
         * failure below falls through to cleanup and a native disconnect.
         */
        @Override public void connectedDetails(long token,String remoteIdentity,boolean topology,
                                               int bulkPort,byte[] rank,byte[] initialTopology,
                                               String remote,String local,
                                               int port,boolean bulk,String parentDigest) {
            NearbyMemoryBudget.Ticket reserved = handshakeMemory.remove(token);
            if (reserved != null) {
                reserved.close();
                handshakeBytes.addAndGet(-HANDSHAKE_BYTES);
            }
            Pending pending=pendingNative.get(token);
            Link link=null;
            try {
                SocketInfo info=new SocketInfo(remote, local);
                NearbyLanBinding.Binding binding = pending == null
                        ? incomingBindings.remove(token) : pending.binding;
                if (closed || !network.local(info.remote)
                        || !bindingCurrent(info.remote, binding))
                    throw new IOException("LAN binding generation");
                // A bulk child needs a current parent whose rank digest matches the one presented.
                Link parent = bulk ? links.get(LAN_ENDPOINT_PREFIX+remoteIdentity) : null;
                if (bulk && (parent==null || !parent.current()
                        || !parent.parentDigest().equals(parentDigest))) {
                    throw new IOException("LAN bulk stale parent");
                }
                link=new Link(token, LAN_ENDPOINT_PREFIX+remoteIdentity, info, topology, bulkPort, rank,
                        pending == null || pending.candidate == null ? 0 : pending.candidate.port,
                        parent, binding);
                if (topology && !link.acceptTopology(initialTopology, elapsed())) {
                    throw new IOException("LAN initial topology");
                }
                // An existing current bulk child wins unless the new rank compares lower. When
                // replaced, the new child is installed before the old one closes, so the old close
                // sees it is no longer parent.bulk and leaves the parent untouched.
                final Link oldBulk; if (bulk) {
                    oldBulk=parent.bulk;
                    if (oldBulk!=null && oldBulk.current()
                            && NearbyLanDiscovery.compare(rank,oldBulk.rank)>=0) {
                        throw new IOException("LAN bulk duplicate");
                    }
                    parent.bulk=link;
                    nativeLinks.put(token,link);
                    if (oldBulk!=null) oldBulk.close();
                    parent.bulkRetryAt=0;
                    finishPending(token,true);
                    // Frames queued while the bulk path was down move onto the new child, and
                    // pumping begins.
                    parent.drainWaiting(true);
                    link.pump();
                    return;
                }
                final Link old;
                synchronized (linkLock) {
                    old=links.get(link.endpoint);
                    // An outgoing dial counts as a newer path when it reached a different address,
                    // or a different port than the known one; such a dial replaces the old link
                    // regardless of rank.
                    boolean newerPath = old!=null && pending!=null && pending.candidate!=null
                            && (!old.socket.remote.equals(info.remote)
                            || (old.remotePort!=0 && old.remotePort!=pending.candidate.port));
                    if (old!=null && !old.ended && !newerPath
                            && NearbyLanDiscovery.compare(rank,old.rank)>=0) {
                        throw new IOException("LAN duplicate");
                    }
                    long now=elapsed();
                    long graceUntil = old!=null ? old.provisionalUntil : 0;
                    // A provisional slot carries over to the replacement with its original
                    // deadline.
                    if (old!=null && old.provisionalSlot.compareAndSet(true,false)) {
                        link.provisionalSlot.set(true); link.provisionalUntil=graceUntil;
                    } else if ((old==null || old.ended) && pending==null && topology
                            && links.size()>=backgroundBudget()
                            && !desired.contains(remoteIdentity)
                            && !pinned(remoteIdentity,now)) {
                        // An incoming topology peer past the background budget that we neither
                        // want nor pin is kept only if it pinned us, and only while fewer than 8
                        // such links are on provisional slots.
                        if (link.remotePinUntil<=now) throw new IOException("LAN background convergence");
                        if (provisionalPromotions.incrementAndGet()>MAX_PROVISIONAL_PROMOTIONS) {
                            provisionalPromotions.decrementAndGet();
                            throw new IOException("LAN promotions busy");
                        }
                        link.provisionalSlot.set(true);
                        link.provisionalUntil=now+CONVERGENCE_GRACE_MILLIS;
                    }
                    links.put(link.endpoint,link);
                    nativeLinks.put(token,link);
                    linkRevision++;
                }
                // The old link closes after the map points at the new one; its close removes only
                // its own mapping, so it neither drops the successor nor reports a disconnect.
                if (old!=null) old.close();
                finishPending(token,true);
                requestTick();
                // connected fires only for a new endpoint, not when a link replaces another.
                if (old==null) try { listener.connected(link.endpoint,remoteIdentity); } catch (RuntimeException ignored) {}
                return;
            } catch (Exception ignored) {}
            // A link that never reached nativeLinks returns its metadata ticket and provisional
            // slot here, because its close() will never run.
            if (link!=null && nativeLinks.get(token)!=link) {
                link.metadata.close();
                link.releaseProvisional();
            }
            finishPending(token,false); core.disconnect(token);
        }

        /**
         * Once anything is deferred, later records queue behind it so order is kept; a record that
         * receive cannot finish is deferred too.
         */
        @Override public void receivedRecordTimed(long token,long counter,long receivedAt,byte[] clear) {
            Link link=nativeLinks.get(token); if (link==null || !link.current()) return;
            link.lastRead=receivedAt;
            if (link.receiveHead != null || !link.receive(counter, receivedAt, clear)) {
                if (!link.ended) link.deferReceive(counter, receivedAt, clear);
            }
        }
        /**
         * Routes a native write completion to its link by cookie; an unknown cookie (already
         * finished or cleared at close) is ignored.
         */
        @Override public void completedRecordTimed(long token,long cookie,long bulkSequence,
                                                   long completedAt,boolean success) {
            PendingWrite write=nativeWrites.remove(cookie);
            if (write!=null) write.link.onCompleted(write,bulkSequence,completedAt,success);
        }
        /**
         * Returns any handshake reservation, fails an outstanding dial, closes the link if one
         * exists and asks for a tick so a redial can be considered.
         */
        @Override public void disconnected(long token,String reason) {
            if (Boolean.getBoolean(DEBUG_PROPERTY)) System.err.println("NATIVE DISCONNECT "+token+" "+reason);
            NearbyMemoryBudget.Ticket reserved = handshakeMemory.remove(token);
            if (reserved != null) {
                reserved.close();
                handshakeBytes.addAndGet(-HANDSHAKE_BYTES);
            }
            incomingBindings.remove(token);
            finishPending(token,false); Link link=nativeLinks.get(token);
            if (link!=null) link.close(); requestTick();
        }
    }

    /**
     * One native write command. memory covers the command; flightMemory, held for bulk fragments
     * only, stays with the Flight until the peer acknowledges it. admittedAt feeds the timing
     * statistics.
     */
    private final class PendingWrite {
        final long cookie; final Link link; final Outgoing frame; final int fragmentBytes;
        final boolean lastFragment; final NearbyMemoryBudget.Ticket memory;
        final NearbyMemoryBudget.Ticket flightMemory;
        final long admittedAt = elapsed();
        PendingWrite(long cookie, Link link, Outgoing frame, int fragmentBytes,
                     boolean lastFragment, NearbyMemoryBudget.Ticket memory,
                     NearbyMemoryBudget.Ticket flightMemory) {
            this.cookie = cookie;
            this.link = link;
            this.frame = frame;
            this.fragmentBytes = fragmentBytes;
            this.lastFragment = lastFragment;
            this.memory = memory;
            this.flightMemory = flightMemory;
        }
    }

    /**
     * One connection. A primary link (parent null) lives in links and may own a bulk child; a bulk
     * child (parent set) carries paced fragments and acknowledgements for its parent's bulk
     * records.
     */
    final class Link {
        final long token; final String endpoint; final SocketInfo socket;
        final boolean remoteTopology; final int remoteBulkPort; final byte[] rank;
        final int remotePort; final AtomicBoolean provisionalSlot = new AtomicBoolean();
        volatile long provisionalUntil;
        volatile long lastApplication; long nextTopologyControl;
        volatile long memoryNeeded; volatile long receiveCreditNeeded; boolean receiveDrainQueued;
        Received receiveHead, receiveTail;
        volatile boolean remoteWanted, remoteTopologySeen; volatile long remotePinUntil;
        boolean sentWanted, sentPin; final Link parent; volatile Link bulk;
        volatile boolean bulkConnecting; volatile long bulkRetryAt;
        final ArrayDeque<Outgoing> bulkWaiting=new ArrayDeque<>();
        final ArrayDeque<Outgoing> bulkQueue=new ArrayDeque<>();
        final ConcurrentHashMap<Long,PendingWrite> pendingWrites=new ConcurrentHashMap<>();
        final NearbyMemoryBudget.Ticket metadata;
        Outgoing bulkCurrent; int bulkOffset; boolean bulkLastQueued;
        byte[] bulkRead; NearbyMemoryBudget.Ticket bulkReadMemory; int bulkReadOffset;
        final NearbyLanBinding.Binding binding;
        final NearbyBulkPacer pacer=new NearbyBulkPacer(); ScheduledFuture<?> paceWake; ScheduledFuture<?> ackWake;
        final TreeMap<Long, Flight> bulkFlights=new TreeMap<>();
        /**
         * A written bulk fragment awaiting acknowledgement: its size, write time, flight ticket
         * and owning frame.
         */
        final class Flight {
            final int bytes; final long writtenAt;
            final NearbyMemoryBudget.Ticket memory; final Outgoing frame;
            Flight(int bytes, long writtenAt, NearbyMemoryBudget.Ticket memory, Outgoing frame) {
                this.bytes=bytes; this.writtenAt=writtenAt; this.memory=memory; this.frame=frame;
            }
        }
        /**
         * bulkInFlight counts unacknowledged fragment bytes, and bulkProgress is when they last
         * moved. bulkLastSent and bulkAck are the highest written and acknowledged native
         * sequences, -1 before any.
         */
        long bulkInFlight, bulkProgress=elapsed(); long bulkSentAt, bulkLastSent=-1, bulkAck=-1;
        final long created=elapsed(); boolean pumping;
        volatile long lastRead=created, lastRealtime=-10000L; volatile boolean ended;
        Link(long token,String endpoint,SocketInfo socket,boolean topology,int bulkPort,
             byte[] rank,int remotePort,Link parent,NearbyLanBinding.Binding binding) {
            metadata = NearbyMemoryBudget.process().tryAcquire(LINK_METADATA_BYTES,
                    NearbyMemoryBudget.Category.CONTROL);
            if (metadata == null) throw new IllegalStateException("LAN link metadata budget");
            this.token=token; this.endpoint=endpoint; this.socket=socket;
            remoteTopology=topology; remoteBulkPort=bulkPort; this.rank=rank;
            this.remotePort=remotePort; this.parent=parent; this.binding=binding;
            lastApplication=created;
        }
        String parentDigest() { return hex(rank); }
        /**
         * A primary is current while links maps its endpoint to it; a bulk child is current while
         * its parent is mapped and still names it as its bulk.
         */
        boolean current() {
            return !ended && links.get(endpoint)==(parent==null ? this : parent)
                    && (parent==null || parent.bulk==this);
        }

        /**
         * Without a current bulk child, the frame waits in bulkWaiting and a single bulk dial is
         * started; otherwise it goes straight to the child's queue.
         */
        boolean sendBulk(Outgoing frame) {
            Link path;
            synchronized (this) {
                if (ended) return false; path=bulk;
                if (path==null || !path.current()) { bulkWaiting.addLast(frame);
                if (!bulkConnecting) { bulkConnecting=true; execute(this::connectBulk); }
                return true; }
            }
            return path.enqueue(frame);
        }

        /**
         * Dials the peer's advertised bulk port with our rank digest so the remote can verify the
         * parent. With no binding, waiting frames are drained as failed right away.
         */
        private void connectBulk() {
            if (ended) return; if (bulk!=null && bulk.current()) { drainWaiting(true); return; }
            NearbyLanBinding.Binding binding = selectBinding(socket.remote);
            if (binding == null) { bulkConnecting=false; drainWaiting(false); return; }
            long token=nativeIds.incrementAndGet(); Pending request=new Pending(token,null,this, binding);
            pendingNative.put(token,request); pending.incrementAndGet();
            if (!connectNative(request, socket.remote, remoteBulkPort, endpoint.substring(LAN_ENDPOINT_PREFIX.length()),
                    parentDigest(), false, 0, new byte[0])) finishPending(token,false);
        }

        /**
         * On success with a current child, waiting frames go to the child; otherwise they fall
         * back to this link's own enqueue. Frames refused either way complete as failed.
         */
        void drainWaiting(boolean success) {
            ArrayList<Outgoing> waiting; synchronized (this) { waiting=new ArrayList<>(bulkWaiting); bulkWaiting.clear(); }
            if (!success) bulkRetryAt=elapsed()+RETRY_MILLIS; for (Outgoing frame:waiting) {
                if (!success || bulk==null || !bulk.current() ? !enqueue(frame) : !bulk.enqueue(frame)) complete(frame,false);
            }
        }

        /**
         * Primary links and internal records submit directly; bulk frames queue for the paced pump
         * on the owner thread.
         */
        boolean enqueue(Outgoing frame) {
            if (frame == null || ended || frame.cancelled) return false;
            if (parent == null || frame.internal)
                return submit(frame, frame.data, 0, true);
            synchronized (this) {
                if (ended) return false;
                bulkQueue.addLast(frame);
            }
            execute(this::pump);
            return true;
        }

        /**
         * Reserves execution memory for one native command: the record size (fragment + 5 for
         * fragments) plus 28, the command overhead and 512; a 1000-byte primary record needs 1540
         * + overhead. Bulk fragments also need a 96-byte flight ticket. Both refusal paths report
         * fragment + 705 + overhead, and only bulk children register a memory watch.
         */
        private synchronized boolean submit(Outgoing frame, byte[] bytes,
                                            int fragmentBytes, boolean lastFragment) {
            if (ended) return false;
            NearbyMemoryBudget.Ticket memory = NearbyMemoryBudget.process().tryAcquire(
                    (fragmentBytes > 0 ? fragmentBytes + 5 : bytes.length) + 28
                            + NativeLanCore.commandOverheadBytes() + 512L,
                    NearbyMemoryBudget.Category.EXECUTION);
            if (memory == null) {
                frame.refusalExecutionRequest =
                        (fragmentBytes > 0 ? fragmentBytes + 5 : bytes.length) + 28
                                + NativeLanCore.commandOverheadBytes() + 512L
                                + (fragmentBytes > 0 ? 160 : 0);
                if (parent != null) watchMemory(this, frame.refusalExecutionRequest);
                return false;
            }
            NearbyMemoryBudget.Ticket flightMemory = null;
            if (fragmentBytes > 0) {
                flightMemory = sharedBudget.tryAcquire(96L, NearbyMemoryBudget.Category.EXECUTION);
                if (flightMemory == null) {
                    frame.refusalExecutionRequest = fragmentBytes + 33
                            + NativeLanCore.commandOverheadBytes() + 672L;
                    memory.close();
                    watchMemory(this, fragmentBytes + 33 + NativeLanCore.commandOverheadBytes() + 672L);
                    return false;
                }
            }
            // The frame gains a borrower for this write; a finished or cancelled frame is not
            // submitted.
            if (!frame.borrowed()) {
                memory.close(); if (flightMemory != null) flightMemory.close(); return false;
            }
            long cookie = nativeIds.incrementAndGet();
            PendingWrite write = new PendingWrite(
                    cookie, this, frame, fragmentBytes, lastFragment, memory, flightMemory);
            pendingWrites.put(cookie, write); nativeWrites.put(cookie, write);
            // Native queue priority: internal records 0, then frame priority 0→1, 1→2, 3→4 and
            // 2→3.
            int queuePriority;
            if (frame.internal) {
                queuePriority = 0;
            } else {
                switch (frame.priority) {
                    case 0: queuePriority = 1; break;
                    case 1: queuePriority = 2; break;
                    case 3: queuePriority = 4; break;
                    default: queuePriority = 3; break;
                }
            }
            // Frames of priority 0 and 1 carry a queue deadline of their queue time plus 120 ms;
            // internal and lower-priority frames pass 0.
            long maxQueueMillis = frame.internal || frame.priority >= 2
                    ? 0 : frame.queued + 120;
            boolean submitted = false;
            try {
                submitted = fragmentBytes > 0
                        ? core.sendBulkFragment(token, cookie, bytes, bulkOffset,
                        fragmentBytes, queuePriority, maxQueueMillis)
                        : core.send(token, cookie, bytes, queuePriority, maxQueueMillis);
                return submitted;
            } finally {
                // On refusal the link joins nativeBlocked, and a task checks whether capacity is
                // already back so it can wake itself. The write registration, tickets and borrow
                // are undone.
                if (!submitted) {
                    nativeBlocked.add(this);
                    final int requiredBytes = fragmentBytes > 0
                            ? fragmentBytes + 5 : bytes.length;
                    final int requiredPriority = queuePriority;
                    execute(() -> {
                        if (!ended && nativeBlocked.contains(this)
                                && core.sendCapacityAvailable(token, requiredBytes,
                                requiredPriority)) {
                            new NativeEvents().writable();
                        }
                    });
                    pendingWrites.remove(cookie); nativeWrites.remove(cookie); memory.close();
                    if (flightMemory != null) flightMemory.close();
                    frame.terminal();
                }
            }
        }

        /**
         * Feeds the current bulk frame to the native core in pacer-sized fragments. The pumping
         * flag stops re-entry, and each turn takes at most 16 steps before rescheduling itself.
         */
        void pump() {
            if (parent==null || ended || pumping) return;
            pumping=true;
            if (paceWake!=null) { paceWake.cancel(false); paceWake=null; }
            try {
                for (int step=0; step<16 && current(); step++) {
                    if (bulkCurrent==null) {
                        Outgoing next;
                        // Takes the next queued frame under the monitor because sendBulk and
                        // enqueue add to the queue from other threads.
                        synchronized(this) { next=bulkCurrent=bulkQueue.pollFirst(); }
                        bulkOffset=0; bulkLastQueued=false;
                        if (next==null) {
                            long now=elapsed();
                            pacer.onDemandIdle(now,bulkInFlight,!pendingWrites.isEmpty());
                            pacer.observeReason(1,
                                    now-Math.max(parent.lastRealtime,realtimeAt)<REALTIME_RESERVE_MILLIS, now);
                            return;
                        }
                    }
                    pacer.onDemandPending(bulkCurrent.queued);
                    // A cancelled current frame completes as failed and the next one is taken.
                    if (bulkCurrent.cancelled) { complete(bulkCurrent,false); bulkCurrent=null; continue; }
                    // Once the last fragment is queued, nothing more is sent until its completion
                    // clears bulkCurrent.
                    if (bulkLastQueued) return;
                    long now=elapsed();
                    boolean realtime=now-Math.max(parent.lastRealtime,realtimeAt)<REALTIME_RESERVE_MILLIS;
                    // Execution bytes the pacer may use, after the command overhead and the
                    // 705-byte per-fragment charge that submit reserves.
                    long sharedBytes=Math.max(0,sharedBudget.availableBytes(
                            NearbyMemoryBudget.Category.EXECUTION)
                            - NativeLanCore.commandOverheadBytes() - 705L);
                    NearbyBulkPacer.Decision decision=pacer.allowance(now,bulkInFlight,
                            sharedBytes,bulkCurrent.data.length-bulkOffset,realtime,
                            !parent.pendingWrites.isEmpty());
                    pacer.observeReason(decision.reason,realtime,now);
                    long allow=decision.sendBytes;
                    if (allow==0) {
                        // A zero allowance with reason 3 waits for execution memory; any pacing
                        // deadline schedules the next pump.
                        if (decision.reason == 3) {
                            watchMemory(this, NativeLanCore.commandOverheadBytes() + 706L);
                        }
                        if (decision.nextDeadlineMs!=Long.MAX_VALUE) {
                            paceWake=schedule.schedule(this::pump,
                                    Math.max(1,decision.nextDeadlineMs-now),TimeUnit.MILLISECONDS);
                        }
                        return;
                    }
                    // A fragment that reaches the frame's end is marked last.
                    int size=(int)allow; boolean last=bulkOffset+size==bulkCurrent.data.length;
                    if (!submit(bulkCurrent,bulkCurrent.data,size,last)) return;
                    // bulkProgress restarts when in-flight bytes rise from zero, so tick's 15 s
                    // stall test counts from the first unacknowledged byte.
                    pacer.onQueued(size,now); if (bulkInFlight==0) bulkProgress=now;
                    bulkInFlight+=size; lastApplication=now;
                    bulkSentAt=now; bulkOffset+=size; bulkLastQueued=last;
                }
                if (bulkCurrent!=null && !bulkLastQueued) execute(this::pump);
            } finally { pumping=false; }
        }

        /**
         * Handles a native write completion: records timings, returns the command ticket, then
         * decides whether the frame, the link or nothing fails.
         */
        void onCompleted(PendingWrite write,long bulkSequence,long completedAt,boolean success) {
            if (write.fragmentBytes > 0 && success && bulkSequence >= 0) {
                long finishedAt = elapsed();
                long admission = completedAt - write.admittedAt;
                long callback = finishedAt - completedAt;
                if (admission >= 0 && callback >= 0) {
                    bulkNativeCallbacks = bulkTimingAdd(bulkNativeCallbacks, 1);
                    bulkNativePayloadBytes = bulkTimingAdd(
                            bulkNativePayloadBytes, write.fragmentBytes);
                    bulkAdmissionWrittenMillis = bulkTimingAdd(
                            bulkAdmissionWrittenMillis, admission);
                    bulkWrittenDispatchMillis = bulkTimingAdd(
                            bulkWrittenDispatchMillis, callback);
                    bulkAdmissionWrittenMaxMillis = Math.max(
                            bulkAdmissionWrittenMaxMillis, admission);
                    bulkWrittenDispatchMaxMillis = Math.max(
                            bulkWrittenDispatchMaxMillis, callback);
                } else {
                    bulkClockInvalid = bulkTimingAdd(bulkClockInvalid, 1);
                }
            }
            // Acknowledgement timing is collected for 9-byte internal records on bulk children,
            // the size flushAck builds.
            if (parent != null && write.frame.internal && write.frame.data.length == 9
                    && success && bulkSequence >= 0) {
                long admission = completedAt - write.admittedAt;
                if (admission >= 0) {
                    bulkAckNativeCallbacks = bulkTimingAdd(bulkAckNativeCallbacks, 1);
                    bulkAckAdmissionWrittenMillis =
                            bulkTimingAdd(bulkAckAdmissionWrittenMillis, admission);
                    bulkAckAdmissionWrittenMaxMillis = Math.max(
                            bulkAckAdmissionWrittenMaxMillis, admission);
                } else {
                    bulkAckClockInvalid = bulkTimingAdd(bulkAckClockInvalid, 1);
                }
            }
            write.memory.close();
            // On a primary link, an unwritten non-internal frame of priority 0 or 1 fails alone
            // and the link stays open. The bulk child is pumped because its pacing considers the
            // parent's pending writes.
            if (!ended && !success && bulkSequence < 0 && parent == null
                    && !write.frame.internal && write.frame.priority < 2
                    && !write.frame.cancelled) {
                pendingWrites.remove(write.cookie);
                write.frame.terminal();
                complete(write.frame, false);
                if (bulk != null) bulk.pump();
                return;
            }
            // Any other failure closes the link. On a bulk child, non-cancelled frames are left to
            // close(), which re-enqueues them on the parent.
            if (ended || !success || bulkSequence<0) {
                if (Boolean.getBoolean(DEBUG_PROPERTY)) System.err.println("LAN COMPLETE "+token+" "+bulkSequence+" "+success+" ended="+ended);
                if (write.flightMemory != null) write.flightMemory.close();
                if (!ended) close();
                pendingWrites.remove(write.cookie);
                if (parent == null || write.frame.cancelled) {
                    complete(write.frame,false);
                }
                write.frame.terminal();
                return;
            }
            pendingWrites.remove(write.cookie);
            // Primary and internal writes finish when written; a primary completion also lets the
            // bulk child re-check its parent's pending writes.
            if (parent == null || write.frame.internal) {
                write.frame.terminal();
                complete(write.frame,success);
                if (parent == null && bulk != null) bulk.pump();
                return;
            }
            // A written bulk fragment stays in bulkFlights until acknowledged, but its frame
            // completes as soon as its last fragment is written.
            bulkLastSent=bulkSequence;
            bulkFlights.put(bulkSequence, new Flight(write.fragmentBytes, completedAt,
                    write.flightMemory, write.frame));
            if (write.lastFragment) {
                Outgoing finished = bulkCurrent;
                bulkCurrent=null; bulkLastQueued=false;
                if (finished != null) complete(finished, true);
            }
            pump();
        }

        /**
         * The cumulative ack must move forward and not pass the last written sequence, or receive
         * closes the link. Flights up to it are released: with flights 5, 6 and 7 of 1000, 1000
         * and 500 bytes, an ack through 6 frees 2000 bytes and keeps 7.
         */
        void acknowledge(long through,long receivedAt) throws IOException {
            if (through<=bulkAck || through>bulkLastSent) throw new IOException("LAN bulk acknowledgement");
            long now = elapsed();
            if (receivedAt >= 0 && now >= receivedAt) {
                long dispatch = now - receivedAt;
                bulkAckDispatchSamples = bulkTimingAdd(bulkAckDispatchSamples, 1);
                bulkAckDispatchMillis = bulkTimingAdd(bulkAckDispatchMillis, dispatch);
                bulkAckDispatchMaxMillis = Math.max(bulkAckDispatchMaxMillis, dispatch);
            } else {
                bulkAckClockInvalid = bulkTimingAdd(bulkAckClockInvalid, 1);
            }
            bulkAck=through; bulkProgress=elapsed(); long bytes=0;
            long oldestWritten = Long.MAX_VALUE, newestWritten = -1;
            while (!bulkFlights.isEmpty() && bulkFlights.firstKey() <= through) {
                Flight completed = bulkFlights.pollFirstEntry().getValue();
                bytes += completed.bytes;
                oldestWritten = Math.min(oldestWritten, completed.writtenAt);
                newestWritten = Math.max(newestWritten, completed.writtenAt);
                completed.memory.close();
                completed.frame.terminal();
            }
            bulkInFlight-=bytes;
            // The pacer gets a delivery sample only when the ack's receive time is not before the
            // newest released write.
            if (bytes > 0 && receivedAt >= newestWritten) {
                pacer.onAckSample(bytes, oldestWritten, newestWritten, receivedAt);
            } else if (bytes > 0) {
                bulkAckClockInvalid = bulkTimingAdd(bulkAckClockInvalid, 1);
            }
        }

        long ackExecutionRequirement() {
            return NativeLanCore.commandOverheadBytes() + 1869L;
        }

        /**
         * Sends a cumulative ack when the pacer says one is due: one zero byte followed by the
         * sequence as a big-endian long. Lacking execution memory it waits on a watch, and it
         * schedules itself for the pacer's next ack deadline.
         */
        void flushAck() {
            if (parent==null || ended) return;
            if (ackWake!=null) { ackWake.cancel(false); ackWake=null; }
            long now=elapsed(), through=pacer.ackDue(now);
            if (through>0) {
                if (sharedBudget.availableBytes(NearbyMemoryBudget.Category.EXECUTION)
                        < ackExecutionRequirement()) {
                    watchMemory(this, ackExecutionRequirement());
                    return;
                }
                Outgoing ack=Outgoing.create(0,ByteBuffer.allocate(9).put((byte)0).putLong(through).array(),false);
                if (ack==null) { watchMemory(this, ackExecutionRequirement()); return; }
                if (!enqueue(ack)) {
                    ack.release();
                    if (ack.refusalExecutionRequest > 0) watchMemory(this, ackExecutionRequirement());
                    return;
                }
                pacer.observeAckAdmission(elapsed()); pacer.ackCommitted(through);
            }
            long deadline=pacer.ackDeadline();
            if (deadline!=Long.MAX_VALUE) ackWake=schedule.schedule(this::flushAck,
                    Math.max(1,deadline-now),TimeUnit.MILLISECONDS);
        }

        /**
         * The smaller nonzero of the send and receive needs, or 0 when neither is set.
         */
        long memoryRequirement() {
            return memoryNeeded == 0 ? receiveCreditNeeded
                    : receiveCreditNeeded == 0 ? memoryNeeded
                    : Math.min(memoryNeeded, receiveCreditNeeded);
        }

        /**
         * Returns false only when bulk reassembly lacks memory credit, which tells the caller to
         * defer. Errors close the link and still return true, so the record is not retried.
         */
        boolean receive(long counter,long receivedAt,byte[] clear) {
            try {
                if (parent==null) {
                    // On a primary link, topology control records are consumed here; everything
                    // else goes to the listener.
                    if (acceptTopology(clear, receivedAt)) return true;
                    if (Outgoing.maintainsSession(clear)) lastApplication = receivedAt;
                    listener.received(endpoint,clear);
                } else {
                    // On a bulk child, 9-byte records led by a zero byte are acknowledgements; the
                    // rest are fragments.
                    if (clear.length==9 && clear[0]==0) { acknowledge(ByteBuffer.wrap(clear,1,8).getLong(),
                            receivedAt);
                        pump(); return true; }
                    // Cleared first so only a credit refusal inside this assemble call can block
                    // the record.
                    receiveCreditNeeded = 0;
                    byte[] payload=assemble(clear);
                    if (receiveCreditNeeded > 0) return false;
                    pacer.received(counter,clear.length-5,payload!=null,receivedAt);
                    flushAck();
                    parent.lastApplication = receivedAt;
                    lastApplication = receivedAt;
                    if (payload != null) {
                        // A finished payload that bulk() accepts goes to received, any other to
                        // receivedBulk.
                        if (Outgoing.bulk(payload)) listener.received(endpoint,payload);
                        else listener.receivedBulk(endpoint,payload);
                    }
                }
            } catch (Exception failure) { if (Boolean.getBoolean(DEBUG_PROPERTY)) System.err.println("LAN RECEIVE "+token+" "+failure); close(); }
            return true;
        }

        /**
         * Appends to the deferred queue and makes the record the loan target for the native buffer
         * released next. It then waits for credit or queues a drain.
         */
        void deferReceive(long counter, long receivedAt, byte[] clear) {
            Received received = new Received(this, counter, receivedAt, clear);
            if (receiveTail == null) receiveHead = received;
            else receiveTail.next = received;
            receiveTail = received;
            pendingReceiveLoan = received;
            if (receiveCreditNeeded > 0) watchReceiveMemory(this, receiveCreditNeeded);
            else queueReceiveDrain();
        }

        /**
         * At most one drain task is queued per link.
         */
        void queueReceiveDrain() {
            if (receiveDrainQueued || ended || closed) return;
            receiveDrainQueued = true;
            execute(() -> {
                receiveDrainQueued = false;
                drainReceived();
            });
        }

        /**
         * Replays deferred records in order, at most 32 per turn. The head halts the drain until
         * its lent ticket has arrived, and a record refused again is put back at the head to wait
         * for credit.
         */
        void drainReceived() {
            boolean retained = false;
            for (int drained = 0; !ended && !closed
                    && receiveHead != null && drained < MAX_RECEIVE_DRAIN_PER_TURN; drained++) {
                Received next = receiveHead;
                if (next.memory == null) return;
                receiveHead = next.next;
                if (receiveHead == null) receiveTail = null;
                next.next = null;
                try {
                    if (!receive(next.counter, next.receivedAt, next.clear)) {
                        next.next = receiveHead;
                        receiveHead = next;
                        if (receiveTail == null) receiveTail = next;
                        retained = true;
                        watchReceiveMemory(this, receiveCreditNeeded);
                        return;
                    }
                } finally {
                    if (!retained) next.release();
                }
            }
            if (!ended && !closed && receiveHead != null) queueReceiveDrain();
        }

        /**
         * Fragment layout: byte 0 is 1, then the total length and the offset as unsigned
         * big-endian shorts, then data from byte 5. Frames of 6..4101 bytes give 1..4096 data
         * bytes, and totals run 1..32768. A 10000-byte payload arrives as 4096, 4096 and 1808 in
         * offset order.
         */
        byte[] assemble(byte[] frame) throws IOException {
            if (frame.length < 6 || frame.length > 4101 || frame[0] != 1) {
                throw new IOException("LAN bulk fragment");
            }
            ByteBuffer reader=ByteBuffer.wrap(frame); reader.get(); int length=reader.getShort() & 0xffff;
            int offset=reader.getShort() & 0xffff, size=frame.length-5;
            if (length<1 || length>32768 || offset+size>length) {
                throw new IOException("LAN bulk bounds");
            }
            // The first fragment reserves length + 32 execution bytes for the whole payload.
            // Without them it records the credit needed and returns null, leaving the record
            // unconsumed.
            if (bulkRead==null) {
                if (offset!=0) throw new IOException("LAN bulk first fragment");
                NearbyMemoryBudget budget = NearbyMemoryBudget.process();
                long credit = length + 32L;
                bulkReadMemory = budget.tryAcquire(
                        credit, NearbyMemoryBudget.Category.EXECUTION);
                if (bulkReadMemory == null) {
                    receiveCreditNeeded = credit;
                    return null;
                }
                try {
                    bulkRead = new byte[length];
                } catch (OutOfMemoryError failure) {
                    bulkReadMemory.close(); bulkReadMemory = null; throw failure;
                }
                bulkReadOffset=0;
            }
            if (bulkRead.length!=length || bulkReadOffset!=offset) throw new IOException("LAN bulk fragment order");
            System.arraycopy(frame,5,bulkRead,offset,size); bulkReadOffset+=size;
            if (bulkReadOffset!=length) return null;
            byte[] payload=bulkRead; bulkRead=null; bulkReadOffset=0;
            bulkReadMemory.close(); bulkReadMemory = null;
            // A reassembled payload that is not a bulk payload closes the link through receive's
            // catch.
            if (!Outgoing.bulkPayload(payload)) throw new IOException("LAN bulk payload");
            return payload;
        }

        /**
         * Sends our want/pin state when it changed or every TOPOLOGY_CONTROL_MILLIS; a refused
         * record is released and retried on a later tick.
         */
        void sendTopology(boolean want,boolean pin,long now) {
            if (!remoteTopology || (now<nextTopologyControl && sentWanted==want && sentPin==pin)) return;
            Outgoing control=Outgoing.create(0,topologyData(endpoint.substring(LAN_ENDPOINT_PREFIX.length()),now),false);
            if (control!=null) {
                if (enqueue(control)) { sentWanted=want; sentPin=pin;
                    nextTopologyControl=now+TOPOLOGY_CONTROL_MILLIS; }
                else control.release();
            }
        }

        /**
         * Returns false for anything that is not a zero-led record from a topology-speaking peer,
         * so it can fall through to the listener. Control records over 512 bytes or of another
         * version are errors, and the remote pin is clamped to 120 s.
         */
        boolean acceptTopology(byte[] clear,long now) throws IOException {
            if (clear.length==0 || clear[0]!=0 || !remoteTopology) return false;
            if (clear.length>512) throw new IOException("LAN topology size");
            try { JSONObject value=new JSONObject(new String(clear,1,clear.length-1,StandardCharsets.UTF_8));
                if (value.optInt("lan_topology")!=1) throw new IOException("LAN topology version");
                remoteWanted=value.optBoolean("want"); remoteTopologySeen=true;
                remotePinUntil=now+Math.max(0,Math.min(120000,value.optLong("pin_ms")));
                return true; } catch (JSONException error) { throw new IOException("LAN topology",error); }
        }
        /**
         * The compare-and-set returns the promotion count at most once per link.
         */
        void releaseProvisional() { if (provisionalSlot.compareAndSet(true,false)) provisionalPromotions.decrementAndGet(); }
        /**
         * Internal records finish silently; others report to the listener and count as failed if
         * cancelled. The report may wait for the last outstanding write.
         */
        void complete(Outgoing frame, boolean success) {
            if (frame == null) return;
            frame.finish(frame.internal ? null : () -> completed(endpoint,
                    frame.transfer, success && !frame.cancelled));
        }

        /**
         * Queued frames of the transfer are removed and failed, and in-flight native writes are
         * cancelled. A transfer already in bulkFlights or being fragmented cannot be withdrawn
         * piecemeal, so the link closes.
         */
        void cancel(long transfer) {
            boolean found=false; ArrayList<Outgoing> removed=new ArrayList<>();
            synchronized(this) {
                bulkWaiting.removeIf(frame->{ if(frame.transfer!=transfer) return false; frame.cancelled=true; removed.add(frame); return true; });
                bulkQueue.removeIf(frame->{ if(frame.transfer!=transfer) return false; frame.cancelled=true; removed.add(frame); return true; });
            }
            for (Outgoing frame:removed) complete(frame, false);
            for (PendingWrite write : pendingWrites.values()) {
                if (write.frame.transfer == transfer) {
                    write.frame.cancelled = true;
                    core.cancel(token, write.cookie);
                }
            }
            for (Flight flight : bulkFlights.values()) {
                if (flight.frame.transfer == transfer) { flight.frame.cancelled = true; found = true; }
            }
            if (bulkCurrent!=null && bulkCurrent.transfer==transfer) {
                bulkCurrent.cancelled=true; found=true;
            }
            if (found) close();
        }

        /**
         * Idempotent teardown: frames are collected under the monitor, then the wakes, deferred
         * records, tickets, flights and the native connection are released.
         */
        void close() {
            Set<Outgoing> ownedFrames = Collections.newSetFromMap(new IdentityHashMap<>());
            synchronized (this) {
                if (ended) return; ended=true;
                ownedFrames.addAll(bulkWaiting); ownedFrames.addAll(bulkQueue);
                bulkWaiting.clear(); bulkQueue.clear();
                Outgoing current = bulkCurrent; if (current != null) ownedFrames.add(current);
                bulkCurrent = null;
                for (PendingWrite write : pendingWrites.values()) ownedFrames.add(write.frame);
            }
            if (paceWake!=null) paceWake.cancel(false);
            if (ackWake!=null) ackWake.cancel(false);
            memoryBlocked.remove(this);
            nativeBlocked.remove(this);
            memoryNeeded = 0;
            receiveCreditNeeded = 0;
            receiveDrainQueued = false;
            while (receiveHead != null) {
                Received dropped = receiveHead;
                receiveHead = dropped.next;
                if (pendingReceiveLoan == dropped) pendingReceiveLoan = null;
                dropped.release();
            }
            receiveTail = null;
            metadata.close();
            for (Flight flight : bulkFlights.values()) {
                flight.memory.close(); flight.frame.terminal();
            }
            bulkFlights.clear();
            pacer.clear();
            core.disconnect(token); nativeLinks.remove(token); releaseProvisional();
            if (bulkReadMemory != null) {
                bulkReadMemory.close(); bulkReadMemory = null; bulkRead = null;
            }
            // A closing bulk child detaches from its parent only if still its bulk and delays the
            // next bulk dial. Unfinished, uncancelled frames are re-sent on the parent path.
            if (parent!=null) {
                if (parent.bulk==this) { parent.bulk=null; parent.bulkRetryAt=elapsed()+RETRY_MILLIS; }
                for (Outgoing frame : ownedFrames) {
                    if (frame.finished.get()) continue;
                    if (frame.cancelled || !parent.enqueue(frame)) complete(frame, false);
                }
                return;
            }
            if (bulk!=null) bulk.close();
            for (Outgoing frame : ownedFrames) complete(frame, false);
            // Removal happens only while the map still points at this link, and policy and
            // listener hear of a disconnect only then.
            boolean removed; synchronized(linkLock) { removed=links.remove(endpoint,this); if (removed) linkRevision++; }
            if (removed) { execute(() -> policy.disconnected(endpoint.substring(LAN_ENDPOINT_PREFIX.length()),
                    elapsed()-created, elapsed())); try { listener.disconnected(endpoint); } catch (RuntimeException ignored) {} }
        }
    }

    /**
     * Marks media activity both globally and for the endpoint's link, which makes bulk pumping
     * reserve room for it, and pins the peer for 120 s.
     */
    @Override public void prioritizeMedia(String endpoint) {
        realtimeAt=elapsed();
        Link target=links.get(owns(endpoint)?endpoint:LAN_ENDPOINT_PREFIX+endpoint);
        if (target!=null) {
            target.lastRealtime=realtimeAt;
            pin(target.endpoint, 120000);
        }
    }
    /**
     * Takes 1..32768-byte records for a live link. Bulk records use the bulk path when bulk is
     * enabled, the peer advertised a bulk port and no retry delay is running; other records use
     * the primary link. A frame that is not queued is released here.
     */
    @Override public boolean send(String endpoint,long id,byte[] clear,boolean bulkOnly) {
        Link link=links.get(endpoint);
        if (closed || link==null || clear==null || clear.length==0 || clear.length>32768) return false;
        if (bulkOnly && !Outgoing.bulkPayload(clear)) return false;
        if (Outgoing.media(clear)) {
            pin(endpoint, 120000);
            prioritizeMedia(endpoint);
        }
        if (Outgoing.maintainsSession(clear)) link.lastApplication = elapsed();
        Outgoing frame=Outgoing.create(id,clear,bulkOnly ? true : Outgoing.bulk(clear));
        if (frame==null) return false;
        if ((bulkOnly || Outgoing.bulk(clear))
                && options.bulkEnabled && link.remoteBulkPort!=0
                && elapsed()>=link.bulkRetryAt) {
            boolean queued = link.sendBulk(frame);
            if (!queued) frame.release();
            return queued;
        }
        boolean queued = link.enqueue(frame);
        if (!queued) frame.release();
        return queued;
    }

    /**
     * Answers only for the calling thread's last sendShared and only for the same endpoint;
     * otherwise 0.
     */
    @Override public long sharedSendRequiredExecutionBytes(String endpoint) {
        SharedFailure state = sharedFailure.get();
        return endpoint != null && endpoint.equals(state.endpoint) ? state.required : 0;
    }

    /**
     * Like send, but for a shared immutable frame. It records in the thread-local state how much
     * execution memory a retry would need: 1088 when the lease fails, 1152 plus the refusal amount
     * when submission is refused, otherwise 0.
     */
    @Override public boolean sendShared(String endpoint, long id, NearbyImmutableFrame plaintext,
                                        boolean bulkOnly) {
        SharedFailure state = sharedFailure.get();
        state.endpoint = endpoint;
        state.required = 0;
        Link link = links.get(endpoint);
        if (closed || link == null || plaintext == null) return false;
        Outgoing frame = Outgoing.createShared(id, plaintext, bulkOnly);
        if (frame == null) {
            state.required = 1088L;
            return false;
        }
        if (frame.data.length == 0 || frame.data.length > 32768
                || (bulkOnly && !Outgoing.bulkPayload(frame.data))) {
            frame.release();
            return false;
        }
        if (Outgoing.media(frame.data)) {
            pin(endpoint, 120000);
            prioritizeMedia(endpoint);
        }
        if (Outgoing.maintainsSession(frame.data)) link.lastApplication = elapsed();
        boolean queued = (bulkOnly || Outgoing.bulk(frame.data))
                && options.bulkEnabled && link.remoteBulkPort != 0
                && elapsed() >= link.bulkRetryAt
                ? link.sendBulk(frame) : link.enqueue(frame);
        if (!queued) {
            state.required = frame.refusalExecutionRequest > 0
                    ? 1152L + frame.refusalExecutionRequest : 0;
            frame.release();
        }
        return queued;
    }

    /**
     * A queued record: a lease on its bytes, a priority and a borrower count of native writes that
     * still use those bytes.
     */
    static final class Outgoing {
        final long transfer;
        final NearbyImmutableFrame.Lease ownership;
        final byte[] data;
        final boolean internal;
        final int priority;
        final AtomicInteger borrowers=new AtomicInteger();
        final AtomicBoolean finished=new AtomicBoolean();
        final long queued = elapsed();
        volatile boolean cancelled;
        volatile long refusalExecutionRequest;
        Runnable terminalCallback;

        private Outgoing(long transfer, NearbyImmutableFrame.Lease frame, boolean bulkOnly) {
            this.transfer = transfer; ownership = frame; data = frame.dataForTransport();
            internal = transfer==0 && data[0]==0;
            // Priority: internal -1, bulk-only 3. Otherwise a record with byte 0 equal to 7 gets 0
            // when byte 6 is 2 and 1 when it is 3; remaining records get 2 unless bulk() accepts
            // them, which gives 3.
            priority = internal ? -1
                    : !bulkOnly
                    ? data.length > 6 && data[0] == 7 && data[6] == 2 ? 0
                    : data.length > 6 && data[0] == 7 && data[6] == 3 ? 1
                    : !bulk(data) ? 2 : 3 : 3;
        }

        /**
         * Copies the caller's bytes into a budgeted frame: EXECUTION for internal records,
         * REALTIME for media, GENERAL otherwise. The copy is closed after a lease is taken, so the
         * lease alone keeps the bytes.
         */
        static Outgoing create(long id, byte[] clear, boolean bulkOnly) {
            NearbyMemoryBudget.Category category = id == 0 && clear[0] == 0
                    ? NearbyMemoryBudget.Category.EXECUTION
                    : media(clear) ? NearbyMemoryBudget.Category.REALTIME
                    : NearbyMemoryBudget.Category.GENERAL;
            NearbyImmutableFrame copied = NearbyImmutableFrame.tryCopy(
                    clear, NearbyMemoryBudget.process(), category);
            if (copied == null) return null;
            try {
                NearbyImmutableFrame.Lease owned = copied.tryRetain(1024L);
                return owned == null ? null : new Outgoing(id, owned, bulkOnly);
            } finally {
                copied.close();
            }
        }

        /**
         * Leases an existing shared frame under EXECUTION; an empty frame is refused.
         */
        static Outgoing createShared(long id, NearbyImmutableFrame owned, boolean bulkOnly) {
            NearbyImmutableFrame.Lease lease = owned.tryRetain(1024L,
                    NearbyMemoryBudget.Category.EXECUTION);
            if (lease == null) return null;
            if (lease.length() == 0) {
                lease.close();
                return null;
            }
            return new Outgoing(id, lease, bulkOnly);
        }

        /**
         * True for records with byte 0 equal to 11 and byte 1 equal to 2 with byte 2 of 4 or 6, or
         * byte 1 equal to 3 with a PUBLIC layout; unparsable records are false.
         */
        static boolean bulk(byte[] clear) {
            if (clear.length < 3 || clear[0] != 11) return false;
            if (clear[1] == 2) return clear[2] == 4 || clear[2] == 6;
            if (clear[1] != 3) return false;
            try {
                return NearbyBulkRecords.peek(clear).layout
                        == NearbyBulkRecords.Layout.PUBLIC;
            } catch (IOException ignored) {
                return false;
            }
        }

        static boolean bulkPayload(byte[] clear) {
            return bulk(clear) || clear.length > 6
                    && clear[0] == 7
                    && clear[6] == 1;
        }
        static boolean media(byte[] clear) { return clear.length>6 && clear[0]==7 && (clear[6]==2 || clear[6]==3); }
        static boolean maintainsSession(byte[] clear) {
            return clear.length > 0 && (clear[0] == 7 || clear[0] == 11);
        }
        /**
         * For frames that never reached a link: marks them finished without a callback and frees
         * the lease unless writes still borrow it.
         */
        synchronized void release() {
            finished.set(true);
            if (borrowers.get() == 0) ownership.close();
        }
        /**
         * The first finish wins. While writes still borrow the frame, the callback waits until the
         * last terminal(); it always runs outside the monitor.
         */
        void finish(Runnable callback) {
            synchronized (this) {
                if (!finished.compareAndSet(false, true)) return;
                terminalCallback = callback;
                callback = null;
                if (borrowers.get() == 0) {
                    ownership.close();
                    callback = terminalCallback;
                    terminalCallback = null;
                }
            }
            if (callback != null) callback.run();
        }
        synchronized boolean borrowed() {
            if (finished.get() || cancelled) return false;
            borrowers.incrementAndGet(); return true;
        }
        /**
         * Drops one borrow; the last borrow after finish frees the lease and runs the saved
         * callback.
         */
        void terminal() {
            Runnable callback;
            synchronized (this) {
                if (borrowers.decrementAndGet() != 0 || !finished.get()) return;
                ownership.close();
                callback = terminalCallback;
                terminalCallback = null;
            }
            if (callback != null) callback.run();
        }
    }

    /**
     * Runs on the owner thread and cancels the transfer on every primary link and its bulk child.
     */
    @Override public void cancel(long id){ execute(() -> {
        for(Link link:links.values()){ link.cancel(id); if(link.bulk!=null) link.bulk.cancel(id); }
    });}
    @Override public void disconnect(String endpoint){ execute(()->{ Link link=links.get(endpoint); if(link!=null) link.close();});}

    /**
     * Resumes up to 32 native-blocked links per turn, continuing in later turns. Bulk children
     * flush acks and pump; primaries tell the listener they are writable.
     */
    private void drainNativeWaiters() {
        if (closed) {
            nativeScan = null;
            nativeWakeQueued.set(false);
            return;
        }
        int fairness = 0;
        while (!closed && nativeScan != null && nativeScan.hasNext() && fairness < MEMORY_RETURN_POLL) {
            Link link = nativeScan.next();
            if (nativeBlocked.remove(link) && !link.ended) {
                if (link.parent != null) {
                    link.flushAck();
                    link.pump();
                } else {
                    try { listener.writable(link.endpoint); } catch (RuntimeException ignored) {}
                }
            }
            fairness++;
        }
        if (closed) {
            nativeScan = null;
            nativeWakeQueued.set(false);
            return;
        }
        if (nativeScan.hasNext()) {
            execute(this::drainNativeWaiters);
            return;
        }
        nativeScan = null;
        nativeWakeQueued.set(false);
        if (nativeWakeAgain.getAndSet(false)) new NativeEvents().writable();
    }

    /**
     * Keeps the smallest nonzero CONTROL need and installs the observer on the owner thread.
     */
    private void watchControlMemory(long bytes) {
        rxControlNeeded.accumulateAndGet(bytes, (current, value) -> current == 0 ? value
                : Math.min(current, value));
        execute(this::installControlMemoryObserver);
    }

    /**
     * An observer already waiting for less stays; a smaller need replaces it. Native memory is
     * trimmed first, and an immediate check covers memory that is already free.
     */
    private void installControlMemoryObserver() {
        if (closed) return;
        long bytes = rxControlNeeded.get();
        NearbyMemoryBudget.Observer current = controlMemoryObserver;
        if (current != null) {
            if (bytes >= controlObserverMinimum) return;
            current.close();
            controlMemoryObserver = null;
        }
        if (bytes == 0) return;
        core.trimMemory();
        controlObserverMinimum = bytes;
        controlMemoryObserver = sharedBudget.onAvailable(
                NearbyMemoryBudget.Category.CONTROL, bytes,
                this::controlMemoryAvailable, controlObserverSlot);
        if (sharedBudget.availableBytes(NearbyMemoryBudget.Category.CONTROL) >= bytes) {
            controlMemoryAvailable();
        }
    }

    /**
     * Coalesced wake. The need is cleared only if it did not change meanwhile, so a smaller
     * request made during the check re-installs the observer.
     */
    private void controlMemoryAvailable() {
        if (!controlWakeQueued.compareAndSet(false, true)) return;
        execute(() -> {
            controlWakeQueued.set(false);
            NearbyMemoryBudget.Observer current = controlMemoryObserver;
            controlMemoryObserver = null;
            if (current != null) current.close();
            long bytes = rxControlNeeded.get();
            if (bytes > 0 && sharedBudget.availableBytes(
                    NearbyMemoryBudget.Category.CONTROL) >= bytes) {
                rxControlNeeded.compareAndSet(bytes, 0);
                core.retryMemory();
            }
            if (rxControlNeeded.get() > 0) installControlMemoryObserver();
        });
    }

    /**
     * Records a link's send need and marks it blocked, or folds a linkless native need into
     * rxMemoryNeeded.
     */
    private void watchMemory(Link link, long bytes) {
        if (link != null) {
            link.memoryNeeded = bytes;
            memoryBlocked.add(link);
        } else {
            rxMemoryNeeded.accumulateAndGet(bytes, (current, value) -> current == 0
                    ? value : Math.min(current, value));
        }
        execute(this::installMemoryObserver);
    }

    private void watchReceiveMemory(Link link, long bytes) {
        link.receiveCreditNeeded = bytes;
        memoryBlocked.add(link);
        execute(this::installMemoryObserver);
    }

    /**
     * Waits for the smallest need among linkless native requests and blocked links. While a wake
     * is queued it does nothing, since drainMemoryWaiters re-installs at its end.
     */
    private void installMemoryObserver() {
        if (closed || memoryObserverSlot == null || memoryWakeQueued.get()) return;
        long bytes = rxMemoryNeeded.get();
        for (Link waiter : memoryBlocked) {
            long waiterBytes = waiter.memoryRequirement();
            if (waiterBytes <= 0) continue;
            bytes = bytes == 0 ? waiterBytes : Math.min(bytes, waiterBytes);
        }
        NearbyMemoryBudget.Observer current = memoryObserver;
        if (current != null) {
            if (bytes >= memoryObserverMinimum) return;
            current.close();
            memoryObserver = null;
        }
        if (bytes == 0) return;
        core.trimMemory();
        memoryObserverMinimum = bytes;
        memoryObserver = sharedBudget.onAvailable(
                NearbyMemoryBudget.Category.EXECUTION, bytes,
                this::memoryAvailable, memoryObserverSlot);
        if (sharedBudget.availableBytes(
                NearbyMemoryBudget.Category.EXECUTION) >= bytes) memoryAvailable();
    }

    /**
     * Coalesced wake: drops the observer, retries native allocations if any were waiting, and
     * starts a scan of the blocked links.
     */
    private void memoryAvailable() {
        if (!memoryWakeQueued.compareAndSet(false, true)) return;
        execute(() -> {
            NearbyMemoryBudget.Observer current = memoryObserver;
            memoryObserver = null; if (current != null) current.close();
            if (rxMemoryNeeded.getAndSet(0) > 0) core.retryMemory();
            memoryScan = memoryBlocked.iterator();
            drainMemoryWaiters();
        });
    }

    /**
     * Up to 32 blocked links per turn. Ended links are dropped; a link whose need fits replays
     * deferred receives, then flushes acks and pumps. The observer is re-installed if needs
     * remain.
     */
    private void drainMemoryWaiters() {
        if (closed) {
            memoryScan = null;
            memoryWakeQueued.set(false);
            return;
        }
        int fairness = 0;
        while (!closed && memoryScan != null && memoryScan.hasNext()
                && fairness < MEMORY_RETURN_POLL) {
            Link link = memoryScan.next();
            if (link.ended) {
                memoryBlocked.remove(link);
            } else if (sharedBudget.availableBytes(
                    NearbyMemoryBudget.Category.EXECUTION) >= link.memoryRequirement()
                    && memoryBlocked.remove(link)) {
                link.memoryNeeded = 0;
                link.drainReceived();
                if (!link.ended) {
                    link.flushAck();
                    link.pump();
                }
            }
            fairness++;
        }
        if (closed) {
            memoryScan = null;
            memoryWakeQueued.set(false);
            return;
        }
        if (memoryScan.hasNext()) {
            execute(this::drainMemoryWaiters);
            return;
        }
        memoryScan = null;
        memoryWakeQueued.set(false);
        if (!memoryBlocked.isEmpty() || rxMemoryNeeded.get() > 0) installMemoryObserver();
    }

    /**
     * closed flips once under linkLock, so only the first caller starts finishClose: inline on the
     * owner thread or when the executor rejects, otherwise queued to it. Off-thread callers block
     * until cleanup completes and restore their interrupt status.
     */
    @Override public void close() {
        boolean first;
        synchronized (linkLock) { first = !closed; closed = true; }
        if (first) {
            if (Thread.currentThread() == ownerThread) { finishClose(); }
            else try { schedule.execute(this::finishClose); } catch (RejectedExecutionException ignored) { finishClose(); }
        }
        if (Thread.currentThread() != ownerThread) {
            boolean interrupted = false;
            while (true) {
                try { shutdown.await(); break; }
                catch (InterruptedException ignored) { interrupted = true; }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
    /**
     * Stops discovery and dialing, closes every link and the native core, then returns tickets for
     * writes, handshakes, native buffers and observers. The finally block always clears wait
     * state, stops the executor and releases the latch.
     */
    private void finishClose() {
        try {
        attachedTcp.close();
        kicks.close(); policy.close(); if (maintenance!=null) maintenance.cancel(false); discovery.close();
        if (physicalDiscovery!=null) physicalDiscovery.close();
        for (Link link : links.values()) link.close(); core.close();
        for (PendingWrite write : nativeWrites.values()) {
            write.memory.close();
            if (write.flightMemory != null) write.flightMemory.close();
            write.frame.terminal();
        }
        nativeWrites.clear();
        nativeLinks.clear();
        pendingNative.clear();
        incomingBindings.clear();
        for (NearbyMemoryBudget.Ticket ticket : handshakeMemory.values()) ticket.close();
        handshakeMemory.clear();
        for (NearbyMemoryBudget.Ticket ticket : nativeBuffers.values()) ticket.close();
        nativeBuffers.clear();
        if (memoryObserver != null) {
            memoryObserver.close();
            memoryObserver = null;
        }
        if (controlMemoryObserver != null) {
            controlMemoryObserver.close();
            controlMemoryObserver = null;
        }
        if (memoryObserverSlot != null) memoryObserverSlot.close();
        if (controlObserverSlot != null) controlObserverSlot.close();
        } finally {
        memoryScan = null; nativeScan = null;
        nativeBlocked.clear(); memoryBlocked.clear(); nativeWakeQueued.set(false);
        nativeWakeAgain.set(false); memoryWakeQueued.set(false);
        schedule.shutdownNow();
        shutdown.countDown();
        }
    }

    /**
     * Saturating add for non-negative additions: Long.MAX_VALUE − 5 plus 10 stays at
     * Long.MAX_VALUE.
     */
    private static long bulkTimingAdd(long current, long addition) {
        return current > Long.MAX_VALUE - addition ? Long.MAX_VALUE : current + addition;
    }
}
