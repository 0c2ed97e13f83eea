package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-account state loaded from the server: the known users and the app config. Also gives the
 * app-wide settings ("mainconfig") and each account's own settings.
 */
public class MessagesController {
    private static final MessagesController[] instances = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private volatile JSONObject appConfig;
    private int appConfigRequest;

    private MessagesController(int account) {
        currentAccount = account;
        String stored = getMainSettings(account).getString("appConfig", null);
        if (stored != null) {
            try {
                appConfig = new JSONObject(stored);
            } catch (JSONException e) {
                FileLog.e(e);
            }
        }
    }

    public static MessagesController getInstance(int account) {
        MessagesController instance = instances[account];
        if (instance == null) {
            synchronized (MessagesController.class) {
                instance = instances[account];
                if (instance == null) {
                    instances[account] = instance = new MessagesController(account);
                }
            }
        }
        return instance;
    }

    /** The app-wide settings, shared by every account. */
    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    /** The settings of one account: "mainconfig" for slot 0, "mainconfig" + account otherwise. */
    public static SharedPreferences getMainSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences(account == 0 ? "mainconfig" : "mainconfig" + account, Context.MODE_PRIVATE);
    }

    public SharedPreferences getMainSettings() {
        return getMainSettings(currentAccount);
    }

    /**
     * Remembers a user. A user from the cache never replaces one already known from the server.
     * Returns whether the stored user changed.
     */
    public boolean putUser(TLRPC.User user, boolean fromCache) {
        if (user == null) return false;
        if (fromCache && users.containsKey(user.id)) return false;
        users.put(user.id, user);
        return true;
    }

    public TLRPC.User getUser(long id) {
        TLRPC.User user = users.get(id);
        if (user == null) {
            TLRPC.User self = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (self != null && self.id == id) user = self;
        }
        return user;
    }

    /**
     * Sets the premium flag of the signed-in user and stores that user again, so that
     * UserConfig reports the new state also after a restart. Does nothing when signed out.
     */
    public void updatePremium(boolean premium) {
        UserConfig config = UserConfig.getInstance(currentAccount);
        TLRPC.User self = config.getCurrentUser();
        if (self == null) return;
        self.premium = premium;
        config.setCurrentUser(self);
        config.saveConfig(true);
        users.put(self.id, self);
    }

    /** The last app config the server sent, as JSON; empty until one arrives. */
    public JSONObject getAppConfig() {
        JSONObject config = appConfig;
        return config != null ? config : new JSONObject();
    }

    /** Asks the server for its app config and keeps the answer, also across restarts. */
    public void loadAppConfig() {
        if (appConfigRequest != 0) return;
        TLRPC.TL_help_getAppConfig req = new TLRPC.TL_help_getAppConfig();
        req.hash = 0;
        appConfigRequest = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            appConfigRequest = 0;
            if (!(response instanceof TLRPC.TL_help_appConfig)) return;
            try {
                Object value = toJson(((TLRPC.TL_help_appConfig) response).config);
                JSONObject config = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
                appConfig = config;
                getMainSettings().edit().putString("appConfig", config.toString()).apply();
            } catch (JSONException e) {
                FileLog.e(e);
            }
        }));
    }

    static Object toJson(TLRPC.JSONValue value) throws JSONException {
        if (value instanceof TLRPC.TL_jsonObject) {
            JSONObject object = new JSONObject();
            for (TLRPC.TL_jsonObjectValue entry : ((TLRPC.TL_jsonObject) value).value) {
                object.put(entry.key, toJson(entry.value));
            }
            return object;
        } else if (value instanceof TLRPC.TL_jsonArray) {
            JSONArray array = new JSONArray();
            for (TLRPC.JSONValue item : ((TLRPC.TL_jsonArray) value).value) {
                array.put(toJson(item));
            }
            return array;
        } else if (value instanceof TLRPC.TL_jsonString) {
            return ((TLRPC.TL_jsonString) value).value;
        } else if (value instanceof TLRPC.TL_jsonNumber) {
            return ((TLRPC.TL_jsonNumber) value).value;
        } else if (value instanceof TLRPC.TL_jsonBool) {
            return ((TLRPC.TL_jsonBool) value).value;
        }
        return JSONObject.NULL;
    }

    /** Forgets everything loaded for the account, before a logout or a new sign-in. */
    public void cleanup() {
        if (appConfigRequest != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(appConfigRequest, false);
            appConfigRequest = 0;
        }
        users.clear();
        appConfig = null;
        getMainSettings().edit().remove("appConfig").apply();
    }
}
