package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.telegram.messenger.nearby.NearbyBusiness;
import org.telegram.owpengram.TgCheckout;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;

/**
 * Per-account login state, one of {@link #MAX_ACCOUNT_COUNT} slots, kept in the SharedPreferences
 * file "userconfig" (slot 0) or "userconfig" + account (other slots). A slot is activated once a
 * signed-in user is set; that user is stored serialized under "user".
 */
public class UserConfig {
    public static final int MAX_ACCOUNT_COUNT = 50;
    public static int selectedAccount;

    private static final UserConfig[] instances = new UserConfig[MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    public long clientUserId;
    public boolean syncContacts = true;
    private boolean premium;
    private boolean configLoaded;
    private TLRPC.User currentUser;

    static {
        Context context = ApplicationLoader.applicationContext;
        if (context != null) {
            selectedAccount = preferences(context, 0).getInt("selectedAccount", 0);
            if (!isValidAccount(selectedAccount)) selectedAccount = 0;
        }
    }

    private UserConfig(int account) {
        currentAccount = account;
    }

    public static UserConfig getInstance(int account) {
        UserConfig instance = instances[account];
        if (instance == null) {
            synchronized (UserConfig.class) {
                instance = instances[account];
                if (instance == null) {
                    instance = new UserConfig(account);
                    instance.loadConfig();
                    instances[account] = instance;
                }
            }
        }
        return instance;
    }

    public static boolean isValidAccount(int account) {
        return account >= 0 && account < MAX_ACCOUNT_COUNT;
    }

    private static SharedPreferences preferences(Context context, int account) {
        return context.getSharedPreferences(account == 0 ? "userconfig" : "userconfig" + account, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences(ApplicationLoader.applicationContext, currentAccount);
    }

    /** Reads the stored state once; later calls keep the state in memory. */
    public synchronized void loadConfig() {
        if (configLoaded || ApplicationLoader.applicationContext == null) return;
        SharedPreferences preferences = getPreferences();
        clientUserId = preferences.getLong("clientUserId", 0);
        syncContacts = preferences.getBoolean("syncContacts", true);
        premium = preferences.getBoolean("premium", false);
        String user = preferences.getString("user", null);
        if (user != null) {
            try {
                SerializedData data = new SerializedData(Base64.decode(user, Base64.DEFAULT));
                currentUser = TLRPC.User.TLdeserialize(data, data.readInt32(false), false);
                data.cleanup();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        // The stored user wins over a stale id, so both always describe the same account.
        if (currentUser != null) {
            clientUserId = currentUser.id;
            premium = currentUser.premium;
        }
        configLoaded = true;
    }

    /**
     * Stores the state; slot 0 also stores {@link #selectedAccount}. {@code withFile} also writes
     * the current user object (or removes it when there is none).
     */
    public synchronized void saveConfig(boolean withFile) {
        SharedPreferences.Editor editor = getPreferences().edit()
                .putLong("clientUserId", clientUserId)
                .putBoolean("syncContacts", syncContacts)
                .putBoolean("premium", premium);
        if (currentAccount == 0) editor.putInt("selectedAccount", selectedAccount);
        if (withFile) {
            if (currentUser != null) {
                SerializedData data = new SerializedData();
                currentUser.serializeToStream(data);
                editor.putString("user", Base64.encodeToString(data.toByteArray(), Base64.DEFAULT));
                data.cleanup();
            } else {
                editor.remove("user");
            }
        }
        editor.apply();
    }

    /** Logs the slot out: wipes its stored preferences and resets the state in memory. */
    public synchronized void clearConfig() {
        getPreferences().edit().clear().apply();
        clientUserId = 0;
        syncContacts = true;
        premium = false;
        currentUser = null;
        configLoaded = true;
        if (currentAccount == 0) saveConfig(false);
        // Held read-aloud notifications of the account go with it.
        SpeechNotifications.clear(currentAccount);
    }

    public synchronized TLRPC.User getCurrentUser() {
        return currentUser;
    }

    /** Sets the signed-in user, which activates the slot; null deactivates it. Saved by saveConfig(true). */
    public synchronized void setCurrentUser(TLRPC.User user) {
        currentUser = user;
        clientUserId = user != null ? user.id : 0;
        premium = user != null && user.premium;
    }

    public synchronized boolean isClientActivated() {
        return clientUserId != 0;
    }

    public synchronized long getClientUserId() {
        return clientUserId;
    }

    /** On servers with web checkout, premium is the attested nearby subscription's; elsewhere the user's flag. */
    public boolean isPremium() {
        if (TgCheckout.supports(currentAccount)) return NearbyBusiness.premiumNotExpired(currentAccount);
        synchronized (this) {
            return premium;
        }
    }
}
