package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.Collection;

/**
 * Dialog ids: a user's dialog is the user id (positive), a group's or channel's is the negated
 * chat id, and a secret chat's is {@link #ENCRYPTED_BASE} plus the unsigned encrypted chat id, far
 * below any negated chat id.
 */
public class DialogObject {
    static final long ENCRYPTED_BASE = -(1L << 60);

    public static boolean isEncryptedDialog(long dialogId) {
        return dialogId >= ENCRYPTED_BASE && dialogId < ENCRYPTED_BASE + (1L << 32);
    }

    public static long makeEncryptedDialogId(int chatId) {
        return ENCRYPTED_BASE + (chatId & 0xffffffffL);
    }

    public static int getEncryptedChatId(long dialogId) {
        return (int) (dialogId - ENCRYPTED_BASE);
    }

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0;
    }

    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0 && !isEncryptedDialog(dialogId);
    }

    public static long getPeerDialogId(TLRPC.Peer peer) {
        if (peer == null) return 0;
        if (peer.user_id != 0) return peer.user_id;
        return -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    /** The name of a user dialog as the account knows the user; empty for other or unknown dialogs. */
    public static String getName(int account, long dialogId) {
        if (!isUserDialog(dialogId)) return "";
        TLRPC.User user = MessagesController.getInstance(account).getUser(dialogId);
        return user == null ? "" : UserObject.getUserName(user);
    }

    public static boolean isEmpty(CharSequence reason) {
        return reason == null || reason.length() == 0;
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }
}
