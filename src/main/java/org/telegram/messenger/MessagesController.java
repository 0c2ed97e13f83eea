package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-account state loaded from the server: the known users, chats and secret chats, the loaded
 * dialogs, the app config and the limits it sets. Also gives the app-wide settings ("mainconfig"),
 * each account's own settings and its notification settings ("Notifications").
 */
public class MessagesController {
    private static final MessagesController[] instances = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    public static final int UPDATE_MASK_NAME = 1;
    public static final int UPDATE_MASK_AVATAR = 2;
    public static final int UPDATE_MASK_STATUS = 4;
    public static final int UPDATE_MASK_PHONE = 8;
    public static final int UPDATE_MASK_USER_PHONE = 16;

    /** The service-notifications account. */
    private static final long SERVICE_USER_ID = 777000L;

    private final int currentAccount;
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.ChatFull> chatFulls = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, TLRPC.EncryptedChat> encryptedChats = new ConcurrentHashMap<>();
    private final Set<Long> visibleDialogs = ConcurrentHashMap.newKeySet();
    private final Set<Long> visibleScheduledDialogs = ConcurrentHashMap.newKeySet();
    private volatile JSONObject appConfig;
    private int appConfigRequest;

    /** The loaded dialogs by dialog id, and the last messages loaded for each; UI thread only. */
    public final LongSparseArray<TLRPC.Dialog> dialogs_dict = new LongSparseArray<>();
    public final LongSparseArray<ArrayList<MessageObject>> dialogMessage = new LongSparseArray<>();
    /** The peers the account has blocked, by dialog id; UI thread only. */
    public final LongSparseArray<Integer> blockePeers = new LongSparseArray<>();
    /** The dialog the server currently promotes to the account, 0 if none. */
    public long promoDialogId;

    public int maxPinnedDialogsCountDefault;
    public int maxPinnedDialogsCountPremium;
    public int maxFolderPinnedDialogsCountDefault;
    public int maxFolderPinnedDialogsCountPremium;
    public int dialogFiltersChatsLimitDefault;
    public int dialogFiltersChatsLimitPremium;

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
        applyLimits();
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

    /** The notification settings of one account: "Notifications" for slot 0, "Notifications" + account otherwise. */
    public static SharedPreferences getNotificationsSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences(account == 0 ? "Notifications" : "Notifications" + account, Context.MODE_PRIVATE);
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

    public void putUsers(ArrayList<TLRPC.User> list, boolean fromCache) {
        if (list == null) return;
        for (TLRPC.User user : list) putUser(user, fromCache);
    }

    /** Remembers a group or channel, with the same rule as {@link #putUser}. */
    public boolean putChat(TLRPC.Chat chat, boolean fromCache) {
        if (chat == null) return false;
        if (fromCache && chats.containsKey(chat.id)) return false;
        chats.put(chat.id, chat);
        return true;
    }

    public void putChats(ArrayList<TLRPC.Chat> list, boolean fromCache) {
        if (list == null) return;
        for (TLRPC.Chat chat : list) putChat(chat, fromCache);
    }

    public TLRPC.Chat getChat(long id) {
        return chats.get(id);
    }

    public void putChatFull(TLRPC.ChatFull full) {
        if (full != null) chatFulls.put(full.id, full);
    }

    public TLRPC.ChatFull getChatFull(long id) {
        return chatFulls.get(id);
    }

    /** Remembers a secret chat, with the same rule as {@link #putUser}. */
    public void putEncryptedChat(TLRPC.EncryptedChat chat, boolean fromCache) {
        if (chat == null || fromCache && encryptedChats.containsKey(chat.id)) return;
        encryptedChats.put(chat.id, chat);
    }

    public TLRPC.EncryptedChat getEncryptedChat(int id) {
        return encryptedChats.get(id);
    }

    /**
     * The peer of a dialog as requests name it, with the access hash of the stored user or
     * channel; an empty peer for secret chats and for users or chats the account does not know.
     */
    public TLRPC.InputPeer getInputPeer(long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) {
            if (dialogId == UserConfig.getInstance(currentAccount).getClientUserId()) return new TLRPC.TL_inputPeerSelf();
            TLRPC.User user = getUser(dialogId);
            if (user == null) return new TLRPC.TL_inputPeerEmpty();
            TLRPC.InputPeer peer = new TLRPC.TL_inputPeerUser();
            peer.user_id = user.id;
            peer.access_hash = user.access_hash;
            return peer;
        }
        TLRPC.Chat chat = DialogObject.isChatDialog(dialogId) ? getChat(-dialogId) : null;
        if (chat == null) return new TLRPC.TL_inputPeerEmpty();
        TLRPC.InputPeer peer;
        if (ChatObject.isChannel(chat)) {
            peer = new TLRPC.TL_inputPeerChannel();
            peer.channel_id = chat.id;
            peer.access_hash = chat.access_hash;
        } else {
            peer = new TLRPC.TL_inputPeerChat();
            peer.chat_id = chat.id;
        }
        return peer;
    }

    /** A stored user as requests name it; an empty user when the account does not know it. */
    public TLRPC.InputUser getInputUser(long userId) {
        if (userId == UserConfig.getInstance(currentAccount).getClientUserId()) return new TLRPC.TL_inputUserSelf();
        TLRPC.User user = getUser(userId);
        if (user == null) return new TLRPC.TL_inputUserEmpty();
        TLRPC.InputUser input = new TLRPC.TL_inputUser();
        input.user_id = user.id;
        input.access_hash = user.access_hash;
        return input;
    }

    public static boolean isSupportUser(TLRPC.User user) {
        return user != null && user.id == SERVICE_USER_ID;
    }

    /**
     * Whether the dialog is the one the server promotes; with {@code onlyIfLeft}, only while the
     * account is not a member of it, i.e. it is listed only because of the promotion.
     */
    public boolean isPromoDialog(long dialogId, boolean onlyIfLeft) {
        if (dialogId == 0 || dialogId != promoDialogId) return false;
        if (!onlyIfLeft) return true;
        TLRPC.Chat chat = DialogObject.isChatDialog(dialogId) ? getChat(-dialogId) : null;
        return chat == null || ChatObject.isNotInChat(chat);
    }

    /** The loaded dialogs, pinned first, then the latest message first. */
    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        ArrayList<TLRPC.Dialog> list = new ArrayList<>(dialogs_dict.size());
        for (int i = 0; i < dialogs_dict.size(); i++) list.add(dialogs_dict.valueAt(i));
        Collections.sort(list, (a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : Integer.compare(b.last_message_date, a.last_message_date));
        return list;
    }

    /** The loaded dialogs of one folder (0 the main list, 1 the archive), in list order. */
    public ArrayList<TLRPC.Dialog> getDialogs(int folderId) {
        ArrayList<TLRPC.Dialog> list = getAllDialogs();
        list.removeIf(dialog -> dialog.folder_id != folderId);
        return list;
    }

    /**
     * Records whether a chat screen shows the dialog (or its scheduled messages), so that
     * notifications for it can be held back while it is on screen.
     */
    public void setLastVisibleDialogId(long dialogId, boolean scheduled, boolean set) {
        Set<Long> visible = scheduled ? visibleScheduledDialogs : visibleDialogs;
        if (set) visible.add(dialogId);
        else visible.remove(dialogId);
    }

    public boolean isDialogVisible(long dialogId, boolean scheduled) {
        return (scheduled ? visibleScheduledDialogs : visibleDialogs).contains(dialogId);
    }

    /**
     * Whether notifications of a dialog (or of one of its topics, when topicId is not 0) are muted.
     * The notification settings keep a mute-until date in Unix seconds under "mute_until_" + dialog
     * id (+ "_" + topic id); a topic without its own date follows its dialog.
     */
    public boolean isDialogMuted(long dialogId, long topicId) {
        SharedPreferences settings = getNotificationsSettings(currentAccount);
        String key = "mute_until_" + dialogId;
        if (topicId != 0 && settings.contains(key + "_" + topicId)) key = key + "_" + topicId;
        return settings.getInt(key, 0) > System.currentTimeMillis() / 1000;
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
                applyLimits();
                getMainSettings().edit().putString("appConfig", config.toString()).apply();
            } catch (JSONException e) {
                FileLog.e(e);
            }
        }));
    }

    /** Reads the limits the app config sets, with plain defaults for the ones it lacks. */
    private void applyLimits() {
        JSONObject config = getAppConfig();
        maxPinnedDialogsCountDefault = config.optInt("dialogs_pinned_limit_default", 5);
        maxPinnedDialogsCountPremium = config.optInt("dialogs_pinned_limit_premium", 10);
        maxFolderPinnedDialogsCountDefault = config.optInt("dialogs_folder_pinned_limit_default", 100);
        maxFolderPinnedDialogsCountPremium = config.optInt("dialogs_folder_pinned_limit_premium", 200);
        dialogFiltersChatsLimitDefault = config.optInt("dialog_filters_chats_limit_default", 100);
        dialogFiltersChatsLimitPremium = config.optInt("dialog_filters_chats_limit_premium", 200);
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
        chats.clear();
        chatFulls.clear();
        encryptedChats.clear();
        visibleDialogs.clear();
        visibleScheduledDialogs.clear();
        dialogs_dict.clear();
        dialogMessage.clear();
        blockePeers.clear();
        promoDialogId = 0;
        appConfig = null;
        applyLimits();
        getMainSettings().edit().remove("appConfig").apply();
    }
}
