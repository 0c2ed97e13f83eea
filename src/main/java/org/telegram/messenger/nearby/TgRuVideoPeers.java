/*
 * Lets each signed-in account share the channel videos it has loaded with peers and fetch such
 * videos from peers, with the server download as fallback. The first eligible account creates the
 * worker thread and the inventory and policy that all accounts share; the inventory and policy are
 * closed when the last account stops. Sharing runs as a loop: the file is hashed and registered,
 * its ticket is stored, and polled signals can open a serving Connection. Fetching is driven by
 * loadFile: a Download gets the source list, tries each Source's Connection in turn, writes
 * verified chunks into a side file, and renames it or runs the server fallback.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

/**
 * Peer video sources of the accounts on a tg-ru server. A channel video loaded through FileLoader
 * is kept in TgRuVideoInventory and registered with the server for a ticket; a peer reaches it by
 * that ticket and gets it chunk by chunk over a TgRuVideoLink. A channel video to load is first
 * asked of the sources the server names, each chunk checked against the server's SHA-256 list, and
 * loaded from the server when no source delivers it or TgRuVideoPolicy forbids transfers. Requests
 * go through the account's custom JSON method ("tg.video.register", ".sources", ".signal",
 * ".poll"); all state changes on one worker thread.
 */
public final class TgRuVideoPeers {
    /**
     * Chunk length used for hashing on registration and the upper bound accepted from the server;
     * a 2.5 MiB file gives three hashes (1 MiB, 1 MiB, 0.5 MiB).
     */
    private static final int CHUNK = 1 << 20;
    /**
     * Milliseconds: CONNECT_TIMEOUT bounds how long a source may take to become ready and is also
     * the renew interval, CHUNK_TIMEOUT is the deadline handed to each chunk read, and
     * REQUEST_TIMEOUT ends a custom request with null.
     */
    private static final long CONNECT_TIMEOUT = 15_000, CHUNK_TIMEOUT = 30_000, REQUEST_TIMEOUT = 25_000;
    /**
     * Poll delays while busy or idle, the period of the due-ticket check, and the delay given to
     * retryAfter when registration yields no ticket.
     */
    private static final long BUSY_POLL = 250, IDLE_POLL = 2_000, DUE_CHECK = 60_000, RETRY = 10 * 60_000;
    /**
     * Keyed by account index and read from any thread by hasTransfers and isLoading, hence
     * concurrent.
     */
    private static final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    /**
     * Created once by the first eligible account and kept for later accounts; the three fields
     * below are replaced together when accounts return after the last one stopped.
     */
    private static Handler worker;
    private static Context context;
    private static TgRuVideoInventory inventory;
    private static TgRuVideoPolicy policy;

    private TgRuVideoPeers() {}

    /** Starts sharing and fetching for the account when it is signed in to a tg-ru server. */
    public static void start(int index) {
        account(index);
    }

    /**
     * Synchronized with account(), which calls this when an account is no longer eligible. Setting
     * stopped first makes tasks already queued on the worker return early.
     */
    public static synchronized void stop(int index) {
        Account account = accounts.remove(index);
        if (account == null) return;
        account.stopped = true;
        TgRuVideoInventory store = inventory;
        TgRuVideoPolicy gate = policy;
        // Inventory and policy are released under the lock so the next account() builds new ones,
        // while the old pair is closed on the worker after this account has let go of them.
        boolean last = accounts.isEmpty();
        if (last) {
            inventory = null;
            policy = null;
        }
        // Runs after tasks already posted for this account, so shutdown sees its final downloads
        // and connections.
        worker.post(() -> {
            account.shutdown();
            if (last) {
                gate.close();
                store.close();
            }
        });
    }

    /** Whether any account is fetching or serving a video right now. */
    public static boolean hasTransfers() {
        return accounts.values().stream().anyMatch(Account::busy);
    }

    /** Whether the file of this attach name is being fetched from peers. */
    public static boolean isLoading(int index, String name) {
        Account account = accounts.get(index);
        return account != null && account.downloads.containsKey(name);
    }

    /**
     * Called by FileLoader before it downloads a document. A channel video of a tg-ru account is
     * remembered so that it becomes a source once loaded, and is fetched from peers when it is not
     * there yet: then true is returned and server runs only if the peers fail. False means
     * FileLoader loads it itself.
     */
    public static boolean loadFile(int index, TLRPC.Document document, Object parent, File target, Runnable server) {
        // A raw TLRPC.Message parent is accepted as well; any other parent gives null and
        // FileLoader keeps the download.
        TLRPC.Message message = parent instanceof MessageObject ? ((MessageObject) parent).messageOwner
                : parent instanceof TLRPC.Message ? (TLRPC.Message) parent : null;
        // Only a video document of positive size posted in a channel qualifies.
        if (document == null || document.size <= 0 || message == null || message.peer_id == null
                || message.peer_id.channel_id == 0 || !MessageObject.isVideoDocument(document)) return false;
        Account account = account(index);
        if (account == null) return false;
        String name = FileLoader.getAttachFileName(document);
        // The record is kept even when false is returned, so a fileLoaded event from FileLoader's
        // own download still turns the video into a source.
        TgRuVideoInventory.Record wanted = new TgRuVideoInventory.Record(account.owner, document.id,
                message.peer_id.channel_id, message.id, document.size, target.getAbsolutePath(), "", 0);
        account.named.put(name, wanted);
        // A peer fetch already running is claimed again so FileLoader does not start a second
        // download.
        if (account.downloads.containsKey(name)) return true;
        // A complete file or a download FileLoader already runs is left to FileLoader.
        if (target.isFile() && target.length() == document.size || FileLoader.getInstance(index).isLoadingFile(name)) return false;
        Download download = new Download(account, name, wanted, target, server);
        // putIfAbsent settles a race between two calls: only the first Download is started, but
        // both callers get true.
        if (account.downloads.putIfAbsent(name, download) == null) worker.post(download::start);
        return true;
    }

    /**
     * Drops an existing account when it is no longer eligible or a different user is signed in at
     * that index, then builds a new one; returns null when not eligible.
     */
    private static synchronized Account account(int index) {
        UserConfig config = UserConfig.getInstance(index);
        boolean eligible = ApplicationLoader.applicationContext != null && config.isClientActivated()
                && OwpengramServer.isTgRuId(OwpengramServers.getServerIdForAccount(index));
        Account account = accounts.get(index);
        if (account != null && (!eligible || account.owner != config.getClientUserId())) {
            stop(index);
            account = null;
        }
        if (!eligible || account != null) return account;
        if (worker == null) {
            HandlerThread thread = new HandlerThread("tg-video-peers");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        if (inventory == null) {
            context = ApplicationLoader.applicationContext;
            inventory = new TgRuVideoInventory(context);
            // The policy calls back on the same worker, so policyChanged runs there.
            policy = new TgRuVideoPolicy(context, worker, TgRuVideoPeers::policyChanged);
        }
        account = new Account(index, config.getClientUserId(), inventory, policy);
        accounts.put(index, account);
        // Observers, the first refresh and polling all start on the worker, after the account is
        // already visible in accounts.
        worker.post(account::begin);
        return account;
    }

    /**
     * Each account closes its connections when transfers are no longer allowed.
     */
    private static void policyChanged() {
        for (Account account : accounts.values()) account.policyChanged();
    }

    /**
     * Reads 64 hex digits into 32 bytes; another length or any non-hex character gives null. For
     * "0a…", high 0 and low 10 give byte 0x0A.
     */
    private static byte[] unhex(String value) {
        if (value == null || value.length() != 64) return null;
        byte[] bytes = new byte[32];
        for (int i = 0; i < 32; i++) {
            int high = Character.digit(value.charAt(2 * i), 16), low = Character.digit(value.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) return null;
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /**
     * A missing "stun" array gives an empty list.
     */
    private static List<String> stun(JSONObject object) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = object.optJSONArray("stun");
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    /** The SHA-256 of each CHUNK of the record's file, or null when the file is not as recorded. */
    private static JSONArray hashes(TgRuVideoInventory.Record record) {
        // A file that is missing or has another length gives null, which makes register drop the
        // record.
        File file = new File(record.path);
        if (!file.isFile() || file.length() != record.size) return null;
        JSONArray list = new JSONArray();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] buffer = new byte[CHUNK];
            // The final chunk is shorter: for 2.5 MiB the offsets are 0, 1 MiB and 2 MiB with
            // limits 1 MiB, 1 MiB and 0.5 MiB.
            for (long at = 0; at < record.size; at += CHUNK) {
                int limit = (int) Math.min(CHUNK, record.size - at);
                in.readFully(buffer, 0, limit);
                // A fresh digest per chunk, so each hash covers its own chunk only.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(buffer, 0, limit);
                list.put(MeshMessage.hex(digest.digest()));
            }
        } catch (Exception e) {
            return null;
        }
        return list;
    }

    /** One signed-in tg-ru account: its shared sources, its downloads and its open connections. */
    static final class Account implements NotificationCenter.NotificationCenterDelegate {
        final int index;
        final long owner;
        final TgRuVideoInventory inventory;
        final TgRuVideoPolicy policy;
        /** Channel videos asked of FileLoader by attach name, registered once they are loaded. */
        final Map<String, TgRuVideoInventory.Record> named = new ConcurrentHashMap<>();
        /**
         * Keyed by attach name; connections below are keyed by session id.
         */
        final Map<String, Download> downloads = new ConcurrentHashMap<>();
        final Map<String, Connection> connections = new ConcurrentHashMap<>();
        /**
         * Hashing and serving reads run here, off the worker.
         */
        final NearbyFileExecutor io = new NearbyFileExecutor();
        /**
         * Document ids whose registration is in flight; used only on the worker, so a plain set.
         */
        private final Set<Long> registering = new HashSet<>();
        /**
         * Kept as fields so removeCallbacks cancels exactly the pending instances.
         */
        private final Runnable poll = this::poll, refresh = this::refresh;
        /**
         * True while a poll request is outstanding, so no second poll overlaps it.
         */
        private boolean polling;
        /**
         * Volatile: stop sets it on the caller's thread while the worker and io tasks read it.
         */
        volatile boolean stopped;

        Account(int index, long owner, TgRuVideoInventory inventory, TgRuVideoPolicy policy) {
            this.index = index;
            this.owner = owner;
            this.inventory = inventory;
            this.policy = policy;
        }

        boolean busy() {
            return !downloads.isEmpty() || !connections.isEmpty();
        }

        void begin() {
            // stop may run before this posted task does.
            if (stopped) return;
            NotificationCenter center = NotificationCenter.getInstance(index);
            center.addObserver(this, NotificationCenter.fileLoaded);
            center.addObserver(this, NotificationCenter.fileLoadFailed);
            center.addObserver(this, NotificationCenter.appDidLogout);
            // refresh registers a due source and starts the periodic check; schedulePoll starts
            // polling only if there is something to poll for.
            refresh();
            schedulePoll();
        }

        void shutdown() {
            NotificationCenter center = NotificationCenter.getInstance(index);
            center.removeObserver(this, NotificationCenter.fileLoaded);
            center.removeObserver(this, NotificationCenter.fileLoadFailed);
            center.removeObserver(this, NotificationCenter.appDidLogout);
            worker.removeCallbacks(poll);
            worker.removeCallbacks(refresh);
            // Copies are iterated because fail and close can remove entries; each failing download
            // hands over to its server fallback.
            for (Download download : new ArrayList<>(downloads.values())) download.fail();
            for (Connection connection : new ArrayList<>(connections.values())) connection.close();
            io.shutdownNow();
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            // A logout is ignored by an account that has already been replaced at this index.
            if (id == NotificationCenter.appDidLogout) {
                if (accounts.get(index) == this) stop(index);
                return;
            }
            // args[0] is the attach name for both events.
            String name = (String) args[0];
            // A loaded file reaches loaded() also when Download.complete posts fileLoaded, so a
            // video fetched from peers becomes a source too.
            if (id == NotificationCenter.fileLoadFailed) named.remove(name);
            else if (args.length > 1 && args[1] instanceof File) worker.post(() -> loaded(name, (File) args[1]));
        }

        /** A loaded channel video becomes a source: kept in the inventory and registered. */
        void loaded(String name, File file) {
            // Removed so one load registers once; a length that differs from the document size is
            // not shared.
            TgRuVideoInventory.Record wanted = named.remove(name);
            if (stopped || wanted == null || file.length() != wanted.size) return;
            // The record points at the actual file and starts with no ticket.
            TgRuVideoInventory.Record record = new TgRuVideoInventory.Record(owner, wanted.document, wanted.channel,
                    wanted.message, wanted.size, file.getAbsolutePath(), "", 0);
            inventory.put(record);
            register(record);
        }

        /** Registers the record's file with its chunk hashes; a failure is tried again after RETRY. */
        void register(TgRuVideoInventory.Record record) {
            // refresh can meet the same due record while its hashing or request is still running.
            if (!registering.add(record.document)) return;
            try {
                // Hashing a large file runs on io; the result returns to the worker, where
                // registering and the inventory are touched.
                io.execute(() -> {
                    JSONArray hashes = hashes(record);
                    worker.post(() -> {
                        if (stopped) return;
                        // File gone or changed: the record is dropped and refresh looks for the
                        // next due one.
                        if (hashes == null) {
                            registering.remove(record.document);
                            inventory.remove(owner, record.document);
                            refresh();
                            return;
                        }
                        JSONObject params = record.ref();
                        try {
                            params.put("size", record.size).put("chunk", CHUNK).put("hashes", hashes);
                        } catch (Exception e) {
                            FileLog.e(e);
                        }
                        request("register", params, response -> {
                            registering.remove(record.document);
                            // No response (error, error answer or timeout) or an empty ticket
                            // stores the record for a retry after RETRY; polling is rescheduled
                            // since a new source may start idle polls.
                            String ticket = response == null ? "" : response.optString("ticket");
                            inventory.put(ticket.isEmpty() ? record.retryAfter(RETRY) : record.registered(ticket));
                            schedulePoll();
                            refresh();
                        });
                    });
                });
            } catch (RuntimeException e) {
                registering.remove(record.document);
            }
        }

        /** Registers the source whose ticket is due, and looks again every DUE_CHECK. */
        void refresh() {
            // Removed first so calls from register callbacks do not stack a second timer. At most
            // one record is registered per call; its callback calls refresh again, so due records
            // are handled one after another.
            worker.removeCallbacks(refresh);
            if (stopped) return;
            TgRuVideoInventory.Record due = inventory.due(owner);
            if (due != null) register(due);
            worker.postDelayed(refresh, DUE_CHECK);
        }

        /** Signals are polled often while transfers run, seldom while only sources wait for peers. */
        void schedulePoll() {
            // With no transfers and no sources nothing is scheduled until changed or a
            // registration calls this again.
            worker.removeCallbacks(poll);
            if (stopped || polling) return;
            if (busy()) worker.postDelayed(poll, BUSY_POLL);
            else if (inventory.any(owner)) worker.postDelayed(poll, IDLE_POLL);
        }

        void poll() {
            if (stopped || polling) return;
            polling = true;
            request("poll", new JSONObject(), response -> {
                // Cleared before handling so the schedulePoll below can queue the next poll; a
                // null response only skips the signals.
                polling = false;
                JSONArray signals = response == null ? null : response.optJSONArray("signals");
                for (int i = 0; signals != null && i < signals.length(); i++) {
                    JSONObject signal = signals.optJSONObject(i);
                    if (signal != null) received(signal);
                }
                schedulePoll();
            });
        }

        /** A peer's signal: an offer for one of our tickets opens a serving connection. */
        void received(JSONObject signal) {
            // Missing fields read as empty strings and a missing ttl as 0.
            String session = signal.optString("session"), kind = signal.optString("kind"), ticket = signal.optString("ticket");
            JSONObject payload = signal.optJSONObject("payload");
            // A negative ttl is clamped; ttl 20000 gives a lease until now plus 20 s.
            long deadline = SystemClock.elapsedRealtime() + Math.max(0, signal.optLong("ttl"));
            Connection connection = connections.get(session);
            if (connection == null) {
                // Signals for an unknown session are ignored unless they are an offer with a
                // session id.
                if (!"offer".equals(kind) || session.isEmpty()) return;
                TgRuVideoInventory.Record record = ticket.isEmpty() ? null : inventory.byTicket(owner, ticket);
                // Serving needs our ticket, an allowed policy and the file still present; the peer
                // opened the session, so we are not the initiator.
                if (record != null && policy.allowed() && new File(record.path).isFile()) {
                    connection = new Connection(this, session, record, null);
                    if (!connection.open(record.size, stun(signal), false)) connection = null;
                }
                if (connection == null) {
                    // A declined offer is answered with a close signal for that session.
                    request("signal", TgRuVideoLink.json("session", session, "kind", "close", "payload", new JSONObject()), ignored -> {});
                    return;
                }
            }
            connection.accept(kind, payload == null ? new JSONObject() : payload, deadline);
        }

        void policyChanged() {
            // Only a change to forbidden acts; a fetching download then ends at next(), which
            // fails over to the server.
            if (policy.allowed()) return;
            for (Connection connection : new ArrayList<>(connections.values())) connection.close();
        }

        /** Transfers started or ended: the policy reads hasTransfers, and polling speeds up or slows. */
        void changed() {
            policy.wake();
            schedulePoll();
        }

        /** A custom JSON request; done gets the answer, or null on an error, an error answer or timeout. */
        void request(String method, JSONObject params, Consumer<JSONObject> done) {
            // The method name becomes "tg.video." plus the given suffix, with params sent as JSON
            // text.
            TLRPC.TL_bots_sendCustomRequest call = new TLRPC.TL_bots_sendCustomRequest();
            call.custom_method = "tg.video." + method;
            call.params = new TLRPC.TL_dataJSON();
            call.params.data = params.toString();
            // Whichever comes first, answer or timeout, wins; the other does nothing, so done runs
            // at most once, and not at all on a stopped account.
            AtomicBoolean answered = new AtomicBoolean();
            Runnable timeout = () -> {
                if (answered.compareAndSet(false, true) && !stopped) done.accept(null);
            };
            worker.postDelayed(timeout, REQUEST_TIMEOUT);
            // The network callback is moved onto the worker, where all account state lives.
            ConnectionsManager.getInstance(index).sendRequest(call, (response, error) -> worker.post(() -> {
                if (!answered.compareAndSet(false, true)) return;
                worker.removeCallbacks(timeout);
                if (stopped) return;
                JSONObject value = null;
                if (error == null && response instanceof TLRPC.TL_dataJSON) {
                    try {
                        value = new JSONObject(((TLRPC.TL_dataJSON) response).data);
                    } catch (Exception ignored) {
                    }
                }
                // Unparsable data or an answer carrying "error" is reported as null.
                done.accept(value == null || value.has("error") ? null : value);
            }));
        }
    }

    /** One link with a peer under a session id: serving one of our sources, or fetching for a Source. */
    static final class Connection implements TgRuVideoLink.Listener {
        final Account account;
        final String session;
        /**
         * Set when serving; source is set instead when fetching.
         */
        final TgRuVideoInventory.Record served;
        final Source source;
        private final Runnable expiry = this::expire, renew = this::renew;
        TgRuVideoLink link;
        /**
         * End of the lease in elapsedRealtime milliseconds.
         */
        private long deadline;
        /**
         * closedByPeer stops closed() from echoing a close; ended makes late callbacks return.
         */
        private boolean closedByPeer, ended;

        Connection(Account account, String session, TgRuVideoInventory.Record served, Source source) {
            this.account = account;
            this.session = session;
            this.served = served;
            this.source = source;
        }

        /**
         * Only a link that could be built is entered in connections, and changed() then speeds up
         * polling and wakes the policy.
         */
        boolean open(long size, List<String> stun, boolean initiator) {
            try {
                link = new TgRuVideoLink(context, worker, size, stun, initiator, this);
            } catch (RuntimeException e) {
                FileLog.e(e);
                return false;
            }
            account.connections.put(session, this);
            account.changed();
            return true;
        }

        void accept(String kind, JSONObject payload, long until) {
            if (ended) return;
            // A close from the peer is still passed to the link so it can shut down.
            if ("close".equals(kind)) closedByPeer = true;
            extend(until);
            link.accept(kind, payload, until);
        }

        /** The link closes when its lease runs out without a renewal. */
        private void extend(long until) {
            // The lease only grows: with a lease until t+20 s, a signal until t+5 s keeps t+20 s;
            // the timer is reposted for the remaining time.
            deadline = Math.max(deadline, until);
            worker.removeCallbacks(expiry);
            worker.postDelayed(expiry, Math.max(0, deadline - SystemClock.elapsedRealtime()));
        }

        private void expire() {
            // Closes only if the lease really ran out by now.
            if (!ended && SystemClock.elapsedRealtime() >= deadline) close();
        }

        private void renew() {
            if (ended) return;
            // The fetching side renews every CONNECT_TIMEOUT once ready; the answer's ttl extends
            // the lease in signal's callback.
            signal("renew", new JSONObject());
            worker.postDelayed(renew, CONNECT_TIMEOUT);
        }

        /**
         * Cleanup happens in closed(), not here.
         */
        void close() {
            if (link != null) link.close();
        }

        @Override
        public void read(long offset, byte[] target, Consumer<Boolean> done) {
            // Only a serving connection reads; a fetching one refuses.
            if (served == null) {
                done.accept(false);
                return;
            }
            account.io.execute(() -> {
                boolean ok = false;
                try (RandomAccessFile file = new RandomAccessFile(served.path, "r")) {
                    // A file whose length no longer matches the record is refused. done is called
                    // on the io thread.
                    if (file.length() == served.size) {
                        file.seek(offset);
                        file.readFully(target);
                        ok = true;
                    }
                } catch (Exception ignored) {
                }
                done.accept(ok);
            });
        }

        @Override
        public void signal(String kind, JSONObject payload) {
            // The ticket names the source to the server when an offer opens the session.
            JSONObject params = TgRuVideoLink.json("session", session, "kind", kind, "payload", payload,
                    "ticket", source == null ? "" : source.ticket);
            // A failed signal closes the connection; an answer counts as a renewal until now plus
            // its ttl, and a missing ttl never shortens the lease.
            account.request("signal", params, response -> {
                if (ended) return;
                if (response == null) close();
                else accept("renew", new JSONObject(), SystemClock.elapsedRealtime() + response.optLong("ttl"));
            });
        }

        @Override
        public boolean allowed() {
            // The link asks this before moving data.
            return !account.stopped && account.policy.allowed();
        }

        @Override
        public void ready() {
            // The serving side has nothing to renew or fetch.
            if (source == null) return;
            worker.postDelayed(renew, CONNECT_TIMEOUT);
            source.ready(this);
        }

        @Override
        public void closed() {
            // ended is set first so any later signal, renew or expiry does nothing.
            ended = true;
            worker.removeCallbacks(expiry);
            worker.removeCallbacks(renew);
            // Removed only if the map still holds this connection for the session.
            account.connections.remove(session, this);
            if (!closedByPeer) account.request("signal", TgRuVideoLink.json("session", session, "kind", "close", "payload", new JSONObject()), ignored -> {});
            // A fetching source learns of the loss and lets its download move on.
            if (source != null) source.closed(this);
            account.changed();
        }
    }

    /** One peer that the server named for a download, reached by its ticket. */
    static final class Source {
        final Download download;
        final String ticket;
        private final Runnable timeout = this::timedOut;
        Connection connection;

        Source(Download download, String ticket) {
            this.download = download;
            this.ticket = ticket;
        }

        void connect() {
            // A random 16-byte session id, sent as text.
            byte[] id = new byte[16];
            random.nextBytes(id);
            Connection opened = new Connection(download.account, MeshMessage.hex(id), null, this);
            connection = opened;
            // A link that cannot be built moves straight to the next source.
            if (!opened.open(download.size, download.stun, true)) {
                connection = null;
                download.next();
                return;
            }
            // A link that is not ready in time is closed, and closed() then reaches lost.
            worker.postDelayed(timeout, CONNECT_TIMEOUT);
        }

        void ready(Connection opened) {
            // Callbacks from a connection this source no longer holds are ignored.
            if (opened != connection) return;
            worker.removeCallbacks(timeout);
            download.fetch(this);
        }

        private void timedOut() {
            if (connection != null) connection.close();
        }

        void closed(Connection opened) {
            if (opened != connection) return;
            worker.removeCallbacks(timeout);
            connection = null;
            download.lost(this);
        }
    }

    /** One channel video fetched from peers into a ".peer" file beside its target, source after source. */
    static final class Download {
        final Account account;
        final String name;
        final TgRuVideoInventory.Record wanted;
        final File target, part;
        final Runnable server;
        private final ArrayDeque<Source> sources = new ArrayDeque<>();
        List<String> stun;
        long size;
        /**
         * One expected hash per chunk; chunk is the server's length, and index is the next chunk
         * to write, kept across sources so the next source resumes there.
         */
        private byte[][] hashes;
        private int chunk, index;
        private Source current;
        /**
         * Set once by complete or fail; later callbacks return.
         */
        private boolean done;

        Download(Account account, String name, TgRuVideoInventory.Record wanted, File target, Runnable server) {
            this.account = account;
            this.name = name;
            this.wanted = wanted;
            this.target = target;
            this.server = server;
            part = new File(target.getPath() + ".peer");
        }

        void start() {
            if (done) return;
            if (account.stopped || !account.policy.allowed()) {
                fail();
                return;
            }
            // Chunks are written by seeking into this file, so a leftover from an earlier attempt
            // is removed first.
            part.delete();
            account.changed();
            // A failed request passes null, getLong then throws, and the catch below fails over to
            // the server.
            account.request("sources", wanted.ref(), this::sources);
        }

        /** The server's answer: size, chunk length, one hash per chunk, the STUN list and the tickets. */
        private void sources(JSONObject response) {
            if (done) return;
            try {
                size = response.getLong("size");
                chunk = response.getInt("chunk");
                JSONArray list = response.getJSONArray("hashes");
                // Size must equal the document size and chunk lie in (0, CHUNK]. For 2,621,440
                // bytes in 1,048,576-byte chunks, (2,621,440 + 1,048,575) / 1,048,576 = 3 hashes
                // are required.
                if (size != wanted.size || chunk <= 0 || chunk > CHUNK || list.length() != (size + chunk - 1) / chunk) throw new IllegalArgumentException("video extent");
                hashes = new byte[list.length()][];
                for (int i = 0; i < hashes.length; i++) {
                    if ((hashes[i] = unhex(list.getString(i))) == null) throw new IllegalArgumentException("chunk hash");
                }
                stun = stun(response);
                JSONArray tickets = response.getJSONArray("sources");
                // Tickets are tried one at a time in the server's order.
                for (int i = 0; i < tickets.length(); i++) sources.add(new Source(this, tickets.getString(i)));
            } catch (Exception e) {
                fail();
                return;
            }
            next();
        }

        void next() {
            if (done) return;
            current = sources.poll();
            // An empty queue or a forbidden transfer hands over to the server.
            if (current == null || !account.policy.allowed()) fail();
            else current.connect();
        }

        /** Asks the source for the next chunk of at most 1 MiB; the last one completes the download. */
        void fetch(Source source) {
            // Calls for a replaced or disconnected source are dropped.
            if (done || source != current || source.connection == null) return;
            if (index == hashes.length) {
                complete();
                return;
            }
            int at = index;
            // Offset is computed in long so large files cannot overflow; chunk 2 of a 2.5 MiB file
            // starts at 2,097,152 and asks for 524,288 bytes.
            long offset = (long) at * chunk;
            Connection connection = source.connection;
            if (!connection.link.read(offset, (int) Math.min(chunk, size - offset), hashes[at],
                    SystemClock.elapsedRealtime() + CHUNK_TIMEOUT, bytes -> received(source, at, offset, bytes))) {
                // A refused read drops this source; its closed() reaches lost and the next source
                // continues at the same index.
                connection.close();
            }
        }

        /** A verified chunk is written and the next asked; a missing or refused one drops the source. */
        private void received(Source source, int at, long offset, byte[] bytes) {
            // A late or repeated answer for another chunk is ignored.
            if (done || source != current || at != index) return;
            if (bytes == null) {
                // The closed callback of that connection reaches lost, which moves to the next
                // source.
                if (source.connection != null) source.connection.close();
                return;
            }
            // A write error ends peer fetching at once in favour of the server.
            try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                out.seek(offset);
                out.write(bytes);
            } catch (Exception e) {
                fail();
                return;
            }
            index++;
            fetch(source);
        }

        void lost(Source source) {
            if (done || source != current) return;
            current = null;
            next();
        }

        private void complete() {
            // done and current are set before the close so its closed callback finds nothing to
            // do.
            done = true;
            account.downloads.remove(name, this);
            Connection connection = current.connection;
            current = null;
            if (connection != null) connection.close();
            // Any existing target is removed so the rename can take its place; on success
            // fileLoaded lets loaded() register the video as a source.
            target.delete();
            if (part.renameTo(target)) {
                NotificationCenter.getInstance(account.index).postNotificationName(NotificationCenter.fileLoaded, name, target);
            } else {
                part.delete();
                // The server fallback always runs on the UI thread.
                AndroidUtilities.runOnUIThread(server);
            }
            account.changed();
        }

        /** No peer delivered: the server download takes over. */
        void fail() {
            if (done) return;
            done = true;
            account.downloads.remove(name, this);
            Source source = current;
            current = null;
            // Closing the current connection cannot restart the download, since done is already
            // set.
            if (source != null && source.connection != null) source.connection.close();
            part.delete();
            AndroidUtilities.runOnUIThread(server);
            // A stopped account is shutting down, so polling and the policy are left alone.
            if (!account.stopped) account.changed();
        }
    }
}
