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

    /**
     * The name of a dialog as the account knows it: the user's name, the group's or channel's
     * title, or the name of a secret chat's partner; empty for unknown dialogs.
     */
    public static String getName(int account, long dialogId) {
        MessagesController controller = MessagesController.getInstance(account);
        if (isEncryptedDialog(dialogId)) {
            TLRPC.EncryptedChat chat = controller.getEncryptedChat(getEncryptedChatId(dialogId));
            if (chat == null) return "";
            dialogId = chat.user_id;
        }
        if (isChatDialog(dialogId)) {
            TLRPC.Chat chat = controller.getChat(-dialogId);
            return chat == null || chat.title == null ? "" : chat.title;
        }
        TLRPC.User user = dialogId > 0 ? controller.getUser(dialogId) : null;
        return user == null ? "" : UserObject.getUserName(user);
    }

    public static boolean isEmpty(CharSequence reason) {
        return reason == null || reason.length() == 0;
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }
}
