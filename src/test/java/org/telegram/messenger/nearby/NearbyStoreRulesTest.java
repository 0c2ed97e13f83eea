/*
 * Checks the limits and timing rules of NearbyInbox, NearbyParties and NearbyNotifications by
 * calling them directly, each test on its own no-backup subfolder so the stores do not share
 * files. Times are passed in as "now" arguments instead of waiting, which lets expiry, skew and
 * retry windows be hit exactly at their edges. receive() wraps NearbyInbox.receive and counts a
 * frame as accepted only when it produced a reply through the send callback; a thrown exception
 * counts as refused. reset() clears the global passcode flag and the peer's mute setting, which
 * the notification test changes.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.SharedConfig;

/**
 * Store rules the mesh rests on, driven on the private inbox, the party store and the private
 * notifications as the mesh and the session drive them, with the stores' own clock arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyStoreRulesTest {
    /**
     * One day in milliseconds, used for message lifetimes and the seven-day retention.
     */
    private static final long DAY = 86_400_000L;
    /**
     * A 16-hex-digit peer id; the generated peer ids below use the same %016x shape.
     */
    private static final String PEER = "0123456789abcdef";
    /**
     * Replies the inbox hands back through receive's send callback, in order; receive() compares
     * the size before and after.
     */
    private final List<JSONObject> sent = new ArrayList<>();

    @After
    public void reset() {
        SharedConfig.isWaitingForPasscodeEnter = false;
        NearbySettings.setPrivateMuted(PEER, false);
    }

    /**
     * Returns a context whose no-backup folder is the named subfolder, so each store opens its own
     * files.
     */
    private static Context folder(String name) {
        File folder = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), name);
        assertTrue(folder.isDirectory() || folder.mkdirs());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public File getNoBackupFilesDir() { return folder; }
        };
    }

    private static JSONObject display() throws Exception {
        // The sender's display details passed with every message; "Bea" is the title the unmuted
        // notification later shows.
        return new JSONObject().put("name", "Bea").put("avatar", "seed:bea");
    }

    /**
     * A direct-message frame with a random id, so repeated texts never collide; "at" is the
     * sender's time and "expires" an absolute expiry, both in milliseconds.
     */
    private static JSONObject dm(String text, long at, long expires) throws Exception {
        return new JSONObject().put("kind", "dm").put("id", UUID.randomUUID().toString())
                .put("text", text).put("at", at).put("expires", expires);
    }

    /**
     * Because only the reply count is read, a frame that was stored but not acknowledged would
     * also give false, the same as a refused one.
     */
    private boolean receive(NearbyInbox inbox, JSONObject frame, long now) {
        int before = sent.size();
        try {
            inbox.receive(PEER, display(), frame, now, (peer, reply) -> sent.add(reply));
        } catch (Exception refused) {
            return false;
        }
        return sent.size() > before;
    }

    private static String repeat(char c, int n) {
        // Builds n copies of c from a zero-filled char array, for example repeat('a', 3) gives
        // "aaa".
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void inboxCapsTextPeersAndRows() throws Exception {
        NearbyInbox inbox = new NearbyInbox(folder("caps"));
        long now = System.currentTimeMillis();
        // 4096 ASCII characters are 4096 bytes and fit; one more is refused, when sending and when
        // receiving alike.
        inbox.send(PEER, display(), repeat('a', 4096), "", "", now);
        assertThrows(IOException.class, () -> inbox.send(PEER, display(), repeat('a', 4097), "", "", now));
        // 1366 three-byte characters are 4098 bytes.
        assertThrows(IOException.class, () -> inbox.send(PEER, display(), repeat('\u20ac', 1366), "", "", now));
        assertFalse(receive(inbox, dm(repeat('a', 4097), now, now + DAY), now));

        // The bulk inserts share one transaction on the inbox's own database; if any call throws,
        // endTransaction without setTransactionSuccessful rolls them all back.
        SQLiteDatabase db = inbox.getWritableDatabase();
        db.beginTransaction();
        try {
            // Adds 511 generated peers besides PEER; after them one more new peer is refused.
            for (int i = 1; i < 512; i++) inbox.remember(String.format("%016x", i), display());
            // With the 4096-character message sent above, 1999 more make the 2000 rows the
            // snapshot count confirms, and a further send is refused.
            for (int i = 1; i < 2000; i++) inbox.send(PEER, display(), "m" + i, "", "", now);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        assertThrows(IOException.class, () -> inbox.remember("ffffffffffffffff", display()));
        assertThrows(IOException.class, () -> inbox.send(PEER, display(), "one too many", "", "", now));
        // A full inbox neither stores nor acknowledges an incoming message, so its sender retries.
        assertFalse(receive(inbox, dm("incoming", now, now + DAY), now));
        assertEquals(2000, inbox.snapshot().messages.size());
    }

    @Test
    public void messageLifeAndClockSkew() throws Exception {
        // Retention of seven days, which bounds both how old an incoming message may be and how
        // far ahead its expiry may lie.
        NearbySettings.setRetention(7 * DAY);
        NearbyInbox inbox = new NearbyInbox(folder("life"));
        long now = System.currentTimeMillis();
        // Clock-skew edge: a sender time exactly 120000 ms ahead is accepted, while 120001 ms
        // ahead is refused below.
        assertTrue(receive(inbox, dm("edge ahead", now + 120_000, now + DAY), now));
        // Sent one second inside the week and expiring one second from now; accepted, but the
        // first to be pruned.
        assertTrue(receive(inbox, dm("a week old", now - 7 * DAY + 1000, now + 1000), now));
        assertFalse("more than 2 min ahead", receive(inbox, dm("ahead", now + 120_001, now + DAY), now));
        assertFalse("older than 7 days", receive(inbox, dm("old", now - 7 * DAY - 1, now + 1000), now));
        assertFalse("living longer than 7 days", receive(inbox, dm("long", now, now + 7 * DAY + 1), now));
        // An expiry equal to now already counts as expired.
        assertFalse("already expired", receive(inbox, dm("gone", now - 2000, now), now));
        assertEquals(2, inbox.snapshot().messages.size());
        // Once its expiry passes the message is pruned.
        inbox.prune(now + 1000);
        assertEquals(1, inbox.snapshot().messages.size());
        assertEquals("edge ahead", inbox.snapshot().messages.get(0).text);
        inbox.prune(now + DAY);
        assertTrue(inbox.snapshot().messages.isEmpty());
    }

    @Test
    public void unacknowledgedMessageIsRetriedEvery15Seconds() throws Exception {
        NearbyInbox inbox = new NearbyInbox(folder("retry"));
        long now = System.currentTimeMillis();
        inbox.send(PEER, display(), "Are you there?", "", "", now);
        Set<String> inRange = Collections.singleton(PEER);
        // Deliveries go only to peers in the given in-range set; an empty set yields none.
        assertTrue("out of range nothing goes", inbox.pending(Collections.emptySet(), now).isEmpty());
        List first = inbox.pending(inRange, now);
        assertEquals(1, first.size());
        // The first pending call starts a 15000 ms wait: at 14999 ms nothing is due, and at
        // exactly 15000 the message is due again.
        assertTrue(inbox.pending(inRange, now + 14_999).isEmpty());
        assertEquals(1, inbox.pending(inRange, now + 15_000).size());
        // The id inside the delivery's data is what a dm_ack frame must carry to match it.
        String id = ((NearbyInbox.Delivery) first.get(0)).data.getString("id");
        // Acknowledged at 16000 ms; afterwards the message is not pending even at 60000 ms.
        inbox.receive(PEER, display(), new JSONObject().put("kind", "dm_ack").put("id", id), now + 16_000, (p, r) -> {});
        assertTrue("acknowledged, it stops", inbox.pending(inRange, now + 60_000).isEmpty());
    }

    private static KeyPair key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    @Test
    public void partiesCapTitleMembersAndCount() throws Exception {
        NearbyParties parties = new NearbyParties(folder("parties"));
        // Gives the party store its identity, two fresh key pairs, before any party is made.
        parties.identity(key(), key());
        // All 32 guests share one public key; only their ids differ, and learnKey records that key
        // under each id.
        KeyPair guest = key();
        List<String> guests = new ArrayList<>();
        for (int i = 1; i <= 32; i++) {
            guests.add(String.format("%016x", i));
            parties.learnKey(guests.get(i - 1), guest.getPublic());
        }
        // A 41-character title is refused.
        assertThrows(IOException.class, () -> parties.create(repeat('t', 41), Collections.emptyList()));
        // The owner and 31 open invitations fill a party; one more is refused.
        assertThrows(Exception.class, () -> parties.create("Crowd", guests));
        String party = parties.create("Crowd", guests.subList(0, 31));
        assertThrows(Exception.class, () -> parties.invite(party, guests.get(31)));
        // With "Crowd", 31 more parties make 32, the most the store holds; the 33rd create throws
        // IOException.
        for (int i = 1; i < 32; i++) parties.create("Party " + i, Collections.emptyList());
        assertEquals(32, parties.snapshot().parties.size());
        assertThrows(IOException.class, () -> parties.create("One more", Collections.emptyList()));
    }

    @Test
    public void mutedPeerDoesNotAlertAndPasscodeHidesTheSender() throws Exception {
        NearbyInbox inbox = new NearbyInbox(folder("notify"));
        // The two lambdas give back the fallback name unchanged and an empty JSON object for any
        // peer.
        NearbyNotifications notifications = new NearbyNotifications(RuntimeEnvironment.getApplication(),
                (peer, fallback) -> fallback, peer -> new JSONObject());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<NearbyInbox.Message> accepted = new ArrayList<>();
        long now = System.currentTimeMillis();

        NearbySettings.setPrivateMuted(PEER, true);
        // This overload also hands each accepted message to its last callback, so accepted.get(0)
        // is the message just stored.
        inbox.receive(PEER, display(), dm("Psst", now, now + DAY), now, (p, r) -> {}, accepted::add);
        notifications.received(inbox.snapshot(), accepted.get(0));
        // Notifications for a peer use tag "tg.nearby.dm:" plus the peer id with id 1, so all
        // three checks look at the same slot.
        assertNull("a muted peer doesn't alert", shadowOf(manager).getNotification("tg.nearby.dm:" + PEER, 1));

        NearbySettings.setPrivateMuted(PEER, false);
        // Global passcode-lock flag; while set, the notification must show a generic title and
        // text instead of the sender and message.
        SharedConfig.isWaitingForPasscodeEnter = true;
        inbox.receive(PEER, display(), dm("Secret plan", now, now + DAY), now, (p, r) -> {}, accepted::add);
        notifications.received(inbox.snapshot(), accepted.get(1));
        Notification shown = shadowOf(manager).getNotification("tg.nearby.dm:" + PEER, 1);
        assertNotNull(shown);
        assertEquals("Messenger", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You have a new message", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        SharedConfig.isWaitingForPasscodeEnter = false;
        inbox.receive(PEER, display(), dm("Hello", now, now + DAY), now, (p, r) -> {}, accepted::add);
        notifications.received(inbox.snapshot(), accepted.get(2));
        shown = shadowOf(manager).getNotification("tg.nearby.dm:" + PEER, 1);
        assertEquals("Bea", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The count is 3 after three received messages, the muted one included, since each was
        // stored in the inbox snapshot passed in.
        assertEquals(3, shown.number);
    }
}
