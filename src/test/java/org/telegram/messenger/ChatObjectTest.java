/*
 * Checks ChatObject's channel predicates on chats that have passed through serialization and back,
 * so each asserted flag must survive the wire format. The same channel object is changed between
 * steps and serialized again each time.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;

import org.junit.Test;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;

public class ChatObjectTest {

    private static TLRPC.Chat roundTrip(TLRPC.Chat chat) {
        SerializedData out = new SerializedData();
        chat.serializeToStream(out);
        SerializedData in = new SerializedData(out.toByteArray());
        // The leading int32 is the constructor number that TLdeserialize uses to pick the chat
        // class.
        return TLRPC.Chat.TLdeserialize(in, in.readInt32(true), true);
    }

    @Test
    public void broadcastChannelTakesPostsOnlyFromPostingAdmins() {
        TLRPC.TL_channel channel = new TLRPC.TL_channel();
        channel.broadcast = true;
        channel.title = "News";
        channel.username = "news";
        channel.photo = new TLRPC.TL_chatPhotoEmpty();
        TLRPC.Chat read = roundTrip(channel);
        assertTrue(ChatObject.isChannel(read) && ChatObject.isPublic(read));
        // A broadcast channel without post_messages cannot take messages from this account.
        assertFalse(ChatObject.canSendMessages(read));
        channel.post_messages = true;
        assertTrue(ChatObject.canSendMessages(roundTrip(channel)));
        // Once left is set, the chat counts as not joined and sending is refused even though
        // post_messages stays true.
        channel.left = true;
        read = roundTrip(channel);
        assertTrue(ChatObject.isNotInChat(read));
        assertFalse(ChatObject.canSendMessages(read));
    }
}
