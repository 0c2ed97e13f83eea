/*
 * Checks how SpeechPrivacy.scope classifies a message's dialog: a channel with a username is
 * external and public, a megagroup turns external only after allow, and private and secret chats
 * stay internal. Each test signs a current user into slot 23 and caches chats or users in that
 * slot's MessagesController before scoping a message built for the same slot.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class SpeechPrivacyTest {
    private static final int ACCOUNT = 23;

    /**
     * Builds a text message in the given dialog on slot 23.
     */
    private static MessageObject message(long dialogId) {
        TLRPC.Message message = new TLRPC.TL_message();
        message.dialog_id = dialogId;
        message.message = "hello";
        return new MessageObject(ACCOUNT, message, false, false);
    }

    /**
     * The first name set here is what groups() reports as a group's account.
     */
    private static void signIn() {
        TLRPC.User self = new TLRPC.TL_user();
        self.id = 9001;
        self.first_name = "Alice";
        UserConfig.getInstance(ACCOUNT).setCurrentUser(self);
    }

    @Test
    public void publicChannelIsExternal() {
        signIn();
        TLRPC.Chat channel = new TLRPC.TL_channel();
        channel.id = 301;
        channel.username = "news";
        MessagesController.getInstance(ACCOUNT).putChat(channel, false);
        SpeechPrivacy.Scope scope = SpeechPrivacy.scope(message(-301));
        // A channel with a username counts as both external and a public channel.
        assertTrue(scope.external);
        assertTrue(scope.publicChannel);
    }

    @Test
    public void groupIsExternalOnlyOnceAllowed() {
        signIn();
        MessagesController controller = MessagesController.getInstance(ACCOUNT);
        TLRPC.Chat chat = new TLRPC.TL_channel();
        chat.id = 302;
        chat.megagroup = true;
        chat.title = "Team";
        controller.putChat(chat, false);
        TLRPC.Dialog dialog = new TLRPC.TL_dialog();
        dialog.id = -302;
        // The dialog is put into dialogs_dict directly, and groups() is then expected to list the
        // chat.
        controller.dialogs_dict.put(dialog.id, dialog);

        MessageObject message = message(-302);
        assertFalse(SpeechPrivacy.scope(message).external);
        assertFalse(SpeechPrivacy.scope(message).publicChannel);

        SpeechPrivacy.Group group = null;
        // The group is found by matching its key with the key that scope gives the message.
        for (SpeechPrivacy.Group g : SpeechPrivacy.groups()) if (g.key.equals(SpeechPrivacy.scope(message).key)) group = g;
        assertNotNull(group);
        assertEquals("Team", group.title);
        assertEquals("Alice", group.account);

        int before = SpeechPrivacy.generation.get();
        SpeechPrivacy.allow(group, true);
        // allow raises the generation counter, and the group then counts in selected and makes the
        // message external without making it public.
        assertTrue(SpeechPrivacy.generation.get() > before);
        assertTrue(SpeechPrivacy.allowed(group.key));
        assertEquals(1, SpeechPrivacy.selected());
        assertTrue(SpeechPrivacy.scope(message).external);
        assertFalse(SpeechPrivacy.scope(message).publicChannel);

        // Revoking brings the scope back to internal and selected back to 0.
        SpeechPrivacy.allow(group, false);
        assertFalse(SpeechPrivacy.scope(message).external);
        assertEquals(0, SpeechPrivacy.selected());
    }

    @Test
    public void privateChatIsNeverExternal() {
        signIn();
        TLRPC.User user = new TLRPC.TL_user();
        user.id = 777;
        MessagesController.getInstance(ACCOUNT).putUser(user, false);
        SpeechPrivacy.Scope scope = SpeechPrivacy.scope(message(777));
        assertFalse(scope.external);
        assertFalse(scope.publicChannel);
        // A secret-chat dialog id is internal too, even with no encrypted chat cached for it.
        assertFalse(SpeechPrivacy.scope(message(DialogObject.makeEncryptedDialogId(5))).external);
    }
}
