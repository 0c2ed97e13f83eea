/*
 * Builds three NearbyMesh instances in one Robolectric process, each with its own key, no-backup
 * folder and TestRadio. Checks that routed voice and video packets from one mesh reach a direct
 * neighbour and a mesh it cannot see. Each Node is its own listener: onRoom keeps the latest
 * participant list, which linked() reads, and onRouted records every delivered packet as "sender
 * type text". A and C are hidden from each other, so traffic between them must pass through B.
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
import java.util.Arrays;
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
 * The realtime media lane under the mesh: voice (type 2) and video (type 3) packets from one mesh
 * reach a linked peer directly and a third mesh through the one between them.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyMediaLaneTest {
    private final List<Node> nodes = new ArrayList<>();

    /** One device: a mesh whose listener keeps the media routed to it. */
    private final class Node implements NearbyMesh.Listener {
        /**
         * Each node's client. Its hidden set lists ids this node's radio never sees.
         */
        final TestRadio client = new TestRadio();
        final String id;
        final NearbyMesh mesh;
        /**
         * Written by mesh callbacks and read by the polling test thread, hence copy-on-write.
         */
        final List<String> routed = new CopyOnWriteArrayList<>();
        /**
         * Replaced whole on each room update and read from the test thread, so volatile.
         */
        volatile List<MeshParticipant> participants = Collections.emptyList();

        Node(String name) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair key = generator.generateKeyPair();
            // The node id is MeshMessage's fingerprint of the public key. linked() and the hidden
            // sets compare against it.
            id = MeshMessage.fingerprint(key.getPublic());
            Context app = RuntimeEnvironment.getApplication();
            File folder = new File(app.getNoBackupFilesDir(), name);
            assertTrue(folder.isDirectory() || folder.mkdirs());
            Context own = new ContextWrapper(app) {
                @Override public File getNoBackupFilesDir() { return folder; }
            };
            // The mesh alone, as the session builds it, so this node hears what the lane delivers.
            mesh = new NearbyMesh(own, this, client, key, new AndroidNearbySdkEnvironment(own));
            nodes.add(this);
            mesh.setPersonalOnly(false);
            mesh.start();
        }

        @Override public void onRoom(List<MeshParticipant> list, List<MeshEvent> events) {
            participants = list;
        }

        @Override public void onRouted(String sender, int type, byte[] data) {
            // The payload is decoded as UTF-8, so an entry reads like "<sender id> 2 voice".
            routed.add(sender + " " + type + " " + new String(data, java.nio.charset.StandardCharsets.UTF_8));
        }

        /**
         * True only if other is in the latest participant list and marked direct. A peer known
         * only through a relay gives false, and an absent one does too.
         */
        boolean linked(Node other) {
            for (MeshParticipant participant : participants) {
                if (participant.id.equals(other.id)) return participant.direct;
            }
            return false;
        }
    }

    @Before
    public void consent() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        // Relay is turned on before any mesh starts. The A-to-C packets depend on B passing them
        // on.
        NearbySettings.setRelay(true);
    }

    @After
    public void stop() throws Exception {
        for (Node node : nodes) node.mesh.stop();
        Thread.sleep(200);
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void voiceAndVideoPacketsGoDirectAndOverOneRelay() throws Exception {
        Node a = new Node("a"), b = new Node("b"), c = new Node("c");
        // A and C each hide the other's id, so they never meet directly and B is their only path.
        a.client.hidden.add(c.id);
        c.client.hidden.add(a.id);
        // Waits for both direct links through B, and for A to list C as a participant, which it
        // can only learn by way of B.
        waitUntil(() -> a.linked(b) && b.linked(a) && b.linked(c) && c.linked(b)
                && a.participants.stream().anyMatch(p -> p.id.equals(c.id)));
        // The realtime lane is switched on at the sender before anything is sent.
        a.mesh.setRealtimeActive(true);
        // Sent again until the lane has learned its routes; each packet id is new, so all may arrive.
        waitUntil(() -> {
            for (Node to : Arrays.asList(b, c)) {
                // Each poll sends both types to both targets again. contains only asks that each
                // text arrived at least once, so duplicates and order do not matter.
                a.mesh.sendRouted(to.id, 2, "voice".getBytes(java.nio.charset.StandardCharsets.UTF_8));
                a.mesh.sendRouted(to.id, 3, "video".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            return b.routed.contains(a.id + " 2 voice") && b.routed.contains(a.id + " 3 video")
                    && c.routed.contains(a.id + " 2 voice") && c.routed.contains(a.id + " 3 video");
        });
        // Checked after delivery: C got A's packets, yet neither ever listed the other as direct.
        assertFalse("A and C never link", a.linked(c) || c.linked(a));
    }
}
