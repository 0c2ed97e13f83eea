/*
 * Runs several meshes in one Robolectric process. Each node has its own EC key, its own no-backup
 * folder and its own TestRadio, and drives a NearbySession as the room screen does. Listener
 * callbacks store the latest state, messages, participants and errors. The test thread polls these
 * through waitUntil, which also advances the main looper so the meshes make progress. One test
 * hides A and C from each other, so a post can reach C only when B relays it, including after C
 * stops and restarts. The other test checks the per-minute posting quota and its error text.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;


import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.stubserver.KeyStoreStandIn;

/**
 * Meshes in one process over the Nearby Connections stand-in, each on its own folders and key,
 * shown the room as the room screen does: a post of A reaches C through B when A and C never
 * meet, also after C leaves and comes back; and a fourth post within a minute is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyMeshRoomTest {
    /**
     * The Node constructor adds itself here so that the teardown stops every mesh a test created.
     */
    private final List<Node> nodes = new ArrayList<>();

    /** One device: a session on folders of its own, listening as the room screen does. */
    private final class Node implements NearbyMesh.Listener {
        final TestRadio client = new TestRadio();
        final String id;
        final NearbySession session;
        /**
         * Callbacks replace these references and waitUntil reads them in its loop; volatile makes
         * each read see the latest assignment.
         */
        volatile List<MeshMessage> messages = Collections.emptyList();
        volatile List<MeshParticipant> participants = Collections.emptyList();
        /**
         * Stays empty until the first onState, and the teardown counts an empty state as already
         * stopped.
         */
        volatile String state = "";
        final List<String> errors = new CopyOnWriteArrayList<>();

        Node(String name) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair key = generator.generateKeyPair();
            // The id is the key's fingerprint, the same value compared with participant ids in
            // linked and put in a radio's hidden set.
            id = MeshMessage.fingerprint(key.getPublic());
            Context app = RuntimeEnvironment.getApplication();
            File folder = new File(app.getNoBackupFilesDir(), name);
            // A folder left by an earlier run is reused; otherwise it is created, and the test
            // fails if that fails.
            assertTrue(folder.isDirectory() || folder.mkdirs());
            // Only getNoBackupFilesDir is redirected, so each session keeps its files apart while
            // other calls reach the shared application.
            Context own = new ContextWrapper(app) {
                @Override public File getNoBackupFilesDir() { return folder; }
            };
            session = new NearbySession(own, client, key);
            nodes.add(this);
        }

        /** Shows the room as its screen does on resume, which starts the mesh in public mode. */
        Node open() {
            session.showRoom(true);
            session.attach(this);
            return this;
        }

        @Override public void onState(String state, String identity, int peers, List<MeshMessage> list) {
            this.state = state;
            messages = list;
        }

        @Override public void onRoom(List<MeshParticipant> list, List<MeshEvent> events) {
            participants = list;
        }

        @Override public void onError(String error) {
            errors.add(error);
        }

        boolean has(String text) {
            for (MeshMessage message : messages) {
                if (MeshContent.read(message.text).optString("text").equals(text)) return true;
            }
            return false;
        }

        boolean linked(Node other) {
            for (MeshParticipant participant : participants) {
                // Returns the direct flag of the matching participant, so a peer known only
                // through a relay yields false.
                if (participant.id.equals(other.id)) return participant.direct;
            }
            return false;
        }

        /** Posts from the composer as the room screen does; returns what the mesh answered. */
        Boolean post(String text) throws Exception {
            List<Boolean> done = new CopyOnWriteArrayList<>();
            // The mesh answers through the callback; the wait below advances the looper until the
            // first answer arrives, and that answer is returned.
            session.mesh.sendComposerContent(MeshContent.of("text").put("text", text), text, done::add);
            waitUntil(() -> !done.isEmpty());
            return done.get(0);
        }
    }

    /** A device with the radios and location on and the nearby permissions granted. */
    @Before
    public void consent() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permission set that NearbyRequirements lists for the SDK level Robolectric
        // runs.
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        // Relay must be on so that B forwards A's posts to C.
        NearbySettings.setRelay(true);
    }

    @After
    public void stop() {
        for (Node node : nodes) node.session.mesh.stop();
        // Waits until every node reports paused, or never reported any state.
        waitUntil(() -> nodes.stream().allMatch(node -> node.state.isEmpty() || node.state.equals("paused")));
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Wall-clock limit of 15 seconds on every wait, independent of the looper clock.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // The mesh worker's delayed work runs on the looper clock, which moves only here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short real sleep gives threads outside the looper time to run between steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void roomMessageReachesThirdMeshByRelayAndAfterReconnect() throws Exception {
        Node a = new Node("a"), b = new Node("b"), c = new Node("c");
        // Each of A and C lists the other in its radio's hidden set, which keeps the two from
        // linking, as asserted after the first post.
        a.client.hidden.add(c.id);
        c.client.hidden.add(a.id);
        a.open();
        b.open();
        c.open();
        // Waits until both directions of A–B and B–C are direct links, so B can relay.
        waitUntil(() -> a.linked(b) && b.linked(a) && b.linked(c) && c.linked(b));

        assertTrue(a.post("hello through the middle"));
        waitUntil(() -> c.has("hello through the middle"));
        assertFalse("A and C never link", a.linked(c) || c.linked(a));

        c.session.mesh.stop();
        // Waits until B sees C's link gone, so the next post is made while C is absent.
        waitUntil(() -> !b.linked(c));
        assertTrue(a.post("while C was away"));
        waitUntil(() -> b.has("while C was away"));
        c.session.mesh.start();
        // A and C stay hidden from each other, so C can only get the missed post through B after
        // it restarts.
        waitUntil(() -> c.has("while C was away"));
        assertTrue(a.errors.isEmpty() && b.errors.isEmpty() && c.errors.isEmpty());
    }

    @Test
    public void fourthPostWithinAMinuteIsRefused() throws Exception {
        Node a = new Node("a").open();
        assertTrue(a.post("one"));
        assertTrue(a.post("two"));
        assertTrue(a.post("three"));
        // The first three posts use up the quota within the minute, so the fourth is answered
        // false.
        assertFalse(a.post("four"));
        waitUntil(() -> !a.errors.isEmpty());
        assertTrue(a.errors.get(0), a.errors.get(0).startsWith("quota:"));
        // The error reads "quota:" followed by seconds; "quota:42", for example, parses to 42,
        // which must lie in 1..60.
        long seconds = Long.parseLong(a.errors.get(0).substring("quota:".length()));
        assertTrue(seconds > 0 && seconds <= 60);
        // Once the accepted posts have shown up, the refused one must still be absent.
        waitUntil(() -> a.has("three"));
        assertFalse(a.has("four"));
    }
}
