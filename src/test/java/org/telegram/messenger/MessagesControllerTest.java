/*
 * Checks MessagesController on its own account slot per test, so each test starts with fresh
 * preferences and caches. The tests cover limits read from a stored app config JSON with
 * fallbacks, mute expiry from notification settings, input peers built from cached users and
 * chats, and dialog names resolved through chats and secret chats. State is written either before
 * the first getInstance of a slot or through the controller it returns.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class MessagesControllerTest {

    @Test
    public void limitsComeFromTheAppConfigWithDefaults() {
        // The config is written before the first getInstance(11). Keys present in the JSON
        // override their fields, while a key it lacks, such as the premium pinned limit, keeps its
        // default of 10.
        MessagesController.getMainSettings(11).edit().putString("appConfig", "{\"dialogs_pinned_limit_default\":7,\"dialog_filters_chats_limit_premium\":300}").commit();
        MessagesController configured = MessagesController.getInstance(11);
        assertEquals(7, configured.maxPinnedDialogsCountDefault);
        assertEquals(300, configured.dialogFiltersChatsLimitPremium);
        assertEquals(10, configured.maxPinnedDialogsCountPremium);

        // Slot 12 has no stored config, so each checked field shows its default: 5 pinned dialogs,
        // 100 pinned in a folder, 200 chats per filter for premium.
        MessagesController plain = MessagesController.getInstance(12);
        assertEquals(5, plain.maxPinnedDialogsCountDefault);
        assertEquals(100, plain.maxFolderPinnedDialogsCountDefault);
        assertEquals(200, plain.dialogFiltersChatsLimitPremium);
    }

    @Test
    public void muteLastsUntilTheStoredDate() {
        // Mute dates are unix seconds. Dialog 42 is muted until an hour ahead and 43 only until a
        // minute ago, while 44 has no entry, so only 42 counts as muted.
        int now = (int) (System.currentTimeMillis() / 1000);
        MessagesController.getNotificationsSettings(13).edit()
                .putInt("mute_until_42", now + 3600)
                .putInt("mute_until_43", now - 60)
                .commit();
        MessagesController controller = MessagesController.getInstance(13);
        assertTrue(controller.isDialogMuted(42, 0));
        assertFalse(controller.isDialogMuted(43, 0));
        assertFalse(controller.isDialogMuted(44, 0));
    }

    @Test
    public void inputPeerCarriesTheStoredAccessHash() {
        MessagesController controller = MessagesController.getInstance(14);
        TLRPC.User user = new TLRPC.TL_user();
        user.id = 501;
        user.access_hash = 0x1234L;
        controller.putUser(user, false);
        TLRPC.Chat channel = new TLRPC.TL_channel();
        channel.id = 77;
        channel.access_hash = 0x5678L;
        controller.putChat(channel, false);

        // A positive id resolves to a cached user, and a negative id to a chat: -77 finds channel
        // 77 and gives a channel peer carrying its stored access hash.
        TLRPC.InputPeer userPeer = controller.getInputPeer(501);
        assertTrue(userPeer instanceof TLRPC.TL_inputPeerUser);
        assertEquals(0x1234L, userPeer.access_hash);
        TLRPC.InputPeer channelPeer = controller.getInputPeer(-77);
        assertTrue(channelPeer instanceof TLRPC.TL_inputPeerChannel);
        assertEquals(77, channelPeer.channel_id);
        assertEquals(0x5678L, channelPeer.access_hash);
        // getInputUser reads the same cached hash as getInputPeer.
        assertEquals(0x1234L, controller.getInputUser(501).access_hash);
    }

    @Test
    public void dialogNamesFollowStoredChatsAndSecretChats() {
        MessagesController controller = MessagesController.getInstance(15);
        TLRPC.User user = new TLRPC.TL_user();
        user.id = 601;
        user.first_name = "Ann";
        controller.putUser(user, false);
        TLRPC.Chat chat = new TLRPC.TL_chat();
        chat.id = 88;
        chat.title = "Team";
        controller.putChat(chat, false);
        TLRPC.EncryptedChat secret = new TLRPC.TL_encryptedChat();
        secret.id = 9;
        secret.user_id = 601;
        controller.putEncryptedChat(secret, false);

        // A group's name is its title. The secret-chat dialog id made from encrypted chat 9
        // resolves through its user_id 601 to that user's first name, while unknown secret chat 10
        // gives an empty string.
        assertEquals("Team", DialogObject.getName(15, -88));
        assertEquals("Ann", DialogObject.getName(15, DialogObject.makeEncryptedDialogId(9)));
        assertEquals("", DialogObject.getName(15, DialogObject.makeEncryptedDialogId(10)));
    }
}
