package org.telegram.owpengram;

import android.content.Context;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

/**
 * One server that accounts can belong to: its address, its main DC and RSA key, how users sign in,
 * and how it is shown. Custom servers are kept as JSON in the "custom_servers" list.
 */
public class OwpengramServer {
    public String id = "";
    /** A stable identity of the server that survives address changes; may be empty. */
    public String serverIdentity = "";
    public String name = "";
    public String description = "";
    public String host = "";
    public int port = 443;
    public int mainDcId = 2;
    /** "phone", "email" or "ldap", see {@link #normalizeAuthMode(String)}. */
    public String authMode = "phone";
    public String rsaPublicKey = "";
    public String telegramBotLoginUsername = "";
    /** A local image file of the server's logo; empty for none. */
    public String logoPath = "";
    /** A built-in server of the app rather than one the user added. */
    public boolean isOfficial;
    public boolean isTelegram;

    public static String normalizeAuthMode(String mode) {
        String value = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        return value.equals("email") || value.equals("ldap") ? value : "phone";
    }

    /** True for "tg-ru" and for the ids of custom servers that were migrated to it. */
    public static boolean isTgRuId(String id) {
        if ("tg-ru".equals(id)) {
            return true;
        }
        return id != null && ApplicationLoader.applicationContext != null && TgRuBootstrap.isAlias(
                ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE), id);
    }

    public static OwpengramServer fromJson(JSONObject json) {
        OwpengramServer server = new OwpengramServer();
        server.id = json.optString("id", "");
        server.serverIdentity = json.optString("serverIdentity", "");
        server.name = json.optString("name", server.id);
        server.description = json.optString("description", "");
        server.host = json.optString("host", "");
        server.port = json.optInt("port", 443);
        server.mainDcId = json.optInt("mainDcId", 2);
        server.authMode = normalizeAuthMode(json.optString("authMode", null));
        server.rsaPublicKey = json.optString("rsaPublicKey", "");
        server.telegramBotLoginUsername = json.optString("telegramBotLoginUsername", "");
        server.logoPath = json.optString("logoPath", "");
        server.isOfficial = json.optBoolean("isOfficial", false);
        server.isTelegram = json.optBoolean("isTelegram", false);
        return server;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("id", id).put("serverIdentity", serverIdentity).put("name", name)
                    .put("description", description).put("host", host).put("port", port).put("mainDcId", mainDcId)
                    .put("authMode", authMode).put("rsaPublicKey", rsaPublicKey)
                    .put("telegramBotLoginUsername", telegramBotLoginUsername).put("logoPath", logoPath)
                    .put("isOfficial", isOfficial).put("isTelegram", isTelegram);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
