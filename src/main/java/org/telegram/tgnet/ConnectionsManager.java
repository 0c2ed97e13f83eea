/*
 * Keeps one connection object per account slot, created on first use, whose network thread dials
 * only while requests are pending or a session token is stored, then reads frames and dispatches
 * each one. A single-thread writer does every socket write, and the shared state (pending
 * requests, current link, proxy, wake flag, bind ids) is guarded by `lock`; other threads call
 * wakeLocked to make the network thread dial or stop waiting. On each new link the bind frame is
 * queued ahead of a resend of all unanswered requests. Answers are matched to requests by id,
 * server errors of 500 and above are resent after a second, and sign-in and log-out answers update
 * the stored token. Proxy or address changes close the socket, and the read loop then reconnects
 * with a growing backoff.
 */
package org.telegram.tgnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.NotificationRecoveryJob;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.proxy.LoginProxySettings;
import org.telegram.messenger.proxy.ProxyAccountSettings;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.owpengram.ServerAddressResolver;

/**
 * The connection of one account to its messaging server. Requests travel over TCP (directly or
 * through a SOCKS5 proxy) as frames: int32 LE length, int64 LE request id, one TL object. Answers
 * and errors reach the request's delegate on the account's network thread; a frame with id 0 is a
 * push. After sign-in, and on every reconnect while a session token is stored, the connection is
 * first bound with the "tg.session.bind" call.
 */
public class ConnectionsManager {
    public static final int RequestFlagEnableUnauthorized = 1;
    /**
     * Turns off the resends that dispatch otherwise makes for an error code of 500 or more, so the
     * delegate gets the first server error.
     */
    public static final int RequestFlagFailOnServerErrors = 2;
    public static final int RequestFlagWithoutLogin = 8;

    public static final int ConnectionStateConnecting = 1;
    public static final int ConnectionStateWaitingForNetwork = 2;
    public static final int ConnectionStateConnected = 3;
    public static final int ConnectionStateConnectingToProxy = 4;
    /**
     * Never stored in connectionState; only getConnectionState reports it, while a connected
     * account is fetching missed messages.
     */
    public static final int ConnectionStateUpdating = 5;

    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes; readFrame rejects any frame longer than this before
     * allocating its buffer.
     */
    static final int MAX_FRAME = 16 * 1024 * 1024;
    /**
     * In milliseconds; used for the TCP connect, for reads during the SOCKS5 handshake, and for
     * reads in a proxy check.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * A request whose server error is resent this many times gets the next error delivered, so at
     * most six error answers arrive for one request.
     */
    private static final int SERVER_ERROR_RETRIES = 5;

    /**
     * Shared by every account, and request tokens and bind ids both come from it, so a bind id is
     * never also handed out as a request token and dispatch can tell the two apart.
     */
    private static final AtomicInteger lastToken = new AtomicInteger();
    /**
     * Indexed by account number; an account outside 0..MAX_ACCOUNT_COUNT-1 makes getInstance throw
     * an ArrayIndexOutOfBoundsException.
     */
    private static final ConnectionsManager[] instances = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * Each proxy check blocks on its own socket for up to CONNECT_TIMEOUT per step, so checks run
     * on this pool of daemon threads and never on an account's network or writer thread.
     */
    private static final ExecutorService proxyChecks = Executors.newCachedThreadPool(task -> daemon(task, "tg-proxy-check"));
    /**
     * Volatile so that dispatch, on each account's network thread, sees the most recent delegate
     * without taking a lock.
     */
    private static volatile PushDelegate pushDelegate;

    static {
        // A server switch re-reads the address; with resetKeys the old server's session is void.
        OwpengramServers.addTransportListener((account, server, resetKeys) -> {
            // Forgetting the token of a live manager that had one also closes its socket, so the
            // old server's session ends before the new address is read.
            if (resetKeys) setSessionToken(account, null);
            ConnectionsManager manager = getInstanceIfCreated(account);
            if (manager != null) manager.updateDcSettings();
        });
    }

    /** Receives frames the server sent without a request (id 0), on the network thread. */
    public interface PushDelegate {
        /**
         * The stream is positioned just after the constructor, which dispatch has already read.
         */
        void run(int account, int constructor, InputSerializedData stream);
    }

    private final int currentAccount;
    private final Object lock = new Object();
    /**
     * Insertion order makes a reconnect resend pending requests in the order they were first sent.
     */
    private final LinkedHashMap<Integer, Request> requests = new LinkedHashMap<>();
    /**
     * Tokens grouped by guid so a screen can cancel all of its requests together; a listed token
     * may already be answered, and removing it again from requests does nothing.
     */
    private final HashMap<Integer, ArrayList<Integer>> guidRequests = new HashMap<>();
    /**
     * Ids of bind frames written on the current link and not yet answered; cleared on disconnect
     * because their answers can't arrive on a later link.
     */
    private final HashSet<Long> bindRequests = new HashSet<>();
    /**
     * One thread, so frames from different callers never interleave on the socket and tasks run in
     * the order they were queued.
     */
    private final ScheduledExecutorService writer;
    private final Thread thread;
    /**
     * Set by run once a socket is open and cleared only by run after the read loop ends; null
     * while dialing or waiting.
     */
    private Link link;
    /**
     * Null means a direct connection; Proxy.equals decides whether a new setting changes anything.
     */
    private Proxy proxy;
    /**
     * Set by wakeLocked and cleared by run; it lets a wake-up dial while paused and cuts a backoff
     * sleep short.
     */
    private boolean wake;
    /**
     * While true, applyProxy ignores the stored settings so a probe proxy set on this account
     * stays in place.
     */
    private boolean probeContext;
    /**
     * The host:port the resolver was last configured for; a changed target resets resolvedAddress.
     */
    private String resolverIdentity;
    private String resolvedAddress;
    private volatile int connectionState = ConnectionStateConnecting;
    private volatile boolean paused;
    private volatile boolean online = true;
    private volatile boolean bound;
    private volatile long userId;

    /**
     * The network thread is not started here; getInstance starts it after the stored proxy has
     * been applied.
     */
    private ConnectionsManager(int account) {
        currentAccount = account;
        writer = Executors.newSingleThreadScheduledExecutor(task -> daemon(task, "tg-net-write-" + account));
        thread = daemon(this::run, "tg-net-" + account);
    }

    public static ConnectionsManager getInstance(int account) {
        // Double-checked: the unlocked read serves the common case, and the read under the class
        // lock keeps two threads from creating two managers for one slot.
        ConnectionsManager instance = instances[account];
        if (instance == null) {
            synchronized (ConnectionsManager.class) {
                instance = instances[account];
                if (instance == null) {
                    instance = new ConnectionsManager(account);
                    // Stored before the proxy is applied because applyProxy calls
                    // native_setProxySettings, which calls getInstance again; that call must find
                    // this instance rather than create a second one.
                    instances[account] = instance;
                    instance.userId = UserConfig.getInstance(account).getClientUserId();
                    try {
                        // A failure here is only logged, so the manager still starts with a direct
                        // connection.
                        instance.refreshStoredProxySettings();
                    } catch (RuntimeException e) {
                        FileLog.e(e);
                    }
                    instance.thread.start();
                }
            }
        }
        return instance;
    }

    /**
     * Never creates a manager; null for an invalid account or a slot that has none yet.
     */
    public static ConnectionsManager getInstanceIfCreated(int account) {
        return UserConfig.isValidAccount(account) ? instances[account] : null;
    }

    public static void setPushDelegate(PushDelegate delegate) {
        pushDelegate = delegate;
    }

    // ---- requests

    public int sendRequest(TLObject object, RequestDelegate delegate) {
        return sendRequest(object, delegate, 0);
    }

    public int sendRequest(TLObject object, RequestDelegate delegate, int flags) {
        // The request is serialized once, and the same bytes are reused for every resend.
        SerializedData data = new SerializedData();
        object.serializeToStream(data);
        Request request = new Request(lastToken.incrementAndGet(), object, data.toByteArray(), delegate, flags);
        data.cleanup();
        synchronized (lock) {
            requests.put(request.token, request);
            if (link != null) {
                Link current = link;
                // The link is captured now; if it is replaced before the writer runs, send skips
                // this task and the new link's resend loop sends the request.
                writer.execute(() -> send(current, request));
            } else {
                // With no link, waking run makes it dial, and the new link sends every pending
                // request including this one.
                wakeLocked();
            }
        }
        return request.token;
    }

    /** The delegate of a cancelled request is never called; the server is not told. */
    public void cancelRequest(int token, boolean notifyServer) {
        synchronized (lock) {
            // With the entry gone, send skips the request and a late answer finds no match in
            // dispatch and is dropped.
            requests.remove(token);
        }
    }

    public void bindRequestToGuid(int token, int guid) {
        synchronized (lock) {
            // A token that was already answered or cancelled is not recorded.
            if (!requests.containsKey(token)) return;
            ArrayList<Integer> list = guidRequests.get(guid);
            if (list == null) guidRequests.put(guid, list = new ArrayList<>());
            list.add(token);
        }
    }

    public void cancelRequestsForGuid(int guid) {
        synchronized (lock) {
            ArrayList<Integer> list = guidRequests.remove(guid);
            if (list != null) for (int token : list) requests.remove(token);
        }
    }

    /**
     * The user signed in on this slot. A sign-in learns where the user's updates start and keeps
     * the background catch-up job, so messages missed from then on are fetched and shown.
     */
    public void setUserId(long id) {
        userId = id;
        // Zero means signed out, so there is nothing to catch up on.
        if (id == 0) return;
        AndroidUtilities.runOnUIThread(() -> {
            MessagesController.getInstance(currentAccount).getDifference();
            NotificationRecoveryJob.schedule(ApplicationLoader.applicationContext);
        });
    }

    /** Re-reads the account's server address and reconnects when it changed. */
    public void updateDcSettings() {
        synchronized (lock) {
            // target() may be null, and Target.equals is false for null, so an unreachable server
            // setting also closes the current link.
            Target target = target();
            // Closing the socket ends the read loop in run, which then dials the new target; for
            // example a change from host a to host b on port 443 makes the targets differ.
            if (link != null && !link.target.equals(target)) dropLocked();
            wakeLocked();
        }
    }

    public boolean isTestBackend() {
        return false;
    }

    /** The link's state; connected reads as updating while missed messages are fetched. */
    public int getConnectionState() {
        // Never reports ConnectionStateUpdating while disconnected; only a connected link is
        // reported as updating.
        if (connectionState == ConnectionStateConnected && MessagesController.getInstance(currentAccount).gettingDifference) return ConnectionStateUpdating;
        return connectionState;
    }

    public void resumeNetworkMaybe() {
        native_resumeNetwork(currentAccount, true);
        AndroidUtilities.runOnUIThread(() -> ServerReconnectController.get().foreground(accountForReconnect(), !ApplicationLoader.mainInterfacePaused));
    }

    // ---- session

    public static byte[] getSessionToken(int account) {
        SharedPreferences preferences = sessionPreferences();
        String value = preferences == null ? null : preferences.getString("session_token" + account, null);
        // Stored as Base64 under "session_token" plus the account number, for example
        // "session_token2" for account 2; null when there is no app context or no stored token.
        return value == null ? null : Base64.getDecoder().decode(value);
    }

    /** Stores (or with null forgets) the account's session token and binds the live connection. */
    public static void setSessionToken(int account, byte[] token) {
        byte[] stored = getSessionToken(account);
        // The same token again (the sign-in answer already stored it) needs no second bind.
        if (token != null && Arrays.equals(token, stored)) return;
        boolean had = stored != null;
        SharedPreferences preferences = sessionPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (token == null) editor.remove("session_token" + account);
            else editor.putString("session_token" + account, Base64.getEncoder().encodeToString(token));
            // commit writes synchronously, so run's next getSessionToken already sees the new
            // value.
            editor.commit();
        }
        ConnectionsManager manager = getInstanceIfCreated(account);
        if (manager == null) return;
        synchronized (manager.lock) {
            // The new token is not bound yet; dispatch sets bound again when the bind answer
            // arrives without an error.
            manager.bound = false;
            if (token == null) {
                // Closing the connection ends the server-side session bound to it.
                if (had) manager.dropLocked();
            } else if (manager.link != null) {
                Link current = manager.link;
                // Queued on the writer after any frame already waiting, on the link current at
                // this moment.
                manager.writer.execute(() -> manager.writeBind(current, token));
            } else {
                // The stored token makes needsConnection true, so run dials and sends the bind
                // first.
                manager.wakeLocked();
            }
        }
    }

    private static SharedPreferences sessionPreferences() {
        Context context = ApplicationLoader.applicationContext;
        // Session tokens are kept apart from the main settings, in the "tgnet" preferences.
        return context == null ? null : context.getSharedPreferences("tgnet", Context.MODE_PRIVATE);
    }

    // ---- proxy

    /** Applies the proxy the user enabled or disabled to every live connection that may use it. */
    public static void setProxySettings(boolean enabled, String address, int port, String username, String password, String secret) {
        for (int account = 0; account < instances.length; account++) {
            ConnectionsManager manager = instances[account];
            // Only managers that already exist are updated; one created later reads the stored
            // settings in getInstance.
            if (manager != null) manager.applyProxy(enabled, new SharedConfig.ProxyInfo(address, port, username, password, secret));
        }
    }

    /** Re-reads the account's login route or the saved global proxy. */
    public void refreshStoredProxySettings() {
        SharedConfig.ProxyInfo current = SharedConfig.currentProxy;
        applyProxy(SharedConfig.isProxyEnabled(), current);
    }

    private void applyProxy(boolean enabled, SharedConfig.ProxyInfo info) {
        // In probe mode the probe proxy set on this account stays until endProxyProbeContext.
        if (isProxyProbeContext()) return;
        LoginProxySettings.Route route = LoginProxySettings.forAccount(currentAccount);
        // A login route set for the account wins; otherwise the global proxy is used only when it
        // is enabled and the account's proxy policy accepts its secret; otherwise the connection
        // is direct.
        SharedConfig.ProxyInfo use = route != null ? route.proxy
                : enabled && info != null && ProxyAccountSettings.shouldUseProxy(currentAccount, info.secret) ? info : null;
        native_setProxySettings(currentAccount, use == null ? null : use.address, use == null ? 0 : use.port,
                use == null ? null : use.username, use == null ? null : use.password, use == null ? null : use.secret);
    }

    /** An empty address means a direct connection. A changed proxy reconnects. */
    public static void native_setProxySettings(int account, String address, int port, String username, String password, String secret) {
        // May create the manager, and with it the network thread.
        ConnectionsManager manager = getInstance(account);
        Proxy proxy = TextUtils.isEmpty(address) ? null : new Proxy(address, port, username, password, secret);
        synchronized (manager.lock) {
            // The same proxy again, null fields read as empty strings, keeps the current link.
            if (Objects.equals(proxy, manager.proxy)) return;
            manager.proxy = proxy;
            // The current socket is closed so the next dial goes through the new route; pending
            // requests are resent on the new link.
            manager.dropLocked();
            manager.wakeLocked();
        }
    }

    /**
     * Probes a proxy for the proxy list: MTProto proxies (with a secret) need a Telegram account,
     * which TelegramProxyChecks borrows; plain SOCKS5 proxies are checked against this account's
     * own server.
     */
    public void checkProxyForDiscovery(String address, int port, String username, String password, String secret, RequestTimeDelegate delegate) {
        // A non-empty secret marks an MTProto proxy, which this transport can't check itself.
        if (!TextUtils.isEmpty(secret)) TelegramProxyChecks.check(currentAccount, address, port, username, password, secret, delegate);
        else native_checkProxy(currentAccount, address, port, username, password, secret, delegate);
    }

    /** First activated account that uses the official Telegram server, or -1. */
    public static int telegramProxyCheckAccount() {
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            // Only signed-in accounts count, so a borrowed account can reach Telegram.
            if (UserConfig.getInstance(account).isClientActivated() && OwpengramServers.serverIsOfficialTelegram(account)) return account;
        }
        return -1;
    }

    public boolean isProxyProbeContext() {
        synchronized (lock) {
            return probeContext;
        }
    }

    public void beginProxyProbeContext() {
        synchronized (lock) {
            probeContext = true;
        }
    }

    /** Leaves probe mode; true when the account was in it, and its probe proxy is dropped. */
    public boolean endProxyProbeContext() {
        synchronized (lock) {
            // Not in probe mode: the stored proxy is left as it is.
            if (!probeContext) return false;
            probeContext = false;
        }
        // Runs after probeContext is cleared, since applyProxy returns early while it is set.
        refreshStoredProxySettings();
        return true;
    }

    // ---- native_* entry points, kept under their old names

    public static int native_getConnectionState(int account) {
        ConnectionsManager manager = getInstanceIfCreated(account);
        // Creates nothing; an account without a manager reads as connecting.
        return manager == null ? ConnectionStateConnecting : manager.connectionState;
    }

    public static void native_resumeNetwork(int account, boolean partial) {
        ConnectionsManager manager = getInstance(account);
        synchronized (manager.lock) {
            // Wakes run even while paused and cuts a backoff sleep short; it does nothing when
            // there is nothing to send and no session.
            manager.wakeLocked();
        }
    }

    /**
     * Measures connect plus one help.getAppConfig round trip to the account's server through the
     * given SOCKS5 proxy, in ms; -1 when it fails. MTProto proxies are not spoken here.
     */
    public static void native_checkProxy(int account, String address, int port, String username, String password, String secret, RequestTimeDelegate delegate) {
        // The target is read on the calling thread; a null target means the check reports -1.
        Target target = getInstance(account).target();
        proxyChecks.execute(() -> {
            long time = -1;
            // A proxy with a secret is not dialed here, so the delegate receives -1.
            if (target != null && TextUtils.isEmpty(secret)) {
                long start = SystemClock.elapsedRealtime();
                try (Socket socket = open(new Proxy(address, port, username, password, secret), target)) {
                    // The whole exchange, connect excluded, must answer within CONNECT_TIMEOUT or
                    // the read throws and the check fails.
                    socket.setSoTimeout(CONNECT_TIMEOUT);
                    TLRPC.TL_help_getAppConfig ping = new TLRPC.TL_help_getAppConfig();
                    SerializedData data = new SerializedData();
                    ping.serializeToStream(data);
                    OutputStream out = socket.getOutputStream();
                    // Sent with request id 1; the answer is not parsed, and any frame with a valid
                    // length counts as success.
                    out.write(frame(1, data.toByteArray()));
                    out.flush();
                    readFrame(new DataInputStream(socket.getInputStream()));
                    time = SystemClock.elapsedRealtime() - start;
                } catch (Exception e) {
                    if (BuildVars.LOGS_ENABLED) FileLog.d("proxy check " + address + ":" + port + " failed: " + e);
                }
            }
            // Called on a proxyChecks thread, not on the main thread.
            delegate.run(time);
        });
    }

    // ---- reconnect policy and address resolver hooks

    int accountForReconnect() {
        return currentAccount;
    }

    /** Called on the main thread by ServerReconnectController; a paused account does not dial. */
    void applyServerNetworkAvailability(boolean online, boolean paused, int networkType, boolean slow) {
        this.online = online;
        this.paused = paused;
        // The resolver is refreshed with the current network route generation whether or not the
        // account is paused.
        ServerAddressResolver.refresh(currentAccount, online, ApplicationLoader.getNetworkRouteGeneration(), false);
        synchronized (lock) {
            // Only shown while no link is open: online with a proxy reads as connecting to proxy,
            // online without one as connecting, offline as waiting for network.
            if (link == null) setState(online ? proxy != null ? ConnectionStateConnectingToProxy : ConnectionStateConnecting : ConnectionStateWaitingForNetwork);
            if (!paused) wakeLocked();
        }
    }

    public void onServerAddressStateChanged() {
        // Only a ready resolver has an address worth dialing, so other state changes don't wake
        // the thread.
        if (!ServerAddressResolver.isReady(currentAccount)) return;
        synchronized (lock) {
            wakeLocked();
        }
    }

    private void reportReconnect(Target target, boolean connected) {
        AndroidUtilities.runOnUIThread(() -> {
            ServerReconnectPolicy.Endpoint endpoint = null;
            try {
                // A host or port the policy rejects is reported with a null endpoint instead of
                // throwing on the main thread.
                if (target != null) endpoint = new ServerReconnectPolicy.Endpoint(target.host, target.port);
            } catch (IllegalArgumentException ignore) {
            }
            ServerReconnectController.get().refresh(this, endpoint, connected, !ApplicationLoader.mainInterfacePaused);
        });
    }

    // ---- connection

    private Target target() {
        OwpengramServer server = OwpengramServers.getServerForAccount(currentAccount);
        if (server == null) return null;
        String host = OwpengramServers.connectHost(server);
        int port = OwpengramServers.connectPort(server);
        // A missing host or a port outside 1..65535, for example 0 or 70000, gives null, and run
        // waits a backoff before it asks again.
        if (TextUtils.isEmpty(host) || port <= 0 || port > 65535) return null;
        return new Target(host, port);
    }

    /** The address to dial: the resolver's IPv4 address once it is ready, else the host name. */
    private String dialHost(Target target) {
        // For example "example.org:443"; the resolver is configured again only when this string
        // changes.
        String identity = target.host + ":" + target.port;
        synchronized (lock) {
            if (!identity.equals(resolverIdentity)) {
                resolverIdentity = identity;
                resolvedAddress = null;
                ServerAddressResolver.configure(currentAccount, identity, target.host, true, false, (address, resetKeys) -> {
                    synchronized (lock) {
                        // A late answer for an earlier host:port is dropped, so a stale address is
                        // never dialed for the new target.
                        if (identity.equals(resolverIdentity)) resolvedAddress = address;
                    }
                });
            }
            // Until the resolver answers, the host name is dialed and resolved by the socket as
            // usual.
            return resolvedAddress != null ? resolvedAddress : target.host;
        }
    }

    private boolean needsConnection() {
        // Read under lock on each check; the token comes from preferences, so a token set or
        // removed elsewhere takes effect on the next wake.
        return !requests.isEmpty() || getSessionToken(currentAccount) != null;
    }

    private void wakeLocked() {
        wake = true;
        lock.notifyAll();
    }

    private void dropLocked() {
        // Only closes the socket; run sees the read fail and does all cleanup itself.
        if (link != null) link.close();
    }

    private void setState(int state) {
        // Repeated states post no notification and start no extra catch-up.
        if (connectionState == state) return;
        connectionState = state;
        AndroidUtilities.runOnUIThread(() -> {
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didUpdateConnectionState);
            // Each (re)connection catches up on the messages that came while the link was down.
            if (state == ConnectionStateConnected) MessagesController.getInstance(currentAccount).getDifference();
        });
    }

    private void run() {
        // Milliseconds between failed attempts: 1000, then 2000, 4000, 8000, capped at 10000.
        long backoff = 1000;
        while (true) {
            Proxy proxy;
            synchronized (lock) {
                // Only pending requests or a session make it dial; a wake-up may override a pause.
                while (!needsConnection() || paused && !wake) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Cleared before dialing, so a wake that arrives while dialing makes the next
                // backoff sleep return at once.
                wake = false;
                proxy = this.proxy;
            }
            Target target = target();
            if (target == null) {
                // Waits then re-checks from the top, since a wake or a settings change may supply
                // a target.
                sleep(backoff);
                continue;
            }
            setState(proxy != null ? ConnectionStateConnectingToProxy : ConnectionStateConnecting);
            Link current = null;
            long connectedAt = 0;
            try {
                // The resolved address is dialed, but the Link keeps the unresolved target so
                // updateDcSettings compares host names, not addresses.
                Socket socket = open(proxy, new Target(dialHost(target), target.port));
                current = new Link(socket, target);
                // Read before the link is published so the bind matches the token stored when
                // dialing began.
                byte[] token = getSessionToken(currentAccount);
                synchronized (lock) {
                    link = current;
                    Link opened = current;
                    // Queued in this order on the single writer: the bind goes before any request.
                    if (token != null) writer.execute(() -> writeBind(opened, token));
                    // send skips requests already written on this link, so one queued by
                    // sendRequest is not written twice.
                    for (Request request : requests.values()) writer.execute(() -> send(opened, request));
                }
                // Used after the link closes to tell a lasting connection from one that dropped
                // within two seconds.
                connectedAt = SystemClock.elapsedRealtime();
                setState(ConnectionStateConnected);
                reportReconnect(target, true);
                // The read loop below ends only by an exception: a closed socket, a bad frame
                // length or a failing dispatch.
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) dispatch(readFrame(in), current);
            } catch (IOException | RuntimeException e) {
                if (BuildVars.LOGS_ENABLED) FileLog.d("connection " + currentAccount + " to " + target.host + ":" + target.port + " closed: " + e);
            }
            synchronized (lock) {
                // Closing again is harmless, and a link that failed during setup is still closed.
                if (current != null) current.close();
                if (link == current) link = null;
                bound = false;
                // Bind answers can't arrive on a later link; the next link sends a fresh bind if a
                // token is stored.
                bindRequests.clear();
            }
            // A dropped link reads as waiting for network while the device is offline and as
            // connecting otherwise.
            setState(!online ? ConnectionStateWaitingForNetwork : ConnectionStateConnecting);
            reportReconnect(target, false);
            // A connection that failed or dropped at once waits before the next attempt.
            if (current == null || SystemClock.elapsedRealtime() - connectedAt < 2000) {
                sleep(backoff);
                // For example three quick failures sleep 1, 2 and 4 seconds; a link that lasted
                // two seconds or more resets to one second and redials without sleeping.
                backoff = Math.min(backoff * 2, 10000);
            } else {
                backoff = 1000;
            }
        }
    }

    /** Waits up to ms, returning early when woken. */
    private void sleep(long ms) {
        // wake is left set for run to clear, so a wake during this sleep also lets the next loop
        // dial while paused.
        synchronized (lock) {
            long end = SystemClock.elapsedRealtime() + ms;
            long left;
            while (!wake && (left = end - SystemClock.elapsedRealtime()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void send(Link current, Request request) {
        synchronized (lock) {
            // Skips a task queued for a link that is gone, a request already written on this link,
            // and a request that was cancelled or answered meanwhile.
            if (link != current || request.sentOn == current || requests.get(request.token) != request) return;
            request.sentOn = current;
        }
        // Written outside the lock so a slow socket never blocks callers of sendRequest or the
        // reader.
        current.write(request.token, request.body);
    }

    private void writeBind(Link current, byte[] token) {
        try {
            // The bind is sent as a custom request named "tg.session.bind" whose JSON is {"token":
            // Base64 of the token}.
            TLRPC.TL_bots_sendCustomRequest request = new TLRPC.TL_bots_sendCustomRequest();
            request.custom_method = "tg.session.bind";
            request.params = new TLRPC.TL_dataJSON();
            request.params.data = new JSONObject().put("token", Base64.getEncoder().encodeToString(token)).toString();
            SerializedData data = new SerializedData();
            request.serializeToStream(data);
            long id = lastToken.incrementAndGet();
            synchronized (lock) {
                // A link replaced before this task ran gets no bind; the new link queued its own.
                if (link != current) return;
                bindRequests.add(id);
            }
            current.write(id, data.toByteArray());
        } catch (Exception e) {
            // A failure is only logged, so bound stays false until the next reconnect or token
            // change.
            FileLog.e(e);
        }
    }

    private void dispatch(byte[] frame, Link current) {
        SerializedData data = new SerializedData(frame);
        // Each frame starts with an 8-byte little-endian id followed by a 4-byte constructor;
        // readFrame guarantees these 12 bytes exist.
        long id = data.readInt64(true);
        int constructor = data.readInt32(true);
        if (id == 0) {
            PushDelegate delegate = pushDelegate;
            // Pushes go to the delegate only; with none set they are dropped.
            if (delegate != null) delegate.run(currentAccount, constructor, data);
            return;
        }
        Request request;
        boolean bind;
        synchronized (lock) {
            bind = bindRequests.remove(id);
            // A bind id is checked first; an id above Integer.MAX_VALUE can't be a request token
            // and finds no request.
            request = bind || id > Integer.MAX_VALUE ? null : requests.get((int) id);
        }
        TLObject response = null;
        TLRPC.TL_error error = null;
        try {
            if (constructor == TLRPC.TL_error.constructor) {
                error = TLRPC.TL_error.TLdeserialize(data, constructor, true);
            } else if (bind) {
                // A bind answer is read as JSON data, whatever request object the id belongs to.
                response = TLRPC.TL_dataJSON.TLdeserialize(data, constructor, true);
            } else if (request != null) {
                // The request's own object knows the answer type; an answer with no matching
                // request is not parsed.
                response = request.object.deserializeResponse(data, constructor, true);
            }
        } catch (RuntimeException e) {
            FileLog.e(e);
        }
        if (response == null && error == null) {
            // Any answer that could not be read becomes error 400 "RESPONSE_PARSE_FAILED", so the
            // delegate always receives a response or an error.
            error = new TLRPC.TL_error();
            error.code = 400;
            error.text = "RESPONSE_PARSE_FAILED";
        }
        if (bind) {
            // Any error, including a parse failure, leaves the connection unbound; the failure is
            // logged and no request delegate is called.
            bound = error == null;
            if (error != null) FileLog.e("session bind of account " + currentAccount + " failed: " + error.code + " " + error.text);
            return;
        }
        if (request == null) return;
        synchronized (lock) {
            // The request may have been cancelled, or answered on another link, after the first
            // lock was released.
            if (requests.get(request.token) != request) return;
            // For example a 503 answer resends after one second while retries counts 1 through 5,
            // and the sixth error is delivered.
            if (error != null && error.code >= 500 && (request.flags & RequestFlagFailOnServerErrors) == 0 && request.retries < SERVER_ERROR_RETRIES) {
                request.retries++;
                // Cleared so that, if this link drops before the resend, the new link's loop sends
                // the request again.
                request.sentOn = null;
                // If the link has changed by then, send skips this task and the new link's resend
                // loop covers the request.
                writer.schedule(() -> send(current, request), 1, TimeUnit.SECONDS);
                return;
            }
            requests.remove(request.token);
        }
        // The token is stored and bound before the delegate runs, so the delegate's follow-up
        // calls go out on a bound session.
        if (response instanceof TLRPC.TL_auth_authorization && ((TLRPC.TL_auth_authorization) response).future_auth_token != null) {
            setSessionToken(currentAccount, ((TLRPC.TL_auth_authorization) response).future_auth_token);
        } else if (request.object instanceof TLRPC.TL_auth_logOut && error == null) {
            setSessionToken(currentAccount, null);
        }
        if (request.delegate != null) {
            // A throwing delegate is logged so the read loop and later frames keep going.
            try {
                request.delegate.run(response, error);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
    }

    // ---- sockets and frames

    static byte[] frame(long id, byte[] body) {
        // For a 20-byte body the buffer is 32 bytes and the length field is 28: the 8-byte id plus
        // the body, without the 4 bytes of the length itself.
        ByteBuffer buffer = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(8 + body.length).putLong(id).put(body);
        return buffer.array();
    }

    /** One frame without its length: request id followed by the TL object. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        // DataInputStream reads big-endian, so the bytes are reversed to get the little-endian
        // length.
        int length = Integer.reverseBytes(in.readInt());
        // Below 12 bytes there is no room for the id and the constructor, and above MAX_FRAME the
        // frame is refused before allocation; either error ends the connection.
        if (length < 12 || length > MAX_FRAME) throw new IOException("bad frame length " + length);
        byte[] frame = new byte[length];
        in.readFully(frame);
        return frame;
    }

    private static Socket open(Proxy proxy, Target target) throws IOException {
        Socket socket = new Socket();
        try {
            // Frames are small and written whole, so Nagle's delay is turned off.
            socket.setTcpNoDelay(true);
            if (proxy == null) {
                socket.connect(new InetSocketAddress(target.host, target.port), CONNECT_TIMEOUT);
                return socket;
            }
            // Such a proxy fails every dial, and run keeps retrying with backoff.
            if (!TextUtils.isEmpty(proxy.secret)) throw new IOException("MTProto proxies are not supported by this transport");
            socket.connect(new InetSocketAddress(proxy.host, proxy.port), CONNECT_TIMEOUT);
            // A proxy that stops answering fails the handshake after CONNECT_TIMEOUT; afterwards
            // reads wait without limit, as the read loop expects.
            socket.setSoTimeout(CONNECT_TIMEOUT);
            socks5(socket, proxy, target);
            socket.setSoTimeout(0);
            return socket;
        } catch (IOException | RuntimeException e) {
            // The socket is closed on every failure, so a failed open never leaks it.
            socket.close();
            throw e;
        }
    }

    /** RFC 1928 CONNECT by host name, with RFC 1929 user/password when a user is set. */
    private static void socks5(Socket socket, Proxy proxy, Target target) throws IOException {
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        boolean auth = !TextUtils.isEmpty(proxy.username);
        // Version 5 with the list of offered methods: 0 (no authentication) and 2 (user/password)
        // when a user name is set, else only 0.
        out.write(auth ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
        out.flush();
        if (in.readUnsignedByte() != 5) throw new IOException("not a SOCKS5 proxy");
        int method = in.readUnsignedByte();
        // Method 2 is only accepted when it was offered; the proxy picking 0 skips authentication.
        if (method == 2 && auth) {
            byte[] user = proxy.username.getBytes(StandardCharsets.UTF_8);
            byte[] pass = (proxy.password == null ? "" : proxy.password).getBytes(StandardCharsets.UTF_8);
            ByteBuffer request = ByteBuffer.allocate(3 + user.length + pass.length);
            // Version 1 of the user/password exchange, each field prefixed by its one-byte length.
            request.put((byte) 1).put((byte) user.length).put(user).put((byte) pass.length).put(pass);
            out.write(request.array());
            out.flush();
            // The sub-negotiation version byte is read and not checked; only the status byte
            // decides.
            in.readUnsignedByte();
            if (in.readUnsignedByte() != 0) throw new IOException("SOCKS5 authentication failed");
        } else if (method != 0) {
            throw new IOException("SOCKS5 method refused");
        }
        byte[] host = target.host.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer request = ByteBuffer.allocate(7 + host.length);
        // VER 5, CMD 1 (connect), RSV 0, ATYP 3 (domain name), then length, name and a big-endian
        // port; "example.org" on port 443 makes an 18-byte request.
        request.put(new byte[]{5, 1, 0, 3, (byte) host.length}).put(host).putShort((short) target.port);
        out.write(request.array());
        out.flush();
        int version = in.readUnsignedByte(), reply = in.readUnsignedByte();
        in.readUnsignedByte();
        // The reserved byte is read first so the stream stays aligned even on failure; a nonzero
        // reply code is put in the message.
        if (version != 5 || reply != 0) throw new IOException("SOCKS5 connect failed: " + reply);
        int type = in.readUnsignedByte();
        // The bound address is 4 bytes for IPv4, 16 for IPv6, or a length byte and that many bytes
        // for a name; two port bytes follow and are read and discarded as well.
        int skip = type == 1 ? 4 : type == 4 ? 16 : type == 3 ? in.readUnsignedByte() : -1;
        if (skip < 0) throw new IOException("SOCKS5 bad address type");
        in.readFully(new byte[skip + 2]);
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        // Daemon threads don't keep the process alive.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Identifies the server a link is meant for; equal host and port mean no reconnect is needed.
     */
    private static final class Target {
        final String host;
        final int port;

        Target(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Target && ((Target) other).host.equals(host) && ((Target) other).port == port;
        }

        @Override
        public int hashCode() {
            return Objects.hash(host, port);
        }
    }

    private static final class Proxy {
        final String host, username, password, secret;
        final int port;

        Proxy(String host, int port, String username, String password, String secret) {
            this.host = host;
            this.port = port;
            // Nulls become empty strings so equals and hashCode never meet null, and a null and an
            // empty user name compare equal.
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
            this.secret = secret == null ? "" : secret;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Proxy)) return false;
            Proxy proxy = (Proxy) other;
            return host.equals(proxy.host) && port == proxy.port && username.equals(proxy.username)
                    && password.equals(proxy.password) && secret.equals(proxy.secret);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host, port, username, password, secret);
        }
    }

    /**
     * One pending call: sentOn is the link it was last written on, or null after a server-error
     * retry, and retries counts the resends made after errors of 500 or more.
     */
    private static final class Request {
        final int token;
        final TLObject object;
        final byte[] body;
        final RequestDelegate delegate;
        final int flags;
        Link sentOn;
        int retries;

        Request(int token, TLObject object, byte[] body, RequestDelegate delegate, int flags) {
            this.token = token;
            this.object = object;
            this.body = body;
            this.delegate = delegate;
            this.flags = flags;
        }
    }

    /** One TCP connection. Writes happen on the manager's writer thread only. */
    private static final class Link {
        final Socket socket;
        final Target target;
        final OutputStream out;

        /**
         * Output is buffered, and write flushes after every frame.
         */
        Link(Socket socket, Target target) throws IOException {
            this.socket = socket;
            this.target = target;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        /**
         * Called only from the writer thread, so whole frames are never interleaved; failures
         * surface to the reader through the closed socket.
         */
        void write(long id, byte[] body) {
            try {
                out.write(frame(id, body));
                out.flush();
            } catch (IOException e) {
                // The reader sees the closed socket and reconnects, resending what is unanswered.
                close();
            }
        }

        void close() {
            try {
                // Closing the socket makes the reader's blocking read throw, which is how run
                // learns the link is gone.
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }
}
