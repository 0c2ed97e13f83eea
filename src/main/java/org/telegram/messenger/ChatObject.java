package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

/**
 * Account-independent helpers over {@link TLRPC.Chat}: kind of chat, membership and rights.
 */
public class ChatObject {

    /** A channel or supergroup (as opposed to a basic group). */
    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel;
    }

    /** A broadcast channel, not a supergroup. */
    private static boolean isChannelAndNotMegaGroup(TLRPC.Chat chat) {
        return isChannel(chat) && !chat.megagroup;
    }

    public static boolean isPublic(TLRPC.Chat chat) {
        return chat != null && !TextUtils.isEmpty(chat.username);
    }

    public static boolean isNotInChat(TLRPC.Chat chat) {
        return chat == null || chat.left;
    }

    /** Broadcast channels take posts only from their creator or a posting admin; groups from members not restricted. */
    public static boolean canSendMessages(TLRPC.Chat chat) {
        if (isNotInChat(chat)) return false;
        if (isChannelAndNotMegaGroup(chat)) return canPost(chat);
        return chat.creator || !chat.send_restricted;
    }

    public static boolean canPost(TLRPC.Chat chat) {
        return chat != null && !chat.left && (chat.creator || chat.post_messages);
    }
}
