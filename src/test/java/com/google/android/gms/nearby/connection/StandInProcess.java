package com.google.android.gms.nearby.connection;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A child process for {@link LocalConnectionsTest}: "advertise" waits for one BYTES payload and
 * prints it; "discover" connects to the first advertiser found and sends its argument.
 */
public final class StandInProcess {
    public static void main(String[] args) throws Exception {
        LocalConnections client = new LocalConnections();
        CountDownLatch done = new CountDownLatch(1);
        StringBuilder got = new StringBuilder();
        PayloadCallback payloads = new PayloadCallback() {
            @Override
            public void onPayloadReceived(String endpointId, Payload payload) {
                got.append(new String(payload.asBytes(), StandardCharsets.UTF_8));
                done.countDown();
            }

            @Override
            public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
                if (args[0].equals("discover") && update.getStatus() == PayloadTransferUpdate.Status.SUCCESS) {
                    done.countDown();
                }
            }
        };
        ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
            @Override
            public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
                client.acceptConnection(endpointId, payloads);
            }

            @Override
            public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
                if (args[0].equals("discover") && resolution.getStatus().isSuccess()) {
                    client.sendPayload(endpointId, Payload.fromBytes(args[1].getBytes(StandardCharsets.UTF_8)));
                }
            }

            @Override
            public void onDisconnected(String endpointId) {
            }
        };
        if (args[0].equals("advertise")) {
            client.startAdvertising("adv", "test.standin", lifecycle, new AdvertisingOptions.Builder().build());
            System.out.println("ready");
        } else {
            client.startDiscovery("test.standin", new EndpointDiscoveryCallback() {
                @Override
                public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                    client.requestConnection("disc", endpointId, lifecycle);
                }

                @Override
                public void onEndpointLost(String endpointId) {
                }
            }, new DiscoveryOptions.Builder().build());
        }
        if (!done.await(20, TimeUnit.SECONDS)) System.exit(2);
        System.out.println("got:" + got);
        System.out.flush();
        Thread.sleep(200);
        System.exit(0);
    }
}
