package org.telegram.messenger.nearby.nativecore;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.telegram.messenger.nearby.MeshMessage;

/**
 * Two native cores on 127.0.0.1: a signed link, ordered and prioritised records, cancel, queue
 * deadline, bulk fragments, and a hello signed by the wrong key.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLanCoreTest {
    private final List<Node> nodes = new ArrayList<>();

    private static final class Node implements NativeLanCore.Listener {
        final KeyPair identity;
        /**
         * Handed to the core as its callback executor. The budget test relies on one blocked
         * callback on this single thread delaying the next.
         */
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final BlockingQueue<String> links = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> records = new LinkedBlockingQueue<>();
        final BlockingQueue<String> completions = new LinkedBlockingQueue<>();
        /**
         * Counted down at once for admitted nodes; otherwise allowIncoming waits on it for up to 5
         * s.
         */
        final CountDownLatch admit = new CountDownLatch(1);
        /**
         * Count zero, so receivedRecordTimed returns at once unless a test swaps in a closed
         * latch.
         */
        volatile CountDownLatch hold = new CountDownLatch(0);
        /**
         * Rank digest of the latest non-bulk link, which bulkParent compares against.
         */
        volatile String parent = "";
        volatile int bulkPort;
        final NativeLanCore core;

        Node(KeyPair identity, KeyPair signer, boolean admitted, long budget) throws Exception {
            this.identity = identity;
            if (admitted) admit.countDown();
            // The core gets the encoded public identity key and a callback that signs with
            // SHA256withECDSA using the signer's private key. When the signer is not the identity,
            // the other side refuses the hello.
            core = new NativeLanCore(identity.getPublic().getEncoded(), data -> {
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(signer.getPrivate());
                signature.update(data);
                return signature.sign();
            }, budget, executor, this);
        }

        String id() throws Exception { return MeshMessage.fingerprint(identity.getPublic()); }

        @Override public void connectedDetails(long peer, String remoteIdentity, boolean topology,
                int bulkPort, byte[] rank, byte[] initialTopology, String remote, String local,
                int port, boolean bulk, String parentDigest) {
            StringBuilder digest = new StringBuilder();
            // Hex of the rank bytes, two lowercase digits per byte.
            for (byte item : rank) digest.append(String.format("%02x", item & 0xff));
            if (!bulk) parent = digest.toString();
            // Fields in order: up, peer, remote identity, topology flag, initial topology text,
            // remote address, rank digest, bulk flag, parent digest, bulk port. The tests index
            // them 0 to 9.
            links.add(String.join("|", "up", Long.toString(peer), remoteIdentity,
                    Boolean.toString(topology), new String(initialTopology, StandardCharsets.UTF_8),
                    remote, digest, Boolean.toString(bulk), parentDigest, Integer.toString(bulkPort)));
        }
        @Override public boolean allowIncoming(long peer, String remote, String local, boolean bulk) {
            // Holding the acceptor's reactor here keeps a dialer's link from finishing.
            try { return admit.await(5, TimeUnit.SECONDS) && remote.equals("127.0.0.1"); }
            catch (InterruptedException e) { return false; }
        }
        @Override public void observed(long peer, long now) {}
        @Override public boolean acquireNativeMemory(long id, long bytes, boolean bulk) { return true; }
        @Override public void releaseNativeMemory(long id) {}
        /**
         * Queues the record first, then blocks the callback thread on hold for up to 5 s.
         */
        @Override public void receivedRecordTimed(long peer, long counter, long at, byte[] record) {
            records.add(record);
            try { hold.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        @Override public void completedRecordTimed(long peer, long cookie, long sequence,
                long completed, boolean success) {
            completions.add(cookie + ":" + success);
        }
        @Override public void disconnected(long peer, String reason) { links.add("down " + peer); }
        @Override public void writable() {}
        @Override public String bulkParent(String endpoint, String digest) {
            // A bulk link is accepted only with the digest of the main link; any other digest gets
            // the empty string.
            return digest.equals(parent) ? digest : "";
        }
        @Override public int advertisedBulkPort() { return bulkPort; }
        /**
         * Sent as this side's initial topology, which the dialer then reports as "topo".
         */
        @Override public byte[] localTopology(String endpoint) {
            return "topo".getBytes(StandardCharsets.UTF_8);
        }
    }

    private static KeyPair key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private Node node(KeyPair identity, KeyPair signer, boolean admitted) throws Exception {
        // 1 << 20 is the 1 MiB callback budget that sendWhenBudgetAllows waits on.
        return node(identity, signer, admitted, 1 << 20);
    }

    private Node node(KeyPair identity, KeyPair signer, boolean admitted, long budget)
            throws Exception {
        Node node = new Node(identity, signer, admitted, budget);
        nodes.add(node);
        return node;
    }

    private static String text(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }

    private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    @After
    public void close() {
        // Each core is closed before its executor is stopped.
        for (Node node : nodes) { node.core.close(); node.executor.shutdownNow(); }
    }

    /** The 1 MiB callback budget refuses sends until completions return their bytes. */
    private static void sendWhenBudgetAllows(NativeLanCore core, long sequence, byte[] record)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Retries every millisecond while send refuses, and fails the test after 5 s.
        while (!core.send(7, sequence, record, NativeLanCore.DURABLE, 0)) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(1);
        }
    }

    @Test
    public void linksAndMovesRecordsInPriorityOrder() throws Exception {
        KeyPair aKey = key(), bKey = key();
        // a is unadmitted, so its accept blocks and b's link stays pending while the records below
        // are queued.
        Node a = node(aKey, aKey, false), b = node(bKey, bKey, true);
        // Port 0 lets the system choose; listen returns the bound port that b dials.
        int port = a.core.listen("127.0.0.1", 0, false);
        assertTrue(b.core.connect(7, "127.0.0.1", port, a.id(), "", true, 0, bytes("hi"), 0,
                "127.0.0.1"));
        // Queued while the acceptor holds the hello: durable 10..12, a control record 13, a record
        // whose deadline passes before the link, and a bulk fragment; 11 is cancelled.
        long now = NativeLanCore.elapsedRealtime();
        for (int i = 10; i <= 12; i++) {
            assertTrue(b.core.send(7, i, bytes("r" + i), NativeLanCore.DURABLE, 0));
        }
        assertTrue(b.core.send(7, 13, bytes("r13"), NativeLanCore.CONTROL, 0));
        // The deadline is 1 ms after now on the core's elapsed clock. The 20 ms sleep before admit
        // lets it pass while queued, so this record completes as 14:false and never arrives.
        assertTrue(b.core.send(7, 14, bytes("late"), NativeLanCore.AUDIO, now + 1));
        byte[] file = new byte[100];
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        // Sends bytes 10 to 59 of the 100-byte file as one fragment.
        assertTrue(b.core.sendBulkFragment(7, 15, file, 10, 50, NativeLanCore.BULK, 0));
        // 32,769 bytes is one over the largest record send accepts; exactly 32,768 is accepted
        // below.
        assertFalse(b.core.send(7, 16, new byte[32769], NativeLanCore.DURABLE, 0));
        b.core.cancel(7, 11);
        // Cancelling a queued record completes it at once with failure.
        assertEquals("11:false", b.completions.poll(5, TimeUnit.SECONDS));
        Thread.sleep(20);
        a.admit.countDown();

        String up = a.links.poll(5, TimeUnit.SECONDS), back = b.links.poll(5, TimeUnit.SECONDS);
        assertNotNull(up);
        assertNotNull(back);
        String[] incoming = up.split("\\|"), outgoing = back.split("\\|");
        // The acceptor sees the dialer's identity, the topology flag, the "hi" bytes passed to
        // connect, and the loopback address.
        assertEquals(Arrays.asList(b.id(), "true", "hi", "127.0.0.1"),
                Arrays.asList(incoming).subList(2, 6));
        // The dialer keeps its own peer id 7 and receives the acceptor's identity and "topo".
        assertEquals(Arrays.asList("up", "7", a.id(), "true", "topo", "127.0.0.1"),
                Arrays.asList(outgoing).subList(0, 6));
        assertEquals(incoming[6], outgoing[6]);   // both ends hold the same rank

        // The control record arrives first though it was queued last, then durable 10 and 12 in
        // order; 11 was cancelled and 14 expired.
        assertEquals("r13", text(a.records.poll(5, TimeUnit.SECONDS)));
        assertEquals("r10", text(a.records.poll(5, TimeUnit.SECONDS)));
        assertEquals("r12", text(a.records.poll(5, TimeUnit.SECONDS)));
        byte[] fragment = a.records.poll(5, TimeUnit.SECONDS);
        // A 5-byte prefix with these three bytes set, then the 50 copied file bytes: 55 bytes in
        // all.
        byte[] expected = new byte[55];
        expected[0] = 1; expected[2] = 100; expected[4] = 10;
        System.arraycopy(file, 10, expected, 5, 50);
        assertArrayEquals(expected, fragment);
        List<String> done = new ArrayList<>();
        for (int i = 0; i < 5; i++) done.add(b.completions.poll(5, TimeUnit.SECONDS));
        // Completions come in delivery order, with the expired record failing between the control
        // record and the durable ones.
        assertEquals(Arrays.asList("13:true", "14:false", "10:true", "12:true", "15:true"), done);

        // Many records both ways, up to the 32 KiB limit, arrive whole and in order.
        for (int i = 0; i < 200; i++) {
            // Sizes grow by 163 from 1 up to 32,438 at i = 199. Each record is filled with its
            // index, so order and integrity show in the last byte.
            byte[] record = new byte[1 + i * 163];
            Arrays.fill(record, (byte) i);
            sendWhenBudgetAllows(b.core, 100 + i, record);
        }
        // A record of exactly 32,768 bytes is accepted.
        sendWhenBudgetAllows(b.core, 300, new byte[32768]);
        for (int i = 0; i < 200; i++) {
            byte[] record = a.records.poll(5, TimeUnit.SECONDS);
            assertNotNull(record);
            assertEquals(1 + i * 163, record.length);
            assertEquals((byte) i, record[record.length - 1]);
        }
        assertEquals(32768, a.records.poll(5, TimeUnit.SECONDS).length);
        // The acceptor addresses the link by the peer id it was given in connectedDetails, not by
        // the dialer's 7.
        long incomingPeer = Long.parseLong(incoming[1]);
        assertTrue(a.core.send(incomingPeer, 1, bytes("reply"), NativeLanCore.CONTROL, 0));
        assertEquals("reply", text(b.records.poll(5, TimeUnit.SECONDS)));

        // Disconnecting reports down on both sides, each under its own peer id.
        b.core.disconnect(7);
        assertEquals("down 7", b.links.poll(5, TimeUnit.SECONDS));
        assertEquals("down " + incomingPeer, a.links.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void refusesHelloSignedByAnotherKey() throws Exception {
        KeyPair aKey = key(), cKey = key();
        // The forger's identity is cKey, but it signs with a freshly generated key.
        Node a = node(aKey, aKey, true), forger = node(cKey, key(), true);
        int port = a.core.listen("127.0.0.1", 0, false);
        assertTrue(forger.core.connect(3, "127.0.0.1", port, a.id(), "", true, 0, new byte[0], 0,
                "127.0.0.1"));
        // Queued before the link fails; it completes with failure once the link goes down.
        assertTrue(forger.core.send(3, 1, bytes("x"), NativeLanCore.DURABLE, 0));
        assertEquals("down 3", forger.links.poll(5, TimeUnit.SECONDS));
        assertEquals("1:false", forger.completions.poll(5, TimeUnit.SECONDS));
        String seen = a.links.poll(5, TimeUnit.SECONDS);
        assertNotNull(seen);
        assertTrue(seen, seen.startsWith("down "));
        // No record from the forger got through.
        assertNull(a.records.poll(100, TimeUnit.MILLISECONDS));
        // After this one refused hello, the acceptor's stats entry 7 reads 1.
        assertEquals(1, a.core.stats()[7]);
    }

    @Test
    public void pausesReceiveWhileCallbackBudgetIsFull() throws Exception {
        KeyPair aKey = key(), bKey = key();
        // a gets a callback budget of 66,048 bytes, and its hold latch blocks the first record's
        // callback.
        Node a = node(aKey, aKey, true, 66048), b = node(bKey, bKey, true);
        a.hold = new CountDownLatch(1);
        int port = a.core.listen("127.0.0.1", 0, false);
        assertTrue(b.core.connect(5, "127.0.0.1", port, a.id(), "", true, 0, new byte[0], 0,
                "127.0.0.1"));
        assertNotNull(b.links.poll(5, TimeUnit.SECONDS));
        byte[] first = new byte[32768], second = new byte[32768];
        Arrays.fill(second, (byte) 2);
        assertTrue(b.core.send(5, 1, first, NativeLanCore.DURABLE, 0));
        assertTrue(b.core.send(5, 2, second, NativeLanCore.DURABLE, 0));
        assertTrue(b.core.send(5, 3, bytes("third"), NativeLanCore.DURABLE, 0));
        // The first record's callback holds the executor, so the second does not fit the budget.
        assertEquals(32768, a.records.poll(5, TimeUnit.SECONDS).length);
        long deadline = System.currentTimeMillis() + 5000;
        // Waits until stats entry 10 reads 1, while the second record cannot be handed over.
        while (a.core.stats()[10] != 1) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        // Nothing else is delivered while the first callback is held.
        assertNull(a.records.poll(50, TimeUnit.MILLISECONDS));
        a.hold.countDown();
        // Once released, the second and third records arrive in order, and entry 10 falls back to
        // 0.
        assertArrayEquals(second, a.records.poll(5, TimeUnit.SECONDS));
        assertEquals("third", text(a.records.poll(5, TimeUnit.SECONDS)));
        assertEquals(0, a.core.stats()[10]);
    }

    @Test
    public void acceptsBulkLinkOnlyUnderItsParent() throws Exception {
        KeyPair aKey = key(), bKey = key();
        Node a = node(aKey, aKey, true), b = node(bKey, bKey, true);
        int port = a.core.listen("127.0.0.1", 0, false);
        // A second listener for bulk links. This port is what the node advertises, and the dialer
        // reads it from the main link.
        a.bulkPort = a.core.listen("127.0.0.1", 0, true);
        assertTrue(b.core.connect(1, "127.0.0.1", port, a.id(), "", true, 0, new byte[0], 0,
                "127.0.0.1"));
        // Split with -1 keeps trailing empty fields, so index 9 exists even when the parent digest
        // is empty.
        String[] main = b.links.poll(5, TimeUnit.SECONDS).split("\\|", -1);
        assertEquals(Integer.toString(a.bulkPort), main[9]);
        assertNotNull(a.links.poll(5, TimeUnit.SECONDS));
        // Rank digest of the main link, which the dialer passes back when it opens a bulk link.
        String parent = main[6];

        // Replaces every occurrence of the first hex digit with a different digit, giving a digest
        // that differs from the parent.
        String stale = parent.replace(parent.charAt(0), parent.charAt(0) == '0' ? '1' : '0');
        // Bulk dial with topology false and the stale parent. The acceptor's bulkParent returns an
        // empty string, and the link goes down on both sides.
        assertTrue(b.core.connect(2, "127.0.0.1", a.bulkPort, a.id(), stale, false, 0,
                new byte[0], 0, "127.0.0.1"));
        assertEquals("down 2", b.links.poll(5, TimeUnit.SECONDS));
        assertTrue(a.links.poll(5, TimeUnit.SECONDS).startsWith("down "));

        assertTrue(b.core.connect(3, "127.0.0.1", a.bulkPort, a.id(), parent, false, 0,
                new byte[0], 0, "127.0.0.1"));
        String[] dialed = b.links.poll(5, TimeUnit.SECONDS).split("\\|", -1);
        String[] accepted = a.links.poll(5, TimeUnit.SECONDS).split("\\|", -1);
        // Both ends report the bulk link with topology false, bulk true, and the main link's
        // digest as parent.
        assertEquals(Arrays.asList("3", "false", "true", parent),
                Arrays.asList(dialed[1], dialed[3], dialed[7], dialed[8]));
        assertEquals(Arrays.asList(b.id(), "false", "true", parent),
                Arrays.asList(accepted[2], accepted[3], accepted[7], accepted[8]));
        assertTrue(b.core.sendBulkFragment(3, 9, new byte[4096], 0, 4096, NativeLanCore.BULK, 0));
        // 4,096 payload bytes plus the same 5-byte prefix seen in the first test.
        assertEquals(4101, a.records.poll(5, TimeUnit.SECONDS).length);
    }
}
