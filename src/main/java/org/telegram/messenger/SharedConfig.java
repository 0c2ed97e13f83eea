/*
 * Keeps app-wide settings in static fields: the passcode state is read once when the class loads,
 * the autoplay flags are read on every call, and proxies live in proxyList. Call loadProxyList
 * before reading proxyList or currentProxy; isProxyEnabled calls it itself. saveProxyList writes
 * proxyList back as a JSON array. The current proxy is stored under its own keys and matched
 * against list entries with sameAs, so currentProxy points at the same object as its list entry.
 */
package org.telegram.messenger;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * App-wide settings: the passcode lock state, autoplay flags and the saved proxy list. The proxy
 * keys live in the global main settings ("mainconfig"); the rest in "sharedconfig".
 */
public class SharedConfig {
    public static boolean appLocked;
    public static boolean isWaitingForPasscodeEnter;
    public static String passcodeHash = "";

    public static final ArrayList<ProxyInfo> proxyList = new ArrayList<>();
    public static ProxyInfo currentProxy;
    private static boolean proxyListLoaded;

    static {
        Context context = ApplicationLoader.applicationContext;
        // If the application context is not set yet when the class loads, appLocked stays false
        // and passcodeHash stays empty, and this block never runs again.
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("sharedconfig", Context.MODE_PRIVATE);
            appLocked = preferences.getBoolean("appLocked", false);
            passcodeHash = preferences.getString("passcodeHash", "");
        }
    }

    public static class ProxyInfo {
        public String address;
        public int port;
        public String username;
        public String password;
        public String secret;
        public boolean available;
        public boolean checking;
        public long ping;
        public long availableCheckTime;

        public ProxyInfo(String address, int port, String username, String password, String secret) {
            // Turning null into an empty string lets sameAs call equals on every field without
            // null checks.
            this.address = address == null ? "" : address;
            this.port = port;
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
            this.secret = secret == null ? "" : secret;
        }

        /**
         * Two proxies match on their five connection fields; the check results (available,
         * checking, ping) are ignored.
         */
        boolean sameAs(ProxyInfo other) {
            return address.equals(other.address) && port == other.port && username.equals(other.username)
                    && password.equals(other.password) && secret.equals(other.secret);
        }
    }

    private static SharedPreferences sharedPreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("sharedconfig", Context.MODE_PRIVATE);
    }

    private static SharedPreferences mainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    public static boolean isAutoplayVideo() {
        return sharedPreferences().getBoolean("autoplay_video", true);
    }

    public static boolean isAutoplayGifs() {
        return sharedPreferences().getBoolean("autoplay_gif", true);
    }

    /** False while the system animator duration scale is zero. */
    public static boolean animationsEnabled() {
        // areAnimatorsEnabled exists only from API 26, so older systems always report true.
        return Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Reads the saved list and the current proxy once; the current proxy joins the list when it
     * is not in it.
     */
    public static synchronized void loadProxyList() {
        if (proxyListLoaded) return;
        // The flag is set before parsing, so a list that fails to parse is not read again on later
        // calls.
        proxyListLoaded = true;
        SharedPreferences preferences = mainSettings();
        try {
            // The list is parsed in order; if an exception is thrown mid-loop, the entries added
            // before it are kept and the current-proxy step below still runs.
            JSONArray list = new JSONArray(preferences.getString("proxy_list_json", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                proxyList.add(new ProxyInfo(item.optString("address"), item.optInt("port"), item.optString("username"),
                        item.optString("password"), item.optString("secret")));
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        String address = preferences.getString("proxy_ip", "");
        // An empty stored address means there is no current proxy, and currentProxy stays null.
        if (!TextUtils.isEmpty(address)) {
            // A stored address with no saved port falls back to 1080.
            ProxyInfo current = new ProxyInfo(address, preferences.getInt("proxy_port", 1080), preferences.getString("proxy_user", ""),
                    preferences.getString("proxy_pass", ""), preferences.getString("proxy_secret", ""));
            for (ProxyInfo proxy : proxyList) {
                if (proxy.sameAs(current)) {
                    currentProxy = proxy;
                    break;
                }
            }
            if (currentProxy == null) {
                // Only the in-memory list gains the current proxy at index 0; it reaches storage
                // on the next saveProxyList.
                proxyList.add(0, current);
                currentProxy = current;
            }
        }
    }

    public static synchronized void saveProxyList() {
        JSONArray list = new JSONArray();
        try {
            for (ProxyInfo proxy : proxyList) {
                list.put(new JSONObject().put("address", proxy.address).put("port", proxy.port).put("username", proxy.username)
                        .put("password", proxy.password).put("secret", proxy.secret));
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        mainSettings().edit().putString("proxy_list_json", list.toString()).apply();
    }

    public static boolean isProxyEnabled() {
        loadProxyList();
        // True only when a current proxy exists and the separate proxy_enabled flag is set, which
        // defaults to false.
        return currentProxy != null && mainSettings().getBoolean("proxy_enabled", false);
    }
}
