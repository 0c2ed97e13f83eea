/*
 * Runs the nearby mesh on a private HandlerThread: public methods post their work onto the worker
 * handler, and radio and LAN callbacks post their records there too. Inbound records are
 * dispatched by their first byte in record(). A link becomes usable once it is authenticated,
 * either through the nonce and hello exchange or through the identity the LAN transport reports.
 * Signed presences fill the peers map and give each peer its packet key. Room messages are stored,
 * queued per peer in the relay spool and sent by drain(), while sealed packets follow route().
 * Each change sets a dirty flag, and schedulePublish() coalesces the flags into one publish() that
 * hands snapshots to the main thread.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.StreamingMedia;
import org.telegram.messenger.nearby.nativecore.transfer.PortableFileFrame;

/**
 * The nearby mesh engine. It keeps signed links to peers over the LAN transport and Nearby
 * Connections, floods the public room (signed messages with a hop count, relayed when allowed,
 * synchronised by inventory on every link), announces presence, routes encrypted packets to
 * peers without a direct link and carries private, party, media and call traffic for the classes
 * that own it. All engine state lives on one worker thread; listener callbacks run on the main
 * thread and never before the constructor has returned.
 */
public final class NearbyMesh {
    /** Mesh events; every callback is optional. */
    public interface Listener {
        /**
         * state is one of "paused", "searching", "connected" or "failed"; peers counts peers with
         * a live presence or a direct link; messages is the stored room page plus private items,
         * sorted by creation time.
         */
        default void onState(String state, String identity, int peers, List<MeshMessage> messages) {}
        /**
         * participants lists this device first while running, followed by every unblocked peer
         * still present; events come from storage.
         */
        default void onRoom(List<MeshParticipant> participants, List<MeshEvent> events) {}
        /**
         * The codes used here are "storage:identity", "radio:" plus a block reason, "content",
         * "quota:" plus seconds, "inactive" and "storage".
         */
        default void onError(String error) {}
        /**
         * Fires when a room post has no authenticated neighbour or the mesh is personal-only, and
         * when a private message's peer is not reachable right now.
         */
        default void onQueued() {}
        /**
         * Fires only when the last link to that peer closes; a peer that still has a LAN or radio
         * link left gets no call.
         */
        default void onPairingClosed(String peer) {}
        /**
         * Carries the id of a room message once it has been stored, added to the ledger and queued
         * for flooding.
         */
        default void onSent(String messageId) {}
        default void onMediaReady() {}
        /**
         * Receives the frame of a sealed packet of type "sig" that was addressed to this device.
         */
        default void onDirect(String peer, JSONObject signal) {}
        default void onParties(NearbyParties.Snapshot snapshot) {}
        default void onReceipts(NearbyReceipts.Snapshot snapshot) {}
        default void onPartyCreated(String partyId) {}
        default void onPartySent(String partyId, String groupId, String text) {}
        default void onTimeline(MeshTimeline timeline) {}
        default void onInbox(NearbyInbox.Snapshot snapshot) {}
        default void onPublicReceived(MeshMessage message) {}
        default void onPrivateReceived(NearbyInbox.Message message) {}
        default void onPrivateSent(String peer, String text) {}
        /**
         * Called with media-lane traffic; the lane hands over the sender, the operation code and
         * the raw bytes.
         */
        default void onRouted(String sender, int operation, byte[] data) {}
    }

    /**
     * Service id for both advertising and discovery, so only endpoints advertising this exact
     * string are found.
     */
    private static final String SERVICE = "tg-nearby-mesh-v1";
    /**
     * Prefixes of signed message text: presence text is PRESENCE followed by the info JSON, and a
     * hello is HELLO followed by a link nonce. Messages that start with HELLO are never stored as
     * room messages.
     */
    private static final String PRESENCE = "tgp1:", HELLO = "tgh1:";
    /**
     * TICK_MS paces maintain(); PIN_MS is how long each pin() keeps a peer pinned on the LAN
     * transport. maintain() repeats the pins every tick, well inside that window.
     */
    private static final long TICK_MS = 1000, PIN_MS = 120_000;

    /**
     * Stored media files, shared with the swarm, private media and preview engines built in
     * ensureEngines().
     */
    public final MeshMedia media;
    private final Context context;
    private final Listener listener;
    private final ConnectionsClient connections;
    private final NearbySdkEnvironment platform;
    private final HandlerThread thread;
    private final Handler worker, main = new Handler(Looper.getMainLooper());
    private final MeshStorage storage;
    private final NearbyRelaySpool spool;
    private final NearbyInbox inbox;
    private final NearbyParties parties;
    private final NearbyByteTransport transport;
    /**
     * The I/O executor that runs mediaWork() jobs and is also handed to private media and the
     * preview owner.
     */
    private final NearbyFileExecutor files = new NearbyFileExecutor();
    /**
     * In-memory room messages; lookups check it before falling back to storage, and it is the only
     * store read off the worker.
     */
    private final MeshLedger ledger = new MeshLedger();
    private final NearbyReceipts receipts = new NearbyReceipts();
    /**
     * Remembers (sender, packet id) pairs so that a packet seen once is neither processed nor
     * relayed again; 4096 is passed as the constructor argument.
     */
    private final PacketReplayWindow replay = new PacketReplayWindow(4096);
    /**
     * Per-key receive rate limits; record() uses "link:" keys per endpoint and presence() uses
     * "presence:" keys per sender, each call passing its own limits.
     */
    private final ReceiveBudget budget = new ReceiveBudget();
    /**
     * Tracks the single outstanding older-history request by token, so loadOlderHistory() can tell
     * when one is still in progress.
     */
    private final ControlTransferProgress older = new ControlTransferProgress();
    /**
     * Records joins and leaves as stored room events and marks the roster for republishing.
     */
    private final RoomPresenceEvents presenceEvents;
    private final SecureRandom random = new SecureRandom();
    /**
     * identity signs messages and hellos; encryption is the key pair whose private half derives
     * each peer's packet key in presence().
     */
    private final KeyPair identity, encryption;
    /**
     * self is the fingerprint of the signing public key, or empty when loading the keys failed;
     * startupFailure then holds the error code that start reports.
     */
    private final String self, startupFailure;
    private final VerifiedMessageCache verified = new VerifiedMessageCache(NearbyScalePolicy.verifiedCopies(0, 1), 8 << 20);

    /**
     * Keyed by endpoint id; a concurrent map because callers on other threads read it, for example
     * canConnectDirect(), diagnostics() and the private-media reachability callbacks.
     */
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    /**
     * Keyed by peer fingerprint and touched only on the worker, so a plain HashMap is used.
     */
    private final Map<String, Peer> peers = new HashMap<>();
    /**
     * Radio endpoint id to the peer name it advertised; onEndpointLost removes entries straight
     * from the callback thread, hence the concurrent map.
     */
    private final Map<String, String> discovered = new ConcurrentHashMap<>();
    /**
     * Ids of room messages retracted by their author; concurrent because authorizedMedia() may run
     * on a media thread.
     */
    private final Set<String> deleted = ConcurrentHashMap.newKeySet();
    /**
     * Peers shown in the previous roster, so roster() can report the ones that have since gone.
     */
    private final Set<String> present = new HashSet<>();
    /**
     * Volatile because setPersonalOnly() reads and writes personalOnly on the caller's thread
     * before posting, and start and stop flip running on the worker.
     */
    private volatile boolean personalOnly, running;
    private volatile String state = "paused";
    private volatile String lanFailure = "";
    /**
     * Set by the first initialize(), which runs either from the constructor's post or from
     * startNow().
     */
    private boolean initialized;
    /**
     * Volatile because LAN callbacks, diagnostics() and canConnectDirect() read it off the worker;
     * stopNow() clears it before closing the transport.
     */
    private volatile NearbyLanTransport lan;
    private AndroidLanNetworkBinding binding;
    /**
     * Read without the worker by payload callbacks, LAN writable and completed events, and
     * sendRouted(), so each reader copies it into a local first.
     */
    private volatile NearbyMediaLane lane;
    private NearbySwarmMedia swarm;
    private volatile NearbyPrivateMedia privateMedia;
    private volatile NearbyPreviewOwner previews;
    private NearbySdkEnvironment.Registration registration;
    private NearbySdkEnvironment.Wake wake;
    /**
     * The latest signed presence of this device, resent to every new neighbour by greet().
     */
    private MeshMessage presence;
    /**
     * presenceAt and presenceLease decide when maintain() republishes; linkEpoch numbers links;
     * olderToken and olderReceived drive the older-history progress.
     */
    private long presenceAt, presenceLease, lastMaintenance, linkEpoch, olderToken, olderReceived;
    /**
     * call, streamOwner and directMediaPeer use the empty string for none and are announced in
     * presence or fed to the media lane.
     */
    private String call = "", streamOwner = "", directMediaPeer = "";
    private boolean callMedia, callMuted, callVideo, realtime;
    private long streamStarted, streamUntil;
    /**
     * Speaker grants of the stream this device hosts; they are served page by page to peers that
     * send "acl_get".
     */
    private Map<String, Integer> streamSpeakers = Collections.emptyMap();
    private String streamAcl = "";
    /** Grants of stream hosts, verified against their advertised digest; pages being rebuilt; last requests. */
    private final Map<String, Map<String, Integer>> streamGrants = new HashMap<>();
    /**
     * Per stream host, the receiver currently rebuilding that host's grant pages for the digest it
     * advertises.
     */
    private final Map<String, StreamPermissions.Receiver> grantReceivers = new HashMap<>();
    /**
     * Per stream host, when "acl_get" was last sent, which limits requests to one every 2 s.
     */
    private final Map<String, Long> grantRequests = new HashMap<>();
    /**
     * Party-call members; their links are pinned every tick and they may be dialled even when
     * their identity sorts lower.
     */
    private Set<String> privateMediaPeers = Collections.emptySet();
    private JSONObject businessGeo;
    private NearbyRelayRewards rewards;
    private boolean rewardsEnabled, announcedEarning;
    /**
     * How many stored room messages publish() reads; loadOlderHistory() raises it in steps of 200
     * up to 5000.
     */
    private int pageLimit = 200;
    /**
     * Dirty flags say which snapshots publish() must rebuild; publishPosted keeps at most one
     * publish pending.
     */
    private boolean roomDirty, stateDirty, inboxDirty, partiesDirty, receiptsDirty, publishPosted;
    /**
     * Counters shown by diagnostics(); volatile so they can be read from another thread.
     */
    private volatile long sentRecords, receivedRecords, relayed, dropped;

    /** One connected endpoint; the peer is known once the link is authenticated. */
    private static final class Link {
        /**
         * Endpoint id from Nearby Connections or the LAN transport; NearbyLanTransport.owns()
         * tells the two kinds apart.
         */
        final String endpoint;
        final boolean lan;
        /**
         * A fresh value of linkEpoch for each link, handed to media code as the route epoch so a
         * reconnected peer is seen as a new route.
         */
        final long epoch;
        /**
         * Hex of 16 random bytes; over radio it is sent to the other side, which must sign HELLO
         * plus this value to authenticate.
         */
        final String nonce;
        /**
         * Empty until the link is authenticated; volatile because other threads read it through
         * links.
         */
        volatile String peer = "";

        Link(String endpoint, boolean lan, long epoch, String nonce) {
            this.endpoint = endpoint;
            this.lan = lan;
            this.epoch = epoch;
            this.nonce = nonce;
        }
    }

    /** A peer known from its signed presence, with the link it was heard on. */
    private static final class Peer {
        final String id;
        /**
         * The newest signed presence heard from the peer; its expiry decides when the peer is
         * forgotten.
         */
        MeshMessage presence;
        JSONObject info = new JSONObject();
        /**
         * The peer's announced EC public key; the shared packet key is derived again only when
         * this key changes.
         */
        PublicKey encryption;
        /**
         * Symmetric key for packets to and from this peer; null means the peer cannot be sealed to
         * yet.
         */
        SecretKeySpec key;
        /**
         * Endpoint of the link the chosen presence copy arrived on, used as the next hop when
         * there is no direct link.
         */
        String via = "";

        Peer(String id) {
            this.id = id;
        }
    }

    /**
     * Builds every component and the worker thread, but performs no network work; the listener
     * hears nothing until start() or a send.
     */
    NearbyMesh(Context context, Listener listener, ConnectionsClient connections, KeyPair identityKey,
               NearbySdkEnvironment platform) {
        this.context = context;
        this.listener = listener;
        this.connections = connections;
        this.platform = platform;
        // If either key fails to load, signing is set to null, so identity is null and startNow()
        // reports "storage:identity" instead of running.
        KeyPair signing = null, sealing = null;
        String failure = "", fingerprint = "";
        try {
            signing = identityKey != null ? identityKey : MeshStorage.identity();
            sealing = MeshCrypto.load(context);
            fingerprint = MeshMessage.fingerprint(signing.getPublic());
        } catch (Exception error) {
            signing = null;
            failure = "storage:identity";
        }
        identity = signing;
        encryption = sealing;
        self = fingerprint;
        startupFailure = failure;
        // These stores are built even when the identity failed, so reads such as diagnostics() and
        // the snapshots keep working.
        storage = new MeshStorage(context);
        spool = new NearbyRelaySpool(storage);
        inbox = new NearbyInbox(context);
        parties = new NearbyParties(context);
        media = new MeshMedia(context);
        transport = new NearbyByteTransport(connections);
        // The callback sets roomDirty; it is called from tick and roster work on the worker.
        presenceEvents = new RoomPresenceEvents((id, name, joined) -> {
            storage.event(id, name, joined, System.currentTimeMillis());
            roomDirty = true;
        });
        // The worker looper owns all engine state; authorizedMedia() compares against this looper
        // to know whether it may read storage.
        thread = new HandlerThread("tg-nearby-mesh");
        thread.start();
        worker = new Handler(thread.getLooper());
        // Rewards take the worker handler, so they are created only after the thread has started.
        rewards = newRewards();
        // Only storage work runs first; nothing reaches the listener until start or a send.
        worker.post(this::initialize);
    }

    // ---------------------------------------------------------------- lifecycle

    private void initialize() {
        // Guards against a second run, since startNow() also calls initialize() in case start was
        // posted ahead of it.
        if (initialized) return;
        initialized = true;
        long now = System.currentTimeMillis();
        try {
            // Storage failures are swallowed here; a failed identity is reported later by
            // startNow().
            if (identity != null) parties.identity(identity, encryption);
            storage.load(ledger, now);
            spool.prune(now);
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts to the worker, so a start followed by a stop from the caller runs in the same order.
     */
    public void start() {
        worker.post(this::startNow);
    }

    public void stop() {
        worker.post(this::stopNow);
    }

    /**
     * The order matters: running is set before platform observation, the LAN starts before
     * ensureEngines() because the media lane takes the LAN binding, and the first presence is
     * published only after engines and state are ready.
     */
    private void startNow() {
        initialize();
        if (running) return;
        // Without signing keys the mesh never runs; state becomes "failed" and the listener gets
        // the stored failure code.
        if (identity == null) {
            state = "failed";
            error(startupFailure);
            markState();
            return;
        }
        running = true;
        long now = System.currentTimeMillis();
        String block = "";
        try {
            // A non-empty block reason keeps the radio off, but LAN and engines still start below.
            block = platform.startupBlock();
            registration = platform.observe(worker, this::platformChanged);
        } catch (RuntimeException ignored) {
        }
        if (block != null && !block.isEmpty()) error("radio:" + block);
        try {
            // A wake for a neighbour pins it and restarts discovery; availability changes are
            // ignored.
            wake = platform.createWake(worker, self, new NearbySdkEnvironment.WakeListener() {
                @Override public void neighbour(String endpointId) { wakeNeighbour(endpointId); }
                @Override public void available(boolean available) {}
            });
            wake.setListening(true);
        } catch (RuntimeException ignored) {
            wake = null;
        }
        startLan();
        // The radio starts only when the platform reports no block; platformChanged() retries
        // later.
        if (block == null || block.isEmpty()) startRadio();
        ensureEngines();
        if (swarm != null && NearbySettings.rich()) swarm.resume();
        if (privateMedia != null) privateMedia.resume();
        presenceEvents.configure(NearbySettings.roomEvents(), now);
        // Clears earlier presence state so peers seen before the stop do not produce leave events
        // on restart.
        presenceEvents.reset(now);
        AndroidNearbyResources.attach(this);
        state = "searching";
        // state is already "searching" when presence goes out, so the first linkUp moves it to
        // "connected".
        publishPresence();
        markAll();
        // Removing the tick first keeps a restart from running two tick loops.
        worker.removeCallbacks(tick);
        worker.postDelayed(tick, TICK_MS);
        worker.post(rewards::refresh);
    }

    /**
     * Tears down in reverse of startNow(); lan and transport.lan are cleared before close() so
     * other threads stop using the transport.
     */
    private void stopNow() {
        if (!running) return;
        running = false;
        worker.removeCallbacks(tick);
        stopRadio();
        NearbyLanTransport closing = lan;
        lan = null;
        transport.lan = null;
        if (closing != null) closing.close();
        if (binding != null) binding.close();
        binding = null;
        if (wake != null) wake.close();
        wake = null;
        // The media lane holds the network binding, so it is rebuilt with the next one.
        if (lane != null) lane.close();
        lane = null;
        closeQuietly(registration);
        registration = null;
        // Copied first because linkDown() removes from links; each call also reports
        // onPairingClosed for its peer.
        for (Link link : new ArrayList<>(links.values())) linkDown(link.endpoint);
        links.clear();
        discovered.clear();
        // Peers are forgotten, so after a restart keys and routes come only from fresh presences.
        peers.clear();
        if (swarm != null) swarm.pause();
        if (privateMedia != null) privateMedia.pause();
        AndroidNearbyResources.detach(this);
        state = "paused";
        markAll();
    }

    /**
     * Reposted in finally so that maintain() throwing does not end the loop; the repost is skipped
     * once running is false.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            try {
                maintain();
            } finally {
                if (running) worker.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * Runs every second: republishes presence when due, expires peers, pumps private deliveries
     * and spools, renews pins, and once every 60 s of elapsed realtime prunes the stores.
     */
    private void maintain() {
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        // The peer count lets NearbyScalePolicy space presence announcements out as the mesh
        // grows.
        int known = peers.size();
        // Relay enrolment may end after the last announcement: peers count this relay from the next one.
        if (NearbyScalePolicy.presenceDue(known, presenceLease, now - presenceAt) || announcedEarning != rewards.earning()) publishPresence();
        // A peer whose presence expired stays while a direct link to it exists; otherwise it is
        // removed and the roster is refreshed.
        for (Iterator<Peer> iterator = peers.values().iterator(); iterator.hasNext(); ) {
            Peer peer = iterator.next();
            if (peer.presence.expires <= now && directEndpoint(peer.id) == null) {
                iterator.remove();
                roomDirty = true;
            }
        }
        presenceEvents.tick(now);
        pumpPrivate(now);
        // Gives every authenticated neighbour a chance to send spooled messages that could not go
        // earlier.
        for (String peer : linkedPeers()) drain(peer);
        for (String peer : privateMediaPeers) pin(peer);
        if (!directMediaPeer.isEmpty()) pin(directMediaPeer);
        if (swarm != null) swarm.pump();
        if (privateMedia != null) privateMedia.pump();
        // Uses elapsedRealtime, so wall-clock changes neither skip nor repeat pruning;
        // lastMaintenance starts at zero, so the first tick after boot time passes 60 s prunes at
        // once.
        if (elapsed - lastMaintenance >= 60_000) {
            lastMaintenance = elapsed;
            try {
                if (storage.prune(now)) stateDirty = true;
                ledger.prune(now);
                spool.prune(now);
                inbox.prune(now);
                parties.prune(now);
                if (swarm != null) swarm.prune();
                rewards.refresh();
            } catch (RuntimeException ignored) {
            }
            replay.prune(now);
            budget.prune(now);
            // The roster is rebuilt after pruning so expired participants and events drop out.
            roomDirty = true;
        }
        schedulePublish();
    }

    /**
     * Reopens LAN and radio discovery; radio discovery is stopped first because starting it while
     * it is already running can fail.
     */
    public void resumeDiscovery() {
        worker.post(() -> {
            if (!running) return;
            if (lan != null) lan.discoveryWindow(true, true);
            if (wake != null) wake.setListening(true);
            try {
                connections.stopDiscovery();
                connections.startDiscovery(SERVICE, discovery,
                        new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build());
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * The comparison runs on the caller's thread, so repeating the same value posts nothing.
     */
    public void setPersonalOnly(boolean value) {
        if (personalOnly == value) return;
        personalOnly = value;
        worker.post(() -> {
            if (running) {
                publishPresence();
                // Leaving personal mode sends the roster and room inventory to neighbours already
                // authenticated, which were skipped while personal.
                if (!value) for (Link link : links.values()) if (!link.peer.isEmpty()) greet(link);
            }
            markAll();
        });
    }

    public boolean personalOnly() {
        return personalOnly;
    }

    /**
     * Empty when the signing keys could not be loaded.
     */
    public String localIdentity() {
        return self;
    }

    /**
     * Each step compares the new settings with the engine state, so calling this without a change
     * only republishes.
     */
    public void settingsChanged() {
        worker.post(() -> {
            if (swarm != null) {
                if (NearbySettings.rich() && running) swarm.resume();
                else swarm.pause();
            }
            presenceEvents.configure(NearbySettings.roomEvents(), System.currentTimeMillis());
            // rewardsEnabled records the relay setting at creation, so only a real change rebuilds
            // the rewards engine.
            if (NearbySettings.relay() != rewardsEnabled) {
                // Rewards follow the relay setting; a new engine starts from the stored state.
                rewards.close();
                rewards = newRewards();
                if (running) rewards.refresh();
            }
            if (running) publishPresence();
            markAll();
        });
    }

    /**
     * Drops caches that can be rebuilt: verified signatures, old replay entries and transport and
     * media buffers.
     */
    public void memoryPressure() {
        worker.post(() -> {
            verified.clear();
            replay.prune(System.currentTimeMillis());
            if (lan != null) lan.trimMemory();
            if (swarm != null) swarm.memoryPressure();
            if (privateMedia != null) privateMedia.memoryPressure();
        });
    }

    /**
     * Runs on the caller's thread and reads only the concurrent map, volatile fields and spool
     * counters.
     */
    public String diagnostics() {
        int lanLinks = 0, radioLinks = 0;
        for (Link link : links.values()) if (link.lan) lanLinks++; else radioLinks++;
        NearbyLanTransport current = lan;
        return "Nearby " + state + (personalOnly ? " (personal)" : " (public)") +
                "\nIdentity: " + self +
                "\nLinks: " + lanLinks + " LAN, " + radioLinks + " radio" +
                "\nLAN: " + (current != null && !current.isClosed() ? "on" : lanFailure.isEmpty() ? "off" : lanFailure) +
                "\nRecords: " + sentRecords + " sent, " + receivedRecords + " received, " + relayed + " relayed, " + dropped + " dropped" +
                "\nRelay spool: " + spool.deferred + " queued, " + spool.completed + " delivered, " + spool.expired + " expired";
    }

    // ---------------------------------------------------------------- platform and radios

    private void platformChanged(NearbySdkEnvironment.Event event) {
        // Events are observed on the worker; none are handled once the mesh has stopped.
        if (!running) return;
        // The swarm pauses during a cellular call and resumes afterwards only if rich media is
        // enabled.
        if (event == NearbySdkEnvironment.Event.CELLULAR_CALL_CHANGED) {
            platform.pollCellularCalls();
            if (swarm != null) {
                if (platform.cellularCallActive()) swarm.pause();
                else if (NearbySettings.rich()) swarm.resume();
            }
            return;
        }
        if (event == NearbySdkEnvironment.Event.RADIO_DISABLED) return;
        // Any other event may have cleared a block, so the radio is started again and both
        // transports are told the network may have changed.
        String block = platform.startupBlock();
        if (block != null && !block.isEmpty()) {
            error("radio:" + block);
            return;
        }
        startRadio();
        if (lan != null) lan.networkChanged();
        if (lane != null) lane.networkChanged();
    }

    /**
     * Blocked peers are ignored; otherwise the peer is pinned on the LAN and radio discovery
     * restarts to find it.
     */
    private void wakeNeighbour(String id) {
        if (!running || NearbySettings.blocked(id)) return;
        pin(id);
        resumeDiscovery();
    }

    /**
     * The binding's change listener posts to the worker, so network changes reach lan and lane on
     * the same thread as everything else.
     */
    private void startLan() {
        try {
            binding = new AndroidLanNetworkBinding(context);
            binding.setChangedListener(() -> worker.post(() -> {
                if (lan != null) lan.networkChanged();
                if (lane != null) lane.networkChanged();
            }));
            NearbyLanTransport.Options options = new NearbyLanTransport.Options();
            options.binding = binding;
            // The LAN transport is given the signing identity and reports each peer's identity in
            // connected(), so LAN links skip the nonce exchange.
            lan = new NearbyLanTransport(identity, new LanEvents(), options);
            transport.lan = lan;
            lanFailure = "";
        } catch (Throwable failure) {
            lan = null;
            lanFailure = failure.getClass().getSimpleName();
        }
    }

    /**
     * Advertises self as the endpoint name; other devices read it in onEndpointFound and only
     * accept 16 lowercase hex characters.
     */
    private void startRadio() {
        try {
            connections.startAdvertising(self, SERVICE, lifecycle,
                    new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
                    .addOnFailureListener(this::radioFailed);
            connections.startDiscovery(SERVICE, discovery,
                    new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
                    .addOnFailureListener(this::radioFailed);
        } catch (RuntimeException failure) {
            radioFailed(failure);
        }
    }

    /**
     * Reports an error only for failures that NearbyRequirements maps to a block reason; other
     * failures stay silent.
     */
    private void radioFailed(Exception failure) {
        String block = NearbyRequirements.startupBlock(failure);
        if (!block.isEmpty()) error("radio:" + block);
    }

    private void stopRadio() {
        try {
            connections.stopAdvertising();
            connections.stopDiscovery();
            connections.stopAllEndpoints();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Discovery may deliver the same peer on several endpoints; each is remembered so
     * prepareDirect() can dial them.
     */
    private final EndpointDiscoveryCallback discovery = new EndpointDiscoveryCallback() {
        @Override public void onEndpointFound(String endpoint, DiscoveredEndpointInfo info) {
            String peer = info.getEndpointName();
            worker.post(() -> {
                // Invalid names and our own name are ignored. Worked case: self "0a00000000000000"
                // and peer "3f00000000000000" means self sorts lower and dials, while the other
                // side waits unless it wants us for media.
                if (!running || peer == null || !peer.matches("[a-f0-9]{16}") || peer.equals(self)) return;
                // Recorded before the dial check, so a peer found now can still be dialled later
                // by prepareDirect().
                discovered.put(endpoint, peer);
                // Only the smaller identity dials, so two peers open one connection.
                if (!links.containsKey(endpoint) && !NearbySettings.blocked(peer) && directEndpoint(peer) == null &&
                        (self.compareTo(peer) < 0 || wanted(peer))) dial(endpoint);
            });
        }

        // Runs on the callback thread without posting; discovered is concurrent for this.
        @Override public void onEndpointLost(String endpoint) {
            discovered.remove(endpoint);
        }
    };

    /**
     * Peers needed for a direct call or a party call are dialled even when our identity sorts
     * higher.
     */
    private boolean wanted(String peer) {
        return peer.equals(directMediaPeer) || privateMediaPeers.contains(peer);
    }

    /**
     * A failed request is ignored; the next discovery or prepareDirect() can try again.
     */
    private void dial(String endpoint) {
        try {
            connections.requestConnection(self, endpoint, lifecycle);
        } catch (RuntimeException ignored) {
        }
    }

    private final ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
        // Both sides accept unless the peer is blocked or the mesh has stopped; the connection
        // only becomes a link once onConnectionResult succeeds.
        @Override public void onConnectionInitiated(String endpoint, ConnectionInfo info) {
            String peer = info.getEndpointName();
            worker.post(() -> {
                try {
                    if (!running || peer != null && NearbySettings.blocked(peer)) connections.rejectConnection(endpoint);
                    else connections.acceptConnection(endpoint, payloads);
                } catch (RuntimeException ignored) {
                }
            });
        }

        @Override public void onConnectionResult(String endpoint, ConnectionResolution resolution) {
            // The status is read on the callback thread; failed results are dropped without
            // creating a link.
            boolean success = resolution.getStatus() != null && resolution.getStatus().isSuccess();
            worker.post(() -> {
                if (!success) return;
                if (!running) {
                    // A connection finishing after stop is closed at once, so it never enters
                    // links.
                    connections.disconnectFromEndpoint(endpoint);
                    return;
                }
                // Radio links start unauthenticated; linkUp sends the nonce challenge.
                linkUp(endpoint, false, "");
            });
        }

        @Override public void onDisconnected(String endpoint) {
            worker.post(() -> linkDown(endpoint));
        }
    };

    private final PayloadCallback payloads = new PayloadCallback() {
        // Byte payloads are processed on the worker; stream payloads go straight to the media lane
        // from the callback thread.
        @Override public void onPayloadReceived(String endpoint, Payload payload) {
            if (payload.getType() == Payload.Type.BYTES) {
                byte[] bytes = payload.asBytes();
                worker.post(() -> record(endpoint, bytes));
            } else if (payload.getType() == Payload.Type.STREAM) {
                NearbyMediaLane current = lane;
                if (current != null) current.receiveStream(endpoint, payload);
            }
        }

        @Override public void onPayloadTransferUpdate(String endpoint, PayloadTransferUpdate update) {
            int status = update.getStatus();
            // Only final statuses are forwarded, so both the transport and the lane see each
            // payload end once.
            if (status == PayloadTransferUpdate.Status.IN_PROGRESS) return;
            boolean success = status == PayloadTransferUpdate.Status.SUCCESS;
            transport.terminal(endpoint, update.getPayloadId(), success);
            NearbyMediaLane current = lane;
            if (current != null) current.complete(endpoint, update.getPayloadId(), success);
        }
    };

    /** LAN events move to the worker; media and file streams take theirs directly. */
    private final class LanEvents implements NearbyLanTransport.Listener {
        /**
         * The LAN transport has already established the peer's identity, which linkUp() checks and
         * then trusts without a nonce exchange.
         */
        @Override public void connected(String endpoint, String publicIdentity) {
            worker.post(() -> linkUp(endpoint, true, publicIdentity));
        }

        /**
         * Ordinary and bulk LAN frames both go through record(), which tells them apart by their
         * first byte.
         */
        @Override public void received(String endpoint, byte[] data) {
            worker.post(() -> record(endpoint, data));
        }

        @Override public void receivedBulk(String endpoint, byte[] data) {
            worker.post(() -> record(endpoint, data));
        }

        @Override public void disconnected(String endpoint) {
            worker.post(() -> linkDown(endpoint));
        }

        /**
         * Called on the LAN thread so media and file senders can refill without a round trip
         * through the worker.
         */
        @Override public void writable(String endpoint) {
            NearbyMediaLane current = lane;
            if (current != null) current.writable(endpoint);
            NearbyPrivateMedia files = privateMedia;
            if (files != null) files.writable();
        }

        /**
         * Finished LAN transfers go to the media lane, as radio transfers do in
         * onPayloadTransferUpdate.
         */
        @Override public void completed(String endpoint, long transfer, boolean accepted) {
            NearbyMediaLane current = lane;
            if (current != null) current.complete(endpoint, transfer, accepted);
        }
    }

    // ---------------------------------------------------------------- engines owned for callers

    private void ensureEngines() {
        // Each engine is built only when missing, so this is called again by updateTopology()
        // after a lane is closed for recovery.
        if (lane == null) {
            try {
                // Routed media frames reach the listener through emit(), on the main thread.
                lane = new NearbyMediaLane(transport, (from, type, data) ->
                        emit(l -> l.onRouted(from, type, data)), binding);
                // The lane may ask for a new snapshot from its own thread; the refresh is posted
                // so it is built on the worker.
                lane.setTopologyRefresher(() -> worker.post(this::updateTopology));
            } catch (RuntimeException | Error ignored) {
                // A lane that fails to build stays null; the rest of the engine runs without
                // realtime media.
                lane = null;
            }
        }
        if (swarm == null) {
            try {
                // The swarm only serves media of messages that authorizedMedia() accepts; the
                // round argument is ignored.
                swarm = new NearbySwarmMedia(context, media, worker, new SwarmWire(),
                        (id, round) -> authorizedMedia(id), () -> emit(Listener::onMediaReady));
            } catch (RuntimeException ignored) {
                swarm = null;
            }
        }
        if (privateMedia == null) {
            // The callbacks decide permission per peer and scope, and whether the peer has a
            // direct link; the ready callback also marks the inbox for republishing.
            privateMedia = new NearbyPrivateMedia(context, media, worker, files,
                    (peer, scope) -> mediaAllowed((String) peer, (String) scope),
                    peer -> directEndpoint((String) peer) != null,
                    () -> {
                        emit(Listener::onMediaReady);
                        worker.post(() -> inboxDirty = true);
                    });
            try {
                // Without the stream attachment, private media still works through receiveBinary()
                // in record().
                privateMedia.attachStream(context, new PrivateWire(),
                        peer -> directEndpoint((String) peer) != null);
            } catch (RuntimeException ignored) {
            }
        }
        if (previews == null) {
            // The preview owner may be null; preview() then falls back to the native preview path.
            previews = NearbyPreviewOwner.create(media, files, worker, new NearbyPreviewOwner.Host() {
                @Override public boolean previewClosed() { return false; }
                @Override public void previewReady() { emit(Listener::onMediaReady); }
            });
            if (previews != null) media.previewOwner(previews);
        }
    }

    /** The live, undeleted room message that allows serving its media; storage is read on the worker only. */
    private MeshMessage authorizedMedia(String id) {
        // Storage is only read on the worker; callers on other threads see the ledger and the
        // deleted set only, so a message held only in storage gives null there.
        boolean owner = Looper.myLooper() == thread.getLooper();
        MeshMessage message = ledger.get(id);
        if (message == null && owner) message = storage.get(id);
        return message == null || !message.live(System.currentTimeMillis()) || deleted.contains(id) ||
                owner && storage.publiclyDeleted(id) ? null : message;
    }

    /** Remembers a retraction by the original author, so its media is no longer served. */
    private void retracted(MeshMessage message, JSONObject content) {
        // Only delete operations count, and only when the target is in the ledger and has the same
        // sender as the retraction.
        if (!"delete".equals(content.optString("action")) || !MeshTimeline.operation(content)) return;
        MeshMessage target = ledger.get(content.optString("target"));
        if (target != null && target.sender.equals(message.sender)) deleted.add(target.id);
    }

    private boolean mediaAllowed(String peer, String scope) {
        // An empty scope means a private chat, governed by the private-messages setting; any other
        // scope is a party scope checked by parties.
        if (NearbySettings.blocked(peer)) return false;
        return scope.isEmpty() ? NearbySettings.allowPrivateMessages() : parties.mediaAllowed(scope, peer);
    }

    /** Swarm frames go to the peer's direct link, bulk-first on the LAN. */
    private final class SwarmWire implements NearbySwarmMedia.Wire {
        /**
         * Sends on the peer's preferred link with bulk set; false when no authenticated link
         * exists.
         */
        @Override public boolean send(String device, byte[] frame) {
            String endpoint = directEndpoint(device);
            return endpoint != null && sendRecord(endpoint, frame, true);
        }

        @Override public boolean sendOwned(String device, byte[] frame, NearbyImmutableFrame.ProducerCredit release) {
            return send(device, frame);
        }

        @Override public void compressionReady() {}

        @Override public NearbyBulkCompression.Context compressionContext(String device, String marker) {
            // No compression is negotiated with peers, so every block travels as it is.
            return new NearbyBulkCompression.Context(false, false, false, 0, 0);
        }

        /**
         * The epoch of the preferred link, or 0 without one, so a new link tells the swarm its
         * route changed.
         */
        @Override public long compressionRouteEpoch(String device) {
            Link link = linkOf(device);
            return link == null ? 0 : link.epoch;
        }

        @Override public long compressionProfileEpoch(String device) {
            return 0;
        }
    }

    /** Private file frames travel on the peer's direct links only. */
    private final class PrivateWire implements NearbyPrivateStream.Transport {
        /**
         * Every authenticated link to the peer, LAN or radio, is offered as a path with its own
         * epoch.
         */
        @Override public List<BulkPathPolicy.Path> paths(String peer) {
            List<BulkPathPolicy.Path> result = new ArrayList<>();
            for (Link link : links.values()) {
                if (peer.equals(link.peer)) result.add(new BulkPathPolicy.Path(link.endpoint, true, link.epoch));
            }
            return result;
        }

        @Override public boolean send(String peer, String endpoint, byte[] frame) {
            // The endpoint must still belong to the same peer, because a closed link id might
            // otherwise reach the wrong device.
            Link link = links.get(endpoint);
            return link != null && peer.equals(link.peer) && sendRecord(endpoint, frame, true);
        }
    }

    /**
     * Builds the media lane's view of the mesh from links and peers and pushes it in one call.
     */
    private void updateTopology() {
        NearbyMediaLane current = lane;
        if (current == null) return;
        if (current.startupUnavailable()) {
            // A lane that started without its memory is rebuilt once the budget allows it.
            current.startupRecoveryAttempted();
            // Recovery is tried only while running and once the lane reports the budget allows it;
            // the old lane is closed and a new one built in its place.
            if (!running || !current.startupRecoveryAvailable()) return;
            current.close();
            lane = null;
            ensureEngines();
            current = lane;
            if (current == null || current.startupUnavailable()) return;
        }
        // endpoints, endpointPeers and directRoutes cover authenticated links only; directRoutes
        // keeps the first link met per peer, in map iteration order.
        Set<String> endpoints = new HashSet<>();
        Map<String, String> routes = new HashMap<>(), directRoutes = new HashMap<>(), endpointPeers = new HashMap<>();
        Map<String, SecretKeySpec> keys = new HashMap<>();
        Set<String> publicEndpoints = new HashSet<>();
        for (Link link : links.values()) {
            if (link.peer.isEmpty()) continue;
            endpoints.add(link.endpoint);
            endpointPeers.put(link.endpoint, link.peer);
            directRoutes.putIfAbsent(link.peer, link.endpoint);
            Peer peer = peers.get(link.peer);
            // An endpoint counts as public only while this device is public and the peer's
            // presence is not personal; both the endpoint and the peer id are added.
            if (!personalOnly && peer != null && !peer.info.optBoolean("personal")) {
                publicEndpoints.add(link.endpoint);
                publicEndpoints.add(link.peer);
            }
        }
        // Only peers with a packet key are routable; the next hop is a direct link if any, else
        // the link their presence came on.
        for (Peer peer : peers.values()) {
            if (peer.key == null) continue;
            keys.put(peer.id, peer.key);
            String next = directRoutes.containsKey(peer.id) ? directRoutes.get(peer.id) : peer.via;
            // A via whose link has closed gives no route. Worked case: peer B heard via endpoint
            // E1 with no direct link; while E1 is in links, routes maps B to E1.
            if (next != null && links.containsKey(next)) routes.put(peer.id, next);
        }
        // The lane runs for our own calls and, while relaying, for the media of others.
        boolean active = running && (realtime || !call.isEmpty() || !directMediaPeer.isEmpty() ||
                NearbySettings.relay() && !personalOnly);
        // The lane is active for our own call, realtime, direct media, or while relaying in public
        // mode; relaying is passed on separately.
        current.updateSnapshot(self, active,
                NearbySettings.relay() && !personalOnly, endpoints, routes, keys, directRoutes, endpointPeers,
                publicEndpoints, Collections.emptyMap());
    }

    // ---------------------------------------------------------------- links

    private void linkUp(String endpoint, boolean lanLink, String peer) {
        // A second connected event for the same endpoint is ignored, so each endpoint has one
        // Link.
        if (!running || links.containsKey(endpoint)) return;
        // Each link gets a new epoch and nonce even when it reconnects to a known peer.
        Link link = new Link(endpoint, lanLink, ++linkEpoch, hex(nonce()));
        links.put(endpoint, link);
        if (lanLink) {
            // The link was already stored, so it is removed and the endpoint disconnected when the
            // reported identity is malformed, our own or blocked.
            if (peer == null || !peer.matches("[a-f0-9]{16}") || peer.equals(self) || NearbySettings.blocked(peer)) {
                links.remove(endpoint);
                transport.disconnectFromEndpoint(endpoint);
                return;
            }
            authenticated(link, peer);
        } else {
            // Radio links authenticate by challenge: the peer must return a hello signing HELLO
            // plus this nonce.
            sendControl(endpoint, json("t", "nonce", "n", link.nonce));
        }
        // Only "searching" changes; "failed" and "paused" are left as they are.
        if (state.equals("searching")) state = "connected";
        stateDirty = true;
        schedulePublish();
    }

    private void linkDown(String endpoint) {
        // Removing first means directEndpoint() below sees only the links that remain.
        Link link = links.remove(endpoint);
        if (link == null) return;
        // The transport disconnect runs even when the transport already dropped the endpoint.
        transport.disconnectFromEndpoint(endpoint);
        // Example: a peer linked by LAN and radio whose radio link drops still has the LAN link,
        // so no onPairingClosed is emitted.
        if (!link.peer.isEmpty() && directEndpoint(link.peer) == null) {
            String peer = link.peer;
            emit(l -> l.onPairingClosed(peer));
        }
        if (links.isEmpty() && running) state = "searching";
        roomDirty = stateDirty = true;
        updateTopology();
        schedulePublish();
    }

    /**
     * The peer may now receive messages and relay on the LAN; greet() sends it what it needs to
     * join the room.
     */
    private void authenticated(Link link, String peer) {
        link.peer = peer;
        if (lan != null) lan.setRelayEligible(peer, true);
        greet(link);
        roomDirty = true;
        updateTopology();
        schedulePublish();
    }

    /** A new neighbour gets our presence and, in public mode, the roster and room inventory. */
    private void greet(Link link) {
        // Presence goes first so the neighbour can derive our packet key before any sealed packet
        // arrives.
        if (presence != null) sendRecord(link.endpoint, presence.wire(), false);
        if (personalOnly) return;
        long now = System.currentTimeMillis();
        for (Peer peer : peers.values()) {
            // Forwarded presences skip the neighbour itself, expired presences and personal peers.
            if (peer.id.equals(link.peer) || !peer.presence.live(now) || peer.info.optBoolean("personal")) continue;
            try {
                sendRecord(link.endpoint, peer.presence.forwarded(), false);
            } catch (Exception ignored) {
            }
        }
        try {
            List<MeshMessage> held = ledger.messages();
            List<String> ids = new ArrayList<>();
            // Only the newest 1000 ids are sent; for 1500 held messages, indices 500 to 1499 are
            // included.
            for (int i = Math.max(0, held.size() - 1000); i < held.size(); i++) ids.add(held.get(i).id);
            sendRecord(link.endpoint, MeshMessage.inventory(ids), false);
        } catch (Exception ignored) {
        }
        // Sends whatever was already spooled for this peer.
        drain(link.peer);
    }

    private String directEndpoint(String peer) {
        Link link = linkOf(peer);
        return link == null ? null : link.endpoint;
    }

    /**
     * Returns null for an empty or null peer; among links of the same kind the first met is kept.
     */
    private Link linkOf(String peer) {
        if (peer == null || peer.isEmpty()) return null;
        Link best = null;
        for (Link link : links.values()) {
            if (!peer.equals(link.peer)) continue;
            // A LAN link is preferred to a radio link.
            if (best == null || link.lan && !best.lan) best = link;
        }
        return best;
    }

    private Set<String> linkedPeers() {
        Set<String> result = new HashSet<>();
        for (Link link : links.values()) if (!link.peer.isEmpty()) result.add(link.peer);
        return result;
    }

    /**
     * Pins are renewed from maintain() and when a call or party call starts.
     */
    private void pin(String peer) {
        NearbyLanTransport current = lan;
        if (current != null && peer != null && !peer.isEmpty()) current.pin(peer, PIN_MS);
    }

    /**
     * Empty records are never sent. A LAN endpoint is only written while the transport exists and
     * the record is at most 32768 bytes; a radio send counts as sent once sendPayload does not
     * throw.
     */
    private boolean sendRecord(String endpoint, byte[] bytes, boolean bulk) {
        if (bytes == null || bytes.length == 0) return false;
        try {
            boolean sent;
            if (NearbyLanTransport.owns(endpoint)) {
                NearbyLanBackend current = transport.lan;
                // Payload.fromBytes() is used only to get a payload id for the LAN send.
                sent = current != null && bytes.length <= 32768 &&
                        current.send(endpoint, Payload.fromBytes(bytes).getId(), bytes, bulk);
            } else {
                connections.sendPayload(endpoint, Payload.fromBytes(bytes));
                sent = true;
            }
            if (sent) sentRecords++;
            return sent;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Control records are UTF-8 JSON, so their first byte is '{', which is how record() recognises
     * them.
     */
    private void sendControl(String endpoint, JSONObject control) {
        sendRecord(endpoint, control.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    // ---------------------------------------------------------------- receiving

    private void record(String endpoint, byte[] data) {
        // First byte selects the handler: '{' is control, 1 inventory, 2 room message, 7 packet
        // and 11 swarm; other frames are private file frames when they carry the portable file
        // magic.
        if (data == null || data.length == 0) return;
        // A radio peer's first control record may come before our own connection result.
        if (!links.containsKey(endpoint) && running && data[0] == '{' && !NearbyLanTransport.owns(endpoint))
            linkUp(endpoint, false, "");
        Link link = links.get(endpoint);
        if (link == null) return;
        long now = System.currentTimeMillis();
        // Counted before the rate limit, so dropped records are included in both counters.
        receivedRecords++;
        // Bulk and media frames have flow control of their own; the rest is rate limited per link.
        boolean limited = data[0] == '{' || data[0] == 1 || data[0] == 2 || data[0] == 7 && data.length > 6 && data[6] == 1;
        // A rejected record is counted as dropped and not processed further.
        if (limited && !budget.accept("link:" + endpoint, now, 4000, 10_000)) {
            dropped++;
            return;
        }
        if (data[0] == '{') {
            control(link, data, now);
            return;
        }
        // Everything but control needs an authenticated, unblocked peer.
        if (link.peer.isEmpty() || NearbySettings.blocked(link.peer)) return;
        try {
            // Handler exceptions are caught below and counted as drops, so one malformed frame
            // does not stop processing.
            if (data[0] == 1) inventory(link, data);
            else if (data[0] == 2) message(link, data, now);
            else if (data[0] == 7) packet(link, data, now);
            else if (data[0] == 11) {
                // A watcher's own control frames are served first; the rest take the general path.
                if (swarm != null && !personalOnly && !swarm.receiveOwnedControl(link.peer, data)) swarm.receive(link.peer, data);
            } else if (PortableFileFrame.hasMagic(data, 0, data.length)) {
                // Passes both the peer and the endpoint so private media knows which path the
                // frame used.
                if (privateMedia != null) privateMedia.receiveBinary(link.peer, endpoint, data);
            } else dropped++;
        } catch (Exception failure) {
            dropped++;
        }
    }

    private void control(Link link, byte[] data, long now) {
        JSONObject control;
        try {
            // Non-JSON data starting with '{' counts as a drop.
            control = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception failure) {
            dropped++;
            return;
        }
        String type = control.optString("t");
        if (type.equals("nonce")) {
            String nonce = control.optString("n");
            // Only 32 lowercase hex characters are accepted; anything else gets no answer.
            if (!nonce.matches("[a-f0-9]{32}")) return;
            // The hello lives for 60 s, so the peer must check it soon after it is sent.
            MeshMessage hello = MeshMessage.create(identity, HELLO + nonce, now, 60_000);
            sendControl(link.endpoint, json("t", "hello", "m", Base64.encodeToString(hello.wire(), Base64.NO_WRAP)));
        } else if (type.equals("hello") && link.peer.isEmpty()) {
            try {
                // The text must equal HELLO plus this link's own nonce, so a hello made for a
                // different link does not authenticate this one.
                MeshMessage hello = MeshMessage.parse(Base64.decode(control.optString("m"), Base64.NO_WRAP), now);
                if (!hello.text.equals(HELLO + link.nonce) || hello.sender.equals(self) ||
                        NearbySettings.blocked(hello.sender)) return;
                authenticated(link, hello.sender);
            } catch (Exception failure) {
                dropped++;
            }
        } else if (type.equals("older") && !link.peer.isEmpty() && !personalOnly) {
            // The peer's limit is clamped to 1 to 5000; 0 becomes 1 and 9000 becomes 5000.
            int limit = Math.max(1, Math.min(5000, control.optInt("limit")));
            // Stored room messages are spooled as ordinary traffic and sent by the drain that
            // follows.
            for (Object item : storage.page(limit)) retain(link.peer, (MeshMessage) item, false);
            drain(link.peer);
        }
    }

    /** The peer's inventory names what it holds; everything else we hold is queued for it. */
    private void inventory(Link link, byte[] data) throws Exception {
        // Every message held in the ledger but absent from the peer's inventory is spooled with
        // history set; personal mode sends nothing.
        if (personalOnly) return;
        Set<?> theirs = MeshMessage.readInventory(data);
        for (MeshMessage message : ledger.messages()) {
            if (!theirs.contains(message.id)) retain(link.peer, message, true);
        }
        drain(link.peer);
    }

    private void message(Link link, byte[] data, long now) throws Exception {
        // verified.parse checks the signature and caches the result, so copies arriving on several
        // links are verified once.
        MeshMessage message = verified.parse(data, now);
        // Presence is handled before the personal-only check, so a personal device still learns
        // its direct peers.
        if (message.text.startsWith(PRESENCE)) {
            presence(link, message, now);
            return;
        }
        if (personalOnly || message.sender.equals(self) || NearbySettings.blocked(message.sender)) return;
        // Already held messages stop here, which also ends the flood when copies come back from
        // other links.
        if (ledger.contains(message.id) || storage.contains(message.id)) return;
        if (message.text.startsWith(HELLO)) return;
        JSONObject content = MeshContent.read(message.text);
        MeshContent.validate(content);
        // Messages created before the retention window are dropped. Example: with a retention of
        // one day, a message created 25 hours ago is refused.
        if (message.created < now - NearbySettings.retention()) return;
        Peer sender = peers.get(message.sender);
        // A sender without a stored presence gets the FREE limits; otherwise the business
        // certificate in its presence is verified for the current second.
        NearbyBusiness.Limits limits = sender == null ? NearbyBusiness.FREE :
                NearbyBusiness.verify(sender.info.optJSONObject("business"), sender.id, now / 1000);
        // The sender's posting quota holds on every receiver, so a flood is not stored or relayed.
        if (storage.postingWait(message.sender, content, message.created, limits) > 0) {
            dropped++;
            return;
        }
        // Stored before flooding, so a neighbour's inventory request can be answered from storage
        // as soon as it is relayed.
        storage.savePublic(message, content, now);
        ledger.add(message, now);
        retracted(message, content);
        rewards.publicMessage(message, content, link.peer);
        // Each accepted message counts as progress for the current older-history request.
        older.progress(olderToken, ++olderReceived, SystemClock.elapsedRealtime());
        if (MeshContent.media(content) && swarm != null && NearbySettings.rich()) swarm.want(message);
        // The link the message came from is excluded, and flood() also skips the original sender.
        flood(message, link.peer);
        stateDirty = true;
        emit(l -> l.onPublicReceived(message));
        schedulePublish();
    }

    private void presence(Link link, MeshMessage message, long now) throws Exception {
        if (message.sender.equals(self) || NearbySettings.blocked(message.sender)) return;
        // Each sender's presences are rate limited on their own, apart from the per-link limit.
        if (!budget.accept("presence:" + message.sender, now, 30, 60_000)) return;
        Peer peer = peers.get(message.sender);
        // Example: the stored presence was created at 1000 with 3 hops and a copy created at 1000
        // arrives with 1 hop, so via moves to this link but nothing else changes.
        if (peer != null && peer.presence.created >= message.created) {
            // A copy over fewer hops gives a shorter route.
            if (message.hops < peer.presence.hops || !links.containsKey(peer.via)) peer.via = link.endpoint;
            return;
        }
        // The text after the prefix is the info JSON that publishPresence() builds on the sender.
        JSONObject info = new JSONObject(message.text.substring(PRESENCE.length()));
        boolean personal = info.optBoolean("personal");
        // A personal presence is taken from the peer itself only.
        if (personal && !message.sender.equals(link.peer)) return;
        // enc holds an X.509 EC public key in Base64; parse errors propagate to record() and count
        // as drops.
        byte[] key = Base64.decode(info.optString("enc"), Base64.NO_WRAP);
        PublicKey encryptionKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
        boolean fresh = peer == null;
        if (fresh) peer = new Peer(message.sender);
        // The shared key is derived only when the peer's encryption key is new or changed, and
        // parties learn the same key.
        if (peer.encryption == null || !peer.encryption.equals(encryptionKey)) {
            peer.encryption = encryptionKey;
            peer.key = MeshPacket.key(encryption.getPrivate(), encryptionKey);
            parties.learnKey(peer.id, encryptionKey);
        }
        peer.presence = message;
        peer.info = info;
        // The newest presence also sets the route to the link it arrived on.
        peer.via = link.endpoint;
        peers.put(peer.id, peer);
        try {
            inbox.observe(peer.id, display(peer.id));
        } catch (Exception ignored) {
        }
        // The peer's announced relay flag decides whether the LAN transport may use it as a relay.
        if (lan != null) lan.setRelayEligible(peer.id, info.optBoolean("relay"));
        rewards.peer(peer.id, message.hops, info.optBoolean("earning"));
        // The business greeting goes only to a peer seen for the first time.
        if (fresh && info.optBoolean("business_receive") && NearbyBusinessFeatures.greetingEnabled()) greet(peer.id, now);
        // Public presences are forwarded while this device relays in public mode and the copy has
        // fewer than 32 hops; each other authenticated link except the peer's own gets one.
        if (!personal && !personalOnly && NearbySettings.relay() && message.hops < 32) {
            byte[] forwarded = message.forwarded();
            for (Link other : links.values()) {
                if (other != link && !other.peer.isEmpty() && !other.peer.equals(peer.id) &&
                        sendRecord(other.endpoint, forwarded, false)) relayed++;
            }
        }
        roomDirty = true;
        // A new peer adds a key and route to the media lane snapshot.
        if (fresh) updateTopology();
        schedulePublish();
    }

    private void packet(Link link, byte[] data, long now) throws Exception {
        // Media-lane frames are given to the lane raw, without decryption here.
        if (data.length > 6 && (data[6] == 2 || data[6] == 3)) {
            if (lane != null) lane.receive(link.endpoint, data);
            return;
        }
        MeshPacket packet = MeshPacket.parse(data, now);
        // Checked before decryption, so a repeated packet costs no crypto.
        if (replay.contains(packet.from, packet.id, now)) return;
        // Remembered for at least 1 s, else its remaining life plus 120 s; a packet expiring in 30
        // s is remembered for 150 s.
        replay.remember(packet.from, packet.id, now, Math.max(1000, packet.expires - now + 120_000));
        // Packets for someone else are relayed only while relaying in public mode and when neither
        // end is blocked.
        if (!packet.to.equals(self)) {
            if (NearbySettings.relay() && !personalOnly && !NearbySettings.blocked(packet.from) &&
                    !NearbySettings.blocked(packet.to)) route(packet, link);
            return;
        }
        Peer peer = peers.get(packet.from);
        // Without the sender's presence there is no key, so the packet is silently ignored.
        if (peer == null || peer.key == null || NearbySettings.blocked(packet.from)) return;
        JSONObject payload = new JSONObject(new String(packet.decrypt(peer.key, now), StandardCharsets.UTF_8));
        // Media-lane control payloads go to the lane instead of routed().
        if (payload.optString("kind").startsWith("media_lane")) {
            if (lane != null) lane.control(packet.from, payload);
            return;
        }
        // link.peer is passed as the relay, the neighbour that handed the packet over.
        routed(packet.from, payload, now, link.peer);
    }

    /** Sends a packet to the destination's direct link, else along the route its presence came. */
    private boolean route(MeshPacket packet, Link from) {
        // The attempt is charged to the process memory budget and closed by try-with-resources;
        // its wire and visit() decide what is sent and where.
        String sourcePeer = from == null ? null : from.peer;
        try (ControlRouteAttempt attempt = new ControlRouteAttempt(packet, sourcePeer, from != null, false,
                NearbyMemoryBudget.process(), null)) {
            List<String> targets = new ArrayList<>();
            String direct = directEndpoint(packet.to);
            Peer destination = peers.get(packet.to);
            // Target order: the destination's direct link, else the link its presence came on,
            // else every authenticated link.
            if (direct != null) targets.add(direct);
            else if (destination != null && links.containsKey(destination.via)) targets.add(destination.via);
            else for (Link link : links.values()) if (!link.peer.isEmpty()) targets.add(link.endpoint);
            boolean sent = false;
            for (String endpoint : targets) {
                // Never sent back on the link it came from; visit() refuses endpoints already
                // tried by this attempt.
                if (from != null && endpoint.equals(from.endpoint) || !attempt.visit(endpoint)) continue;
                if (sendRecord(endpoint, attempt.wire, false)) {
                    sent = true;
                    // Only packets from another node count as relayed; our own deliveries do not.
                    if (from != null) relayed++;
                }
            }
            return sent;
        } catch (Exception failure) {
            dropped++;
            return false;
        }
    }

    /** Seals a payload for one peer and routes it; false when the peer is unknown or unreachable. */
    private boolean deliver(String peer, JSONObject payload) {
        // Refused without a packet key, without our identity, or when the peer is blocked.
        Peer target = peers.get(peer);
        if (target == null || target.key == null || identity == null || NearbySettings.blocked(peer)) return false;
        try {
            long now = System.currentTimeMillis();
            MeshPacket packet = MeshPacket.encrypt(target.key, self, peer, 1,
                    payload.toString().getBytes(StandardCharsets.UTF_8), now);
            // Our own packet coming back around a loop is not sent on again.
            replay.remember(self, packet.id, now, packet.expires - now + 120_000);
            return route(packet, null);
        } catch (Exception failure) {
            return false;
        }
    }

    /**
     * True when the peer has a key and either a direct link or a live link along its via.
     */
    private boolean reachable(String peer) {
        Peer target = peers.get(peer);
        return target != null && target.key != null &&
                (directEndpoint(peer) != null || links.containsKey(target.via));
    }

    /**
     * Dispatches a decrypted payload by its "t" field; each branch except receipts and acl_get
     * needs an "f" frame object.
     */
    private void routed(String from, JSONObject payload, long now, String relay) {
        String type = payload.optString("t");
        JSONObject frame = payload.optJSONObject("f");
        try {
            // Signals go straight to the listener on the main thread.
            if (type.equals("sig") && frame != null) {
                emit(l -> l.onDirect(from, frame));
            } else if (type.equals("relay") && frame != null) {
                // Relay reward frames go to the rewards engine.
                rewards.receive(from, frame);
            } else if (type.equals("dm") && frame != null) {
                // A business greeting that is not accepted is dropped unanswered.
                if (frame.optString("kind").equals("dm") && !NearbyBusinessFeatures.acceptGreeting(from, frame, now)) return;
                // The rewards engine sees the message and the neighbour that relayed it before the
                // inbox stores it.
                rewards.privateMessage(from, frame, relay);
                List<NearbyInbox.Message> accepted = new ArrayList<>();
                // sendInbox is handed over so the inbox can send its replies; accepted messages
                // are collected for the listener.
                inbox.receive(from, display(from), frame, now, this::sendInbox, accepted::add);
                if (!accepted.isEmpty()) {
                    // The listener gets the snapshot holding the message before the message itself.
                    NearbyInbox.Snapshot snapshot = inbox.snapshot();
                    emit(l -> {
                        l.onInbox(snapshot);
                        for (NearbyInbox.Message message : accepted) l.onPrivateReceived(message);
                    });
                }
                inboxDirty = true;
            } else if (type.equals("party") && frame != null) {
                // Like the inbox, parties get sendParty to answer the sender.
                parties.receive(from, frame, now, this::sendParty);
                partiesDirty = true;
            } else if (type.equals("receipt")) {
                receiptsReceived(from, payload);
            } else if (type.equals("acl_get") && streamOwner.equals(self)) {
                // Only the current stream host answers; each grant page goes to the requester as
                // its own sealed packet.
                for (Object page : StreamPermissions.pages(call, streamSpeakers)) deliver(from, wrap("acl", (JSONObject) page));
            } else if (type.equals("acl") && frame != null) {
                // The receiver exists only if streamGrants() asked this host; accept() returns the
                // grants once the pages form a complete set.
                StreamPermissions.Receiver receiver = grantReceivers.get(from);
                Map<String, Integer> grants = receiver == null ? null : receiver.accept(frame);
                if (grants != null) {
                    grantReceivers.remove(from);
                    streamGrants.put(from, grants);
                    roomDirty = true;
                }
            }
        } catch (Exception failure) {
            dropped++;
        }
        // Called even after a failure, so flags set before the error are still published.
        schedulePublish();
    }

    private void sendInbox(String peer, JSONObject frame) {
        // The rewards engine adds the private-origin data before the frame is sealed.
        rewards.attachPrivateOrigin(frame);
        deliver(peer, wrap("dm", frame));
    }

    private void sendParty(String peer, JSONObject frame) {
        deliver(peer, wrap("party", frame));
    }

    /**
     * Only reachable peers are offered, so the inbox and parties hold back deliveries to peers
     * without a route.
     */
    private void pumpPrivate(long now) {
        Set<String> allowed = new HashSet<>();
        for (String peer : peers.keySet()) if (reachable(peer)) allowed.add(peer);
        // With no reachable peer the stores are not asked at all.
        if (allowed.isEmpty()) return;
        try {
            for (Object item : inbox.pending(allowed, now)) {
                NearbyInbox.Delivery delivery = (NearbyInbox.Delivery) item;
                sendInbox(delivery.peer, delivery.data);
            }
            for (Object item : parties.pending(allowed, now)) {
                NearbyInbox.Delivery delivery = (NearbyInbox.Delivery) item;
                sendParty(delivery.peer, delivery.data);
            }
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------- room flooding

    /** Queues a room message for every linked peer except its source, then sends what can go. */
    private void flood(MeshMessage message, String except) {
        // Skips the neighbour the message came from and its original sender, then drains each peer
        // at once.
        for (String peer : linkedPeers()) {
            if (peer.equals(except) || peer.equals(message.sender)) continue;
            retain(peer, message, false);
            drain(peer);
        }
    }

    private void retain(String peer, MeshMessage message, boolean history) {
        // Messages of others go on only while relaying is allowed.
        if (!message.sender.equals(self) && !NearbySettings.relay()) return;
        try {
            // history marks messages sent to fill a neighbour's inventory gap rather than fresh
            // traffic.
            spool.retain(peer, message, history);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Sends up to 64 spooled items, then reposts itself so other worker tasks can run between
     * batches.
     */
    private void drain(String peer) {
        if (personalOnly || peer == null || peer.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (int i = 0; i < 64; i++) {
            String endpoint = directEndpoint(peer);
            // Ends quietly once the peer has no authenticated link; the spool keeps the rest.
            if (endpoint == null) return;
            NearbyRelaySpool.Item item;
            try {
                item = spool.next(peer);
            } catch (RuntimeException failure) {
                return;
            }
            // An empty spool ends the loop without reposting.
            if (item == null) return;
            MeshMessage message = ledger.get(item.id);
            // The ledger is checked first, then storage.
            if (message == null) message = storage.get(item.id);
            byte[] frame = null;
            try {
                // Expired messages, messages of blocked senders and ones that fail to encode give
                // no frame and are finished without sending.
                if (message != null && message.live(now) && !NearbySettings.blocked(message.sender))
                    frame = message.sender.equals(self) ? message.wire() : message.forwarded();
            } catch (Exception ignored) {
            }
            // A failed send leaves the item in the spool for the next drain, from maintain() or a
            // later event.
            if (frame != null && !sendRecord(endpoint, frame, false)) return;
            spool.finish(peer, item.id);
            // Delivering our own room message to a neighbour marks it DELIVERED when the receipts
            // record reports a change.
            if (frame != null && message.sender.equals(self) &&
                    receipts.record("room", message.id, NearbyReceipts.DELIVERED)) receiptsDirty = true;
            if (frame != null && !message.sender.equals(self)) relayed++;
        }
        // More remains; continue after other work.
        worker.post(() -> drain(peer));
    }

    // ---------------------------------------------------------------- presence

    private void publishPresence() {
        // Needs signing keys and a running mesh; an encoding failure is swallowed and the previous
        // presence stays.
        if (identity == null || !running) return;
        long now = System.currentTimeMillis();
        try {
            // This JSON is what other devices read in presence() and participant(); the version
            // fields announce which features this device supports.
            JSONObject info = new JSONObject()
                    .put("v", 1)
                    .put("enc", Base64.encodeToString(encryption.getPublic().getEncoded(), Base64.NO_WRAP))
                    .put("profile", NearbyProfile.publicCard())
                    .put("relay", NearbySettings.relay())
                    .put("call", call)
                    .put("mode", NearbySettings.effectiveMode())
                    .put("pm", NearbySettings.allowPrivateMessages())
                    .put("personal", personalOnly)
                    .put("voice", 1).put("video", 2).put("direct_call", 1)
                    .put("receipts", 1).put("private_files", 1).put("control_route", 1)
                    .put("auto_name", NearbyProfile.isAnonymous())
                    .put("earning", announcedEarning = rewards.earning());
            // Call media fields appear only while callMedia is set; participant() treats their
            // presence as callMediaKnown.
            if (callMedia) info.put("call_muted", callMuted).put("call_video", callVideo);
            if (!streamOwner.isEmpty()) {
                info.put("stream_owner", streamOwner).put("stream_started", streamStarted)
                        .put("stream_until", streamUntil).put("stream_acl", streamAcl);
            }
            NearbyBusiness.attach(info, self);
            NearbyBusinessFeatures.attachPresence(info, businessGeo);
            // The signed text holds at most 4096 bytes; the certificate and then the picture go first.
            if ((PRESENCE + info).getBytes(StandardCharsets.UTF_8).length > 4096) info.remove("business");
            // Example: info of 4300 bytes carrying a 1000-byte business entry drops to 3300 bytes
            // and is kept whole; only if still too large is the avatar replaced.
            if ((PRESENCE + info).getBytes(StandardCharsets.UTF_8).length > 4096) {
                info.put("profile", info.getJSONObject("profile").put("avatar", "seed:" + self));
            }
            // The lease grows with mesh size according to NearbyScalePolicy, and maintain() checks
            // it against the time since presenceAt.
            presenceLease = NearbyScalePolicy.presenceLease(peers.size());
            presence = MeshMessage.create(identity, PRESENCE + info, now, presenceLease);
            presenceAt = now;
            byte[] frame = presence.wire();
            // Sent only to authenticated links; others get it from greet() once they authenticate.
            for (Link link : links.values()) if (!link.peer.isEmpty()) sendRecord(link.endpoint, frame, false);
            roomDirty = true;
            updateTopology();
            schedulePublish();
        } catch (Exception ignored) {
        }
    }

    /** Sends this business's automatic greeting to a peer that takes greetings, within the metered allowance. */
    private void greet(String peer, long now) {
        // Only when the inbox accepts the greeting is it pumped out at once.
        try {
            JSONObject content = MeshContent.of("text").put("text", NearbyBusinessFeatures.greeting())
                    .put("business_auto", NearbyBusiness.certificate());
            if (inbox.sendGreeting(NearbyBusiness.own().account, peer, display(peer), content, now)) {
                inboxDirty = true;
                pumpPrivate(now);
            }
        } catch (Exception ignored) {
        }
    }

    private NearbyRelayRewards newRewards() {
        // Recorded so settingsChanged() can tell when the relay setting has changed.
        rewardsEnabled = NearbySettings.relay();
        return new NearbyRelayRewards(context, worker, () -> identity, new RewardRoutes(), rewardsEnabled);
    }

    /** The routes relay rewards see: neighbours, their reachability and sealed frames. */
    private final class RewardRoutes implements NearbyRelayRewards.Routes {
        /**
         * discoveryRunning follows running; liveRelay and direct both mean an authenticated direct
         * link.
         */
        @Override public boolean discoveryRunning() { return running; }
        @Override public boolean liveRelay(String peer) { return directEndpoint(peer) != null; }
        @Override public boolean direct(String peer) { return directEndpoint(peer) != null; }
        /**
         * A probe is allowed only without a direct link but with a known way to open one.
         */
        @Override public boolean canProbe(String peer) { return directEndpoint(peer) == null && canConnectDirect(peer); }
        @Override public void probe(String peer) { prepareDirect(peer); }
        /**
         * Ready means the stored file's length equals the expected size.
         */
        @Override public boolean mediaReady(String hash, long size) { return media.file(hash).length() == size; }
        @Override public void send(String peer, JSONObject frame) { deliver(peer, wrap("relay", frame)); }
    }

    /**
     * Falls back to the peer id as name with a seeded avatar when no profile exists or cleaning
     * fails.
     */
    private JSONObject display(String peer) {
        Peer known = peers.get(peer);
        JSONObject profile = known == null ? null : known.info.optJSONObject("profile");
        try {
            if (profile != null) return NearbyProfile.clean(profile, false);
        } catch (Exception ignored) {
        }
        return json("name", peer, "avatar", "seed:" + peer);
    }

    private MeshParticipant participant(String id, MeshMessage message, JSONObject info, long now) {
        Link direct = linkOf(id);
        Peer peer = peers.get(id);
        // The endpoint is the direct link, else a live via, else empty for a peer known only from
        // an expired route.
        String endpoint = direct != null ? direct.endpoint : peer != null && links.containsKey(peer.via) ? peer.via : "";
        JSONObject profile = info.optJSONObject("profile");
        try {
            // An invalid profile is shown as none rather than dropping the participant.
            profile = profile == null ? null : NearbyProfile.clean(profile, false);
        } catch (Exception invalid) {
            profile = null;
        }
        MeshParticipant result = new MeshParticipant(id, id, endpoint, info.optBoolean("relay"),
                info.optString("call"), message.created, direct != null, info.optInt("mode"), profile,
                info.optBoolean("pm"), info.optInt("voice"));
        result.receiptVersion = info.optInt("receipts");
        result.privateFileVersion = info.optInt("private_files");
        result.videoVersion = info.optInt("video");
        result.directCallVersion = info.optInt("direct_call");
        result.controlRouteVersion = info.optInt("control_route");
        result.personalOnly = info.optBoolean("personal");
        result.automaticName = info.optBoolean("auto_name");
        result.nameSince = info.optLong("name_since");
        result.identityKeyHash = message.signingKeyHash();
        result.streamAcl = info.optString("stream_acl");
        result.callMediaKnown = info.has("call_muted");
        result.callMuted = info.optBoolean("call_muted");
        result.callVideo = info.optBoolean("call_video");
        result.streamOwner = info.optString("stream_owner");
        result.streamStarted = info.optLong("stream_started");
        result.streamUntil = info.optLong("stream_until");
        // Grants are looked up only for other hosts with a digest; this device's own grants live
        // in streamSpeakers.
        if (!result.streamAcl.isEmpty() && !id.equals(self)) result.streamSpeakers = streamGrants(id, result.streamAcl, now);
        NearbyBusinessFeatures.readPresence(result, info, now);
        return result;
    }

    /**
     * The roster is built only in publish(), so presence events follow what the listener is shown.
     */
    private List<MeshParticipant> roster(long now) {
        List<MeshParticipant> result = new ArrayList<>();
        if (presence != null && running) {
            try {
                // Our own entry is parsed from the text of our current signed presence.
                result.add(participant(self, presence, new JSONObject(presence.text.substring(PRESENCE.length())), now));
            } catch (Exception ignored) {
            }
        }
        Set<String> seen = new HashSet<>();
        for (Peer peer : peers.values()) {
            boolean direct = directEndpoint(peer.id) != null;
            // Blocked peers are hidden; expired peers appear only while directly linked, and in
            // personal mode only direct peers appear.
            if (NearbySettings.blocked(peer.id) || !direct && peer.presence.expires <= now) continue;
            if (personalOnly && !direct) continue;
            MeshParticipant participant = participant(peer.id, peer.presence, peer.info, now);
            result.add(participant);
            seen.add(peer.id);
            presenceEvents.observe(peer.id, participant.login, true, !participant.personalOnly, now);
        }
        // Peers in the last roster but not this one become absent events.
        for (String gone : present) if (!seen.contains(gone)) presenceEvents.absent(gone, now);
        present.clear();
        present.addAll(seen);
        return result;
    }

    // ---------------------------------------------------------------- publishing

    private void markAll() {
        // Marks every snapshot, used when something may affect all of them, such as start, stop or
        // a mode change.
        roomDirty = stateDirty = inboxDirty = partiesDirty = receiptsDirty = true;
        schedulePublish();
    }

    private void markState() {
        stateDirty = true;
        schedulePublish();
    }

    /**
     * Coalesces publishing: one publish is pending at most, delayed by an amount that depends on
     * the number of peers.
     */
    private void schedulePublish() {
        if (publishPosted) return;
        publishPosted = true;
        worker.postDelayed(this::publish, NearbyScalePolicy.publishDelay(peers.size()));
    }

    private void publish() {
        // Cleared first, so changes made while publishing schedule a fresh publish.
        publishPosted = false;
        long now = System.currentTimeMillis();
        try {
            // The roster also updates the swarm's peer set and the lane snapshot, and forces a
            // state publish because the peer count may have changed.
            if (roomDirty) {
                roomDirty = false;
                List<MeshParticipant> participants = Collections.unmodifiableList(roster(now));
                List<MeshEvent> events = Collections.unmodifiableList(new ArrayList<MeshEvent>(storage.events()));
                emit(l -> l.onRoom(participants, events));
                if (swarm != null) swarm.peers(personalOnly ? Collections.<String>emptySet() : linkedPeers());
                updateTopology();
                stateDirty = true;
            }
            if (stateDirty) {
                stateDirty = false;
                List<MeshMessage> messages = new ArrayList<>();
                // Reads pageLimit stored room messages minus blocked senders, adds private items,
                // and orders by creation time and then id; two messages created in the same
                // millisecond with ids "a1" and "b2" come out a1 first.
                for (Object item : storage.page(pageLimit)) {
                    MeshMessage message = (MeshMessage) item;
                    if (!NearbySettings.blocked(message.sender)) messages.add(message);
                }
                for (Object item : storage.privateMessages(now)) messages.add((MeshMessage) item);
                messages.sort((a, b) -> a.created != b.created ? Long.compare(a.created, b.created) : a.id.compareTo(b.id));
                List<MeshMessage> list = Collections.unmodifiableList(messages);
                @SuppressWarnings("unchecked")
                MeshTimeline timeline = MeshTimeline.project(list, (Map<String, MeshTimeline.Local>) storage.local());
                String current = state;
                int count = 0;
                // Counts the same peers the roster shows: live presence or a direct link.
                for (Peer peer : peers.values()) if (peer.presence.expires > now || directEndpoint(peer.id) != null) count++;
                int total = count;
                emit(l -> {
                    l.onTimeline(timeline);
                    l.onState(current, self, total, list);
                });
            }
            // An inbox change also republishes parties so private media observes both fresh
            // snapshots together.
            if (inboxDirty) {
                inboxDirty = false;
                NearbyInbox.Snapshot snapshot = inbox.snapshot();
                emit(l -> l.onInbox(snapshot));
                partiesDirty = true;
            }
            if (partiesDirty) {
                partiesDirty = false;
                NearbyParties.Snapshot snapshot = parties.snapshot();
                emit(l -> l.onParties(snapshot));
                if (privateMedia != null) privateMedia.observe(inbox.snapshot(), snapshot);
            }
            if (receiptsDirty) {
                receiptsDirty = false;
                NearbyReceipts.Snapshot snapshot = receipts.snapshot();
                emit(l -> l.onReceipts(snapshot));
            }
        } catch (RuntimeException failure) {
            error("storage");
        }
    }

    /**
     * Every listener call goes through the main handler, so the listener never runs on the worker.
     */
    private void emit(Consumer<Listener> call) {
        main.post(() -> call.accept(listener));
    }

    private void error(String code) {
        emit(l -> l.onError(code));
    }

    // ---------------------------------------------------------------- public room

    public void sendContent(JSONObject content) {
        // The content is copied to a string on the caller's thread, so later edits by the caller
        // do not affect the post.
        String copy = content.toString();
        worker.post(() -> postRoom(copy, null));
    }

    /** Posts text from the composer; done learns on the main thread whether it was posted. */
    public void sendComposerContent(JSONObject content, String text, Consumer<Boolean> done) {
        // done is called on the main thread with whether postRoom() returned a message.
        String copy = content.toString();
        worker.post(() -> {
            boolean sent = postRoom(copy, null) != null;
            main.post(() -> done.accept(sent));
        });
    }

    public void sendMedia(Uri uri, String kind, JSONObject metadata, Runnable done) {
        // Empty peer and party route the media to the room.
        sendConversationMedia("", "", "", uri, kind, metadata, done);
    }

    /** Posts to the room; returns the message, or null after reporting why it was refused. */
    private MeshMessage postRoom(String text, MeshMessage target) {
        // Validates, enforces the posting quota, gives operations the lifetime of their target,
        // then stores, floods and reports the message.
        if (identity == null) {
            error(startupFailure);
            return null;
        }
        long now = System.currentTimeMillis();
        JSONObject content;
        try {
            content = new JSONObject(text);
            // A missing login is filled from settings before validation.
            if (!content.has("login")) content.put("login", NearbySettings.login());
            MeshContent.validate(content);
        } catch (Exception invalid) {
            error("content");
            return null;
        }
        try {
            long wait = storage.postingWait(self, content, now, NearbyBusiness.own());
            if (wait > 0) {
                // The wait in milliseconds is rounded up to whole seconds; 1500 ms becomes
                // "quota:2".
                error("quota:" + (wait + 999) / 1000);
                return null;
            }
            long ttl = NearbySettings.retention();
            if (MeshTimeline.operation(content)) {
                // The target comes from the caller or from storage by "target", else "poll".
                MeshMessage original = target != null ? target : storage.get(content.optString("target", content.optString("poll")));
                if (original == null) {
                    error("inactive");
                    return null;
                }
                // An operation expires with its target; a target expiring in 50 s gives 50000 ms,
                // and under 1 s the operation is refused.
                ttl = original.expires - now;
                if (ttl < 1000) {
                    error("inactive");
                    return null;
                }
            }
            MeshMessage message = MeshMessage.create(identity, MeshContent.encode(content), now, ttl);
            storage.savePublic(message, content, now);
            ledger.add(message, now);
            retracted(message, content);
            if (swarm != null) swarm.published(message);
            // Still flooded afterwards, so the spool holds it until a peer is linked.
            if (linkedPeers().isEmpty() || personalOnly) emit(Listener::onQueued);
            flood(message, null);
            stateDirty = true;
            schedulePublish();
            emit(l -> l.onSent(message.id));
            return message;
        } catch (Exception failure) {
            error("storage");
            return null;
        }
    }

    /**
     * Shared actions on a room message are posted as message_action content; pins of one's own
     * message for everyone become the business pin. Other actions stay on this device.
     */
    public void messageAction(String id, String action, String value, boolean shared) {
        // Looks the message up in the ledger, then storage; an unknown id reports "inactive".
        worker.post(() -> {
            MeshMessage message = ledger.get(id);
            if (message == null) message = storage.get(id);
            if (message == null) {
                error("inactive");
                return;
            }
            boolean own = message.sender.equals(self);
            try {
                if ((action.equals("pin") || action.equals("unpin")) && shared && own) {
                    // A shared pin of our own message becomes the business pin announced in
                    // presence.
                    businessPin(id, action.equals("pin"));
                } else if (shared && (action.equals("reaction") || action.equals("vote") || action.equals("todo") ||
                        own && (action.equals("edit") || action.equals("delete")))) {
                    JSONObject content = MeshContent.of("message_action").put("target", id).put("action", action)
                            .put(action.equals("reaction") ? "emoji" : "text", value);
                    postRoom(content.toString(), message);
                } else {
                    // Everything else stays on this device; a delete becomes a local hide, and
                    // actions outside the list report "inactive".
                    String local = action.equals("delete") ? "hide" : action;
                    if (!java.util.Arrays.asList("hide", "edit", "pin", "unpin", "restore").contains(local)) {
                        error("inactive");
                        return;
                    }
                    storage.local(message, local, value);
                    stateDirty = true;
                    schedulePublish();
                }
            } catch (Exception failure) {
                error("storage");
            }
        });
    }

    public void pinPublicLocation(String key, boolean pinned) {
        worker.post(() -> businessPin(key, pinned));
    }

    private void businessPin(String key, boolean pinned) {
        // The pin is kept in preferences and announced in presence; unpinning removes it only when
        // the stored key matches.
        String setting = NearbyBusinessFeatures.senderSetting("business_pin");
        if (pinned) NearbySettings.preferences().edit().putString(setting, key).apply();
        else if (key.equals(NearbySettings.preferences().getString(setting, "")))
            NearbySettings.preferences().edit().remove(setting).apply();
        publishPresence();
    }

    public void publicBusinessLocation(JSONObject geo) {
        String copy = geo == null ? null : geo.toString();
        worker.post(() -> {
            try {
                // Invalid JSON clears the location rather than keeping an old one.
                businessGeo = copy == null ? null : new JSONObject(copy);
            } catch (Exception ignored) {
                businessGeo = null;
            }
            publishPresence();
        });
    }

    /** Shows a longer history and asks the neighbours for what they hold of it. */
    public void loadOlderHistory() {
        worker.post(() -> {
            // The shown history grows in steps of 200 up to 5000; 4900 becomes 5000.
            pageLimit = Math.min(5000, pageLimit + 200);
            stateDirty = true;
            schedulePublish();
            long now = SystemClock.elapsedRealtime();
            // One network request at a time; it ends once history stops arriving for 15 s.
            if (personalOnly || older.remaining(olderToken, now) > 0) return;
            // Setting the lowest bit makes the token odd, so it is never zero.
            olderToken = random.nextLong() | 1;
            older.begin(olderToken, now);
            for (Link link : links.values()) {
                // Every authenticated neighbour is asked for up to pageLimit messages.
                if (!link.peer.isEmpty()) sendControl(link.endpoint, json("t", "older", "limit", pageLimit));
            }
        });
    }

    /** Read reports go to the senders of the viewed messages. */
    public void messagesViewed(String scope, String peer, List<String> ids) {
        // Groups the viewed ids by sender and sends each sender one READ receipt; ids of our own
        // messages and of unknown senders are skipped.
        List<String> copy = new ArrayList<>(ids);
        worker.post(() -> {
            Map<String, JSONArray> bySender = new HashMap<>();
            for (String id : copy) {
                String sender;
                // In a private chat the sender of every id is the chat peer; room senders come
                // from the ledger and other scopes from parties.
                if (scope.equals("dm")) sender = peer;
                else if (scope.equals("room")) {
                    MeshMessage message = ledger.get(id);
                    sender = message == null ? null : message.sender;
                } else {
                    try {
                        MeshMessage message = parties.message(id);
                        sender = message == null ? null : message.sender;
                    } catch (Exception failure) {
                        sender = null;
                    }
                }
                if (sender != null && !sender.equals(self) && !sender.isEmpty())
                    bySender.computeIfAbsent(sender, key -> new JSONArray()).put(id);
            }
            for (Map.Entry<String, JSONArray> entry : bySender.entrySet()) {
                try {
                    // One packet per sender carrying all their ids; a sender who cannot be reached
                    // is skipped.
                    deliver(entry.getKey(), new JSONObject().put("t", "receipt").put("scope", scope)
                            .put("ids", entry.getValue()).put("state", NearbyReceipts.READ));
                } catch (Exception ignored) {
                }
            }
            // Viewing a private chat also marks it read locally.
            if (scope.equals("dm") && inbox.read(peer)) {
                inboxDirty = true;
                schedulePublish();
            }
        });
    }

    private void receiptsReceived(String from, JSONObject payload) {
        String scope = payload.optString("scope");
        // The state is capped at READ; zero or negative states are ignored.
        int value = Math.min(NearbyReceipts.READ, payload.optInt("state"));
        JSONArray ids = payload.optJSONArray("ids");
        if (ids == null || value <= 0) return;
        // At most 512 ids are taken from one receipt.
        for (int i = 0; i < Math.min(ids.length(), 512); i++) {
            String id = ids.optString(i);
            String key;
            if (scope.equals("dm")) {
                // A private receipt counts only when the inbox still expects one for that id.
                if (inbox.receiptExpiry(from, id, true) <= 0) continue;
                key = "dm:" + from;
            } else if (scope.equals("room")) {
                // Room receipts count only for our own messages still in the ledger.
                MeshMessage message = ledger.get(id);
                if (message == null || !message.sender.equals(self)) continue;
                key = "room";
            } else if (scope.startsWith("party:")) {
                // Party receipts count only when parties confirm the message is ours and was sent
                // to this reader.
                try {
                    MeshMessage message = parties.receiptMessage(scope, id, from);
                    if (message == null || !message.sender.equals(self)) continue;
                } catch (Exception failure) {
                    continue;
                }
                key = scope;
            } else return;
            // Any other scope stops processing the whole list.
            if (receipts.record(key, id, value)) receiptsDirty = true;
        }
    }

    // ---------------------------------------------------------------- private messages

    /** A direct signal for the peer's listener; dropped when the peer cannot be reached now. */
    public void sendPrivate(String peer, JSONObject signal) {
        // Wrapped as "sig" so the receiving mesh hands it to onDirect.
        String copy = signal.toString();
        worker.post(() -> {
            try {
                deliver(peer, new JSONObject().put("t", "sig").put("f", new JSONObject(copy)));
            } catch (Exception ignored) {
            }
        });
    }

    public void sendDirectSignal(String peer, JSONObject signal) {
        sendPrivate(peer, signal);
    }

    /** Keeps a private item (a location sent or received) in the room timeline. */
    public void rememberPrivate(String peer, JSONObject content) {
        // Saved as a private, signed item in local storage only; it is never flooded.
        String copy = content.toString();
        worker.post(() -> {
            if (identity == null) return;
            try {
                JSONObject value = new JSONObject(copy).put("private", true);
                if (!peer.isEmpty()) value.put("peer", peer);
                long now = System.currentTimeMillis();
                storage.savePrivate(MeshMessage.create(identity, MeshContent.encode(value), now, NearbySettings.retention()));
                stateDirty = true;
                schedulePublish();
            } catch (Exception failure) {
                error("storage");
            }
        });
    }

    public void sendDirectReply(String peer, String text, String reply, String quote) {
        worker.post(() -> {
            try {
                // A null reply or quote is sent as an empty string.
                inbox.send(peer, display(peer), text, reply == null ? "" : reply, quote == null ? "" : quote,
                        System.currentTimeMillis());
                privateSent(peer, text);
            } catch (Exception failure) {
                // An exception whose message is "blocked" reports "inactive"; other failures
                // report "storage".
                error(failure.getMessage() != null && failure.getMessage().equals("blocked") ? "inactive" : "storage");
            }
        });
    }

    private void privateSent(String peer, String text) {
        inboxDirty = true;
        // Tries delivery at once; if the peer is not reachable the listener is told the message is
        // queued.
        pumpPrivate(System.currentTimeMillis());
        if (!reachable(peer)) emit(Listener::onQueued);
        emit(l -> l.onPrivateSent(peer, text));
        schedulePublish();
    }

    /** Content for a private chat (peer), a party group (party, group) or, with neither, the room. */
    public void sendConversationContent(String peer, String party, String group, JSONObject content) {
        String copy = content.toString();
        worker.post(() -> conversationContent(peer, party, group, copy));
    }

    /**
     * Sends to a private chat, a party group or the room; returns true once stored for the first
     * two, and for the room whether postRoom() posted it.
     */
    private boolean conversationContent(String peer, String party, String group, String text) {
        try {
            JSONObject content = new JSONObject(text);
            if (!content.has("login")) content.put("login", NearbySettings.login());
            if (peer != null && !peer.isEmpty()) {
                inbox.sendContent(peer, display(peer), content, System.currentTimeMillis());
                privateSent(peer, content.optString("text"));
            } else if (party != null && !party.isEmpty()) {
                parties.post(party, group, content);
                partySent(party, group, content.optString("text"));
            } else return postRoom(text, null) != null;
            return true;
        } catch (Exception failure) {
            error("storage");
            return false;
        }
    }

    private void partySent(String party, String group, String text) {
        partiesDirty = true;
        pumpPrivate(System.currentTimeMillis());
        emit(l -> l.onPartySent(party, group, text));
        schedulePublish();
    }

    public void forwardMessages(String peer, String party, String group, List<JSONObject> items) {
        List<String> copies = new ArrayList<>();
        for (JSONObject item : items) copies.add(item.toString());
        worker.post(() -> {
            // Each item is sent on its own, so one failure reports an error but does not stop the
            // rest.
            for (String item : copies) conversationContent(peer, party, group, item);
        });
    }

    public void sendConversationMedia(String peer, String party, String group, Uri uri, String kind,
                                      JSONObject metadata, Runnable done) {
        sendConversationMediaChecked(peer, party, group, uri, kind, metadata, sent -> {
            if (done != null) done.run();
        });
    }

    /** Imports the file, then sends it as media content; result learns whether it went out. */
    public void sendConversationMediaChecked(String peer, String party, String group, Uri uri, String kind,
                                             JSONObject metadata, Consumer<Boolean> result) {
        String copy = metadata == null ? "{}" : metadata.toString();
        // Importing runs on the file executor; sending is posted back to the worker, and result
        // always gets its answer on the main thread.
        if (!mediaWork(() -> {
            JSONObject content;
            NearbyOpusMetadata.Observer[] opus = new NearbyOpusMetadata.Observer[1];
            try {
                MeshMedia.Item item = importMedia(uri, kind, opus);
                content = new JSONObject(copy).put("kind", "media").put("media", kind)
                        .put("hash", item.hash).put("size", item.size);
                if (item.chunks != null) content.put("chunk_root", item.chunks.root);
                NearbyNativeMedia.inspect(item.file, kind, content,
                        opus[0] == null ? null : opus[0].published(item.hash, item.size));
                if (!content.has("login")) content.put("login", NearbySettings.login());
            } catch (Exception failure) {
                error("storage");
                main.post(() -> result.accept(false));
                return;
            } finally {
                // The Opus observer is closed whether the import succeeded or not.
                closeQuietly(opus[0]);
            }
            String text = content.toString();
            worker.post(() -> {
                boolean sent = conversationContent(peer, party, group, text);
                // Only media actually sent is granted to the peer or party members.
                if (sent) grant(peer, party, group, text);
                main.post(() -> result.accept(sent));
            });
        })) main.post(() -> result.accept(false));
    }

    /** Stores the file: an image upright first, a voice note checked as Ogg Opus on the way in. */
    private MeshMedia.Item importMedia(Uri uri, String kind, NearbyOpusMetadata.Observer[] opus) throws Exception {
        // Images are rewritten upright into a temporary file that is deleted after import; voice
        // notes go through an Opus observer when one can be created within the memory budget.
        if ("image".equals(kind)) {
            File upright = NearbyNativeMedia.uprightImage(context, uri);
            try {
                return media.importUri(Uri.fromFile(upright));
            } finally {
                upright.delete();
            }
        }
        if ("voice".equals(kind)) opus[0] = NearbyOpusMetadata.tryCreate(NearbyMemoryBudget.process());
        // Without an observer, or for other kinds, the URI is imported directly.
        if (opus[0] == null) return media.importUri(uri);
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // A resolver that cannot open the URI fails the import.
            if (input == null) throw new java.io.IOException("media unavailable");
            return media.copy(opus[0].observe(input), null, -1);
        }
    }

    private void grant(String peer, String party, String group, String text) {
        // Room media needs no grant; private media uses the chat peer with an empty scope, party
        // media the group's recipients with scope "party:group".
        if (privateMedia == null || (peer == null || peer.isEmpty()) && (party == null || party.isEmpty())) return;
        try {
            JSONObject content = new JSONObject(text);
            // Grants last as long as messages are retained.
            long expires = System.currentTimeMillis() + NearbySettings.retention();
            if (peer != null && !peer.isEmpty()) {
                privateMedia.grant(content, Collections.singletonList(peer), "", expires);
            } else {
                List<String> members = new ArrayList<>();
                for (Object member : parties.recipients(party, group)) members.add((String) member);
                privateMedia.grant(content, members, party + ":" + group, expires);
            }
        } catch (Exception ignored) {
        }
    }

    public void retryPrivateMedia(String sender, String hash, String scope) {
        worker.post(() -> {
            // Does nothing until the private media engine exists; otherwise retries the failed
            // download and pumps at once.
            if (privateMedia == null) return;
            privateMedia.retryFailed(sender, hash, scope);
            privateMedia.pump();
        });
    }

    public void sendParty(String party, String group, String text, String reply, String quote) {
        worker.post(() -> {
            try {
                // Reply and quote are added only when non-empty.
                JSONObject content = MeshContent.of("text").put("text", text);
                if (reply != null && !reply.isEmpty()) content.put("reply", reply);
                if (quote != null && !quote.isEmpty()) content.put("quote", quote);
                parties.post(party, group, content);
                partySent(party, group, text);
            } catch (Exception failure) {
                error("storage");
            }
        });
    }

    public void markPrivateRead(String peer) {
        worker.post(() -> {
            if (inbox.read(peer)) {
                inboxDirty = true;
                schedulePublish();
            }
        });
    }

    public void blockPrivate(String peer, boolean blocked) {
        worker.post(() -> {
            try {
                // If the inbox fails, the block is still saved in settings.
                inbox.block(peer, display(peer), blocked);
            } catch (Exception ignored) {
                NearbySettings.setBlocked(peer, blocked);
            }
            if (blocked) {
                // Blocking closes every link to the peer; unblocking tries to link to it directly
                // again.
                for (Link link : new ArrayList<>(links.values())) {
                    if (peer.equals(link.peer)) linkDown(link.endpoint);
                }
            } else prepareDirect(peer);
            markAll();
        });
    }

    public void privateChatAction(String peer, String action, String value) {
        inboxTask(() -> inbox.chatAction(peer, action, value, System.currentTimeMillis()));
    }

    public void directMessageAction(String peer, String id, String action, String value, boolean shared) {
        inboxTask(() -> inbox.action(peer, id, action, value, shared, System.currentTimeMillis()));
    }

    public void deleteDirectMessages(String peer, List<String> ids, boolean shared) {
        List<String> copy = new ArrayList<>(ids);
        inboxTask(() -> inbox.deleteMessages(peer, copy, shared, System.currentTimeMillis()));
    }

    public void setContact(String peer, boolean contact) {
        inboxTask(() -> inbox.contact(peer, display(peer), contact));
    }

    public void shareProfile(String peer, JSONObject profile) {
        String copy = profile == null ? null : profile.toString();
        inboxTask(() -> inbox.share(peer, display(peer), copy == null ? null : new JSONObject(copy),
                System.currentTimeMillis()));
    }

    /** Renews the identity certificate in every profile shared under the same binding. */
    public void renewSharedIdentity(JSONObject certificate) {
        // The certificate's payload is Base64 JSON; its iss, user_id and key_sha256 select the
        // shared profiles to renew.
        String copy = certificate.toString();
        inboxTask(() -> {
            JSONObject value = new JSONObject(copy);
            JSONObject payload = new JSONObject(new String(Base64.decode(value.getString("payload"),
                    Base64.NO_WRAP), StandardCharsets.UTF_8));
            inbox.renewSharedCertificate(payload.optString("iss"), payload.optString("user_id"),
                    payload.optString("key_sha256"), value, System.currentTimeMillis());
        });
    }

    private interface Task {
        void run() throws Exception;
    }

    /**
     * Marks the inbox dirty and pumps deliveries after success, reports "storage" on failure, and
     * publishes either way.
     */
    private void inboxTask(Task task) {
        worker.post(() -> {
            try {
                task.run();
                inboxDirty = true;
                pumpPrivate(System.currentTimeMillis());
            } catch (Exception failure) {
                error("storage");
            }
            schedulePublish();
        });
    }

    // ---------------------------------------------------------------- parties

    public void createParty(String title, List<String> invitees) {
        List<String> copy = new ArrayList<>(invitees);
        worker.post(() -> {
            try {
                // The new party's invitations go out through pumpPrivate() right away.
                String id = parties.create(title, copy);
                partiesDirty = true;
                pumpPrivate(System.currentTimeMillis());
                emit(l -> l.onPartyCreated(id));
            } catch (Exception failure) {
                error("storage");
            }
            schedulePublish();
        });
    }

    public void acceptParty(String partyId, boolean approved) {
        partyTask(() -> parties.accept(partyId, approved));
    }

    public void inviteParty(String partyId, String peer) {
        partyTask(() -> parties.invite(partyId, peer));
    }

    public void leaveParty(String partyId) {
        partyTask(() -> parties.leave(partyId));
    }

    public void removePartyMember(String partyId, String peer) {
        partyTask(() -> parties.remove(partyId, peer));
    }

    public void createPartyGroup(String partyId, String title, List<String> members) {
        List<String> copy = new ArrayList<>(members);
        partyTask(() -> parties.group(partyId, title, copy));
    }

    public void changePartyGroupMembers(String partyId, String groupId, List<String> members) {
        List<String> copy = new ArrayList<>(members);
        partyTask(() -> parties.groupMembers(partyId, groupId, copy));
    }

    public void leavePartyGroup(String partyId, String groupId) {
        partyTask(() -> parties.leaveGroup(partyId, groupId));
    }

    public void partyMessageAction(String partyId, String groupId, String id, String action, String value,
                                   boolean shared) {
        partyTask(() -> parties.action(partyId, groupId, id, action, value, shared));
    }

    /**
     * Same pattern as inboxTask(), for party changes.
     */
    private void partyTask(Task task) {
        worker.post(() -> {
            try {
                task.run();
                partiesDirty = true;
                pumpPrivate(System.currentTimeMillis());
            } catch (Exception failure) {
                error("storage");
            }
            schedulePublish();
        });
    }

    // ---------------------------------------------------------------- calls and media

    public void setCall(String value) {
        worker.post(() -> {
            // Clearing the call also clears the stream owner, so a stream is never announced
            // without its call.
            call = value == null ? "" : value;
            if (call.isEmpty()) streamOwner = "";
            publishPresence();
        });
    }

    public void setCallMedia(boolean muted, boolean video) {
        worker.post(() -> {
            // Call media is announced while muted, video or a call is set.
            callMedia = muted || video || !call.isEmpty();
            callMuted = muted;
            callVideo = video;
            publishPresence();
        });
    }

    public void setStream(String value, String owner, long started, long until) {
        worker.post(() -> {
            // A new stream resets the speaker grants and their digest until setStreamSpeakers() is
            // called.
            call = value == null ? "" : value;
            streamOwner = owner == null ? "" : owner;
            streamSpeakers = Collections.emptyMap();
            streamAcl = "";
            streamStarted = started;
            streamUntil = until;
            publishPresence();
        });
    }

    /** The grants go out as their digest in presence; peers fetch the pages when it changes. */
    public void setStreamSpeakers(Map<String, Integer> speakers) {
        // Copied into a TreeMap on the caller's thread, so later changes by the caller are not
        // seen and entries are in key order.
        Map<String, Integer> copy = new TreeMap<>(speakers);
        worker.post(() -> {
            streamSpeakers = copy;
            try {
                streamAcl = StreamPermissions.digest(copy);
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
            publishPresence();
        });
    }

    /**
     * The host's grants when they match its advertised digest; otherwise none yet, and the pages
     * are asked for (at most every 2 s) and rebuilt by a receiver for that digest.
     */
    private Map<String, Integer> streamGrants(String host, String digest, long now) {
        // Returns held grants when their digest matches the host's advertised one.
        Map<String, Integer> held = streamGrants.get(host);
        try {
            if (held != null && StreamPermissions.digest(held).equals(digest)) return held;
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
        StreamPermissions.Receiver receiver = grantReceivers.get(host);
        // A receiver for a different digest is replaced, so pages of an old grant set are not
        // mixed in.
        if (receiver == null || !receiver.digest.equals(digest)) grantReceivers.put(host, new StreamPermissions.Receiver(digest));
        // Requests are at most 2 s apart per host; with the last request at 9000 ms, nothing is
        // sent at 10000 ms and one is sent at 11000 ms.
        if (now - grantRequests.getOrDefault(host, 0L) >= 2_000) {
            grantRequests.put(host, now);
            deliver(host, json("t", "acl_get"));
        }
        return Collections.emptyMap();
    }

    public void setRealtimeActive(boolean active) {
        worker.post(() -> {
            // Realtime activity is one of the conditions that keep the media lane active.
            realtime = active;
            updateTopology();
        });
    }

    /** Party-call members: their links are kept open while the call runs. */
    public void setPrivateMediaPeers(Set<String> roster) {
        // Copied on the caller's thread; each member is pinned at once and the lane snapshot
        // refreshed.
        Set<String> copy = Collections.unmodifiableSet(new HashSet<>(roster));
        worker.post(() -> {
            privateMediaPeers = copy;
            for (String peer : copy) pin(peer);
            updateTopology();
        });
    }

    public void setDirectMediaPeer(String peer) {
        String value = peer == null ? "" : peer;
        worker.post(() -> {
            // The lane learns the peer directly, and wanted() lets discovery dial it.
            directMediaPeer = value;
            pin(value);
            if (lane != null) lane.setDirectMediaPeer(value);
            updateTopology();
        });
    }

    public void sendRouted(String peer, int kind, byte[] payload) {
        // Runs on the caller's thread using the current lane; with no lane the payload is dropped.
        NearbyMediaLane current = lane;
        if (current != null) current.send(peer, kind, payload);
    }

    public void sendDirectRouted(String peer, int kind, byte[] payload) {
        NearbyMediaLane current = lane;
        if (current != null) current.sendDirect(peer, kind, payload);
    }

    /** Opens a direct link to the peer for a call: the LAN pins it and the radio dials it. */
    public void prepareDirect(String peer) {
        // Pins the peer on the LAN and, when no link exists yet, dials every discovered radio
        // endpoint advertising that peer.
        worker.post(() -> {
            if (!running || peer == null || peer.isEmpty()) return;
            pin(peer);
            if (directEndpoint(peer) != null) return;
            for (Map.Entry<String, String> entry : discovered.entrySet()) {
                if (peer.equals(entry.getValue()) && !links.containsKey(entry.getKey())) dial(entry.getKey());
            }
        });
    }

    /**
     * Runs on the caller's thread; true with an existing link, a discovered radio endpoint, or a
     * LAN transport that can dial the peer.
     */
    public boolean canConnectDirect(String peer) {
        for (Link link : links.values()) if (peer.equals(link.peer)) return true;
        if (discovered.containsValue(peer)) return true;
        NearbyLanTransport current = lan;
        return current != null && current.canDial(peer);
    }

    public int mediaPressure() {
        NearbyMediaLane current = lane;
        return current == null ? 0 : current.pressure();
    }

    public JSONObject mediaMetrics() {
        NearbyMediaLane current = lane;
        return current == null ? new JSONObject() : current.metrics();
    }

    /** Runs file work on the shared I/O workers; false when it was refused. */
    public boolean mediaWork(Runnable work) {
        // A rejected job returns false instead of throwing to the caller.
        try {
            files.execute(work);
            return true;
        } catch (RejectedExecutionException failure) {
            return false;
        }
    }

    /** The preview file of a stored media file; generation starts when it is missing. */
    public File preview(String hash) {
        // Without a preview owner only the expected preview path is returned and nothing is
        // generated.
        File source = media.file(hash);
        NearbyPreviewOwner owner = previews;
        return owner != null ? owner.request(source) : NearbyNativeMedia.previewPath(source);
    }

    /** Opens a reader for a video message, downloading from the room or the sender as it plays. */
    public CompletableFuture<StreamingMedia.Reader> openVideoStream(HashMap<String, String> params) {
        // The future completes on the worker; any failure, including missing media, completes it
        // exceptionally.
        CompletableFuture<StreamingMedia.Reader> result = new CompletableFuture<>();
        Map<String, String> values = params == null ? Collections.emptyMap() : new HashMap<>(params);
        worker.post(() -> {
            try {
                String key = values.getOrDefault("nearby_key", "");
                String peer = values.getOrDefault("nearby_peer", "");
                String party = values.getOrDefault("nearby_party", "");
                String group = values.getOrDefault("nearby_group", "");
                if (!peer.isEmpty()) {
                    JSONObject content = null;
                    // Scans the inbox snapshot for the message with this key in the chat; the last
                    // match wins.
                    for (NearbyInbox.Message message : inbox.snapshot().messages) {
                        if (message.peer.equals(peer) && message.id.equals(key)) content = message.content;
                    }
                    if (content == null || privateMedia == null) throw new java.io.IOException("video unavailable");
                    result.complete(privateMedia.playback(peer, "", content));
                } else if (!party.isEmpty()) {
                    MeshMessage message = parties.message(key);
                    if (message == null || privateMedia == null) throw new java.io.IOException("video unavailable");
                    result.complete(privateMedia.playback(message.sender, party + ":" + group,
                            MeshContent.read(message.text)));
                } else {
                    // Room video is checked through authorizedMedia() on the worker, so storage is
                    // consulted too.
                    MeshMessage message = authorizedMedia(key);
                    if (message == null || swarm == null) throw new java.io.IOException("video unavailable");
                    result.complete(swarm.playback(message));
                }
            } catch (Exception failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    // ---------------------------------------------------------------- helpers

    private byte[] nonce() {
        // 16 random bytes give the 32 hex characters that control() requires of a nonce.
        byte[] value = new byte[16];
        random.nextBytes(value);
        return value;
    }

    private static String hex(byte[] value) {
        return MeshMessage.hex(value);
    }

    private static JSONObject wrap(String type, JSONObject frame) {
        // Builds {"t": type, "f": frame}, the shape routed() reads.
        try {
            return new JSONObject().put("t", type).put("f", frame);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static JSONObject json(Object... pairs) {
        // Takes key and value pairs; json("t", "older", "limit", 200) gives
        // {"t":"older","limit":200}, and an unpaired last argument is ignored.
        try {
            JSONObject result = new JSONObject();
            for (int i = 0; i + 1 < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
            return result;
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void closeQuietly(AutoCloseable resource) {
        // Null and failing close() calls are both ignored.
        if (resource == null) return;
        try {
            resource.close();
        } catch (Exception ignored) {
        }
    }
}
