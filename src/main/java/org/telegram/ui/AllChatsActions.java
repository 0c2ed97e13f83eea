package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationsController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyParties;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AlertsCreator;

/**
 * Bulk chat-list actions shared by Telegram dialogs, Max chats and nearby peers. PIN, READ and the
 * other constants are menu ids, and each one also serves as the key of the flag it toggles.
 */
abstract class AllChatsActions {
    // A selected chat: a Telegram dialog, a Max chat or a nearby peer (private chat, party or room).
    static final class Target {
        /**
         * Telegram targets are bound to the account slot, the logged-in user and the server scope
         * at creation. valid() rejects the target if any of these has changed since.
         */
        final int account;
        final String server;
        final long owner;
        String max;
        final long id;
        final String peer;
        Target(int account, long id) {
            this.account = account;
            this.id = id;
            peer = null;
            owner = UserConfig.getInstance(account).getClientUserId();
            server = OwpengramServers.serverScopeKeyForAccount(account);
        }
        Target(String max, long id) {
            this.max = max;
            this.id = id;
            // Max targets carry a fixed marker account of -105, and nearby targets carry -1.
            // Telegram-only code paths must therefore test max and peer first, before using
            // account.
            account = -105;
            owner = 0L;
            peer = null;
            server = "max";
        }
        Target(String peer) {
            account = -1;
            owner = 0L;
            id = 0L;
            this.peer = peer;
            server = "";
        }
        /**
         * Keys never collide across kinds. "max:" and "nearby:" prefixes set those apart, and
         * Telegram keys include account, server, owner and id, for example "0:main:42:-100".
         */
        String key() {
            if (max != null) return "max:" + max + ":" + id;
            return peer != null ? "nearby:" + peer : account + ":" + server + ":" + owner + ":" + id;
        }
        boolean party() {
            return peer != null && peer.startsWith("party:");
        }
        String partyId() {
            return party() ? peer.substring(6) : "";
        }
        boolean room() {
            return "room".equals(peer);
        }
        /**
         * For nearby targets this is true whenever peer is set. The && chain applies only to
         * Telegram targets and also requires the dialog to still be loaded, which later code
         * relies on when it reads dialog fields without a null check.
         */
        boolean valid() {
            if (max != null) return maxChat() != null;
            return peer != null || UserConfig.getInstance(account).isClientActivated()
                && UserConfig.getInstance(account).getClientUserId() == owner
                && server.equals(OwpengramServers.serverScopeKeyForAccount(account))
                && MessagesController.getInstance(account).dialogs_dict.get(id) != null;
        }
        /**
         * For Max chats, FOLDER and PIN are never offered. Id 0 additionally excludes MUTE, DELETE
         * and ARCHIVE.
         */
        boolean supports(int param) {
            if (!valid()) return false;
            if (max != null) return param != AllChatsActions.FOLDER
                && param != AllChatsActions.PIN
                && (id != 0 || param != AllChatsActions.MUTE && param != AllChatsActions.DELETE && param != AllChatsActions.ARCHIVE);
            if (peer != null) return true;
            MessagesController controller = MessagesController.getInstance(account);
            TLRPC.Dialog dialog = controller.dialogs_dict.get(id);
            if (controller.isAdvertisingDialog(id) || dialog instanceof TLRPC.TL_dialogCommunity) return false;
            // Saved messages, service notifications, community and promo chats can't be archived, only unarchived
            if (param == AllChatsActions.ARCHIVE) return dialog.folder_id == 1 || (id != owner && id != 777000L && dialog.community_id == 0 && !controller.isPromoDialog(id, false));
            return param != AllChatsActions.MUTE || id != owner;
        }
        MaxModels.Chat maxChat() {
            MaxModels.Account maxAccount = MaxAccounts.get().account(max);
            return maxAccount == null ? null : maxAccount.chat(id);
        }
        /**
         * These are channels and public megagroups. Clearing them only drops the local cache,
         * which matches deleteDialog type 2 in remove().
         */
        boolean cacheOnly() {
            if (max == null && peer == null && DialogObject.isChatDialog(id)) {
                TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-id);
                return ChatObject.isChannel(chat) && (!chat.megagroup || ChatObject.isPublic(chat));
            }
            return false;
        }
        /**
         * For READ the flag means "unread": an unread count or a manual unread mark. It does not
         * mean "read".
         */
        boolean flag(int param) {
            if (max != null) {
                MaxModels.Chat chat = maxChat();
                return chat != null && (param == AllChatsActions.PIN ? chat.pinned : param == AllChatsActions.ARCHIVE ? chat.archived : param == AllChatsActions.MUTE ? chat.muted : param == AllChatsActions.READ && chat.unread > 0);
            }
            // Party and room flags live only in local preferences, keyed by party id or room and
            // by the action id.
            if (party()) return NearbySettings.preferences().getBoolean("party_list_" + partyId() + "_" + param, false);
            if (room()) return roomFlag(param);
            if (peer != null) {
                NearbyInbox.Peer item = NearbySession.get().inbox.peer(peer);
                return item != null && (param == AllChatsActions.PIN ? item.pinned
                    : param == AllChatsActions.ARCHIVE ? item.archived
                    : param == AllChatsActions.READ ? item.markedUnread || item.unread > 0
                    : NearbySettings.privateMuted(peer));
            }
            TLRPC.Dialog dialog = MessagesController.getInstance(account).dialogs_dict.get(id);
            return dialog != null && (param == AllChatsActions.PIN ? dialog.pinned
                : param == AllChatsActions.ARCHIVE ? dialog.folder_id == 1
                : param == AllChatsActions.READ ? dialog.unread_mark || dialog.unread_count > 0
                : MessagesController.getInstance(account).isDialogMuted(id, 0L));
        }
    }
    // Bulk actions applicable to the selected chats
    static final int PIN = 9801;
    static final int ARCHIVE = 9803;
    static final int FOLDER = 9804;
    static final int CLEAR = 9805;
    static final int DELETE = 9806;
    static final int READ = 9802;
    static final int MUTE = 9807;
    static boolean roomFlag(int param) {
        // The room counts as pinned until the user unpins it, because PIN defaults to true here.
        return param == MUTE ? NearbySettings.roomMuted() : NearbySettings.preferences().getBoolean("room_list_" + param, param == PIN);
    }
    static String folderKey(int account, int filter) {
        // The key includes the user id and server scope, so nearby folder membership does not
        // carry over to another login in the same slot.
        return "list_folder_" + account + "_" + UserConfig.getInstance(account).getClientUserId() + "_" + OwpengramServers.serverScopeKeyForAccount(account) + "_" + filter;
    }
    static boolean inFolder(String peer, int account, int filter) {
        Set<String> values = NearbySettings.preferences().getStringSet(folderKey(account, filter), Collections.EMPTY_SET);
        return values.contains(peer);
    }
    /**
     * Returns the value to apply. For READ, it marks unread only if no target is unread; otherwise
     * it marks all read. For the other actions it sets the flag if any target lacks it. For
     * example, with 3 chats of which 2 are pinned, it pins all 3.
     */
    static boolean desired(List<Target> list, int param) {
        if (param == READ) {
            for (Target item : list) if (item.flag(param)) return false;
            return true;
        } else {
            for (Target item : list) if (!item.flag(param)) return true;
            return false;
        }
    }
    static boolean available(List<Target> list, int param) {
        boolean supported = false;
        boolean local = false;
        boolean remote = false;
        for (Target item : list) {
            if (item.supports(param)) {
                supported = true;
                if (item.cacheOnly()) local = true; else remote = true;
            }
        }
        // CLEAR is hidden when cache-only and server-side chats are mixed, since a single
        // confirmation cannot describe both. This guarantees that all selected targets for CLEAR
        // share the cacheOnly() value of the first one.
        return supported && (param != CLEAR || !local || !remote);
    }
    static String label(List<Target> list, int param) {
        // remove is true when the action will set the flag, so it selects the "pin", "mark
        // unread", "archive" or "mute" wording.
        boolean remove = desired(list, param);
        return switch (param) {
            case PIN -> LocaleController.getString(remove ? R.string.PinToTop : R.string.UnpinFromTop);
            case READ -> LocaleController.getString(remove ? R.string.MarkAsUnread : R.string.MarkAsRead);
            case ARCHIVE -> LocaleController.getString(remove ? R.string.Archive : R.string.Unarchive);
            case FOLDER -> LocaleController.getString(R.string.FilterAddTo);
            case CLEAR -> LocaleController.getString(list.isEmpty() || !list.get(0).cacheOnly() ? R.string.ClearHistory : R.string.ClearHistoryCache);
            case DELETE -> LocaleController.getString(R.string.DeleteChatUser);
            case MUTE -> LocaleController.getString(remove ? R.string.MuteNotifications : R.string.UnmuteNotifications);
            default -> LocaleController.getString(R.string.Select);
        };
    }
    static int icon(int param) {
        return switch (param) {
            case PIN -> R.drawable.msg_pin;
            case READ -> R.drawable.msg_markunread;
            case ARCHIVE -> R.drawable.msg_archive;
            case FOLDER -> R.drawable.msg_addfolder;
            case CLEAR -> R.drawable.msg_clear;
            case DELETE -> R.drawable.msg_delete;
            case MUTE -> R.drawable.msg_mute;
            default -> R.drawable.msg_select;
        };
    }
    static void run(BaseFragment fragment, List<Target> list, int param, Runnable callback) {
        ArrayList<Target> selected = new ArrayList<>();
        // Does nothing, not even the callback, when no selected target supports the action.
        if (!available(list, param)) return;
        for (Target item : list) if (item.supports(param)) selected.add(item);
        if (selected.isEmpty()) {
            callback.run();
            return;
        }
        if (param == FOLDER) {
            folders(fragment, selected, callback);
            return;
        }
        if (param == DELETE || param == CLEAR) {
            // Single-item delete and clear get a confirmation specific to their kind. Several
            // items share the generic alert below.
            if (selected.size() == 1 && selected.get(0).max != null) {
                Target item = selected.get(0);
                fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity()).setTitle(label(selected, param)).setMessage(LocaleController.getString(R.string.MaxChatRemoveConfirm))
                    .setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> MaxAccounts.get().clear(item.max, item.id, param == DELETE, (state, error) -> {
                        if (error != null) AlertsCreator.showSimpleAlert(fragment, LocaleController.getString(R.string.MaxRequestFailed));
                        callback.run();
                    }))
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null).create());
                return;
            }
            if (selected.size() == 1 && selected.get(0).party()) {
                Target item = selected.get(0);
                NearbyParties.Party party = NearbySession.get().parties.party(item.partyId());
                // If the party has disappeared, nothing is shown and the callback does not run.
                if (party != null) {
                    // The owner closes the party for everyone, while other members only leave it.
                    boolean owner = party.owner.equals(NearbySession.get().identity());
                    fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity()).setTitle(LocaleController.getString(param == CLEAR ? R.string.ClearHistory : owner ? R.string.TgPartyClose : R.string.TgPartyLeave))
                        .setMessage(LocaleController.getString(param == CLEAR ? R.string.ClearHistory : owner ? R.string.TgPartyCloseInfo : R.string.TgPartyLeaveInfo))
                        .setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> {
                            remove(item, param == CLEAR, false);
                            callback.run();
                        }).setNegativeButton(LocaleController.getString(R.string.Cancel), null).create());
                }
                return;
            } else if (selected.size() == 1 && selected.get(0).peer != null && !selected.get(0).room()) {
                Target item = selected.get(0);
                NearbyInbox.Peer row = NearbySession.get().inbox.peer(item.peer);
                // As with parties, a missing inbox row shows nothing and skips the callback.
                if (row != null) NearbyPrivateChatMenu.confirm(fragment, row, param == DELETE, forEveryone -> {
                    remove(item, param == CLEAR, forEveryone);
                    callback.run();
                });
                return;
            } else if (selected.size() == 1 && selected.get(0).peer == null && selected.get(0).max == null) {
                Target item = selected.get(0);
                MessagesController controller = MessagesController.getInstance(item.account);
                TLRPC.EncryptedChat encrypted = DialogObject.isEncryptedDialog(item.id) ? controller.getEncryptedChat(DialogObject.getEncryptedChatId(item.id)) : null;
                TLRPC.User user = encrypted != null ? controller.getUser(encrypted.user_id) : DialogObject.isUserDialog(item.id) ? controller.getUser(item.id) : null;
                TLRPC.Chat chat = DialogObject.isChatDialog(item.id) ? controller.getChat(-item.id) : null;
                // The alert resolves users and chats through its fragment's account, hence the
                // scoped proxy for the target's account.
                AlertsCreator.createClearOrDeleteDialogAlert(scoped(fragment, item.account), param == CLEAR, chat, user, encrypted != null, param == DELETE, false, false, forEveryone -> {
                    // The target may have become invalid while the dialog was open.
                    if (item.valid()) remove(item, param == CLEAR, forEveryone);
                    callback.run();
                });
                return;
            }
            // Relies on available(): for CLEAR, every item has the first item's cacheOnly(), so
            // one count describes them all.
            AlertsCreator.createClearOrDeleteDialogsAlert(fragment, param == CLEAR, param == DELETE, selected.get(0).cacheOnly() ? selected.size() : 0, selected.size(), false, forEveryone -> {
                for (Target item : selected) {
                    if (!item.valid()) continue;
                    if (item.max != null) MaxAccounts.get().clear(item.max, item.id, param == DELETE, (state, error) -> {
                        if (error != null) AlertsCreator.showSimpleAlert(fragment, LocaleController.getString(R.string.MaxRequestFailed));
                        callback.run();
                    });
                    else remove(item, param == CLEAR, false);
                }
                callback.run();
            }, fragment.getResourceProvider());
            return;
        }
        boolean enable = desired(selected, param);
        // The limit is checked for the whole selection before anything is pinned, so either all
        // targets are pinned or none.
        if (param == PIN && enable && !canPin(fragment, selected)) return;
        for (Target item : selected) {
            // Targets can go stale between selection and execution, for example after logout or
            // deletion.
            if (!item.valid()) continue;
            if (item.max != null) {
                MaxAccounts accounts = MaxAccounts.get();
                // This runs the callback again on each completed Max request, in addition to the
                // final call below. Callers must tolerate several calls.
                MaxConnection.Callback done = (state, error) -> {
                    if (error != null) AlertsCreator.showSimpleAlert(fragment, LocaleController.getString(R.string.MaxRequestFailed));
                    callback.run();
                };
                if (param == PIN || param == ARCHIVE) accounts.localChat(item.max, item.id, param == PIN ? "localPinned" : "localArchived", enable, done);
                else if (param == MUTE) accounts.mute(item.max, item.id, enable, done);
                else if (enable) accounts.unread(item.max, item.id, done);
                else {
                    // maxChat() is non-null here because valid() just passed for this Max target.
                    JSONObject lastMessage = item.maxChat().raw.optJSONObject("lastMessage");
                    if (lastMessage != null) accounts.read(item.max, item.id, lastMessage.optString("id"), lastMessage.optLong("time"));
                }
                continue;
            }
            if (item.party()) {
                NearbySettings.preferences().edit().putBoolean("party_list_" + item.partyId() + "_" + param, enable).apply();
                continue;
            }
            if (item.room()) {
                if (param == MUTE) NearbySession.get().muteRoom(enable);
                else NearbySettings.preferences().edit().putBoolean("room_list_" + param, enable).apply();
                continue;
            }
            if (item.peer != null) {
                NearbySession nearby = NearbySession.get();
                if (param == MUTE) nearby.mutePrivate(item.peer, enable);
                else nearby.mesh.privateChatAction(item.peer, param == PIN ? "pin" : param == ARCHIVE ? "archive" : enable ? "unread" : "read", enable + "");
                continue;
            }
            MessagesController controller = MessagesController.getInstance(item.account);
            TLRPC.Dialog dialog = controller.dialogs_dict.get(item.id);
            if (param == PIN) {
                controller.pinDialog(item.id, enable, null, -1);
                // Pinning changes the pinned order, so it is pushed for the dialog's folder.
                controller.reorderPinnedDialogs(dialog.folder_id, null, 0);
            } else if (param == ARCHIVE)
                controller.addDialogToFolder(item.id, enable ? 1 : 0, -1, 0);
            else if (param == MUTE)
                NotificationsController.getInstance(item.account).setDialogNotificationsSettings(item.id, 0, enable ? 3 : 4);
            else if (enable)
                controller.markDialogAsUnread(item.id, null, 0);
            else {
                if (controller.isForum(item.id) || controller.isMonoForumWithManageRights(item.id)) controller.markAllTopicsAsRead(item.id);
                controller.markMentionsAsRead(item.id, 0);
                // With no top message there is nothing to read up to. The unread mark is cleared
                // directly on the server, and the local state is marked read up to
                // Integer.MAX_VALUE. Encrypted chats have no server-side mark.
                if (dialog.top_message == 0 && !DialogObject.isEncryptedDialog(item.id)) {
                    TLRPC.TL_messages_markDialogUnread request = new TLRPC.TL_messages_markDialogUnread();
                    TLRPC.TL_inputDialogPeer peer = new TLRPC.TL_inputDialogPeer();
                    peer.peer = controller.getInputPeer(item.id);
                    request.peer = peer;
                    request.unread = false;
                    ConnectionsManager.getInstance(item.account).sendRequest(request, null);
                    controller.markDialogAsRead(item.id, Integer.MAX_VALUE, 0, dialog.last_message_date, false, 0, 0, true, 0);
                } else controller.markDialogAsRead(item.id, dialog.top_message, dialog.top_message, dialog.last_message_date, false, 0, 0, true, 0);
            }
        }
        callback.run();
    }
    /**
     * Counts, per account, folder and encrypted/non-encrypted group, the new pins plus those
     * already pinned, and compares the total with the premium or default limit. For example, with
     * limit 5, 4 pinned and 2 new, the total of 6 exceeds the limit and is rejected. Targets
     * already pinned are not counted again.
     */
    private static boolean canPin(BaseFragment fragment, List<Target> list) {
        Map<String, Integer> used = new HashMap<>();
        for (Target item : list) {
            if (item.max != null) continue;
            if (item.peer != null || item.flag(PIN)) continue;
            MessagesController controller = MessagesController.getInstance(item.account);
            TLRPC.Dialog current = controller.dialogs_dict.get(item.id);
            int folder = current.folder_id;
            boolean encrypted = DialogObject.isEncryptedDialog(item.id);
            String key = item.account + ":" + folder + ":" + encrypted;
            // Counting accumulates across targets that share a group, so each new pin in a group
            // raises the running total.
            int pinned = used.getOrDefault(key, 0) + 1;
            used.put(key, pinned);
            ArrayList<TLRPC.Dialog> dialogs = controller.getDialogs(folder);
            for (TLRPC.Dialog dialog : dialogs) if (!(dialog instanceof TLRPC.TL_dialogFolder) && dialog.pinned && DialogObject.isEncryptedDialog(dialog.id) == encrypted) pinned++;
            boolean premium = UserConfig.getInstance(item.account).isPremium();
            int limit = folder == 1 ? (premium ? controller.maxFolderPinnedDialogsCountPremium : controller.maxFolderPinnedDialogsCountDefault) : (premium ? controller.maxPinnedDialogsCountPremium : controller.maxPinnedDialogsCountDefault);
            if (pinned > limit) {
                AlertsCreator.showSimpleAlert(fragment, LocaleController.formatString("PinFolderLimitReached", R.string.PinFolderLimitReached, LocaleController.formatPluralString("Chats", limit)));
                return false;
            }
        }
        return true;
    }
    /**
     * both means "for everyone" and applies only where the path uses it.
     */
    private static void remove(Target target, boolean clear, boolean both) {
        if (target.max != null) {
            MaxAccounts.get().clear(target.max, target.id, !clear, (state, error) -> {});
            return;
        }
        if (target.peer != null) {
            NearbySession nearby = NearbySession.get();
            if (target.party()) {
                NearbyParties.Party party = nearby.parties.party(target.partyId());
                if (party == null) return;
                if (!clear) {
                    nearby.mesh.leaveParty(party.id);
                    return;
                }
                // The ids are copied first, so the loop does not walk the live key set while the
                // delete actions may change it.
                ArrayList<String> ids = new ArrayList<>(nearby.parties.timeline(party.id, party.general).entries.keySet());
                for (String id : ids) nearby.mesh.partyMessageAction(party.id, party.general, id, "delete", "", false);
                return;
            }
            if (target.room()) {
                ArrayList<String> ids = new ArrayList<>(nearby.timeline.entries.keySet());
                for (String id : ids) nearby.mesh.messageAction(id, "delete", "", false);
                // Clearing the room also drops its manual unread mark. Deleting it additionally
                // hides the room.
                NearbySettings.preferences().edit().putBoolean("room_list_" + READ, false).apply();
                if (!clear) NearbySettings.setVisible(false);
                return;
            }
            nearby.mesh.privateChatAction(target.peer, clear ? "clear" : "delete", both + "");
            return;
        }
        MessagesController controller = MessagesController.getInstance(target.account);
        TLRPC.Chat chat = DialogObject.isChatDialog(target.id) ? controller.getChat(-target.id) : null;
        // Cache-only chats clear with type 2, all others with type 1.
        if (clear) controller.deleteDialog(target.id, ChatObject.isChannel(chat) && (!chat.megagroup || ChatObject.isPublic(chat)) ? 2 : 1, both);
        else if (chat == null || ChatObject.isNotInChat(chat)) {
            controller.deleteDialog(target.id, 0, both);
            TLRPC.User user = controller.getUser(target.id);
            // Deleting a bot chat for both sides also blocks the bot, except for the support user.
            if (user != null && user.bot && both && !MessagesController.isSupportUser(user)) controller.blockPeer(target.id);
        } else controller.deleteParticipantFromChat(chat.id, UserConfig.getInstance(target.account).getCurrentUser(), null, both, false);
    }
    // Proxy fragment that shows dialogs through the host but resolves data for the given account
    private static BaseFragment scoped(BaseFragment fragment, int account) {
        // Only the activity, dialog display and resources are forwarded to the host. Data lookups
        // use the account set below.
        BaseFragment scoped = new BaseFragment() {
            @Override
            public Activity getParentActivity() {
                return fragment.getParentActivity();
            }
            @Override
            public Dialog showDialog(Dialog dialog) {
                return fragment.showDialog(dialog);
            }
            @Override
            public Theme.ResourcesProvider getResourceProvider() {
                return fragment.getResourceProvider();
            }
        };
        scoped.setCurrentAccount(account);
        return scoped;
    }
    /**
     * Returns false without saving anything when the Telegram chat limit would be exceeded.
     * Targets of other accounts are ignored, and nearby peers are stored in local preferences
     * beside the server-side filter.
     */
    static boolean addToFolder(BaseFragment fragment, int account, MessagesController.DialogFilter filter, List<Target> list) {
        ArrayList<Long> included = new ArrayList<>(filter.alwaysShow);
        ArrayList<Long> excluded = new ArrayList<>(filter.neverShow);
        Set<String> nearby = new HashSet<>(NearbySettings.preferences().getStringSet(folderKey(account, filter.id), Collections.EMPTY_SET));
        for (Target target : list) {
            if (!target.valid()) continue;
            if (target.peer == null && target.account != account) continue;
            if (target.peer != null) nearby.add(target.peer);
            else {
                long id = target.id;
                // Encrypted chats are added to the filter as their user's id.
                if (DialogObject.isEncryptedDialog(id)) {
                    TLRPC.EncryptedChat chat = MessagesController.getInstance(account).getEncryptedChat(DialogObject.getEncryptedChatId(id));
                    if (chat == null) continue;
                    id = chat.user_id;
                }
                if (!included.contains(id)) included.add(id);
                excluded.remove(id);
            }
        }
        int limit = UserConfig.getInstance(account).isPremium() ? MessagesController.getInstance(account).dialogFiltersChatsLimitPremium : MessagesController.getInstance(account).dialogFiltersChatsLimitDefault;
        // Only Telegram ids count toward the limit. Nearby peers are not counted.
        if (included.size() > limit) {
            AlertsCreator.showSimpleAlert(fragment, LocaleController.formatString("PinFolderLimitReached", R.string.PinFolderLimitReached, LocaleController.formatPluralString("Chats", limit)));
            return false;
        }
        FilterCreateActivity.saveFilterToServer(filter, filter.flags, filter.name, filter.entities, filter.title_noanimate, filter.color, included, excluded, filter.pinnedDialogs, false, false, true, true, false, fragment, null, account);
        NearbySettings.preferences().edit().putStringSet(folderKey(account, filter.id), nearby).apply();
        return true;
    }
    private static void folders(BaseFragment fragment, ArrayList<Target> list, Runnable callback) {
        ArrayList<CharSequence> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        // Only activated slots below 50 are listed. Labels and actions are filled in parallel, so
        // the picked index maps straight to its action.
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (!UserConfig.getInstance(account).isClientActivated()) continue;
            long owner = UserConfig.getInstance(account).getClientUserId();
            ArrayList<Target> selected = new ArrayList<>();
            // Nearby peers go to every account's folders, so the first folder chosen takes all of
            // them.
            for (Target target : list) if (target.peer != null || target.account == account) selected.add(target);
            if (selected.isEmpty()) continue;
            String scope = OwpengramServers.getServerForAccount(account).name;
            for (MessagesController.DialogFilter filter : MessagesController.getInstance(account).dialogFilters) {
                if (filter.isDefault() || filter.locked) continue;
                labels.add(filter.name + " · " + scope);
                ArrayList<Target> selectedCopy = selected;
                int accountCopy = account;
                actions.add(() -> {
                    // At click time the account may have switched user, or the filter may have
                    // been replaced. In either case nothing happens.
                    if (UserConfig.getInstance(accountCopy).getClientUserId() != owner || MessagesController.getInstance(accountCopy).dialogFiltersById.get(filter.id) != filter) return;
                    if (addToFolder(fragment, accountCopy, filter, selectedCopy)) {
                        // Chats of other accounts are offered in a follow-up picker
                        if (selectedCopy.size() < list.size()) {
                            ArrayList<Target> rest = new ArrayList<>(list);
                            // This also removes the nearby peers already handled, so they are not
                            // offered again.
                            rest.removeAll(selectedCopy);
                            folders(fragment, rest, callback);
                        } else callback.run();
                    }
                });
            }
            labels.add(LocaleController.getString(R.string.FilterNew) + " · " + scope);
            int accountCopy = account;
            ArrayList<Target> selectedCopy = selected;
            // Only Telegram ids are passed to the editor. Nearby peers are saved under the new
            // filter's id once it is saved.
            actions.add(() -> {
                if (UserConfig.getInstance(accountCopy).getClientUserId() != owner) return;
                ArrayList<Long> ids = new ArrayList<>();
                for (Target target : selectedCopy) if (target.peer == null && target.valid()) ids.add(target.id);
                FilterCreateActivity create = new FilterCreateActivity(null, ids, accountCopy);
                create.setOnFilterSaved(filter -> {
                    Set<String> nearby = new HashSet<>();
                    for (Target target : selectedCopy) if (target.peer != null) nearby.add(target.peer);
                    NearbySettings.preferences().edit().putStringSet(folderKey(accountCopy, filter.id), nearby).apply();
                });
                create.setAccountNavigationScope(accountCopy);
                fragment.presentFragment(create);
                // The callback runs as soon as the editor opens, not when the folder is saved.
                callback.run();
            });
        }
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider()).setTitle(LocaleController.getString(R.string.FilterAddTo))
            .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run())
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null).create());
    }
}
