/*
 * Builds a separate NearbySession with a fresh identity, plus a NearbyGroupChatSource on it, and
 * signs posts from three key pairs, one of whose senders is blocked. Each call to shown() projects
 * all posts and local flags into the session's timeline, submits them with one fixed event from a
 * day ago, adds one campaign, and returns a label for every row. The tests then compare those
 * labels and inspect the message objects behind the rows.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.nearby.connection.LocalConnections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.MessageObject;
import org.telegram.stubserver.KeyStoreStandIn;

/**
 * The room's rows as the room screen gets them from NearbyGroupChatSource: the timeline's edits,
 * pins and reactions on each message, blocked senders left out, date headers, search, events and
 * campaign rows.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyRoomRowsTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;
    private KeyPair me, ann, spam;
    /**
     * Every post is appended here, and shown() resubmits the whole list each time.
     */
    private final List<MeshMessage> messages = new ArrayList<>();
    /**
     * Local flags by message id, fed into the timeline projection.
     */
    private final Map<String, MeshTimeline.Local> locals = new HashMap<>();
    private NearbySession session;
    private NearbyGroupChatSource source;
    private String meId, annId, spamId;

    @Before
    public void room() throws Exception {
        KeyStoreStandIn.install();
        // A session of its own key, as a second device is made; the device's identity stays free.
        session = new NearbySession(RuntimeEnvironment.getApplication(), new LocalConnections(), MeshMessage.newIdentity());
        source = new NearbyGroupChatSource(0, session);
        me = MeshMessage.newIdentity();
        ann = MeshMessage.newIdentity();
        spam = MeshMessage.newIdentity();
        meId = MeshMessage.fingerprint(me.getPublic());
        annId = MeshMessage.fingerprint(ann.getPublic());
        spamId = MeshMessage.fingerprint(spam.getPublic());
        // Blocking and room events are persistent settings, cleared in clear().
        NearbySettings.setBlocked(spamId, true);
        NearbySettings.setRoomEvents(true);
    }

    @After
    public void clear() throws Exception {
        session.mesh.stop();
        // The rows' names reach the program's session too; it must not outlive this application.
        NearbySession program = NearbySession.existing();
        if (program != null) program.mesh.stop();
        Thread.sleep(200);
        java.lang.reflect.Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clears the blocked sender and the events setting, so they do not carry into the next
        // test.
        NearbySettings.preferences().edit().clear().commit();
    }

    private MeshMessage post(KeyPair who, JSONObject content, long at) {
        // Every post lasts seven days.
        MeshMessage message = MeshMessage.create(who, MeshContent.encode(content), at, DAY * 7);
        messages.add(message);
        return message;
    }

    private MeshMessage text(KeyPair who, String text, long at) throws Exception {
        return post(who, MeshContent.of("text").put("text", text), at);
    }

    private void action(KeyPair who, MeshMessage target, String action, String key, String value, long at) throws Exception {
        // An action is a message_action post naming its target's id, the action, and one field for
        // the action's value.
        post(who, MeshContent.of("message_action").put("target", target.id).put("action", action).put(key, value), at);
    }

    private List<String> shown(String query) {
        source.setSearchQuery(query);
        // The timeline is projected before submitting, since the rows take their edits, reactions
        // and pins from it.
        session.timeline = MeshTimeline.project(messages, locals);
        // One event, dated a day ago and attributed to ann.
        List<MeshEvent> events = Collections.singletonList(new MeshEvent(System.currentTimeMillis() - DAY, annId, "ann", true));
        source.submit(messages, events, Collections.emptyList(), meId, Collections.emptySet());
        // The campaign is added after submit and ends up as the last row.
        source.insertCampaigns(Collections.singletonList(new JSONObject(Collections.singletonMap("id", "c1"))));
        List<String> out = new ArrayList<>();
        for (NearbyGroupChatSource.Row row : source.rows) {
            // Date headers have a non-zero date, campaigns a campaign, events a service text; any
            // other row is labelled with its message text.
            out.add(row.date != 0 ? "date" : row.campaign != null ? "campaign" : row.serviceText != null ? "event"
                    : row.object.messageText.toString());
        }
        return out;
    }

    @Test
    public void rowsFoldTheTimelineAndLeaveOutBlockedSenders() throws Exception {
        long now = System.currentTimeMillis();
        MeshMessage mine = text(me, "hello", now - 2 * DAY);
        text(spam, "buy now", now - 2 * DAY + 1000);
        MeshMessage hers = text(ann, "hi there", now - DAY + 5000);
        action(me, mine, "edit", "text", "hello edited", now - 2 * DAY + 2000);
        // Ann's edit of someone else's message has no effect.
        action(ann, mine, "edit", "text", "not hers to edit", now - 2 * DAY + 3000);
        action(ann, mine, "reaction", "emoji", "\uD83D\uDC4D", now - 2 * DAY + 4000);
        // A delete from a blocked sender has no effect.
        action(spam, hers, "delete", "x", "", now - DAY + 6000);
        // The second flag is what pins ann's message, as the assertions below show.
        locals.put(hers.id, new MeshTimeline.Local(false, true, null));

        // The spam post is left out; the event at now - DAY sits before "hi there" at now - DAY +
        // 5000, and the campaign comes last.
        assertEquals(Arrays.asList("date", "hello edited", "date", "event", "hi there", "campaign"), shown(""));
        // Row 1 is the edited message and row 4 is the pinned one.
        NearbyGroupChatSource.Row edited = source.rows.get(1), pinned = source.rows.get(4);
        assertTrue(edited.object.messageOwner.edit_date != 0);
        // Ann's thumbs-up counts once.
        assertEquals(1, edited.object.messageOwner.reactions.results.get(0).count);
        assertFalse(edited.object.messageOwner.pinned);
        assertTrue(pinned.object.messageOwner.pinned);
    }

    @Test
    public void searchShowsMatchingMessagesOnlyWithoutEventsOrCampaigns() throws Exception {
        long now = System.currentTimeMillis();
        text(me, "morning all", now - 2 * DAY);
        text(ann, "Good MORNING", now - DAY - 1000);
        text(ann, "evening", now - DAY + 1000);
        text(spam, "morning deals", now - DAY + 2000);
        // Matching ignores case, the blocked sender's match is left out, and the search drops the
        // event and the campaign.
        assertEquals(Arrays.asList("date", "morning all", "date", "Good MORNING"), shown("morning"));
        // With no query, the event at now - DAY falls between the posts at now - DAY - 1000 and
        // now - DAY + 1000.
        assertEquals(Arrays.asList("date", "morning all", "date", "Good MORNING", "event", "evening", "campaign"), shown(""));
    }

    @Test
    public void aReplyKeepsItsQuotedMessageWhenItsFileArrives() throws Exception {
        long now = System.currentTimeMillis();
        MeshMessage question = text(ann, "which one?", now - 2000);
        // 1000 zero bytes, whose SHA-256 hex names the file.
        byte[] file = new byte[1000];
        String hash = MeshMessage.hex(MessageDigest.getInstance("SHA-256").digest(file));
        MeshMessage answer = post(me, MeshContent.of("media").put("media", "file").put("hash", hash)
                .put("size", file.length).put("reply", question.id), now - 1000);
        // Rows are built before the file exists, so the reply first appears without its media.
        shown("");
        // Stores the file under its hash, then asks the source to rebuild its media.
        session.mesh.media.copy(new ByteArrayInputStream(file), hash, file.length);
        source.invalidateMedia();
        MessageObject reply = source.object(answer);
        // The reply still points at the very object the source holds for the question.
        assertSame(source.object(question), reply.replyMessageObject);
    }
}
