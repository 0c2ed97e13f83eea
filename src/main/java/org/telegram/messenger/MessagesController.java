package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
    private final ConcurrentHashMap<Long, TLRPC.UserFull> userFulls = new ConcurrentHashMap<>();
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
    public int dialogFiltersLimitDefault;
    public int dialogFiltersLimitPremium;
    private static final int DIALOGS_PAGE = 100;
    /** The folders whose dialogs are being loaded, and the running folders request; UI thread only. */
    private final Set<Integer> loadingDialogs = new HashSet<>();
    private int dialogFiltersRequest;
    /** The account's chat folders in order, and the same by id; UI thread only. */
    public final ArrayList<DialogFilter> dialogFilters = new ArrayList<>();
    public final SparseArray<DialogFilter> dialogFiltersById = new SparseArray<>();

    /** A chat folder: its title, the chats always and never shown in it, and its pinned chats. */
    public static class DialogFilter {
        public int id, flags, color;
        public String name;
        public ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        public boolean title_noanimate, locked;
        public ArrayList<Long> alwaysShow = new ArrayList<>();
        public ArrayList<Long> neverShow = new ArrayList<>();
        /** Pinned dialog id to its position in the folder. */
        public LongSparseArray<Integer> pinnedDialogs = new LongSparseArray<>();

        /** The "All chats" folder, id 0. */
        public boolean isDefault() {
            return id == 0;
        }
    }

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

    public TLRPC.UserFull getUserFull(long id) {
        return userFulls.get(id);
    }

    /** Why the user can't be written to (the user's restriction for every platform), or null. */
    public String isUserContactBlocked(long userId, boolean check) {
        TLRPC.User user = getUser(userId);
        if (user == null || user.restriction_reason == null) return null;
        for (TLRPC.RestrictionReason reason : user.restriction_reason) {
            if ("all".equals(reason.platform) || "android".equals(reason.platform)) return reason.text;
        }
        return null;
    }

    /** Whether messages of the dialog may not be forwarded or saved. */
    public boolean isPeerNoForwards(long dialogId) {
        TLRPC.Chat chat = dialogId < 0 ? getChat(-dialogId) : null;
        return chat != null && chat.noforwards || org.telegram.owpengram.MeshCreativeProtection.protects(currentAccount, dialogId);
    }

    /** Hides sponsored messages for this account from now on. */
    public void disableAds(boolean send) {
        getMainSettings().edit().putBoolean("ads_disabled", true).apply();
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

    /** The loaded dialogs, pinned first in pin order, then the latest message first. */
    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        ArrayList<TLRPC.Dialog> list = new ArrayList<>(dialogs_dict.size());
        for (int i = 0; i < dialogs_dict.size(); i++) list.add(dialogs_dict.valueAt(i));
        Collections.sort(list, (a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : a.pinned && a.pinnedNum != b.pinnedNum ? Integer.compare(b.pinnedNum, a.pinnedNum) : Integer.compare(b.last_message_date, a.last_message_date));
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

    /**
     * Whether the chat the arguments name ({@code user_id} or {@code chat_id}) may be opened: it must
     * be known and carry no restriction; otherwise an alert from {@code fragment} says why.
     */
    public boolean checkCanOpenChat(android.os.Bundle args, org.telegram.ui.ActionBar.BaseFragment fragment) {
        if (args == null) return true;
        long userId = args.getLong("user_id", 0), chatId = args.getLong("chat_id", 0);
        TLRPC.User user = userId != 0 ? getUser(userId) : null;
        TLRPC.Chat chat = chatId != 0 ? getChat(chatId) : null;
        String reason = null;
        if (userId != 0 && user == null || chatId != 0 && chat == null) {
            reason = LocaleController.getString(R.string.NoResult);
        } else if (user != null && !user.restriction_reason.isEmpty()) {
            reason = user.restriction_reason.get(0).text;
        }
        if (reason == null) return true;
        if (fragment != null && fragment.getParentActivity() != null) {
            fragment.showDialog(new org.telegram.ui.ActionBar.AlertDialog.Builder(fragment.getParentActivity())
                    .setMessage(reason).setPositiveButton(LocaleController.getString(R.string.OK), null).create());
        }
        return false;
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
        dialogFiltersLimitDefault = config.optInt("dialog_filters_limit_default", 10);
        dialogFiltersLimitPremium = config.optInt("dialog_filters_limit_premium", 30);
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

    static {
        // What the server pushes without a request: updates with new messages from other users or devices.
        ConnectionsManager.setPushDelegate((account, constructor, stream) -> {
            TLRPC.Updates updates = TLRPC.Updates.TLdeserialize(stream, constructor, false);
            if (updates != null) getInstance(account).processUpdates(updates, false);
        });
    }

    /**
     * Applies updates from the server on the UI thread: keeps their users and chats, puts each new
     * message into its dialog (a new one if needed: top message, last message, unread count), posts
     * didReceiveNewMessages (dialog id, its new messages, false) per dialog, then dialogsNeedReload;
     * changed reactions post didUpdateReactions.
     */
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        if (updates == null) return;
        AndroidUtilities.runOnUIThread(() -> {
            putUsers(updates.users, false);
            putChats(updates.chats, false);
            LongSparseArray<ArrayList<MessageObject>> received = new LongSparseArray<>();
            ArrayList<MessageObject> incoming = new ArrayList<>();
            for (TLRPC.Update update : updates.updates) {
                if (update instanceof TLRPC.TL_updateMessageReactions) {
                    TLRPC.TL_updateMessageReactions reactions = (TLRPC.TL_updateMessageReactions) update;
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didUpdateReactions, DialogObject.getPeerDialogId(reactions.peer), reactions.msg_id, reactions.reactions);
                }
                if (!(update instanceof TLRPC.TL_updateNewMessage) || update.message == null) continue;
                long dialogId = MessageObject.getDialogId(update.message);
                update.message.dialog_id = dialogId;
                ArrayList<MessageObject> list = received.get(dialogId);
                if (list == null) received.put(dialogId, list = new ArrayList<>());
                MessageObject object = new MessageObject(currentAccount, update.message, false, true);
                list.add(object);
                if (!update.message.out) incoming.add(object);
                MessagesStorage.getInstance(currentAccount).setLastPtsValue(update.message.id);
                putDialogMessage(object);
            }
            NotificationCenter center = NotificationCenter.getInstance(currentAccount);
            for (int i = 0; i < received.size(); i++) center.postNotificationName(NotificationCenter.didReceiveNewMessages, received.keyAt(i), received.valueAt(i), false);
            if (received.size() > 0) center.postNotificationName(NotificationCenter.dialogsNeedReload);
            if (!incoming.isEmpty()) NotificationsController.getInstance(currentAccount).processNewMessages(incoming, true, false, null);
        });
    }

    /**
     * Puts a new message into its dialog, made when the account has none yet: its top and last
     * message, and one more unread when it is incoming. A message older than the top changes nothing.
     */
    public void putDialogMessage(MessageObject object) {
        TLRPC.Message message = object.messageOwner;
        long dialogId = MessageObject.getDialogId(message);
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog == null) {
            dialogs_dict.put(dialogId, dialog = new TLRPC.TL_dialog());
            dialog.id = dialogId;
        }
        if (message.id <= dialog.top_message) return;
        dialog.top_message = message.id;
        dialog.last_message_date = message.date;
        if (!message.out) dialog.unread_count++;
        ArrayList<MessageObject> last = new ArrayList<>();
        last.add(object);
        dialogMessage.put(dialogId, last);
    }

    /** True while the messages missed since the last seen one are being fetched. */
    public boolean gettingDifference;

    /**
     * Fetches the messages that arrived since the highest one the account has seen and applies them
     * as updates; the first fetch of an account only learns where to start. The connection reads
     * as updating meanwhile.
     */
    public void getDifference() {
        if (gettingDifference || !UserConfig.getInstance(currentAccount).isClientActivated()) return;
        gettingDifference = true;
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didUpdateConnectionState);
        TLRPC.TL_updates_getDifference req = new TLRPC.TL_updates_getDifference();
        req.pts = MessagesStorage.getInstance(currentAccount).getLastPtsValue();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                // seq carries the newest message id, so a first fetch starts from now.
                MessagesStorage.getInstance(currentAccount).setLastPtsValue(((TLRPC.Updates) response).seq);
                processUpdates((TLRPC.Updates) response, false);
            }
            AndroidUtilities.runOnUIThread(() -> {
                gettingDifference = false;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didUpdateConnectionState);
            });
        });
    }

    /** Loads the main list and the archive, each with its pinned dialogs, and the chat folders. */
    public void loadDialogs() {
        loadDialogs(0);
        loadDialogs(1);
        loadDialogFilters();
    }

    /**
     * Loads every dialog of a folder (0 the main list, 1 the archive) from the server page by page,
     * then its pinned dialogs in pin order. Dialogs of the folder that the server no longer lists
     * are dropped; secret chats and local channels stay.
     */
    public void loadDialogs(int folderId) {
        if (!UserConfig.getInstance(currentAccount).isClientActivated() || !loadingDialogs.add(folderId)) return;
        loadDialogsPage(folderId, UserConfig.getInstance(currentAccount).getClientUserId(), new TLRPC.TL_messages_dialogs(), 0, 0, new TLRPC.TL_inputPeerEmpty());
    }

    private void loadDialogsPage(int folderId, long owner, TLRPC.messages_Dialogs all, int offsetDate, int offsetId, TLRPC.InputPeer offsetPeer) {
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        req.folder_id = folderId;
        req.offset_date = offsetDate;
        req.offset_id = offsetId;
        req.offset_peer = offsetPeer;
        req.limit = DIALOGS_PAGE;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof TLRPC.messages_Dialogs) || owner != UserConfig.getInstance(currentAccount).getClientUserId()) {
                loadingDialogs.remove(folderId);
                return;
            }
            TLRPC.messages_Dialogs page = (TLRPC.messages_Dialogs) response;
            putUsers(page.users, false);
            putChats(page.chats, false);
            int known = all.dialogs.size();
            for (TLRPC.Dialog dialog : page.dialogs) {
                if (dialog.id == 0) dialog.id = DialogObject.getPeerDialogId(dialog.peer);
                boolean seen = false;
                for (int i = 0; i < known && !seen; i++) seen = all.dialogs.get(i).id == dialog.id;
                if (!seen) all.dialogs.add(dialog);
            }
            all.messages.addAll(page.messages);
            if (page.dialogs.size() >= DIALOGS_PAGE && all.dialogs.size() > known) {
                TLRPC.Dialog last = page.dialogs.get(page.dialogs.size() - 1);
                loadDialogsPage(folderId, owner, all, last.last_message_date, last.top_message, getInputPeer(last.id));
            } else {
                loadPinnedDialogs(folderId, owner, all);
            }
        }));
    }

    private void loadPinnedDialogs(int folderId, long owner, TLRPC.messages_Dialogs all) {
        TLRPC.TL_messages_getPinnedDialogs req = new TLRPC.TL_messages_getPinnedDialogs();
        req.folder_id = folderId;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingDialogs.remove(folderId);
            if (owner != UserConfig.getInstance(currentAccount).getClientUserId()) return;
            TLRPC.TL_messages_peerDialogs pinned = response instanceof TLRPC.TL_messages_peerDialogs ? (TLRPC.TL_messages_peerDialogs) response : null;
            if (pinned != null) {
                putUsers(pinned.users, false);
                putChats(pinned.chats, false);
                all.messages.addAll(pinned.messages);
            }
            applyDialogs(folderId, all, pinned == null ? null : pinned.dialogs);
        }));
    }

    /**
     * Puts a loaded folder into dialogs_dict and dialogMessage. Without a pinned list (the server
     * did not answer it) the pinned flags and order of the dialog list are kept.
     */
    private void applyDialogs(int folderId, TLRPC.messages_Dialogs all, ArrayList<TLRPC.Dialog> pinned) {
        ArrayList<TLRPC.Dialog> list = new ArrayList<>(all.dialogs);
        if (pinned != null) {
            for (TLRPC.Dialog dialog : list) dialog.pinned = false;
            for (TLRPC.Dialog dialog : pinned) {
                if (dialog.id == 0) dialog.id = DialogObject.getPeerDialogId(dialog.peer);
                list.removeIf(item -> item.id == dialog.id);
                dialog.pinned = true;
            }
            list.addAll(0, pinned);
        }
        HashMap<Long, TLRPC.Message> tops = new HashMap<>();
        for (TLRPC.Message message : all.messages) {
            TLRPC.Message old = tops.get(MessageObject.getDialogId(message));
            if (old == null || old.id < message.id) tops.put(MessageObject.getDialogId(message), message);
        }
        HashSet<Long> listed = new HashSet<>();
        int pinnedCount = 0;
        for (TLRPC.Dialog dialog : list) if (dialog.pinned) pinnedCount++;
        for (TLRPC.Dialog dialog : list) {
            dialog.folder_id = folderId;
            dialog.pinnedNum = dialog.pinned ? pinnedCount-- : 0;
            listed.add(dialog.id);
            dialogs_dict.put(dialog.id, dialog);
            TLRPC.Message top = tops.get(dialog.id);
            if (top != null) {
                ArrayList<MessageObject> messages = new ArrayList<>();
                messages.add(new MessageObject(currentAccount, top, false, false));
                dialogMessage.put(dialog.id, messages);
            }
        }
        for (int i = dialogs_dict.size() - 1; i >= 0; i--) {
            TLRPC.Dialog dialog = dialogs_dict.valueAt(i);
            if (dialog.folder_id != folderId || listed.contains(dialog.id) || DialogObject.isEncryptedDialog(dialog.id) || isAdvertisingDialog(dialog.id)) continue;
            dialogMessage.remove(dialog.id);
            dialogs_dict.removeAt(i);
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    /**
     * Loads the account's chat folders into dialogFilters and dialogFiltersById, in the server's
     * order. Folders beyond the premium or default folder limit are locked.
     */
    public void loadDialogFilters() {
        if (dialogFiltersRequest != 0 || !UserConfig.getInstance(currentAccount).isClientActivated()) return;
        long owner = UserConfig.getInstance(currentAccount).getClientUserId();
        dialogFiltersRequest = ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_messages_getDialogFilters(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            dialogFiltersRequest = 0;
            if (!(response instanceof TLRPC.TL_messages_dialogFilters) || owner != UserConfig.getInstance(currentAccount).getClientUserId()) return;
            int limit = UserConfig.getInstance(currentAccount).isPremium() ? dialogFiltersLimitPremium : dialogFiltersLimitDefault;
            dialogFilters.clear();
            dialogFiltersById.clear();
            for (TLRPC.TL_dialogFilter remote : ((TLRPC.TL_messages_dialogFilters) response).filters) {
                DialogFilter filter = new DialogFilter();
                filter.id = remote.id;
                filter.flags = remote.flags;
                filter.color = remote.color;
                filter.title_noanimate = remote.title_noanimate;
                filter.name = remote.title == null || remote.title.text == null ? "" : remote.title.text;
                if (remote.title != null) filter.entities = new ArrayList<>(remote.title.entities);
                for (int i = 0; i < remote.pinned_peers.size(); i++) {
                    long id = peerDialogId(remote.pinned_peers.get(i));
                    filter.pinnedDialogs.put(id, i);
                    filter.alwaysShow.add(id);
                }
                for (TLRPC.InputPeer peer : remote.include_peers) {
                    long id = peerDialogId(peer);
                    if (!filter.alwaysShow.contains(id)) filter.alwaysShow.add(id);
                }
                for (TLRPC.InputPeer peer : remote.exclude_peers) filter.neverShow.add(peerDialogId(peer));
                filter.locked = !filter.isDefault() && dialogFilters.size() >= limit;
                dialogFilters.add(filter);
                dialogFiltersById.put(filter.id, filter);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        }));
    }

    private long peerDialogId(TLRPC.InputPeer peer) {
        if (peer instanceof TLRPC.TL_inputPeerSelf) return UserConfig.getInstance(currentAccount).getClientUserId();
        if (peer == null) return 0;
        return peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    private TLRPC.TL_inputDialogPeer inputDialogPeer(long dialogId, TLRPC.InputPeer peer) {
        TLRPC.TL_inputDialogPeer dialogPeer = new TLRPC.TL_inputDialogPeer();
        dialogPeer.peer = peer != null ? peer : getInputPeer(dialogId);
        return dialogPeer;
    }

    /** Sends a request whose failure means the local state is wrong: the folder is then loaded again. */
    private void sendOrReload(TLObject req, int folderId) {
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error != null) loadDialogs(folderId);
            else if (response instanceof TLRPC.Updates) {
                putUsers(((TLRPC.Updates) response).users, false);
                putChats(((TLRPC.Updates) response).chats, false);
            } else if (response instanceof TLRPC.TL_messages_affectedHistory && ((TLRPC.TL_messages_affectedHistory) response).offset > 0) {
                sendOrReload(req, folderId);
            }
        }));
    }

    /** Whether the dialog is one of the local channels of {@link ClientAdvertiserChannel}. */
    public boolean isAdvertisingDialog(long dialogId) {
        return ClientAdvertiserChannel.isDialog(dialogId);
    }

    /**
     * Pins or unpins a loaded dialog at once and on the server (secret chats only here). A new pin
     * takes position pinnedNum, or goes on top when it is negative; peer names the dialog to the
     * server when given. False when nothing changed.
     */
    public boolean pinDialog(long dialogId, boolean pin, TLRPC.InputPeer peer, int pinnedNum) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog == null || dialog.pinned == pin) return false;
        int top = 0;
        for (TLRPC.Dialog item : getDialogs(dialog.folder_id)) if (item.pinned) top = Math.max(top, item.pinnedNum);
        dialog.pinned = pin;
        dialog.pinnedNum = !pin ? 0 : pinnedNum >= 0 ? pinnedNum : top + 1;
        if (!DialogObject.isEncryptedDialog(dialogId)) {
            TLRPC.TL_messages_toggleDialogPin req = new TLRPC.TL_messages_toggleDialogPin();
            req.pinned = pin;
            req.peer = inputDialogPeer(dialogId, peer);
            sendOrReload(req, dialog.folder_id);
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        return true;
    }

    /**
     * Sends the pinned order of a folder to the server, the first one on top: order when given
     * (applied locally as well), else the loaded pinned dialogs in their order; secret chats are
     * pinned locally only. taskId is not used: nothing is kept to resend later.
     */
    public void reorderPinnedDialogs(int folderId, ArrayList<TLRPC.InputDialogPeer> order, long taskId) {
        TLRPC.TL_messages_reorderPinnedDialogs req = new TLRPC.TL_messages_reorderPinnedDialogs();
        req.folder_id = folderId;
        req.force = true;
        if (order != null) {
            for (int i = 0; i < order.size(); i++) {
                TLRPC.Dialog dialog = dialogs_dict.get(peerDialogId(order.get(i).peer));
                if (dialog == null) continue;
                dialog.pinned = true;
                dialog.pinnedNum = order.size() - i;
            }
            req.order.addAll(order);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        } else {
            for (TLRPC.Dialog dialog : getDialogs(folderId)) {
                if (dialog.pinned && !DialogObject.isEncryptedDialog(dialog.id) && !(dialog instanceof TLRPC.TL_dialogFolder)) req.order.add(inputDialogPeer(dialog.id, null));
            }
        }
        sendOrReload(req, folderId);
    }

    /**
     * Moves a loaded dialog to the main list (0) or the archive (1) at once and on the server. The
     * moved dialog is unpinned, unless pinnedNum is not negative: then it is pinned at that position.
     * taskId is not used.
     */
    public void addDialogToFolder(long dialogId, int folderId, int pinnedNum, long taskId) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog == null || dialog.folder_id == folderId) return;
        int oldFolder = dialog.folder_id;
        dialog.folder_id = folderId;
        dialog.pinned = false;
        dialog.pinnedNum = 0;
        if (!DialogObject.isEncryptedDialog(dialogId)) {
            TLRPC.TL_folders_editPeerFolders req = new TLRPC.TL_folders_editPeerFolders();
            TLRPC.TL_inputFolderPeer folderPeer = new TLRPC.TL_inputFolderPeer();
            folderPeer.peer = getInputPeer(dialogId);
            folderPeer.folder_id = folderId;
            req.folder_peers.add(folderPeer);
            sendOrReload(req, oldFolder);
        }
        if (pinnedNum >= 0) pinDialog(dialogId, true, null, pinnedNum);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    /** Puts the manual unread mark on a loaded dialog at once and on the server. taskId is not used. */
    public void markDialogAsUnread(long dialogId, TLRPC.InputPeer peer, long taskId) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog == null) return;
        dialog.unread_mark = true;
        if (!DialogObject.isEncryptedDialog(dialogId)) {
            TLRPC.TL_messages_markDialogUnread req = new TLRPC.TL_messages_markDialogUnread();
            req.unread = true;
            req.peer = inputDialogPeer(dialogId, peer);
            sendOrReload(req, dialog.folder_id);
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    /** Whether the dialog is a supergroup with topics. */
    public boolean isForum(long dialogId) {
        TLRPC.Chat chat = DialogObject.isChatDialog(dialogId) ? getChat(-dialogId) : null;
        return chat != null && chat.forum;
    }

    /** Whether the dialog is a channel's direct-messages chat that this account manages. */
    public boolean isMonoForumWithManageRights(long dialogId) {
        TLRPC.Chat chat = DialogObject.isChatDialog(dialogId) ? getChat(-dialogId) : null;
        return chat != null && chat.monoforum && chat.creator;
    }

    /** Reads every topic of a forum (or every thread of a direct-messages chat): the whole dialog, at once and on the server. */
    public void markAllTopicsAsRead(long dialogId) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog == null) return;
        dialog.unread_count = 0;
        dialog.unread_mark = false;
        dialog.read_inbox_max_id = Math.max(dialog.read_inbox_max_id, dialog.top_message);
        TLRPC.TL_messages_readHistory req = new TLRPC.TL_messages_readHistory();
        req.peer = getInputPeer(dialogId);
        req.max_id = dialog.top_message;
        sendOrReload(req, dialog.folder_id);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    /** Marks the mentions of a dialog (of one topic when topicId is not 0) as read on the server. */
    public void markMentionsAsRead(long dialogId, long topicId) {
        if (DialogObject.isEncryptedDialog(dialogId)) return;
        TLRPC.TL_messages_readMentions req = new TLRPC.TL_messages_readMentions();
        req.peer = getInputPeer(dialogId);
        req.top_msg_id = (int) topicId;
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        sendOrReload(req, dialog == null ? 0 : dialog.folder_id);
    }

    /**
     * Marks a dialog read up to message maxPositiveId at once and on the server (secret chats and
     * topics, threadId not 0, only here): its unread count drops by countDiff, or to 0 when countDiff
     * is 0, and its manual unread mark goes. maxNegativeId, maxDate, popup, readNow and
     * scheduledCount concern local and scheduled messages, which are not kept here.
     */
    public void markDialogAsRead(long dialogId, int maxPositiveId, int maxNegativeId, int maxDate, boolean popup, long threadId, int countDiff, boolean readNow, int scheduledCount) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog != null) {
            dialog.unread_count = countDiff > 0 ? Math.max(0, dialog.unread_count - countDiff) : 0;
            dialog.unread_mark = false;
            dialog.read_inbox_max_id = Math.max(dialog.read_inbox_max_id, Math.min(maxPositiveId, dialog.top_message));
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        }
        SpeechNotifications.read(currentAccount, dialogId, maxDate, maxPositiveId, false);
        if (maxPositiveId <= 0 || threadId != 0 || DialogObject.isEncryptedDialog(dialogId)) return;
        TLRPC.TL_messages_readHistory req = new TLRPC.TL_messages_readHistory();
        req.peer = getInputPeer(dialogId);
        req.max_id = maxPositiveId;
        sendOrReload(req, dialog == null ? 0 : dialog.folder_id);
    }

    /**
     * Deletes a dialog (onlyHistory 0), clears its history (1) or drops only its cached messages (2),
     * at once and on the server; revoke deletes the messages for the other side too. Deleting a
     * channel the account is still in leaves it.
     */
    public void deleteDialog(long dialogId, int onlyHistory, boolean revoke) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        int folderId = dialog == null ? 0 : dialog.folder_id;
        dialogMessage.remove(dialogId);
        // Its held read-aloud notifications go with the messages.
        if (onlyHistory != 2) SpeechNotifications.read(currentAccount, dialogId, 0, -1, false);
        if (onlyHistory == 0) {
            dialogs_dict.remove(dialogId);
        } else if (onlyHistory == 1 && dialog != null) {
            dialog.top_message = 0;
            dialog.unread_count = 0;
            dialog.unread_mark = false;
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        if (onlyHistory == 2 || DialogObject.isEncryptedDialog(dialogId)) return;
        TLRPC.Chat chat = DialogObject.isChatDialog(dialogId) ? getChat(-dialogId) : null;
        if (ChatObject.isChannel(chat) && onlyHistory == 0) {
            if (!chat.left) leaveChannel(chat, folderId);
            return;
        }
        TLRPC.TL_messages_deleteHistory req = new TLRPC.TL_messages_deleteHistory();
        req.peer = getInputPeer(dialogId);
        req.just_clear = onlyHistory == 1;
        req.revoke = revoke;
        sendOrReload(req, folderId);
    }

    private void leaveChannel(TLRPC.Chat chat, int folderId) {
        chat.left = true;
        TLRPC.TL_channels_leaveChannel req = new TLRPC.TL_channels_leaveChannel();
        TLRPC.TL_inputChannel channel = new TLRPC.TL_inputChannel();
        channel.channel_id = chat.id;
        channel.access_hash = chat.access_hash;
        req.channel = channel;
        sendOrReload(req, folderId);
    }

    /** Blocks a user or chat at once and on the server; a refusal unblocks it again. */
    public void blockPeer(long id) {
        if (blockePeers.indexOfKey(id) >= 0) return;
        blockePeers.put(id, 1);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.blockedUsersDidLoad);
        TLRPC.TL_contacts_block req = new TLRPC.TL_contacts_block();
        req.id = getInputPeer(id);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error == null) return;
            blockePeers.remove(id);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.blockedUsersDidLoad);
        }));
    }

    /**
     * Removes a user from a group, at once and on the server. When the user is the account itself it
     * leaves (a channel or supergroup, or a basic group) and the dialog goes from the list; with
     * forceDelete its history in a basic group is deleted as well. revoke deletes the removed user's
     * messages. Other users are removed from basic groups only; info, when given, is not changed.
     */
    public void deleteParticipantFromChat(long chatId, TLRPC.User user, TLRPC.ChatFull info, boolean forceDelete, boolean revoke) {
        TLRPC.Chat chat = getChat(chatId);
        if (chat == null || user == null) return;
        boolean self = user.id == UserConfig.getInstance(currentAccount).getClientUserId();
        if (ChatObject.isChannel(chat)) {
            if (self) deleteDialog(-chatId, 0, false);
            return;
        }
        TLRPC.TL_messages_deleteChatUser req = new TLRPC.TL_messages_deleteChatUser();
        req.chat_id = chatId;
        req.user_id = getInputUser(user.id);
        req.revoke_history = revoke;
        TLRPC.Dialog dialog = dialogs_dict.get(-chatId);
        sendOrReload(req, dialog == null ? 0 : dialog.folder_id);
        if (!self) return;
        chat.left = true;
        if (forceDelete) deleteDialog(-chatId, 0, false);
        else {
            dialogs_dict.remove(-chatId);
            dialogMessage.remove(-chatId);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        }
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
        dialogFilters.clear();
        dialogFiltersById.clear();
        loadingDialogs.clear();
        if (dialogFiltersRequest != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(dialogFiltersRequest, false);
            dialogFiltersRequest = 0;
        }
        promoDialogId = 0;
        appConfig = null;
        applyLimits();
        getMainSettings().edit().remove("appConfig").apply();
    }
}
