package org.telegram.owpengram;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;

/**
 * The registry of servers and of the server each account belongs to. The built-ins ("tg-ru",
 * "telegram", "owpengram") and the user's own servers ("custom_servers", JSON) live in the
 * "mainconfig" preferences, as does each account's choice ("account_server_&lt;n&gt;"). Ids that
 * {@link TgRuBootstrap} migrated resolve to "tg-ru". The host the transport connects to goes
 * through {@link #connectHost}/{@link #connectPort}, which a host override can point at one
 * machine for the built-in servers.
 */
public final class OwpengramServers {
    /** Told when an account's transport has to switch to a server. */
    public interface TransportListener {
        void serverApplied(int account, OwpengramServer server, boolean resetKeys);
    }

    private static final String[] BUILT_IN = {"tg-ru", "telegram", "owpengram"};
    private static final CopyOnWriteArrayList<Runnable> customServersListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<TransportListener> transportListeners = new CopyOnWriteArrayList<>();
    private static LinkedHashMap<String, OwpengramServer> servers;
    private static String tgRuKey;

    private OwpengramServers() {
    }

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    private static synchronized LinkedHashMap<String, OwpengramServer> servers() {
        if (servers == null) {
            load();
        }
        // A host override points "tg-ru" at a stand-in, which signs with the key of this setting.
        String key = hostOverride() == null ? null : System.getProperty("tg.server.rsa", prefs().getString("server_rsa_override", null));
        servers.get("tg-ru").rsaPublicKey = !TextUtils.isEmpty(key) ? key : tgRuKey;
        return servers;
    }

    /** Reads the registry from the preferences again, running the one-time migration first. */
    static synchronized void load() {
        SharedPreferences prefs = prefs();
        TgRuBootstrap.migrate(prefs);
        LinkedHashMap<String, OwpengramServer> map = new LinkedHashMap<>();
        for (String id : BUILT_IN) {
            OwpengramServer server = builtIn(id);
            server.authMode = OwpengramServer.normalizeAuthMode(prefs.getString("server_auth_mode_" + id, server.authMode));
            server.telegramBotLoginUsername = prefs.getString(botLoginKey(id), server.telegramBotLoginUsername);
            map.put(id, server);
        }
        try {
            JSONArray custom = new JSONArray(prefs.getString("custom_servers", "[]"));
            for (int i = 0; i < custom.length(); i++) {
                OwpengramServer server = OwpengramServer.fromJson(custom.getJSONObject(i));
                if (!TextUtils.isEmpty(server.id) && !map.containsKey(server.id) && !TgRuBootstrap.isAlias(prefs, server.id)) {
                    map.put(server.id, server);
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        tgRuKey = map.get("tg-ru").rsaPublicKey;
        servers = map;
    }

    private static OwpengramServer builtIn(String id) {
        if (id.equals("tg-ru")) {
            return TgRuBootstrap.server();
        }
        OwpengramServer server = new OwpengramServer();
        server.id = server.serverIdentity = id;
        server.isOfficial = true;
        if (id.equals("telegram")) {
            server.name = "TG";
            server.host = "tg.example";
            server.port = 443;
            server.isTelegram = true;
        } else {
            server.name = server.description = "Owpengram";
            server.host = "owpengram.example";
            server.port = 2398;
        }
        return server;
    }

    private static String botLoginKey(String id) {
        return id.equals("tg-ru") ? "tg_ru_login_bot" : "server_bot_login_" + id;
    }

    private static boolean isBuiltIn(String id) {
        for (String builtIn : BUILT_IN) {
            if (builtIn.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static String canonicalId(String id) {
        return id != null && TgRuBootstrap.isAlias(prefs(), id) ? "tg-ru" : id;
    }

    public static synchronized List<OwpengramServer> listServers() {
        return new ArrayList<>(servers().values());
    }

    public static synchronized OwpengramServer getServerById(String id) {
        return id == null ? null : servers().get(canonicalId(id));
    }

    /** The account's server id ("tg-ru" for a migrated alias), or null when none is chosen. */
    public static String getServerIdForAccount(int account) {
        return canonicalId(prefs().getString("account_server_" + account, null));
    }

    /** The account's server, or null when none is chosen or it no longer exists. */
    public static OwpengramServer getServerForAccount(int account) {
        return getServerById(getServerIdForAccount(account));
    }

    public static boolean hasServerForAccount(int account) {
        return prefs().contains("account_server_" + account);
    }

    public static void setServerForAccount(String id, int account) {
        prefs().edit().putString("account_server_" + account, canonicalId(id)).commit();
    }

    public static void clearServerForAccount(int account) {
        prefs().edit().remove("account_server_" + account).commit();
    }

    public static boolean serverIsOfficialTelegram(int account) {
        OwpengramServer server = getServerForAccount(account);
        return server != null && server.isTelegram;
    }

    public static String serverNameForAccount(int account) {
        OwpengramServer server = getServerForAccount(account);
        return server == null ? "" : server.name;
    }

    /**
     * What tells apart the servers of accounts: empty for the official network (and for no
     * server), otherwise the server identity, or the lower-case host when it has none.
     */
    public static String serverScopeKeyForAccount(int account) {
        OwpengramServer server = getServerForAccount(account);
        if (server == null || server.isTelegram) {
            return "";
        }
        return !TextUtils.isEmpty(server.serverIdentity) ? server.serverIdentity : server.host.toLowerCase(Locale.ROOT);
    }

    public static boolean sameAccountServer(int a, int b) {
        String first = getServerIdForAccount(a), second = getServerIdForAccount(b);
        if (Objects.equals(first, second)) {
            return true;
        }
        OwpengramServer x = getServerById(first), y = getServerById(second);
        return x != null && y != null && x.isTelegram == y.isTelegram && x.port == y.port
                && serverScopeKeyForAccount(a).equals(serverScopeKeyForAccount(b));
    }

    /** The first account slot not signed in, or -1 when all are taken. */
    public static int firstFreeAccountSlot() {
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (!UserConfig.getInstance(account).isClientActivated()) {
                return account;
            }
        }
        return -1;
    }

    /** The official network allows three signed-in accounts, four when one of them is premium. */
    public static boolean canAddTelegramAccount() {
        int count = 0;
        boolean premium = false;
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            UserConfig config = UserConfig.getInstance(account);
            if (config.isClientActivated() && serverIsOfficialTelegram(account)) {
                count++;
                premium |= config.isPremium();
            }
        }
        return count < (premium ? 4 : 3);
    }

    /**
     * The host the transport connects to: for a built-in server the host override when set, else
     * the server's own; a server the user added is dialled at its own address.
     */
    public static String connectHost(OwpengramServer server) {
        String host = isBuiltIn(canonicalId(server.id)) ? hostOverride() : null;
        return host != null ? host : server.host;
    }

    /** The port the transport connects to: the port override when the host is overridden. */
    public static int connectPort(OwpengramServer server) {
        if (!isBuiltIn(canonicalId(server.id)) || hostOverride() == null) {
            return server.port;
        }
        String port = System.getProperty("tg.server.port");
        if (TextUtils.isEmpty(port)) {
            Object stored = prefs().getAll().get("server_port_override");
            port = stored == null ? null : stored.toString();
        }
        try {
            return TextUtils.isEmpty(port) ? server.port : Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return server.port;
        }
    }

    private static String hostOverride() {
        String host = System.getProperty("tg.server.host");
        if (TextUtils.isEmpty(host)) {
            host = prefs().getString("server_host_override", null);
        }
        return TextUtils.isEmpty(host) ? null : host.trim();
    }

    /** Address, DC and key: two servers with the same endpoint can share one transport. */
    private static String endpoint(OwpengramServer server) {
        return server == null ? "" : connectHost(server) + ":" + connectPort(server) + "/" + server.mainDcId + "/"
                + server.rsaPublicKey.replaceAll("\\s+", "");
    }

    /** Whether the account's transport, as it is bound now, already reaches the server. */
    public static boolean canReuseTransportForLogin(OwpengramServer server, int account) {
        return server != null && hasServerForAccount(account) && endpoint(server).equals(endpoint(getServerForAccount(account)));
    }

    /** Whether the account is bound to an endpoint that reaches the server. */
    public static boolean isTransportConfigured(OwpengramServer server, int account) {
        return canReuseTransportForLogin(server, account);
    }

    /** Binds the account to the server for a new sign-in; the old server's keys do not apply. */
    public static void applyServerForLogin(OwpengramServer server, int account) {
        applyServerToAccount(server, account, true);
    }

    /** Binds the account to the server and tells the transport to switch to it. */
    public static void applyServerToAccount(OwpengramServer server, int account, boolean resetKeys) {
        if (server == null) {
            return;
        }
        setServerForAccount(server.id, account);
        for (TransportListener listener : transportListeners) {
            listener.serverApplied(account, server, resetKeys);
        }
    }

    public static void addTransportListener(TransportListener listener) {
        transportListeners.addIfAbsent(listener);
    }

    /** Keeps the sign-in method the server announced, on the given object and in the registry. */
    public static void storeAuthMode(OwpengramServer server, String mode) {
        if (server != null) {
            server.authMode = OwpengramServer.normalizeAuthMode(mode);
            store(server, true);
        }
    }

    /** Keeps the server's sign-in bot on the official network; empty when it has none. */
    public static void storeTelegramBotLogin(OwpengramServer server, String username) {
        if (server != null) {
            server.telegramBotLoginUsername = TelegramBotLogin.normalizeUsername(username);
            store(server, false);
        }
    }

    /** Copies the changed field to the registry's own copy of the server and saves it. */
    private static synchronized void store(OwpengramServer server, boolean authMode) {
        String id = canonicalId(server.id);
        OwpengramServer stored = servers().get(id);
        if (stored == null) {
            return;
        }
        if (authMode) {
            stored.authMode = server.authMode;
        } else {
            stored.telegramBotLoginUsername = server.telegramBotLoginUsername;
        }
        if (!isBuiltIn(id)) {
            saveCustom();
        } else {
            prefs().edit().putString(authMode ? "server_auth_mode_" + id : botLoginKey(id),
                    authMode ? stored.authMode : stored.telegramBotLoginUsername).commit();
        }
    }

    /** Adds the server, or replaces the custom server with its id; a new id is made when empty. */
    public static void saveCustomServer(OwpengramServer server) {
        OwpengramServer previous;
        synchronized (OwpengramServers.class) {
            if (TextUtils.isEmpty(server.id)) {
                server.id = "custom-" + UUID.randomUUID();
            }
            if (isBuiltIn(canonicalId(server.id))) {
                throw new IllegalArgumentException("built-in server " + server.id);
            }
            server.isOfficial = false;
            server.authMode = OwpengramServer.normalizeAuthMode(server.authMode);
            previous = servers().put(server.id, server);
            saveCustom();
        }
        // Accounts on an edited server follow it to its new address.
        if (previous != null && !endpoint(previous).equals(endpoint(server))) {
            for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
                if (server.id.equals(getServerIdForAccount(account))) {
                    applyServerToAccount(server, account, false);
                }
            }
        }
        notifyCustomServersChanged();
    }

    public static void removeCustomServer(String id) {
        synchronized (OwpengramServers.class) {
            if (id == null || isBuiltIn(canonicalId(id)) || servers().remove(id) == null) {
                return;
            }
            saveCustom();
        }
        notifyCustomServersChanged();
    }

    private static void saveCustom() {
        JSONArray list = new JSONArray();
        for (OwpengramServer server : servers.values()) {
            if (!isBuiltIn(server.id)) {
                list.put(server.toJson());
            }
        }
        prefs().edit().putString("custom_servers", list.toString()).commit();
    }

    public static void addCustomServersChangedListener(Runnable listener) {
        customServersListeners.addIfAbsent(listener);
    }

    public static void removeCustomServersChangedListener(Runnable listener) {
        customServersListeners.remove(listener);
    }

    /** Listeners run on the UI thread. */
    private static void notifyCustomServersChanged() {
        AndroidUtilities.runOnUIThread(() -> {
            for (Runnable listener : customServersListeners) {
                listener.run();
            }
        });
    }

    /** Re-reads the stored servers and tells the listeners when anything changed. */
    public static void refreshServersInfo() {
        String before, after;
        synchronized (OwpengramServers.class) {
            before = snapshot();
            load();
            after = snapshot();
        }
        if (!before.equals(after)) {
            notifyCustomServersChanged();
        }
    }

    private static String snapshot() {
        JSONArray list = new JSONArray();
        for (OwpengramServer server : servers().values()) {
            list.put(server.toJson());
        }
        return list.toString();
    }
}
