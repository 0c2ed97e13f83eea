package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.LocalConnections;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageNotificationGroup;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.ui.LaunchActivity;

/**
 * The program's nearby session and a peer session (own folders and key) in one process, joined
 * over the Nearby Connections stand-in: private messages and parties end to end with their
 * notifications, and the rules the engine keeps between them.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyPrivateChatsTest {
    /**
     * Every session made in the test, so stop can shut down its mesh.
     */
    private final List<NearbySession> sessions = new ArrayList<>();
    /**
     * Thread-safe, because listeners may add errors while assertions read the list.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private NotificationManager notifications;

    /** A stand-in radio that delivers every record twice, as a repeating radio may. */
    private static final class Twice extends TestRadio {
        @Override public Task<Void> sendPayload(String endpointId, Payload payload) {
            // A byte payload is sent first as a fresh copy built from the same bytes, then as the
            // original; other payload types go once.
            if (payload.getType() == Payload.Type.BYTES) inner.sendPayload(endpointId, Payload.fromBytes(payload.asBytes()));
            return inner.sendPayload(endpointId, payload);
        }
        /**
         * Each endpoint goes through the single-endpoint send, so it gets both copies; the wrapped
         * radio is then called with an empty list only to obtain a Task to return.
         */
        @Override public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
            for (String endpoint : endpointIds) sendPayload(endpoint, payload);
            return inner.sendPayload(Collections.emptyList(), payload);
        }
    }

    @Before
    public void consent() {
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        // The user granted the radio permissions; Bluetooth, Wi-Fi and location are on.
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions the requirements list for the running SDK level.
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Marks the program's interface as resumed; stop sets it back to paused.
        ApplicationLoader.mainInterfacePaused = false;
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() throws Exception {
        for (NearbySession session : sessions) session.mesh.stop();
        // The stand-in radio outlives the test; the workers leave it before the next test's sessions come.
        Thread.sleep(200);
        ApplicationLoader.mainInterfacePaused = true;
        // Clears the singleton behind NearbySession.get, so the next program() builds a new
        // session instead of reusing a stopped one.
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The program's session, brought to the front as the launch screen's resume does. */
    private NearbySession program() {
        NearbySession session = NearbySession.get();
        watch(session);
        // Only the program session is put in front; peers are not.
        session.foreground(true);
        return session;
    }

    /** A second device: a session on its own folders and key over the stand-in radio. */
    private NearbySession peer(String name) throws Exception {
        return peer(name, new LocalConnections());
    }

    private NearbySession peer(String name, ConnectionsClient radio) throws Exception {
        // A P-256 key pair, which becomes this peer's identity.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = generator.generateKeyPair();
        Context app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getNoBackupFilesDir(), name);
        assertTrue(folder.isDirectory() || folder.mkdirs());
        // The wrapper makes the peer's stores live in its own folder, apart from the program's.
        Context own = new ContextWrapper(app) {
            @Override public File getNoBackupFilesDir() { return folder; }
        };
        NearbySession session = new NearbySession(own, radio, key);
        watch(session);
        // Re-reads the Bluetooth, Wi-Fi, location and permission state that consent set up.
        session.refreshConnectivity();
        return session;
    }

    private void watch(NearbySession session) {
        sessions.add(session);
        // Only onError is overridden, so every failure the mesh reports ends up in errors, which
        // the tests assert is empty.
        session.attach(new NearbyMesh.Listener() {
            @Override public void onError(String error) {
                errors.add(error);
            }
        });
    }

    private static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time; each failed check moves the looper by one 50 ms
        // step.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            passes(1);
        }
    }

    /** Lets looper time pass: the mesh workers' delayed work runs on that clock, which moves only here. */
    private static void passes(int steps) {
        for (int i = 0; i < steps; i++) {
            // Moves looper time by 50 ms, then sleeps 10 ms of real time so threads outside the
            // looper can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void linked(NearbySession a, NearbySession b) {
        // Both sessions must have an identity and see each other online, in both directions.
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() &&
                a.online(b.identity()) && b.online(a.identity()));
    }

    private static NearbyInbox.Message message(NearbySession session, String peer, String text) {
        // The first message that matches the peer and the text, or null if none does.
        for (NearbyInbox.Message message : session.inbox.messages) {
            if (message.peer.equals(peer) && message.text.equals(text)) return message;
        }
        return null;
    }

    @Test
    public void privateMessageIsAcknowledgedReadEditedAndDeleted() throws Exception {
        NearbySession a = program();
        NearbySession b = peer("b");
        linked(a, b);
        String toB = b.identity(), toA = a.identity();

        // The two empty arguments leave the extra fields of the reply empty.
        a.mesh.sendDirectReply(toB, "Hello, B", "", "");
        waitUntil(() -> message(b, toA, "Hello, B") != null);
        NearbyInbox.Message received = message(b, toA, "Hello, B");
        assertTrue(received.unread);
        // Private message notifications carry the tag "tg.nearby.dm:" plus the sender's identity
        // and id 1.
        Notification shown = shadowOf(notifications).getNotification("tg.nearby.dm:" + toA, 1);
        assertNotNull("the incoming message notifies", shown);
        assertEquals("org.tg.android.OPEN_NEARBY_PRIVATE", shadowOf(shown.contentIntent).getSavedIntent().getAction());
        // The sender's copy becomes delivered once the recipient acknowledges it.
        waitUntil(() -> message(a, toB, "Hello, B") != null && message(a, toB, "Hello, B").delivered);

        // The conversation screen shows the chat and reports what it showed.
        Object screen = new Object();
        // The screen object is registered as showing this chat before the viewed report.
        b.showPrivate(screen, toA);
        b.mesh.messagesViewed("dm", toA, Collections.singletonList(received.id));
        waitUntil(() -> !message(b, toA, "Hello, B").unread);
        // Reading the message also cancels its notification.
        assertNull(shadowOf(notifications).getNotification("tg.nearby.dm:" + toA, 1));
        // The read state travels back to the sender's receipts, under the key "dm:" plus the peer.
        waitUntil(() -> a.receipts.state("dm:" + toB, received.id) == NearbyReceipts.READ);

        // The edit names the received message's id; the recipient keeps the new text and flags it
        // as edited.
        a.mesh.directMessageAction(toB, received.id, "edit", "Hello again, B", true);
        waitUntil(() -> message(b, toA, "Hello again, B") != null);
        assertTrue(message(b, toA, "Hello again, B").edited);

        a.mesh.directMessageAction(toB, received.id, "delete", "", true);
        // Each side held just this one message, so a delete seen on both sides leaves both inboxes
        // empty.
        waitUntil(() -> b.inbox.messages.isEmpty() && a.inbox.messages.isEmpty());
        assertTrue(errors.toString(), errors.isEmpty());
    }

    private static NearbyParties.Party party(NearbySession session) {
        // Null while the session has no party; otherwise the first one.
        return session.parties.parties.isEmpty() ? null : session.parties.parties.get(0);
    }

    private static boolean posted(NearbySession session, NearbyParties.Party party, String text) {
        for (MeshTimeline.Entry entry : session.parties.timeline(party.id, party.general).entries.values()) {
            if (text.equals(entry.content.optString("text"))) return true;
        }
        return false;
    }

    @Test
    public void partyInvitationIsAcceptedFromItsNotificationPostedToAndLeft() throws Exception {
        NearbySession a = program();
        NearbySession b = peer("b");
        linked(a, b);
        String guest = a.identity();

        // B owns the party and invites the program's identity.
        b.mesh.createParty("Picnic", Collections.singletonList(guest));
        waitUntil(() -> party(a) != null);
        NearbyParties.Party invited = party(a);
        assertEquals(0, invited.state);
        assertEquals(b.identity(), invited.owner);
        // Party invitations carry the tag "tg.nearby.party:" plus the party id and id 1, with
        // Accept and Decline actions in that order.
        Notification shown = shadowOf(notifications).getNotification("tg.nearby.party:" + invited.id, 1);
        assertNotNull("the invitation notifies", shown);
        assertEquals(2, shown.actions.length);
        assertEquals("Accept", shown.actions[0].title.toString());
        assertEquals("Decline", shown.actions[1].title.toString());

        // Accept opens the launch screen, which answers the invitation.
        Intent accept = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(LaunchActivity.class, accept).setup();
        // Accepting moves the guest's state to 1, and the owner adds the guest to its members.
        waitUntil(() -> party(a).state == 1 && party(b).members.contains(guest));
        // An answered invitation no longer notifies.
        assertNull(shadowOf(notifications).getNotification("tg.nearby.party:" + invited.id, 1));

        NearbyParties.Party joined = party(a);
        a.mesh.sendParty(joined.id, joined.general, "Hello, party", "", "");
        waitUntil(() -> posted(b, joined, "Hello, party"));
        // Acknowledged by the owner, the post is no longer pending on the sender.
        waitUntil(() -> posted(a, joined, "Hello, party") && a.parties.pending.isEmpty());

        a.mesh.leaveParty(joined.id);
        // The guest's own copy goes to -1, and the owner drops the guest from its members.
        waitUntil(() -> party(a).state == -1 && !party(b).members.contains(guest));
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void roomMessageNotifiesUnlessMutedAndChatsJoinTheSharedSummary() throws Exception {
        // A refresh of the shared summary left pending by an earlier test's looper would hold back this one's.
        Field scheduled = MessageNotificationGroup.class.getDeclaredField("scheduled");
        scheduled.setAccessible(true);
        scheduled.setBoolean(null, false);
        // Receiving in the background keeps the program's mesh public while its room is closed.
        NearbySettings.setAlways(true);
        try {
            NearbySession a = program();
            NearbySession b = peer("b");
            // The peer opens its room, so it takes part in room traffic.
            b.showRoom(true);
            linked(a, b);
            b.mesh.sendComposerContent(MeshContent.of("text").put("text", "Anyone here?"), "Anyone here?", done -> { });
            // Room messages notify under the tag "tg.nearby.room" with id 3 and join the
            // MessageNotificationGroup group.
            waitUntil(() -> shadowOf(notifications).getNotification("tg.nearby.room", 3) != null);
            Notification room = shadowOf(notifications).getNotification("tg.nearby.room", 3);
            assertEquals("Anyone here?", room.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(MessageNotificationGroup.KEY, room.getGroup());

            // A private message joins the same group, under one summary.
            b.mesh.sendDirectReply(a.identity(), "Just me", "", "");
            waitUntil(() -> shadowOf(notifications).getNotification("tg.nearby.dm:" + b.identity(), 1) != null);
            // Ten steps, 500 ms of looper time, give the shared summary time to be posted.
            passes(10);
            assertNotNull(shadowOf(notifications).getNotification("tg_message_summary", 1));

            // Clears the earlier room notification, so the null check below only sees what the
            // muted message produces.
            notifications.cancelAll();
            NearbySettings.setRoomMuted(true);
            b.mesh.sendComposerContent(MeshContent.of("text").put("text", "Hello?"), "Hello?", done -> { });
            // Waiting for the message in the program's timeline proves it arrived, so a missing
            // notification is down to the mute.
            waitUntil(() -> a.timeline.entries.values().stream().anyMatch(entry -> "Hello?".equals(entry.content.optString("text"))));
            passes(10);
            assertNull(shadowOf(notifications).getNotification("tg.nearby.room", 3));
        } finally {
            // These settings are persistent, so they are restored even if an assertion fails.
            NearbySettings.setRoomMuted(false);
            NearbySettings.setAlways(false);
        }
    }

    @Test
    public void blockedPeerIsRefused() throws Exception {
        NearbySession a = program();
        NearbySession b = peer("b");
        linked(a, b);
        String fromB = b.identity(), toA = a.identity();

        // The program blocks B before B sends anything.
        a.block(fromB, true);
        b.mesh.sendDirectReply(toA, "Let me in", "", "");
        // B's inbox keeps its own outgoing copy even though it is never delivered.
        waitUntil(() -> message(b, toA, "Let me in") != null);
        // Several seconds of looper time: links are retried, the outbox is pumped every tick.
        passes(100);
        // The blocked peer is not treated as online by the program.
        assertFalse(a.online(fromB));
        assertNull(message(a, fromB, "Let me in"));
        // The program never acknowledges, so B's copy stays undelivered.
        assertFalse(message(b, toA, "Let me in").delivered);
        assertNull(shadowOf(notifications).getNotification("tg.nearby.dm:" + fromB, 1));
    }

    @Test
    public void duplicateFramesAreDropped() throws Exception {
        NearbySession a = program();
        // Only B's radio doubles its records.
        NearbySession b = peer("b", new Twice());
        linked(a, b);
        String fromB = b.identity(), toA = a.identity();

        b.mesh.sendDirectReply(toA, "Only once", "", "");
        waitUntil(() -> message(a, fromB, "Only once") != null &&
                message(b, toA, "Only once") != null && message(b, toA, "Only once").delivered);
        // A further 1 s of looper time lets any second copy arrive before counting.
        passes(20);
        assertEquals(1, a.inbox.messages.size());
        assertEquals(1, a.inbox.peer(fromB).unread);
        // The notification count stays at 1, so the duplicate frame neither notifies nor counts as
        // unread.
        assertEquals(1, shadowOf(notifications).getNotification("tg.nearby.dm:" + fromB, 1).number);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    private static int signals(List<JSONObject> seen, String kind) {
        // Counts the signals whose kind field equals the given kind.
        int count = 0;
        for (JSONObject signal : seen) if (kind.equals(signal.optString("kind"))) count++;
        return count;
    }

    @Test
    public void typingAndLocationSignalsKeepTheirRules() throws Exception {
        NearbySession a = program();
        NearbySession b = peer("b");
        linked(a, b);
        String fromB = b.identity();
        List<JSONObject> seen = new CopyOnWriteArrayList<>();
        // A second listener on the program keeps only direct signals from B.
        a.attach(new NearbyMesh.Listener() {
            @Override public void onDirect(String peer, JSONObject signal) {
                if (peer.equals(fromB)) seen.add(signal);
            }
        });
        long now = System.currentTimeMillis();
        b.mesh.sendPrivate(a.identity(), new JSONObject().put("kind", "dm_typing").put("at", now));
        waitUntil(() -> signals(seen, "dm_typing") == 1);

        // Typing more than 15 s off the clock, from someone not in range, or with private messages off is dropped.
        a.onDirect(fromB, new JSONObject().put("kind", "dm_typing").put("at", now - 16_000));
        // An id the program has never linked with.
        a.onDirect("fedcba9876543210", new JSONObject().put("kind", "dm_typing").put("at", now));
        NearbySettings.setAllowPrivateMessages(false);
        a.onDirect(fromB, new JSONObject().put("kind", "dm_typing").put("at", now));
        // Private messages are switched back on so the location checks below run under the normal
        // setting.
        NearbySettings.setAllowPrivateMessages(true);
        assertEquals(1, signals(seen, "dm_typing"));

        String track = UUID.randomUUID().toString();
        // A live fix with sequence 1, valid for 600_000 ms, ten minutes.
        JSONObject fix = new JSONObject().put("kind", "geo").put("scope", "dm").put("track", track).put("live", true)
                .put("lat", 55.75).put("lon", 37.62).put("at", now).put("until", now + 600_000).put("sequence", 1);
        // Each call gets a fresh copy, so later changes never touch fix or an object already
        // handed over.
        a.onDirect(fromB, new JSONObject(fix.toString()));
        assertEquals(1, signals(seen, "geo"));
        // Not newer on the track, off the clock by more than 2 min, off the globe, or lasting past a day: dropped.
        a.onDirect(fromB, new JSONObject(fix.toString()));
        // 121_000 ms is one second past the 2 min limit.
        a.onDirect(fromB, new JSONObject(fix.toString()).put("sequence", 2).put("at", now - 121_000));
        // A latitude of 91 lies beyond the pole.
        a.onDirect(fromB, new JSONObject(fix.toString()).put("sequence", 2).put("lat", 91));
        // An until one day and one minute ahead is past the one-day limit.
        a.onDirect(fromB, new JSONObject(fix.toString()).put("sequence", 2).put("until", now + 86_400_000 + 60_000));
        assertEquals(1, signals(seen, "geo"));
        // A stopped track takes no more fixes.
        a.onDirect(fromB, new JSONObject().put("kind", "geo_stop").put("track", track));
        assertEquals(1, signals(seen, "geo_stop"));
        // Sequence 3 would be newer, but the track was stopped.
        a.onDirect(fromB, new JSONObject(fix.toString()).put("sequence", 3));
        assertEquals(1, signals(seen, "geo"));
        assertTrue(errors.toString(), errors.isEmpty());
    }
}
