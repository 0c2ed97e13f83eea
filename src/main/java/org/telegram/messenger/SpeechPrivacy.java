package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decides whether the text of a message may leave the device for external speech providers:
 * messages of public broadcast channels always may, messages of groups only after the user allowed
 * that group, private and secret chats never. Allowed groups are kept in the "speech" preferences
 * under "external_groups" as keys "&lt;own user id&gt;:&lt;dialog id&gt;".
 */
public final class SpeechPrivacy {
    private static final String ALLOWED = "external_groups";

    /** Bumped on every change of the allowed groups; work started under an older value is stale. */
    public static final AtomicInteger generation = new AtomicInteger();

    /** The privacy class of one dialog seen from one account. */
    public static final class Scope {
        public final String key;
        public final boolean external;
        public final boolean publicChannel;

        Scope(String key, boolean external, boolean publicChannel) {
            this.key = key;
            this.external = external;
            this.publicChannel = publicChannel;
        }
    }

    /** A group chat of an activated account that the user can allow. */
    public static final class Group {
        public final String key;
        public final String title;
        public final String account;

        Group(String key, String title, String account) {
            this.key = key;
            this.title = title;
            this.account = account;
        }
    }

    private SpeechPrivacy() {
    }

    public static Scope scope(MessageObject message) {
        if (message == null || message.messageOwner == null) return new Scope("", false, false);
        long dialogId = message.getDialogId();
        String key = key(message.currentAccount, dialogId);
        TLRPC.Chat chat = DialogObject.isChatDialog(dialogId) ? MessagesController.getInstance(message.currentAccount).getChat(-dialogId) : null;
        if (chat == null) return new Scope(key, false, false);
        boolean publicChannel = isBroadcast(chat) && ChatObject.isPublic(chat);
        return new Scope(key, publicChannel || !isBroadcast(chat) && allowed(key), publicChannel);
    }

    /** The groups (basic groups and supergroups) in the loaded dialogs of every activated account. */
    public static ArrayList<Group> groups() {
        ArrayList<Group> groups = new ArrayList<>();
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            UserConfig config = UserConfig.getInstance(a);
            if (!config.isClientActivated()) continue;
            TLRPC.User self = config.getCurrentUser();
            String account = self != null ? UserObject.getUserName(self) : Long.toString(config.getClientUserId());
            MessagesController controller = MessagesController.getInstance(a);
            for (TLRPC.Dialog dialog : controller.getAllDialogs()) {
                TLRPC.Chat chat = DialogObject.isChatDialog(dialog.id) ? controller.getChat(-dialog.id) : null;
                if (chat == null || isBroadcast(chat) || ChatObject.isNotInChat(chat)) continue;
                groups.add(new Group(key(a, dialog.id), chat.title == null ? "" : chat.title, account));
            }
        }
        return groups;
    }

    public static synchronized void allow(Group group, boolean allow) {
        Set<String> keys = new HashSet<>(preferences().getStringSet(ALLOWED, new HashSet<>()));
        if (allow ? !keys.add(group.key) : !keys.remove(group.key)) return;
        preferences().edit().putStringSet(ALLOWED, keys).apply();
        generation.incrementAndGet();
    }

    public static boolean allowed(String key) {
        return preferences().getStringSet(ALLOWED, new HashSet<>()).contains(key);
    }

    /** The number of allowed groups. */
    public static int selected() {
        return preferences().getStringSet(ALLOWED, new HashSet<>()).size();
    }

    private static boolean isBroadcast(TLRPC.Chat chat) {
        return ChatObject.isChannel(chat) && !chat.megagroup;
    }

    private static String key(int account, long dialogId) {
        return UserConfig.getInstance(account).getClientUserId() + ":" + dialogId;
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("speech", Context.MODE_PRIVATE);
    }
}
