/*
 * Describes the built-in "tg-ru" server entry and recognizes custom entries equivalent to it, plus
 * helpers for links to its website. matches() identifies a server by port 2398 and its RSA public
 * key, comparing the key first exactly and then with all whitespace removed. migrate() uses
 * matches() once to fold matching custom servers into the built-in entry: it removes them from
 * custom_servers, records their ids in tg_ru_legacy_ids, which isAlias() reads, and points
 * account_server_N settings at "tg-ru". The URL helpers move plain http site links to https and
 * limit which paths count as website links.
 */
package org.telegram.owpengram;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;

public abstract class TgRuBootstrap {
    private static final Pattern KEY_WHITESPACE = Pattern.compile("\\s+");
    /**
     * The same key text with every whitespace run removed, including spaces inside the header
     * lines, so keys stored with different line breaks or indentation still compare equal. This
     * literal, the one in server() and the one in matches() must change together.
     */
    private static final String NORMALIZED_RSA_KEY = KEY_WHITESPACE.matcher("""
        -----BEGIN RSA PUBLIC KEY-----
        MIIBCgKCAQEA2YExtTzWvopzLH4+TfGHsv1DE+6+Cw7sUzykhx5QDwCFcFnqXnEH
        Q5Y6REn7AkENWfxH8FVvB2kjhF8b8GKQd6ssMB9lC8L81vSMSoVpL1Baz2mIT8l9
        2eMimCCwD4IAxa8CSc35R0wxMT6IeQ5tOa5DZ0GhLIRxKhNvo2LRYcjAbLzIXqIT
        wZlleekZhi9fFTeoKQDFs7VbaROhkPaL5EDjz6aQUZ7HsjNGNo0M/tqROXi/aJuX
        9fr19Wl8FsVfF8wLtmkqDVTLm57tTthyWghhuP37uuyXlkrXxet7evb7laEIUE8h
        q1hNh56c1YJzEDShIj8fybCeLOWFdkNvqQIDAQAB
        -----END RSA PUBLIC KEY-----""").replaceAll("");

    /**
     * Builds a new entry on each call, so callers may modify the returned object.
     */
    public static OwpengramServer server() {
        OwpengramServer server = new OwpengramServer();
        server.id = "tg-ru";
        server.serverIdentity = "tg-ru";
        server.name = "TG (RU)";
        server.description = "TG (RU)";
        server.host = "server.example";
        server.port = 2398;
        server.mainDcId = 2;
        server.authMode = "email";
        server.rsaPublicKey = """
            -----BEGIN RSA PUBLIC KEY-----
            MIIBCgKCAQEA2YExtTzWvopzLH4+TfGHsv1DE+6+Cw7sUzykhx5QDwCFcFnqXnEH
            Q5Y6REn7AkENWfxH8FVvB2kjhF8b8GKQd6ssMB9lC8L81vSMSoVpL1Baz2mIT8l9
            2eMimCCwD4IAxa8CSc35R0wxMT6IeQ5tOa5DZ0GhLIRxKhNvo2LRYcjAbLzIXqIT
            wZlleekZhi9fFTeoKQDFs7VbaROhkPaL5EDjz6aQUZ7HsjNGNo0M/tqROXi/aJuX
            9fr19Wl8FsVfF8wLtmkqDVTLm57tTthyWghhuP37uuyXlkrXxet7evb7laEIUE8h
            q1hNh56c1YJzEDShIj8fybCeLOWFdkNvqQIDAQAB
            -----END RSA PUBLIC KEY-----""";
        server.isOfficial = true;
        return server;
    }

    public static boolean matches(OwpengramServer server) {
        // Null entries, Telegram entries, other ports and entries without a key are rejected
        // before any key comparison.
        if (server == null || server.isTelegram || server.port != 2398 || server.rsaPublicKey == null) {
            return false;
        }
        if (server.rsaPublicKey.equals("""
            -----BEGIN RSA PUBLIC KEY-----
            MIIBCgKCAQEA2YExtTzWvopzLH4+TfGHsv1DE+6+Cw7sUzykhx5QDwCFcFnqXnEH
            Q5Y6REn7AkENWfxH8FVvB2kjhF8b8GKQd6ssMB9lC8L81vSMSoVpL1Baz2mIT8l9
            2eMimCCwD4IAxa8CSc35R0wxMT6IeQ5tOa5DZ0GhLIRxKhNvo2LRYcjAbLzIXqIT
            wZlleekZhi9fFTeoKQDFs7VbaROhkPaL5EDjz6aQUZ7HsjNGNo0M/tqROXi/aJuX
            9fr19Wl8FsVfF8wLtmkqDVTLm57tTthyWghhuP37uuyXlkrXxet7evb7laEIUE8h
            q1hNh56c1YJzEDShIj8fybCeLOWFdkNvqQIDAQAB
            -----END RSA PUBLIC KEY-----""")) {
            return true;
        }
        return KEY_WHITESPACE.matcher(server.rsaPublicKey).replaceAll("").equals(NORMALIZED_RSA_KEY);
    }

    /**
     * True for "tg-ru" itself or for any id that migrate() recorded; an unreadable list is logged
     * and treated as no match.
     */
    public static boolean isAlias(SharedPreferences preferences, String id) {
        if ("tg-ru".equals(id)) {
            return true;
        }
        if (id == null) {
            return false;
        }
        try {
            JSONArray legacy = new JSONArray(preferences.getString("tg_ru_legacy_ids", "[]"));
            for (int i = 0; i < legacy.length(); i++) {
                if (id.equals(legacy.getString(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        return false;
    }

    public static String secureWebsiteUrl(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            Uri candidate = Uri.parse("https://" + url);
            return "server.example".equalsIgnoreCase(candidate.getHost()) && candidate.getUserInfo() == null
                ? candidate.toString() : url;
        }
        if (!"http".equalsIgnoreCase(uri.getScheme()) || !"server.example".equalsIgnoreCase(uri.getHost())
                || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 80)) {
            return url;
        }
        return uri.buildUpon().scheme("https").encodedAuthority("server.example").build().toString();
    }

    /**
     * The site name is compared ignoring case; the numeric address must match exactly.
     */
    public static boolean isLinkHost(String host) {
        return "server.example".equalsIgnoreCase(host) || "203.0.113.10".equals(host);
    }

    /**
     * Accepts http or https on a link host with an empty or root path, exactly "/shop", or a path
     * under one of the listed prefixes. "/shopping" is rejected because "/shop" is matched only
     * exactly or as "/shop/".
     */
    public static boolean isWebsiteUrl(Uri uri) {
        if (uri == null || !isLinkHost(uri.getHost()) || !("https".equalsIgnoreCase(uri.getScheme())
                || "http".equalsIgnoreCase(uri.getScheme()))) {
            return false;
        }
        String path = uri.getPath();
        return path == null || path.isEmpty() || path.equals("/") || path.equals("/shop")
            || path.startsWith("/shop/") || path.startsWith("/download/")
            || path.startsWith("/downloads/") || path.startsWith("/v/")
            || path.startsWith("/miniapps/") || path.startsWith("/terms/")
            || path.startsWith("/stars/") || path.startsWith("/client-ads/");
    }

    /**
     * Runs at most once successfully: the done flag is written in the same commit as the results.
     * A parse error or failed commit is logged and leaves the flag unset, so the next call starts
     * over. When several servers match, the login bot of the last one is kept. Account slots from
     * 0 to MAX_ACCOUNT_COUNT - 1 are checked.
     */
    public static synchronized void migrate(SharedPreferences preferences) {
        if (preferences.getBoolean("tg_ru_vps_migration_1", false)) {
            return;
        }
        try {
            JSONArray servers = new JSONArray(preferences.getString("custom_servers", "[]"));
            JSONArray retained = new JSONArray();
            JSONArray legacy = new JSONArray(preferences.getString("tg_ru_legacy_ids", "[]"));
            SharedPreferences.Editor editor = preferences.edit();
            for (int i = 0; i < servers.length(); i++) {
                JSONObject object = servers.getJSONObject(i);
                OwpengramServer server = OwpengramServer.fromJson(object);
                if (matches(server)) {
                    legacy.put(server.id);
                    editor.putString("tg_ru_login_bot",
                        TelegramBotLogin.normalizeUsername(server.telegramBotLoginUsername));
                    for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
                        String key = "account_server_" + account;
                        if (server.id.equals(preferences.getString(key, null))) {
                            editor.putString(key, "tg-ru");
                        }
                    }
                } else {
                    retained.put(object);
                }
            }
            if (!editor.putString("custom_servers", retained.toString())
                    .putString("tg_ru_legacy_ids", legacy.toString())
                    .putBoolean("tg_ru_vps_migration_1", true).commit()) {
                throw new IllegalStateException("TG server migration could not be saved");
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }
}
