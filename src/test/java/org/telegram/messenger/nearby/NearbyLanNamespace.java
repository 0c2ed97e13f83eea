/*
 * Drives two real NearbyLanTransport instances over UDP and TCP and prints each finding for a
 * parent process to check. main runs the single JUnit test in-process and turns its result into
 * the exit status. The test waits for the transports to link, then sends three records and one
 * bulk transfer from A to B. It then broadcasts forged announcements from a third address to see
 * which ones A accepts and when A dials out. Callbacks land in Events on transport threads while
 * the test thread polls through await, so every shared collection is synchronized.
 */
package org.telegram.messenger.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Runs only inside the network namespace that {@link NearbyLanTransportTest} makes (10.77.0.1 on
 * nbA, 10.77.0.2 and 10.77.0.3 on nbB): two LAN transports, each on its own Wi-Fi network of the
 * connectivity shadow, and forged announcements from 10.77.0.3. Prints what it saw as
 * {@code lan key=value} lines for the parent test.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyLanNamespace {
    /**
     * The third address in the namespace; it is held by the forged peers' sockets, not by either
     * transport.
     */
    private static final String PEER = "10.77.0.3";
    /**
     * Forged ids are sixteen hex digits beginning with 0. Only VALID should be taken; OVERSIZED
     * and FOREIGN should not.
     */
    private static final String VALID = "0000000000000001", OVERSIZED = "0000000000000002",
            FOREIGN = "0000000000000003";
    /**
     * These are announced after the rejected ones, so seeing the last filler shows the earlier
     * datagrams have been handled. They also join the id set used for the topology selection
     * below.
     */
    private static final List<String> FILLERS = Arrays.asList("0000000000000004", "0000000000000005");

    /**
     * Entry point for the parent test. Failures are printed as lan failure lines, and the exit
     * code is 0 only when the run passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(NearbyLanNamespace.class);
        for (Failure failure : result.getFailures()) System.out.println("lan failure=" + failure.getTrace());
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Each finding goes to stdout as one lan key=value line, the form the parent reads.
     */
    private static void report(String key, Object value) {
        System.out.println("lan " + key + "=" + value);
    }

    /**
     * Collects listener callbacks that transport threads write while the test thread reads, hence
     * the synchronized wrappers.
     */
    private static final class Events implements NearbyLanTransport.Listener {
        final List<String> links = Collections.synchronizedList(new ArrayList<>());
        final List<byte[]> records = Collections.synchronizedList(new ArrayList<>());
        final List<byte[]> bulk = Collections.synchronizedList(new ArrayList<>());
        /**
         * A TreeSet keeps the transfer:accepted entries sorted and unique, so the printed list is
         * stable whatever order the callbacks arrive in.
         */
        final Set<String> completions = Collections.synchronizedSet(new TreeSet<>());

        @Override public void connected(String endpoint, String publicIdentity) {
            links.add(endpoint + " " + publicIdentity);
        }
        @Override public void received(String endpoint, byte[] data) { records.add(data); }
        @Override public void receivedBulk(String endpoint, byte[] data) { bulk.add(data); }
        @Override public void disconnected(String endpoint) { links.add("down " + endpoint); }
        @Override public void writable(String endpoint) {}
        @Override public void completed(String endpoint, long transfer, boolean accepted) {
            completions.add(transfer + ":" + accepted);
        }

        /**
         * Counts link-up lines when up is true and down lines otherwise. Streaming a
         * synchronizedList needs its lock held by hand.
         */
        long count(boolean up) {
            synchronized (links) { return links.stream().filter(line -> up != line.startsWith("down ")).count(); }
        }
    }

    /** A device whose connectivity lists only its own Wi-Fi network, carrying {@code address}/24. */
    private static Context device(int netId, String face, String address) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Network network = ShadowNetwork.newInstance(netId);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(face);
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Capabilities and link properties are registered for this network on the application's
        // shadowed manager.
        ConnectivityManager shared = app.getSystemService(ConnectivityManager.class);
        shadowOf(shared).setNetworkCapabilities(network, capabilities);
        shadowOf(shared).setLinkProperties(network, properties);
        // The shadow's network list is process-wide, so each device lists its own network only.
        ConnectivityManager own = new ConnectivityManager(app, new IConnectivityManager.Default()) {
            @Override public Network[] getAllNetworks() { return new Network[] {network}; }
        };
        // The wrapper returns itself as the application context, so code that calls
        // getApplicationContext still gets this device's connectivity service, not the shared one.
        return new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public Object getSystemService(String name) {
                return Context.CONNECTIVITY_SERVICE.equals(name) ? own : super.getSystemService(name);
            }
        };
    }

    /** Ids starting with 0 or f are left to the forged peers, which sort below or above both nodes. */
    private static KeyPair identity() throws Exception {
        while (true) {
            KeyPair pair = MeshMessage.newIdentity();
            char first = MeshMessage.fingerprint(pair.getPublic()).charAt(0);
            if (first != '0' && first != 'f') return pair;
        }
    }

    private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 20 ms. It returns true once the condition holds and false only after the
        // deadline passes with it still false, so callers report the outcome instead of failing.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Items under 64 bytes print as UTF-8 text. Longer ones print as their length plus bytes, or
     * bytes altered when they differ from the expected item at the same index; an intact
     * 32768-byte record reads 32768 bytes.
     */
    private static String describe(List<byte[]> got, List<byte[]> expected) {
        List<String> result = new ArrayList<>();
        // Holding got's lock keeps a late callback from growing the list mid-loop.
        synchronized (got) {
            for (int i = 0; i < got.size(); i++) {
                byte[] item = got.get(i);
                boolean same = i < expected.size() && Arrays.equals(item, expected.get(i));
                result.add(item.length < 64 ? new String(item, StandardCharsets.UTF_8)
                        : item.length + (same ? " bytes" : " bytes altered"));
            }
        }
        return String.join("|", result);
    }

    private static byte[] pattern(int length, int first) {
        byte[] bytes = new byte[length];
        // Byte i is i*31+7 truncated to a byte (i=1 gives 38, i=9 gives 286, then 30). Byte 0 is
        // then overwritten with first so payloads can be told apart.
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 31 + 7);
        bytes[0] = (byte) first;
        return bytes;
    }

    private static void announce(DatagramSocket socket, JSONObject message) throws Exception {
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("10.77.0.255"), 24117));
    }

    private static JSONObject announcement(String id, int port, boolean dial, JSONArray want)
            throws Exception {
        // The fields are a service tag, the TCP port to dial, the id, whether the sender dials, a
        // topology value, the wanted ids and a 3000 interval. Tests override single fields with
        // put afterwards.
        return new JSONObject().put("service", "tg-nearby-lan-v1").put("port", port).put("id", id)
                .put("dial", dial).put("topo", 1).put("want", want).put("interval", 3000);
    }

    @Test
    public void run() throws Exception {
        // Neither node id begins with 0 or f, so the forged ids beginning with 0 sort below both,
        // and fffffffffffffff6 sorts above.
        KeyPair keyA = identity(), keyB = identity();
        String idA = MeshMessage.fingerprint(keyA.getPublic()), idB = MeshMessage.fingerprint(keyB.getPublic());
        report("idA", idA);
        report("idB", idB);
        Events a = new Events(), b = new Events();
        NearbyLanTransport.Options optionsA = new NearbyLanTransport.Options();
        // Distinct network ids and interface names put each transport on its own network, seeing
        // only its own 10.77.0.x/24.
        optionsA.binding = new AndroidLanNetworkBinding(device(101, "nbA", "10.77.0.1"));
        NearbyLanTransport.Options optionsB = new NearbyLanTransport.Options();
        optionsB.binding = new AndroidLanNetworkBinding(device(102, "nbB", "10.77.0.2"));
        List<String> dialers = Collections.synchronizedList(new ArrayList<>());
        // Resources close in reverse order, sockets before transports. silent never accepts, so
        // its port marks announcements that should lead to no link; wanted records who dials it.
        try (NearbyLanTransport lanA = new NearbyLanTransport(keyA, a, optionsA);
             NearbyLanTransport lanB = new NearbyLanTransport(keyB, b, optionsB);
             DatagramSocket forger = new DatagramSocket(new InetSocketAddress(PEER, 0));
             ServerSocket wanted = new ServerSocket(0, 8, InetAddress.getByName(PEER));
             ServerSocket silent = new ServerSocket(0, 8, InetAddress.getByName(PEER))) {
            // Meet and link.
            report("met", await(() -> a.count(true) > 0 && b.count(true) > 0, 15000));
            // Each entry is the endpoint and the public identity separated by a space; only the
            // first link is reported.
            report("linkA", a.links.isEmpty() ? "" : a.links.get(0));
            report("linkB", b.links.isEmpty() ? "" : b.links.get(0));

            // Records in order, then bulk data over the bulk link.
            String toB = "lan:" + idB;
            List<byte[]> records = Arrays.asList("{\"n\":1}".getBytes(StandardCharsets.UTF_8),
                    "{\"n\":2}".getBytes(StandardCharsets.UTF_8), pattern(32768, 'x'));
            boolean sent = true;
            // Transfer ids 1 to 3 go as records (bulk false). The third is 32768 bytes of pattern
            // data, so it is reported by length; sent turns false if any send is refused.
            for (int i = 0; i < records.size(); i++) sent &= lanA.send(toB, i + 1, records.get(i), false);
            report("recordsSent", sent);
            await(() -> b.records.size() >= records.size(), 10000);
            report("records", describe(b.records, records));
            byte[] bulk = pattern(20000, 7);
            bulk[6] = 1;
            // Transfer 4 uses the bulk path and must arrive byte-identical to be reported intact.
            report("bulkSent", lanA.send(toB, 4, bulk, true));
            await(() -> !b.bulk.isEmpty(), 10000);
            report("bulk", describe(b.bulk, Collections.singletonList(bulk)));
            // Completions for transfers 1 to 4 are awaited together and print as id:accepted in
            // sorted order.
            await(() -> a.completions.size() >= 4, 5000);
            report("completions", String.join(",", a.completions));

            // Forged announcements: foreign and oversized ones come first, so once the valid one
            // is known both would be too, had they been taken.
            forger.setBroadcast(true);
            // Records the source address of each TCP connection to wanted and closes it at once.
            // The loop ends when wanted closes, and the daemon flag keeps the thread from holding
            // the JVM open.
            Thread acceptor = new Thread(() -> {
                while (!wanted.isClosed()) {
                    try (Socket dial = wanted.accept()) {
                        dialers.add(dial.getInetAddress().getHostAddress());
                    } catch (Exception ignored) {
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            int closed = silent.getLocalPort();
            // put replaces the service tag, so FOREIGN differs from a valid announcement only in
            // that field.
            announce(forger, announcement(FOREIGN, closed, true, new JSONArray()).put("service", "other-lan-v1"));
            JSONObject big = announcement(OVERSIZED, closed, true, new JSONArray());
            // The 1100-character pad field makes this datagram over 1100 bytes; that is its only
            // difference from a valid one.
            char[] pad = new char[1100];
            Arrays.fill(pad, 'p');
            announce(forger, big.put("pad", new String(pad)));
            announce(forger, announcement(VALID, closed, true, new JSONArray()));
            for (String filler : FILLERS) announce(forger, announcement(filler, closed, true, new JSONArray()));
            // Waiting for the last filler, sent after the rejected ones, means the following false
            // results for OVERSIZED and FOREIGN are not merely early.
            report("knownValid", await(() -> lanA.canDial(VALID) && lanA.canDial(FILLERS.get(1)), 5000));
            report("knownOversized", lanA.canDial(OVERSIZED));
            report("knownForeign", lanA.canDial(FOREIGN));

            // A topology peer outside A's selection is dialed by A only when it wants A; a want
            // list of 49 entries is ignored.
            String far = null;
            // Picks the first of two ids, one below and one above every other id in the set, that
            // NearbyLanTopology.select leaves out of A's selection.
            for (String candidate : Arrays.asList("0000000000000006", "fffffffffffffff6")) {
                Set<String> ids = new HashSet<>(Arrays.asList(idA, idB, VALID, candidate));
                ids.addAll(FILLERS);
                if (far == null && !NearbyLanTopology.select(idA, ids).contains(candidate)) far = candidate;
            }
            // idA plus 48 zeros gives 49 entries, and the announcement also sets dial false.
            JSONArray many = new JSONArray().put(idA);
            for (int i = 0; i < 48; i++) many.put(0);
            announce(forger, announcement(far, wanted.getLocalPort(), false, many));
            String peer = far;
            report("knownFar", await(() -> lanA.canDial(peer), 5000));
            Thread.sleep(1500);
            report("dialedOverWant", dialers.contains("10.77.0.1"));
            // The same peer is announced again, its want list now just idA, and A is expected to
            // dial wanted from 10.77.0.1.
            announce(forger, announcement(far, wanted.getLocalPort(), false, new JSONArray().put(idA)));
            report("dialedWanted", await(() -> dialers.contains("10.77.0.1"), 5000));

            // The up and down counts show whether the forged peers or the dials produced extra
            // links or drops.
            report("connectedA", a.count(true));
            report("connectedB", b.count(true));
            report("disconnectedA", a.count(false));
            report("disconnectedB", b.count(false));
        } finally {
            ((AndroidLanNetworkBinding) optionsA.binding).close();
            ((AndroidLanNetworkBinding) optionsB.binding).close();
        }
    }
}
