/*
 * Checks album layout in GroupedMessages.calculate, and the media-kind tests on MessageObject.
 * Every photo has a single size and all share grouped_id 5, so the width and height pairs are the
 * only input to the layout. assertConsistent checks invariants that hold for any album, and each
 * album test adds a check for its own shape. The media-kind test builds documents from a mime type
 * and attributes and reads the resulting flags and type.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;

import org.junit.Test;
import org.telegram.tgnet.TLRPC;

import java.util.HashSet;

public class MessageObjectTest {

    /**
     * The one size given is all the layout sees of the photo.
     */
    private static MessageObject photo(int id, int w, int h) {
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.w = w;
        size.h = h;
        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.sizes.add(size);
        TLRPC.TL_messageMediaPhoto media = new TLRPC.TL_messageMediaPhoto();
        media.photo = photo;
        return message(id, media);
    }

    private static MessageObject message(int id, TLRPC.MessageMedia media) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        // A shared grouped id puts the messages in one album.
        message.grouped_id = 5;
        message.media = media;
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = 7;
        return new MessageObject(0, message, false, false);
    }

    /**
     * Builds a document message from a mime type and attributes alone, with no file name or size.
     */
    private static MessageObject document(String mime, TLRPC.DocumentAttribute... attributes) {
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.mime_type = mime;
        for (TLRPC.DocumentAttribute attribute : attributes) document.attributes.add(attribute);
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        media.document = document;
        return message(1, media);
    }

    private static MessageObject.GroupedMessages album(int... sizes) {
        MessageObject.GroupedMessages group = new MessageObject.GroupedMessages();
        // Added newest first, as a history page arrives.
        for (int i = sizes.length / 2 - 1; i >= 0; i--) group.messages.add(photo(i + 1, sizes[2 * i], sizes[2 * i + 1]));
        // Messages enter newest first: album(600, 900, 900, 600) adds id 2 (900x600), then id 1
        // (600x900). calculate must therefore put them into id order, as assertConsistent expects.
        group.calculate();
        return group;
    }

    /** Each item placed once in id order; every row covered by spans summing to 1000; flags match the edges; only the final item is last. */
    private static void assertConsistent(MessageObject.GroupedMessages group, int items) {
        // One position per item, with no position shared between two messages.
        assertEquals(items, group.posArray.size());
        assertEquals(items, new HashSet<>(group.positions.values()).size());
        int lastRow = 0;
        for (int i = 0; i < items; i++) {
            assertEquals(i + 1, group.messages.get(i).getId());
            // The list of positions and the map agree, item by item, in id order.
            assertSame(group.posArray.get(i), group.positions.get(group.messages.get(i)));
            lastRow = Math.max(lastRow, group.posArray.get(i).maxY);
            // Rows never go back up along the position list.
            if (i > 0) assertTrue(group.posArray.get(i).minY >= group.posArray.get(i - 1).minY);
        }
        // Items spanning several rows count in each of their rows, so every row's spans sum to
        // 1000.
        for (int row = 0; row <= lastRow; row++) {
            int spans = 0;
            for (MessageObject.GroupedMessagePosition p : group.posArray) if (p.minY <= row && row <= p.maxY) spans += p.spanSize;
            assertEquals("row " + row, 1000, spans);
        }
        for (int i = 0; i < items; i++) {
            MessageObject.GroupedMessagePosition p = group.posArray.get(i);
            assertTrue(p.ph > 0 && p.spanSize > 0 && p.minX <= p.maxX);
            // Left, top and bottom flags must match the item's edges; the right flag is not
            // checked here.
            assertEquals(p.minX == 0, (p.flags & MessageObject.POSITION_FLAG_LEFT) != 0);
            assertEquals(p.minY == 0, (p.flags & MessageObject.POSITION_FLAG_TOP) != 0);
            assertEquals(p.maxY == lastRow, (p.flags & MessageObject.POSITION_FLAG_BOTTOM) != 0);
            // Only the final item is flagged last.
            assertEquals(i == items - 1, p.last);
        }
    }

    @Test
    public void singlePhotoTakesTheWholeRow() {
        // A lone 800x600 photo touches every edge, so it gets all four edge flags.
        MessageObject.GroupedMessages group = album(800, 600);
        assertConsistent(group, 1);
        assertEquals(MessageObject.POSITION_FLAG_LEFT | MessageObject.POSITION_FLAG_RIGHT | MessageObject.POSITION_FLAG_TOP | MessageObject.POSITION_FLAG_BOTTOM, group.posArray.get(0).flags);
    }

    @Test
    public void twoPhotosShareARowByTheirRatios() {
        // A portrait 600x900 and a landscape 900x600 share row 0, and the portrait gets the
        // narrower span.
        MessageObject.GroupedMessages group = album(600, 900, 900, 600);
        assertConsistent(group, 2);
        assertEquals(0, group.posArray.get(1).minY);
        assertTrue(group.posArray.get(0).spanSize < group.posArray.get(1).spanSize);
    }

    @Test
    public void tallFirstOfThreeSpansTheLeftColumn() {
        // A 500x1000 photo beside two 1000x700 ones takes rows 0 and 1 on the left, with the two
        // row heights summing to its own height.
        MessageObject.GroupedMessages group = album(500, 1000, 1000, 700, 1000, 700);
        assertConsistent(group, 3);
        MessageObject.GroupedMessagePosition tall = group.posArray.get(0);
        assertEquals(1, tall.maxY);
        assertEquals(2, tall.siblingHeights.length);
        assertEquals(tall.ph, tall.siblingHeights[0] + tall.siblingHeights[1], 1e-4);
    }

    @Test
    public void tenItemsFillSeveralRowsWithoutALoneLastItem() {
        // Ten photos of mixed shapes fill at least three rows, and the ninth item starts on the
        // last row, so the last row holds at least two items.
        MessageObject.GroupedMessages group = album(800, 600, 600, 800, 1000, 1000, 1200, 600, 600, 1200, 800, 800, 900, 600, 600, 900, 1000, 700, 700, 1000);
        assertConsistent(group, 10);
        int lastRow = group.posArray.get(9).maxY;
        assertTrue(lastRow >= 2);
        assertTrue(group.posArray.get(8).minY == lastRow);
    }

    @Test
    public void mediaKindFollowsDocumentAttributes() {
        TLRPC.TL_documentAttributeAudio voice = new TLRPC.TL_documentAttributeAudio();
        voice.voice = true;
        // The voice flag on the audio attribute marks a voice message rather than music.
        MessageObject voiceMessage = document("audio/ogg", voice);
        assertTrue(voiceMessage.isVoice());
        assertFalse(voiceMessage.isMusic());
        // An audio attribute without the voice flag marks music.
        assertTrue(document("audio/mpeg", new TLRPC.TL_documentAttributeAudio()).isMusic());

        TLRPC.TL_documentAttributeVideo round = new TLRPC.TL_documentAttributeVideo();
        round.round_message = true;
        // The round flag on the video attribute marks a round video, which is not counted as a
        // video.
        MessageObject roundMessage = document("video/mp4", round);
        assertTrue(roundMessage.isRoundVideo());
        assertFalse(roundMessage.isVideo());

        // Adding the animated attribute to a video makes it a gif with the gif type, not a video.
        MessageObject gif = document("video/mp4", new TLRPC.TL_documentAttributeVideo(), new TLRPC.TL_documentAttributeAnimated());
        assertTrue(gif.isGif());
        assertFalse(gif.isVideo());
        assertEquals(MessageObject.TYPE_GIF, gif.type);
        // A video attribute alone makes an ordinary video.
        assertTrue(document("video/mp4", new TLRPC.TL_documentAttributeVideo()).isVideo());
    }
}
