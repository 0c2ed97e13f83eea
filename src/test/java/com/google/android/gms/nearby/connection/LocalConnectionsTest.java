package com.google.android.gms.nearby.connection;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Two clients of the stand-in meet, connect and move BYTES and STREAM payloads. */
public class LocalConnectionsTest {
    private static final String SERVICE = "test.nearby.standin";

    private static final class Side extends ConnectionLifecycleCallback {
        final LocalConnections client = new LocalConnections();
        final BlockingQueue<Payload> received = new LinkedBlockingQueue<>();
        final BlockingQueue<PayloadTransferUpdate> updates = new LinkedBlockingQueue<>();
        final CountDownLatch connected = new CountDownLatch(1);
        final PayloadCallback payloads = new PayloadCallback() {
            @Override
            public void onPayloadReceived(String endpointId, Payload payload) {
                received.add(payload);
            }

            @Override
            public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
                updates.add(update);
            }
        };

        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
            client.acceptConnection(endpointId, payloads);
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            if (resolution.getStatus().isSuccess()) connected.countDown();
        }

        @Override
        public void onDisconnected(String endpointId) {
        }
    }

    @Test
    public void bytesAndStreamCross() throws Exception {
        Side a = new Side(), b = new Side();
        BlockingQueue<String> found = new LinkedBlockingQueue<>();
        AdvertisingOptions advertising = new AdvertisingOptions.Builder()
                .setStrategy(Strategy.P2P_CLUSTER).build();
        assertTrue(a.client.startAdvertising("a", SERVICE, a, advertising).isSuccessful());
        b.client.startDiscovery(SERVICE, new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                if ("a".equals(info.getEndpointName())) found.add(endpointId);
            }

            @Override
            public void onEndpointLost(String endpointId) {
            }
        }, new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build());
        String endpointA = found.poll(5, TimeUnit.SECONDS);
        assertNotNull(endpointA);
        assertFalse("not connected yet", b.client.sendPayload(endpointA, Payload.fromBytes(new byte[1])).isSuccessful());
        b.client.requestConnection("b", endpointA, b);
        assertTrue(a.connected.await(5, TimeUnit.SECONDS));
        assertTrue(b.connected.await(5, TimeUnit.SECONDS));

        Payload bytes = Payload.fromBytes(new byte[] {1, 2, 3});
        assertTrue(b.client.sendPayload(endpointA, bytes).isSuccessful());
        Payload got = a.received.poll(5, TimeUnit.SECONDS);
        assertEquals(bytes.getId(), got.getId());
        assertEquals(Payload.Type.BYTES, got.getType());
        assertArrayEquals(new byte[] {1, 2, 3}, got.asBytes());

        byte[] data = new byte[300_000];
        new Random(7).nextBytes(data);
        Payload stream = Payload.fromStream(new ByteArrayInputStream(data));
        b.client.sendPayload(endpointA, stream);
        Payload incoming = a.received.poll(5, TimeUnit.SECONDS);
        assertEquals(stream.getId(), incoming.getId());
        assertEquals(Payload.Type.STREAM, incoming.getType());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        try (InputStream in = incoming.asStream().asInputStream()) {
            in.transferTo(copy);
        }
        assertArrayEquals(data, copy.toByteArray());
        PayloadTransferUpdate end;
        do {
            end = a.updates.poll(5, TimeUnit.SECONDS);
        } while (end.getPayloadId() != stream.getId());
        assertEquals(PayloadTransferUpdate.Status.SUCCESS, end.getStatus());
        assertEquals(data.length, end.getBytesTransferred());
    }

    private static Process child(int port, String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[4 + args.length];
        command[0] = java;
        command[1] = "-D" + StandInRouter.PORT_PROPERTY + "=" + port;
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        String[] full = new String[command.length + 1];
        System.arraycopy(command, 0, full, 0, 4);
        full[4] = StandInProcess.class.getName();
        System.arraycopy(args, 0, full, 5, args.length);
        return new ProcessBuilder(full).redirectErrorStream(true).start();
    }

    @Test
    public void endpointsMeetAcrossProcessesOnLoopback() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        Process advertiser = child(port, "advertise");
        BufferedReader out = new BufferedReader(new InputStreamReader(advertiser.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("ready", out.readLine());
        Process discoverer = child(port, "discover", "hello over loopback");
        try {
            assertTrue(advertiser.waitFor(30, TimeUnit.SECONDS));
            assertEquals("got:hello over loopback", out.readLine());
            assertTrue(discoverer.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, discoverer.exitValue());
        } finally {
            advertiser.destroyForcibly();
            discoverer.destroyForcibly();
        }
    }
}
