/*
 * Checks the three gates in MaxActions against accounts and messages built from JSON.
 * deletePermission answers 0 for no delete, 1 for delete for me and 2 for delete for everyone, as
 * the asserts and comments read; reactionAllowed looks at a chat's type and reactionSettings;
 * editable admits only plain own text. account() sets an edit-timeout of 3600 and max-readmarks of
 * 2 in the server config, optionally with the large-chat delete limit, and message() builds
 * message 42, letting extra key/value pairs override its fields.
 */
package org.telegram.messenger.max;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the chat menu asks before it offers delete, a reaction or edit. */
@RunWith(RobolectricTestRunner.class)
public class MaxActionsTest {
    /**
     * The dialog id is ME ^ PEER, and NOW is a fixed clock passed in explicitly, so no result
     * depends on the real time.
     */
    private static final long ME = 5, PEER = 7, NOW = 1_700_000_000_000L;

    private static MaxModels.Account account(boolean largeChatLimit, JSONObject... chats) {
        JSONArray list = new JSONArray();
        for (JSONObject chat : chats) list.put(chat);
        // edit-timeout is read as seconds against millisecond times: 3600 s is 3,600,000 ms, so a
        // message 60,000 ms old is inside the window.
        JSONObject server = MaxConnection.json("edit-timeout", 3600, "max-readmarks", 2);
        if (largeChatLimit) server = MaxConnection.json("edit-timeout", 3600, "max-readmarks", 2, "delete-msg-fys-large-chat-disabled", true);
        return new MaxModels.Account(MaxConnection.json("uuid", "acc", "profile", MaxConnection.json("contact", MaxConnection.json("id", ME)),
                "chats", list, "config", MaxConnection.json("server", server)), "online", "");
    }

    private static MaxModels.Message message(long sender, long time, Object... more) {
        JSONObject raw = MaxConnection.json("id", "42", "sender", sender, "time", time, "text", "words");
        // Arguments come in key, value pairs; a key that is not a String fails the test through
        // AssertionError.
        for (int i = 0; i < more.length; i += 2) {
            try {
                raw.put((String) more[i], more[i + 1]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return new MaxModels.Message(raw);
    }

    @Test
    public void deletePermissionFollowsChatTypeRoleAndEditWindow() {
        JSONObject dialog = MaxConnection.json("id", ME ^ PEER, "type", "DIALOG");
        JSONObject channel = MaxConnection.json("id", -10, "type", "CHANNEL");
        JSONObject managed = MaxConnection.json("id", -11, "type", "CHANNEL", "adminParticipants", MaxConnection.json(Long.toString(ME), MaxConnection.json("permissions", 1024)));
        JSONObject crowd = MaxConnection.json("id", -12, "type", "CHAT", "participants", MaxConnection.json("5", 0, "7", 0, "9", 0));
        MaxModels.Account account = account(false, dialog, channel, managed, crowd);
        MaxModels.Chat personal = account.chat(ME ^ PEER);
        // Own messages go for everyone inside the edit window, for me only after it.
        assertEquals(2, MaxActions.deletePermission(account, personal, message(ME, NOW - 60_000), NOW));
        // 3,601,000 ms is one second past the 3600-second window, so only delete for me is left.
        assertEquals(1, MaxActions.deletePermission(account, personal, message(ME, NOW - 3_601_000), NOW));
        // A peer's message in a dialog can still be deleted for me.
        assertEquals(1, MaxActions.deletePermission(account, personal, message(PEER, NOW), NOW));
        // The server's word settles it.
        assertEquals(0, MaxActions.deletePermission(account, personal, message(ME, NOW, "canDelete", false), NOW));
        // canDelete "self" caps the answer at 1 even inside the window.
        assertEquals(1, MaxActions.deletePermission(account, personal, message(ME, NOW, "canDelete", "self"), NOW));
        // Channels: only their managers delete, and then for everyone.
        assertEquals(0, MaxActions.deletePermission(account, account.chat(-10), message(ME, NOW), NOW));
        // The admin entry under ME's id makes the channel managed, which allows delete for
        // everyone even on a peer's message.
        assertEquals(2, MaxActions.deletePermission(account, account.chat(-11), message(PEER, NOW), NOW));
        // A plain group member may delete others' messages for themselves only.
        assertEquals(1, MaxActions.deletePermission(account, account.chat(-12), message(PEER, NOW), NOW));
        // With the server's limit on, a group over max-readmarks members allows no delete.
        MaxModels.Account limited = account(true, crowd);
        // crowd has three participants, more than max-readmarks 2, so with the limit flag set the
        // answer drops to 0.
        assertEquals(0, MaxActions.deletePermission(limited, limited.chat(-12), message(PEER, NOW), NOW));
        // A local outbox id with neither account nor chat still allows delete for me.
        assertEquals(1, MaxActions.deletePermission(null, null, new MaxModels.Message(MaxConnection.json("id", "local:-3")), NOW));
        // A message with status REMOVED allows nothing.
        assertEquals(0, MaxActions.deletePermission(account, personal, message(ME, NOW, "status", "REMOVED"), NOW));
    }

    @Test
    public void reactionAllowedByChatSettings() {
        MaxModels.Account account = account(false,
                MaxConnection.json("id", 0, "type", "DIALOG"),
                MaxConnection.json("id", 1, "type", "DIALOG"),
                MaxConnection.json("id", -1, "type", "CHANNEL"),
                MaxConnection.json("id", 2, "type", "CHAT", "reactionSettings", MaxConnection.json("isActive", true, "included", true, "reactionIds", new JSONArray().put("A"))),
                MaxConnection.json("id", 3, "type", "CHAT", "reactionSettings", MaxConnection.json("isActive", true, "included", false, "reactionIds", new JSONArray().put("A"))),
                MaxConnection.json("id", 4, "type", "CHAT", "reactionSettings", MaxConnection.json("isActive", false)));
        assertFalse(MaxActions.reactionAllowed(null, "A"));
        // Chats 0 and 1 are dialogs and accept the reaction; the channel without settings refuses
        // it.
        assertTrue(MaxActions.reactionAllowed(account.chat(0), "A"));
        assertTrue(MaxActions.reactionAllowed(account.chat(1), "A"));
        assertFalse(MaxActions.reactionAllowed(account.chat(-1), "A"));
        // An allow list admits only what it names, a ban list all but that.
        assertTrue(MaxActions.reactionAllowed(account.chat(2), "A"));
        assertFalse(MaxActions.reactionAllowed(account.chat(2), "B"));
        assertFalse(MaxActions.reactionAllowed(account.chat(3), "A"));
        assertTrue(MaxActions.reactionAllowed(account.chat(3), "B"));
        // Settings with isActive false refuse the reaction.
        assertFalse(MaxActions.reactionAllowed(account.chat(4), "A"));
        // Taking a reaction back is always allowed.
        assertTrue(MaxActions.reactionAllowed(account.chat(2), ""));
    }

    @Test
    public void onlyOwnPlainTextIsEditable() {
        assertTrue(MaxActions.editable(message(ME, NOW), ME));
        assertFalse(MaxActions.editable(message(PEER, NOW), ME));
        // An attachment, a FORWARD link, options 32 or empty text each rule out editing.
        assertFalse(MaxActions.editable(message(ME, NOW, "attaches", new JSONArray().put(MaxConnection.json("_type", "PHOTO"))), ME));
        assertFalse(MaxActions.editable(message(ME, NOW, "link", MaxConnection.json("type", "FORWARD")), ME));
        assertFalse(MaxActions.editable(message(ME, NOW, "options", 32), ME));
        assertFalse(MaxActions.editable(message(ME, NOW, "text", ""), ME));
        // A local id rules out editing even for own text.
        assertFalse(MaxActions.editable(new MaxModels.Message(MaxConnection.json("id", "local:-1", "sender", ME, "text", "x")), ME));
    }
}
