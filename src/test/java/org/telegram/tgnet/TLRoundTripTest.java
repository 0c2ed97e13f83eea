/*
 * Serializes TL objects into a SerializedData buffer, wraps the bytes in a fresh buffer and reads
 * them back, then compares fields. Reading goes through a type's static TLdeserialize, a request's
 * deserializeResponse or TLRPC.readRequest. Each test reads the leading constructor int itself and
 * hands it to the reader. The checks cover nested objects, vectors, flags and local-only fields.
 * The last test covers reads past the end of the data: with the exception flag set they throw, and
 * without it they yield zero, false or null.
 */
package org.telegram.tgnet;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Writes TL objects to SerializedData and reads them back. */
public class TLRoundTripTest {
    /**
     * Serializes into one buffer, then wraps its bytes in a new SerializedData so reading starts
     * at the first byte rather than where writing stopped.
     */
    private static SerializedData write(TLObject object) {
        SerializedData data = new SerializedData();
        object.serializeToStream(data);
        return new SerializedData(data.toByteArray());
    }

    @Test
    public void messageWithMediaAndEntities() {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = 42;
        message.date = 1700000000;
        message.out = true;
        message.message = "Hello, мир";
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = 777L;
        message.from_id = new TLRPC.TL_peerChat();
        message.from_id.chat_id = -5L;
        message.dialog_id = 777L;
        message.attachPath = "/tmp/a.ogg";
        message.params.put("key", "value");
        TLRPC.TL_messageEntityTextUrl url = new TLRPC.TL_messageEntityTextUrl();
        url.offset = 7;
        url.length = 3;
        // The URL is well over 253 bytes, so it travels in the long length form of a TL string
        // rather than the one-byte length form the other strings use.
        url.url = "https://example.com/" + "x".repeat(300);
        message.entities.add(url);
        message.entities.add(new TLRPC.TL_messageEntityBold());
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        TLRPC.TL_document document = new TLRPC.TL_document();
        // A negative id near the bottom of the long range and a size of five billion, above
        // Integer.MAX_VALUE, show that both fields keep all 64 bits.
        document.id = Long.MIN_VALUE + 3;
        document.size = 5_000_000_000L;
        document.mime_type = "audio/ogg";
        document.file_reference = new byte[]{1, 2, 3, 4, 5};
        TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
        audio.voice = true;
        audio.duration = 2.5;
        audio.waveform = new byte[]{9, 8, 7};
        document.attributes.add(audio);
        media.document = document;
        message.media = media;

        SerializedData data = write(message);
        // The constructor is read first because TLdeserialize takes it as an argument; remaining()
        // of zero afterwards proves the reader consumed exactly what was written.
        TLRPC.Message copy = TLRPC.Message.TLdeserialize(data, data.readInt32(true), true);
        assertEquals(0, data.remaining());
        assertTrue(copy instanceof TLRPC.TL_message);
        assertEquals(42, copy.id);
        assertEquals(1700000000, copy.date);
        assertTrue(copy.out);
        // unread was never set and must come back false, just as title and fwd_from, never set,
        // come back null.
        assertFalse(copy.unread);
        assertEquals("Hello, мир", copy.message);
        assertEquals(777L, copy.peer_id.user_id);
        assertEquals(-5L, copy.from_id.chat_id);
        assertEquals(777L, copy.dialog_id);
        // attachPath, dialog_id and params are fields the client keeps for itself, yet they are
        // expected to survive serialization as well.
        assertEquals("/tmp/a.ogg", copy.attachPath);
        assertEquals("value", copy.params.get("key"));
        assertEquals(2, copy.entities.size());
        TLRPC.MessageEntity entity = copy.entities.get(0);
        assertTrue(entity instanceof TLRPC.TL_messageEntityTextUrl);
        assertEquals(7, entity.offset);
        assertEquals(3, entity.length);
        assertEquals(url.url, entity.url);
        assertTrue(copy.entities.get(1) instanceof TLRPC.TL_messageEntityBold);
        assertTrue(copy.media instanceof TLRPC.TL_messageMediaDocument);
        TLRPC.Document doc = copy.media.document;
        assertEquals(document.id, doc.id);
        assertEquals(5_000_000_000L, doc.size);
        assertEquals("audio/ogg", doc.mime_type);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, doc.file_reference);
        TLRPC.DocumentAttribute attribute = doc.attributes.get(0);
        assertTrue(attribute instanceof TLRPC.TL_documentAttributeAudio);
        assertTrue(attribute.voice);
        // A delta of 0 demands the exact double back, which holds since 2.5 is exactly
        // representable.
        assertEquals(2.5, attribute.duration, 0);
        assertArrayEquals(new byte[]{9, 8, 7}, attribute.waveform);
        assertNull(attribute.title);
        assertNull(copy.fwd_from);
    }

    @Test
    public void userAndAuthorization() {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 123456789012L;
        user.first_name = "Ann";
        user.last_name = "";
        user.phone = "79990001122";
        user.self = true;
        user.status = new TLRPC.TL_userStatusOnline();
        user.status.expires = 99;
        TLRPC.TL_auth_authorization auth = new TLRPC.TL_auth_authorization();
        auth.user = user;
        auth.future_auth_token = new byte[]{7, 7};

        SerializedData data = write(auth);
        // The bytes hold an authorization object; TL_auth_signIn's deserializeResponse is the
        // reader for the answer to that request, so the response path is tested rather than a
        // static TLdeserialize.
        TLObject read = new TLRPC.TL_auth_signIn().deserializeResponse(data, data.readInt32(true), true);
        TLRPC.User copy = ((TLRPC.TL_auth_authorization) read).user;
        assertEquals(123456789012L, copy.id);
        assertEquals("Ann", copy.first_name);
        // An empty last name comes back as "", while username, never set, stays null, so the two
        // cases are kept apart.
        assertEquals("", copy.last_name);
        assertEquals("79990001122", copy.phone);
        assertNull(copy.username);
        assertTrue(copy.self);
        assertFalse(copy.bot);
        assertEquals(99, copy.status.expires);
        assertArrayEquals(new byte[]{7, 7}, ((TLRPC.TL_auth_authorization) read).future_auth_token);
    }

    @Test
    public void serverReadsRequests() {
        TLRPC.TL_auth_signUp request = new TLRPC.TL_auth_signUp();
        request.phone_number = "a@b.c";
        request.phone_code_hash = "h";
        request.first_name = "F";
        request.last_name = "L";
        SerializedData data = write(request);
        // readRequest parses the bytes as a request, the way the server side reads what clients
        // send.
        TLObject read = TLRPC.readRequest(data, data.readInt32(true), true);
        assertTrue(read instanceof TLRPC.TL_auth_signUp);
        assertEquals("a@b.c", ((TLRPC.TL_auth_signUp) read).phone_number);
        assertEquals("L", ((TLRPC.TL_auth_signUp) read).last_name);

        TLRPC.TL_bots_sendCustomRequest custom = new TLRPC.TL_bots_sendCustomRequest();
        custom.custom_method = "tg.test";
        custom.params = new TLRPC.TL_dataJSON();
        custom.params.data = "{\"a\":1}";
        data = write(custom);
        // Reads the custom request by hand, field by field: the leading constructor int, then
        // custom_method as a string, then params as a nested object with its own constructor, so
        // the wire order of fields is checked.
        assertEquals(0xaa2769ed, data.readInt32(true));
        assertEquals("tg.test", data.readString(true));
        assertEquals("{\"a\":1}", TLRPC.TL_dataJSON.TLdeserialize(data, data.readInt32(true), true).data);
    }

    @Test
    public void truncatedStream() {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 5;
        user.first_name = "Somebody";
        SerializedData full = write(user);
        byte[] bytes = full.toByteArray();
        // Cut inside first_name: constructor, flags and id take 16 bytes.
        byte[] cut = Arrays.copyOf(bytes, 21);

        // With the exception flag true the reader throws when first_name runs past the 21 bytes:
        // 16 for constructor, flags and id leave 5 for a string that needs its length plus 8
        // characters.
        SerializedData strict = new SerializedData(cut);
        int constructor = strict.readInt32(true);
        assertThrows(RuntimeException.class, () -> TLRPC.User.TLdeserialize(strict, constructor, true));

        SerializedData lenient = new SerializedData(cut);
        // With the flag false the same bytes yield a user whose id is read but whose cut-short
        // first_name is null; a further readData of 100 bytes also returns null instead of
        // throwing.
        TLRPC.User copy = TLRPC.User.TLdeserialize(lenient, lenient.readInt32(false), false);
        assertEquals(5, copy.id);
        assertNull(copy.first_name);
        assertNull(lenient.readData(100, false));
        // A two-byte buffer is too short for each of these reads, so in lenient mode they return
        // their empty values: 0, false, null and 0.
        SerializedData empty = new SerializedData(new byte[2]);
        assertEquals(0, empty.readInt32(false));
        assertFalse(empty.readBool(false));
        assertNull(empty.readString(false));
        assertEquals(0, empty.readInt64(false));
        // A constructor that matches no user type gives null when lenient and throws when strict,
        // in the strict case even on an empty buffer.
        assertNull(TLRPC.User.TLdeserialize(new SerializedData(new byte[]{1, 2, 3, 4}), 0x01020304, false));
        assertThrows(RuntimeException.class, () -> TLRPC.User.TLdeserialize(new SerializedData(new byte[0]), 0x01020304, true));
    }
}
