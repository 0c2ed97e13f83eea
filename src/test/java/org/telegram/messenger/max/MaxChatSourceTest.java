/*
 * Feeds MaxChatSource a fixed dialog between Ann and Ben and checks the MessageObject rows it
 * builds: formatting entities, reply linking, forward headers, inline keyboards and voice
 * waveforms, plus filtering by a search query. submit takes the account, the chat, the message
 * list, the selected ids and the query. The rows are then read through size, entry, find and each
 * row's object.
 */
package org.telegram.messenger.max;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

/** The rows MaxChatSource builds from a Max chat's messages for the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class MaxChatSourceTest {
    /**
     * Ann is the account owner, so her messages are outgoing; CHAT is the dialog id, the XOR of
     * the two user ids.
     */
    private static final long ANN = 5, BEN = 7, CHAT = ANN ^ BEN, TIME = 1_700_000_000_000L;

    private static MaxModels.Account account() {
        JSONObject ann = MaxConnection.json("id", ANN, "names", new JSONArray().put(MaxConnection.json("firstName", "Ann")));
        JSONObject ben = MaxConnection.json("id", BEN, "names", new JSONArray().put(MaxConnection.json("firstName", "Ben")));
        // Ann is the profile and Ben a contact; each name is the first entry of its names array.
        return new MaxModels.Account(MaxConnection.json("uuid", "acc", "profile", MaxConnection.json("contact", ann), "contacts", new JSONArray().put(ben),
                "chats", new JSONArray().put(MaxConnection.json("id", CHAT, "type", "DIALOG"))), "online", "");
    }

    private static MaxModels.Message message(String id, long sender, long time, String text, Object... more) {
        JSONObject raw = MaxConnection.json("id", id, "sender", sender, "time", time, "text", text);
        for (int i = 0; i < more.length; i += 2) {
            try {
                raw.put((String) more[i], more[i + 1]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return new MaxModels.Message(raw);
    }

    /**
     * The text of 101 is 28 characters long; its four elements are bold 0..4, a link at 11
     * ("link"), a javascript link at 22 ("script") and a bold span from 20 running 40 characters,
     * past the end of the text.
     */
    private static final List<MaxModels.Message> MESSAGES = Arrays.asList(
            message("101", BEN, TIME, "Bold and a link and a script", "elements", new JSONArray()
                    .put(MaxConnection.json("type", "STRONG", "from", 0, "length", 4))
                    .put(MaxConnection.json("type", "LINK", "from", 11, "length", 4, "attributes", MaxConnection.json("url", "https://max.ru/a")))
                    .put(MaxConnection.json("type", "LINK", "from", 22, "length", 6, "attributes", MaxConnection.json("url", "javascript:alert(1)")))
                    .put(MaxConnection.json("type", "STRONG", "from", 20, "length", 40))),
            message("102", ANN, TIME + 1, "Agreed", "link", MaxConnection.json("type", "REPLY", "messageId", "101",
                    "message", MaxConnection.json("id", "101", "text", "Bold and a link and a script"))),
            message("103", BEN, TIME + 2, "", "link", MaxConnection.json("type", "FORWARD", "chatId", CHAT, "messageId", "90",
                    "message", MaxConnection.json("id", "90", "sender", ANN, "text", "Words passed on", "time", TIME - 60_000))),
            message("104", BEN, TIME + 3, "Pick one", "attaches", new JSONArray().put(MaxConnection.json("_type", "INLINE_KEYBOARD", "callbackId", 9,
                    "keyboard", MaxConnection.json("buttons", new JSONArray()
                            .put(new JSONArray().put(MaxConnection.json("text", "Yes", "type", "CALLBACK", "payload", "y")).put(MaxConnection.json("text", "", "type", "CALLBACK")))
                            .put(new JSONArray().put(MaxConnection.json("text", "Site", "type", "LINK", "url", "https://max.ru"))))))),
            message("105", BEN, TIME + 4, "", "attaches", new JSONArray().put(MaxConnection.json("_type", "AUDIO", "audioId", 3, "duration", 1500,
                    "wave", new JSONArray().put(0).put(255).put(0).put(255)))));

    private static MessageObject object(MaxChatSource source, String id) {
        // Finds the row of a given Max message id, skipping rows without a message, such as the
        // date header.
        for (MaxChatSource.Row row : source.rows) if (row.message != null && row.message.id.equals(id)) return row.object;
        throw new AssertionError("no row " + id);
    }

    @Test
    public void rowsCarryEntitiesReplyForwardKeyboardAndVoiceWave() {
        MaxModels.Account account = account();
        MaxChatSource source = new MaxChatSource(0);
        // Only 104 is selected and the query is empty, so every message gets a row.
        source.submit(account, account.chat(CHAT), MESSAGES, Collections.singleton("104"), "");
        // One date header, then the messages in order.
        assertEquals(6, source.size());
        assertNull(source.entry(0).object);
        // Entry 4 is message 104, the selected one; entry 1 is not selected yet reports selecting,
        // so that flag marks that a selection exists.
        assertTrue(source.entry(4).selected);
        assertTrue(source.entry(1).selecting);

        MessageObject text = object(source, "101");
        assertFalse(text.isOutOwner());
        // find maps the MessageObject's integer id back to the Max message.
        assertSame(source.find(text.getId()), source.entry(1).message);
        List<TLRPC.MessageEntity> entities = text.messageOwner.entities;
        assertEquals(2, entities.size());
        assertTrue(entities.get(0) instanceof TLRPC.TL_messageEntityBold);
        // The javascript link and the overrunning bold span are dropped, leaving bold of length 4
        // and the link at offset 11.
        assertEquals(4, entities.get(0).length);
        assertTrue(entities.get(1) instanceof TLRPC.TL_messageEntityTextUrl);
        assertEquals("https://max.ru/a", entities.get(1).url);
        assertEquals(11, entities.get(1).offset);

        MessageObject reply = object(source, "102");
        // Sent by Ann, so it is outgoing; its reply target is the very object built for row 101.
        assertTrue(reply.isOutOwner());
        assertSame(text, reply.replyMessageObject);
        assertEquals(text.getId(), reply.messageOwner.reply_to.reply_to_msg_id);

        MessageObject forward = object(source, "103");
        // The forward's own text is empty, so the shown text and sender come from the nested
        // message, with its millisecond time turned into seconds.
        assertEquals("Words passed on", forward.messageOwner.message);
        assertEquals("Ann", forward.messageOwner.fwd_from.from_name);
        assertEquals((int) ((TIME - 60_000) / 1000), forward.messageOwner.fwd_from.date);

        TLRPC.ReplyMarkup markup = object(source, "104").messageOwner.reply_markup;
        // The button with empty text is dropped, leaving one button in the first row;
        // MaxBotButtons.find maps a shown button back to the message's source button.
        assertEquals(2, markup.rows.size());
        assertEquals(1, markup.rows.get(0).buttons.size());
        assertEquals("Yes", markup.rows.get(0).buttons.get(0).text);
        assertEquals("Site", markup.rows.get(1).buttons.get(0).text);
        assertEquals("Yes", MaxBotButtons.find(MESSAGES.get(3), markup.rows.get(0).buttons.get(0)).text);

        MessageObject voice = object(source, "105");
        TLRPC.DocumentAttribute audio = voice.messageOwner.media.document.attributes.get(0);
        assertTrue(audio.voice);
        // The attach gives a duration of 1500, and the voice attribute is expected to read 2.
        assertEquals(2, audio.duration, 0);
        // The waveform is stored packed; unpacking must give back 0 and 255 in the first two
        // places.
        byte[] wave = MaxVoiceTransport.unpack(audio.waveform);
        assertEquals(0, wave[0] & 0xff);
        assertEquals(255, wave[1] & 0xff);
    }

    @Test
    public void queryKeepsOnlyMatchingMessages() {
        MaxModels.Account account = account();
        MaxChatSource source = new MaxChatSource(0);
        // Matching ignores case and surrounding spaces: "  AGREED " finds "Agreed".
        source.submit(account, account.chat(CHAT), MESSAGES, Collections.emptySet(), "  AGREED ");
        // The date header plus the one match.
        assertEquals(2, source.size());
        assertEquals("102", source.entry(1).message.id);
        // Without its target in the rows, the reply quotes the text the server sent along.
        assertEquals("Bold and a link and a script", source.entry(1).object.replyMessageObject.messageOwner.message);
        // A message with only an attachment matches by what it shows.
        source.submit(account, account.chat(CHAT), MESSAGES, Collections.emptySet(), MaxChatSource.summary(MESSAGES.get(4)));
        // The audio message's summary is used as the query, so it matches its own message.
        assertEquals("105", source.entry(1).message.id);
    }
}
